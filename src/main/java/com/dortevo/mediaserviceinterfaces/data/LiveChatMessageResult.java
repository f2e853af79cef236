/*
 * Wraps the outcome of sending a live chat message as an item plus an error text, both fixed at
 * construction.
 */
package com.dortevo.mediaserviceinterfaces.data;

/**
 * Success ({@link #getItem} present) or failure ({@link #getError} text present) of a send.
 */
public final class LiveChatMessageResult {
    private final ChatItem mItem;
    private final String mError;

    public LiveChatMessageResult(ChatItem item, String error) {
        mItem = item;
        mError = error;
    }

    public ChatItem getItem() {
        return mItem;
    }

    public String getError() {
        return mError;
    }

    /**
     * Only the error decides, so a result with both values null still counts as success.
     */
    public boolean isSuccess() {
        return mError == null;
    }
}
