/*
 * Gson shape of "addChatItemAction": the added item, which wraps its renderer under the renderer's
 * name. Immutable.
 */
package com.dortevo.youtubeapi.chat.gen;

import com.google.gson.annotations.SerializedName;

public final class AddChatItemAction {
    @SerializedName("item")
    private final LiveChatTextMessageRendererItem mItem;

    public AddChatItemAction(LiveChatTextMessageRendererItem item) {
        mItem = item;
    }

    public LiveChatTextMessageRendererItem getItem() {
        return mItem;
    }
}
