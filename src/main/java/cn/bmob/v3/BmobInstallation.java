/*
 * Keeps this device's push channels in memory and mirrors them to the server through requests
 * built by send, each carrying the table name and, when known, the objectId. Subscribing first
 * finds the stored record by installationId. Found turns the answer into BmobInstallation objects
 * for ChannelsUpdater, which either updates the first match or saves this installation as new.
 * Saved keeps the objectId a create returns, so later calls from the same object target that
 * record.
 */
package cn.bmob.v3;

import android.content.Context;
import android.util.Log;

import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import json.JsonValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import request.ApiRequest;

import util.SdkUtil;

/**
 * This device's installation record, stored in the class _Installation; its channels choose the
 * pushes it gets.
 */
public class BmobInstallation {

    private static final String TABLE = "_Installation";

    /**
     * Null until a create answers or a find fills it in; package-private so the nested listeners
     * can set it, and while null send leaves it out.
     */
    String objectId;
    private String installationId;
    private String deviceType;
    private String timeZone;
    private List<String> channels = new ArrayList<>();

    BmobInstallation() {
    }

    /**
     * Fills identity from the device; the no-argument constructor stays empty for records built
     * from a find.
     */
    public BmobInstallation(Context context) {
        installationId = SdkUtil.getDeviceUuid(context);
        deviceType = "android";
        timeZone = TimeZone.getDefault().getID();
    }

    /**
     * Returns the live list, so Found and callers add to it directly.
     */
    public List<String> getChannels() {
        return channels;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    /** Adds the channels here, then to the stored record of this installation, or saves this one. */
    public void subscribe(Context context, List<String> channels) {
        subscribe(context, channels, true);
    }

    /** Removes the channels here, then from the stored record of this installation. */
    public void unsubscribe(Context context, List<String> channels) {
        subscribe(context, channels, false);
    }

    /**
     * The local list always changes first: addAll keeps duplicates, removeAll drops every copy.
     * Only this call's channels, not the whole local set, are passed on to be applied to the
     * stored record.
     */
    private void subscribe(Context context, List<String> list, boolean add) {
        if (add) {
            channels.addAll(list);
        } else {
            channels.removeAll(list);
        }
        JSONObject data = new JSONObject();
        try {
            data.put("where", new JSONObject().put("installationId", installationId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(context, "/8/find", data, new Found(new ChannelsUpdater(this, list, add, context)));
    }

    public void update(Context context, UpdateListener listener) {
        // Sends all four fields to the record named by objectId, or leaves objectId out when it is
        // still null.
        send(context, "/8/update", toData(), new Saved(this, listener));
    }

    /** Saves the installation as a new record. */
    static void saveNew(BmobInstallation installation, Context context) {
        // Reached when no stored record is found; the local channels already reflect the call, so
        // even an unsubscribe creates a record.
        installation.send(context, "/8/create", installation.toData(), new Saved(installation, null));
    }

    /**
     * org.json drops a key whose value is null, so unset fields are absent from the data.
     */
    private JSONObject toData() {
        JSONObject data = new JSONObject();
        try {
            data.put("installationId", installationId).put("deviceType", deviceType).put("timeZone", timeZone)
                    .put("channels", new JSONArray(channels));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    /**
     * Every call has the same shape: c, objectId and data inside params, which goes under the
     * params argument.
     */
    private void send(Context context, String api, JSONObject data, XListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("c", TABLE).put("objectId", objectId).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> args = new HashMap<>();
        args.put("params", params);
        RequestManager.getInstance(context).newCommand(new ApiRequest(context, 1, "api", api, args)).execute(listener);
    }

    /** Hands the found records to a FindListener. */
    static class Found implements XListener {

        final FindListener<BmobInstallation> listener;

        Found(FindListener<BmobInstallation> listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(JsonValue response) {
            List<BmobInstallation> installations = new ArrayList<>();
            try {
                // The answer is serialized and parsed again with org.json to walk its results
                // array; a record without objectId throws here.
                JSONArray results = new JSONObject(response.getAsObject().toString()).getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject record = results.getJSONObject(i);
                    BmobInstallation installation = new BmobInstallation();
                    installation.objectId = record.getString("objectId");
                    // The null fallback keeps missing fields null instead of empty.
                    installation.setInstallationId(record.optString("installationId", null));
                    installation.setDeviceType(record.optString("deviceType", null));
                    installation.setTimeZone(record.optString("timeZone", null));
                    JSONArray channels = record.optJSONArray("channels");
                    for (int j = 0; channels != null && j < channels.length(); j++) {
                        installation.getChannels().add(channels.getString(j));
                    }
                    installations.add(installation);
                }
            } catch (JSONException e) {
                // Any parse error drops all records and reports 9015 with the exception text.
                listener.onError(9015, e.toString());
                return;
            }
            listener.onSuccess(installations);
        }

        @Override
        public void onFailure(int code, String message) {
            listener.onError(code, message);
        }
    }

    /** Keeps the objectId of a new record and tells the listener, if any. */
    static class Saved implements XListener {

        final BmobInstallation installation;
        final UpdateListener listener;

        Saved(BmobInstallation installation, UpdateListener listener) {
            this.installation = installation;
            this.listener = listener;
        }

        @Override
        public void onSuccess(JsonValue response) {
            // Only the first success sets objectId; a later update answer never replaces it.
            if (installation.objectId == null) {
                installation.objectId = response.getAsObject().get("objectId").getAsString();
            }
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onFailure(int code, String message) {
            if (listener != null) {
                listener.onFailure(code, message);
            } else {
                // With no listener, as for saveNew, a failure is only logged.
                Log.e(BmobInstallation.class.getName(), "Save BmobInstallation Error: " + message);
            }
        }
    }

    /** Puts the subscribed channels into the stored record that was found, or saves a new one. */
    static final class ChannelsUpdater extends FindListener<BmobInstallation> {

        final private List<String> channels;
        final private boolean add;
        final private Context context;
        private BmobInstallation installation;

        ChannelsUpdater(BmobInstallation installation, List<String> channels, boolean add, Context context) {
            this.installation = installation;
            this.channels = channels;
            this.add = add;
            this.context = context;
        }

        @Override
        public final void onSuccess(List<BmobInstallation> installations) {
            // If there is a BmobInstallation
            if (installations.size() > 0) {
                // Update the channel of the existing BmobInstallation
                BmobInstallation existBmobInstallation = installations.get(0);
                // An add may repeat a channel already stored, and List.remove drops only its first
                // copy.
                for(int i = 0; i < channels.size(); i++) {
                    if(add) {
                        existBmobInstallation.getChannels().add(channels.get(i));
                    } else {
                        existBmobInstallation.getChannels().remove(channels.get(i));
                    }
                }

                // Nulling these makes toData leave them out, so the update carries only the
                // channels, sent to the found record's objectId.
                existBmobInstallation.setDeviceType(null);
                existBmobInstallation.setTimeZone(null);
                existBmobInstallation.setInstallationId(null);
                // Success is ignored and failure only logged; nothing reaches the caller of
                // subscribe.
                existBmobInstallation.update(context, new UpdateListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.e(BmobInstallation.class.getName(), "Update BmobInstallation Error: " + msg);
                    }
                });
            } else {
                // No existing BmobInstallation
                saveNew(installation, context);
            }
        }

        @Override
        public final void onError(int code, String msg) {
            // Every find error is logged; only code 101 goes on to save, and any other stops here.
            Log.e(BmobInstallation.class.getName(), "Find BmobInstallation Error: " + msg);
            // Error 101 is handled like an empty result
            if (code == 101) {
                saveNew(installation, context);
            }
        }
    }
}
