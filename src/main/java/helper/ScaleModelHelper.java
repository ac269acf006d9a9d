/*
 * Turns the stored scale-model JSON into ScaleModel objects, indexes them by mode and builds
 * thumbnail file names. parse reads the text that BusiDataHandler saves, and toMap lets a caller
 * find the size for a mode.
 */
package helper;

import android.text.TextUtils;

import crypto.AesCipher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.ScaleModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtil;

public class ScaleModelHelper {

    /** The scale models of the userScaleModels pref, a JSON array of {mode, width, height}. */
    public static List<ScaleModel> parse(String json) {
        List<ScaleModel> models = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return models;
        }
        // A malformed array or entry is logged, and the models parsed before it are still
        // returned; a bad third entry leaves the first two.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject model = array.getJSONObject(i);
                models.add(new ScaleModel(model.getInt("mode"), model.getInt("width"), model.getInt("height")));
            }
        } catch (JSONException e) {
            LogUtil.debug("bad scale models: " + e);
        }
        return models;
    }

    public static Map<Integer, ScaleModel> toMap(List<ScaleModel> models) {
        Map<Integer, ScaleModel> map = new HashMap<>();
        for (ScaleModel model : models) {
            // If a mode appears twice, the later model wins.
            map.put(model.getMode(), model);
        }
        return map;
    }

    /** A name unique per source, mode and size, with the source's suffix. */
    public static String getThumbnailName(String url, int mode, int width, int height) {
        // Example: url dir/b.png, mode 1, 100 by 80 gives AesCipher.md5 of the url followed by
        // _1_100x80.png; a url with no dot gets no suffix.
        int dot = url.lastIndexOf('.');
        return AesCipher.md5(url) + "_" + mode + "_" + width + "x" + height + (dot < 0 ? "" : url.substring(dot));
    }
}
