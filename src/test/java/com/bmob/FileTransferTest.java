/*
 * End-to-end tests of BmobProFile transfers against two in-process servers. CloudServer answers
 * the REST calls, and FileServer is a socket server with a 1000-byte file limit. setUp seeds the
 * file server address into prefs, initializes Bmob, and waits until the handshake has stored the
 * server's settings, so every test starts connected. Tests then upload, batch upload, download and
 * request server thumbnails, reading results through Recorder. tearDown closes both servers and
 * their open sockets.
 */
package com.bmob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.bmob.v3.Bmob;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.StatusCode;

import standin.CloudServer;
import standin.FileServer;

import testing.Recorder;
import testing.TestHost;

import util.SdkUtil;
import util.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefs prefs = new SharedPrefs(context);
    private CloudServer cloud;
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before any server exists, so the static socket and singletons from the previous
        // test, bound to stopped servers, are gone.
        TestHost.reset();
        // The CloudServer constructor sets the JVM's http.proxyHost and proxyPort to itself. It
        // must exist before initialize so the SDK's cloud calls reach it.
        cloud = new CloudServer();
        server = new FileServer(1000);
        prefs.putValue("extra_ip", "localhost");
        prefs.putValue("extra_port", String.valueOf(server.getPort()));
        Bmob.initialize(context, "app-key");
        // Waits for both handshake results: the scale models (cmd 6) and the new address (cmd 5).
        // Otherwise a test could run against half-set prefs.
        TestHost.await(() -> !prefs.getValue("userScaleModels", "").isEmpty() && !"localhost".equals(prefs.getValue("extra_ip", "")));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        cloud.stop();
    }

    private String file(String name, int size) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), new byte[size]);
        return file.getPath();
    }

    private Recorder upload(String path) {
        Recorder upload = new Recorder();
        BmobProFile.getInstance(context).upload(path, upload);
        return upload.await();
    }

    @Test
    public void handshakesStoreTheServersSettings() {
        // 1000 is the limit given to the FileServer constructor; the DNS name and the scale models
        // come from its cmd 6 message.
        assertEquals("1000", prefs.getValue("userFileLimit", ""));
        assertEquals(FileServer.DNS, prefs.getValue("userDns", ""));
        assertEquals(FileServer.SCALE_MODELS, prefs.getValue("userScaleModels", ""));
        assertEquals("127.0.0.1", prefs.getValue("extra_ip", ""));
        assertEquals(String.valueOf(server.getPort()), prefs.getValue("extra_port", ""));
    }

    @Test
    public void uploadThenUploadAgainFromTheRecord() throws Exception {
        String path = file("a.bin", 10);
        String[] first = (String[]) upload(path).result;
        assertEquals("http://" + FileServer.DNS + "/" + first[0], first[1]);

        Recorder again = new Recorder();
        // A second upload of the same path returns SDK_ERROR_FILE_UPLOADED straight away. It still
        // calls the listener with the recorded filename and url, without a new upload.
        int status = BmobProFile.getInstance(context).upload(path, again).getStatusCode();
        assertEquals(StatusCode.SDK_ERROR_FILE_UPLOADED.getValue(), status);
        assertArrayEquals(first, (String[]) again.await().result);
    }

    @Test
    public void uploadErrors() throws Exception {
        assertEquals(StatusCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), (int) upload("/no/such/file").error);
        // 1001 bytes is one more than the 1000-byte limit announced in the handshake.
        assertEquals(StatusCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue(), (int) upload(file("big.bin", 1001)).error);

        // After a reset the next upload must handshake again. With an empty app key, FileServer
        // refuses cmd 1 with status 400, and that code reaches the listener.
        TestHost.reset();
        SdkUtil.saveAppKey(context, "");
        assertEquals(400, (int) upload(file("b.bin", 10)).error);

        TestHost.reset();
        // Binds a free port and closes it when the try block ends, so nothing listens there and
        // the connection attempt fails with 9015.
        try (ServerSocket closed = new ServerSocket(0)) {
            prefs.putValue("extra_port", String.valueOf(closed.getLocalPort()));
        }
        assertEquals(9015, (int) upload(file("c.bin", 10)).error);
    }

    @Test
    public void uploadBatchOfThreeFiles() throws Exception {
        Recorder batch = new Recorder();
        // Sizes 1, 2 and 3 bytes, each named by its index so results can be matched in order.
        BmobProFile.getInstance(context).uploadBatch(new String[]{file("1.bin", 1), file("2.bin", 2), file("3.bin", 3)}, batch);
        String[][] result = (String[][]) batch.await().result;
        for (int i = 0; i < 3; i++) {
            // FileServer names each stored file as a random 8-character prefix, "_" and the
            // original name. Each url ends in that filename.
            assertTrue(result[0][i].endsWith("_" + (i + 1) + ".bin"));
            assertTrue(result[1][i].endsWith(result[0][i]));
        }
        // The last progress entry is the batch's total percentage, which must end at 100.
        assertEquals(100, (int) batch.progress.get(batch.progress.size() - 1));
    }

    @Test
    public void downloadAnUploadedFile() throws Exception {
        String path = file("c.bin", 20);
        // Overwrites the 20 zero bytes with 10 bytes of text so the downloaded content can be told
        // apart.
        Files.write(new File(path).toPath(), "some bytes".getBytes());
        String url = ((String[]) upload(path).result)[1];
        Recorder download = new Recorder();
        BmobProFile.getInstance(context).download(url, download);
        File got = new File((String) download.await().result);
        // The downloaded file is written into BmobPro's cache download dir.
        assertEquals(BmobPro.getInstance(context).getCacheDownloadDir(), got.getParent());
        assertArrayEquals("some bytes".getBytes(), Files.readAllBytes(got.toPath()));

        Recorder again = new Recorder();
        // A second download of the same url is answered from the record with
        // SDK_ERROR_FILE_DOWNLOADED and the same local path.
        int status = BmobProFile.getInstance(context).download(url, again).getStatusCode();
        assertEquals(StatusCode.SDK_ERROR_FILE_DOWNLOADED.getValue(), status);
        assertEquals(got.getPath(), again.await().result);

        Recorder unknown = new Recorder();
        // This url was never uploaded, so FileServer's cmd 4 fails with status 400.
        BmobProFile.getInstance(context).download("http://" + FileServer.DNS + "/none", unknown);
        assertEquals(400, (int) unknown.await().error);
    }

    @Test
    public void serverThumbnailByScaleMode() throws Exception {
        File image = new File(context.getCacheDir(), "d.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Recorder thumbnail = new Recorder();
        // Mode 1 is 100x100 in FileServer's list, so the 400x200 image comes back scaled to
        // 100x50. The result holds {filename, url}, and index 1 is the url.
        BmobProFile.getInstance(context).submitThumnailTask(image.getPath(), 1, thumbnail);
        String url = ((String[]) thumbnail.await().result)[1];
        Recorder download = new Recorder();
        BmobProFile.getInstance(context).download(url, download);
        Bitmap got = BitmapFactory.decodeFile((String) download.await().result);
        assertNotNull(got);
        assertEquals("100x50", got.getWidth() + "x" + got.getHeight());

        Recorder unknown = new Recorder();
        BmobProFile.getInstance(context).submitThumnailTask(image.getPath(), 9, unknown);
        // Mode 9 is in no stored list. The expected code is the SDK's scale-mode error, not the
        // server's 400.
        assertEquals(StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(), (int) unknown.await().error);
    }
}
