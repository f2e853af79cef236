/*
 * Declares one comment with display-ready texts; the nested key loads its replies.
 */
package com.dortevo.mediaserviceinterfaces.data;

public interface CommentItem {
    String getId();
    String getMessage();
    String getAuthorName();
    String getAuthorPhoto();
    String getPublishedDate();
    String getLikeCount();
    String getReplyCount();
    String getNestedCommentsKey();
    boolean isLiked();
    boolean isEmpty();
}
