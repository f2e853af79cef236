/*
 * A video's player answer (youtubei "player"), read once at construction: streams, captions,
 * details, playability, live timing, loudness, storyboard spec and tracking tokens. The tokens can
 * later be replaced by a newer answer's through sync, and the click tracking params set by the
 * caller; those writers are synchronized by the caller's single use, the rest is immutable.
 */
package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemStoryboard;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.youtubeapi.browse.v2.BrowseParser;
import com.dortevo.youtubeapi.common.helpers.AppClient;
import com.dortevo.youtubeapi.formatbuilders.mpdbuilder.YouTubeMPDBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Observable;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The contains checks look only at the parsed lists and manifest URLs, and isUnplayable joins them
 * with the playability status, so an answer marked OK that carries no usable stream still counts
 * as unplayable.
 */
public final class YouTubeMediaItemFormatInfo implements MediaItemFormatInfo {
    /** An answer older than its expiry minus this margin is no longer used. */
    private static final long EXPIRY_MARGIN_MS = 10 * 60 * 1000;
    private final List<MediaFormat> mAdaptiveFormats;
    private final List<MediaFormat> mUrlFormats;
    private final List<MediaSubtitle> mSubtitles;
    private final String mHlsManifestUrl;
    private final String mDashManifestUrl;
    private final String mServerAbrStreamingUrl;
    private final String mLengthSeconds;
    private final String mTitle;
    private final String mAuthor;
    private final String mViewCount;
    private final String mDescription;
    private final String mVideoId;
    private final String mChannelId;
    private final boolean mIsLive;
    private final boolean mIsLiveContent;
    private final boolean mIsLiveDvr;
    private final String mPlayabilityStatus;
    private final String mPlayabilityReason;
    private final String mStartTimestamp;
    private final String mUploadDate;
    private final String mPaidContentText;
    private final String mUstreamerConfig;
    private final Float mLoudnessDb;
    private final String mStoryboardSpec;
    /**
     * The largest targetDurationSec among the adaptive formats, in microseconds, or 0 when no
     * format gives one; getStartSegmentNum returns 0 in that case.
     */
    private final int mSegmentDurationUs;
    /**
     * Counted from the moment of construction, not from any time in the answer. Without
     * streamingData the expiry is the construction instant, so isCacheActual is false from the
     * start.
     */
    private final long mExpiresAtMs;
    private final ClientInfo mClientInfo;
    private final boolean mIsAuth;
    /**
     * This and the fields below are written after construction only by sync and
     * setClickTrackingParams, and read only through synchronized getters, so they share this
     * object's lock.
     */
    private String mVisitorData;
    private String mEventId;
    private String mOfParam;
    private String mVisitorMonitoringData;
    /**
     * Nothing in the answer sets the PO token; it stays null until sync copies one from another
     * format info.
     */
    private String mPoToken;
    private String mClickTrackingParams;
    /**
     * Turns true on the first sync with a different non-null info, even if that info had no token
     * to copy, and is never reset.
     */
    private boolean mIsSynced;

