/*
 * Forwards to SdkUtil.getTimeStamp, so both give the same clock-adjusted seconds.
 */
package util;

public class BmobUtil {

    /** Server time in seconds. */
    public static long getTimeStamp() {
        return SdkUtil.getTimeStamp();
    }
}
