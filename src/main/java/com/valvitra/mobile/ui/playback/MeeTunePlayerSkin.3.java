/*
 * Drives the music-style playback skin: a title pop, a short looping canvas clip shown over the
 * album art, a mode where the main player's video takes the art's place, a glint across the seek
 * bar and a best-part pill that seeks to the most replayed stretch. The canvas is a separate view.
 * A pre-draw hook copies the art's size, position, transform and alpha onto it every frame, and
 * mCanvasLevel drives the crossfade between art and clip. startCanvas, startVideoSong, stopCanvas
 * and dropVideo switch the canvas view between its own muted looping player, the main player and
 * hidden. videoAtFoot and placeVideo then pin wide video to the bottom of that view. initCanvas
 * must run before any of them, because it looks up the canvas views they use.
 */
package com.valvitra.mobile.ui.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.player.Media3PlayerCache;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneCanvas;

public final class MeeTunePlayerSkin {

    private final View mRoot;
    private final TextView mTitle;
    private final ImageView mArt;
    private final SeekBar mSeek;
    private final Controls mControls;
    private boolean mBare;
    private boolean mFocus;
    /**
     * Mode 0 is the only mode in which a ready best-part pill is shown straight away.
     */
    private int mMode = 0;

    /**
     * Zero means square art corners, the only case, apart from a video song, in which followArt
     * lets the clip show.
     */
    private float mArtCorner;
    private boolean mArtGlide;
    private float mArtShape = 1.0F;
    private boolean mBestPartReady;
    private String mVideoId;

    // Canvas: a short looping clip crossfading over the art.
    private View mCanvas;
    private PlayerView mCanvasVideo;
    private ExoPlayer mCanvasPlayer;
    private MeeTuneCanvas.Clip mCanvasClip;
    /**
     * Crossfade level from 0 to 1: it scales the canvas alpha and dims the art against it in
     * followArt.
     */
    private float mCanvasLevel;
    private boolean mCanvasNoName;
    // A video song plays the main player's picture in the canvas slot.
    private boolean mVideoSong;

    // Re-places the foot video whenever the canvas video view is laid out again.
    private final View.OnLayoutChangeListener mFootFit =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeVideo();

    // Glint sweeping along the seek bar.
    private ValueAnimator mSweep;

