/*
 * Static helpers for the app key, the server clock, the device id, request headers and signatures.
 * The app key and device id live in SharedPrefs, while secretKey and timeOffset are process-wide
 * fields that initialization fills, as CloudTest checks.
 */
package util;

import android.content.Context;
import android.os.Build;

import crypto.AesCipher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SdkUtil {

    /**
     * Null until set; signParams appends it to the body before hashing.
     */
    public static String secretKey;

    /** Local seconds minus server seconds. */
    public static int timeOffset;

    public static void saveAppKey(Context context, String appKey) {
        new SharedPrefs(context).putValue("appKey", appKey);
    }

    public static String getAppKey(Context context) {
        return new SharedPrefs(context).getValue("appKey", "");
    }

    /** Server time in seconds. */
    public static long getTimeStamp() {
        // Example: local time 5000 s with an offset of -1000 gives 6000.
        return System.currentTimeMillis() / 1000 - timeOffset;
    }

    public static int getProgress(int current, int total) {
        // Integer percent rounded down, so 1 of 3 gives 33; total must not be zero, or the
        // division throws ArithmeticException.
        return current * 100 / total;
    }

    /**
     * Synchronized so two first calls cannot create two different ids; once stored, the random
     * UUID is returned on every later call.
     */
    public static synchronized String getDeviceUuid(Context context) {
        SharedPrefs prefs = new SharedPrefs(context);
        String uuid = prefs.getValue("uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.putValue("uuid", uuid);
        }
        return uuid;
    }

    public static Map<String, String> buildHeaders(Context context, String api) {
        Map<String, String> headers = new HashMap<>();
        // Names the library, the Android release and the app's package.
        headers.put("User-Agent", "Bmob/3.3.0 (Android " + Build.VERSION.RELEASE + "; " + context.getPackageName() + ")");
        headers.put("Content-Type", "application/json");
        return headers;
    }

    public static String getAppSign(Context context) {
        // AesCipher.md5 of the app key followed by the package name.
        return AesCipher.md5(getAppKey(context) + context.getPackageName());
    }

    public static String signWithUserAgent(Context context, String userAgent, String body) {
        // The order matters: body, then user agent, then app key.
        return AesCipher.md5(body + userAgent + getAppKey(context));
    }

    public static String signParams(String body) {
        return AesCipher.md5(body + secretKey);
    }
}
