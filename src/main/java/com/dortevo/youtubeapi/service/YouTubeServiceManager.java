/*
 * The library's single entry point: hands out the YouTube implementations of the service
 * interfaces (each a process-wide singleton) and the library-wide fixes. Comments are
 * answered by the community service. Services that have no YouTube implementation yet (channel
 * groups, notifications, remote control) are given as null. Made on first use, it wires the web session to the WebView's cookies (where
 * web sign-in leaves them) unless a cookie store is already set. Stateless itself.
 */
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.ChannelGroupService;
import com.dortevo.mediaserviceinterfaces.CommentsService;
import com.dortevo.mediaserviceinterfaces.CommunityService;
import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.LiveChatService;
import com.dortevo.mediaserviceinterfaces.MediaItemService;
import com.dortevo.mediaserviceinterfaces.NotificationsService;
import com.dortevo.mediaserviceinterfaces.RemoteControlService;
import com.dortevo.mediaserviceinterfaces.ServiceManager;
import com.dortevo.mediaserviceinterfaces.SignInService;
import com.dortevo.youtubeapi.chat.YouTubeLiveChatService;
import com.dortevo.youtubeapi.web.WebSession;
import com.dortevo.youtubeapi.web.WebViewCookieStore;

public final class YouTubeServiceManager implements ServiceManager {
    private static final YouTubeServiceManager sInstance = new YouTubeServiceManager();

    private YouTubeServiceManager() {
        if (WebSession.getCookieStore() == null) {
            WebSession.setCookieStore(new WebViewCookieStore());
        }
    }

    public static YouTubeServiceManager instance() {
        return sInstance;
    }

    @Override public SignInService getSignInService() { return YouTubeSignInService.instance(); }
    @Override public MediaItemService getMediaItemService() { return YouTubeMediaItemService.instance(); }
    @Override public ContentService getContentService() { return YouTubeContentService.instance(); }
    @Override public CommunityService getCommunityService() { return YouTubeCommunityService.INSTANCE; }
    @Override public ChannelGroupService getChannelGroupService() { return null; }
    @Override public NotificationsService getNotificationsService() { return null; }
    @Override public RemoteControlService getRemoteControlService() { return null; }
    @Override public CommentsService getCommentsService() { return YouTubeCommunityService.INSTANCE; }
    @Override public LiveChatService getLiveChatService() { return YouTubeLiveChatService.instance(); }

    /**
     * After a stream would not play (its route is already marked by VideoInfoService), cached
     * answers that came from that route must not be used again.
     */
    @Override
    public void applyNoPlaybackFix() {
        YouTubeMediaItemService.instance().invalidateCache();
    }

    /**
     * Caption URLs live in the cached answers, so fresh answers bring fresh caption links.
     */
    @Override
    public void applySubtitleFix() {
        YouTubeMediaItemService.instance().invalidateCache();
    }

    @Override
    public void invalidateCache() {
        YouTubeMediaItemService.instance().invalidateCache();
    }

    @Override
    public void refreshCacheIfNeeded() {
        YouTubeMediaItemService.instance().dropStaleEntries();
    }
}
