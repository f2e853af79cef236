/*
 * Shows a silent, low-bitrate first frame of a short video in a TextureView without starting
 * playback. prepare asks the controller to build a media source asynchronously and loads it into a
 * lazily created ExoPlayer. A generation counter discards results from superseded prepare calls
 * and from calls made before release. The first rendered frame is reported once per video through
 * Listener, and hasFrame reports it afterwards. A texture matrix crops or fits the video, centred
 * or anchored to the top, and is recomputed on layout and size changes.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.graphics.Matrix;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.smartyoutubetv2.common.misc.NetPath;

public final class ShortsPeekPlayer {
    /**
     * Cap of 1,500,000 bits per second passed to the track selector as the maximum video bitrate.
     */
    private static final int MAX_VIDEO_BITRATE = 1500000;

    public interface Listener { void onPeekFrame(String videoId); }

    private final Context mContext;
    private final TextureView mView;
    private final Listener mListener;
    private ExoPlayer mPlayer;
    /**
     * Bumped by prepare and release; async callbacks compare their captured value against it.
     */
    private int mGeneration;
    private String mVideoId;
    private boolean mHasFrame;
    private boolean mCrop = true;
    private boolean mTop;
    private int mVideoW;
    private int mVideoH;

    public ShortsPeekPlayer(Context context, TextureView view, Listener listener) {
        mContext = context.getApplicationContext();
        mView = view;
        mListener = listener;
        // The transform depends on the view size, so it has to be recomputed after every layout.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> applyTransform());
    }

    public void prepare(MediaItemFormatInfo info, Media3PlayerController controller) {
        String videoId = info.getVideoId();
        // A repeated request for the current video is ignored, so a preview already loading or
        // shown is not restarted.
        if (videoId == null || videoId.equals(mVideoId))
            return;
        int generation = ++mGeneration;
        mVideoId = videoId;
        mHasFrame = false;
        // The previous video's source is dropped, so none of its frames are taken for this one.
        if (mPlayer != null) mPlayer.stop();
        controller.buildSourceAsync(info, source -> {
            // A newer prepare or a release in the meantime makes the generation differ, and the
            // stale source is dropped. A null source leaves mVideoId set, so the same id will not
            // be retried until another video or a release.
            if (generation == mGeneration && source != null) {
                ExoPlayer player = player();
                player.setMediaSource(source);
                player.prepare();
                NetPath.log("shorts-peek prepare video=" + videoId);
            }
        });
    }

    public boolean hasFrame(String videoId) {
        return mHasFrame && videoId != null && videoId.equals(mVideoId);
    }

    public void setCrop(boolean crop, boolean top) {
        if (mCrop == crop && mTop == top) return;
        mCrop = crop;
        mTop = top;
        applyTransform();
    }

    /**
     * Bumping the generation also invalidates any build still pending, and clearing the id lets
     * the same video be prepared again later.
     */
    public void release() {
        mGeneration++;
        mVideoId = null;
        mHasFrame = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private ExoPlayer player() {
        if (mPlayer != null) return mPlayer;
        DefaultTrackSelector selector = new DefaultTrackSelector(mContext);
        selector.setParameters(selector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .setMaxVideoBitrate(MAX_VIDEO_BITRATE));
        // Buffers are kept to 1000 ms minimum and maximum, and 500 ms before playback and after a
        // rebuffer, since only the opening frames are needed.
        mPlayer = new ExoPlayer.Builder(mContext)
                .setTrackSelector(selector)
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(
                        1000, 1000, 500, 500).build())
                .build();
        // Playback is never started; readiness is signalled by onRenderedFirstFrame instead.
        mPlayer.setPlayWhenReady(false);
        mPlayer.setVideoTextureView(mView);
        mPlayer.addListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                // Guarded so the listener fires once per prepared video and never after an error
                // or release cleared the id.
                if (mVideoId != null && !mHasFrame && mPlayer != null
                        && mPlayer.getPlaybackState() != Player.STATE_IDLE) {
                    mHasFrame = true;
                    NetPath.log("shorts-peek frame video=" + mVideoId);
                    mListener.onPeekFrame(mVideoId);
                }
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                // Width is corrected by the pixel aspect ratio. A 720x1280 frame with ratio 1.0
                // gives 720 by 1280.
                mVideoW = Math.round(size.width * size.pixelWidthHeightRatio);
                mVideoH = size.height;
                applyTransform();
            }
            @Override public void onPlayerError(PlaybackException error) {
                NetPath.log("shorts-peek error video=" + mVideoId +
                        " code=" + error.getErrorCodeName());
                // Clearing the id after an error lets the next prepare for that same video try
                // again.
                mVideoId = null;
                mHasFrame = false;
            }
        });
        return mPlayer;
    }

    /**
     * The TextureView stretches content to its bounds, so the matrix rescales each axis from
     * stretched to aspect-correct. For a 1080x1920 view and a 720x720 video, sx is 1.5 and sy is
     * about 2.667. Crop uses 2.667, giving x 1.778 and y 1.0, so the sides overflow. Fit uses 1.5,
     * giving x 1.0 and y 0.5625, so there are bands above and below.
     */
    private void applyTransform() {
        int w = mView.getWidth();
        int h = mView.getHeight();
        // Before layout or the first size report there is nothing to compute; the layout listener
        // and onVideoSizeChanged call this again.
        if (w == 0 || h == 0 || mVideoW == 0 || mVideoH == 0) return;
        float sx = (float)w / mVideoW;
        float sy = (float)h / mVideoH;
        float scale = mCrop ? Math.max(sx, sy) : Math.min(sx, sy);
        Matrix matrix = new Matrix();
        // The pivot is horizontally centred. Its y is 0 when anchoring to the top, so scaling
        // keeps the top edge in place.
        matrix.setScale(scale * mVideoW / w, scale * mVideoH / h,
                w / 2f, mTop ? 0f : h / 2f);
        mView.setTransform(matrix);
    }
}
