/*
 * Reads and writes string values in one private preferences file, so every instance in the app
 * sees the same keys.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own private preferences file.
 */
public class SharedPrefs {

    private final SharedPreferences prefs;

    public SharedPrefs(Context context) {
        prefs = context.getSharedPreferences("bmob_sdk", Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putValue(String key, String value) {
        // commit writes synchronously, so the value is saved when putValue returns and a read that
        // follows sees it.
        prefs.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
