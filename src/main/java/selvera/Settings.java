/*
 * Singleton that gives the app one private preferences file and formats what it shows: texts pass
 * through process unchanged, and note dates stored by saveNote are reformatted for the default
 * locale.
 */
package selvera;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's preferences and the formatting of the texts and dates it shows.
 */
public class Settings {

    public static final Settings INSTANCE = new Settings();

    private Settings() {
    }

    public SharedPreferences getPrefs(Context context) {
        // The name is the package name plus "_preferences", so every caller, the tests included,
        // reads and writes the same private file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Turns a note's stored date, yyyy-MM-dd HH:mm:ss as saveNote writes it, into a date for
     * display in the default locale. A date in another form is returned as stored.
     */
    public String formatDate(String date) {
        try {
            // A new SimpleDateFormat is made on every call because that class is not thread-safe;
            // the MEDIUM date instance keeps only the date and drops the time.
            DateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(stored.parse(date));
        } catch (ParseException e) {
            // Any text that does not match the stored pattern, such as an empty date, falls
            // through here unchanged.
            return date;
        }
    }

    /**
     * The texts in bible.db are stored plain, so under the "DEFAULT" encoding they are returned
     * as stored.
     */
    public String process(String text, String encoding) {
        return text;
    }
}
