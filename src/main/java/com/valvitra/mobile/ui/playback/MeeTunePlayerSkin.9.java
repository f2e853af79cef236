/*
 * Preloads artwork for the next suggested video, drives the elapsed and remaining time labels, and
 * supplies the custom views the player skin is built from. Those views are list and scroll
 * containers whose content fades out above a footer line, a seek bar drawn either as a glowing
 * track or as a moving wave, and an icon with a glow and a directional dash animation. The
 * instance methods share the time labels, art view and controls held in the final fields.
 * NO_MAXRES is static, so every instance shares it. It remembers video ids whose maxres image
 * failed, so later preloads skip straight to the hqdefault rendition.
 */
package com.valvitra.mobile.ui.playback;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.SuggestionsController;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.GlowProgressBar;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.meetune.MeeTune;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MeeTunePlayerSkin {

    /**
     * Synchronized because it is read by the caller and written from Glide's failure callback; add
     * returning true only on first insertion is what limits the fallback to one attempt per id.
     */
    private static final Set<String> NO_MAXRES = Collections.synchronizedSet(new HashSet<>());
    private final TextView mElapsed;
    private final TextView mRemaining;
    private final View mRoot;
    private final Controls mControls;
    private final ImageView mArt;
    /**
     * Uptime deadline: while SystemClock.uptimeMillis() is before it, the right-hand label shows
     * the total duration instead of the remaining countdown.
     */
    private long mShowTotalUntil;
    /**
     * Mode the right-hand label currently shows; showTimes compares it with the wanted mode to
     * decide whether to animate a swap.
     */
    private boolean mTotalShown;
    private boolean mTotalSwapping;

    /**
     * Asks the suggestions controller for the next video and warms Glide's cache at the art view's
     * current size, adding raw downloads of smaller renditions. It does nothing when there is no
     * controller, no next video or no id.
     */
    private void fetchNextArt() {
        Context ctx = mRoot.getContext().getApplicationContext();
        SuggestionsController s = PlaybackPresenter.instance(ctx).getController(SuggestionsController.class);
        Video next = s != null ? s.getNext() : null;
        if (next == null || next.videoId == null) return;
        final String art = MeeTune.art(next);
        // Preload the next video's artwork; ids without a maxres rendition fall back to hqdefault.
        final String vid = next.videoId;
        final int w = mArt.getWidth(), h = mArt.getHeight();
        // Preloading uses the view's measured size, so before layout gives the art view a nonzero
        // width and height nothing is fetched at all.
        if (w <= 0 || h <= 0) return;
        final String hq = "https://i.ytimg.com/vi/" + vid + "/hqdefault.jpg";
        Glide.with(ctx).load(NO_MAXRES.contains(vid) ? hq : art).listener(new RequestListener<Drawable>() {
            @Override public boolean onLoadFailed(GlideException e, Object m, Target<Drawable> t, boolean d) {
                // The hqdefault fallback runs only for a maxres URL and only the first time the id
                // enters NO_MAXRES. If that fallback also fails, add returns false and no further
                // request is made.
                if (art.endsWith("/maxresdefault.jpg") && NO_MAXRES.add(vid)) Glide.with(ctx).load(hq).preload(w, h);
                // Returning false leaves Glide's own failure handling in place; the listener only
                // observes.
                return false;
            }
            @Override public boolean onResourceReady(Drawable r, Object m, Target<Drawable> t,
                    com.bumptech.glide.load.DataSource source, boolean i) { return false; }
        }).preload(w, h);
        Glide.with(ctx).downloadOnly().load("https://i.ytimg.com/vi/" + next.videoId + "/hqdefault.jpg").preload();
        // The mqdefault rendition is fetched only when the artwork URL is on the same image host,
        // so other art sources skip it.
        if (art.startsWith("https://i.ytimg.com/"))
            Glide.with(ctx).downloadOnly().load("https://i.ytimg.com/vi/" + next.videoId + "/mqdefault.jpg").preload();
    }

    /**
     * pos and dur are in milliseconds. With pos 65000 and dur 200000, elapsed reads "1:05" and
     * remaining reads "-2:15"; with dur 0 or less the right label is blank.
     */
    private void showTimes(long pos, long dur) {
        mElapsed.setText(time(Math.max(0, pos)));
        boolean total = SystemClock.uptimeMillis() < mShowTotalUntil;
        String r;
        if (dur <= 0) r = "";
        else r = total ? time(dur) : "-" + time(Math.max(0, dur - pos));
        if (total != mTotalShown) {
            mTotalShown = total;
            // Fade the old text out, swap it, slide the new one in. mTotalSwapping keeps the
            // direct setText below from cutting the swap short.
            mTotalSwapping = true;
            float px = 8 * mRemaining.getResources().getDisplayMetrics().density;
            // Cancelling first means a second mode change during a swap restarts the fade instead
            // of stacking two end actions.
            mRemaining.animate().cancel();
            mRemaining.animate().alpha(0f).translationY(-px).setDuration(110L)
                    .setInterpolator(new AccelerateInterpolator()).withEndAction(() -> {
                // Cleared before the recursive call so that call, whose mode now matches
                // mTotalShown, reaches the setText branch with a fresh position.
                mTotalSwapping = false;
                showTimes(mControls.position(), mControls.duration());
                // The new text starts 8dp below and slides up to rest, while the old text left 8dp
                // upward, so the swap reads as one upward motion.
                mRemaining.setTranslationY(px);
                mRemaining.animate().alpha(1f).translationY(0f).setDuration(200L)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }).start();
        } else if (!mTotalSwapping) mRemaining.setText(r);
    }

    /**
     * Truncates to whole seconds and adds an hours field only from one hour up. For example,
     * 3725000 ms gives "1:02:05" and 59999 ms gives "0:59"; callers clamp negatives to zero first.
     */
    private static String time(long ms) {
        long s = ms / 1000;
        if (s >= 3600) return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private static boolean editable(int state) {
        return state == 3 || state == 4;
    }

    private static final class QueueRow {
        final int kind, label;
        final Video video;
        QueueRow(int kind, Video video, int label) { this.kind = kind; this.video = video; this.label = label; }
    }

    /**
     * RecyclerView whose content fades to transparent above a footer line; mFoot of -1 means no
     * mask and a plain draw.
     */
    public static final class QueueList extends RecyclerView {
        private final Paint mMask = new Paint();
        private int mFoot = -1;

        public QueueList(Context context, AttributeSet attrs) {
            super(context, attrs);
            // DST_IN keeps the already drawn pixels scaled by the mask's alpha, which is how the
            // gradient rect erases content.
            mMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        /**
         * A top at or below the view's height switches the mask off; an unchanged value returns
         * early so the shader is not rebuilt.
         */
        void setFoot(int top) {
            if (top >= getHeight()) top = -1;
            if (top == mFoot) return;
            mFoot = top;
            if (top >= 0) {
                float fade = 64 * getResources().getDisplayMetrics().density;
                // The gradient runs from opaque 64dp above top to transparent at top, and CLAMP
                // keeps it opaque above and transparent below. At density 2 and top 800, content
                // is solid above y 672, fades until 800 and is hidden below.
                mMask.setShader(new LinearGradient(0, top - fade, 0, top,
                        0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
            }
            invalidate();
        }

        @Override public void draw(Canvas canvas) {
            if (mFoot < 0) {
                super.draw(canvas);
                return;
            }
            // The offscreen layer confines the DST_IN rect to this view's own pixels, so whatever
            // lies behind the view is not erased.
            int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            super.draw(canvas);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mMask);
            canvas.restoreToCount(save);
        }

        /**
         * The built-in bottom fading edge is turned off so it does not stack with the mask.
         */
        @Override protected float getBottomFadingEdgeStrength() { return 0; }
    }

    /**
     * ScrollView with the same footer fade as QueueList, kept fixed to the viewport while the
     * lyrics scroll.
     */
    public static final class LyricsScroll extends ScrollView {
        private final Paint mMask = new Paint();
        private int mFoot = -1;

        public LyricsScroll(Context context, AttributeSet attrs) {
            super(context, attrs);
            mMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        void setFoot(int top) {
            if (top >= getHeight()) top = -1;
            if (top == mFoot) return;
            mFoot = top;
            if (top >= 0) {
                float fade = 64 * getResources().getDisplayMetrics().density;
                mMask.setShader(new LinearGradient(0, top - fade, 0, top,
                        0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
            }
            invalidate();
        }

        /**
         * Usable height above the footer, or the full height when no footer mask is set.
         */
        int room() { return mFoot >= 0 ? mFoot : getHeight(); }

        @Override public void draw(Canvas canvas) {
            if (mFoot < 0) {
                super.draw(canvas);
                return;
            }
            // The layer and mask rect are offset by the scroll position so the fade stays at the
            // same place on screen instead of scrolling away with the content.
            float top = getScrollY();
            int save = canvas.saveLayer(0, top, getWidth(), top + getHeight(), null);
            super.draw(canvas);
            canvas.translate(0, top);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mMask);
            canvas.restoreToCount(save);
        }
    }

    public interface LyricsResult { void accept(List<String> lines, long[] startMs); }

    /**
     * SeekBar drawn either as a glowing played track with a moving head or, when wavy, as a sine
     * wave left of the thumb. mPop, from 0 to 1, is the press animation that swells the thumb and
     * bar.
     */
    public static final class GlowSeek extends SeekBar {
        private float mPhase;
        private long mPhaseAt;
        private boolean mWavy, mMoving;
        private int mWaveColor = 0xFFF2F2F2;
        static final float THUMB_DP = 11;
        private static final float WAVE_SPEED = 0.00418879f;
        private final GlowProgressBar.Head mHead = new GlowProgressBar.Head();
        private final Paint mHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mWave = new Path();
        private final float mDensity;
        private float mPop;
        private ValueAnimator mPopAnim;
        private boolean mPictureOn;
        private Drawable mPicture;

        public GlowSeek(Context context, AttributeSet attrs) {
            super(context, attrs);
            mDensity = getResources().getDisplayMetrics().density;
            mFill.setColor(0xF2FFFFFF);
            mHalo.setColor(0x73FFFFFF);
            // The blur mask gives the halo paint a 7dp soft edge around the played track.
            mHalo.setMaskFilter(new BlurMaskFilter(7 * mDensity,
                    BlurMaskFilter.Blur.NORMAL));
        }

        /** Draw a picture thumb from {@link SeekThumb} instead of the plain dot. */
        public void setPictureThumb(boolean on) {
            // The picture is swapped immediately only while attached; otherwise the next
            // visibility change to VISIBLE loads it.
            mPictureOn = on;
            if (isAttachedToWindow()) { dropPicture(); loadPicture(); }
        }

        private void loadPicture() {
            mPicture = mPictureOn ? SeekThumb.load(getContext(), true) : null;
            // Setting this view as callback, together with verifyDrawable, lets an animated
            // picture invalidate the seek bar frame by frame.
            if (mPicture != null) mPicture.setCallback(this);
            invalidate();
        }

        private void dropPicture() {
            if (mPicture == null) return;
            mPicture.setCallback(null);
            // The callback is cleared and any animation stopped, so a dropped picture can no
            // longer redraw this view.
            if (mPicture instanceof Animatable) ((Animatable) mPicture).stop();
            mPicture = null;
        }

        @Override protected void onWindowVisibilityChanged(int v) {
            super.onWindowVisibilityChanged(v);
            // Each return to visibility reloads the picture, so an animated thumb restarts instead
            // of staying stopped.
            if (v == VISIBLE) { dropPicture(); loadPicture(); }
        }

        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); dropPicture(); }
        @Override protected boolean verifyDrawable(Drawable who) { return who == mPicture || super.verifyDrawable(who); }

        private void drawPicture(Canvas canvas, float gx, float cy) {
            // Half-size grows up to 20% with mPop. At density 2 and mPop 0, base is 22, so the
            // picture is 44 px square.
            int base = Math.round(THUMB_DP * mDensity * (1 + mPop * 0.2f));
            // The center is clamped so the whole picture stays within the view horizontally; gx 5
            // with base 22 still draws centered at 22.
            int dx = Math.round(Math.max(base, Math.min(getWidth() - base, gx)));
            int dy = Math.round(cy);
            mPicture.setBounds(dx - base, dy - base, dx + base, dy + base);
            mPicture.draw(canvas);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press pops the thumb with overshoot and a haptic tick. The event still
                    // goes to super, so normal seeking keeps working.
                    pop(1f, 420L,
                            new OvershootInterpolator(3f));
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pop(0f, 320L, Motion.STANDARD);
                    break;
            }
            return super.onTouchEvent(e);
        }

        private void pop(float to, long dur, TimeInterpolator ip) {
            // The new animation starts from the current mPop, so releasing mid-pop reverses
            // smoothly instead of jumping.
            if (mPopAnim != null) mPopAnim.cancel();
            mPopAnim = ValueAnimator.ofFloat(mPop, to).setDuration(dur);
            mPopAnim.setInterpolator(ip);
            mPopAnim.addUpdateListener(anim -> {
                mPop = (float) anim.getAnimatedValue();
                invalidate();
            });
            mPopAnim.start();
        }

        public void setWavy(boolean on) { mWavy = on; invalidate(); }

        public void setWaveColor(int color) { mWaveColor = color; invalidate(); }

        /**
         * Animate the wave phase: each draw advances the phase by the elapsed time and
         * re-posts while moving.
         */
        public void setMoving(boolean moving) {
            if (mMoving == moving) return;
            mMoving = moving;
            // Resetting the timestamp stops the first frame after a change from adding the whole
            // paused interval to the phase.
            mPhaseAt = 0;
            postInvalidateOnAnimation();
        }

        private void drawWave(Canvas canvas) {
            int max = getMax();
            float frac = max > 0 ? Math.min(1f, (float) getProgress() / max) : 0f;
            float line = mDensity * 4;
            float gap = 4 * mDensity;     // whitespace either side of the dot
            float cy = getHeight() / 2f;
            float base = THUMB_DP * mDensity * (1 + mPop * 0.2f);
            float tr = base;
            int pl = getPaddingLeft();
            // Thumb center on the padded track; progress is clamped to at most max, so the thumb
            // never passes the right padding.
            float bx = (float) pl + (float) (getWidth() - pl - getPaddingRight()) * frac;
            float r = line / 2;
            float right = getWidth() - r;

            mFill.setStyle(Paint.Style.STROKE);
            mFill.setStrokeWidth(line);
            mFill.setStrokeCap(Paint.Cap.ROUND);
            mFill.setColor(0x40FFFFFF);
            // The unplayed part is a dim straight line that starts a gap past the thumb's edge and
            // is skipped when there is no room.
            if (bx + tr + gap < right) canvas.drawLine(bx + tr + gap, cy, right, cy, mFill);

            float left = r, limit = bx - tr - gap;
            if (mMoving) {
                long now = SystemClock.uptimeMillis();
                // Phase advances with elapsed time and wraps at 2π. A 16 ms frame adds about 0.067
                // radians.
                if (mPhaseAt != 0) mPhase = (mPhase + (now - mPhaseAt) * WAVE_SPEED) % (float) (Math.PI * 2);
                mPhaseAt = now;
                // Re-posting from inside the draw keeps frames coming for as long as mMoving stays
                // true.
                postInvalidateOnAnimation();
            } else mPhaseAt = 0;   // paused → hold the current shape, motionless
            if (limit > left) {
                // Amplitude falls to zero as mPop reaches 1, flattening the wave while pressed. At
                // density 3, amp is 9 px and one period is 96 px.
                float amp = 3 * mDensity * (1 - mPop), period = 32 * mDensity;
                mWave.rewind();
                mWave.moveTo(left, cy + amp * (float) Math.sin(-mPhase));
                // One vertex per dp approximates the sine; the final lineTo ends the path exactly
                // at limit, just short of the thumb gap.
                for (float x = left + mDensity; x < limit; x += mDensity) {
                    mWave.lineTo(x, cy + amp * (float) Math.sin(Math.PI * 2 * (x - left) / period - mPhase));
                }
                mWave.lineTo(limit, cy + amp * (float) Math.sin(Math.PI * 2 * (limit - left) / period - mPhase));
                mFill.setColor(mWaveColor);
                canvas.drawPath(mWave, mFill);
            }

            mFill.setStyle(Paint.Style.FILL);
            if (mPicture != null) {
                drawPicture(canvas, bx, cy);
            } else {   // white ring keeps the wavy/HUD thumb legible over any artwork under it
                mFill.setColor(0xFFFFFFFF);
                canvas.drawCircle(bx, cy, tr, mFill);
                mFill.setColor(mWaveColor);
                canvas.drawCircle(bx, cy, tr - 3.5f * mDensity, mFill);
            }
        }

        @Override protected synchronized void onDraw(Canvas canvas) {
            if (mWavy) { drawWave(canvas); return; }
            int max = getMax(), progress = getProgress();
            // Tracks thinner than 6dp are the slim HUD bar, drawn dimmer.
            float height = getProgressDrawable() != null && getProgressDrawable().getIntrinsicHeight() > 0
                    ? getProgressDrawable().getIntrinsicHeight() : 8 * mDensity;
            // height comes from the progress drawable's intrinsic height, or 8dp when it reports
            // none.
            boolean hud = height < 6 * mDensity;
            // The bar half-height grows up to 60% while pressed.
            float bar = height / 2 * (1 + mPop * 0.6f);
            mFill.setColor(hud ? 0x99FFFFFF : 0xF2FFFFFF);
            mHalo.setColor(hud ? 0x33FFFFFF : 0x73FFFFFF);
            if (max > 0 && progress > 0 && GlowProgressBar.enabled(getContext())) {
                int pl = getPaddingLeft();
                float x = (float) (getWidth() - pl - getPaddingRight()) * progress / max;
                float l = pl, r = l + x, cy = getHeight() / 2f;
                if (Build.VERSION.SDK_INT >= 28) {
                    canvas.drawRoundRect(l, cy - bar, r, cy + bar, bar, bar, mHalo);
                }
                // The glowing head is skipped at the very end of the track. Its radius is 12dp or
                // 20dp and grows up to 50% with mPop.
                if (progress < max) mHead.draw(getContext(), canvas, r, cy, (hud ? 12 : 20) * mDensity * (1 + mPop * 0.5f),
                        hud ? 0x80FFFFFF : 0xFFFFFFFF);
            }
            // The stock drawables are drawn after the halo and head, and the played fill is
            // painted over them.
            super.onDraw(canvas);
            // Played part of the track, at least one full round cap wide.
            if (max > 0 && progress > 0) {
                int pl = getPaddingLeft();
                float l = pl, r = l + (float) (getWidth() - pl - getPaddingRight()) * progress / max;
                float cy = getHeight() / 2f;
                // The fill is at least 2·bar wide, so a tiny progress still shows a full rounded
                // cap. With bar 4 px and progress 1 of 1000 on a 500 px track, r is l+0.5 but the
                // fill reaches l+8.
                canvas.drawRoundRect(l, cy - bar, Math.max(r, l + 2 * bar), cy + bar, bar, bar, mFill);
            }
            // The picture thumb goes last so it sits on top of the track.
            if (mPicture != null && max > 0) {
                int pl = getPaddingLeft();
                float gx = pl + (float) (getWidth() - pl - getPaddingRight()) * progress / max;
                float cy = getHeight() / 2f;
                drawPicture(canvas, gx, cy);
            }
        }
    }

    /**
     * ImageView with an optional glow behind its image and a dash animation that draws two offset
     * copies while mDash is strictly between 0 and 1.
     */
    public static final class GlowIcon extends ImageView {

        private final GlowProgressBar.Head mHead = new GlowProgressBar.Head();
        private boolean mPlain;   // hides the glow
        private float mDash;          // 0 = at rest … 1 = fully done
        private int mDashDir = 1;     // +1 forward (next), -1 rewind (prev)
        private ValueAnimator mDashAnim;
        private static final float STAGGER = 0.25f;
        public GlowIcon(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setPlain(boolean plain) { mPlain = plain; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // Scaling y by 5/3 about the center stretches the round glow into a vertical ellipse;
            // the scale is undone before the icon is drawn.
            if (!mPlain) {   // glow drawn first, stretched 5:3
                Canvas probe = canvas;
                int save = probe.save();
                probe.scale(1f, 5f / 3f, cx, cy);
                mHead.draw(getContext(), probe, cx, cy, Math.min(cx, cy), 0x66FFFFFF);
                probe.restoreToCount(save);
            }
            float d = mDash;
            if (d <= 0f || d >= 1f) { super.onDraw(canvas); return; }   // at rest: draw the normal src
            float travel = getWidth() * 0.09f;   // ~9% of the icon width
            boolean fwd = mDashDir > 0;
            for (int i = 0; i < 2; i++) {
                boolean a = i == 0;
                float s = STAGGER;
                // The second copy starts STAGGER later; both remap the remaining span to 0..1. At
                // d 0.3, the first copy has t 0.4 and offset 0.95·travel, and the second has t
                // 0.067 and offset 0.21·travel.
                float t = Math.max(0f, Math.min(1f, (d - (a ? 0f : s)) / (1f - s)));
                boolean pass = a == fwd;
                // sin over 0..π moves each copy out and back, so both end where they began.
                float off = travel * (float) Math.sin(t * Math.PI);
                Drawable src = getContext().getDrawable(fwd
                        ? (pass ? R.drawable.ic_meetune_forward_b : R.drawable.ic_meetune_forward_a)
                        : (pass ? R.drawable.ic_meetune_rewind_b : R.drawable.ic_meetune_rewind_a));
                // Offsets take the sign of the direction, so a rewind pushes the copies left.
                drawAt(canvas, src, mDashDir * off, 1f);
            }
        }

        /** Play the directional fast-forward/rewind dash: dir=+1 next, -1 prev. */
        public void dash(int dir) {
            // Each call restarts from 0 over 380 ms; when the animator reaches 1, onDraw falls
            // back to the normal image.
            mDashDir = dir;
            if (mDashAnim != null) mDashAnim.cancel();
            mDashAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(380L);
            mDashAnim.addUpdateListener(a -> { mDash = (float) a.getAnimatedValue(); invalidate(); });
            mDashAnim.start();
        }

        /** Draw a drawable at the image matrix, nudged dx px and faded by alpha. */
        private void drawAt(Canvas canvas, Drawable src, float dx, float alpha) {
            if (alpha <= 0.01f || src == null) return;
            int save = canvas.save();
            // Padding and then the image matrix reproduce ImageView's own placement, so the dashed
            // copies line up with the resting image.
            canvas.translate(getPaddingLeft() + dx, getPaddingTop());
            canvas.concat(getImageMatrix());
            src.setBounds(0, 0, src.getIntrinsicWidth(), src.getIntrinsicHeight());
            src.setAlpha(Math.round(Math.min(1f, alpha) * 255));
            src.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
