/*
 * Owns one connected socket. write sends prepared buffers under the object lock, so frames from
 * different threads never mix. The first setDataCallback starts the one reader thread, which reads
 * frames in a loop until a read fails. An IOException on either side closes the socket, after
 * which isOpen is false and the reader loop has ended.
 */
package network;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import util.LogUtil;

/**
 * An AsyncSocket over a plain TCP socket. Each frame is a 4-byte big-endian length and that many
 * bytes; once a data callback is set, a thread reads the frames and hands each to the current one.
 */
public class WebSocket implements AsyncSocket {

    private final Socket socket;
    /**
     * Volatile because the reader thread reads it while setDataCallback may replace it from
     * another thread.
     */
    private volatile DataCallback callback;
    /**
     * Guarded by the object lock and set only once, so every later callback is served by the same
     * reader.
     */
    private Thread reader;

    public WebSocket(Socket socket) {
        this.socket = socket;
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }

    /** Writes the buffer's remaining bytes, leaving the buffer as it was. */
    @Override
    public synchronized void write(ByteBuffer buffer) {
        try {
            OutputStream out = socket.getOutputStream();
            // Writes from the backing array, so the buffer must be heap-backed, as
            // ByteBuffer.allocate gives; position and limit stay unchanged, so the same buffer can
            // be written again.
            out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
            out.flush();
        } catch (IOException e) {
            close(e);
        }
    }

    @Override
    public synchronized void setDataCallback(DataCallback callback) {
        this.callback = callback;
        // Later calls only swap the callback that the running loop calls for the next frame.
        if (reader == null) {
            reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read();
                }
            });
            // Daemon, so a reader blocked in a read does not keep the process alive.
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // readInt takes the 4-byte big-endian length, so bytes 00 00 00 05 make a 5-byte
                // frame; end of stream throws EOFException, an IOException, which ends the loop.
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                // Runs on the reader thread, so a slow callback holds back every later frame.
                callback.onData(frame);
            }
        } catch (IOException e) {
            close(e);
        }
    }

    /**
     * Logs the cause; a failure while closing is ignored.
     */
    private void close(IOException e) {
        LogUtil.debug("socket closed: " + e);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
