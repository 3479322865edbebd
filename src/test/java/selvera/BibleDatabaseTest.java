/*
 * Robolectric tests of BibleDatabase against the shipped bible.db, which is reset to a fresh
 * install and copied in before every test. Each test begins with one counted connection opened in
 * setUp and releases it itself, while tearDown closes whatever is left. The helpers open the file
 * on a separate SQLite connection to check what reached disk, and start runs initialize through
 * the paused executor and the main looper so the asynchronous setup has finished before any
 * assertion.
 */
package selvera;

import static baixar.biblia.novo.testamento.MainActivityTest.DATABASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import baixar.biblia.novo.testamento.MainActivityTest;

/**
 * The jobs of BibleDatabase on the shipped bible.db, which setUp copies through initialize().
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {

    /**
     * Shared with freshInstall so that start can drain the task initialize queues.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Settings.INSTANCE.getPrefs(context);
    /**
     * Reassigned by tests that rebuild the instance, so tearDown closes the latest one.
     */
    private BibleDatabase database;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.freshInstall(background);
        // Built directly instead of through getInstance, so each test owns an instance nothing
        // else shares.
        database = start(new BibleDatabase(context));
        // Opens the first counted connection; each test balances it with releaseDatabase.
        database.openDatabase();
    }

    @After
    public void tearDown() {
        database.close();
    }

    private BibleDatabase start(BibleDatabase started) {
        started.initialize();
        // Runs the queued copy or upgrade task, then idles the main looper so its completion step
        // runs before start returns.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Reads the file through a connection of its own, as another program would. */
    private static String query(String sql) {
        // A second connection on the same path sees only committed data, so a result here shows
        // that the write reached the file.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            return DatabaseUtils.stringForQuery(file, sql, null);
        } finally {
            // Closed in finally so that a failing query does not leave the file open for the next
            // test.
            file.close();
        }
    }

    /** Leaves a database file without the table, as an older install has it. */
    private static void dropTable(String table) {
        SQLiteDatabase file = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DROP TABLE " + table);
        file.close();
    }

    @Test
    public void existingDatabaseWithoutFlagRunsBlessScript() {
        // Closing first frees the test's handle; dropping bless and removing isUpgraded then
        // mimics an older install.
        database.close();
        dropTable("bless");
        prefs.edit().remove("isUpgraded").commit();

        // initialize is expected to see no flag on an existing file, run the bless script, set
        // isUpgraded and leave three rows.
        database = start(new BibleDatabase(context));

        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertEquals("3", query("SELECT count(*) FROM bless"));
    }

    @Test
    public void connectionIsCountedAndInWalMode() {
        // setUp left one connection open, so two opens need two releases: after the first it is
        // still open, after the second it is closed.
        database.openDatabase();
        database.releaseDatabase();
        assertTrue(database.isDatabaseOpen());
        database.releaseDatabase();
        assertFalse(database.isDatabaseOpen());

        // A lookup on a closed instance reopens the connection by itself and leaves it open.
        assertEquals("Mateus", database.getBookTitle(1));
        assertTrue(database.isDatabaseOpen());
        // WAL mode is kept in the file itself, so the separate connection reports it too.
        assertEquals("wal", query("PRAGMA journal_mode"));
        // No entry under the DB Helper tag means none of these opens failed.
        assertTrue(ShadowLog.getLogsForTag("DB Helper").isEmpty());

        // close drops the connection even while an open is still counted, and a later lookup
        // reopens it.
        database.openDatabase();
        database.close();
        assertEquals("Marcos", database.getBookTitle(2));
    }

    @Test
    public void versesAndChapters() {
        // getVerse takes the stored book number 40, while its cursor reports libro 1; the cursor
        // comes back already on its row.
        Cursor verse = database.getVerse(40, 1, 2);
        assertEquals("O caminho segue até o rio.", verse.getString(verse.getColumnIndexOrThrow("texto")));
        assertEquals(1, verse.getInt(verse.getColumnIndexOrThrow("libro")));
        // The _id from one lookup fetches the same verse again.
        Cursor byId = database.getVerseById(verse.getInt(verse.getColumnIndexOrThrow("_id")));
        assertEquals(2, byId.getInt(byId.getColumnIndexOrThrow("numero")));

        Cursor chapter = database.getChapterVerses(1, 1);
        assertEquals(3, chapter.getCount());
        // Chapter rows come in verse order, starting at 1.
        for (int numero = 1; chapter.moveToNext(); numero++) {
            assertEquals(numero, chapter.getInt(chapter.getColumnIndexOrThrow("numero")));
        }
        assertEquals(2, database.getChaptersOfBook(1).getCount());
        assertEquals(2, database.getChapterCount(1));
        // getChapterCount is expected to keep its result per book under this key.
        assertEquals(2, prefs.getInt("urfqdEtsic_1", 0));
        database.releaseDatabase();
    }

    @Test
    public void books() {
        assertEquals(27, database.getBookCount());
        // The range includes both ends: books 2 to 4 give three rows, whose first column is the
        // book id.
        Cursor range = database.getBooksInRange(2, 4);
        assertEquals(3, range.getCount());
        assertEquals(2, range.getInt(0));
        range.moveToLast();
        assertEquals(4, range.getInt(0));

        assertEquals("João", database.getBookTitle(4));
        // The stored number 43 and the id 4 reach the same book, and getBookId and getBookNumber
        // map between the two.
        assertEquals("João", database.getBookName(43));
        assertEquals(4, database.getBookId(43));
        assertEquals(43, database.getBookNumber(4));
        database.releaseDatabase();
    }

    @Test
    public void bookmarks() {
        // Verse ids are passed as strings; toggleBookmark returns the new state, true after adding
        // and false after removing.
        assertFalse(database.isBookmarked("2"));
        assertTrue(database.toggleBookmark("2"));
        assertTrue(database.isBookmarked("2"));
        Cursor bookmarked = database.getBookmarkedVerses();
        assertEquals(1, bookmarked.getCount());
        assertEquals(2, bookmarked.getInt(0));

        assertFalse(database.toggleBookmark("2"));
        assertFalse(database.isBookmarked("2"));
        assertEquals(0, database.getBookmarkedVerses().getCount());
        database.releaseDatabase();
    }

    @Test
    public void colourMarksSetAndClear() {
        // The second argument is the colour code kept in the mark column; toggling again with the
        // same code clears the mark.
        assertTrue(database.toggleMark("3", 3));
        assertTrue(database.isMarked("3"));
        Cursor marked = database.getMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(3, marked.getInt(marked.getColumnIndexOrThrow("mark")));

        assertFalse(database.toggleMark("3", 3));
        assertFalse(database.isMarked("3"));
        assertEquals(0, database.getMarkedVerses().getCount());
        database.releaseDatabase();
    }

    @Test
    public void notes() {
        // A second save for the same verse replaces its note instead of adding a row, so two
        // verses give two notes.
        database.saveNote(40, 1, 1, "first");
        database.saveNote(40, 1, 2, "other");
        database.saveNote(40, 1, 1, "second");
        // getNote joins its fields with "|": the text first, the note id at index 2.
        String[] note = database.getNote(40, 1, 1).split("\\|");
        assertEquals("second", note[0]);
        int id = database.getNoteId(40, 1, 1);
        assertEquals(String.valueOf(id), note[2]);

        Cursor all = database.getAllNotes();
        assertEquals(2, all.getCount());
        all.moveToFirst();
        assertEquals("A Luz da manhã entra pela janela.", all.getString(all.getColumnIndexOrThrow("texto")));
        assertEquals("second", all.getString(all.getColumnIndexOrThrow("notas")));
        // The date column passes through formatDate and comes wrapped in parentheses; the note was
        // just saved, so it shows today's date.
        assertEquals("(" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()) + ")",
                all.getString(all.getColumnIndexOrThrow("date")));

        // After deletion getNote gives null and getNoteId falls back to 0.
        database.deleteNote(id);
        assertNull(database.getNote(40, 1, 1));
        assertEquals(0, database.getNoteId(40, 1, 1));
        database.releaseDatabase();
    }

    @Test
    public void commentAtItsStartingVerseOnly() {
        // A comment is returned only at the verse where it starts.
        assertEquals("Comentário de exemplo sobre a luz da manhã.", database.getComment(40, 1, 1));
        assertNull(database.getComment(40, 1, 2));
        database.releaseDatabase();
    }

    @Test
    public void subheadingsAlsoWithoutTheirTable() {
        assertEquals("Subtítulo de exemplo: a manhã", database.getSubheading(40, 1, 1));
        assertNull(database.getSubheading(40, 1, 2));
        database.releaseDatabase();

        // Without the cabezales table getSubheading gives null instead of failing.
        dropTable("cabezales");
        database.openDatabase();
        assertNull(database.getSubheading(40, 1, 1));
        database.releaseDatabase();
    }

    @Test
    public void searchHighlightsMatchesOnly() {
        // Matching ignores case, so "LUZ" finds "Luz"; only the matched text is wrapped, in its
        // stored case, and verse 2 has no match, so the second row is verse 3.
        Cursor found = database.getHighlightedVerses(1, 1, "LUZ");
        assertEquals(2, found.getCount());
        found.moveToFirst();
        assertEquals("A <span style='background-color: #ffeb3b'><font color='#1a1a1a'>Luz</font></span> da manhã entra pela janela.",
                found.getString(found.getColumnIndexOrThrow("texto")));
        found.moveToNext();
        assertEquals(3, found.getInt(found.getColumnIndexOrThrow("numero")));

        // With no match, or with a term holding an unbalanced parenthesis, the cursor comes back
        // closed rather than null.
        assertTrue(database.getHighlightedVerses(1, 1, "nada").isClosed());
        assertTrue(database.getHighlightedVerses(1, 1, "(luz").isClosed());
        database.releaseDatabase();
    }

    @Test
    public void blessVersesGoRoundAllRows() {
        Set<List<String>> seen = new HashSet<>();
        // Three calls over three bless rows must give each row once, so a row is not repeated
        // until all have been given.
        for (int call = 0; call < 3; call++) {
            seen.add(database.getRandomBlessVerse());
        }
        assertEquals(new HashSet<>(Arrays.asList(
                Arrays.asList("3", "1", "1", "Mateus", "Uma pequena luz brilha na casa."),
                Arrays.asList("2", "2", "1", "Marcos", "Os amigos repartem o pão."),
                Arrays.asList("1", "4", "1", "João", "A palavra é dita em voz baixa."))), seen);
        database.releaseDatabase();
        // Each call marks its row as sent, so three calls leave a total of 3.
        assertEquals("3", query("SELECT sum(sent) FROM bless"));
    }

    @Test
    public void unopenableDatabaseIsLoggedAndLookupsGiveEmptyValues() {
        database.close();
        // With the file gone, a new instance cannot open the database.
        new File(DATABASE).delete();

        BibleDatabase broken = new BibleDatabase(context);
        // Failed lookups give 0 or null and log "Open db: Error:" under DB Helper instead of
        // throwing.
        assertEquals(0, broken.getChapterCount(1));
        assertNull(broken.getBookTitle(1));
        assertTrue(ShadowLog.getLogsForTag("DB Helper").get(0).msg.startsWith("Open db: Error: "));

        // Running initialize copies the file again, after which the same instance works.
        start(broken);
        assertEquals("Mateus", broken.getBookTitle(1));
        broken.close();
    }
}
