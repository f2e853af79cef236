/*
 * Marks the channel screen for ViewManager; it is opened with the channel id (a UC… id or an
 * @handle) in EXTRA_CHANNEL_ID.
 */
package com.dortevo.smartyoutubetv2.common.app.views;

public interface ChannelView {
    String EXTRA_CHANNEL_ID = "channel_id";
}
