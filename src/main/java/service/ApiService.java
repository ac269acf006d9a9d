/*
 * Wraps each server call the SDK needs: setup (secret key and init), server time, push, password
 * reset, email verification and third-party login. Every method follows one pattern. It builds a
 * JSON params object and puts it under params in an args map. ApiRequest turns that into a signed
 * request for one path, the shared RequestManager executes it, and the outcome is relayed to the
 * caller's listener. Third-party login is the only call that writes state: it saves the user and
 * the session token, which ApiRequest later attaches to push, update, delete and find requests.
 */
package service;

import android.content.Context;
import android.util.Log;

import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestManager;

import json.JsonValue;

import request.ApiRequest;

import util.LogUtil;
import util.SharedPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiService {

    public ApiService() {

    }

    public final void getSecretKey(Context context, final XListener listener) {
        JSONObject params = new JSONObject();
        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        // The body starts empty, and ApiRequest adds the app key for this path. Because init is
        // not an api or file host type, the address is used as it stands.
        ApiRequest request = new ApiRequest(context, 1, "init", "http://open.bmob.cn/8/secret", args);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {
            @Override
            public final void onSuccess(JsonValue response) {
                // The raw response is passed through unchanged. The listener is called unchecked,
                // so it must not be null.
                listener.onSuccess(response);
            }
            @Override
            public final void onFailure(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    public final void init(Context context, final XListener listener) {
        JSONObject params = new JSONObject();
        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        // Same pattern as getSecretKey but for the init path, which ApiRequest also leaves without
        // a timestamp.
        ApiRequest request = new ApiRequest(context, 1, "init", "http://open.bmob.cn/8/init", args);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {
            @Override
            public final void onSuccess(JsonValue response) {
                listener.onSuccess(response);
            }
            @Override
            public final void onFailure(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    public final void push(Context context, String alert, JSONObject where, final PushListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("alert", alert);
            JSONObject doc = new JSONObject();
            doc.put("data", data);
            if (null != where) {
                doc.put("where", where);
            }
            // For alert text and a filter, the result is {"data": {"data": {"alert": text},
            // "where": filter}}. Without a filter, the where key is simply left out.
            params.put("data", doc);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        ApiRequest request = new ApiRequest(context, 1, "api", "/8/push", args);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {

            @Override
            public final void onSuccess(JsonValue response) {
                // A null listener is allowed: success is then silent, and a failure is only
                // written to the log.
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public final void onFailure(int code, String message) {
                if (listener != null) {
                    listener.onFailure(code, message);
                    return;
                }
                Log.e("BmobPush", "Push Message Error: " + message);
            }
        });
    }

    public final void pushData(Context context, JSONObject data, JSONObject where, final PushListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject doc = new JSONObject();
            // Unlike push, the caller's data object is sent unchanged as the payload, so every key
            // it holds goes out.
            doc.put("data", data);
            if (null != where) {
                doc.put("where", where);
            }
            params.put("data", doc);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        // Shares the push path with push, so the saved session token is attached here as well.
        ApiRequest request = new ApiRequest(context, 1, "api", "/8/push", args);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {

            @Override
            public final void onSuccess(JsonValue response) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public final void onFailure(int code, String message) {
                if (listener != null) {
                    listener.onFailure(code, message);
                    return;
                }
                Log.e("BmobPush", "Push Message Error: " + message);
            }
        });
    }

    public final void getTimestamp(Context context, final XListener listener) {
        JSONObject params = new JSONObject();
        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        ApiRequest request = new ApiRequest(context, 1, "api", "/8/timestamp", args);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {

            @Override
            public final void onSuccess(JsonValue response) {
                // Only the S field of the response reaches the listener, and Bmob.getServerTime
                // reads it as a long.
                listener.onSuccess(response.getAsObject().get("S"));
            }

            @Override
            public final void onFailure(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    public final void resetPassword(Context context, String email, final ResetPasswordListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("email", email);
            params.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        ApiRequest request = new ApiRequest(context, 1, "api", "/8/reset", args);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {

            @Override
            public final void onSuccess(JsonValue response) {
                // The response body is ignored, and only success or failure is reported. The
                // listener is required here.
                listener.onSuccess();
            }

            @Override
            public final void onFailure(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    public final void requestEmailVerify(Context context, String email, final EmailVerifyListener listener) {
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("email", email);
            params.put("data", data);
            // Besides the address, this body also carries c set to _User, which resetPassword does
            // not send.
            params.put("c", "_User");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        ApiRequest request = new ApiRequest(context, 1, "api", "/8/email_verify", args);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {

            @Override
            public final void onSuccess(JsonValue response) {
                listener.onSuccess();
            }

            @Override
            public final void onFailure(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    public final void otherLogin(final Context context, final JSONObject authData, final OtherLoginListener listener) {
        LogUtil.debug("otherLogin");

        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();

            // authData is nested as given under data.authData. A JSON error is only printed, and
            // the request is still sent.
            data.put("authData", authData);
            params.put("data", data);
            params.put("c", "_User");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        ApiRequest request = new ApiRequest(context, 1, "api", "/8/login_or_signup", args);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {

            @Override
            public final void onSuccess(JsonValue response) {
                // The whole user JSON and its session token are saved before the listener runs.
                // Any request built after that for update, delete, find or push carries the token.
                new SharedPrefs(context).putValue("user", response.toString());
                new SharedPrefs(context).putValue("sessionToken", response.getAsObject().get("sessionToken").getAsString());
                // The listener gets back the authData that was sent, not the server's user object.
                // The user itself is available only through the saved user entry.
                listener.onSuccess(authData);
            }

            @Override
            public final void onFailure(int code, String message) {
                LogUtil.debug("onFailure：" + message);
                listener.onFailure(code, message);
            }
        });
    }
}
