/*
 * Static access to one SharedPreferences file. init must run before any getter or setter, because
 * prefs stays null until then.
 */
package org.cocos2dx.utiljfcp.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings, in the SharedPreferences file "utiljfcp": "uid" (sent in the
 * User-Agent), "clearNoti" (1 keeps the finished notification from being cleared) and the
 * JSON of each ad under its id.
 */
public class AppPrefs {
    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        prefs = ctx.getSharedPreferences("utiljfcp", Context.MODE_PRIVATE);
    }

    public static int getUid() {
        // Both int getters return 0 when the key was never written.
        return prefs.getInt("uid", 0);
    }

    public static int getClearNoti() {
        return prefs.getInt("clearNoti", 0);
    }

    public static String getInfoString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void setInfoString(String key, String value) {
        // apply writes to disk in the background, but the next get sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }
}
