/*
 * Keeps a video's watch state: whether its history is someone else's to keep (MeeTune's songs,
 * through sOwnHistory) and the volume it plays at (sOwnVolume gives a stored one, else the
 * format's loudness level applies). The hooks are static and read at each use.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;

import java.util.function.BiFunction;
import java.util.function.Predicate;

public class VideoStateController {
    /** True for videos whose history another part keeps; the app's own history skips them. */
    public static volatile Predicate<Video> sOwnHistory;
    /** A stored volume for the video, or null for the default. */
    public static volatile BiFunction<Context, Video, Float> sOwnVolume;
    private final PlaybackPresenter mPresenter;

    public VideoStateController(PlaybackPresenter presenter) {
        mPresenter = presenter;
    }

    public boolean isHistoryOwnedElsewhere(Video video) {
        Predicate<Video> hook = sOwnHistory;
        return video != null && hook != null && hook.test(video);
    }

    /**
     * The volume for the current video: the stored one when a hook gives it, else the given level.
     */
    public float getVolume(Context context, float formatLevel) {
        BiFunction<Context, Video, Float> hook = sOwnVolume;
        Float own = hook != null && mPresenter.getVideo() != null ? hook.apply(context, mPresenter.getVideo()) : null;
        return own != null ? own : formatLevel;
    }
}
