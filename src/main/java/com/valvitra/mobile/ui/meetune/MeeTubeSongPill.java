/*
 * Keeps a floating, draggable control for the loaded music video on top of whichever activity
 * MiniPlayerBridge reports as mini host, except MeeTuneActivity. The static show, hide and quiet
 * methods share sOn, sOverlay and the remembered position sX/sY. show builds or reuses one
 * full-size Overlay in the activity's content view and refreshes it. The Overlay follows the
 * ExoPlayer through a listener and a 250 ms poll to update the icon, art and progress ring. Its
 * inner Pill turns touches into taps or drags; a drag draws an edge wash, and release either
 * springs back or throws the pill off screen and pauses playback.
 */
package com.valvitra.mobile.ui.meetune;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.GlassDrawable;
import com.valvitra.mobile.ui.common.GlassSource;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.common.ThemeMode;
import com.valvitra.mobile.ui.playback.MeeTunePlayerSkin;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;

import java.util.Objects;

/**
 * While a song is loaded and another activity is in front, this puts a small
 * drag-anywhere pill on that screen. Tap opens the player; dragging it to any
 * screen edge dismisses it AND pauses the music.
 *
 * <p>The pill never shows inside the meetune player's own activity. Once
 * shown it stays ({@code sOn}) while the music is paused, until it is hidden
 * or dismissed.
 */
public final class MeeTubeSongPill {
    /** Set while the pill is shown, so it stays up after the music is paused. */
    private static boolean sOn;

    /**
     * The single live overlay, or null. It is cleared by hide() and by the overlay itself when it
     * leaves its window.
     */
    private static Overlay sOverlay;
    /** Last position of the pill, so it comes back where it was left. */
    private static float sX = Float.NaN;
    /**
     * A NaN sX means no position is known yet, so the first layout picks a default. Both are
     * static, so the spot carries over to overlays built for later activities; only a spring-back
     * release writes them.
     */
    private static float sY;

    private MeeTubeSongPill() {
    }

    /** Shows or updates the pill while music plays behind another activity; hides it otherwise. */
    public static boolean show() {
        // All three are read fresh on every call, so a new host activity or track is picked up the
        // next time show() runs.
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        Video video = MiniPlayerBridge.getVideo();
        MiniPlayerBridge.MiniHost host = MiniPlayerBridge.getMiniHost();
        // Needs a music video, a host activity other than the player's own,
        // and either an already shown pill or playback that wants to run.
        if (player == null || video == null || !MeeTune.isMusic(video)
                || !(host instanceof Activity) || host instanceof MeeTuneActivity
                || !(sOn || player.getPlayWhenReady())) {
            // hide() clears sOn, so after a rejection the pill only comes back once playWhenReady
            // is true again; a paused song alone will not restore it.
            hide();
            return false;
        }
        // From here on a pause no longer hides the pill, because the sOn branch of the check above
        // keeps passing.
        sOn = true;
        Activity activity = (Activity) host;

        // A new overlay is built when none exists, when the host is a different activity, or when
        // the old one has lost its parent. The old one is detached first so its listener and tick
        // stop.
        if (sOverlay == null || sOverlay.mActivity != activity || sOverlay.getParent() == null) {
            if (sOverlay != null) sOverlay.detach();
            sOverlay = new Overlay(activity, player);
            ((ViewGroup) activity.findViewById(android.R.id.content))
                    .addView(sOverlay, new FrameLayout.LayoutParams(-1, -1));
        }
        // Runs every time, so repeated show() calls on the same activity only update icon, title
        // and art.
        sOverlay.refresh();
        return true;
    }

    /** Removes the pill. */
    public static void hide() {
        sOn = false;
        // detach() removes the view, which triggers onDetachedFromWindow and may already null
        // sOverlay; the next line also covers an overlay that was never attached.
        if (sOverlay != null) sOverlay.detach();
        sOverlay = null;
    }

    /** Pauses the music the pill stands for, if it is playing. */
    public static void quiet() {
        // Unlike show(), the host activity is not checked. This does nothing once the pill is
        // hidden, because sOn is then false.
        Video video = MiniPlayerBridge.getVideo();
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        if (sOn && player != null && video != null && MeeTune.isMusic(video)
                && player.getPlayWhenReady()) {
            player.pause();
        }
    }

    // MARK: - Overlay

