/*
 * Builds one signed request description: the full URL, the headers and the JSON body. Depending on
 * the API path, it adds the session token, timestamp, app signature, client details and SDK
 * version to the body. The signature is computed last, over the finished body, so it covers every
 * field added before it. The request manager then takes the public fields as they stand.
 */
package request;

import android.content.Context;
import android.os.Build;

import util.SdkUtil;
import util.SharedPrefs;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {
    public int type;
    public String url;
    public JSONObject params;
    public String signature;
    public Map<String, String> headers;

    public ApiRequest() {

    }

    public static byte[] toBytes(String value, String charset) {
        if (value == null)
            return null;
        try {
            return value.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(charset + ": " + e);
        }
    }

    public ApiRequest(Context context, int method, String hostType, String api, Map<String, Object> args) {
        type = 1;
        SharedPrefs spUtil = new SharedPrefs(context);
        // For the api and file host types, the path is added to the saved api base address, or to
        // the built-in default before init has saved one. Any other host type must pass a complete
        // URL as api.
        if (hostType.equals("api") || hostType.equals("file")) {
            String baseUrl = spUtil.getValue("api", "http://open.bmob.cn");
            this.url = baseUrl + api;
        } else {
            this.url = api;
        }

        headers = SdkUtil.buildHeaders(context, api);
        // The caller's params object is filled in place, not copied, so args must hold a
        // JSONObject under params.
        params = (JSONObject) args.get("params");
        try {
            if (api.equals("http://open.bmob.cn/8/secret")) {
                params.put("appKey", SdkUtil.getAppKey(context));
            }

            if (api.equals("/8/update") ||
                    api.equals("/8/delete") ||
                    api.equals("/8/find") ||
                    api.equals("/8/push")) {
                // Adds the token saved after a third-party login, or an empty string when none is
                // saved yet.
                String sessionToken = new SharedPrefs(context).getValue("sessionToken", "");
                params.put("sessionToken", sessionToken);
            }

            // Only the secret and init setup calls go without a timestamp. Every other path gets
            // one before signing.
            if (!api.equals("http://open.bmob.cn/8/secret") && !api.equals("http://open.bmob.cn/8/init")) {
                params.put("timestamp", SdkUtil.getTimeStamp());
            }

            params.put("appSign", SdkUtil.getAppSign(context));

            JSONObject client = new JSONObject();
            client.put("caller", "Android");

            JSONObject ex = new JSONObject();
            ex.put("version", Build.VERSION.RELEASE);
            ex.put("package", context.getPackageName());
            ex.put("uuid", SdkUtil.getDeviceUuid(context));

            client.put("ex", ex);
            params.put("client", client);
            params.put("v", "v3.3.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The secret call signs with the User-Agent header instead of the plain body signature.
        // File calls append && and the file part to the normal signature, so file part abc gives
        // the signature followed by &&abc.
        if (api.equals("http://open.bmob.cn/8/secret")) {
            signature = computeAgentSignature(context, headers.get("User-Agent"));
        } else if (api.equals("/8/files") || api.equals("/8/bput") || api.equals("/8/mkfile")) {
            String filePart = (String) args.get("file");
            signature = computeSignature(context) + "&&" + filePart;
        } else {
            signature = computeSignature(context);
        }
    }

    public String computeAgentSignature(Context context, String agent) {
        String body = params.toString();
        return SdkUtil.signWithUserAgent(context, agent, body);
    }

    public String computeSignature(Context context) {
        String body = params.toString();
        return SdkUtil.signParams(body);
    }
}
