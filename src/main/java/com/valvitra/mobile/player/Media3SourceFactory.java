/*
 * Builds the media sources the app's players play: a DASH source from a video's format info (the
 * manifest written from its streams and parsed in memory), an HLS source from a playlist URL, and a
 * plain source for one file or stream URL, and a video's caption tracks (or a download's saved ones) beside its streams. Network bytes load through the media HTTP client and,
 * when the shared player cache is open, through that cache with its stream keys; local files load
 * directly. Each instance keeps its data source factories; the build methods may run on any
 * thread.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleExtractor;
import androidx.media3.extractor.text.SubtitleParser;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.sharedutils.okhttp.OkHttpManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class Media3SourceFactory {
    /** Files and content URIs, and network URLs without the cache. */
    private final DataSource.Factory mPlain;
    /** Network URLs: through the player cache when it is open. */
    private final DataSource.Factory mNetwork;

    public Media3SourceFactory(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPlain = new DefaultDataSource.Factory(app,
                new OkHttpDataSource.Factory(MediaHttpClient.create(OkHttpManager.instance().getClient())));
        Cache cache = Media3PlayerCache.get(app);
        mNetwork = cache == null ? mPlain : new CacheDataSource.Factory()
                .setCache(cache)
                .setCacheKeyFactory(Media3PlayerCache.getCacheKeyFactory())
                .setUpstreamDataSourceFactory(mPlain)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * A finished video's streams as one DASH source; the item's id is the video id. Throws when
     * the manifest can't be parsed (no usable streams).
     */
    public MediaSource fromDashFormatInfo(MediaItemFormatInfo info) throws IOException {
        String videoId = info.getVideoId();
        DashManifest manifest;
        try (InputStream mpd = info.createMpdStream()) {
            manifest = new DashManifestParser().parse(
                    Uri.parse("https://www.youtube.com/watch?v=" + videoId), mpd);
        }
        return new DashMediaSource.Factory(mNetwork).createMediaSource(manifest,
                new MediaItem.Builder().setMediaId(videoId != null ? videoId : "").build());
    }

    /**
     * A live or HLS stream. Needs media3's HLS module on the class path; without it the default
     * factory finds no source for the type and throws IllegalStateException.
     */
    public MediaSource fromHlsPlaylist(String url) {
        return new DefaultMediaSourceFactory(mPlain).createMediaSource(new MediaItem.Builder()
                .setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build());
    }

    /** One progressive file or stream: http(s) through the cache, anything else read directly. */
    public MediaSource fromUri(String uri) {
        boolean network = uri.startsWith("https:") || uri.startsWith("http:");
        return new DefaultMediaSourceFactory(network ? mNetwork : mPlain)
                .createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * The source with the video's caption tracks beside it, each fetched as WebVTT and parsed into
     * cues as it loads, labelled with the track's name, language and id, so the player can pick one.
     */
    public MediaSource withSubtitles(MediaSource source, MediaItemFormatInfo info) {
        List<MediaSubtitle> tracks = info.getSubtitles();
        if (tracks == null || tracks.isEmpty()) {
            return source;
        }
        SubtitleParser.Factory parsers = new DefaultSubtitleParserFactory();
        List<MediaSource> all = new ArrayList<>();
        all.add(source);
        for (MediaSubtitle track : tracks) {
            if (track.getBaseUrl() == null) {
                continue;
            }
            String url = track.getBaseUrl().replaceAll("([?&])fmt=[^&]*", "$1fmt=vtt");
            Format format = new Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(track.getLanguageCode()).setLabel(track.getName()).setId(track.getVssId()).build();
            all.add(new ProgressiveMediaSource.Factory(mPlain,
                    () -> new Extractor[]{new SubtitleExtractor(parsers.create(format), format)})
                    .createMediaSource(MediaItem.fromUri(url.contains("fmt=vtt") ? url : url + "&fmt=vtt")));
        }
        return new MergingMediaSource(all.toArray(new MediaSource[0]));
    }

    /** The source with a saved caption file (WebVTT, or TTML by its name) beside it, in its language. */
    public MediaSource withSubtitles(MediaSource source, File captions, String language) {
        Format format = new Format.Builder().setSampleMimeType(captions.getName().endsWith(".ttml")
                ? MimeTypes.APPLICATION_TTML : MimeTypes.TEXT_VTT).setLanguage(language).build();
        return new MergingMediaSource(source, new ProgressiveMediaSource.Factory(mPlain,
                () -> new Extractor[]{new SubtitleExtractor(new DefaultSubtitleParserFactory().create(format), format)})
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(captions))));
    }
}
