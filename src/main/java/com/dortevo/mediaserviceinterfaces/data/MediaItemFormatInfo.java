/*
 * Declares what the player answer says about one video: its streams (adaptive, muxed, HLS and DASH
 * manifests), captions, details, playability, live-stream timing, loudness and the tokens later
 * requests need. ClientInfo names the client whose answer this is. Implementations are filled once
 * by a parser; sync and setClickTrackingParams are the only writers afterwards.
 */
package com.dortevo.mediaserviceinterfaces.data;

import io.reactivex.rxjava3.core.Observable;

import java.io.InputStream;
import java.util.List;

public interface MediaItemFormatInfo {
    List<MediaFormat> getAdaptiveFormats();
    List<MediaFormat> getUrlFormats();
    List<MediaSubtitle> getSubtitles();
    String getHlsManifestUrl();
    String getDashManifestUrl();
    String getLengthSeconds();
    String getTitle();
    String getAuthor();
    String getViewCount();
    String getDescription();
    String getVideoId();
    String getChannelId();
    boolean isLive();
    boolean isLiveContent();
    boolean containsMedia();
    boolean containsSabrFormats();
    boolean isSabrVodEligible();
    long getMediaReadyAtMs();
    long getPrerollWaitMs();
    boolean isHlsVodSelected();
    boolean containsDashFormats();
    boolean containsHlsUrl();
    boolean containsDashUrl();
    boolean containsUrlFormats();
    boolean hasExtendedHlsFormats();
    /**
     * Gain to apply so the video plays at the reference loudness, 1 when unknown.
     */
    float getVolumeLevel();
    /**
     * Loudness relative to the reference in dB, null when the answer gives none.
     */
    Float getAudioLoudnessDb();
    List<String> createUrlList();
    MediaItemStoryboard createStoryboard();
    boolean isUnplayable();
    boolean isUnknownError();
    boolean isBotCheckRequired();
    String getPlayabilityReason();
    boolean isStreamSeekable();
    String getStartTimestamp();
    String getUploadDate();
    long getStartTimeMs();
    int getStartSegmentNum();
    int getSegmentDurationUs();
    String getPaidContentText();
    String getVideoPlaybackUstreamerConfig();
    String getServerAbrStreamingUrl();
    String getPoToken();
    String getVisitorCookie();
    ClientInfo getClientInfo();
    boolean isSynced();
    boolean isAuth();
    String getEventId();
    String getVisitorMonitoringData();
    String getOfParam();
    String getClickTrackingParams();
    void setClickTrackingParams(String clickTrackingParams);
    boolean isCacheActual();
    /**
     * Takes over the tokens of a newer answer for the same video.
     */
    void sync(MediaItemFormatInfo formatInfo);
    InputStream createMpdStream();
    Observable<InputStream> createMpdStreamObservable();

    interface ClientInfo {
        String getClientName();
        String getClientVersion();
    }
}
