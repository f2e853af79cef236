/*
 * Moves one shared video overlay onto whichever grid card should be previewing, and drives a
 * HomePreviewPlayer inside it. Scroll-idle, data changes and previewing becoming allowed all lead
 * to schedule(), which runs pick() on the main thread after a settle delay. pick() either starts a
 * new clip through start(), moves the overlay with detach() and attach(), or stops. The player
 * reports back through the Callback methods: the first frame reveals the texture and controls and
 * starts a 250 ms tick that updates the progress line and the card's time badge. stop() cancels
 * both pending runnables, stops the player and restores the card, and it must run before the
 * overlay goes onto another card. Static helpers read and write the autoplay, quality, mute and
 * caption settings in one private preferences file.
 */
package com.valvitra.mobile.ui.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.player.HomePreviewPlayer;
import com.valvitra.mobile.ui.common.GlowProgressBar;
import com.valvitra.mobile.ui.common.ProgressColor;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/**
 * Autoplays the card that dominates the viewport. A card must be mostly in view to be picked, and
 * after the scroll settles there is a short delay before the stream is started. The settings-chosen
 * quality caps the stream height, and a scrub strip provides a progress line, a drag-to-seek thumb and
 * a remaining-time badge.
 */
public final class HomePreview implements HomePreviewPlayer.Callback {

    /**
     * Autoplay modes as stored under the autoplay keys; WIFI plays only when the active network is
     * not metered, as enabled() checks.
     */
    public static final int OFF = 0;
    public static final int WIFI = 1;
    public static final int ALWAYS = 2;
    private static final String PREFS = "meetube_app";
    /**
     * Share of a thumbnail's height that must be on screen for a card to be picked; scrolling
     * below half of it (0.325) stops a running clip.
     */
    private static final float MIN_VISIBLE = 0.65f;
    /**
     * Delay after the last schedule() call before pick() runs, so a fling that comes to rest is
     * judged only once.
     */
    private static final long SETTLE_MS = 400;

    /**
     * Both autoplay settings default to OFF; which one a grid follows depends on the IntSupplier
     * passed to the constructor.
     */
    public static int mode(Context c) { return prefs(c).getInt("home_autoplay", OFF); }
    public static void setMode(Context c, int m) { prefs(c).edit().putInt("home_autoplay", m).apply(); }
    public static int feedMode(Context c) { return prefs(c).getInt("feed_autoplay", OFF); }
    public static void setFeedMode(Context c, int m) { prefs(c).edit().putInt("feed_autoplay", m).apply(); }

    /** Height cap for the preview stream, in pixels. */
    public static int quality(Context c) { return prefs(c).getInt("preview_quality", 480); }
    public static void setQuality(Context c, int height) { prefs(c).edit().putInt("preview_quality", height).apply(); }
    /** Whether a row opens where the preview stopped (on by default). Only takes when the same clip was previewing. */
    public static boolean continues(Context c) { return prefs(c).getBoolean("home_preview_continue", true); }
    public static void setContinues(Context c, boolean on) { prefs(c).edit().putBoolean("home_preview_continue", on).apply(); }

    /** Hands the preview position to the video, so it opens where the preview stopped. */
    public void continueInto(Video video) {
        long ms = continueMs(video);
        // Zero means nothing to carry, so the video's pending position is left as it was rather
        // than cleared.
        if (ms > 0) { video.pendingPosMs = ms; video.pendingPosResume = true; }
    }

