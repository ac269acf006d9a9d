/*
 * Static helpers shared by the tests. reset() empties the SDK's singletons and BmobProFile's
 * static socket through reflection, so state does not leak from one test to the next. await()
 * drives Robolectric's main looper while polling a condition, so callbacks posted to the main
 * thread run while worker threads finish.
 */
package testing;

import com.bmob.BmobPro;
import com.bmob.BmobProFile;

import db.FileRecordDb;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import packet.PacketFactory;

public final class TestHost {

    /** Drops the SDK's singletons: they keep the context of the test that made them. */
    public static void reset() throws Exception {
        // Each class listed must declare a static field named "instance"; getDeclaredField throws
        // if one does not.
        for (Class<?> type : new Class<?>[]{BmobPro.class, BmobProFile.class, PacketFactory.class, FileRecordDb.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The database is closed before its reference is dropped, so the next getInstance
            // opens a fresh one.
            if (instance.get(null) instanceof FileRecordDb) {
                ((FileRecordDb) instance.get(null)).close();
            }
            instance.set(null, null);
        }
        // The static socket is cleared so the next transfer connects and handshakes again, instead
        // of reusing a connection to a server that is gone.
        Field socket = BmobProFile.class.getDeclaredField("socket");
        socket.setAccessible(true);
        socket.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs what is queued on the main looper. The 10 ms sleep then gives the SDK's worker
            // threads time before the next check.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait is turned into a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
