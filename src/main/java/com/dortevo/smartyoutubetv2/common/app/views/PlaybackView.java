/*
 * What the watch screen offers its presenter: show a video and tell whether it is playing. The
 * screen attaches itself through PlaybackPresenter.setView while it is shown.
 */
package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

public interface PlaybackView {
    /** Intent extra holding the video id to open. */
    String EXTRA_VIDEO_ID = "video_id";

    void openVideo(Video video);

    boolean isPlaying();
}
