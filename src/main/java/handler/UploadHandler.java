/*
 * Completes both kinds of UpLoad reply, telling them apart by the Pending target. A null target
 * comes from buildThumbnail, and its listener only gets the filename and url, posted through
 * postResponse. A path target is a file upload: it is recorded with the file's size and then
 * reported as an upload success. A non-success status goes to the listener as an error before
 * either branch.
 */
package handler;

import android.content.Context;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;

import db.FileRecordDb;

import java.io.File;

import network.WebSocket;

import org.json.JSONObject;

import packet.PacketFactory;

import protocol.StatusCode;

/**
 * The reply to an upload, or to a server thumbnail (a frame without a path).
 */
public class UploadHandler implements HandlerRegistry.Handler {

    @Override
    public void handle(Context context, WebSocket socket, JSONObject frame) throws Exception {
        // take also frees the upload's awaiting key, so a retry of the same path builds a new
        // frame.
        PacketFactory.Pending pending = PacketFactory.getInstance(context).take(frame.getInt("id"));
        BmobProFile files = BmobProFile.getInstance(context);
        int status = frame.getInt("status");
        if (status != StatusCode.Success.getValue()) {
            files.postError((BaseListener) pending.listener, status, frame.optString("message"));
            return;
        }
        final String filename = frame.getString("filename");
        final String url = frame.getString("url");
        if (pending.target == null) {
            final ThumbnailListener listener = (ThumbnailListener) pending.listener;
            // The null check on the listener happens inside the Runnable, when postResponse runs
            // it.
            files.postResponse(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess(filename, url);
                    }
                }
            });
        } else {
            // The length is read again here, so if the file changed since the frame was built, the
            // record holds the new length while the awaiting key used the old one.
            FileRecordDb.getInstance(context).saveUpload(pending.target, filename, url, new File(pending.target).length());
            files.postUploadSuccess((UploadListener) pending.listener, filename, url);
        }
    }
}
