/*
 * Launcher activity whose only work on creation is to start BibleDatabase initialization, passing
 * the application context rather than the activity.
 */
package baixar.biblia.novo.testamento;

import android.app.Activity;
import android.os.Bundle;

import selvera.BibleDatabase;

/**
 * The launcher activity: sets up the database on start.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibleDatabase.getInstance(getApplicationContext()).initialize();
    }
}
