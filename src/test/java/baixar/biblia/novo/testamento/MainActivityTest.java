/*
 * Robolectric test of the launcher's first start and a later one, plus helpers that
 * BibleDatabaseTest reuses to reset to a fresh install. AsyncTask work goes to a paused executor,
 * so the test decides when the copy runs, then drains it and idles the main looper to deliver its
 * result. A note saved after the first start must survive a simulated process restart, and that
 * restart must find the database ready at once.
 */
package baixar.biblia.novo.testamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;

import selvera.BibleDatabase;
import selvera.Settings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Relative to surefire's working directory, which stands for the device's root. */
    public static final String DATABASE = "data/data/baixar.biblia.novo.testamento/databases/bible.db";

    /**
     * Holds queued AsyncTask work until runAll, which also lets the test check that nothing was
     * queued.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    /** A fresh install: the databases folder, as the device makes it, without bible.db. */
    public static void freshInstall(PausedExecutorService background) throws Exception {
        // The folder is created before listing because listFiles returns null for a missing
        // directory, and the loop would then throw.
        File folder = new File(DATABASE).getParentFile();
        folder.mkdirs();
        // Deletes every file in the folder, side files included, so initialize finds no bible.db
        // left from an earlier test.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        // Must be set before any AsyncTask runs, so the copy started by initialize waits in the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        newProcess();
    }

    /** Clears what a new process of the app starts without. */
    private static void newProcess() throws Exception {
        // Reflection clears BibleDatabase's private static singleton so getInstance builds a new
        // one, as a restarted process would; this depends on the field being named instance.
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These statics would otherwise carry over between tests run in the same JVM.
        AppState.databaseReady = false;
        AppState.retries = 0;
    }

    @Before
    public void setUp() throws Exception {
        freshInstall(background);
    }

    @Test
    public void firstStartCopiesDatabaseAndSecondTakesFastPath() throws Exception {
        // setup drives onCreate, which queues the copy; runAll performs it and idle runs its
        // main-thread completion.
        Robolectric.buildActivity(MainActivity.class).setup();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new File(DATABASE).exists());
        assertTrue(AppState.databaseReady);
        SharedPreferences prefs = Settings.INSTANCE.getPrefs(RuntimeEnvironment.getApplication());
        // The test expects initialize to record the copy under this key and the book count under
        // bookTotal.
        assertTrue(prefs.getBoolean("pztsfXzgy", false));
        assertEquals(27, prefs.getInt("bookTotal", 0));

        BibleDatabase database = BibleDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.openDatabase();
        database.saveNote(40, 1, 1, "kept");
        database.releaseDatabase();

        // Simulates a relaunch: the file and preferences stay, only the singleton and the AppState
        // flags are reset.
        newProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The fast path is ready at once, with no background task.
        assertTrue(AppState.databaseReady);
        // An empty queue shows that the second start used the existing file instead of copying it
        // again over the saved note.
        assertFalse(background.hasQueuedTasks());

        database = BibleDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.openDatabase();
        // getNote returns the text followed by "|" and more fields, so only the prefix is
        // compared.
        assertTrue(database.getNote(40, 1, 1).startsWith("kept|"));
        database.releaseDatabase();
    }
}
