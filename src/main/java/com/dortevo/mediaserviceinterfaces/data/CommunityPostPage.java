/*
 * Pairs one page of posts with the token for the next page; the list reference is stored as
 * passed, not copied.
 */
package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

/**
 * One page of a channel's posts + a token to fetch the next page.
 */
public final class CommunityPostPage {
    public final List<CommunityPost> posts;
    public final String nextPageToken;

    public CommunityPostPage(List<CommunityPost> posts, String nextPageToken) {
        this.posts = posts;
        this.nextPageToken = nextPageToken;
    }
}