    private static final class Overlay extends FrameLayout {
        /**
         * Compared by identity in show() to decide whether this overlay can be reused.
         */
        final Activity mActivity;
        private final ExoPlayer mPlayer;
        private final Pill mPill;
        private final MeeTuneMiniPill.ProgressRing mRing;
        private final ImageView mPlay;
        private final ImageView mArt;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDp;

        /**
         * Last artwork URL handed to Glide, so the same art is not reloaded on every player event.
         */
        private String mArtUrl;
        /**
         * The drawable whose accent last colored the ring; the identity check keeps the accent
         * from being recomputed for the same image.
         */
        private Drawable mRingArt;
        /**
         * Boxed so that null means no icon has been set yet, which forces the first refresh to set
         * one.
         */
        private Boolean mShownPlaying;
        // Edge wash state, written while dragging: which edge, how far
        // (0→1 over the reveal band), and whether past the dismiss threshold.
        private static final int LEFT = 0, TOP = 1, RIGHT = 2, BOTTOM = 3;
        /**
         * -1 means no edge is within the band; onDraw then returns at once and draws nothing.
         */
        private int mEdge = -1;
        private float mNear;
        private boolean mArmed;

        Overlay(Activity activity, ExoPlayer player) {
            super(activity);
            mActivity = activity;
            mPlayer = player;
            // Pixel density used by dp(); at a density of 2.75, dp(4) = round(11.0) = 11 px.
            mDp = activity.getResources().getDisplayMetrics().density;
            // Without setWillNotDraw(false) the FrameLayout would skip onDraw and the wash and
            // badge would never appear. No clipping lets the dragged pill stay visible partly past
            // the overlay's bounds.
            setWillNotDraw(false);
            setClipChildren(false);

            mPill = new Pill();
            mPill.setOrientation(LinearLayout.HORIZONTAL);
            mPill.setGravity(Gravity.CENTER_VERTICAL);
            mPill.setPadding(dp(4), dp(4), dp(6), dp(4));
            mPill.setElevation(dp(8));
            mPill.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // A corner radius of half the height gives fully round ends, and the elevation
                    // shadow follows this outline.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() / 2f);
                }
            });
            // The glass background gets the first GlassSource found depth-first in the activity's
            // content tree, or null if there is none.
            GlassDrawable.applyPage(mPill, findSource(activity.findViewById(android.R.id.content)), 0);
            mPill.setClickable(true);
            // The art view has no listener of its own, so a tap on the art also lands here and
            // opens the player.
            mPill.setOnClickListener(view -> {
                Haptics.click(view);
                MeeTune.open(mActivity);
            });

            mRing = new MeeTuneMiniPill.ProgressRing((int) mDp, GlassDrawable.pageInk(activity));
            mPlay = new ImageView(activity);
            mPlay.setBackground(mRing);
            mPlay.setPadding(dp(13), dp(13), dp(13), dp(13));
            mPlay.setColorFilter(GlassDrawable.pageInk(activity));
            mPlay.setContentDescription(activity.getString(R.string.meetune_play_pause));
            mPlay.setOnClickListener(view -> {
                Haptics.click(view);
                // The pulse gets the state about to be set, read before the toggle below flips it.
                mRing.pulse(!mPlayer.getPlayWhenReady());
                // Flipping playWhenReady produces a player event, and mListener's refresh then
                // swaps the icon.
                mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
            });
            mPill.addView(mPlay, new LinearLayout.LayoutParams(dp(48), dp(48)));

            mArt = new ImageView(activity);
            mArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mArt.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            mArt.setClipToOutline(true);
            // A faint, theme-dependent tint stays visible inside the circle until the art arrives.
            mArt.setBackgroundColor(ThemeMode.isLight(activity) ? 0x14000000 : 0x1FFFFFFF);
            LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(dp(44), dp(44));
            artParams.setMarginStart(dp(16));
            mPill.addView(mArt, artParams);

            addView(mPill, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // INVISIBLE rather than GONE, so the pill is still measured and has a size when
            // onLayout first places it and fades it in.
            mPill.setVisibility(INVISIBLE); // first layout pass appears it in place

            // Both registrations are undone in detach() and in onDetachedFromWindow(); mTick keeps
            // rescheduling itself until then.
            mPlayer.addListener(mListener);
            post(mTick);
        }

        @Override
        protected void onDetachedFromWindow() {
            mPlayer.removeListener(mListener);
            removeCallbacks(mTick);
            // sOn is left as it is, so the next show() builds a fresh overlay for the host.
            if (sOverlay == this) sOverlay = null;
            super.onDetachedFromWindow();
        }

        void detach() {
            mPlayer.removeListener(mListener);
            removeCallbacks(mTick);
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }

        /**
         * onEvents fires once per batch of player events, so any play-state or media change ends
         * in a refresh.
         */
        private final Player.Listener mListener = new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                refresh();
            }
        };

        void refresh() {
            Video video = MiniPlayerBridge.getVideo();
            if (video == null || !MeeTune.isMusic(video)) {
                // Only the current overlay may call hide(); a stale one just returns.
                if (sOverlay == this) hide();
                return;
            }
            boolean playing = mPlayer.getPlayWhenReady();
            // Comparing with the last shown state avoids resetting the image resource on every
            // event.
            if (mShownPlaying == null || mShownPlaying != playing) {
                mPlay.setImageResource(playing ? R.drawable.ic_meetune_pause : R.drawable.ic_meetune_play);
                mShownPlaying = playing;
            }
            mPill.setContentDescription(video.title);

            String art = MeeTune.art(video);
            if (!Objects.equals(art, mArtUrl)) {
                mArtUrl = art;
                // Glide loads asynchronously, so the new art is usually not on screen yet; a later
                // refresh picks up its accent once the drawable is set.
                Glide.with(mArt).load(art).into(mArt);
            }
            Drawable drawable = mArt.getDrawable();
            // Requiring a positive intrinsic width skips drawables that have no real image size.
            if (drawable != null && drawable != mRingArt && drawable.getIntrinsicWidth() > 0) {
                mRingArt = drawable;
                int color = MeeTunePlayerSkin.accent(drawable);
                // One particular accent value is passed to the ring as 0 instead.
                mRing.setColor(color == -855310 ? 0 : color);
            }
        }

        private final Runnable mTick = new Runnable() {
            @Override
            public void run() {
                long duration = mPlayer.getDuration();
                // A live item shows a full ring. Otherwise position over duration is used, e.g.
                // 30000 / 120000 = 0.25; an unknown or zero duration gives 0.
                mRing.setLevel(mPlayer.isCurrentMediaItemLive() ? 1f
                        : (duration > 0 ? (float) mPlayer.getCurrentPosition() / duration : 0f),
                        mPlayer.isPlaying());
                // Reschedules itself every 250 ms until removeCallbacks in detach() or
                // onDetachedFromWindow() stops it.
                postDelayed(this, 250);
            }
        };

        // Places the pill where it was left; on first appearance it fades and
        // scales in.
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Skipped before sizes exist and while the pill is pressed or dragged, so a relayout
            // mid-gesture cannot snap it back.
            if (mPill.getWidth() == 0 || getWidth() == 0 || mPill.isPressed() || mPill.mDragging) return;
            if (Float.isNaN(sX)) {
                // The default spot is right-aligned with a dp(16) margin, dp(140) above the bottom
                // system bar.
                sX = getWidth() - mPill.getWidth() - dp(16);
                Insets bars = insets();
                sY = getHeight() - mPill.getHeight() - bars.bottom - dp(140);
            }
            // Clamping on every layout pulls the saved spot back on screen, for example after a
            // rotation, without changing sX/sY.
            float[] clamped = clamp(sX, sY);
            mPill.setTranslationX(clamped[0]);
            mPill.setTranslationY(clamped[1]);
            // Only the first visible layout animates; later layouts just reposition.
            if (mPill.getVisibility() != VISIBLE) {
                mPill.setVisibility(VISIBLE);
                mPill.setAlpha(0f);
                mPill.setScaleX(0.8f);
                mPill.setScaleY(0.8f);
                mPill.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setDuration(250)
                        .setInterpolator(Motion.EMPHASIZED_DECELERATE)
                        .start();
            }
        }

        private Insets insets() {
            WindowInsets raw = getRootWindowInsets();
            // Before the view is attached there are no insets, so bars count as zero.
            if (raw == null) return Insets.NONE;
            return WindowInsetsCompat.toWindowInsetsCompat(raw)
                    .getInsets(WindowInsetsCompat.Type.systemBars());
        }

        /** Keep the pill fully on screen, clear of the system bars. */
        private float[] clamp(float x, float y) {
            // E.g. width 1080, pill width 200, no right bar and density 3 (pad 24): maxX = 1080 −
            // 0 − 24 − 200 = 856.
            Insets bars = insets();
            float pad = dp(8);
            float minX = bars.left + pad;
            float maxX = getWidth() - bars.right - pad - mPill.getWidth();
            float minY = bars.top + pad;
            float maxY = getHeight() - bars.bottom - pad - mPill.getHeight();
            // If the space is smaller than the pill, min exceeds max and Math.max makes the min
            // bound win.
            return new float[]{Math.max(minX, Math.min(x, maxX)), Math.max(minY, Math.min(y, maxY))};
        }

        /** Gaps to the left, top, right and bottom edges for a translation. */
        private float[] gaps(float x, float y) {
            // A gap goes negative once the pill passes that edge.
            return new float[]{x, y, getWidth() - x - mPill.getWidth(),
                    getHeight() - y - mPill.getHeight()};
        }

        /**
         * Tracks the nearest edge for the wash and dismiss badge, and whether
         * the drag has gone past the dismiss threshold.
         */
        private void aim(float x, float y) {
            float[] d = gaps(x, y);
            int edge = LEFT;
            // Ties keep the lower index, so LEFT wins over TOP, TOP over RIGHT, and so on.
            for (int i = 1; i < 4; i++) if (d[i] < d[edge]) edge = i;
            float band = dp(64);
            // Even indices (LEFT, RIGHT) measure against width, odd ones against height; a 240 px
            // wide pill arms at the left once its gap is below −80.
            boolean armed = d[edge] < -(edge % 2 == 0
                    ? mPill.getWidth() : mPill.getHeight()) / 3f;
            // The haptic fires only when the armed state changes, not on every move.
            if (armed != mArmed) Haptics.threshold(mPill, armed);
            mArmed = armed;
            // With band 192 px (density 3), a gap of 96 gives mNear = 1 − 96/192 = 0.5; gaps of
            // 192 or more clear the edge.
            mEdge = d[edge] < band ? edge : -1;
            mNear = mEdge < 0 ? 0 : Math.min(1f, 1f - d[edge] / band);
            // The pill fades while a release would dismiss it.
            mPill.setAlpha(armed ? 0.6f : 1f);
            invalidate();
        }

        /** True once the pill is more than a third of its size beyond the edge. */
        private boolean past(int edge, float distance) {
            // Same threshold as in aim(), used on release with a possibly projected position.
            float extent = edge % 2 == 0 ? mPill.getWidth() : mPill.getHeight();
            return distance < -extent / 3f;
        }

        /** Released: dismiss across the nearest edge (pausing), or spring back; a cancelled
         *  gesture always springs back. */
        private void release(float vx, float vy, boolean cancelled) {
            float x = mPill.getTranslationX();
            float y = mPill.getTranslationY();
            // The fling threshold scales with density: at 3 it is 5400 px/s.
            float stretch = mDp * 1800f;
            boolean flung = Math.hypot(vx, vy) > stretch;
            // A fling projects the pill 0.2 s ahead, e.g. vx 6000 px/s moves the test point 1200
            // px right before the nearest edge is chosen.
            float[] d = gaps(x + (flung ? vx * 0.2f : 0f), y + (flung ? vy * 0.2f : 0f));
            int edge = LEFT;
            for (int i = 1; i < 4; i++) if (d[i] < d[edge]) edge = i;

            // Dismisses if the last move armed it or if the projected position lies past the
            // nearest edge's threshold, unless the gesture was cancelled.
            boolean dismissed = !cancelled && (mArmed || past(edge, d[edge]));
            // The wash state is reset before either branch, so it disappears at once.
            mEdge = -1;
            mNear = 0;
            mArmed = false;
            invalidate();
            if (dismissed) {
                Haptics.click(mPill);
                float w = mPill.getWidth();
                float h = mPill.getHeight();
                // Left and top targets put the pill 0.3 of its size fully beyond the edge,
                // matching the +0.3 offset used for right and bottom.
                float targetX = edge == LEFT ? -w * 1.3f
                        : edge == RIGHT ? getWidth() + w * 0.3f : x;
                float targetY = edge == TOP ? -h * 1.3f
                        : edge == BOTTOM ? getHeight() + h * 0.3f : y;
                mPill.animate()
                        .translationX(targetX).translationY(targetY).alpha(0f)
                        .setDuration(200)
                        .setInterpolator(Motion.EMPHASIZED_ACCELERATE)
                        .withEndAction(() -> {
                            // Throwing it away pauses the music and lets the
                            // host activity resync its mini card.
                            mPlayer.pause();
                            // Another overlay may have replaced this one during the 200 ms
                            // animation; only the current one hides.
                            if (sOverlay == this) hide();
                            MiniPlayerBridge.MiniHost host = MiniPlayerBridge.getMiniHost();
                            // Only the activity this overlay belongs to is asked to resync.
                            if (host == mActivity) host.syncMiniCard();
                        })
                        .start();
                return;
            }
            // Only this branch saves the position, so a dismissed pill returns to its last resting
            // spot next time.
            float[] clamped = clamp(x, y);
            sX = clamped[0];
            sY = clamped[1];
            mPill.animate().translationX(clamped[0]).translationY(clamped[1]).alpha(1f)
                    .setDuration(250)
                    .setInterpolator(new OvershootInterpolator(1.2f))
                    .start();
        }

        /**
         * Draws a wash fading inward from the nearest edge and a dismiss badge
         * near that edge, both growing as the pill nears it.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn unless aim() has recorded a near edge with a positive mNear.
            if (mEdge < 0 || mNear <= 0) return;
            boolean light = ThemeMode.isLight(getContext());
            float reach = dp(120);
            int w = getWidth();
            int h = getHeight();
            // Badge point: inset from that edge, otherwise following the pill.
            float px = mPill.getTranslationX() + mPill.getWidth() / 2f;
            float py = mPill.getTranslationY() + mPill.getHeight() / 2f;
            Insets bars = insets();
            float inset = dp(44);
            float endX = 0, endY = 0;
            switch (mEdge) {
                case LEFT:
                    px = bars.left + inset;
                    endX = reach;
                    break;
                case RIGHT:
                    px = w - bars.right - inset;
                    endX = w - reach;
                    break;
                case TOP:
                    py = bars.top + inset;
                    endY = reach;
                    break;
                default:
                    py = h - bars.bottom - inset;
                    endY = h - reach;
                    break;
            }
            // Keeps the badge at least the inset away from every bar, even when the pill sits in a
            // corner.
            px = Math.max(bars.left + inset, Math.min(px, w - bars.right - inset));
            py = Math.max(bars.top + inset, Math.min(py, h - bars.bottom - inset));
            // Wash: black fading out from the edge, darker once armed.
            int alpha = Math.round((mArmed ? 140 : 89) * mNear) << 24;
            boolean horizontal = mEdge == LEFT || mEdge == RIGHT;
            float fromX = mEdge == RIGHT ? w : 0;
            float fromY = mEdge == BOTTOM ? h : 0;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setShader(horizontal
                    ? new LinearGradient(fromX, 0, endX, 0, alpha, 0, Shader.TileMode.CLAMP)
                    : new LinearGradient(0, fromY, 0, endY, alpha, 0, Shader.TileMode.CLAMP));
            // Only the dp(120) band next to the edge is filled; the clamp tile mode has nothing to
            // extend past it.
            if (horizontal) canvas.drawRect(Math.min(fromX, endX), 0, Math.max(fromX, endX), h, mPaint);
            else canvas.drawRect(0, Math.min(fromY, endY), w, Math.max(fromY, endY), mPaint);
            // The shader is cleared so the badge fills use the plain color set below.
            mPaint.setShader(null);

            // Badge: a circle with an X, bigger and red once armed.
            float radius = dp(mArmed ? 30 : 24) * (0.4f * mNear + 0.6f);
            // The radius grows from 60% to 100% of its size as mNear goes 0→1, e.g. dp(24) × 0.8
            // at mNear 0.5.
            int ink = Math.round(mNear * 255f);
            mPaint.setColor(mArmed ? 0xFFFF3B30
                    : (light ? 0xFFFFFFFF : 0xFF2C2C2E));
            // setColor overwrote the alpha, so the fade by mNear is applied afterwards.
            mPaint.setAlpha(ink);
            canvas.drawCircle(px, py, radius, mPaint);
            // Hairline outline around the unarmed badge.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1));
            mPaint.setColor(light ? 0x26000000 : 0x33FFFFFF);
            // The outline color's own alpha is scaled by mNear rather than replaced.
            mPaint.setAlpha(Math.round(mPaint.getAlpha() * mNear));
            if (!mArmed) canvas.drawCircle(px, py, radius, mPaint);
            mPaint.setStrokeWidth(dp(2.5f));
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setColor(mArmed || !light ? 0xFFFFFFFF : 0xFF1C1C1E);
            mPaint.setAlpha(ink);
            // The X arms span 0.36 of the radius each way from the center.
            float k = radius * 0.36f;
            canvas.drawLine(px - k, py - k, px + k, py + k, mPaint);
            canvas.drawLine(px - k, py + k, px + k, py - k, mPaint);
        }

        private int dp(float value) {
            // Rounds rather than truncates, so dp(2.5f) at density 3 gives 8 px.
            return Math.round(value * mDp);
        }

        private static GlassSource findSource(View view) {
            // Depth-first; the first match wins, and null comes back when no view in the tree is a
            // GlassSource.
            if (view instanceof GlassSource) return (GlassSource) view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    GlassSource found = findSource(group.getChildAt(i));
                    if (found != null) return found;
                }
            }
            return null;
        }

        /** The pill: taps open the player, drags slide it and drop it at edges. */
        private final class Pill extends LinearLayout {
            /**
             * The platform's scaled touch slop; smaller moves stay taps.
             */
            private final int mSlop;
            boolean mDragging;
            /**
             * Down point in raw screen coordinates and the translation at that moment; a drag adds
             * the raw delta to the start translation.
             */
            private float mDownX, mDownY, mStartX, mStartY;
            private VelocityTracker mVelocity;

            Pill() {
                super(Overlay.this.getContext());
                mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            }

            private void down(MotionEvent event) {
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = getTranslationX();
                mStartY = getTranslationY();
                mDragging = false;
                // Stops any running spring-back or dismiss animation so it cannot fight the new
                // drag.
                animate().cancel();
                setAlpha(1f); // a fade-exit may have been interrupted mid-flight
                // A tracker left from an unfinished gesture is recycled before a new one is
                // obtained.
                if (mVelocity != null) mVelocity.recycle();
                mVelocity = VelocityTracker.obtain();
            }

            /** Translate under the pointer; true once a live drag owns the gesture. */
            private boolean move(MotionEvent event) {
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                if (!mDragging && Math.hypot(dx, dy) < mSlop) return false;
                if (!mDragging) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setPressed(false);
                }
                setTranslationX(mStartX + dx);
                setTranslationY(mStartY + dy);
                aim(getTranslationX(), getTranslationY());
                return true;
            }

            private void track(MotionEvent event) {
                if (mVelocity == null) return;
                MotionEvent rooted = MotionEvent.obtain(event);
                // Raw coordinates are used because the pill moves under the finger; local
                // coordinates would shift with its translation and distort the velocity.
                rooted.setLocation(event.getRawX(), event.getRawY());
                mVelocity.addMovement(rooted);
                rooted.recycle();
            }

            // Intercepting claims the gesture once it turns into a drag, so edge
            // dismissal works while the pointer is over the art or the play
            // button — and a tap still falls through to their clicks untouched.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Children such as the play button would normally consume the down, so tracking
                // starts here too.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        down(event);
                        track(event);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        track(event);
                        // Returning true once dragging makes the children get a cancel and sends
                        // the rest of the gesture to onTouchEvent below.
                        return move(event);
                    default:
                        return false;
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Reached directly for touches on the pill body, or after interception for the
                // rest of a drag.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        down(event);
                        track(event);
                        return super.onTouchEvent(event);
                    case MotionEvent.ACTION_MOVE:
                        track(event);
                        // Before the slop is crossed, the normal handling keeps the press and
                        // click behaviour.
                        return move(event) || super.onTouchEvent(event);
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A gesture that never became a drag is a tap and ends in normal click
                        // handling.
                        if (!mDragging) return super.onTouchEvent(event);
                        track(event);
                        float vx = 0f, vy = 0f;
                        if (mVelocity != null) {
                            // Velocity in pixels per second, the same unit as the fling threshold
                            // in release().
                            mVelocity.computeCurrentVelocity(1000);
                            vx = mVelocity.getXVelocity();
                            vy = mVelocity.getYVelocity();
                            mVelocity.recycle();
                            mVelocity = null;
                        }
                        mDragging = false;
                        // A cancelled gesture never dismisses; the pill gets a
                        // cancel so the drag doesn't count as a click.
                        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) mArmed = false;
                        // The synthetic cancel ends LinearLayout's own press tracking without
                        // performing a click.
                        MotionEvent end = MotionEvent.obtain(event);
                        end.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(end);
                        end.recycle();
                        // A cancelled gesture passes zero velocity, so no fling projection is
                        // made.
                        release(event.getActionMasked() == MotionEvent.ACTION_UP ? vx : 0f,
                                event.getActionMasked() == MotionEvent.ACTION_UP ? vy : 0f,
                                event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                        return true;
                }
                return super.onTouchEvent(event);
            }
        }
    }
}
