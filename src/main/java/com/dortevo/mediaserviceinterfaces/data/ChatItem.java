/*
 * Declares one live chat message: its id, author and text.
 */
package com.dortevo.mediaserviceinterfaces.data;

public interface ChatItem {
    String getId();
    String getAuthorName();
    String getMessage();
}
