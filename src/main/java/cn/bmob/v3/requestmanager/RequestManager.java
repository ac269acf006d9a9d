/*
 * Requests go through three calls: getInstance returns a shared factory, newCommand wraps one
 * ApiRequest in a fresh object, and execute sends it on a new thread. The result.code of the
 * answer picks the callback: 200 means success with the data field, and any other code or any
 * exception means failure.
 */
package cn.bmob.v3.requestmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.listener.XListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import json.JsonValue;

import org.json.JSONObject;

import request.ApiRequest;

/**
 * Sends one ApiRequest to the cloud server off the main thread and answers on the main looper.
 */
public class RequestManager {

    /**
     * The shared instance carries no request; only objects from newCommand have one to send.
     */
    private static RequestManager instance;

    private final ApiRequest request;

    private RequestManager(ApiRequest request) {
        this.request = request;
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(null);
        }
        return instance;
    }

    /**
     * Each request gets its own object, so concurrent commands share no state.
     */
    public RequestManager newCommand(ApiRequest request) {
        return new RequestManager(request);
    }

    public void execute(final XListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String message;
                Object data = null;
                try {
                    // Expects JSON with a result object holding code and message, plus an optional
                    // data field passed on as null when missing.
                    JSONObject answer = new JSONObject(post());
                    JSONObject result = answer.getJSONObject("result");
                    code = result.getInt("code");
                    message = result.optString("message");
                    data = answer.opt("data");
                } catch (Exception e) {
                    // Network, HTTP and parse errors all become code 9015 with the exception text.
                    code = 9015;
                    message = e.toString();
                }
                final int resultCode = code;
                final String resultMessage = message;
                final JsonValue response = new JsonValue(data);
                // Listeners always run on the main looper, never on this worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == 200) {
                            listener.onSuccess(response);
                        } else {
                            listener.onFailure(resultCode, resultMessage);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * getInputStream throws on an HTTP error status, which execute turns into 9015.
     */
    private String post() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // The signature goes in the X-Sign header after the request's own headers.
        connection.setRequestProperty("X-Sign", request.signature);
        OutputStream out = connection.getOutputStream();
        out.write(ApiRequest.toBytes(request.params.toString(), "UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the stream ends, then decodes the body as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
