/*
 * Opens videos in the watch screen and answers for it: the video being watched, the attached
 * screen and whether it plays, and the playback controllers (suggestions, loading, state). One
 * instance per process; the screen attaches itself with setView while shown. Used on the main thread.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;
import android.os.Bundle;

import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.SuggestionsController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoLoaderController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoStateController;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class PlaybackPresenter {
    private static PlaybackPresenter sInstance;
    private final Context mContext;
    private final List<Object> mControllers = new ArrayList<>();
    private PlaybackView mView;
    private Video mVideo;

    private PlaybackPresenter(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mControllers.add(new SuggestionsController(this));
        mControllers.add(new VideoLoaderController(this));
        mControllers.add(new VideoStateController(this));
    }

    public static synchronized PlaybackPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new PlaybackPresenter(context);
        }
        return sInstance;
    }

    public void openVideo(String videoId) {
        if (videoId != null) {
            openVideo(Video.from(videoId));
        }
    }

    /**
     * Makes the video current in the queue and shows it: in the attached screen, or by starting
     * the screen registered for playback.
     */
    public void openVideo(Video video) {
        if (video == null) {
            return;
        }
        mVideo = video;
        Playlist.instance().setCurrent(video);
        if (mView != null) {
            mView.openVideo(video);
            return;
        }
        Bundle extras = new Bundle();
        extras.putString(PlaybackView.EXTRA_VIDEO_ID, video.videoId);
        ViewManager.instance(mContext).startView(mContext, PlaybackView.class, extras);
    }

    public Video getVideo() {
        return mVideo;
    }

    public PlaybackView getView() {
        return mView;
    }

    /**
     * The watch screen attaches itself when shown and passes null when it goes.
     */
    public void setView(PlaybackView view) {
        mView = view;
    }

    public boolean isPlaying() {
        return mView != null && mView.isPlaying();
    }

    public <T> T getController(Class<T> type) {
        for (Object controller : mControllers) {
            if (type.isInstance(controller)) {
                return type.cast(controller);
            }
        }
        return null;
    }
}