    long continueMs(Video video) {
        // Carries a position only for a non-live clip that this preview is attached to and
        // playing, with the setting on; every other case returns 0.
        if (mHolder == null || video == null || video.videoId == null || video.isLive
                || !continues(mContext) || !video.videoId.equals(mPlayer.videoId())) return 0;
        if (mTexture.getAlpha() == 0) return 0;   // nothing but the thumbnail has been shown
        // For example, 2,500 ms in gives 0, and 4,000 ms left also gives 0; 40,000 ms in with a
        // minute left returns 40,000.
        long ms = mPlayer.positionMs();
        // Quite at the start means there is nothing to carry; quite at the end, nothing left to watch.
        return ms < 3_000 || mPlayer.remainingMs() <= 5_000 ? 0 : ms;
    }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    private final Context mContext;
    private final RecyclerView mGrid;
    /**
     * Read afresh on every pick, so a changed setting takes effect at the next pick.
     */
    private final IntSupplier mMode;
    /**
     * Outer gate checked in enabled(); while it is false, pick() stops any clip.
     */
    private final BooleanSupplier mAllowed;
    private HomePreviewPlayer mPlayer;
    /** The preview surface, an overlay moved onto the thumbnail of the card being previewed. */
    private final FrameLayout mOverlay;
    private final TextureView mTexture;
    private final TextView mCues;
    private final GlowProgressBar mProgress;
    private final View mThumb;
    private final GradientDrawable mDot;
    private final View mScrub;
    private final ImageView mMute;
    private final ImageView mCc;
    /**
     * Screen density, used by dp() to turn dp values into pixels.
     */
    private final float mDp;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Scratch rect shared by pick() and visibleFraction(); each getGlobalVisibleRect call
     * overwrites it, so callers must take what they need before the next call.
     */
    private final Rect mRect = new Rect();
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the posted pick.
     */
    private final Runnable mPick = this::pick;
    /**
     * Runs every 250 ms from onFrame until stop() removes it; once detached it returns without
     * reposting.
     */
    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            if (mHolder == null) return;
            // Skipped while dragging so the line follows the finger instead of the playback
            // position.
            if (!mDragging) showProgress(mPlayer.progress());
            // The card's time badge ticks down to the end, like a player, rather than showing overall length.
            long rem = mPlayer.remainingMs();
            TextView badge = mHolder.badge();
            // Rewrites only a badge whose text, as captured in attach(), was a plain duration such
            // as "12:34"; text containing letters is left alone.
            if (rem >= 0 && badge.getVisibility() == View.VISIBLE && mBadgeText != null
                    && mBadgeText.toString().trim().matches("[\\d:]+")) {
                // Rounds up to whole seconds: 61,500 ms left gives 62 s, shown as "1:02"; 500 ms
                // gives "0:01"; 3,600,000 ms gives "1:00:00".
                long s = (rem + 999) / 1000;
                String t = s >= 3600
                        ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                        : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
                badge.setText(t);
            }
            mMain.postDelayed(this, 250);
        }
    };

    /**
     * Card currently holding the overlay, or null when detached; most methods use it to test
     * whether anything is previewing.
     */
    private VideoCardAdapter.VideoViewHolder mHolder;
    /**
     * Badge text and background captured by attach() and put back by detach().
     */
    private CharSequence mBadgeText;
    private Drawable mBadgeBg;
    private boolean mMuted;
    private boolean mCaptions;
    /**
     * True from a touch down on the scrub strip until its up or cancel.
     */
    private boolean mDragging;

    public HomePreview(RecyclerView grid, IntSupplier mode, BooleanSupplier allowed) {
        mContext = grid.getContext();
        mGrid = grid;
        mMode = mode;
        mAllowed = allowed;
        mDp = mContext.getResources().getDisplayMetrics().density;
        // Mute defaults to on and captions to off when they were never saved.
        mMuted = prefs(mContext).getBoolean("home_preview_muted", true);
        mCaptions = prefs(mContext).getBoolean("home_preview_cc", false);

        // Built once and moved between cards: one overlay can only be on one card at a time.
        mOverlay = new FrameLayout(mContext);
        mTexture = new TextureView(mContext);
        // Hidden until the player reports a frame; continueMs treats zero alpha as no frame shown
        // yet.
        mTexture.setAlpha(0f);
        mOverlay.addView(mTexture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mCues = new TextView(mContext);
        mCues.setTextColor(0xFFFFFFFF);
        mCues.setTextSize(13f);
        mCues.setGravity(Gravity.CENTER);
        mCues.setBackgroundColor(0x99000000);
        mCues.setPadding(dp(6), dp(2), dp(6), dp(2));
        mCues.setVisibility(View.GONE);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cl.bottomMargin = dp(10);
        cl.leftMargin = cl.rightMargin = dp(40);
        mOverlay.addView(mCues, cl);

        mProgress = new GlowProgressBar(mContext, null);
        // Progress is kept in thousandths, so showProgress maps a 0..1 fraction onto 0..1000.
        mProgress.setMax(1000);
        mProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        mProgress.setVisibility(View.GONE);
        mOverlay.addView(mProgress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                dp(3), Gravity.BOTTOM));
        mThumb = new View(mContext);
        mDot = new GradientDrawable();
        mDot.setShape(GradientDrawable.OVAL);
        mDot.setColor(0xFFFF0033);
        mThumb.setBackground(mDot);
        mThumb.setVisibility(View.GONE);
        // A 12dp dot anchored at the start; showProgress positions it by translation.
        mOverlay.addView(mThumb, new FrameLayout.LayoutParams(dp(12), dp(12),
                Gravity.START | Gravity.BOTTOM));
        mScrub = new View(mContext);
        mScrub.setVisibility(View.GONE);
        mScrub.setOnTouchListener((v, e) -> {
            // Touch x as a fraction of the strip width, clamped to 0..1; max(1, width) avoids
            // dividing by zero before layout. For example, x 150 on a 600 px strip gives 0.25.
            float frac = Math.max(0f, Math.min(1f, e.getX() / Math.max(1, v.getWidth())));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the grid or row from taking over the drag as a scroll.
                    v.getParent().requestDisallowInterceptTouchEvent(true);   // not a card scroll
                    mDragging = true;
                    // Thickens the line while dragging; the change is applied by the requestLayout
                    // in showProgress.
                    mProgress.getLayoutParams().height = dp(5);
                    mThumb.setVisibility(View.VISIBLE);
                    showProgress(frac);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    showProgress(frac);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Seeks only on release; moves just update the display.
                    mPlayer.seekTo(frac);
                    // Fall through: release the hold and reset no matter how the drag ended.
                case MotionEvent.ACTION_CANCEL:
                    mDragging = false;
                    mProgress.getLayoutParams().height = dp(3);
                    mThumb.setVisibility(View.GONE);
                    // A cancelled drag never seeked, so the line snaps back to the player's real
                    // position.
                    showProgress(e.getActionMasked() == MotionEvent.ACTION_UP ? frac : mPlayer.progress());
                    return true;
            }
            // Other actions are consumed too, so the card underneath never receives them.
            return true;
        });
        // A 28dp touch area along the bottom, much taller than the 3dp line so it is easy to grab.
        mOverlay.addView(mScrub, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                dp(28), Gravity.BOTTOM));

        // Indexes 0 and 1 stack the mute and captions buttons down the top-right corner.
        mMute = button(0);
        mMute.setOnClickListener(v -> {
            mMuted = !mMuted;
            // Saved at once, so the next preview and the next session start with the same choice.
            prefs(mContext).edit().putBoolean("home_preview_muted", mMuted).apply();
            mPlayer.setMuted(mMuted);
            syncButtons();
        });
        mCc = button(1);
        mCc.setOnClickListener(v -> {
            mCaptions = !mCaptions;
            prefs(mContext).edit().putBoolean("home_preview_cc", mCaptions).apply();
            mPlayer.setCaptions(mCaptions);
            syncButtons();
        });

        // The player draws into mTexture and reports back through this object's Callback methods;
        // mute and captions come from the saved choice before any play.
        mPlayer = new HomePreviewPlayer(mContext, mTexture, this);
        mPlayer.setMuted(mMuted);
        mPlayer.setCaptions(mCaptions);

        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView rv, int state) {
                // Any scroll cancels the pending pick and coming to rest schedules a new one, so
                // no card is chosen mid-scroll.
                if (state == RecyclerView.SCROLL_STATE_IDLE) schedule();
                else mMain.removeCallbacks(mPick);
            }
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // A clip that scrolls mostly out of view stops right away.
                if (mHolder != null && visibleFraction(mHolder) < MIN_VISIBLE * 0.5f) stop();
            }
        });
    }

    /** Creates a preview for the grid and reschedules it whenever the grid's data changes or previewing
     * becomes allowed. */
    public static HomePreview attach(RecyclerView grid, IntSupplier mode, BooleanSupplier allowed) {
        HomePreview preview = new HomePreview(grid, mode, allowed);
        RecyclerView.Adapter<?> adapter = grid.getAdapter();
        // With no adapter set at this point, data changes never trigger picks; only scrolling and
        // layout do.
        if (adapter != null) adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { preview.onDataChanged(); }
            @Override public void onItemRangeInserted(int start, int count) { preview.onDataChanged(); }
            @Override public void onItemRangeChanged(int start, int count) { preview.onDataChanged(); }
            @Override public void onItemRangeRemoved(int start, int count) { preview.onDataChanged(); }
        });
        // Pick a card once previewing turns allowed after a layout pass.
        boolean[] ok = {false};
        grid.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            boolean now = allowed.getAsBoolean();
            if (now && !ok[0]) preview.schedule();
            ok[0] = now;
        });
        return preview;
    }

    public void schedule() {
        // Cancels any pending pick first, so repeated calls collapse into one pick SETTLE_MS after
        // the last.
        mMain.removeCallbacks(mPick);
        mMain.postDelayed(mPick, SETTLE_MS);
    }

    /** The data changed under the cards: stop if the previewed card now shows another video, then pick again. */
    public void onDataChanged() {
        if (mHolder != null && (mHolder.video() == null || mHolder.video().videoId == null
                || !mHolder.video().videoId.equals(mPlayer.videoId()))) stop();
        schedule();
    }

    public void stop() {
        // Both runnables are cancelled so nothing re-attaches or repaints after the stop.
        mMain.removeCallbacks(mPick);
        mMain.removeCallbacks(mTick);
        mPlayer.stop();
        detach();
    }

    public void release() {
        // Stops first so pending callbacks and the overlay are cleared before the player is
        // released.
        stop();
        mPlayer.release();
    }

    private void pick() {
        // A disabled state also ends a running clip, so turning the mode off or losing the
        // allowance stops playback at the next pick.
        if (!enabled()) { stop(); return; }
        // The grid centre is taken from mRect before the loop reuses mRect for each thumbnail.
        mGrid.getGlobalVisibleRect(mRect);
        float center = mRect.exactCenterY();
        // false means the grid sits at its very top.
        boolean scrolled = mGrid.canScrollVertically(-1);
        VideoCardAdapter.VideoViewHolder best = null;
        // Closest to the top when nothing is scrolled, closest to the centre otherwise.
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            RecyclerView.ViewHolder child = mGrid.getChildViewHolder(mGrid.getChildAt(i));
            if (!(child instanceof VideoCardAdapter.VideoViewHolder)) continue;
            VideoCardAdapter.VideoViewHolder vh = (VideoCardAdapter.VideoViewHolder) child;
            Video vd = vh.video();
            // Cards without an id, upcoming cards and shorts are never candidates.
            if (vd == null || vd.videoId == null || vd.isUpcoming || vd.isShorts) continue;
            if (visibleFraction(vh) < MIN_VISIBLE) continue;
            vh.thumbnailFrame().getGlobalVisibleRect(mRect);
            // Unscrolled, the thumbnail top is used, so the top-most card wins; scrolled, distance
            // from the grid centre counts, e.g. centre 800 with thumbnails centred at 600 and 950
            // gives 200 and 150, so the second wins. Ties keep the earlier child.
            float dist = scrolled ? Math.abs(mRect.exactCenterY() - center) : mRect.top;
            if (dist < bestDist) { bestDist = dist; best = vh; }
        }
        if (best == null) { stop(); return; }
        // A different video restarts playback; the same video on a new holder only moves the
        // overlay without restarting; the same holder leaves everything as it is.
        if (!best.video().videoId.equals(mPlayer.videoId())) start(best);
        else if (best != mHolder) { detach(); attach(best); }
    }

    private boolean enabled() {
        int m = mMode.getAsInt();
        // The metered check applies only in WIFI mode; ALWAYS skips it, and a missing
        // ConnectivityManager counts as unmetered.
        if (m == OFF || !mAllowed.getAsBoolean()) return false;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return m == ALWAYS || cm == null || !cm.isActiveNetworkMetered();
    }

    private void start(VideoCardAdapter.VideoViewHolder h) {
        // stop() detaches from the old card first, since addView fails if the overlay still has a
        // parent.
        stop();
        // Returns the overlay to its pre-frame state: texture hidden and no progress, scrub, thumb
        // or buttons until onFrame and onCaptionsAvailable show them.
        mTexture.setAlpha(0f);
        mProgress.setVisibility(View.GONE);
        mScrub.setVisibility(View.GONE);
        mThumb.setVisibility(View.GONE);
        mDragging = false;
        mProgress.getLayoutParams().height = dp(3);
        mMute.setVisibility(View.GONE);
        mCc.setVisibility(View.GONE);
        attach(h);
        // The height cap is read on every start, so a quality change applies from the next clip.
        mPlayer.setMaxHeight(quality(mContext));
        mPlayer.play(h.video().videoId);
    }

    private void attach(VideoCardAdapter.VideoViewHolder h) {
        mHolder = h;
        mBadgeText = h.badge().getText();
        mBadgeBg = h.badge().getBackground();
        // Prefers the glass layer inside the thumbnail frame when present; otherwise the frame
        // itself hosts the overlay.
        ViewGroup glass = h.thumbnailFrame().findViewById(R.id.video_thumbnail_glass);
        ViewGroup host = glass != null ? glass : (ViewGroup) h.thumbnailFrame();
        // Index 1 places the overlay right after the host's first child, so the host needs at
        // least one child and the overlay draws above it; the overlay must have no parent here,
        // which callers ensure by detaching first.
        host.addView(mOverlay, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void detach() {
        if (mHolder == null) return;
        // Null means the badge was already restored.
        if (mBadgeText != null) {
            // Restore the badge as it was before the countdown.
            mHolder.badge().setText(mBadgeText);
            mHolder.badge().setBackground(mBadgeBg);
            mBadgeText = null;
        }
        // Removes the overlay from whichever parent holds it, the glass layer or the frame.
        if (mOverlay.getParent() instanceof ViewGroup) ((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
        mHolder = null;
    }

    private float visibleFraction(VideoCardAdapter.VideoViewHolder h) {
        View v = h.thumbnailFrame();
        // Zero height or a thumbnail entirely off screen counts as 0; 195 of 300 px visible gives
        // 0.65, just enough to be picked.
        if (v.getHeight() == 0 || !v.getGlobalVisibleRect(mRect)) return 0f;
        return mRect.height() / (float) v.getHeight();
    }

    @Override public void onFrame() {
        // The card's own thumbnail stays up and the stream cross-fades over it.
        mTexture.animate().alpha(1f).setDuration(200).start();
        // The line and the dot take the first of the video colours on every frame callback.
        int tint = ProgressColor.videoColors(mContext)[0];
        mProgress.setProgressTintList(ColorStateList.valueOf(tint));
        mDot.setColor(tint);
        mProgress.setVisibility(View.VISIBLE);
        mScrub.setVisibility(View.VISIBLE);
        mMute.setVisibility(View.VISIBLE);
        // The captions button is left as onCaptionsAvailable set it; only mute is revealed here.
        syncButtons();
        // Remove then post, so a repeated onFrame never runs two ticks at once.
        mMain.removeCallbacks(mTick);
        mMain.post(mTick);
    }

    @Override public void onCues(CharSequence text) {
        mCues.setText(text);
        // Empty cue text hides the box.
        mCues.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override public void onCaptionsAvailable(boolean available) { mCc.setVisibility(available ? View.VISIBLE : View.GONE); }

    @Override public void onEnded() {
        // Clears the card at the end of the clip; any further playback waits for a later pick.
        stop();
    }

    /** Shows the given fraction on the progress line and moves the scrub thumb to it. */
    private void showProgress(float frac) {
        // For example, frac 0.5 on a 600 px overlay gives progress 500 of 1000 and a thumb x of
        // 300 minus 6dp, which centres the 12dp dot on that point.
        mProgress.setProgress(Math.round(frac * 1000));
        // Also applies height changes made directly on the progress layout params.
        mProgress.requestLayout();
        float x = frac * mOverlay.getWidth();
        mThumb.setTranslationX(Math.round(x) - dp(6));
    }

    private void syncButtons() {
        mMute.setImageResource(mMuted ? R.drawable.ic_player_volume_off : R.drawable.ic_player_volume_up);
        mCc.setImageResource(mCaptions ? R.drawable.ic_player_cc : R.drawable.ic_player_cc_off);
    }

    private ImageView button(int index) {
        ImageView b = new ImageView(mContext);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x66000000);
        b.setBackground(bg);
        b.setPadding(dp(7), dp(7), dp(7), dp(7));
        b.setColorFilter(0xFFFFFFFF);
        b.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(34), dp(34),
                Gravity.TOP | Gravity.END);
        // Index 0 sits 8dp down and index 1 at 50dp: a 34dp button plus an 8dp gap.
        lp.topMargin = dp(8) + index * dp(42);
        lp.rightMargin = dp(8);
        mOverlay.addView(b, lp);
        return b;
    }

    /**
     * Rounds to the nearest pixel; dp(3) at density 2.625 is 7.875, giving 8.
     */
    private int dp(int v) { return Math.round(v * mDp); }
}
