/*
 * Picks how to open what a card stands for as a channel: its channel when the card names one,
 * else the channel of its video, looked up from the video's format info off the main thread.
 * Stateless.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.app.Activity;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;

public final class MediaServiceManager {
    private MediaServiceManager() {
    }

    public static void chooseChannelPresenter(Activity activity, Video video) {
        if (video == null) {
            return;
        }
        if (video.channelId != null) {
            ChannelPresenter.instance(activity).openChannel(video.channelId);
            return;
        }
        if (video.videoId == null) {
            return;
        }
        RxHelper.execute(YouTubeMediaItemService.instance().getFormatInfoObserve(video.videoId),
                (MediaItemFormatInfo info) -> activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && info.getChannelId() != null) {
                        video.channelId = info.getChannelId();
                        ChannelPresenter.instance(activity).openChannel(info.getChannelId());
                    }
                }),
                error -> NetPath.log("channel of " + video.videoId + " not found: " + error));
    }
}
