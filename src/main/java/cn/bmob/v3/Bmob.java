/*
 * Sets up the SDK and offers a few app-wide calls. Initialization is a chain: the app key is
 * stored, then a secret key is fetched. Only when that succeeds are the server addresses and the
 * clock offset loaded, and the addresses are saved to shared preferences. Batch upload sends files
 * strictly one after another, starting each from the previous file's success callback, and reports
 * the growing list of results after every file.
 */
package cn.bmob.v3;

import android.content.Context;

import service.ApiService;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.UploadBatchListener;
import cn.bmob.v3.listener.UploadFileListener;
import cn.bmob.v3.listener.XListener;

import com.bmob.BmobPro;

import util.LogUtil;
import util.SdkUtil;
import util.SharedPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import json.JsonValue;

public class Bmob {

    public static String TAG = "bmob";

    /**
     * Assigned only inside init's success callback, so it stays null until the server has
     * answered.
     */
    public static SharedPrefs spUtil;

    public static void initialize(final Context context, String api) {
        SdkUtil.saveAppKey(context, api);
        getSecretKey(context, new XListener() {
            @Override
            public void onSuccess(JsonValue response) {
                // The secret key has to be in place before init sends its request, which is why
                // init is started from here and not alongside. If this request fails, nothing else
                // in the chain runs and the caller is never told.
                SdkUtil.secretKey = response.getAsObject().get("secretKey").getAsString();
                Bmob.init(context);
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
        // Runs right away, without waiting for either network call.
        BmobPro.getInstance(context).initAppKey(api);
    }

    public static void getSecretKey(final Context context, final XListener listener) {
        new ApiService().getSecretKey(context, listener);
    }

    public static void init(final Context context) {
        new ApiService().init(context, new XListener() {
            @Override
            public void onSuccess(JsonValue response) {
                String api = response.getAsObject().get("api").getAsString();
                String file = response.getAsObject().get("file").getAsString();
                String io = response.getAsObject().get("io").getAsString();
                String push = response.getAsObject().get("push").getAsString();
                long timestamp = response.getAsObject().get("timestamp").getAsLong();
                LogUtil.info("api = " + api);
                LogUtil.info("file = " + file);
                LogUtil.info("push = " + push);
                LogUtil.info("io = " + io);
                LogUtil.info("timestamp = " + timestamp);

                spUtil = new SharedPrefs(context);
                // ApiRequest later reads the saved api entry to build every request URL, so
                // requests made before this point use its built-in default.
                spUtil.putValue("api", api);
                spUtil.putValue("file", file);
                spUtil.putValue("push", push);
                spUtil.putValue("io", io);


                // The offset is local seconds minus server seconds, cut to an int. With local 1000
                // s and server 990 s it is 10, meaning the device runs 10 seconds ahead.
                SdkUtil.timeOffset = (int) (System.currentTimeMillis() / 1000 - timestamp);
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    public static void getServerTime(final Context context, final GetServerTimeListener listener) {
        new ApiService().getTimestamp(context, new XListener() {
            @Override
            public void onSuccess(JsonValue response) {
                // Receives the S field that ApiService picked out and hands it on as a long. The
                // listener is called without a null check, so it must be given.
                listener.onSuccess(response.getAsLong());
            }

            @Override
            public void onFailure(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    public static void uploadBatch(Context context, String[] paths, UploadBatchListener listener) {
        // A null or empty array fails at once through onError. Otherwise uploading starts at index
        // 0 with fresh result lists that every later step shares.
        if (paths == null || paths.length <= 0) {
            listener.onError(9008, "the files does not exist.");
        } else {
            uploadBatchFrom(context, 0, paths, new ArrayList<BmobFile>(), new ArrayList<String>(), listener);
        }
    }

    private static void uploadBatchFrom(final Context context, final int index, final String[] paths, final List<BmobFile> files, final List<String> urls, final UploadBatchListener listener) {
        final int count = paths.length;
        // Decides whether this index ends the chain. For three paths, indexes 0 and 1 continue it
        // and index 2 ends it.
        if (index + 1 < count) {
            uploadBatchItem(context, false, count, index, paths, files, urls, listener);
        } else {
            uploadBatchItem(context, true, count, index, paths, files, urls, listener);
        }
    }

    private static void uploadBatchItem(final Context context, final boolean isLast, final int count, final int index, final String[] paths, final List<BmobFile> files, final List<String> urls, final UploadBatchListener listener) {
        File file = new File(paths[index]);
        final BmobFile bmobFile = new BmobFile(file);
        bmobFile.uploadblock(context, new UploadFileListener() {

            @Override
            public void onSuccess() {
                String fileUrl = bmobFile.getFileUrl(context);
                files.add(bmobFile);
                urls.add(fileUrl);
                // onSuccess fires after every file, not once at the end, each time with the same
                // lists grown by one. The next upload starts only after this call, so files go
                // strictly in order.
                listener.onSuccess(files, urls);
                if (!isLast) {
                    uploadBatchFrom(context, index + 1, paths, files, urls, listener);
                }
            }

            @Override
            public void onProgress(Integer progress) {
                // Reports the one-based file number, that file's own progress, the total count and
                // an overall figure from SdkUtil.getProgress.
                listener.onProgress(index + 1, progress, count, SdkUtil.getProgress(index + 1, count));
            }

            @Override
            public void onFailure(int errorcode, String errorMsg) {
                // A failure stops the chain: later paths are never uploaded, and the lists keep
                // only the files already finished.
                listener.onError(errorcode, errorMsg);
            }
        });
    }
}
