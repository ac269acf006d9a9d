/*
 * Calls a named server-side function asynchronously: the function name and any arguments are
 * packed into one JSON body, sent through the shared request manager to the functions path, and
 * the outcome is relayed to a CloudCodeListener. The shorter overload passes no arguments and
 * takes the same path.
 */
package cn.bmob.v3;

import request.ApiRequest;

import android.content.Context;

import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import json.JsonValue;

/**
 * 异步请求自定义的云端接口的类
 *
 */
public class AsyncCustomEndpoints {
    /**
     * 实现异步调用自定义的云端接口请求
     *
     * @param context   Context
     * @param cloud   方法名称。
     * @param listener Endpoint监听器，类型为：CloudCodeListener
     */
    public void callEndpoint(Context context, final String cloud,
                             CloudCodeListener listener) {
        this.callEndpoint(context, cloud, null, listener);
    }

    /**
     * 实现异步调用自定义的云端接口请求
     *
     * @param context   Context
     * @param cloud   方法名称。
     * @param args 方法所需的参数，类型为：JSONObject
     * @param listener Endpoint监听器，类型为：CloudCodeListener
     */
    public void callEndpoint(Context context, final String cloud,
                             final JSONObject args, final CloudCodeListener listener) {
        // The body has the shape {"data": {"_e": name, ...args}}. A JSON error while building it
        // is only printed, so the request still goes out with whatever was filled in before the
        // error.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("_e", cloud);
            if (args != null) {
                Iterator<?> iterator = args.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    // Argument keys are copied after _e, so an argument named _e replaces the
                    // function name. A null args sends only the name.
                    data.put(key, args.get(key));
                }
            }
            params.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The null check comes after the body is built. A missing context therefore sends nothing
        // and reports the failure to the listener, if there is one.
        if (context == null) {
            if (listener != null) {
                listener.onFailure(9012, "context is null.");
            }
            return;
        }

        Map<String, Object> requestArgs = new HashMap<>();
        requestArgs.put("params", params);
        ApiRequest request = new ApiRequest(context, 1, "api", "/8/functions", requestArgs);
        RequestManager.getInstance(context).newCommand(request).execute(new XListener() {

            @Override
            public void onSuccess(JsonValue response) {
                // With a null listener the result is dropped, and so is a failure below.
                if (listener == null) {
                    return;
                }
                String str = response.toString();
                // A quoted string result is passed on without its quotes
                if (str.startsWith("\"")) {
                    // For a response whose text is "ok" with quotes, the listener gets ok, because
                    // exactly one character is cut from each end. Objects, numbers and other
                    // values are passed on as the JsonValue itself.
                    listener.onSuccess(str.substring(1, str.length() - 1));
                } else {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (listener != null) {
                    listener.onFailure(code, message);
                }
            }
        });
    }
}