    public YouTubeMediaItemFormatInfo(JSONObject answer, AppClient client, boolean auth) {
        JSONObject streaming = answer.optJSONObject("streamingData");
        mAdaptiveFormats = formats(streaming != null ? streaming.optJSONArray("adaptiveFormats") : null);
        mUrlFormats = formats(streaming != null ? streaming.optJSONArray("formats") : null);
        mHlsManifestUrl = BrowseParser.str(streaming, "hlsManifestUrl");
        mDashManifestUrl = BrowseParser.str(streaming, "dashManifestUrl");
        mServerAbrStreamingUrl = BrowseParser.str(streaming, "serverAbrStreamingUrl");
        // A streamingData block without expiresInSeconds is taken to last six hours; no block at
        // all gives 0.
        long expiresIn = streaming != null ? streaming.optLong("expiresInSeconds", 6 * 60 * 60) : 0;
        mExpiresAtMs = System.currentTimeMillis() + expiresIn * 1000;
        int targetDurationSec = 0;
        JSONArray adaptive = streaming != null ? streaming.optJSONArray("adaptiveFormats") : null;
        // For formats with target durations of 2 and 5 seconds the loop keeps 5, giving 5,000,000
        // us; entries that are not objects count as 0.
        for (int i = 0; adaptive != null && i < adaptive.length(); i++) {
            targetDurationSec = Math.max(targetDurationSec, adaptive.optJSONObject(i) != null
                    ? adaptive.optJSONObject(i).optInt("targetDurationSec") : 0);
        }
        mSegmentDurationUs = targetDurationSec * 1_000_000;

        List<MediaSubtitle> subtitles = new ArrayList<>();
        // A null result here, or a missing track list, leaves the subtitle list empty; entries
        // that are not objects are skipped.
        JSONObject captions = BrowseParser.path(answer, "captions", "playerCaptionsTracklistRenderer");
        JSONArray tracks = captions != null ? captions.optJSONArray("captionTracks") : null;
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            if (tracks.optJSONObject(i) != null) {
                subtitles.add(new YouTubeMediaSubtitle(tracks.optJSONObject(i)));
            }
        }
        mSubtitles = Collections.unmodifiableList(subtitles);

        JSONObject details = answer.optJSONObject("videoDetails");
        mVideoId = BrowseParser.str(details, "videoId");
        mTitle = BrowseParser.str(details, "title");
        mAuthor = BrowseParser.str(details, "author");
        mChannelId = BrowseParser.str(details, "channelId");
        mLengthSeconds = BrowseParser.str(details, "lengthSeconds");
        mViewCount = BrowseParser.str(details, "viewCount");
        mDescription = BrowseParser.str(details, "shortDescription");
        mIsLive = details != null && details.optBoolean("isLive");
        mIsLiveContent = details != null && details.optBoolean("isLiveContent");
        mIsLiveDvr = details != null && details.optBoolean("isLiveDvrEnabled");

        JSONObject playability = answer.optJSONObject("playabilityStatus");
        // optString gives an empty string when the object exists without a status key, and
        // isUnplayable treats that empty status as not OK; only a missing playabilityStatus object
        // leaves the status null.
        mPlayabilityStatus = playability != null ? playability.optString("status") : null;
        String reason = BrowseParser.str(playability, "reason");
        // The error screen's reason text is read only when the plain reason field is absent, so a
        // plain reason always wins.
        if (reason == null && playability != null) {
            reason = BrowseParser.text(BrowseParser.path(playability, "errorScreen", "playerErrorMessageRenderer", "reason"));
        }
        mPlayabilityReason = reason;

        JSONObject microformat = BrowseParser.path(answer, "microformat", "playerMicroformatRenderer");
        mUploadDate = BrowseParser.str(microformat, "uploadDate");
        JSONObject broadcast = microformat != null ? microformat.optJSONObject("liveBroadcastDetails") : null;
        mStartTimestamp = BrowseParser.str(broadcast, "startTimestamp");
        mPaidContentText = BrowseParser.text(BrowseParser.path(answer, "paidContentOverlay", "paidContentOverlayRenderer", "text"));
        mUstreamerConfig = BrowseParser.str(BrowseParser.path(answer, "playerConfig", "mediaCommonConfig",
                "mediaUstreamerRequestConfig"), "videoPlaybackUstreamerConfig");
        JSONObject audio = BrowseParser.path(answer, "playerConfig", "audioConfig");
        // Left null rather than 0 when the answer gives no loudness, which makes getVolumeLevel
        // return 1.
        mLoudnessDb = audio != null && audio.has("loudnessDb") ? (float) audio.optDouble("loudnessDb") : null;
        JSONObject storyboards = answer.optJSONObject("storyboards");
        JSONObject spec = storyboards != null ? BrowseParser.path(storyboards, "playerStoryboardSpecRenderer") : null;
        mStoryboardSpec = BrowseParser.str(spec, "spec");

