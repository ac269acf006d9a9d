package cn.bmob.v3;

import android.content.Context;
import android.util.Log;

import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.List;

final class BmobInstallation$1 extends FindListener<BmobInstallation> {

    final private List channels;
    final private boolean add;
    final private Context context;
    private BmobInstallation outer;

    BmobInstallation$1(BmobInstallation push, List channels, boolean add, Context context) {
        super();
        this.outer = push;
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
            for(int i = 0; i < channels.size(); i++) {
                if(add) {
                    existBmobInstallation.getChannels().add((String) channels.get(i));
                } else {
                    existBmobInstallation.getChannels().remove(channels.get(i));
                }
            }

            existBmobInstallation.setDeviceType(null);
            existBmobInstallation.setTimeZone(null);
            existBmobInstallation.setInstallationId(null);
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
            BmobInstallation.access$000(outer, context);
        }
    }

    @Override
    public final void onError(int code, String msg) {
        Log.e(BmobInstallation.class.getName(), "Find BmobInstallation Error: " + msg);
        // Error 101 is handled like an empty result
        if (code == 101) {
            BmobInstallation.access$000(outer, context);
        }
    }
}
