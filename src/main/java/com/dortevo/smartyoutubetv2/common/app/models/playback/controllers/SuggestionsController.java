/*
 * Chooses what plays after the current video: the next video of the shared queue, which a hook may
 * replace (MeeTune sets sMusicNext to pick the next song after a song). The hook is static so it
 * can be set before any player exists; it is read on each choice.
 */
package com.dortevo.smartyoutubetv2.common.app.models.playback.controllers;

import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;

import java.util.function.BinaryOperator;

public class SuggestionsController {
    /** (ended video, the queue's choice) → the video to play instead; null keeps nothing. */
    public static volatile BinaryOperator<Video> sMusicNext;
    private final PlaybackPresenter mPresenter;

    public SuggestionsController(PlaybackPresenter presenter) {
        mPresenter = presenter;
    }

    public Video getNext() {
        Video chose = Playlist.instance().getNext();
        BinaryOperator<Video> hook = sMusicNext;
        Video current = mPresenter.getVideo();
        return hook != null && current != null ? hook.apply(current, chose) : chose;
    }
}
