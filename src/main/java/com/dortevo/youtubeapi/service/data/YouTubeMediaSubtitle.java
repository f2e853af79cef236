/*
 * One caption track of a player answer ("captionTracks" entry), read once. The MIME type follows
 * the format the base URL asks for (fmt=vtt gives text/vtt, else YouTube's timed-text XML). Immutable.
 */
package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.youtubeapi.browse.v2.BrowseParser;

import org.json.JSONObject;

public final class YouTubeMediaSubtitle implements MediaSubtitle {
    private final String mBaseUrl;
    private final String mLanguageCode;
    private final String mName;
    private final String mType;
    private final String mVssId;

    public YouTubeMediaSubtitle(JSONObject track) {
        mBaseUrl = BrowseParser.str(track, "baseUrl");
        mLanguageCode = BrowseParser.str(track, "languageCode");
        mName = BrowseParser.text(track.opt("name"));
        mType = BrowseParser.str(track, "kind");
        mVssId = BrowseParser.str(track, "vssId");
    }

    @Override public String getBaseUrl() { return mBaseUrl; }
    @Override public String getLanguageCode() { return mLanguageCode; }
    @Override public String getName() { return mName; }
    @Override public String getType() { return mType; }
    @Override public String getVssId() { return mVssId; }

    @Override
    public String getMimeType() {
        return mBaseUrl != null && mBaseUrl.contains("fmt=vtt") ? "text/vtt" : "application/ttml+xml";
    }
}
