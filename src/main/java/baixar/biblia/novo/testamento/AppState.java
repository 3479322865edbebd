package baixar.biblia.novo.testamento;

/**
 * App-wide state shared through static fields.
 */
public class AppState {

    /** The encoding that Settings.process applies to every text handed out. */
    public static String encoding;
    /** Counts the empty results that getRandomBlessVerse has retried. */
    public static int retries;
    /** Set once bible.db is in place and ready for queries. */
    public static boolean databaseReady;
}
