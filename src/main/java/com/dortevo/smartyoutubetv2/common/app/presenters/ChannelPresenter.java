/*
 * Opens a channel (a UC… id or an @handle) in the screen ViewManager has registered for channels;
 * until a channel screen registers, nothing opens. One instance per process; stateless.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;
import android.os.Bundle;

import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;

public class ChannelPresenter {
    private static ChannelPresenter sInstance;
    private final Context mContext;

    private ChannelPresenter(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ChannelPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new ChannelPresenter(context);
        }
        return sInstance;
    }

    /**
     * False when the id is empty or no channel screen is registered.
     */
    public boolean openChannel(String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            return false;
        }
        Bundle extras = new Bundle();
        extras.putString(ChannelView.EXTRA_CHANNEL_ID, channelId);
        return ViewManager.instance(mContext).startView(mContext, ChannelView.class, extras);
    }
}
