/*
 * Wraps Log.d behind a static switch shared by every instance. It also shows short toasts and
 * checks text against Android's e-mail pattern as a whole.
 */
package logging;

import android.content.Context;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

/**
 * Debug log (silenced while the home screen is paused), short notices and the e-mail check.
 */
public class AppLogger {

    public static boolean enabled = true;

    public void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidEmail(CharSequence email) {
        // matches requires the whole text to fit the pattern, so leading or trailing spaces fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
