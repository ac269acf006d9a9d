package testing;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

public final class Wait {

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
