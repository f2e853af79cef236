/*
 * One stream of a player answer ("formats" or "adaptiveFormats" entry), read once at construction.
 * Ranges are kept as "start-end" text, the form the DASH manifest takes. Immutable.
 */
package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;

import org.json.JSONObject;

public final class YouTubeMediaFormat implements MediaFormat {
    private final String mUrl;
    private final String mMimeType;
    private final String mITag;
    private final String mClen;
    private final String mBitrate;
    private final String mWidth;
    private final String mHeight;
    private final String mFps;
    private final String mIndex;
    private final String mInit;
    private final String mAudioSamplingRate;
    private final String mLanguage;
    private final boolean mIsDrc;

    /**
     * Each optional field goes through str, so a key that is absent or JSON null gives a null
     * getter.
     */
    public YouTubeMediaFormat(JSONObject format) {
        mUrl = str(format, "url");
        mMimeType = str(format, "mimeType");
        mITag = str(format, "itag");
        mClen = str(format, "contentLength");
        mBitrate = str(format, "bitrate");
        mWidth = str(format, "width");
        mHeight = str(format, "height");
        mFps = str(format, "fps");
        // A range object such as {"start":"0","end":"219"} becomes "0-219". If either end is
        // missing the result is null, and the manifest then writes no SegmentBase for this stream.
        mIndex = range(format.optJSONObject("indexRange"));
        mInit = range(format.optJSONObject("initRange"));
        mAudioSamplingRate = str(format, "audioSampleRate");
        JSONObject track = format.optJSONObject("audioTrack");
        // A track with no id gives no language, so the stream joins its MIME type's adaptation set
        // without a lang attribute.
        String trackId = track != null ? str(track, "id") : null;
        // "en.4" names the language before the dot.
        mLanguage = trackId != null ? trackId.split("\\.")[0] : null;
        // The stream is DRC when isDrc is true, or when the xtags text contains "drc". A missing
        // isDrc reads as false.
        mIsDrc = format.optBoolean("isDrc") || (str(format, "xtags") != null && str(format, "xtags").contains("drc"));
    }

    private static String range(JSONObject range) {
        // optString turns numeric bounds into text, so JSON numbers and strings give the same
        // "start-end" form.
        return range != null && range.has("start") && range.has("end") ? range.optString("start") + "-" + range.optString("end") : null;
    }

    private static String str(JSONObject object, String name) {
        // optString also stringifies numbers, so an itag of 137 is kept as "137", ready to drop
        // into the manifest.
        return object.has(name) && !object.isNull(name) ? object.optString(name) : null;
    }

    @Override public String getUrl() { return mUrl; }
    @Override public String getMimeType() { return mMimeType; }
    @Override public String getITag() { return mITag; }
    @Override public String getClen() { return mClen; }
    @Override public String getBitrate() { return mBitrate; }
    @Override public String getWidth() { return mWidth; }
    @Override public String getHeight() { return mHeight; }
    @Override public String getFps() { return mFps; }
    @Override public String getIndex() { return mIndex; }
    @Override public String getInit() { return mInit; }
    @Override public String getAudioSamplingRate() { return mAudioSamplingRate; }
    @Override public String getLanguage() { return mLanguage; }
    @Override public boolean isDrc() { return mIsDrc; }
}
