/*
 * Runs Android picture-in-picture for the in-app mini player card and keeps the system's PiP
 * settings in step with the player's state. update() sends the settings whenever the combined
 * state changes. onUserLeaveHint() asks for PiP itself on older API levels. onModeChanged() then
 * switches between fillWindow() and restoreCard() and registers or drops the audio receiver. The
 * host must forward onResume, onStop, onUserLeaveHint and mode-change callbacks, because a dismiss
 * on leaving PiP is held in mDismissPending until onStop. A static weak set lets expandFloating
 * and isHostEntering, called from other activities, inspect every live instance.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.material.card.MaterialCardView;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.misc.NetPath;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Android picture-in-picture for the in-app mini player (Android 8+). While
 * floating, the player card fills the window and the host's other views and
 * overlays are hidden; leaving PiP restores the card to its previous place.
 */
public final class MiniPip {
    /**
     * Preferences file and key for the auto-PiP switch; isAutoEnabled reads true when the key was
     * never written.
     */
    private static final String PREFS = "mini_pip";
    private static final String KEY_AUTO = "auto_pip";
    /** Live instances, looked up across activities. */
    private static final Set<MiniPip> sAll = Collections.newSetFromMap(new WeakHashMap<>());

    private final Activity mHost;
    private final View mCard;
    private final Runnable mOnClosed;
    /**
     * May hold null entries; setChromeVisible skips them.
     */
    private final View[] mChrome;
    /**
     * Snapshot written by fillWindow and used by restoreCard; a null mSavedLp means there is no
     * full-window state to undo.
     */
    private ViewGroup.MarginLayoutParams mSavedLp;
    private float mSavedZ;
    private float mSavedRadius;
    private int mSavedStroke;
    private float mSavedX;
    private float mSavedY;
    /** Sibling visibility saved while the player fills the window, restored on leave. */
    private final Map<View, Integer> mSiblingVisibility = new LinkedHashMap<>();

    /**
     * Registered only while pinned, between the entry and exit mode changes.
     */
    private BroadcastReceiver mAudioReceiver;
    /** Last (canFloat|aspect|pinned) state handed to the system. */
    private String mShown;
    /** The host was left running in the background after an audio-only exit from PiP. */
    private boolean mBehind;
    /** Our window is floating. */
    private boolean mPinned;
    /** enterPictureInPictureMode was just accepted and the mode change hasn't arrived yet. */
    private boolean mEntering;
    /** PiP was left to continue as background audio. */
    private boolean mAudioExit;
    /** A dismiss parked until the host is stopped. */
    private boolean mDismissPending;

    /** {@code chrome} = this activity's own overlays, hidden while floating. */
    public MiniPip(Activity host, View card, Runnable onClosed, View... chrome) {
        mHost = host;
        mCard = card;
        mOnClosed = onClosed;
        mChrome = chrome;
        // Added here and never removed by this class; only garbage collection takes an instance
        // out of sAll.
        sAll.add(this);
    }

