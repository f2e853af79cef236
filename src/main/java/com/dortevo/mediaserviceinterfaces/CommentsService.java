/*
 * Declares the service for comments: a page of comments or replies by key, and a new comment or
 * reply. Keys come from the caller (a video's or a post's first key) and from earlier pages
 * (CommentGroup.getNextCommentsKey, CommentItem.getNestedCommentsKey). Creating needs a signed-in
 * session and the comments read first under the same key.
 */
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.data.CommentGroup;
import com.dortevo.mediaserviceinterfaces.data.CommentItem;

import io.reactivex.rxjava3.core.Observable;

public interface CommentsService {
    Observable<CommentGroup> getCommentsObserve(String key);
    Observable<CommentItem> sendCommentObserve(String key, String text);
    Observable<CommentItem> sendReplyObserve(String parentId, String text);
}
