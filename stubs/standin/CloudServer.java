package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud REST server, not the real backend: an in-process HTTP server on a
 * loopback port, speaking ../shared/PROTOCOL.md. It issues a secret per app and checks every
 * signature, stores objects, users, pushes, mails and files, and computes each answer from the
 * request. It makes itself the JVM's HTTP proxy, so the client's fixed address for /8/secret and
 * /8/init reaches it; /8/init then points every later call at it. Its clock runs 1000 s ahead of
 * the machine's, as a server's may, so that the client's time offset shows.
 */
public class CloudServer implements HttpHandler {

    public final Map<String, List<JSONObject>> classes = new ConcurrentHashMap<>();
    public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();
    public final List<String> mails = new CopyOnWriteArrayList<>();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    public final String base;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        base = "http://127.0.0.1:" + port;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    public void stop() {
        server.stop(0);
    }

    public static long now() {
        return System.currentTimeMillis() / 1000 + 1000;
    }

    /** A refused request: its code and message. */
    static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        if ("GET".equals(exchange.getRequestMethod())) {
            answer = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        } else {
            String body = new String(readAll(exchange.getRequestBody()), UTF_8);
            int code = 200;
            String message = "ok";
            Object data = null;
            try {
                data = answer(exchange, body);
            } catch (Failure e) {
                code = e.code;
                message = e.getMessage();
            } catch (Exception e) {
                code = 400;
                message = e.toString();
            }
            String text = "{\"result\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}"
                    + (code != 200 ? "" : ",\"data\":" + (data instanceof String ? JSONObject.quote((String) data) : data)) + "}";
            answer = text.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
        }
        if (answer != null) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    private Object answer(HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String sign = String.valueOf(exchange.getRequestHeaders().getFirst("X-Sign"));
        JSONObject params = new JSONObject(body);
        String appSign = params.getString("appSign");
        if (path.equals("/8/secret")) {
            check(sign, body + exchange.getRequestHeaders().getFirst("User-Agent") + params.getString("appKey"));
            secrets.putIfAbsent(appSign, UUID.randomUUID().toString().replace("-", ""));
            return new JSONObject().put("secretKey", secrets.get(appSign));
        }
        if (!secrets.containsKey(appSign)) {
            throw new Failure(401, "unknown app");
        }
        check(sign.split("&&")[0], body + secrets.get(appSign));
        JSONObject data = params.optJSONObject("data");
        String c = params.optString("c");
        switch (path) {
            case "/8/init":
                return new JSONObject().put("api", base).put("file", base).put("push", base).put("io", base).put("timestamp", now());
            case "/8/timestamp":
                return new JSONObject().put("S", now());
            case "/8/functions":
                return function(data);
            case "/8/push":
                pushes.add(data);
                return new JSONObject().put("count", find("_Installation", data.optJSONObject("where")).size());
            case "/8/reset":
            case "/8/email_verify":
                String email = data.getString("email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Failure(301, "email format error: " + email);
                }
                mails.add(path + " " + email);
                return email;
            case "/8/login_or_signup":
                return login(data.getJSONObject("authData"));
            case "/8/create":
                JSONObject created = create(c, data);
                return new JSONObject().put("objectId", created.get("objectId")).put("createdAt", created.get("createdAt"));
            case "/8/update":
                JSONObject object = get(c, params.getString("objectId"));
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    object.put(key, data.get(key));
                }
                return new JSONObject().put("updatedAt", now());
            case "/8/find":
                if (!classes.containsKey(c)) {
                    throw new Failure(101, "no object of class " + c);
                }
                return new JSONObject().put("results", new JSONArray(find(c, data.optJSONObject("where"))));
            case "/8/files":
                String filename = data.getString("filename");
                String url = "/files/" + UUID.randomUUID() + "/" + filename;
                files.put(url, Base64.getDecoder().decode(data.getString("content")));
                return new JSONObject().put("filename", filename).put("url", url);
            default:
                throw new Failure(404, "unknown api " + path);
        }
    }

    private static void check(String sign, String signed) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes(UTF_8));
        if (!sign.equals(String.format("%032x", new BigInteger(1, digest)))) {
            throw new Failure(403, "bad signature");
        }
    }

    private static Object function(JSONObject data) throws Exception {
        switch (data.getString("_e")) {
            case "hello":
                return "Hello, " + data.optString("name", "world") + "!";
            case "sum":
                return new JSONObject().put("sum", data.getInt("a") + data.getInt("b"));
            default:
                throw new Failure(404, "unknown function " + data.getString("_e"));
        }
    }

    /** Finds the user of authData's platform and id, or signs one up. */
    private JSONObject login(JSONObject authData) throws Exception {
        String platform = authData.keys().next();
        JSONObject auth = authData.getJSONObject(platform);
        String key = platform + ":" + auth.optString("uid", auth.optString("openid"));
        if (!users.containsKey(key)) {
            users.put(key, create("_User", new JSONObject().put("authData", authData)).put("sessionToken", UUID.randomUUID().toString()));
        }
        return users.get(key);
    }

    private JSONObject create(String c, JSONObject data) throws Exception {
        JSONObject object = new JSONObject(data.toString());
        object.put("objectId", UUID.randomUUID().toString().substring(0, 10)).put("createdAt", now());
        classes.computeIfAbsent(c, k -> new CopyOnWriteArrayList<>()).add(object);
        return object;
    }

    private JSONObject get(String c, String objectId) throws Failure {
        for (JSONObject object : classes.getOrDefault(c, new ArrayList<>())) {
            if (objectId.equals(object.optString("objectId"))) {
                return object;
            }
        }
        throw new Failure(101, "object not found: " + objectId);
    }

    /** The objects whose members equal the where's; an array member matches when it holds the value. */
    private List<JSONObject> find(String c, JSONObject where) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject object : classes.getOrDefault(c, new ArrayList<>())) {
            boolean matches = true;
            for (Iterator<String> keys = where == null ? null : where.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                Object have = object.opt(key);
                String want = String.valueOf(where.opt(key));
                boolean held = false;
                for (int i = 0; have instanceof JSONArray && i < ((JSONArray) have).length(); i++) {
                    held |= want.equals(String.valueOf(((JSONArray) have).opt(i)));
                }
                matches &= held || want.equals(String.valueOf(have));
            }
            if (matches) {
                found.add(object);
            }
        }
        return found;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
