/*
 * Robolectric tests of BmobProFile's URL signing and of thumbnails made on the device. Each test
 * first drops the SDK singletons and stores a scale model list holding one model, mode 1 at 100 by
 * 100, which the mode-based thumbnail call reads in place of a server handshake. Source images are
 * blank PNGs written to the app cache. A Recorder pumps the main looper until the callback hands
 * back the thumbnail's file path or an error code.
 */
package com.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.StatusCode;

import testing.Recorder;
import testing.TestHost;

import util.SdkUtil;
import util.SharedPrefs;

@RunWith(RobolectricTestRunner.class)
public class BmobProFileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // The thumbnail calls look up mode 1 in this list. Mode 7, used in localThumbnailErrors,
        // is missing from it on purpose.
        new SharedPrefs(context).putValue("userScaleModels", "[{\"mode\":1,\"width\":100,\"height\":100}]");
    }

    @Test
    public void signUrlWithAKeyCarriesACheckableTokenAndWithoutOneOnlyTheStyle() throws Exception {
        String url = BmobProFile.signURL("space", "http://dns/a.png", "s1", 3600, "key");
        // The deadline is taken after signURL has run, so the clock may tick between the two. The
        // check further down therefore allows a one-second gap.
        long deadline = SdkUtil.getTimeStamp() + 3600;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The expected token is HMAC-SHA1 over "/" plus the space name, keyed with the access key,
        // then Base64 with '+' and '/' swapped for '-' and '_'. Padding is kept.
        String token = Base64.getEncoder().encodeToString(mac.doFinal("/space".getBytes(StandardCharsets.UTF_8)))
                .replace("+", "-").replace("/", "_");
        assertTrue(url, url.matches("http://dns/a\\.png\\?t=2&a=s1&e=\\d+&token=\\S+"));
        // Pulls the digits between "&e=" and the next "&" out of the URL.
        long e = Long.parseLong(url.replaceAll(".*&e=(\\d+)&.*", "$1"));
        assertTrue(Math.abs(deadline - e) <= 1);
        assertTrue(url.endsWith("&token=" + token));

        // With an empty key the URL carries only t=2 and the style a=s1, with no deadline and no
        // token.
        assertEquals("http://dns/a.png?t=2&a=s1", BmobProFile.signURL("space", "http://dns/a.png", "s1", 3600, ""));
    }

    /**
     * Writes a blank ARGB PNG of the given size into the cache dir and returns its absolute path.
     */
    private String image(String name, int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static void assertSize(Recorder thumbnail, int width, int height) {
        // A local thumbnail's success result is the path of the written image file.
        Bitmap bitmap = BitmapFactory.decodeFile((String) thumbnail.result);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void localThumbnailsByScaleModelAndByCutMode() throws Exception {
        BmobProFile files = BmobProFile.getInstance(context);
        String source = image("wide.png", 400, 200);

        Recorder byModel = new Recorder();
        files.getLocalThumbnail(source, 1, byModel);
        // Mode 1 fits the 400x200 source into 100x100 and keeps the ratio: min(100/400, 100/200) =
        // 0.25, giving 100x50.
        assertSize(byModel.await(), 100, 50);

        Recorder fit = new Recorder();
        files.getLocalThumbnail(source, 0, 80, 80, fit);
        // Cut mode 0 fits inside the 80x80 box and keeps the ratio: 400x200 becomes 80x40.
        assertSize(fit.await(), 80, 40);

        Recorder crop = new Recorder();
        files.getLocalThumbnail(source, 1, 80, 80, crop);
        // Cut mode 1 gives exactly 80x80 from the same wide source, so the ratio is not kept.
        assertSize(crop.await(), 80, 80);
    }

    @Test
    public void localThumbnailErrors() throws Exception {
        BmobProFile files = BmobProFile.getInstance(context);
        String text = new File(context.getCacheDir(), "a.txt").getAbsolutePath();
        // Creates an empty file ending in .txt. The expected error is the suffix code, not a
        // decoding failure.
        new FileOutputStream(text).close();

        Recorder suffix = new Recorder();
        files.getLocalThumbnail(text, 1, suffix);
        assertEquals(StatusCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT.getValue(), (int) suffix.await().error);

        Recorder mode = new Recorder();
        files.getLocalThumbnail(image("b.png", 10, 10), 7, mode);
        // A valid 10x10 PNG with an unknown mode yields the scale-mode error, not the suffix
        // error.
        assertEquals(StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(), (int) mode.await().error);

        Recorder cutMode = new Recorder();
        files.getLocalThumbnail(image("c.png", 10, 10), 5, 8, 8, cutMode);
        // An unknown cut mode, here 5, is reported with the same scale-mode code as an unknown
        // scale model.
        assertEquals(StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(), (int) cutMode.await().error);
    }
}
