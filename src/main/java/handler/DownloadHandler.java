/*
 * Finishes a download when its reply frame arrives. The frame id finds the Pending entry that
 * buildDownload stored, which gives the listener and the url. A non-success status goes to that
 * listener as an error. Otherwise the Base64 data is decoded into a file in the cache download
 * dir, and only then is the url recorded with the local path and success posted.
 */
package handler;

import android.content.Context;
import android.util.Base64;

import com.bmob.BmobPro;
import com.bmob.BmobProFile;
import com.bmob.btp.callback.DownloadListener;

import db.FileRecordDb;

import java.io.File;
import java.io.FileOutputStream;

import network.WebSocket;

import org.json.JSONObject;

import packet.PacketFactory;

import protocol.StatusCode;

/**
 * Writes a downloaded file into the download cache dir and records it.
 */
public class DownloadHandler implements HandlerRegistry.Handler {

    @Override
    public void handle(Context context, WebSocket socket, JSONObject frame) throws Exception {
        // take also drops the url from PacketFactory's awaiting map, so a later download of the
        // same url builds and sends a new frame.
        PacketFactory.Pending pending = PacketFactory.getInstance(context).take(frame.getInt("id"));
        DownloadListener listener = (DownloadListener) pending.listener;
        BmobProFile files = BmobProFile.getInstance(context);
        int status = frame.getInt("status");
        if (status != StatusCode.Success.getValue()) {
            files.postError(listener, status, frame.optString("message"));
            return;
        }
        // The file name comes from the frame, so a second download under the same name overwrites
        // the earlier file.
        File file = new File(BmobPro.getInstance(context).getCacheDownloadDir(), frame.getString("name"));
        FileOutputStream out = new FileOutputStream(file);
        // The stream is closed even when decoding or writing throws, and a throw skips the record
        // and the success callback.
        try {
            out.write(Base64.decode(frame.getString("data"), Base64.DEFAULT));
        } finally {
            out.close();
        }
        // pending.target is the url that buildDownload kept.
        FileRecordDb.getInstance(context).saveDownload(pending.target, file.getAbsolutePath(), 1);
        files.postDownloadSuccess(listener, file.getAbsolutePath());
    }
}
