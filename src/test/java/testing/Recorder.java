/*
 * A single listener type for every SDK callback the tests use. A success stores its payload in
 * result, a failure its code in error, and progress callbacks append percentages. await() hands
 * off to TestHost, which pumps the main looper until one of the two fields is set. The fields are
 * volatile and the list copy-on-write because callbacks can arrive on SDK threads while the test
 * thread polls.
 */
package testing;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.ResetPasswordListener;

import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Any SDK listener: keeps what a success carried, the error code and the progress. */
public class Recorder implements CloudCodeListener, GetServerTimeListener, PushListener, ResetPasswordListener,
        EmailVerifyListener, OtherLoginListener, cn.bmob.v3.listener.UploadBatchListener, UploadListener,
        DownloadListener, ThumbnailListener, LocalThumbnailListener, com.bmob.btp.callback.UploadBatchListener {

    /**
     * Null until a success arrives. Tests cast it to the shape the callback stored: String[] for a
     * single upload, String[][] for a finished batch, a String path for downloads and local
     * thumbnails.
     */
    public volatile Object result;
    public volatile Integer error;
    public final List<Integer> progress = new CopyOnWriteArrayList<>();

    /**
     * Ends as soon as either field is non-null, or fails after TestHost's 15-second limit. It
     * returns this so the call can be chained.
     */
    public Recorder await() {
        TestHost.await(() -> result != null || error != null);
        return this;
    }

    public void onSuccess() {
        // A success without a value still stores true, so await() can finish.
        result = true;
    }

    public void onSuccess(Object value) {
        result = value;
    }

    public void onSuccess(long time) {
        result = time;
    }

    public void onSuccess(JSONObject authData) {
        result = authData;
    }

    public void onSuccess(List<BmobFile> files, List<String> urls) {
        // Only the urls are kept; the BmobFile list is dropped.
        result = urls;
    }

    public void onSuccess(String filename, String url) {
        result = new String[]{filename, url};
    }

    public void onSuccess(String path) {
        result = path;
    }

    /**
     * Batch uploads call this more than once. Only the call with isFinish set stores the result,
     * so await() waits for the whole batch.
     */
    public void onSuccess(boolean isFinish, String[] filenames, String[] urls) {
        if (isFinish) {
            result = new String[][]{filenames, urls};
        }
    }

    public void onProgress(int progress) {
        this.progress.add(progress);
    }

    public void onProgress(String localPath, int progress) {
        this.progress.add(progress);
    }

    public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
        // Only the batch's total percentage is kept, which is what the batch test checks at the
        // end.
        progress.add(totalPercent);
    }

    public void onFailure(int code, String message) {
        // Both failure styles store just the code; the message is dropped.
        error = code;
    }

    public void onError(int code, String message) {
        error = code;
    }
}
