/*
 * Declares the reactive calls for a channel's community posts: load a first page by channel id,
 * load later pages by token, and send an action string.
 */
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.CommunityPostPage;

import io.reactivex.rxjava3.core.Observable;

public interface CommunityService {
    /**
     * Channel community posts.
     */
    Observable<CommunityPostPage> getChannelPostsObserve(String channelId);
    Observable<CommunityPostPage> continueChannelPostsObserve(String token);
    Observable<Void> postActionObserve(String action);
}
