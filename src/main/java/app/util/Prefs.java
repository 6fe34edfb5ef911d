/*
 * Reads and writes string values in one private SharedPreferences file named after the package, so
 * every caller shares the same store.
 */
package app.util;

import android.content.Context;

/**
 * The app's stored settings and session values, all kept as text; a missing key reads as "".
 */
public class Prefs {

    public static String get(Context context, String key) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, "");
    }

    public static void put(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
