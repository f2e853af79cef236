/*
 * Gson shape of a chat item holding a "liveChatTextMessageRenderer": the message id, its text runs
 * (plain text or emoji), the author's name, channel and photo, and the send time in microseconds.
 * Filled by Gson; the nested classes are plain holders.
 */
package com.dortevo.youtubeapi.chat.gen;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class LiveChatTextMessageRendererItem {
    @SerializedName("liveChatTextMessageRenderer")
    private Renderer mRenderer;

    public Renderer getRenderer() {
        return mRenderer;
    }

    public static final class Renderer {
        @SerializedName("id")
        public String id;
        @SerializedName("message")
        public Text message;
        @SerializedName("authorName")
        public Text authorName;
        @SerializedName("authorExternalChannelId")
        public String authorExternalChannelId;
        @SerializedName("authorPhoto")
        public Thumbnails authorPhoto;
        @SerializedName("timestampUsec")
        public String timestampUsec;
    }

    public static final class Text {
        @SerializedName("simpleText")
        public String simpleText;
        @SerializedName("runs")
        public List<Run> runs;
    }

    public static final class Run {
        @SerializedName("text")
        public String text;
        @SerializedName("emoji")
        public Emoji emoji;
    }

    public static final class Emoji {
        @SerializedName("emojiId")
        public String emojiId;
        @SerializedName("shortcuts")
        public List<String> shortcuts;
    }

    public static final class Thumbnails {
        @SerializedName("thumbnails")
        public List<Thumbnail> thumbnails;
    }

    public static final class Thumbnail {
        @SerializedName("url")
        public String url;
    }
}
