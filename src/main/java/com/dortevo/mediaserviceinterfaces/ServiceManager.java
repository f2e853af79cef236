/*
 * Hands out every service interface of the library from one object, plus library-wide hooks for
 * playback and subtitle fixes and for clearing or refreshing cached data. Implementations that do
 * not override getCastSenderService return null, so callers must check before use.
 */
package com.dortevo.mediaserviceinterfaces;

/**
 * Main access point to all services from this lib.
 */
public interface ServiceManager {
    SignInService getSignInService();
    MediaItemService getMediaItemService();
    ContentService getContentService();
    ChannelGroupService getChannelGroupService();
    NotificationsService getNotificationsService();
    RemoteControlService getRemoteControlService();
    CommentsService getCommentsService();
    CommunityService getCommunityService();
    LiveChatService getLiveChatService();

    /**
     * No cast sender by default.
     */
    default CastSenderService getCastSenderService() { return null; }

    void applyNoPlaybackFix();

    void applySubtitleFix();

    /**
     * Remove all cached data
     */
    void invalidateCache();

    void refreshCacheIfNeeded();
}
