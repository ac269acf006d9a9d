/*
 * Writes info and debug lines to the Android log under Bmob.TAG, so all the library's messages
 * share one tag to filter on.
 */
package util;

import android.util.Log;

import cn.bmob.v3.Bmob;

public class LogUtil {

    public static void info(String msg) {
        Log.i(Bmob.TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(Bmob.TAG, msg);
    }
}
