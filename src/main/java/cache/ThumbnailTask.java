/*
 * Checks a source image and writes a resized copy under the caller's thumbnail name, reporting
 * through BmobProFile's post methods. Callers create a task, call setParams, then start;
 * Thread.start makes the fields set before it visible to the worker. Checks run in order:
 * supported suffix, known cut mode, decodable image; the first failure posts its error and stops.
 */
package cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bmob.BmobPro;
import com.bmob.BmobProFile;
import com.bmob.btp.callback.LocalThumbnailListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import protocol.StatusCode;
import protocol.SuffixUtil;

/**
 * Makes a local thumbnail off the main thread: a scale model or cut mode 0 fits the image inside
 * width x height keeping its ratio; cut mode 1 fills width x height and crops the centre.
 */
public class ThumbnailTask {

    private final String path;
    private final LocalThumbnailListener listener;
    private boolean isScaleModel;
    private int mode;
    private int width;
    private int height;

    private ThumbnailTask(String path, LocalThumbnailListener listener) {
        this.path = path;
        this.listener = listener;
    }

    public static ThumbnailTask create(String path, LocalThumbnailListener listener) {
        return new ThumbnailTask(path, listener);
    }

    /**
     * Width and height stay 0 unless this runs before start; it returns this so it can be chained
     * after create.
     */
    public ThumbnailTask setParams(boolean isScaleModel, int mode, int width, int height) {
        this.isScaleModel = isScaleModel;
        this.mode = mode;
        this.width = width;
        this.height = height;
        return this;
    }

    public void start(final Context context, final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                make(context, name);
            }
        }).start();
    }

    private void make(Context context, String name) {
        BmobProFile files = BmobProFile.getInstance(context);
        SuffixUtil.Suffix suffix = SuffixUtil.getSuffix(path);
        if (suffix == null || !SuffixUtil.isThumbnailSupported(suffix.value)) {
            files.postError(listener, StatusCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT.getValue(),
                    StatusCode.getMessage(StatusCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT));
            return;
        }
        // Only modes 0 and 1 exist, and mode is checked only when isScaleModel is false.
        if (!isScaleModel && mode != 0 && mode != 1) {
            files.postError(listener, StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(),
                    StatusCode.getMessage(StatusCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST));
            return;
        }
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            files.postError(listener, StatusCode.SDK_ERROR_FILE_NOT_EXIST.getValue(),
                    path + StatusCode.getMessage(StatusCode.SDK_ERROR_FILE_NOT_EXIST));
            return;
        }
        // For a 400x200 source and a 100x100 box, scaleX is 0.25 and scaleY is 0.5.
        float scaleX = (float) width / source.getWidth();
        float scaleY = (float) height / source.getHeight();
        Bitmap thumbnail;
        if (isScaleModel || mode == 0) {
            // Fit takes the smaller factor: 0.25 gives 100x50; Math.max keeps each side at least 1
            // pixel.
            float scale = Math.min(scaleX, scaleY);
            thumbnail = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
        } else {
            // Fill takes the larger factor: 0.5 gives 200x100, covering the box on both sides.
            float scale = Math.max(scaleX, scaleY);
            // Math.max stops rounding from leaving a side shorter than the box, which would push
            // the crop outside the bitmap.
            Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(width, Math.round(source.getWidth() * scale)),
                    Math.max(height, Math.round(source.getHeight() * scale)), true);
            // Centre crop of the example: x = (200 - 100) / 2 = 50, y = 0.
            thumbnail = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
        }
        File file = BmobPro.getInstance(context).getThumbnail(name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 90 matters only for lossy formats; finally closes the stream even when
                // compress throws.
                thumbnail.compress(format(suffix), 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            files.postError(listener, StatusCode.SDK_ERROR_FILE_NOT_EXIST.getValue(),
                    file + StatusCode.getMessage(StatusCode.SDK_ERROR_FILE_NOT_EXIST));
            return;
        }
        files.postThumbnailSuccess(listener, file.getAbsolutePath());
    }

    /**
     * PNG and WEBP keep their format; every other supported suffix is written as JPEG.
     */
    private static Bitmap.CompressFormat format(SuffixUtil.Suffix suffix) {
        switch (suffix) {
            case PNG:
                return Bitmap.CompressFormat.PNG;
            case WEBP:
                return Bitmap.CompressFormat.WEBP;
            default:
                return Bitmap.CompressFormat.JPEG;
        }
    }
}
