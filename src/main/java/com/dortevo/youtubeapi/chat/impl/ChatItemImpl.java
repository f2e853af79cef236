/*
 * A ChatItem read from a parsed live chat action: the text renderer's id, author name and message,
 * with emoji runs written as their emoji id (a Unicode emoji) or first shortcut. Immutable.
 */
package com.dortevo.youtubeapi.chat.impl;

import com.dortevo.mediaserviceinterfaces.data.ChatItem;
import com.dortevo.youtubeapi.chat.gen.AddChatItemAction;
import com.dortevo.youtubeapi.chat.gen.LiveChatAction;
import com.dortevo.youtubeapi.chat.gen.LiveChatTextMessageRendererItem;
import com.dortevo.youtubeapi.chat.gen.LiveChatTextMessageRendererItem.Renderer;

public final class ChatItemImpl implements ChatItem {
    private final Renderer mRenderer;

    /**
     * Unwraps action, add-item action, item and renderer, stopping at the first null; then
     * mRenderer is null and every getter returns null.
     */
    public ChatItemImpl(LiveChatAction action) {
        AddChatItemAction add = action != null ? action.getAddChatItemAction() : null;
        LiveChatTextMessageRendererItem item = add != null ? add.getItem() : null;
        mRenderer = item != null ? item.getRenderer() : null;
    }

    @Override
    public String getId() {
        return mRenderer != null ? mRenderer.id : null;
    }

    @Override
    public String getAuthorName() {
        return mRenderer != null ? text(mRenderer.authorName) : null;
    }

    @Override
    public String getMessage() {
        return mRenderer != null ? text(mRenderer.message) : null;
    }

    /**
     * simpleText wins over runs. With runs, text runs are appended as they are, and emoji runs as
     * their id; an emoji with no id, or one longer than eight characters, is written as its first
     * shortcut, or as nothing when it has none. A run with neither text nor emoji adds nothing,
     * and an empty run list gives an empty string rather than null.
     */
    private static String text(LiveChatTextMessageRendererItem.Text text) {
        if (text == null) {
            return null;
        }
        if (text.simpleText != null) {
            return text.simpleText;
        }
        if (text.runs == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (LiveChatTextMessageRendererItem.Run run : text.runs) {
            if (run.text != null) {
                result.append(run.text);
            } else if (run.emoji != null) {
                String emojiId = run.emoji.emojiId;
                boolean custom = emojiId == null || emojiId.length() > 8;
                result.append(!custom ? emojiId
                        : run.emoji.shortcuts != null && !run.emoji.shortcuts.isEmpty() ? run.emoji.shortcuts.get(0) : "");
            }
        }
        return result.toString();
    }
}
