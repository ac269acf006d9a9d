/*
 * Uploads a whole file in one request, with the bytes Base64-encoded inside params. The url the
 * server answers is kept and later joined to the value stored under the file preference.
 */
package cn.bmob.v3.datatype;

import android.content.Context;
import android.util.Base64;

import cn.bmob.v3.listener.UploadFileListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import json.JsonValue;

import org.json.JSONObject;

import request.ApiRequest;

import util.SharedPrefs;

/**
 * A file stored by the cloud server through /8/files.
 */
public class BmobFile {

    private final File file;
    private String url;

    public BmobFile(File file) {
        this.file = file;
    }

    public void uploadblock(Context context, final UploadFileListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("filename", file.getName());
            // The whole file is read into memory; NO_WRAP keeps the Base64 text on one line. A
            // read or JSON failure reports 9015 at once and sends nothing.
            data.put("content", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
            params.put("data", data);
        } catch (Exception e) {
            listener.onFailure(9015, e.toString());
            return;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        args.put("file", file.getName());
        ApiRequest request = new ApiRequest(context, 1, "file", "/8/files", args);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {
            @Override
            public void onSuccess(JsonValue response) {
                // Progress is reported only once, as 100, right before success.
                url = response.getAsObject().get("url").getAsString();
                listener.onProgress(100);
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    public String getFileUrl(Context context) {
        // Meaningful only after a successful upload, since url is set there.
        return new SharedPrefs(context).getValue("file", "") + url;
    }
}
