/*
 * Answers whether the app is signed in to YouTube: the web session's cookies can sign requests.
 * Holds no state of its own; WebSession's cookie store is the shared truth.
 */
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.SignInService;
import com.dortevo.youtubeapi.web.WebSession;

public final class YouTubeSignInService implements SignInService {
    private static final YouTubeSignInService sInstance = new YouTubeSignInService();

    private YouTubeSignInService() {
    }

    public static YouTubeSignInService instance() {
        return sInstance;
    }

    @Override
    public boolean isSigned() {
        return WebSession.isSignedIn();
    }
}
