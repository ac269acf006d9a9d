/*
 * Every frame takes the next id from one counter and stores a Pending entry under that id, which
 * the reply's handler takes back. Upload and download frames are also kept in an awaiting map,
 * under a key built from path and length or from the url. getCachedUpload and getCachedDownload
 * return such an in-flight field, marked Data_Making, instead of a new one. A single take call
 * removes the id's entry and its awaiting key together.
 */
package packet;

import static com.bmob.utils.Constants.ENCODING;

import android.content.Context;
import android.util.Base64;

import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.Command;

import util.SdkUtil;

/**
 * Builds the frames sent to the file server (a 4-byte big-endian length, then JSON) and keeps,
 * per frame id, what the handler of its reply needs. An upload or download awaiting its reply is
 * kept by its path or url until the reply comes.
 */
public class PacketFactory {

    /** The listener of a frame and the path or url it is about (null for a server thumbnail). */
    public static class Pending {
        public final Object listener;
        public final String target;
        /**
         * Key of this frame's awaiting entry, or null for frames kept only by id; take uses it to
         * clear that entry.
         */
        final String cacheKey;

        Pending(Object listener, String target, String cacheKey) {
            this.listener = listener;
            this.target = target;
            this.cacheKey = cacheKey;
        }
    }

    /**
     * Built on the first getInstance call; later calls ignore their context and return it.
     */
    private static PacketFactory instance;

    private final Context context;
    /**
     * Starts at 0, so the first id is 1; incrementAndGet keeps ids distinct across threads.
     */
    private final AtomicInteger lastId = new AtomicInteger();
    /**
     * Filled in frame and emptied only by take.
     */
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Keys have the form upload:path:length or download:url.
     */
    private final Map<String, DataField> awaiting = new ConcurrentHashMap<>();

    private PacketFactory(Context context) {
        this.context = context;
    }

    public static synchronized PacketFactory getInstance(Context context) {
        if (instance == null) {
            instance = new PacketFactory(context);
        }
        return instance;
    }

    /**
     * Put in a DataField with status 0 but not in awaiting, so each call builds a new handshake.
     */
    public DataField buildHandshake(ShakeHandListener listener) {
        return new DataField(frame(Command.ShakeHands_One, listener, null, null, "appKey", SdkUtil.getAppKey(context)));
    }

    /**
     * A bare buffer, which ShakeHandsOneHandler writes straight to the socket.
     */
    public ByteBuffer buildShakeHandsTwo(String token, ShakeHandListener listener) {
        return frame(Command.ShakeHands_Two, listener, null, null, "token", token);
    }

    public DataField buildUpload(String path, UploadListener listener) {
        // The length is part of the key, so the same path at a new size counts as a different
        // upload; for example, a 5-byte /a.txt gives upload:/a.txt:5.
        String key = uploadKey(path, new File(path).length());
        // The whole file is read into memory as Base64; if it cannot be read, data is null and
        // JSONObject.put leaves it out of the frame. A second build with the same key replaces the
        // earlier field in awaiting.
        return await(key, frame(Command.UpLoad, listener, path, key, "name", new File(path).getName(), "data", read(path)));
    }

    public DataField buildDownload(String url, DownloadListener listener) {
        String key = "download:" + url;
        return await(key, frame(Command.Download, listener, url, key, "url", url));
    }

    /**
     * Same UpLoad command plus a mode, but with null target and key: nothing goes into awaiting,
     * and UploadHandler sees the null target and reports to the ThumbnailListener.
     */
    public DataField buildThumbnail(String path, int mode, ThumbnailListener listener) {
        return new DataField(Collections.singletonMap("packet", frame(Command.UpLoad, listener, null, null,
                "name", new File(path).getName(), "data", read(path), "mode", mode)));
    }

    /**
     * Null when no frame with this key awaits a reply; the length must match the one used at build
     * time.
     */
    public DataField getCachedUpload(String path, long length) {
        return handOut(uploadKey(path, length));
    }

    public DataField getCachedDownload(String url) {
        return handOut("download:" + url);
    }

    /**
     * Takes what the reply to frame id needs. Its transfer no longer awaits a reply, so the next
     * call for that path or url builds and sends it again.
     */
    public Pending take(int id) {
        // Returns null for an id that is unknown or already taken, and then changes nothing else.
        Pending taken = pending.remove(id);
        if (taken != null && taken.cacheKey != null) {
            awaiting.remove(taken.cacheKey);
        }
        return taken;
    }

    private static String uploadKey(String path, long length) {
        return "upload:" + path + ":" + length;
    }

    private DataField await(String key, ByteBuffer frame) {
        DataField field = new DataField(Collections.singletonMap("packet", frame));
        awaiting.put(key, field);
        return field;
    }

    /**
     * The field handed out is the same object the builder returned, so its holder sees the status
     * change.
     */
    private DataField handOut(String key) {
        DataField field = awaiting.get(key);
        if (field != null) {
            field.setStatus(DataStatus.Data_Making);
        }
        return field;
    }

    /** The file's bytes in Base64, or null when it can't be read (the server then refuses it). */
    private static String read(String path) {
        try {
            // NO_WRAP keeps the Base64 on one line, so no newline ends up inside the JSON string.
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * members alternate key and value: cmd 3 with name a.txt and data X becomes {cmd:3, id,
     * name:a.txt, data:X}; an odd count throws ArrayIndexOutOfBoundsException, and a non-String
     * key throws ClassCastException.
     */
    private ByteBuffer frame(Command command, Object listener, String target, String cacheKey, Object... members) {
        int id = lastId.incrementAndGet();
        // Stored before the buffer is returned and sent, so the entry is already there when the
        // reply comes.
        pending.put(id, new Pending(listener, target, cacheKey));
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", command.getValue()).put("id", id);
            for (int i = 0; i < members.length; i += 2) {
                json.put((String) members[i], members[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, such as one for a NaN number, is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        // The length counts encoded bytes, not characters, so names outside ASCII still frame
        // correctly.
        byte[] body = json.toString().getBytes(Charset.forName(ENCODING));
        // Example: a 20-byte body gives a 24-byte buffer starting 00 00 00 14, and flip sets
        // position 0 and limit 24, so a write sends all of it.
        ByteBuffer buffer = ByteBuffer.allocate(4 + body.length);
        buffer.putInt(body.length).put(body);
        buffer.flip();
        return buffer;
    }
}