    /**
     * Pivots on the left edge and the vertical centre, so the title grows or shrinks from where
     * its text starts. It goes to 108% when the loader arrived and 94% otherwise over 140ms, then
     * springs back to 100% with an overshoot over 420ms. Cancelling first keeps a second pop from
     * stacking on one still running.
     */
    private void popTitle(boolean loaderArrived) {
        mTitle.setPivotX(0);
        mTitle.setPivotY(mTitle.getHeight() / 2f);
        float dip = loaderArrived ? 1.08f : 0.94f;
        mTitle.animate().cancel();
        mTitle.animate().scaleX(dip).scaleY(dip).setDuration(140)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> mTitle.animate().scaleX(1f).scaleY(1f)
                        .setDuration(420).setInterpolator(new OvershootInterpolator(2.6f)).start())
                .start();
    }

    private void initCanvas() {
        mCanvas = mRoot.findViewById(R.id.meetune_player_canvas);
        mCanvasVideo = mRoot.findViewById(R.id.meetune_player_canvas_video);
        // The clip shares the art's outline.
        mCanvas.setOutlineProvider(mArt.getOutlineProvider());
        mCanvas.setClipToOutline(true);
        // Track the art's transform every frame: the clip is a separate view, so it can't
        // ride the art's transform automatically.
        mArt.getViewTreeObserver().addOnPreDrawListener(() -> {
            followArt();
            return true;
        });
        mCanvas.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {}
            // Releasing on detach frees the decoder, and nulling the field makes the next
            // startCanvas build a fresh player.
            public void onViewDetachedFromWindow(View v) {
                if (mCanvasPlayer != null) {
                    mCanvasVideo.setPlayer(null);
                    mCanvasPlayer.release();
                    mCanvasPlayer = null;
                }
            }
        });
    }

    /**
     * Does nothing while the canvas is hidden. Otherwise it mirrors the art's size, position,
     * transform and alpha. For example, at level 0.4 on visible square art with alpha 1, the
     * canvas alpha is 0.4 and the art's image alpha is round(255 × 0.6) = 153.
     */
    private void followArt() {
        if (mCanvas.getVisibility() != View.VISIBLE) {
            return;
        }
        var lp = mCanvas.getLayoutParams();
        // Layout params are written only when the size really changed, since each write asks for a
        // new layout pass.
        if (lp.width != mArt.getWidth() || lp.height != mArt.getHeight()) {
            lp.width = mArt.getWidth();
            lp.height = mArt.getHeight();
            mCanvas.setLayoutParams(lp);
        }
        // Layout position plus translation, because the canvas sits at the origin and is placed
        // purely by translation.
        mCanvas.setTranslationX(mArt.getLeft() + mArt.getTranslationX());
        mCanvas.setTranslationY(mArt.getTop() + mArt.getTranslationY());
        mCanvas.setPivotX(mArt.getPivotX());
        mCanvas.setPivotY(mArt.getPivotY());
        mCanvas.setScaleX(mArt.getScaleX());
        mCanvas.setScaleY(mArt.getScaleY());
        mCanvas.setRotation(mArt.getRotation());
        mCanvas.setRotationY(mArt.getRotationY());
        mCanvas.setCameraDistance(mArt.getCameraDistance());
        // The clip only shows over visible art with square corners, or while a video song plays.
        boolean onCard = (mArtCorner == 0 || mVideoSong) && mArt.getVisibility() == View.VISIBLE;
        mCanvas.setAlpha(onCard ? mCanvasLevel * mArt.getAlpha() : 0f);
        // Across the crossfade the art dims as the clip fades in.
        if (!mVideoSong) {
            // During a video song this is left alone, because startVideoSong already set the art
            // to 0 and the video replaces it.
            mArt.setImageAlpha(onCard ? Math.round(255f * (1f - mCanvasLevel)) : 255);
        }
    }

    private void startCanvas(MeeTuneCanvas.Clip clip) {
        mCanvasClip = clip;
        // When motion is not allowed, the clip is still recorded, so canvasIsLoop reports it, but
        // nothing plays.
        if (!MeeTuneCanvas.mayMove(mRoot.getContext())) {
            return;
        }
        // The player is built once and reused across clips; stopCanvas only stops it.
        if (mCanvasPlayer == null) {
            var ctx = mRoot.getContext().getApplicationContext();
            DataSource.Factory source = new DefaultHttpDataSource.Factory();
            var cache = Media3PlayerCache.get(ctx);
            // With a cache, reads go through it, and a cache read error falls back to the network
            // instead of failing.
            if (cache != null) {
                source = new CacheDataSource.Factory().setCache(cache)
                        .setUpstreamDataSourceFactory(source)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
            }
            mCanvasPlayer = new ExoPlayer.Builder(ctx)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(ctx, source)))
                    .build();
            // Muted and with audio tracks disabled, so the clip never competes with the main
            // player's sound.
            mCanvasPlayer.setVolume(0);
            mCanvasPlayer.setTrackSelectionParameters(mCanvasPlayer.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
            mCanvasPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            mCanvasPlayer.addListener(new Player.Listener() {
                public void onRenderedFirstFrame() {
                    // The fade from the current level to 1 starts only once a real frame exists,
                    // so the canvas never fades in over a blank surface.
                    fadeCanvas(1f, 500);
                }
                public void onVideoSizeChanged(VideoSize size) {
                    if (!mVideoSong) {
                        canvasShape();
                    }
                }
                public void onPlayerError(PlaybackException error) {
                    stopCanvas();
                }
            });
            mCanvasVideo.setPlayer(mCanvasPlayer);
        }
        // A clip with an end point plays only that stretch of the source.
        var mediaItem = new MediaItem.Builder().setUri(clip.uri);
        // Without an end point, startMs is ignored and the whole source loops.
        if (clip.endMs > 0) {
            mediaItem.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(clip.startMs).setEndPositionMs(clip.endMs).build());
        }
        mCanvasPlayer.setMediaItem(mediaItem.build());
        mCanvasPlayer.prepare();
        // Follows the main controls, so a paused song starts with a paused clip.
        mCanvasPlayer.setPlayWhenReady(mControls.playing());
        // Shaped again once the video size is known.
        canvasShape();
        // Made visible at the current level, which is 0 after stopCanvas, so it stays transparent
        // until the first frame fades it in.
        mCanvas.setVisibility(View.VISIBLE);
        fitArt();
        followArt();
    }

    /**
     * Does nothing without a main player. stopCanvas runs while mVideoSong is still false, so its
     * reset of resize mode, foot position and art alpha applies before the flag flips.
     */
    private void startVideoSong() {
        var p = mControls.player();
        if (p == null) {
            return;
        }
        stopCanvas();
        mVideoSong = true;
        mCanvasVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        mCanvasVideo.setPlayer(p);
        fitVideo(p);
        // Once the first frame is up, the loading flag clears and the video is fitted again.
        p.addListener(new Player.Listener() {
            public void onRenderedFirstFrame() {
                // This clears the shared loading flag on the first frame and also on error, so it
                // can't stay set.
                MeeTune.sVideoSongLoading = false;
                fitVideo(p);
                p.removeListener(this);
            }
            public void onPlayerError(PlaybackException error) {
                MeeTune.sVideoSongLoading = false;
                p.removeListener(this);
            }
        });
        // The picture replaces the art outright: the art is hidden and the canvas shows at full
        // level at once, with no fade.
        mArt.setImageAlpha(0);
        mCanvasLevel = 1f;
        mCanvas.setVisibility(View.VISIBLE);
        mArtShape = 1f;
        fitArt();
        followArt();
    }

    /** Sets the content frame's aspect ratio from the video size, including the pixel aspect. */
    private void fitVideo(ExoPlayer p) {
        var size = p.getVideoSize();
        var content = (AspectRatioFrameLayout)
                mCanvasVideo.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        if (content != null && size.width > 0 && size.height > 0) {
            // Width times pixel aspect over height: for example 1920×1080 with square pixels gives
            // 1.78, so anamorphic video keeps its true shape.
            content.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height);
        }
        videoAtFoot(true);
    }

    /**
     * Foot means the content frame sits bottom-centre with 16dp rounded corners and is lifted by
     * placeVideo. Otherwise it is centred, unrounded and untranslated. It returns quietly if the
     * frame isn't in a FrameLayout.
     */
    private void videoAtFoot(boolean foot) {
        var content = mCanvasVideo.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        if (!(content != null && content.getLayoutParams()
                instanceof FrameLayout.LayoutParams lp)) {
            return;
        }
        int gravity = foot ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        // Removing first means the layout listener is never registered twice, however often this
        // runs.
        mCanvasVideo.removeOnLayoutChangeListener(mFootFit);
        if (foot) {
            mCanvasVideo.addOnLayoutChangeListener(mFootFit);
        } else {
            content.setTranslationY(0f);
        }
        // The outline provider is installed only once; afterwards only clipping is switched.
        if (foot && !content.getClipToOutline()) {
            // Rounded corners of 16dp on the foot video.
            float r = 16f * mRoot.getResources().getDisplayMetrics().density;
            content.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
                }
            });
        }
        // Rounding only at the foot.
        content.setClipToOutline(foot);
        // Layout params are written only on a gravity change, which avoids needless layouts.
        if (lp.gravity != gravity) {
            lp.gravity = gravity;
            content.setLayoutParams(lp);
        }
        // Posted, so the frame has been laid out with its new gravity before its position is
        // measured.
        content.post(this::placeVideo);
    }

    /** Lifts the foot video so its bottom sits 44dp above the title row in window coordinates,
     *  clamped to the video view's free height; applied only while the canvas is at rest. */
    private void placeVideo() {
        var content = mCanvasVideo.findViewById(androidx.media3.ui.R.id.exo_content_frame);
        var row = mRoot.findViewById(R.id.meetune_player_title_row);
        // Skipped unless a video song has a measured frame and the canvas is untransformed; a
        // moving or scaled canvas would give wrong window positions.
        if (!mVideoSong || content == null || row == null || content.getHeight() == 0
                || mCanvas.getTranslationY() != 0f || mCanvas.getScaleY() != 1f) {
            return;
        }
        var fl = new int[2];
        var tl = new int[2];
        content.getLocationInWindow(fl);
        row.getLocationInWindow(tl);
        float density = mRoot.getResources().getDisplayMetrics().density;
        // The frame's current translation is subtracted, so the bottom is measured at rest and
        // repeated calls don't add up.
        float bottom = fl[1] - content.getTranslationY() + content.getHeight();
        // A lift is never positive. With density 3, the row top at 1500 and the bottom at 1400,
        // lift = min(0, 1500 − 132 − 1400) = −32; a bottom already clear of the row gets 0.
        float lift = Math.min(0f, tl[1] - 44 * density - bottom);
        // Never lift the content past the top of the video view.
        float floor = -(mCanvasVideo.getHeight() - content.getHeight());
        content.setTranslationY(Math.max(floor, lift));
    }

    /** Reattaches the main player to the canvas video view while a video song plays. */
    void regrabVideo() {
        // Clearing first makes the second setPlayer a change rather than the same player again, so
        // the view attaches the surface anew.
        if (mVideoSong) {
            var p = mControls.player();
            if (p != null) {
                mCanvasVideo.setPlayer(null);
                mCanvasVideo.setPlayer(p);
                fitVideo(p);
            }
        }
    }

    /** Re-grabs the video when the TextureView has lost its surface texture listener. */
    private void holdVideo() {
        // Only a TextureView with no surface listener is treated as detached from the player.
        var surface = mCanvasVideo.getVideoSurfaceView();
        if (surface instanceof TextureView tv
                && tv.getSurfaceTextureListener() == null) {
            regrabVideo();
        }
    }

    /**
     * Last frame passed to the backdrop, kept so that an identical next grab can be skipped.
     */
    private Bitmap mLastAmbientFrame;

    /** Feeds a small frame grab of the playing video to the ambient backdrop (TextureView only). */
    private void videoAmbient(int soon) {
        // Bails out when ambient is switched off or the surface isn't a ready TextureView, since
        // only a TextureView can hand back a bitmap.
        if (!MeeTune.ambient(mRoot.getContext())) {
            return;
        }
        var surface = mCanvasVideo.getVideoSurfaceView();
        if (!(surface instanceof TextureView tv) || !tv.isAvailable()) {
            return;
        }
        // A 64×36 grab keeps the per-call cost small and matches a 16:9 picture.
        var frame = tv.getBitmap(64, 36);
        if (frame != null) {
            // An unchanged frame (e.g. while paused) is skipped.
            if (mLastAmbientFrame != null && frame.sameAs(mLastAmbientFrame)) {
                frame.recycle();
                return;
            }
            if (mLastAmbientFrame != null) {
                mLastAmbientFrame.recycle();
            }
            mLastAmbientFrame = frame;
            ambient(new BitmapDrawable(mRoot.getResources(), frame), soon);
        }
    }

    /** Ends the video song: the canvas player returns to the view and the art comes back. */
    void dropVideo() {
        if (!mVideoSong) {
            return;
        }
        mVideoSong = false;
        // The canvas view goes back to its own player, with the zoom resize mode used for clips.
        mCanvasVideo.setPlayer(mCanvasPlayer);
        mCanvasVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        videoAtFoot(false);
        mArt.setImageAlpha(255);
        // Back to the art's own aspect ratio.
        var art = mArt.getDrawable();
        if (art != null && art.getIntrinsicWidth() > 0 && art.getIntrinsicHeight() > 0) {
            // Height over width, capped at 1: 1000×500 art gives 0.5, while square or taller art
            // gives 1.
            mArtShape = Math.min(1f, (float) art.getIntrinsicHeight() / art.getIntrinsicWidth());
            fitArt();
        }
        mControls.videoBack();
        stopCanvas();
    }

    /** Turns the white glint sweeping along the seek bar on or off. */
    private void sweep(boolean on) {
        // On while already on, or off while already off, does nothing, so callers may call this
        // repeatedly.
        if (on == (mSweep != null)) {
            return;
        }
        if (!on) {
            mSweep.cancel();
            mSweep = null;
            mSeek.getOverlay().clear();
            return;
        }
        // A white horizontal glint, transparent at both ends.
        float density = mSeek.getResources().getDisplayMetrics().density;
        var glint = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ 0x00FFFFFF, 0x66FFFFFF, 0xE6FFFFFF, 0x66FFFFFF, 0x00FFFFFF });
        // The glint is clipped to a rounded band along the track.
        var band = new Path();
        var trim = new Drawable() {
            @Override
            public void draw(Canvas c) {
                c.save();
                c.clipPath(band);
                glint.draw(c);
                c.restore();
            }
            @Override
            public void setAlpha(int a) {}
            @Override
            public void setColorFilter(ColorFilter f) {}
            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        mSeek.getOverlay().add(trim);
        // 1.3 seconds per pass, then reversing for ever, so the glint runs back and forth until it
        // is switched off.
        mSweep = ValueAnimator.ofFloat(0f, 1f).setDuration(1300);
        mSweep.setRepeatCount(ValueAnimator.INFINITE);
        // Back and forth.
        mSweep.setRepeatMode(ValueAnimator.REVERSE);
        mSweep.setInterpolator(new AccelerateDecelerateInterpolator());
        mSweep.addUpdateListener(a -> {
            int w = mSeek.getWidth();
            // The glint is two fifths of the track width and at least 1px. At width 500 it is 200
            // wide, and x runs from −200 to 500, so it enters and leaves fully off the track.
            int searchlight = Math.max(1, w * 2 / 5);
            int thick = Math.round(8 * density);
            // At density 2 the band is 16px thick; on a 48px-high bar it starts at y = 16.
            int y = (mSeek.getHeight() - thick) / 2;
            int x = Math.round(-searchlight + (w + searchlight) * (float) a.getAnimatedValue());
            band.reset();
            // An 8dp band centred vertically, with fully rounded ends.
            band.addRoundRect(0, y, w, y + thick, thick / 2f, thick / 2f, Path.Direction.CW);
            trim.setBounds(0, y, w, y + thick);
            glint.setBounds(x, y, x + searchlight, y + thick);
            trim.invalidateSelf();
        });
        mSweep.start();
    }

    /**
     * Fetches the most replayed part of the video and, once it lands for the current video, shows a
     * pill that seeks there and starts playback.
     */
    private void loadBestPart(String videoId) {
        var pill = mRoot.findViewById(R.id.meetune_player_best_part);
        // The pill is hidden and unarmed first, so nothing from the previous video stays clickable
        // while the fetch runs.
        mBestPartReady = false;
        pill.setVisibility(pillAway());
        if (!MeeTune.bestPart(mRoot.getContext())) {
            return;
        }
        MostReplayed.fetch(videoId, part -> mRoot.post(() -> {
            // No part, or another video is playing by now: nothing to show.
            if (part == null || !videoId.equals(mVideoId)) return;
            mBestPartReady = true;
            // In other modes the ready flag is kept, but the pill stays hidden.
            if (mMode == 0) {
                pill.setVisibility(View.VISIBLE);
                blurIn(pill);
            }
            pill.setOnClickListener(p -> {
                long duration = mControls.duration();
                // No duration yet, no seek.
                if (duration <= 0) {
                    return;
                }
                Haptics.click(p);
                mControls.seek(MeeTuneCanvas.partStart(part, duration, 0));
                if (!mControls.playing()) {
                    mControls.playPause();
                }
                // Disarmed at once, so a second tap during the fade is not treated as still ready.
                mBestPartReady = false;
                // Fades out, then takes its off-stage visibility.
                p.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                    p.setVisibility(pillAway());
                    p.setAlpha(1f);
                }).start();
            });
        }));
    }

    /** Reveals the pill: it fades in, grows to full size and, where supported, un-blurs. */
    private static void blurIn(View v) {
        v.animate().cancel();
        // The running reveal is kept in a view tag, so a new reveal can cancel it.
        Object previous = v.getTag(R.id.meetune_player_best_part);
        if (previous instanceof Animator running) {
            running.cancel();
        }
        float maxBlur = 18f * v.getResources().getDisplayMetrics().density;
        // Blur needs RenderEffect, available from Android 12 (API 31); older devices get only fade
        // and scale.
        boolean blurred = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        var a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(720);
        a.setInterpolator(Motion.EMPHASIZED_DECELERATE);
        a.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            // Opacity reaches 1 at t = 0.625, ahead of the scale and blur.
            v.setAlpha(Math.min(1f, t * 1.6f)); // fully opaque before the end
            float scale = 0.9f + 0.1f * t; // grows from 90% to full size
            v.setScaleX(scale);
            v.setScaleY(scale);
            if (blurred) {
                // At density 3 the blur starts at 54px; below half a pixel it is removed rather
                // than applied.
                float blur = (1f - t) * maxBlur;
                v.setRenderEffect(blur < 0.5f ? null
                        : RenderEffect.createBlurEffect(
                                blur, blur, Shader.TileMode.DECAL));
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator done) {
                // Finalize both — a cancelled reveal must never leave the pill faded or blurred.
                v.setAlpha(1f);
                v.setScaleX(1f);
                v.setScaleY(1f);
                if (blurred) {
                    v.setRenderEffect(null);
                }
            }
        });
        v.setTag(R.id.meetune_player_best_part, a);
        v.setAlpha(0f);
        a.start();
    }

    /** The pill's visibility while it is not shown: it keeps its space only in the bare build, or
     *  when focused in mode 0, and only with the best part feature on. */
    private int pillAway() {
        // INVISIBLE keeps the pill's layout space and GONE frees it. && binds tighter, so this
        // reads (bare, or focused in mode 0) and the feature is on.
        return (mBare || mFocus && mMode == 0) && MeeTune.bestPart(mRoot.getContext())
                ? View.INVISIBLE : View.GONE;
    }

    /** True when the current canvas clip has an end point, i.e. plays a clipped loop. */
    boolean canvasIsLoop() {
        return mCanvasClip != null && mCanvasClip.endMs > 0;
    }

    /** Drops the old canvas and looks up the one for the given video. */
    void reloadCanvas(Video video) {
        stopCanvas();
        // stopCanvas runs first so the old clip is gone before the lookup. The lookup's result is
        // used only if the video is still current and neither the video nor the controls are live.
        mCanvasNoName = video.getTitle() == null;
        String videoId = video.videoId;
        MeeTuneCanvas.find(mRoot.getContext(), video, clip -> {
            if (clip != null && videoId.equals(mVideoId) && !video.isLive && !mControls.live()) {
                startCanvas(clip);
            }
        });
    }

    /** Whether the canvas player's video is taller than wide. */
    private boolean canvasTall() {
        // With no clip or no player this is false, so video songs and a stopped canvas count as
        // not tall.
        if (mCanvasClip == null || mCanvasPlayer == null) {
            return false;
        }
        var size = mCanvasPlayer.getVideoSize();
        return size.height > size.width;
    }

    private void canvasShape() {
        // A tall clip fills the frame centred with zoom; a wide one fits whole and sits at the
        // foot.
        boolean tall = canvasTall();
        mCanvasVideo.setResizeMode(tall
                ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        videoAtFoot(!tall);
        mArtGlide = true;
        fitArt();
    }

    /**
     * The player is stopped, not released, for reuse. The level drops to 0 at once, with no fade.
     * The view reset is skipped during a video song, because it is showing the main player's
     * picture.
     */
    private void stopCanvas() {
        mCanvasClip = null;
        if (mCanvasPlayer != null) {
            mCanvasPlayer.stop();
        }
        mCanvasLevel = 0;
        mCanvas.setAlpha(0f);
        mCanvas.setVisibility(View.GONE);
        if (!mVideoSong) {
            mCanvasVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            videoAtFoot(false);
            mArt.setImageAlpha(255);
        }
        mArtGlide = true;
        fitArt();
    }

    private void fadeCanvas(float target, long duration) {
        // Starts from the current level, so a fade that begins part way doesn't jump; each step
        // re-applies the alpha through followArt.
        var a = ValueAnimator.ofFloat(mCanvasLevel, target).setDuration(duration);
        a.addUpdateListener(anim -> {
            mCanvasLevel = (float) anim.getAnimatedValue();
            followArt();
        });
        a.start();
    }

}
