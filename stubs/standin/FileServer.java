package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the file server, not the real one: a socket server on a loopback port, one thread a
 * connection, speaking ../shared/PROTOCOL.md. It hands out a token in the first handshake and
 * checks it in the second, then announces its limits, scale models and own address; it stores
 * uploaded files, scales server thumbnails with the JDK's imaging and returns files by url.
 */
public class FileServer {

    public static final String SCALE_MODELS = "[{\"mode\":1,\"width\":100,\"height\":100},{\"mode\":2,\"width\":300,\"height\":200}]";
    public static final String DNS = "files.standin";

    private final ServerSocket server;
    private final long fileLimit;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public FileServer(long fileLimit) throws IOException {
        this.fileLimit = fileLimit;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept).start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                JSONObject request = new JSONObject(new String(frame, UTF_8));
                JSONObject reply = new JSONObject().put("cmd", request.getInt("cmd")).put("id", request.getInt("id"));
                try {
                    answer(request, reply, out);
                    reply.put("status", 200);
                } catch (Exception e) {
                    reply.put("status", 400).put("message", e.getMessage());
                }
                send(out, reply);
            }
        } catch (Exception e) {
            // the connection ended
        }
    }

    private void answer(JSONObject request, JSONObject reply, DataOutputStream out) throws Exception {
        switch (request.getInt("cmd")) {
            case 1:
                if (request.optString("appKey").isEmpty()) {
                    throw new IllegalArgumentException("no app key");
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply.put("token", token);
                return;
            case 2:
                if (!tokens.remove(request.optString("token"))) {
                    throw new IllegalArgumentException("bad token");
                }
                send(out, new JSONObject().put("cmd", 6).put("fileLimit", fileLimit).put("dns", DNS)
                        .put("scaleModels", new JSONArray(SCALE_MODELS)));
                send(out, new JSONObject().put("cmd", 5).put("ip", server.getInetAddress().getHostAddress()).put("port", getPort()));
                return;
            case 3:
                String name = request.getString("name");
                byte[] data = Base64.getDecoder().decode(request.getString("data"));
                if (request.has("mode")) {
                    data = thumbnail(data, request.getInt("mode"), name.substring(name.lastIndexOf('.') + 1));
                    name = "thumbnail" + request.getInt("mode") + "_" + name;
                }
                String filename = UUID.randomUUID().toString().substring(0, 8) + "_" + name;
                files.put("http://" + DNS + "/" + filename, data);
                reply.put("filename", filename).put("url", "http://" + DNS + "/" + filename);
                return;
            case 4:
                String url = request.getString("url");
                if (!files.containsKey(url)) {
                    throw new IllegalArgumentException("no file at " + url);
                }
                reply.put("name", url.substring(url.lastIndexOf('/') + 1)).put("data", Base64.getEncoder().encodeToString(files.get(url)));
                return;
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }

    /** Scales the image to fit the scale model, keeping its ratio. */
    private static byte[] thumbnail(byte[] image, int mode, String format) throws Exception {
        JSONArray models = new JSONArray(SCALE_MODELS);
        for (int i = 0; i < models.length(); i++) {
            JSONObject model = models.getJSONObject(i);
            if (model.getInt("mode") == mode) {
                BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
                double scale = Math.min(model.getDouble("width") / source.getWidth(), model.getDouble("height") / source.getHeight());
                int width = (int) Math.max(1, Math.round(source.getWidth() * scale));
                int height = (int) Math.max(1, Math.round(source.getHeight() * scale));
                BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                scaled.createGraphics().drawImage(source, 0, 0, width, height, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(scaled, format, out);
                return out.toByteArray();
            }
        }
        throw new IllegalArgumentException("unknown scale mode " + mode);
    }

    private static void send(DataOutputStream out, JSONObject message) throws IOException {
        byte[] bytes = message.toString().getBytes(UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }
}
