/*
 * Holds one channel post as immutable public fields: author details, body text split into runs,
 * display-ready count strings, an attachment, and tokens for comments and likes. Nested classes
 * describe the run links and the attachment's images, video and poll. Constructors store their
 * arguments directly, including list references, so lists passed in are shared, not copied.
 */
package com.dortevo.mediaserviceinterfaces.data;

import java.util.List;

/**
 * A single community post, as shown in a channel's Posts tab.
 */
public final class CommunityPost {
    public final String id;
    public final String author;
    public final String authorChannelId;
    public final String avatarUrl;
    public final String timeText;

    /** Body text runs. */
    public final List<TextRun> text;

    /**
     * Counts are preformatted display strings, not numbers, so they can be shown as-is but not
     * compared or summed.
     */
    public final String likeCountText;
    public final String replyCountText;
    public final Attachment attachment;

    /** Comments section params. */
    public final String commentsParams;

    /**
     * Stored independently of the two action tokens below; nothing here keeps them consistent.
     */
    public final boolean liked;
    /** Action token to like the post. */
    public final String likeAction;
    /** Action token to remove the like. */
    public final String unlikeAction;

    public CommunityPost(String id, String author, String authorChannelId, String avatarUrl,
                         String timeText, List<TextRun> text,
                         String likeCountText, String replyCountText, Attachment attachment,
                         String commentsParams, boolean liked, String likeAction, String unlikeAction) {
        this.id = id;
        this.author = author;
        this.authorChannelId = authorChannelId;
        this.avatarUrl = avatarUrl;
        this.timeText = timeText;
        this.text = text;
        this.likeCountText = likeCountText;
        this.replyCountText = replyCountText;
        this.attachment = attachment;
        this.commentsParams = commentsParams;
        this.liked = liked;
        this.likeAction = likeAction;
        this.unlikeAction = unlikeAction;
    }

    /**
     * One span of body text; the url, videoId and channelId fields sit beside the text, so a span
     * can carry any of these link kinds.
     */
    public static final class TextRun {
        public final String text;
        /** Link target of this run. */
        public final String url;
        /** Video this run links to. */
        public final String videoId;
        /** Channel this run links to. */
        public final String channelId;

        public TextRun(String text, String url, String videoId, String channelId) {
            this.text = text;
            this.url = url;
            this.videoId = videoId;
            this.channelId = channelId;
        }
    }

    /**
     * The three fields are separate, so one Attachment can hold images, a video and a poll at
     * once.
     */
    public static final class Attachment {
        public final List<Image> images;
        public final AttachedVideo video;
        public final Poll poll;

        public Attachment(List<Image> images, AttachedVideo video, Poll poll) {
            this.images = images;
            this.video = video;
            this.poll = poll;
        }
    }

    public static final class Image {
        public final String url;
        public final int width;
        public final int height;

        /**
         * Width and height are stored unchecked, so zero or negative values pass through.
         */
        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    public static final class AttachedVideo {
        public final String id;
        public final String title;
        public final String thumbnailUrl;
        public final String lengthText;
        public final String author;

        public AttachedVideo(String id, String title, String thumbnailUrl, String lengthText, String author) {
            this.id = id;
            this.title = title;
            this.thumbnailUrl = thumbnailUrl;
            this.lengthText = lengthText;
            this.author = author;
        }
    }

    /**
     * Choices are plain strings and the total is display text, so no per-choice vote counts are
     * held.
     */
    public static final class Poll {
        public final List<String> choices;
        public final String totalVotesText;

        public Poll(List<String> choices, String totalVotesText) {
            this.choices = choices;
            this.totalVotesText = totalVotesText;
        }
    }
}
