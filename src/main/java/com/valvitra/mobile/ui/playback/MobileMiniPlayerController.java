/*
 * The mini player card of a screen that hosts it (a MiniPlayerBridge.MiniHost): while the watch
 * screen is gone and the shared player lives on (MiniPlayerBridge.isActive), the card
 * (mobile_mini_player, from the mobile_mini_player layout the host includes) shows the player's
 * picture with play/pause, audio-only, close and a progress line, in the type and size MiniSize
 * stores; a tap opens the watch screen again, which takes the same player where it is. A song
 * shows MeeTubeSongPill instead, and the disabled type shows nothing (the watch screen then closes
 * the player on leaving). The default card is resized by dragging it sideways. MiniPip floats the
 * card when the app is left while it plays; the controller tells it of the host's lifecycle and of
 * mode changes, which it reads from the window at each of them, and answers the floating window's
 * play/pause and audio-only actions. One controller per host screen, on the main thread; the
 * player and video are the bridge's, the controller only holds the views and the player it is
 * bound to.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.google.android.material.card.MaterialCardView;
import com.valvitra.mobile.ui.meetune.MeeTubeSongPill;

public final class MobileMiniPlayerController {
    private static final String ACTION_TOGGLE = "com.valvitra.mobile.action.PIP_TOGGLE";
    private static final String ACTION_AUDIO = "com.valvitra.mobile.action.PIP_AUDIO";
    private static final int TICK_MS = 500;

    private final Activity mActivity;
    private final MaterialCardView mCard;
    private AspectRatioFrameLayout mFrame;
    private TextureView mSurface;
    private ImageView mPlayPause;
    private ProgressBar mProgress;
    private MiniPip mPip;
    /** The shared player the card shows, or null while the card is hidden. */
    private ExoPlayer mPlayer;
    /** What MiniPip was last told: the window floats. */
    private boolean mFloating;
    /** A handoff from the watch screen is under way: the card fades in when it comes. */
    private boolean mHandoff;
    private float mDownX;
    private int mDownWidth;
    private boolean mResizing;

    private final Player.Listener mListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            showPlayPause();
            mPip.update();
        }

        /** The picture shows once a frame is on it (a sound-only stream never draws one). */
        @Override
        public void onRenderedFirstFrame() {
            mSurface.setVisibility(View.VISIBLE);
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            if (size.width > 0 && size.height > 0) {
                mFrame.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height);
            }
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mPlayer == null) {
                return;
            }
            long duration = mPlayer.getDuration();
            mProgress.setProgress(duration > 0 && duration != C.TIME_UNSET
                    ? (int) (1000 * mPlayer.getCurrentPosition() / duration) : 0);
            mCard.postDelayed(this, TICK_MS);
        }
    };

    /** The floating window's play/pause, and audio-only from it or from the card's button. */
    private final BroadcastReceiver mActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPlayer == null) {
                return;
            }
            if (ACTION_TOGGLE.equals(intent.getAction())) {
                mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
                return;
            }
            // The card's button flips the flag itself (and says so); the window's action asks for sound only.
            if (!intent.getBooleanExtra("toggle", false)) {
                MobilePlaybackActivity.sAudioOnly = true;
            }
            mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, MobilePlaybackActivity.sAudioOnly).build());
        }
    };

    public MobileMiniPlayerController(Activity activity) {
        mActivity = activity;
        mCard = activity.findViewById(R.id.mobile_mini_player);
        if (mCard == null) {
            return; // the screen has no card: nothing to show or float
        }
        mFrame = activity.findViewById(R.id.mobile_mini_player_frame);
        mSurface = activity.findViewById(R.id.mobile_mini_surface);
        mPlayPause = activity.findViewById(R.id.mobile_mini_play_pause);
        mProgress = activity.findViewById(R.id.mobile_mini_progress);
        View close = activity.findViewById(R.id.mobile_mini_close);
        View audio = activity.findViewById(R.id.mobile_mini_audio);
        mPip = new MiniPip(activity, mCard, MiniPlayerBridge::close, close, audio, mPlayPause, mProgress,
                activity.findViewById(R.id.mobile_mini_text));

        mCard.setOnClickListener(v -> expand());
        mPlayPause.setOnClickListener(v -> {
            if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
                mPlayer.seekTo(0);
            }
            mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
        });
        close.setOnClickListener(v -> MiniPlayerBridge.close());
        MiniPip.wireAudioButton(audio);
        mCard.setOnTouchListener(this::resize);
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                // After the host's own onResume, so a dismiss parked by a window expanded back is dropped.
                if (event == Lifecycle.Event.ON_RESUME) {
                    mPip.onResume();
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    unbind();
                }
            });
        }
    }

    /**
     * Shows the card over the bridge's player while the mini player has it, else hides it;
     * animate fades a card in that was hidden. Also picks up a PiP window expanded back to the app.
     */
    public void sync(boolean animate) {
        if (mCard == null) {
            return;
        }
        if (mFloating && !mActivity.isInPictureInPictureMode()) {
            floating(false);
        }
        boolean shown = MiniPlayerBridge.isActive() && MiniSize.type(mActivity) != MiniSize.DISABLED;
        // A song shows as MeeTube's pill over the screen instead of the card.
        if (shown && MeeTubeSongPill.show()) {
            shown = false;
        } else if (!shown) {
            MeeTubeSongPill.hide();
        }
        if (!shown) {
            unbind();
            mCard.setVisibility(View.GONE);
            mPip.update();
            return;
        }
        bind(MiniPlayerBridge.getPlayer());
        showPlayPause();
        // While floating the card fills the window as MiniPip left it, until it comes back.
        if (!mFloating) {
            MiniSize.apply(mActivity);
            MiniSize.bindText(mActivity);
            Video video = MiniPlayerBridge.getVideo();
            mCard.setContentDescription(video != null ? video.getTitle() : null);
            mCard.setTranslationY(-((MiniPlayerBridge.MiniHost) mActivity).getMiniCardBottomOffsetPx());
            if (mCard.getVisibility() != View.VISIBLE && (animate || mHandoff)) {
                mCard.setAlpha(0f);
                mCard.animate().alpha(1f).setDuration(200).start();
            }
            mHandoff = false;
            mCard.setVisibility(View.VISIBLE);
        }
        mPip.update();
    }

    /** The host pauses: it is going into picture-in-picture when its window already floats. */
    public void onHostPause() {
        if (mCard != null && !mFloating && mActivity.isInPictureInPictureMode()) {
            floating(true);
        }
    }

    /** The host stops: a floating window that was closed closes the player with it. */
    public void onHostStop() {
        if (mCard == null) {
            return;
        }
        if (mFloating && !mActivity.isInPictureInPictureMode()) {
            floating(false);
        }
        mPip.onStop();
    }

    /**
     * The watch screen is leaving: the card will take the player. False when this screen shows
     * no card (none in its layout, or the type is disabled); else onReady runs now.
     */
    public boolean prepareForHandoff(Runnable onReady) {
        if (mCard == null || MiniSize.type(mActivity) == MiniSize.DISABLED) {
            return false;
        }
        mHandoff = true;
        onReady.run();
        return true;
    }

    /** Back to the watch screen, which plays the same video on from where the card is. */
    private void expand() {
        Video video = MiniPlayerBridge.getVideo();
        if (video != null) {
            PlaybackPresenter.instance(mActivity).openVideo(video);
        }
    }

    private void floating(boolean floating) {
        mFloating = floating;
        mPip.onModeChanged(floating);
    }

    private void bind(ExoPlayer player) {
        if (player == mPlayer) {
            return;
        }
        unbind();
        mPlayer = player;
        player.addListener(mListener);
        player.setVideoTextureView(mSurface);
        VideoSize size = player.getVideoSize();
        mListener.onVideoSizeChanged(size);
        IntentFilter filter = new IntentFilter(ACTION_TOGGLE);
        filter.addAction(ACTION_AUDIO);
        ContextCompat.registerReceiver(mActivity, mActions, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        mTick.run();
    }

    private void unbind() {
        if (mPlayer == null) {
            return;
        }
        mCard.removeCallbacks(mTick);
        mActivity.unregisterReceiver(mActions);
        mPlayer.removeListener(mListener);
        mPlayer.clearVideoTextureView(mSurface); // only while the picture is still on the card
        mSurface.setVisibility(View.INVISIBLE);
        mPlayer = null;
    }

    private void showPlayPause() {
        boolean playing = mPlayer != null && mPlayer.getPlayWhenReady();
        mPlayPause.setImageResource(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        mPlayPause.setContentDescription(mActivity.getString(
                playing ? R.string.mobile_player_pause : R.string.mobile_player_play));
    }

    /**
     * The default card grows as it is dragged away from its end edge and shrinks back, between
     * MiniSize's limits, at 16:9; the width is kept on release. A touch that doesn't move is a tap.
     */
    private boolean resize(View card, MotionEvent event) {
        if (MiniSize.type(mActivity) != MiniSize.DEFAULT) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownWidth = card.getWidth();
                mResizing = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float grown = mDownX - event.getRawX();
                if (!mResizing && Math.abs(grown) < ViewConfiguration.get(mActivity).getScaledTouchSlop()) {
                    return false;
                }
                mResizing = true;
                card.setPressed(false);
                ViewGroup.LayoutParams lp = card.getLayoutParams();
                lp.width = Math.round(width(card, grown));
                lp.height = Math.round(lp.width * 9f / 16f);
                card.setLayoutParams(lp);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mResizing) {
                    return false;
                }
                mResizing = false;
                MiniSize.commitWidth(card, width(card, mDownX - event.getRawX()));
                return true;
            default:
                return mResizing;
        }
    }

    private float width(View card, float grown) {
        return Math.max(MiniSize.minWidth(card), Math.min(MiniSize.maxWidth(card), mDownWidth + grown));
    }
}
