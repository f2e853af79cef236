/*
 * Plays short, muted-by-default video previews into a TextureView, and each play call moves
 * through several stages. A play call fetches format info through Rx, builds a media source on a
 * single background thread, and posts it back to the main thread, where the ExoPlayer is created
 * on first use. A generation counter, bumped by stop, tags each stage so results from an older
 * request are dropped. Mute, pause, caption and size settings are kept in fields, so they apply
 * both to a live player and to one created later. A bad HTTP status triggers one retry per video
 * after the route-fix calls; other errors and skips end the preview through Callback.onEnded.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.misc.NetPath;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService;
import com.valvitra.mobile.ui.meetune.MeeTubeSongPill;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomePreviewPlayer {
    /**
     * A single thread runs source builds and the retry route calls one at a time.
     */
    private static final ExecutorService BUILD = Executors.newSingleThreadExecutor();
    /**
     * Used only when the height cap is 480 or less.
     */
    private static final int MAX_BITRATE = 2_500_000;

    public interface Callback {
        void onFrame();
        void onCues(CharSequence text);
        void onCaptionsAvailable(boolean available);
        void onEnded();
    }

    private final Context mContext;
    private final TextureView mView;
    private final Callback mCallback;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private ExoPlayer mPlayer;
    private DefaultTrackSelector mSelector;
    private Disposable mFetch;
    private Media3SourceFactory mFactory;
    private String mVideoId;
    /**
     * Video last retried after a bad HTTP status. A second such error for the same id ends that
     * preview instead of looping.
     */
    private String mRetried;
    /**
     * Each async stage captures this value, and its result is ignored if stop has run since.
     */
    private int mGeneration;
    private boolean mMuted = true;
    private boolean mPaused;
    private boolean mCaptions;
    /**
     * Display width after pixel aspect correction. Zero means the size is unknown, and
     * applyTransform then does nothing.
     */
    private int mVideoW;
    private int mVideoH;
    private int mMaxHeight = 480;

    public HomePreviewPlayer(Context context, TextureView view, Callback callback) {
        mContext = context.getApplicationContext();
        mView = view;
        mCallback = callback;
        // Recomputes the crop whenever the view is resized.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> applyTransform());
    }

    public String videoId() {
        return mVideoId;
    }

    public void play(String videoId) {
        // Stopping first bumps the generation, so a fetch, build or retry still running for the
        // previous video is discarded.
        stop();
        mVideoId = videoId;
        int gen = mGeneration;

        mFetch = YouTubeMediaItemService.instance().getFormatInfoObserve(videoId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        info -> build(info, gen),
                        throwable -> fail(gen, throwable)
                );
    }

    private void build(MediaItemFormatInfo info, int gen) {
        if (gen != mGeneration) {
            return;
        }

        boolean hlsLive = info != null && info.isLive() && info.getHlsManifestUrl() != null;
        // Accepts live streams only when they have an HLS manifest. Other live items, and items
        // flagged as live content that are not live now, are skipped.
        if (info == null || info.isUnplayable() || (!hlsLive && (info.isLive() || info.isLiveContent()))) {
            fail(gen, null);
            return;
        }

        if (mFactory == null) {
            mFactory = new Media3SourceFactory(mContext);
        }

        Media3SourceFactory factory = mFactory;
        // Build the media source off the main thread, then hand it to the player on the main thread.
        BUILD.execute(() -> {
            MediaSource source = null;
            try {
                // When SabrSourcePreference.isPreferred returns true for a non-HLS item, no source
                // is built, and the fail path below skips the video.
                source = hlsLive
                        ? factory.fromHlsPlaylist(info.getHlsManifestUrl())
                        : SabrSourcePreference.isPreferred(mContext)
                                ? null
                                : factory.fromDashFormatInfo(info);
            } catch (Throwable t) {
                // Any build error leaves source null, which reaches the same fail path.
                NetPath.log("home-preview build failed: " + t);
            }

            MediaSource built = source;
            mMain.post(() -> {
                // Checked again, because stop or a new play may have run while the source was
                // being built.
                if (gen != mGeneration) {
                    return;
                }
                if (built == null) {
                    fail(gen, null);
                    return;
                }
                ExoPlayer player = player();
                player.setMediaSource(built);
                // Uses the mute and pause state at the time of posting, so changes made during the
                // fetch still apply.
                player.setVolume(mMuted ? 0f : 1f);
                if (!mMuted) {
                    MeeTubeSongPill.quiet();
                }
                player.prepare();
                player.setPlayWhenReady(!mPaused);
                NetPath.log("home-preview play video=" + mVideoId);
            });
        });
    }

    /**
     * Clears the id and reports the preview as ended, so the caller can move on. Failures from an
     * older generation are ignored.
     */
    private void fail(int gen, Throwable error) {
        if (gen != mGeneration) {
            return;
        }
        NetPath.log("home-preview skip video=" + mVideoId + (error != null ? " " + error : ""));
        mVideoId = null;
        mCallback.onEnded();
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
        if (mPlayer != null) {
            if (!muted) {
                MeeTubeSongPill.quiet();
            }
            mPlayer.setVolume(muted ? 0f : 1f);
        }
    }

    public void setCaptions(boolean enabled) {
        mCaptions = enabled;
        if (mSelector != null) {
            mSelector.setParameters(mSelector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled));
        }
        if (!enabled) {
            // Clears any caption already shown, rather than waiting for the next cue event.
            mCallback.onCues("");
        }
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(!paused);
        }
    }

    /**
     * Returns -1 when the duration is unknown or the item is live, and never a negative remainder.
     */
    public long remainingMs() {
        if (mPlayer == null || mPlayer.getDuration() == C.TIME_UNSET || mPlayer.isCurrentMediaItemLive()) {
            return -1;
        }
        return Math.max(0, mPlayer.getDuration() - mPlayer.getCurrentPosition());
    }

    public long positionMs() {
        if (mPlayer == null) {
            return 0;
        }
        return Math.max(0, mPlayer.getCurrentPosition());
    }

    /**
     * Fraction of the duration played. For example, 30000 ms of 120000 ms gives 0.25. Live items
     * and unknown durations give 0.
     */
    public float progress() {
        if (mPlayer == null || mPlayer.getDuration() <= 0 || mPlayer.isCurrentMediaItemLive()) {
            return 0f;
        }
        return Math.min(1f, (float) mPlayer.getCurrentPosition() / mPlayer.getDuration());
    }

    public void seekTo(float fraction) {
        if (mPlayer == null || mPlayer.getDuration() <= 0 || mPlayer.isCurrentMediaItemLive()) {
            return;
        }
        // For example, 0.5 of 120000 ms seeks to 60000 ms. The fraction itself is not clamped.
        mPlayer.seekTo((long) (mPlayer.getDuration() * fraction));
    }

    /**
     * Keeps the ExoPlayer for reuse and only empties it. Bumping the generation cancels pending
     * work.
     */
    public void stop() {
        mGeneration++;
        mVideoId = null;
        mVideoW = 0;
        if (mFetch != null) {
            mFetch.dispose();
            mFetch = null;
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.clearMediaItems();
        }
        mCallback.onCues("");
    }

    /**
     * Releases the player. A later player() or play call builds a new one.
     */
    public void release() {
        stop();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mSelector = null;
        }
    }

    public void setMaxHeight(int maxHeight) {
        if (maxHeight == mMaxHeight) {
            return;
        }
        mMaxHeight = maxHeight;
        applyMaxHeight();
    }

    private void applyMaxHeight() {
        if (mSelector == null) {
            return;
        }
        // Width of a 16:9 frame at the height cap, rounded to nearest. For example, 480 gives 854
        // and 720 gives 1280. Both limits use this value, so portrait videos are capped by their
        // long side too.
        int maxSide = (mMaxHeight * 16 + 8) / 9;
        DefaultTrackSelector.Parameters.Builder params = mSelector.buildUponParameters()
                .setMaxVideoSize(maxSide, maxSide)
                .setMaxVideoBitrate(mMaxHeight <= 480 ? MAX_BITRATE : Integer.MAX_VALUE);
        mSelector.setParameters(params);
    }

    public ExoPlayer player() {
        if (mPlayer == null) {
            mSelector = new DefaultTrackSelector(mContext);
            // Text stays disabled unless captions are on, and the device language is preferred.
            // Viewport limits are cleared, so the size cap comes only from applyMaxHeight.
            mSelector.setParameters(mSelector.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !mCaptions)
                    .setPreferredTextLanguage(Locale.getDefault().getLanguage())
                    .setSelectUndeterminedTextLanguage(true)
                    .clearViewportSizeConstraints());

            // Must run after mSelector is set, because applyMaxHeight returns early when it is
            // null.
            applyMaxHeight();
            
            // Use custom DefaultLoadControl with smaller buffer for home screen previews
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            5_000,  // minBufferMs
                            15_000, // maxBufferMs
                            1_000,  // bufferForPlaybackMs
                            1_500   // bufferForPlaybackAfterRebufferMs
                    )
                    .build();

            mPlayer = new ExoPlayer.Builder(mContext)
                    .setTrackSelector(mSelector)
                    .setLoadControl(loadControl)
                    .build();

            mPlayer.setVideoTextureView(mView);
            mPlayer.addListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    mCallback.onFrame();
                }

                @Override
                public void onVideoSizeChanged(VideoSize videoSize) {
                    // Corrects for non-square pixels. For example, 1440 wide with a 4/3 ratio is
                    // treated as 1920.
                    mVideoW = Math.round(videoSize.width * videoSize.pixelWidthHeightRatio);
                    mVideoH = videoSize.height;
                    applyTransform();
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                    TrackGroup text = null;
                    boolean selected = false;
                    for (Tracks.Group group : tracks.getGroups()) {
                        if (group.getType() != C.TRACK_TYPE_TEXT) {
                            continue;
                        }
                        if (text == null) {
                            text = group.getMediaTrackGroup();
                        }
                        selected |= group.isSelected();
                    }
                    mCallback.onCaptionsAvailable(text != null);
                    // When captions are wanted but no text track was chosen, for example when no
                    // language matched, this forces the first track of the first text group.
                    if (mCaptions && text != null && !selected && mSelector != null) {
                        mSelector.setParameters(mSelector.buildUponParameters()
                                .setOverrideForType(new TrackSelectionOverride(text, 0)));
                    }
                }

                @Override
                public void onCues(CueGroup cueGroup) {
                    // Keeps unique non-blank lines in order, then shows only the last two. For
                    // example, lines A, B and C show as B and C.
                    LinkedHashSet<String> lines = new LinkedHashSet<>();
                    for (Cue cue : cueGroup.cues) {
                        if (cue.text == null) {
                            continue;
                        }
                        for (String line : cue.text.toString().split("\n")) {
                            if (!line.trim().isEmpty()) {
                                lines.add(line.trim());
                            }
                        }
                    }

                    List<String> list = new ArrayList<>(lines);
                    int start = Math.max(0, list.size() - 2);
                    String cues = TextUtils.join("\n", list.subList(start, list.size()));
                    mCallback.onCues(mCaptions ? cues : "");
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) {
                        mCallback.onEnded();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    NetPath.log("home-preview error video=" + mVideoId + " code=" + error.getErrorCodeName());
                    String videoId = mVideoId;
                    // Only a first bad HTTP status for the current video is retried. Every other
                    // error ends the preview.
                    if (videoId == null || videoId.equals(mRetried) || error.errorCode != PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                        mVideoId = null;
                        mCallback.onEnded();
                        return;
                    }

                    // Recorded before the retry, so a second bad status for this video ends it.
                    mRetried = videoId;
                    int gen = mGeneration;
                    // Mark the current route forbidden and apply the playback fix off the main
                    // thread, then retry this video once if nothing else started meanwhile.
                    BUILD.execute(() -> {
                        VideoInfoService.instance().anchorRouteToVideo(videoId);
                        VideoInfoService.instance().markCurrentPlaybackRouteForbidden();
                        YouTubeServiceManager.instance().applyNoPlaybackFix();
                        mMain.post(() -> {
                            if (gen == mGeneration) {
                                play(videoId);
                            }
                        });
                    });
                }
            });
        }
        return mPlayer;
    }

    /**
     * Crops to fill the view. A TextureView stretches the frame to its own size, so the wider axis
     * is scaled back up around the center. For example, 16:9 video in a square view gives sx of
     * about 1.778 and sy of 1, which restores the aspect ratio and crops the sides.
     */
    private void applyTransform() {
        int w = mView.getWidth();
        int h = mView.getHeight();
        // Skips the transform until both the view and the video have a size.
        if (w == 0 || h == 0 || mVideoW == 0 || mVideoH == 0) {
            return;
        }

        float videoRatio = (float) mVideoW / mVideoH;
        float viewRatio = (float) w / h;
        float sx = videoRatio > viewRatio ? videoRatio / viewRatio : 1f;
        float sy = videoRatio > viewRatio ? 1f : viewRatio / videoRatio;

        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, (float) w / 2, (float) h / 2);
        mView.setTransform(matrix);
    }
}
