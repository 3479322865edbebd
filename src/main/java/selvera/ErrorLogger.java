/*
 * Singleton that writes an error to Android's log at error level under the given tag, formatted as
 * "action: message".
 */
package selvera;

import android.content.Context;
import android.util.Log;

/**
 * Writes errors to Android's log.
 */
public class ErrorLogger {

    public static final ErrorLogger INSTANCE = new ErrorLogger();

    private ErrorLogger() {
    }

    public void log(Context context, String tag, String action, String message) {
        Log.e(tag, action + ": " + message);
    }
}
