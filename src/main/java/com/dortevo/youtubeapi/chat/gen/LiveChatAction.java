/*
 * Gson shape of one live chat action as YouTube sends it ({clickTrackingParams, addChatItemAction});
 * immutable after parsing or construction.
 */
package com.dortevo.youtubeapi.chat.gen;

import com.google.gson.annotations.SerializedName;

public final class LiveChatAction {
    @SerializedName("clickTrackingParams")
    private final Object mClickTrackingParams;
    @SerializedName("addChatItemAction")
    private final AddChatItemAction mAddChatItemAction;

    public LiveChatAction(Object clickTrackingParams, AddChatItemAction addChatItemAction) {
        mClickTrackingParams = clickTrackingParams;
        mAddChatItemAction = addChatItemAction;
    }

    public Object getClickTrackingParams() {
        return mClickTrackingParams;
    }

    public AddChatItemAction getAddChatItemAction() {
        return mAddChatItemAction;
    }
}
