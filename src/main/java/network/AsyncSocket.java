/*
 * The two operations the library needs from a connection: writing a framed buffer and receiving
 * whole frames through a callback.
 */
package network;

import java.nio.ByteBuffer;

public interface AsyncSocket {

    /** Takes each whole frame read from the socket. */
    interface DataCallback {
        void onData(byte[] frame);
    }

    void write(ByteBuffer buffer);

    void setDataCallback(DataCallback callback);
}
