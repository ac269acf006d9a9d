/*
 * Drives the library against a running CloudServer under Robolectric, checking both what each
 * public call stores on the device and what the server receives. Each test starts from reset
 * TestHost state, a new server and a cleared secretKey. Calls report through Recorder, and the
 * tests wait on it or poll with TestHost.await, since most callbacks arrive on other threads.
 */
package cn.bmob.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import json.JsonValue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.ApiService;

import standin.CloudServer;

import testing.Recorder;
import testing.TestHost;

import util.SdkUtil;
import util.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefs prefs = new SharedPrefs(context);
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        server = new CloudServer();
        // Cleared so that the first test can see initialize set it again, not a value left by an
        // earlier test.
        SdkUtil.secretKey = null;
        Bmob.initialize(context, "app-key");
        // initialize returns before its work is done; waiting until the io pref holds the server's
        // base lets each test start with the addresses already stored.
        TestHost.await(() -> server.base.equals(prefs.getValue("io", "")));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeKeepsTheSecretTheServerAddressesAndTheTimeOffset() {
        assertNotNull(SdkUtil.secretKey);
        for (String key : new String[]{"api", "file", "push"}) {
            assertEquals(server.base, prefs.getValue(key, ""));
        }
        // timeOffset is local minus server seconds, so a value near -1000 means the server's clock
        // runs 1000 s ahead; the margin of 1 allows for crossing a second boundary.
        assertTrue(Math.abs(SdkUtil.timeOffset + 1000) <= 1);
    }

    @Test
    public void getServerTimeGivesTheServersSeconds() {
        Recorder time = new Recorder();
        Bmob.getServerTime(context, time);
        // The result must match CloudServer.now to within one second.
        assertTrue(Math.abs(CloudServer.now() - (Long) time.await().result) <= 1);
    }

    @Test
    public void callEndpoint() throws Exception {
        AsyncCustomEndpoints endpoints = new AsyncCustomEndpoints();
        // A call with neither params nor a callback must not throw.
        endpoints.callEndpoint(context, "hello", null, null);
        Recorder plain = new Recorder();
        endpoints.callEndpoint(context, "hello", plain);
        assertEquals("Hello, world!", plain.await().result);

        Recorder named = new Recorder();
        endpoints.callEndpoint(context, "hello", new JSONObject().put("name", "Bmob"), named);
        assertEquals("Hello, Bmob!", named.await().result);

        Recorder sum = new Recorder();
        endpoints.callEndpoint(context, "sum", new JSONObject().put("a", 2).put("b", 3), sum);
        // The result comes back as a JsonValue, read down to its sum member: 2 plus 3 gives 5.
        assertEquals(5, ((JsonValue) sum.await().result).getAsObject().get("sum").getAsLong());

        Recorder noContext = new Recorder();
        endpoints.callEndpoint(null, "hello", noContext);
        // No await here: the null-context error 9012 is reported before callEndpoint returns.
        assertEquals(9012, (int) noContext.error);

        Recorder unknown = new Recorder();
        endpoints.callEndpoint(context, "nothing", unknown);
        // An endpoint name the server does not know fails with 404.
        assertEquals(404, (int) unknown.await().error);
    }

    @Test
    public void pushAndPushDataWithAndWithoutWhere() throws Exception {
        Recorder alert = new Recorder();
        new ApiService().push(context, "hi", null, alert);
        assertEquals(true, alert.await().result);
        Recorder data = new Recorder();
        JSONObject where = new JSONObject().put("channels", "news");
        new ApiService().pushData(context, new JSONObject().put("badge", 1), where, data);
        assertEquals(true, data.await().result);

        // A push with no where sends only data, with the text under alert; pushData puts where
        // beside data.
        assertEquals("{\"data\":{\"alert\":\"hi\"}}", server.pushes.get(0).toString());
        assertEquals("{\"data\":{\"badge\":1},\"where\":{\"channels\":\"news\"}}", server.pushes.get(1).toString());
    }

    @Test
    public void resetPasswordAndEmailVerify() {
        Recorder reset = new Recorder();
        new ApiService().resetPassword(context, "a@b.cn", reset);
        assertEquals(true, reset.await().result);
        Recorder verify = new Recorder();
        new ApiService().requestEmailVerify(context, "c@d.cn", verify);
        assertEquals(true, verify.await().result);
        // The server keeps each mail request as its path plus address, in call order.
        assertEquals(Arrays.asList("/8/reset a@b.cn", "/8/email_verify c@d.cn"), server.mails);

        Recorder malformed = new Recorder();
        new ApiService().resetPassword(context, "not-an-address", malformed);
        // An address without an at sign fails with 301.
        assertEquals(301, (int) malformed.await().error);
    }

    @Test
    public void otherLoginKeepsTheUserAndFindsItAgain() throws Exception {
        JSONObject authData = new JSONObject().put("weibo", new JSONObject().put("uid", "42").put("access_token", "t"));
        // Reading sessionToken inside onSuccess shows that the token is stored before the listener
        // is called.
        Recorder first = new Recorder() {
            @Override
            public void onSuccess(JSONObject data) {
                result = prefs.getValue("sessionToken", "");
            }
        };
        new ApiService().otherLogin(context, authData, first);
        Object tokenSeenByTheListener = first.await().result;
        JSONObject user = new JSONObject(prefs.getValue("user", ""));
        assertEquals(user.getString("sessionToken"), tokenSeenByTheListener);

        Recorder second = new Recorder();
        new ApiService().otherLogin(context, authData, second);
        // A second login with the same authData reports that authData and keeps the same objectId,
        // so the stored user is found again rather than created anew.
        assertEquals(authData, second.await().result);
        assertEquals(user.getString("objectId"), new JSONObject(prefs.getValue("user", "")).getString("objectId"));
    }

    @Test
    public void subscribeSavesTheInstallationAndUnsubscribeUpdatesIt() throws Exception {
        new BmobInstallation(context).subscribe(context, Arrays.asList("news", "sport"));
        // subscribe returns at once, so the test polls until the server has an _Installation
        // class.
        TestHost.await(() -> server.classes.containsKey("_Installation"));
        JSONObject stored = server.classes.get("_Installation").get(0);
        // The installation is tied to this device's stored uuid.
        assertEquals(SdkUtil.getDeviceUuid(context), stored.getString("installationId"));
        assertEquals("[\"news\",\"sport\"]", stored.get("channels").toString());

        new BmobInstallation(context).unsubscribe(context, Collections.singletonList("news"));
        // stored is the server's own object, so polling its channels sees the update in place.
        TestHost.await(() -> stored.optJSONArray("channels").length() == 1);
        assertEquals("[\"sport\"]", stored.get("channels").toString());
        // Still one row, so unsubscribe changed the saved installation instead of adding another.
        assertEquals(1, server.classes.get("_Installation").size());
    }

    @Test
    public void uploadBatchOfTwoFiles() throws Exception {
        File a = new File(context.getCacheDir(), "a.txt");
        File b = new File(context.getCacheDir(), "b.txt");
        Files.write(a.toPath(), "first".getBytes());
        Files.write(b.toPath(), "second".getBytes());
        Recorder batch = new Recorder();
        Bmob.uploadBatch(context, new String[]{a.getPath(), b.getPath()}, batch);
        // The test polls until the result list holds both urls.
        TestHost.await(() -> batch.result != null && ((List<?>) batch.result).size() == 2);
        // One progress step per finished file: 1 of 2 gives 50, and 2 of 2 gives 100.
        assertEquals(Arrays.asList(50, 100), batch.progress);
        List<?> urls = (List<?>) batch.result;
        // Each returned url serves its file's content, in the order the paths were given.
        assertEquals("first", new Scanner(new URL((String) urls.get(0)).openStream()).next());
        assertEquals("second", new Scanner(new URL((String) urls.get(1)).openStream()).next());

        Recorder empty = new Recorder();
        Bmob.uploadBatch(context, new String[0], empty);
        // No await here: an empty path array fails with 9008 before uploadBatch returns.
        assertEquals(9008, (int) empty.error);
    }
}