    public static boolean isAutoEnabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO, true);
    }

    public static void setAutoEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO, enabled).apply();
    }

    private static boolean supported(Activity activity) {
        // Requires API 26 (O), where PictureInPictureParams exists, and the helper's support check
        // to pass.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Helpers.isPictureInPictureSupported(activity);
    }

    /** Should PiP be available: the player is playing, its card is shown and auto PiP is on. */
    private boolean canFloat() {
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        // Any failure disables floating: no player, paused, card not VISIBLE, closing, auto PiP
        // switched off, or audio-only mode on.
        return player != null && player.getPlayWhenReady() && mCard.getVisibility() == View.VISIBLE
                && !MiniPlayerBridge.isClosing() && isAutoEnabled(mHost) && !MobilePlaybackActivity.sAudioOnly;
    }

    /** Is any player window entering PiP before its mode change has been handled. */
    public static boolean isHostEntering() {
        // Matches an instance whose own mPinned is still false while isPinned() is true, meaning
        // an accepted request or the system already reports PiP but onModeChanged has not run.
        for (MiniPip other : sAll) if (!other.mPinned && other.isPinned()) return true;
        return false;
    }

    /** Finishes players left behind after an audio exit and brings a floating
     * player back to the front. Returns true when a floating player was started. */
    public static boolean expandFloating(Activity ctx) {
        // One pass: players left behind are finished and skipped; the first pinned player found is
        // brought forward and ends the loop.
        for (MiniPip other : sAll) {
            if (other.mBehind && !other.mPinned && !other.mHost.isFinishing()) {
                other.mBehind = false;
                NetPath.log("mini-pip behind-home closed on reopen");
                // Removes the task as well, so the background host leaves recents instead of
                // lingering.
                other.mHost.finishAndRemoveTask();
                continue;
            }
            if (other.mPinned && !other.mHost.isFinishing()) {
                try {
                    // REORDER_TO_FRONT brings an existing instance of the host activity forward
                    // instead of stacking a new copy.
                    ctx.startActivity(new Intent(ctx, other.mHost.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } catch (RuntimeException e) {
                    // A failed start reports false, so the caller treats nothing as reopened.
                    return false;
                }
                NetPath.log("mini-pip expand-on-reopen");
                return true;
            }
        }
        return false;
    }

    /** Feed autoEnter and the live aspect to the system. */
    public void update() {
        if (!supported(mHost)) return;
        boolean canFloat = canFloat();
        Rational aspect = aspect();
        // Dedup key such as "true|16/9|false"; an unchanged state skips the call to the system.
        String shown = canFloat + "|" + aspect + "|" + mPinned;
        if (shown.equals(mShown)) return;
        mShown = shown;
        try {
            // Auto-enter is offered only while not already floating.
            mHost.setPictureInPictureParams(params(canFloat && !mPinned, aspect));
        } catch (Exception e) {
            NetPath.log("mini-pip params-failed " + e.getClass().getSimpleName());
        }
    }

    /** Home press: enter PiP ourselves. Skipped on api 31+, where auto-enter
     * is used instead. */
    public void onUserLeaveHint() {
        // S is API 31; from there auto-enter set through update() handles the home press.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !supported(mHost)
                || mPinned || !canFloat()) {
            return;
        }
        // Hide the overlays before entering; restore them only if the system refuses.
        setChromeVisible(false);
        try {
            // A true result keeps mEntering set, so isPinned() reports true until onModeChanged
            // clears it.
            mEntering = mHost.enterPictureInPictureMode(params(false, aspect()));
        } catch (Exception e) {
            mEntering = false;
        }
        NetPath.log("mini-pip enter-request accepted=" + (mEntering ? "y" : "n"));
        if (!mEntering) setChromeVisible(true);
    }

    /** Hide the overlays while the window animates into PiP; bring them back if it doesn't. */
    public void onTransitioningToPip(boolean entering) {
        // Overlays come back only when no entry is under way, so a cancelled animation during real
        // floating leaves them hidden.
        if (entering) {
            setChromeVisible(false);
        } else if (!isPinned()) {
            setChromeVisible(true);
        }
    }

    /** True while floating, while an accepted entry request is pending, or
     * while the system reports PiP mode. */
    public boolean isPinned() {
        return mPinned || mEntering || mHost.isInPictureInPictureMode();
    }

    public void onModeChanged(boolean inPip) {
        // Cleared before the duplicate check, so an accepted request always ends when any mode
        // report arrives.
        mEntering = false;
        if (inPip == mPinned) return;
        mPinned = inPip;
        NetPath.log("mini-pip mode inPip=" + (inPip ? "y" : "n"));
        if (inPip) {
            // A new floating session starts without an audio exit; only the receiver registered
            // below can set it again.
            mAudioExit = false;
            watchAudio(true);
            fillWindow();
        } else {
            watchAudio(false);
            restoreCard();
            // Already stopped: close right away; otherwise wait for onStop.
            if (mHost instanceof LifecycleOwner
                    && !((LifecycleOwner) mHost).getLifecycle().getCurrentState()
                    .isAtLeast(Lifecycle.State.STARTED)) {
                close();
            } else {
                // Hosts that are not a LifecycleOwner always take this path; onStop then runs
                // close(), or onResume cancels it.
                mDismissPending = true;
            }
        }
        // Force the params to be sent again for the new mode.
        mShown = null;
        update();
    }

    /** The host re-appeared — drop any parked dismiss. */
    public void onResume() {
        // Coming back to the foreground cancels a held dismiss and the behind-after-audio marker.
        mDismissPending = false;
        mBehind = false;
    }

    public void onStop() {
        // Runs close() only when onModeChanged held a dismiss for this stop.
        if (mDismissPending) close();
    }

    /** After an audio exit the host stays alive in the background; otherwise
     * the player closes for real. */
    private void close() {
        mDismissPending = false;
        // After an audio exit, onClosed is skipped and the host is marked behind, so
        // expandFloating can finish it later.
        if (mAudioExit) {
            mAudioExit = false;
            mBehind = true;
            NetPath.log("mini-pip closed to audio");
        } else {
            NetPath.log("mini-pip closed");
            mOnClosed.run();
        }
    }

    private void fillWindow() {
        // Copy, because the live params object is changed in place below; the card's params must
        // be MarginLayoutParams or the cast throws.
        mSavedLp = new ViewGroup.MarginLayoutParams(
                (ViewGroup.MarginLayoutParams) mCard.getLayoutParams());
        mSavedZ = mCard.getTranslationZ();
        mSavedX = mCard.getTranslationX();
        mSavedY = mCard.getTranslationY();

        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) mCard.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.setMargins(0, 0, 0, 0);
        lp.setMarginStart(0);
        lp.setMarginEnd(0);
        mCard.setLayoutParams(lp);
        mCard.setTranslationX(0);
        mCard.setTranslationY(0);
        // A high elevation draws the card above any sibling that still shows.
        mCard.setTranslationZ(1000);
        // Stops a running shrinkBack animation so it cannot pull the card away from the
        // full-window state.
        mCard.animate().cancel();
        // Hide every sibling so only the player shows in the floating window.
        ViewGroup parent = (ViewGroup) mCard.getParent();
        // Each sibling's current visibility is saved before it is hidden, so the exit restores it
        // rather than forcing VISIBLE.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View sibling = parent.getChildAt(i);
            if (sibling != mCard) {
                mSiblingVisibility.put(sibling, sibling.getVisibility());
                sibling.setVisibility(View.INVISIBLE);
            }
        }
        // Resets alpha and scale, which an interrupted animation may have left partly applied.
        mCard.setAlpha(1f);
        mCard.setScaleX(1f);
        mCard.setScaleY(1f);
        mCard.setVisibility(View.VISIBLE);
        NetPath.log("mini-pip fill alpha=" + mCard.getAlpha() + " z=" + mCard.getZ());
        if (mCard instanceof MaterialCardView) {
            MaterialCardView c = (MaterialCardView) mCard;
            // Radius and stroke are saved and zeroed only for MaterialCardView, so the floating
            // window shows square, unbordered video.
            mSavedRadius = c.getRadius();
            mSavedStroke = c.getStrokeWidth();
            c.setRadius(0);
            c.setStrokeWidth(0);
        }
        setChromeVisible(false);
    }

    private void setChromeVisible(boolean visible) {
        for (View v : mChrome) if (v != null) v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void restoreCard() {
        // Siblings are restored first, even when there is no saved layout.
        for (Map.Entry<View, Integer> e : mSiblingVisibility.entrySet()) e.getKey().setVisibility(e.getValue());
        mSiblingVisibility.clear();
        // Read before the saved params go back; the new size takes effect only on the next layout,
        // so these still hold the full-window size.
        int fullW = mCard.getWidth();
        int fullH = mCard.getHeight();
        // No snapshot means fillWindow never ran or was already undone; only the overlays return.
        if (mSavedLp == null) {
            setChromeVisible(true);
            return;
        }
        if (mCard instanceof MaterialCardView) {
            ((MaterialCardView) mCard).setRadius(mSavedRadius);
            ((MaterialCardView) mCard).setStrokeWidth(mSavedStroke);
        }
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) mCard.getLayoutParams();
        lp.width = mSavedLp.width;
        lp.height = mSavedLp.height;
        lp.setMargins(mSavedLp.leftMargin, mSavedLp.topMargin,
                mSavedLp.rightMargin, mSavedLp.bottomMargin);
        lp.setMarginStart(mSavedLp.getMarginStart());
        lp.setMarginEnd(mSavedLp.getMarginEnd());
        mCard.setLayoutParams(lp);
        mCard.setTranslationZ(mSavedZ);
        mCard.setTranslationX(mSavedX);
        mCard.setTranslationY(mSavedY);
        // Clearing the snapshot makes a second restore skip the layout steps.
        mSavedLp = null;
        shrinkBack(fullW, fullH);
        setChromeVisible(true);
    }

    /** The card shrinks from the full-window size back to its own place instead
     * of snapping, once the next layout pass has settled its new bounds.
     * {@code fullW}/{@code fullH} are the card's size before the layout was restored. */
    private void shrinkBack(int fullW, int fullH) {
        // An unmeasured card (zero size) snaps back with no animation.
        if (fullW <= 0 || fullH <= 0) return;
        mCard.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // One-shot: the listener removes itself on the first pre-draw after the layout
                // change.
                mCard.getViewTreeObserver().removeOnPreDrawListener(this);
                int w = mCard.getWidth();
                int h = mCard.getHeight();
                // Skips the animation if the card was pinned again before this frame.
                if (w <= 0 || h <= 0 || mPinned) return true;
                mCard.setPivotX(0);
                mCard.setPivotY(0);
                // Example: full 1080x1920 and restored 360x640 give a scale of 3.0 on both axes,
                // so the card first covers the window exactly.
                mCard.setScaleX(fullW / (float) w);
                mCard.setScaleY(fullH / (float) h);
                // With the pivot at 0,0, this puts the scaled card's top-left corner at the
                // parent's origin, where the full-window card sat.
                mCard.setTranslationX(-mCard.getLeft());
                mCard.setTranslationY(-mCard.getTop());
                final float tx = mSavedX;
                final float ty = mSavedY;
                mCard.animate()
                        .scaleX(1f).scaleY(1f)
                        .translationX(tx).translationY(ty)
                        .setDuration(320)
                        .setInterpolator(new FastOutSlowInInterpolator())
                        .withEndAction(() -> {
                            // Puts the pivot back at the centre once the card has reached its own
                            // bounds.
                            mCard.setPivotX(w / 2f);
                            mCard.setPivotY(h / 2f);
                        })
                        .start();
                // Returning true lets the frame draw with the starting transform already applied.
                return true;
            }
        });
    }

    private static Rational aspect() {
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        VideoSize size = player != null ? player.getVideoSize() : VideoSize.UNKNOWN;
        // An unknown or zero video size falls back to 16:9.
        if (size.width <= 0 || size.height <= 0) return new Rational(16, 9);
        // Pixel aspect is included: 1920x1080 with a ratio of 1.0 gives 1.7778.
        float ratio = size.width * size.pixelWidthHeightRatio / size.height;
        // Clamped to 1:2 through 23:10 to stay inside the range of aspect ratios the platform
        // accepts.
        if (ratio < 0.5f) return new Rational(1, 2);
        if (ratio > 2.3f) return new Rational(23, 10);
        // Three decimal places: 1.7778 becomes 1778/1000, and 1080x1920 becomes 563/1000.
        return new Rational(Math.round(ratio * 1000), 1000);
    }

    private PictureInPictureParams params(boolean autoEnter, Rational aspect) {
        // Audio-only comes first in the action order, then play/pause.
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(aspect)
                .setActions(Arrays.asList(audioOnly(), playPause()));
        // Prefers the video frame inside the card for the source hint and falls back to the whole
        // card.
        View wide = mCard.findViewById(R.id.mobile_mini_player_frame);
        Rect source = new Rect();
        // The hint is set only when not floating and the view has a non-empty on-screen rect.
        if (!mPinned && (wide != null ? wide : mCard).getGlobalVisibleRect(source) && !source.isEmpty()) {
            b.setSourceRectHint(source);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setSeamlessResizeEnabled(true);
        // On API 31+ this is what lets a home press enter PiP without onUserLeaveHint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(autoEnter);
        return b.build();
    }

    /** Wire a control to toggle audio-only playback. */
    public static void wireAudioButton(View button) {
        if (button == null) return;
        syncAudioButton(button);
        button.setOnClickListener(v -> {
            // The static flag flips first; then the broadcast reaches watchAudio's receiver, which
            // is registered only while floating.
            MobilePlaybackActivity.sAudioOnly = !MobilePlaybackActivity.sAudioOnly;
            syncAudioButton(v);
            // Setting the package limits delivery to this app.
            v.getContext().sendBroadcast(new Intent("com.valvitra.mobile.action.PIP_AUDIO")
                    .setPackage(v.getContext().getPackageName())
                    .putExtra("toggle", true));
        });
    }

    public static void syncAudioButton(View button) {
        if (button == null) return;
        // Dimmed to 0.55 alpha while audio-only is off.
        button.setAlpha(MobilePlaybackActivity.sAudioOnly ? 1f : 0.55f);
        button.setSelected(MobilePlaybackActivity.sAudioOnly);
    }

    private RemoteAction playPause() {
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        // Chooses the icon and label from the current play-when-ready state, so update() must
        // resend params to switch them.
        boolean playing = player != null && player.getPlayWhenReady();
        String title = mHost.getString(playing ? R.string.mobile_player_pause : R.string.mobile_player_play);
        // Request codes 0 and 1, together with distinct actions, keep the two PendingIntents
        // separate; FLAG_IMMUTABLE stops the system from changing them.
        PendingIntent pi = PendingIntent.getBroadcast(mHost, 0,
                new Intent("com.valvitra.mobile.action.PIP_TOGGLE").setPackage(mHost.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new RemoteAction(
                Icon.createWithResource(mHost, playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play),
                title, title, pi);
    }

    private RemoteAction audioOnly() {
        String title = mHost.getString(R.string.mobile_player_audio_only);
        PendingIntent pi = PendingIntent.getBroadcast(mHost, 1,
                new Intent("com.valvitra.mobile.action.PIP_AUDIO").setPackage(mHost.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new RemoteAction(
                Icon.createWithResource(mHost, R.drawable.ic_player_headphones),
                title, title, pi);
    }

    private void watchAudio(boolean watch) {
        if (watch && mAudioReceiver == null) {
            mAudioReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Audio-only requested while floating: leave PiP by moving the task back.
                    mAudioExit = true;
                    // Moving the task back ends PiP; the resulting onModeChanged(false) sees
                    // mAudioExit, and close() marks the host behind instead of running onClosed.
                    mHost.moveTaskToBack(true);
                }
            };
            // Not exported, so only broadcasts from this app can trigger an audio exit.
            ContextCompat.registerReceiver(mHost, mAudioReceiver,
                    new IntentFilter("com.valvitra.mobile.action.PIP_AUDIO"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } else if (!watch && mAudioReceiver != null) {
            // Unregisters and clears the field, so the next entry registers a fresh receiver.
            mHost.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
    }
}