        mVisitorData = BrowseParser.str(answer.optJSONObject("responseContext"), "visitorData");
        // The event id, of parameter and visitor monitoring data come from the query string of the
        // stats base URL. For a URL ending ?ei=a&of=b they are a and b, and vm stays null.
        String statsUrl = BrowseParser.str(BrowseParser.path(answer, "playbackTracking", "videostatsPlaybackUrl"), "baseUrl");
        mEventId = query(statsUrl, "ei");
        mOfParam = query(statsUrl, "of");
        mVisitorMonitoringData = query(statsUrl, "vm");
        // The client is wrapped so that a null client yields a null name and version instead of
        // failing.
        mClientInfo = new RouteInfo(client);
        mIsAuth = auth;
    }

    /**
     * Always returns a list, empty for a null array, and read-only, so callers cannot change the
     * parsed formats.
     */
    private static List<MediaFormat> formats(JSONArray array) {
        List<MediaFormat> formats = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                formats.add(new YouTubeMediaFormat(array.optJSONObject(i)));
            }
        }
        return Collections.unmodifiableList(formats);
    }

    /**
     * Without a question mark, indexOf gives -1, so the whole string is scanned as the query. A
     * pair must start with the name and '=', so asking for of does not match offset=1. The first
     * match is returned as it stands, still URL-encoded.
     */
    private static String query(String url, String name) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf('?');
        for (String pair : url.substring(start + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    @Override public List<MediaFormat> getAdaptiveFormats() { return mAdaptiveFormats; }
    @Override public List<MediaFormat> getUrlFormats() { return mUrlFormats; }
    @Override public List<MediaSubtitle> getSubtitles() { return mSubtitles; }
    @Override public String getHlsManifestUrl() { return mHlsManifestUrl; }
    @Override public String getDashManifestUrl() { return mDashManifestUrl; }
    @Override public String getLengthSeconds() { return mLengthSeconds; }
    @Override public String getTitle() { return mTitle; }
    @Override public String getAuthor() { return mAuthor; }
    @Override public String getViewCount() { return mViewCount; }
    @Override public String getDescription() { return mDescription; }
    @Override public String getVideoId() { return mVideoId; }
    @Override public String getChannelId() { return mChannelId; }
    @Override public boolean isLive() { return mIsLive; }
    @Override public boolean isLiveContent() { return mIsLiveContent; }
    @Override public String getPlayabilityReason() { return mPlayabilityReason; }
    @Override public String getStartTimestamp() { return mStartTimestamp; }
    @Override public String getUploadDate() { return mUploadDate; }
    @Override public String getPaidContentText() { return mPaidContentText; }
    @Override public String getVideoPlaybackUstreamerConfig() { return mUstreamerConfig; }
    @Override public String getServerAbrStreamingUrl() { return mServerAbrStreamingUrl; }
    @Override public int getSegmentDurationUs() { return mSegmentDurationUs; }
    @Override public Float getAudioLoudnessDb() { return mLoudnessDb; }
    @Override public ClientInfo getClientInfo() { return mClientInfo; }
    @Override public boolean isAuth() { return mIsAuth; }
    @Override public synchronized String getPoToken() { return mPoToken; }
    @Override public synchronized String getVisitorCookie() { return mVisitorData; }
    @Override public synchronized String getEventId() { return mEventId; }
    @Override public synchronized String getVisitorMonitoringData() { return mVisitorMonitoringData; }
    @Override public synchronized String getOfParam() { return mOfParam; }
    @Override public synchronized String getClickTrackingParams() { return mClickTrackingParams; }
    @Override public synchronized void setClickTrackingParams(String clickTrackingParams) { mClickTrackingParams = clickTrackingParams; }
    @Override public synchronized boolean isSynced() { return mIsSynced; }

    @Override
    public boolean containsMedia() {
        // Any single kind of stream is enough. DASH and SABR can both be true when some adaptive
        // formats carry URLs and others do not.
        return containsDashFormats() || containsUrlFormats() || containsHlsUrl() || containsDashUrl() || containsSabrFormats();
    }

    /**
     * Streams without URLs that must be asked for from the server-ABR endpoint.
     */
    @Override
    public boolean containsSabrFormats() {
        // SABR needs both the endpoint URL and at least one adaptive format without its own URL;
        // formats with URLs count as DASH instead.
        if (mServerAbrStreamingUrl == null) {
            return false;
        }
        for (MediaFormat format : mAdaptiveFormats) {
            if (format.getUrl() == null) {
                return true;
            }
        }
        return false;
    }

    @Override public boolean isSabrVodEligible() { return containsSabrFormats() && !mIsLive; }

    @Override
    public boolean containsDashFormats() {
        for (MediaFormat format : mAdaptiveFormats) {
            if (format.getUrl() != null) {
                return true;
            }
        }
        return false;
    }

    @Override public boolean containsHlsUrl() { return mHlsManifestUrl != null; }
    @Override public boolean containsDashUrl() { return mDashManifestUrl != null; }

    @Override
    public boolean containsUrlFormats() {
        for (MediaFormat format : mUrlFormats) {
            if (format.getUrl() != null) {
                return true;
            }
        }
        return false;
    }

    /** HLS chosen for a finished video when it has no DASH streams of its own. */
    @Override public boolean isHlsVodSelected() { return !mIsLive && containsHlsUrl() && !containsDashFormats(); }
    /** An HLS manifest for a finished video carries more renditions than its DASH streams. */
    @Override public boolean hasExtendedHlsFormats() { return !mIsLive && containsHlsUrl(); }

    /**
     * The gain that brings the video to the reference loudness: quieter than the reference plays
     * as is, louder is turned down by its excess in dB.
     */
    @Override
    public float getVolumeLevel() {
        // A loudness of 6 dB gives 10^(-6/20), about 0.50. A value of 0 dB, a negative value or no
        // value at all leaves the gain at 1, so quiet videos are never boosted.
        if (mLoudnessDb == null || mLoudnessDb <= 0) {
            return 1f;
        }
        return (float) Math.pow(10, -mLoudnessDb / 20.0);
    }

    /** Live media is ready once the broadcast has started. */
    @Override
    public long getMediaReadyAtMs() {
        // Non-live media is ready at once; a live stream without a parseable start time also gives
        // 0.
        return mIsLive ? getStartTimeMs() : 0;
    }

    /** How long an upcoming premiere still has to wait. */
    @Override
    public long getPrerollWaitMs() {
        long start = getStartTimeMs();
        // A start five minutes ahead gives 300,000 ms; a start already past, or none known, gives
        // 0.
        return start > 0 ? Math.max(0, start - System.currentTimeMillis()) : 0;
    }

    @Override
    public long getStartTimeMs() {
        if (mStartTimestamp == null) {
            return 0;
        }
        try {
            // The timestamp is read as ISO-8601 with an offset. A parse failure is a
            // RuntimeException and falls back to 0, the same as a missing start.
            return OffsetDateTime.parse(mStartTimestamp).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The segment a live stream started with: the time since its start over the segment length. */
    @Override
    public int getStartSegmentNum() {
        long start = getStartTimeMs();
        if (!mIsLive || start <= 0 || mSegmentDurationUs <= 0) {
            return 0;
        }
        // For a stream started 60 s ago with 5 s segments, 60,000 ms times 1000 is 60,000,000 us;
        // divided by 5,000,000 that gives segment 12.
        return (int) ((System.currentTimeMillis() - start) * 1000 / mSegmentDurationUs);
    }

    @Override
    public List<String> createUrlList() {
        List<String> urls = new ArrayList<>();
        // Only progressive formats with URLs are listed; adaptive formats are left out, and each
        // call builds a new list.
        for (MediaFormat format : mUrlFormats) {
            if (format.getUrl() != null) {
                urls.add(format.getUrl());
            }
        }
        return urls;
    }

    @Override
    public MediaItemStoryboard createStoryboard() {
        long length = 0;
        try {
            // A non-numeric length leaves 0. The storyboard uses the length only when the spec's
            // interval is 0, and then the interval also comes out 0.
            length = mLengthSeconds != null ? Long.parseLong(mLengthSeconds) : 0;
        } catch (NumberFormatException e) {
            // the spec's own interval is used
        }
        // Returns null when the spec is missing or unreadable.
        return YouTubeMediaItemStoryboard.from(mStoryboardSpec, length);
    }

    /**
     * && binds before ||, so a status that is present and not OK makes the video unplayable, and
     * so does having no media; a null status with streams is playable.
     */
    @Override public boolean isUnplayable() { return mPlayabilityStatus != null && !"OK".equals(mPlayabilityStatus) || !containsMedia(); }
    /** Not playable with no reason given. */
    @Override public boolean isUnknownError() { return isUnplayable() && mPlayabilityReason == null; }

    @Override
    public boolean isBotCheckRequired() {
        // Only a LOGIN_REQUIRED status whose reason contains bot, in any letter case, counts;
        // toLowerCase uses the default locale.
        return "LOGIN_REQUIRED".equals(mPlayabilityStatus) && mPlayabilityReason != null
                && mPlayabilityReason.toLowerCase().contains("bot");
    }

    /**
     * Finished videos are always seekable; live ones are seekable only when DVR is enabled.
     */
    @Override public boolean isStreamSeekable() { return !mIsLive || mIsLiveDvr; }
    @Override public boolean isCacheActual() { return System.currentTimeMillis() < mExpiresAtMs - EXPIRY_MARGIN_MS; }

    @Override
    public synchronized void sync(MediaItemFormatInfo formatInfo) {
        // Copying from itself would change nothing, so null and this are skipped before the flag
        // is set.
        if (formatInfo == null || formatInfo == this) {
            return;
        }
        // Each token is copied only when the other info has one, so a newer answer that lacks a
        // token keeps the old value instead of clearing it.
        if (formatInfo.getPoToken() != null) mPoToken = formatInfo.getPoToken();
        if (formatInfo.getVisitorCookie() != null) mVisitorData = formatInfo.getVisitorCookie();
        if (formatInfo.getEventId() != null) mEventId = formatInfo.getEventId();
        if (formatInfo.getOfParam() != null) mOfParam = formatInfo.getOfParam();
        if (formatInfo.getVisitorMonitoringData() != null) mVisitorMonitoringData = formatInfo.getVisitorMonitoringData();
        if (formatInfo.getClickTrackingParams() != null) mClickTrackingParams = formatInfo.getClickTrackingParams();
        mIsSynced = true;
    }

    @Override
    public InputStream createMpdStream() {
        // The manifest is built from this info anew on each call.
        return YouTubeMPDBuilder.from(this).build();
    }

    @Override
    public Observable<InputStream> createMpdStreamObservable() {
        // fromCallable waits to build the manifest until subscription and passes any exception to
        // onError.
        return Observable.fromCallable(this::createMpdStream);
    }

    /**
     * Exposes the name and version of the client that served this answer.
     */
    private static final class RouteInfo implements ClientInfo {
        private final AppClient mClient;

        RouteInfo(AppClient client) {
            mClient = client;
        }

        @Override public String getClientName() { return mClient != null ? mClient.getClientName() : null; }
        @Override public String getClientVersion() { return mClient != null ? mClient.getClientVersion() : null; }
    }
}
