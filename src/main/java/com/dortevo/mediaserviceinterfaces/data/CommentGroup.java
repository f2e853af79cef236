/*
 * Declares one page of comments and the key of the next page (null at the end).
 */
package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

public interface CommentGroup {
    List<CommentItem> getComments();
    String getNextCommentsKey();
}
