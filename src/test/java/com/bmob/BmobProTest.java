/*
 * Tests of BmobPro's cache bookkeeping. They cover the total size of the download and thumbnail
 * dirs and its formatted form, clearCache removing both the files and the FileRecordDb download
 * and upload records, and initConfig moving the cache into a custom external dir. setUp drops the
 * SDK singletons so each test gets fresh instances bound to its own context.
 */
package com.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import db.FileRecordDb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.TestHost;

@RunWith(RobolectricTestRunner.class)
public class BmobProTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    /**
     * Writes a file of the given number of zero bytes.
     */
    private static File write(String dir, String name, int size) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void cachedFilesCountAndClearCacheEmptiesFilesAndRecords() throws IOException {
        BmobPro pro = BmobPro.getInstance(context);
        // Clears the cache first so files left by earlier runs are not counted; an empty cache
        // formats as "0B".
        pro.clearCache();
        assertEquals("0B", pro.getCacheFormatSize());
        File download = write(pro.getCacheDownloadDir(), "a.bin", 1024);
        File thumbnail = write(pro.getCacheThumbnailDir(), "b.png", 512);
        FileRecordDb records = FileRecordDb.getInstance(context);
        records.saveDownload("http://dns/a.bin", download.getAbsolutePath(), 1);
        // Upload records are keyed by the local path, download records by the URL. The clear below
        // must remove both kinds.
        records.saveUpload("/sdcard/b.png", "b.png", "http://dns/b.png", 512);

        // 1024 + 512 = 1536 bytes, which formats as 1536 / 1024 = 1.5, printed with two decimals
        // and the K unit.
        assertEquals(1536, pro.getCacheFileSize());
        assertEquals("1.50K", pro.getCacheFormatSize());

        pro.clearCache();
        assertFalse(download.exists() || thumbnail.exists());
        assertEquals(0, pro.getCacheFileSize());
        assertFalse(records.isDownloaded("http://dns/a.bin"));
        assertFalse(records.isUploaded("/sdcard/b.png"));
    }

    @Test
    public void initConfigMovesTheCacheToTheCustomDir() {
        BmobPro pro = BmobPro.getInstance(context);
        // The custom external cache dir name becomes the last segment of getCacheDir(), and that
        // dir exists once the config is set. Thumbnail paths then resolve under its "thumbnail"
        // subfolder.
        pro.initConfig(new BmobConfiguration.Builder(context).customExternalCacheDir("MyCache").build());
        File dir = new File(pro.getCacheDir());
        assertEquals("MyCache", dir.getName());
        assertTrue(dir.isDirectory());
        assertEquals(new File(dir, "thumbnail"), pro.getThumbnail("t.png").getParentFile());
    }
}
