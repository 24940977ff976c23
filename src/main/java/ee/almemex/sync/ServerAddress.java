package ee.almemex.sync;

import android.content.Context;

import android.preference.PreferenceManager;

/**
 * The one setting that holds the server's base URL (no trailing slash): the default preference
 * "server_url", else the system property "almemex.server.url". Runs and tests point it at the
 * server they start; there is no built-in address.
 */
public class ServerAddress {
    public static final String PREFERENCE_KEY = "server_url";
    public static final String SYSTEM_PROPERTY = "almemex.server.url";

    public static String get(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEY, null);
        if (url == null || url.isEmpty()) {
            url = System.getProperty(SYSTEM_PROPERTY, "");
        }
        return url;
    }

    public static void set(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_KEY, url).apply();
    }
}
