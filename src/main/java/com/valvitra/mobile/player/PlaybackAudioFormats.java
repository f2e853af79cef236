/*
 * Wraps a media format info so that, when stableVolume is off and the adaptive formats contain
 * both audio formats with isDrc() true and audio formats without it, the isDrc() audio formats are
 * dropped. In that filtered case it also builds its own manifest. All other calls pass straight
 * through to the wrapped info. Callers get instances from select, which reuses a wrapper with the
 * same flag and otherwise unwraps before building, so wrappers never nest. usesYouTubeBuilder
 * looks through the wrapper the same way to test the type of the original info.
 */
package com.valvitra.mobile.player;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemStoryboard;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.youtubeapi.formatbuilders.mpdbuilder.YouTubeMPDBuilder;
import com.dortevo.youtubeapi.service.data.YouTubeMediaItemFormatInfo;

import io.reactivex.rxjava3.core.Observable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PlaybackAudioFormats implements MediaItemFormatInfo {
    private final MediaItemFormatInfo mInfo;
    private final List<MediaFormat> mFormats;
    /**
     * True only when the constructor actually removed formats; it decides whether the manifest is
     * rebuilt here or delegated.
     */
    private final boolean mFiltered;
    /**
     * Left package-visible so select can compare it with the requested flag before reusing an
     * instance.
     */
    final boolean stableVolume;

    /**
     * Only select calls this constructor, so mInfo is never itself a PlaybackAudioFormats.
     */
    private PlaybackAudioFormats(MediaItemFormatInfo info, boolean stableVolume) {
        mInfo = info;
        this.stableVolume = stableVolume;
        List<MediaFormat> formats = info.getAdaptiveFormats();
        boolean normal = false;
        boolean drc = false;

        // When stableVolume is true or the list is null, both flags stay false and the list is
        // passed through unchanged, including a null list.
        if (!stableVolume && formats != null) {
            for (MediaFormat format : formats) {
                if (isAudio(format)) {
                    normal |= !format.isDrc();
                    drc |= format.isDrc();
                }
            }
        }

        // Filtering needs both kinds. With audio [A plain, B isDrc] both flags are set and B is
        // dropped. With only [B isDrc] nothing is dropped, so audio is never emptied. Non-audio
        // formats are always kept.
        mFiltered = normal && drc;
        if (mFiltered) {
            List<MediaFormat> filtered = new ArrayList<>();
            for (MediaFormat format : formats) {
                if (!isAudio(format) || !format.isDrc()) {
                    filtered.add(format);
                }
            }
            // The filtered list is read-only, but the unfiltered branch hands out the wrapped
            // info's own list reference.
            mFormats = Collections.unmodifiableList(filtered);
        } else {
            mFormats = formats;
        }
    }

    /**
     * Rebuilding from the unwrapped info rather than the given wrapper means a flag change sees
     * the full original format list, not one already filtered.
     */
    static PlaybackAudioFormats select(MediaItemFormatInfo info, boolean stableVolume) {
        MediaItemFormatInfo source = info;
        if (source instanceof PlaybackAudioFormats) {
            PlaybackAudioFormats selected = (PlaybackAudioFormats) source;
            if (selected.stableVolume == stableVolume) {
                return selected;
            }
            source = selected.mInfo;
        }
        return new PlaybackAudioFormats(source, stableVolume);
    }

    static boolean usesYouTubeBuilder(MediaItemFormatInfo info) {
        // Unwraps one level, which is enough because select never nests wrappers.
        MediaItemFormatInfo source = info instanceof PlaybackAudioFormats ? ((PlaybackAudioFormats) info).mInfo : info;
        return source instanceof YouTubeMediaItemFormatInfo;
    }

    /**
     * A null format or a null MIME type counts as non-audio, so such entries always survive
     * filtering.
     */
    private static boolean isAudio(MediaFormat format) {
        return format != null && format.getMimeType() != null && format.getMimeType().startsWith("audio/");
    }

    @Override public List<MediaFormat> getAdaptiveFormats() { return mFormats; }
    /**
     * When filtered, the wrapped info's manifest would come from its unfiltered data, so a
     * manifest is built from this wrapper instead.
     */
    @Override public InputStream createMpdStream() { return mFiltered ? YouTubeMPDBuilder.from(this).build() : mInfo.createMpdStream(); }
    /**
     * fromCallable defers the build until subscription, mirroring the lazy observable of the
     * wrapped info.
     */
    @Override public Observable<InputStream> createMpdStreamObservable() { return mFiltered ? Observable.fromCallable(this::createMpdStream) : mInfo.createMpdStreamObservable(); }
    /**
     * Everything below delegates. sync and setClickTrackingParams write into the wrapped info, so
     * that state is shared with anyone else holding it.
     */
    @Override public List<MediaFormat> getUrlFormats() { return mInfo.getUrlFormats(); }
    @Override public List<MediaSubtitle> getSubtitles() { return mInfo.getSubtitles(); }
    @Override public String getHlsManifestUrl() { return mInfo.getHlsManifestUrl(); }
    @Override public String getDashManifestUrl() { return mInfo.getDashManifestUrl(); }
    @Override public String getLengthSeconds() { return mInfo.getLengthSeconds(); }
    @Override public String getTitle() { return mInfo.getTitle(); }
    @Override public String getAuthor() { return mInfo.getAuthor(); }
    @Override public String getViewCount() { return mInfo.getViewCount(); }
    @Override public String getDescription() { return mInfo.getDescription(); }
    @Override public String getVideoId() { return mInfo.getVideoId(); }
    @Override public String getChannelId() { return mInfo.getChannelId(); }
    @Override public boolean isLive() { return mInfo.isLive(); }
    @Override public boolean isLiveContent() { return mInfo.isLiveContent(); }
    @Override public boolean containsMedia() { return mInfo.containsMedia(); }
    @Override public boolean containsSabrFormats() { return mInfo.containsSabrFormats(); }
    @Override public boolean isSabrVodEligible() { return mInfo.isSabrVodEligible(); }
    @Override public long getMediaReadyAtMs() { return mInfo.getMediaReadyAtMs(); }
    @Override public long getPrerollWaitMs() { return mInfo.getPrerollWaitMs(); }
    @Override public boolean isHlsVodSelected() { return mInfo.isHlsVodSelected(); }
    @Override public boolean containsDashFormats() { return mInfo.containsDashFormats(); }
    @Override public boolean containsHlsUrl() { return mInfo.containsHlsUrl(); }
    @Override public boolean containsDashUrl() { return mInfo.containsDashUrl(); }
    @Override public boolean containsUrlFormats() { return mInfo.containsUrlFormats(); }
    @Override public boolean hasExtendedHlsFormats() { return mInfo.hasExtendedHlsFormats(); }
    @Override public float getVolumeLevel() { return mInfo.getVolumeLevel(); }
    @Override public Float getAudioLoudnessDb() { return mInfo.getAudioLoudnessDb(); }
    @Override public List<String> createUrlList() { return mInfo.createUrlList(); }
    @Override public MediaItemStoryboard createStoryboard() { return mInfo.createStoryboard(); }
    @Override public boolean isUnplayable() { return mInfo.isUnplayable(); }
    @Override public boolean isUnknownError() { return mInfo.isUnknownError(); }
    @Override public boolean isBotCheckRequired() { return mInfo.isBotCheckRequired(); }
    @Override public String getPlayabilityReason() { return mInfo.getPlayabilityReason(); }
    @Override public boolean isStreamSeekable() { return mInfo.isStreamSeekable(); }
    @Override public String getStartTimestamp() { return mInfo.getStartTimestamp(); }
    @Override public String getUploadDate() { return mInfo.getUploadDate(); }
    @Override public long getStartTimeMs() { return mInfo.getStartTimeMs(); }
    @Override public int getStartSegmentNum() { return mInfo.getStartSegmentNum(); }
    @Override public int getSegmentDurationUs() { return mInfo.getSegmentDurationUs(); }
    @Override public String getPaidContentText() { return mInfo.getPaidContentText(); }
    @Override public String getVideoPlaybackUstreamerConfig() { return mInfo.getVideoPlaybackUstreamerConfig(); }
    @Override public String getServerAbrStreamingUrl() { return mInfo.getServerAbrStreamingUrl(); }
    @Override public String getPoToken() { return mInfo.getPoToken(); }
    @Override public String getVisitorCookie() { return mInfo.getVisitorCookie(); }
    @Override public ClientInfo getClientInfo() { return mInfo.getClientInfo(); }
    @Override public boolean isSynced() { return mInfo.isSynced(); }
    @Override public boolean isAuth() { return mInfo.isAuth(); }
    @Override public String getEventId() { return mInfo.getEventId(); }
    @Override public String getVisitorMonitoringData() { return mInfo.getVisitorMonitoringData(); }
    @Override public String getOfParam() { return mInfo.getOfParam(); }
    @Override public String getClickTrackingParams() { return mInfo.getClickTrackingParams(); }
    @Override public void setClickTrackingParams(String clickTrackingParams) { mInfo.setClickTrackingParams(clickTrackingParams); }
    @Override public boolean isCacheActual() { return mInfo.isCacheActual(); }
    @Override public void sync(MediaItemFormatInfo formatInfo) { mInfo.sync(formatInfo); }
}
