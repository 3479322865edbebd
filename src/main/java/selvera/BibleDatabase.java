/*
 * Wraps a prepackaged SQLite Bible database: it copies the file from assets on first run, loads a
 * bless table from a SQL script, and serves verses, books, chapters, bookmarks, color marks,
 * notes, subheadings and commentary. A single shared connection in database is reference-counted
 * through openDatabase and releaseDatabase. Most query methods assume that connection is already
 * open, while the book lookup helpers open it on demand. Those helpers cache their results in
 * SharedPreferences under per-book keys, so a stored nonzero or non-null value is returned without
 * a query. Text columns are decoded by passing them to settings.process with AppState.encoding,
 * except in getVerse, getVerseById and the bookmark and mark lists, which return the raw column.
 * initialize decides at startup whether setup work is needed and sets AppState.databaseReady when
 * it is done.
 */
package selvera;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import baixar.biblia.novo.testamento.AppState;
import baixar.biblia.novo.testamento.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Extends SQLiteOpenHelper, but onCreate and onUpgrade are empty and the connection is opened by
 * path with SQLiteDatabase.openDatabase instead of through getWritableDatabase.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * Process-wide instance created by getInstance; it keeps the Context of the first caller.
     */
    private static BibleDatabase instance;
    private final Settings settings = Settings.INSTANCE;
    private final ErrorLogger logger = ErrorLogger.INSTANCE;
    /**
     * Loaded in the constructor; getChapterVerses fetches it again from settings before each
     * query.
     */
    private SharedPreferences prefs;
    /**
     * Null until the first successful openDatabase. After releaseDatabase closes it, the field
     * still refers to the closed object, which is why callers test isOpen as well as null.
     */
    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched by releaseDatabase; the connection is opened at
     * 1 and closed at 0.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private Context context;
    /**
     * Mirror of the isUpgraded preference. runBlessScript and getRandomBlessVerse refresh it,
     * while initialize uses the value read in the constructor.
     */
    private boolean upgraded;

    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;

        prefs = settings.getPrefs(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        // The encoding name is later handed to settings.process for every decoded column;
        // "DEFAULT" is used when the key was never stored.
        AppState.encoding = prefs.getString("xfzsAuxili", "DEFAULT");
        // Creates the databases folder that copyDatabaseFromAssets writes into.
        context.getDatabasePath("bible.db");
    }

    /**
     * Synchronized so that two threads calling at the same time still get one instance; later
     * calls ignore their context argument.
     */
    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * Decodes the whole stream as UTF-8 into one String in 2048-character chunks. The finally
     * block closes the input stream even when a read throws, and the exception still propagates to
     * the caller.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Byte-for-byte copy of the bundled database into the app's databases directory, in 1 KB
     * chunks. An IOException is logged and rethrown as an Error, so the setup task stops instead
     * of going on with a partial file.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream input = context.getAssets().open("bible.db");
            OutputStream output = new FileOutputStream("data/data/baixar.biblia.novo.testamento/databases/bible.db");
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; it returns 0 only for an
            // empty buffer, which cannot happen with this 1024-byte array.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            logger.log(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Runs bless.sql once. The flag is re-read first, so a call after a completed run does
     * nothing. Every line of the script is passed to execSQL as its own statement, so each
     * statement must fit on a single line. The finally block commits the statements that ran,
     * balances openDatabase with releaseDatabase, and sets isUpgraded whether or not the script
     * could be read, so the script is only tried once.
     */
    private void runBlessScript() {
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                openDatabase();

                // Non-exclusive so that, with the WAL mode set in openDatabase, other connections
                // can keep reading while the script inserts rows.
                database.beginTransactionNonExclusive();
                // The table must exist before the script's statements insert into it; IF NOT
                // EXISTS makes this harmless when it is already there.
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");

                String script = readStream(context.getResources().getAssets().open("bless.sql"));
                Scanner scanner = new Scanner(script);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    database.execSQL(line);
                }
                scanner.close();

            } catch (IOException e) {
                logger.log(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                releaseDatabase();

                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * The schema and data come from the copied asset file, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * The helper is built with version 1 and databaseExists stamps version 1, so no upgrade path
     * is triggered.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * True only when the file exists, is not a directory and opens read-write. A SQLiteException
     * leaves checkDB null, so the result is false. This uses its own short-lived connection and
     * does not touch openCount. setVersion(1) matches the version passed to the constructor.
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;

        try {
            File dbFile = new File("data/data/baixar.biblia.novo.testamento/databases/bible.db");
            if (dbFile.exists() && !dbFile.isDirectory()) {
                String dbPath = "data/data/baixar.biblia.novo.testamento/databases/bible.db";
                checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                checkDB.setLocale(Locale.getDefault());
                checkDB.setLockingEnabled(true);
                checkDB.setVersion(1);
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            logger.log(context, "DB Helper", "Db exists?", "Error: " + e);
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Each call must pair with an earlier openDatabase. For example, open, open, release leaves
     * the count at 1 and the connection open; the next release brings it to 0 and closes it.
     */
    public void releaseDatabase() {
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }

    /**
     * Reports on the shared connection only; a connection opened by databaseExists is not seen
     * here.
     */
    public boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Closes the shared connection regardless of the value of openCount, and sets the count back
     * to 0 so that the next openDatabase opens it again.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        openCount.set(0);
        super.close();
    }

    /**
     * Only the caller that brings the count to 1 opens the connection. WAL journal mode lets
     * readers proceed while a write is in progress. On failure the error is logged, the count is
     * taken back so that a later call tries again, and database keeps its previous value.
     */
    public void openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                String dbPath = "data/data/baixar.biblia.novo.testamento/databases/bible.db";
                database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                DatabaseUtils.stringForQuery(database, "PRAGMA journal_mode=WAL;", null);
            } catch (SQLiteException e) {
                logger.log(context, "DB Helper", "Open db", "Error: " + e);
                openCount.decrementAndGet();
            }
        }
    }

    /**
     * book_number is translated to libros._id before the query. The cursor is returned
     * positioned on the first row, or empty when nothing matches, and the caller must close it.
     */
    public Cursor getVerse(int book_number, int chapter, int verse) {
        int book_id = getBookId(book_number);

        String[] verseTable = new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis", "mark"};

        Cursor cursor = database.query("versiculos", verseTable, "libro = " + book_id + " AND capitulo = " + chapter + " AND numero = " + verse, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Takes the row's own _id instead of a book number, so no libros lookup is done. The column
     * list omits mark, unlike getVerse. The cursor is positioned on the first row and the caller
     * closes it.
     */
    public Cursor getVerseById(int id) {

        String[] verseTable = new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis"};

        Cursor cursor = database.query("versiculos", verseTable, "_id = " + id, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * bis is read as a string and only "1" counts as bookmarked. An id with no row returns false.
     * The id is bound as a query argument.
     */
    public boolean isBookmarked(String id) {

        String[] verseTable = new String[]{"bis"};
        String[] whereArgs = {id};

        boolean isBookmarked = false;

        Cursor cursor = database.query("versiculos", verseTable, "_id = ?", whereArgs, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            isBookmarked = cursor.getString(0).equals("1");
        }

        if (cursor != null) {
            cursor.close();
        }

        return isBookmarked;
    }

    /**
     * Reads the current flag and writes its opposite inside a transaction. The return value is the
     * new state: true when the verse has just been bookmarked.
     */
    public boolean toggleBookmark(String id) {
        ContentValues initialValues = new ContentValues();
        boolean isBookmarked;

        if (!isBookmarked(id)) {
            initialValues.put("bis", "1");
            isBookmarked = true;
        } else {
            initialValues.put("bis", "0");
            isBookmarked = false;
        }

        try {
            database.beginTransaction();
            database.update("versiculos", initialValues, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return isBookmarked;
    }

    /**
     * Selects every row whose bis equals 1, with texto left undecoded. The cursor is positioned on
     * the first row and the caller must close it.
     */
    public Cursor getBookmarkedVerses() {

        String[] verseTable = new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis", "mark"};

        Cursor cursor = database.query("versiculos", verseTable, "bis = 1", null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * mark holds a color value and 0 means unmarked, so any nonzero color returns true.
     */
    public boolean isMarked(String id) {

        String[] verseTable = new String[]{"mark"};
        String[] whereArgs = {id};

        boolean isMarked = false;

        Cursor cursor = database.query("versiculos", verseTable, "_id = ?", whereArgs, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            isMarked = cursor.getInt(0) != 0;
        }

        if (cursor != null) {
            cursor.close();
        }

        return isMarked;
    }

    /**
     * On an unmarked verse the given color is stored. On a marked verse the mark is cleared to 0
     * whatever color is passed: a verse marked 5 and toggled with 7 ends at 0, and the call
     * returns false. The return value is the new marked state.
     */
    public boolean toggleMark(String id, int color) {
        ContentValues initialValues = new ContentValues();
        boolean isMarked;

        if (!isMarked(id)) {
            initialValues.put("mark", color);
            isMarked = true;
        } else {
            initialValues.put("mark", "0");
            isMarked = false;
        }

        try {
            database.beginTransaction();
            database.update("versiculos", initialValues, "_id = ?", new String[]{id});
            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }

        return isMarked;
    }

    /**
     * Lists every row with a nonzero mark, with raw texto. The cursor is positioned on the first
     * row and the caller closes it.
     */
    public Cursor getMarkedVerses() {

        String[] verseTable = new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis", "mark"};

        Cursor cursor = database.query("versiculos", verseTable, "mark != 0", null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Counts distinct capitulo values for a libro value and caches the count under "urfqdEtsic_"
     * plus the book. A cached 0 reads as not cached, so a book with no chapters is queried again
     * each time. For example, a book whose verses use chapters 1 to 4 stores 4. Returns 0 when the
     * connection cannot be opened.
     */
    public int getChapterCount(int book) {

        int chapter_count = prefs.getInt("urfqdEtsic_" + book, 0);
        if (chapter_count == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database == null || !database.isOpen()) {
                return chapter_count;
            }

            String select = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book;
            Cursor cursor = database.rawQuery(select, null);
            if (cursor != null && cursor.moveToFirst()) {
                chapter_count = cursor.getInt(0);
                prefs.edit().putInt("urfqdEtsic_" + book, chapter_count).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
            return chapter_count;
        } else {
            return chapter_count;
        }
    }

    /**
     * BETWEEN includes both ends, so start 1 and end 3 selects ids 1, 2 and 3. Returns null when
     * the connection cannot be opened; otherwise the cursor is positioned on the first row.
     */
    public Cursor getBooksInRange(int start, int end) {

        String[] bookTable = new String[]{"_id", "nombre"};

        if (database == null || !database.isOpen()) {
            openDatabase();
        }

        Cursor cursor = null;
        if (database != null && database.isOpen()) {
            cursor = database.query("libros", bookTable, "_id BETWEEN " + start + " AND " + end, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Does not open the connection itself, which is why onPostExecute wraps it in openDatabase and
     * releaseDatabase. Returns 0 when database is null.
     */
    public int getBookCount() {

        int book_count = 0;

        if (database != null) {
            String select = "SELECT count(DISTINCT _id) FROM libros";
            Cursor cursor = database.rawQuery(select, null);

            if (cursor != null && cursor.moveToFirst()) {
                book_count = cursor.getInt(0);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return book_count;
    }

    /**
     * Keyed by libros._id, the same value stored in versiculos.libro. The decoded name is cached
     * under "pfrwmXofm_" plus the id. A null result, from a missing row or a connection that will
     * not open, is not cached.
     */
    public String getBookTitle(int book) {

        String book_title = prefs.getString("pfrwmXofm_" + book, null);

        if (book_title == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database == null || !database.isOpen()) {
                return book_title;
            }

            String select = "SELECT nombre FROM libros WHERE _id = " + book;
            Cursor cursor = database.rawQuery(select, null);

            if (cursor != null && cursor.moveToFirst()) {
                book_title = settings.process(cursor.getString(0), AppState.encoding);
                prefs.edit().putString("pfrwmXofm_" + book, book_title).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
            return book_title;
        } else {
            return book_title;
        }
    }

    /**
     * Looks the name up in sqlite_master with a bound argument and works on whatever connection is
     * passed in. A null name returns false without a query.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {

        boolean tableExists = false;
        if (tableName == null) {
            return tableExists;
        }
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                tableExists = true;
            }
            cursor.close();
        }
        return tableExists;
    }

    /**
     * Same flow as getBookTitle, but keyed by the libros.book_number column instead of _id. It
     * uses its own preference prefix, so cached values for the same integer under the two
     * numbering schemes do not collide.
     */
    public String getBookName(int book_number) {
        String book_name = prefs.getString("bqfscEntrist_" + book_number, null);
        if (book_name == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database == null || !database.isOpen()) {
                return book_name;
            }

            String select = "SELECT nombre FROM libros WHERE book_number = " + book_number;
            Cursor cursor = database.rawQuery(select, null);

            if (cursor != null && cursor.moveToFirst()) {
                book_name = settings.process(cursor.getString(0), AppState.encoding);
                prefs.edit().putString("bqfscEntrist_" + book_number, book_name).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
            return book_name;
        } else {
            return book_name;
        }
    }

    /**
     * Translates book_number to libros._id and caches it under "dureGao_". 0 means unknown, both
     * in the cache and as the result, so a failed lookup is retried on the next call.
     */
    public int getBookId(int book_number) {
        int book_id = prefs.getInt("dureGao_" + book_number, 0);
        if (book_id == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database == null || !database.isOpen()) {
                return book_id;
            }

            String select = "SELECT _id FROM libros WHERE book_number = " + book_number;
            Cursor cursor = database.rawQuery(select, null);

            if (cursor != null && cursor.moveToFirst()) {
                book_id = cursor.getInt(0);
                prefs.edit().putInt("dureGao_" + book_number, book_id).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
            return book_id;
        } else {
            return book_id;
        }
    }

    /**
     * The reverse of getBookId: it maps libros._id to book_number and caches the result under
     * "lkxubzScv_", with 0 meaning unknown.
     */
    public int getBookNumber(int book) {
        int book_number = prefs.getInt("lkxubzScv_" + book, 0);
        if (book_number == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database == null || !database.isOpen()) {
                return book_number;
            }

            String select = "SELECT book_number FROM libros WHERE _id = " + book;
            Cursor cursor = database.rawQuery(select, null);

            if (cursor != null && cursor.moveToFirst()) {
                book_number = cursor.getInt(0);
                prefs.edit().putInt("lkxubzScv_" + book, book_number).apply();
            }
            if (cursor != null) {
                cursor.close();
            }
            return book_number;
        } else {
            return book_number;
        }
    }


    /**
     * Queried only when the comentarios table exists in the open database; otherwise it returns
     * null. It matches on the starting chapter and verse, decodes the first matching row, and
     * returns null when no row matches.
     */
    public String getComment(int book_number, int chapter, int verse) {

        String comment = null;

        if (tableExists(database, "comentarios")) {
            String select = "SELECT text FROM comentarios WHERE book_number = " + book_number + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse;

            Cursor cursor = database.rawQuery(select, null);

            if (cursor != null && cursor.moveToFirst()) {
                comment = settings.process(cursor.getString(0), AppState.encoding);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return comment;
    }

    /**
     * query is matched literally and case-insensitively, so regex metacharacters in it match
     * themselves. $0 wraps each match in the highlight markup.
     */
    public Cursor getHighlightedVerses(int book, int chapter, String query) {
        // Convert color resources to hex strings
        String highlightTextColor = Integer.toHexString(0x00FFFFFF & ContextCompat.getColor(context, R.color.svetufUno));
        String highlightBackgroundColor = Integer.toHexString(0x00FFFFFF & ContextCompat.getColor(context, R.color.goghzyOzhjn));

        // Create a MatrixCursor with the same columns as the chapter verses
        String[] verseTable = new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis", "mark"};
        // Receives a row only for verses that contain the query.
        MatrixCursor cursor = new MatrixCursor(verseTable);

        // Create a cursor to iterate over the verses
        Cursor verses = getChapterVerses(book, chapter);

        if (verses != null) {
            verses.moveToFirst();
            int highlightCount = 0;

            while (!verses.isAfterLast()) {
                // Get the original verse text
                String verseText = verses.getString(verses.getColumnIndexOrThrow("texto"));

                // Highlight the query text in the verse
                String highlightedText = verseText.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + highlightBackgroundColor + "'><font color='#" + highlightTextColor + "'>$0</font></span>");

                // Add the row as an array of values to match the cursor
                int verseId = verses.getInt(verses.getColumnIndexOrThrow("_id"));
                int verseNumber = verses.getInt(verses.getColumnIndexOrThrow("numero"));
                int chapterNumber = verses.getInt(verses.getColumnIndexOrThrow("capitulo"));
                int bookNumber = verses.getInt(verses.getColumnIndexOrThrow("libro"));
                int bookmarked = verses.getInt(verses.getColumnIndexOrThrow("bis"));
                int marked = verses.getInt(verses.getColumnIndexOrThrow("mark"));

                // Add highlighted verse to the cursor
                if (!highlightedText.equals(verseText)) {
                    cursor.addRow(new Object[]{verseId, verseNumber, chapterNumber, bookNumber, highlightedText, bookmarked, marked});
                    highlightCount++;
                }

                verses.moveToNext();
            }

            // When no verse matched, the cursor is closed before it is returned, so the caller
            // receives a closed, empty cursor.
            if (highlightCount == 0) {
                cursor.close();
            }
        }

        return cursor;
    }

    /**
     * Packs the first matching note into one string as text|date|_id; for example, note "abc" with
     * id 7 becomes "abc|" followed by the date and "|7". Returns null when the verse has no note.
     */
    public String getNote(int book_number, int chapter, int verse) {
        String select = "SELECT _id,text,date FROM notas WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(select, null);

        String note = null;

        if (cursor != null && cursor.moveToFirst()) {
            note = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return note;
    }

    /**
     * Builds one row per note, ordered by note _id, joining each note to its verse through
     * getVerse, which translates book_number to libros._id. The verse columns keep their raw
     * texto. Two columns are appended: the note text, and the stored date formatted by
     * settings.formatDate and wrapped in parentheses.
     */
    public Cursor getAllNotes() {

        String[] noteTable = new String[]{"_id", "book_number",
                "chapter", "verse", "text", "date"};

        String[] columns = new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis", "mark", "notas", "date"};

        MatrixCursor notes = new MatrixCursor(columns);

        Cursor cursor = database.query("notas", noteTable, null, null, null, null, "_id");

        Cursor verse = null;

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                int book_num = cursor.getInt(cursor.getColumnIndexOrThrow("book_number"));
                int chapter_num = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                int verse_num = cursor.getInt(cursor.getColumnIndexOrThrow("verse"));

                // Only one verse cursor stays open at a time: the previous one is closed before
                // the next lookup, and the last one is closed after the loop.
                if (verse != null) {
                    verse.close();
                }
                verse = getVerse(book_num, chapter_num, verse_num);

                int id = verse.getInt(verse.getColumnIndexOrThrow("_id"));
                int num = verse.getInt(verse.getColumnIndexOrThrow("numero"));
                int chapter = verse.getInt(verse.getColumnIndexOrThrow("capitulo"));
                int book = verse.getInt(verse.getColumnIndexOrThrow("libro"));
                String text = verse.getString(verse.getColumnIndexOrThrow("texto"));
                int bookmark = verse.getInt(verse.getColumnIndexOrThrow("bis"));
                int color = verse.getInt(verse.getColumnIndexOrThrow("mark"));

                String date = "(" + settings.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("date"))) + ")";

                notes.addRow(new Object[]{id, num, chapter, book, text, bookmark, color, cursor.getString(cursor.getColumnIndexOrThrow("text")), date});
                cursor.moveToNext();
            }
            cursor.close();
        }

        if (verse != null) {
            verse.close();
        }

        return notes;
    }

    /**
     * Returns the _id of the first note on the verse, or 0 when there is none; saveNote relies on
     * that 0 to choose insert over update.
     */
    public int getNoteId(int book_number, int chapter, int verse_number) {
        int noteId = 0;
        Cursor cursor = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse_number, null);
        if (cursor != null && cursor.moveToFirst()) {
            noteId = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return noteId;
    }

    /**
     * The table is created when missing, so the query below cannot fail on a database without it.
     * Returns the decoded subheading of the first matching row, or null.
     */
    public String getSubheading(int book_num, int chapter_num, int verse_num) {


        // Check if the cabezales table exists and create it if it doesn't
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");

        String cabezalCapitulo = null;
        Cursor query = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book_num + " AND chapter = " + chapter_num + " AND verse = " + verse_num, null);
        if (query != null && query.moveToFirst()) {
            cabezalCapitulo = settings.process(query.getString(0), AppState.encoding);
        }
        if (query != null) {
            query.close();
        }

        return cabezalCapitulo;

    }

    /**
     * Keeps one note per verse: an existing note found by getNoteId is overwritten, otherwise a
     * row is inserted. The date is stored as yyyy-MM-dd HH:mm:ss and later passed to
     * settings.formatDate by getAllNotes.
     */
    public void saveNote(int book_num, int chapter_num, int verse_num, String note) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        ContentValues initialValues = new ContentValues();

        int note_id = getNoteId(book_num, chapter_num, verse_num);

        initialValues.put("book_number", book_num);
        initialValues.put("chapter", chapter_num);
        initialValues.put("verse", verse_num);
        initialValues.put("text", note);
        initialValues.put("date", dateFormat.format(date));

        if (note_id == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, initialValues);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", initialValues, "_id = " + note_id, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes by note _id; an id with no row deletes nothing and raises no error.
     */
    public void deleteNote(int id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Grouping by capitulo yields one row per chapter of the given libro value. The _id column
     * comes from one of that chapter's verse rows, as SQLite allows for a bare column in a grouped
     * query.
     */
    public Cursor getChaptersOfBook(int book) {

        String[] chapterTable = new String[]{"_id", "capitulo"};

        Cursor cursor = database.query("versiculos", chapterTable, "libro = " + book, null, "capitulo", null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Copies the chapter into a MatrixCursor with texto decoded, so the source cursor can be
     * closed here. The returned cursor is not moved, so it starts before its first row, and it is
     * empty when nothing matches.
     */
    public Cursor getChapterVerses(int book, int chapter) {

        prefs = settings.getPrefs(context);

        String[] verseTable = new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis", "mark"};

        // Create a new MatrixCursor with the same columns as the original query
        MatrixCursor extractedCursor = new MatrixCursor(verseTable);

        Cursor cursor = database.query("versiculos", verseTable, "libro = " + book + " AND capitulo = " + chapter, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String decodedText = settings.process(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.encoding);

                // Add the row as an array of values to match the original structure
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int verse = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapterNum = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int bookNum = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bookmark = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                extractedCursor.addRow(new Object[]{id, verse, chapterNum, bookNum, decodedText, bookmark, mark});
                cursor.moveToNext();
            }
            cursor.close();
        }

        return extractedCursor;
    }

    /**
     * Returns five strings in this order: verse number, libro, chapter, book title and decoded
     * text. The row with the lowest sent count is chosen, with ties broken at random, and its
     * count is then raised by one. For example, with sent values 0, 0 and 1, one of the two 0 rows
     * is picked and becomes 1, so verses rotate before any repeats. When the table is missing, the
     * script is run instead and this call returns an empty list.
     */
    public ArrayList<String> getRandomBlessVerse() {

        ArrayList<String> blessVerse = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);

        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                try {
                    Cursor bless = null;
                    Cursor cursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);

                    if (cursor != null && cursor.moveToFirst()) {

                        // Positional columns follow the CREATE TABLE in runBlessScript: 0 is id, 1
                        // is book, 2 is chapter, 3 is verse and 4 is sent. The book value is
                        // passed to getVerse as a book_number.
                        bless = getVerse(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));

                        if (bless != null && bless.moveToFirst()) {
                            blessVerse.add(bless.getString(bless.getColumnIndexOrThrow("numero")));
                            blessVerse.add(bless.getString(bless.getColumnIndexOrThrow("libro")));
                            blessVerse.add(bless.getString(bless.getColumnIndexOrThrow("capitulo")));
                            // libro in the verse row is libros._id, which is the key getBookTitle
                            // expects.
                            blessVerse.add(getBookTitle(Integer.parseInt(bless.getString(bless.getColumnIndexOrThrow("libro")))));
                            blessVerse.add(settings.process(bless.getString(bless.getColumnIndexOrThrow("texto")), AppState.encoding));


                            int pastCounter = cursor.getInt(4);
                            pastCounter++;

                            ContentValues initialValues = new ContentValues();

                            initialValues.put("sent", pastCounter);

                            String where = "id=?";
                            String[] whereArgs = {String.valueOf(cursor.getInt(0))};

                            try {
                                database.beginTransaction();
                                database.update("bless", initialValues, where, whereArgs);
                                database.setTransactionSuccessful();

                            } finally {
                                database.endTransaction();
                            }
                        }
                    }

                    if (bless != null) {
                        bless.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // An empty result calls this method again while the incremented shared
                // AppState.retries stays below 10. The counter is not reset here, so the limit
                // applies across calls.
                if (blessVerse.isEmpty() && ++AppState.retries < 10) {
                    blessVerse = getRandomBlessVerse();
                }
            } else if (!tableExists(database, "bless")) {
                runBlessScript();
            }
        }
        return blessVerse;
    }

    /**
     * Takes the fast path only when the file opens and the cached upgraded flag is set. That path
     * sets the same preference and AppState.databaseReady that onPostExecute sets; any other case
     * defers to the background task.
     */
    public void initialize() {
        if (databaseExists() && upgraded) {
            prefs.edit().putBoolean("pztsfXzgy", true).apply();
            AppState.databaseReady = true;
        } else {
            new DatabaseSetupTask(this).execute();
        }
    }

    /**
     * Inner class, so it uses the enclosing helper's prefs and methods directly. doInBackground
     * runs on a worker thread, and onPostExecute then runs on the main thread.
     */
    private class DatabaseSetupTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BibleDatabase> databaseRef;

        DatabaseSetupTask(BibleDatabase helper) {
            this.databaseRef = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // After a fresh copy, isUpgraded is set directly without running the bless script. An
            // existing file gets the script, which itself does nothing once the flag is set.
            if (!databaseExists()) {
                copyDatabaseFromAssets();

                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                runBlessScript();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            prefs.edit().putBoolean("pztsfXzgy", true).apply();
            AppState.databaseReady = true;

            // The book total is computed once and cached. A stored 0 causes a recount, and the
            // count is bracketed by openDatabase and releaseDatabase because getBookCount does not
            // open the connection.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }
    }
}
