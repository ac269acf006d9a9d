/*
 * Drives the SDK end to end under Robolectric. It points the file client at a local file server
 * through shared preferences and initializes with an app key. It then runs a cloud function call
 * alongside an upload that is followed by a download of the same file. Each of the two operations
 * bumps one shared counter once when it ends, whether it succeeded or failed, so the test waits
 * for 2 and then stops both servers.
 */
import android.content.Context;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.listener.CloudCodeListener;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.UploadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;
import standin.FileServer;

import testing.TestHost;

import util.SharedPrefs;

/**
 * The SDK as an app uses it, with Robolectric as the Android host and both stand-ins of stubs/
 * as the servers: initialize, call a cloud function, upload a file and download it back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        CloudServer cloud = new CloudServer();
        FileServer fileServer = new FileServer(1 << 20);
        SharedPrefs prefs = new SharedPrefs(context);
        // Written before initialize, these keys point at the local file server; the port goes in
        // as a decimal string, the same form AddressTrackerHandler stores.
        prefs.putValue("extra_ip", "127.0.0.1");
        prefs.putValue("extra_port", String.valueOf(fileServer.getPort()));

        Bmob.initialize(context, "example-app-key");
        // A missing key reads as the default given here, so the wait goes on until both keys hold
        // text.
        TestHost.await(() -> !prefs.getValue("io", "").isEmpty() && !prefs.getValue("userDns", "").isEmpty());
        System.out.println("initialized: api at " + prefs.getValue("api", "") + ", files at " + prefs.getValue("userDns", ""));

        // A mutable holder is needed because the anonymous listeners can only capture effectively
        // final locals; AtomicInteger also keeps increments from whatever thread runs the
        // callbacks visible to the waiting test.
        final AtomicInteger finished = new AtomicInteger();
        new AsyncCustomEndpoints().callEndpoint(context, "hello", new JSONObject().put("name", "example"), new CloudCodeListener() {
            public void onSuccess(Object result) {
                System.out.println("cloud function hello: " + result);
                finished.incrementAndGet();
            }

            public void onFailure(int code, String message) {
                System.out.println("cloud function failed: " + code + " " + message);
                finished.incrementAndGet();
            }
        });

        File file = new File(context.getCacheDir(), "hello.txt");
        Files.write(file.toPath(), "Hello, file server!".getBytes("UTF-8"));
        // Declared before the upload and final so that the upload's success callback can capture
        // it; each of its end callbacks closes the file chain, including when the file can't be
        // read back.
        final DownloadListener download = new DownloadListener() {
            public void onSuccess(String path) {
                try {
                    System.out.println("downloaded to " + path + ": " + new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
                } catch (Exception e) {
                    System.out.println("can't read " + path + ": " + e);
                }
                finished.incrementAndGet();
            }

            public void onProgress(String path, int progress) {
            }

            public void onError(int code, String message) {
                System.out.println("download failed: " + code + " " + message);
                finished.incrementAndGet();
            }
        };
        BmobProFile.getInstance(context).upload(file.getPath(), new UploadListener() {
            public void onSuccess(String filename, String url) {
                System.out.println("uploaded " + filename + " to " + url);
                // The download runs only after a successful upload, so the file chain counts once:
                // in onError here, or in the download listener.
                BmobProFile.getInstance(context).download(url, download);
            }

            public void onProgress(int progress) {
            }

            public void onError(int code, String message) {
                System.out.println("upload failed: " + code + " " + message);
                finished.incrementAndGet();
            }
        });
        TestHost.await(() -> finished.get() == 2);
        fileServer.stop();
        cloud.stop();
    }
}
