/*
 * Loads what the player needs ahead of time: how long before the end of a video the next one is
 * prefetched comes from a hook (MeeTune sets sPrefetchLeadMs for songs with automix), 0 without it.
 * The hook is static and read at each use.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;

import java.util.function.BiFunction;

public class VideoLoaderController {
    public static volatile BiFunction<Context, Video, Long> sPrefetchLeadMs;
    private final PlaybackPresenter mPresenter;

    public VideoLoaderController(PlaybackPresenter presenter) {
        mPresenter = presenter;
    }

    /**
     * How long before the current video ends the next one is loaded, in ms.
     */
    public long getPrefetchLeadMs(Context context) {
        BiFunction<Context, Video, Long> hook = sPrefetchLeadMs;
        Long lead = hook != null && mPresenter.getVideo() != null ? hook.apply(context, mPresenter.getVideo()) : null;
        return lead != null ? lead : 0;
    }
}
