/*
 * Drives a full-screen player view: update() runs on each tick and copies the controls' position,
 * play state, like state, stream volume and audio format into the seek bar, time labels, icons and
 * format pill, and starts caching of the current and next song. show() and hide() start and stop
 * that tick, the pulse and the canvas clip. openFrom() cancels pending swings and loads names and
 * art. Taps on the cover seek by the configured increment and show a label whose total adds up.
 * slide(), land(), fadeAllBut() and ground() animate the root and its layers during a swipe down
 * or a cover flight. mMode selects the page: cover taps count only in 0, 3 shows the queue list
 * and 4 the games page.
 */
package com.valvitra.mobile.ui.playback;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.SuggestionsController;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneCanvas;
import com.valvitra.mobile.ui.meetune.MeeTuneSongCache;
import com.valvitra.mobile.ui.meetune.games.GamesPage;
import java.util.Map;
import java.util.WeakHashMap;

public final class MeeTunePlayerSkin {
    /**
     * Both maps are static, so swings are shared by every instance; they are keyed by view and
     * held weakly, so a collected view drops its entry. openFrom() cancels and removes the entries
     * for the art and the title box.
     */
    private static final Map<Object, ValueAnimator> SWINGS = new WeakHashMap<>();
    private static final Map<Object, Float> SWUNG = new WeakHashMap<>();
    private float mArtCorner;
    private boolean mArtLeaving;
    private View mCanvas;
    private MeeTuneCanvas.Clip mCanvasClip;
    private ExoPlayer mCanvasPlayer;
    /**
     * Set while a cover flight is running; land() acts only when it is true, and clears it.
     */
    private boolean mFlying;
    private boolean mFormatLeaving;
    /**
     * While true, update() keeps reading the audio format and shows it only once it differs from
     * mShownFormat.
     */
    private boolean mFormatPending;
    private Rect mFrom;
    private GamesPage mGamesPage;
    private boolean mLand;
    private boolean mNextArtFetched;
    private Drawable mPendingArt;
    private EqBars mQueueBars;
    private boolean mQueueDragging;
    private TextView mSeekLabel;
    /**
     * Direction of the last cover seek (-1, 0 or 1); mHideSeekLabel resets it to 0, so the next
     * tap after the label fades starts a new total.
     */
    private int mSeekSign;
    private long mSeekTotalS;
    private boolean mSeeking;
    private Format mShownFormat;
    private float mSlideCorner;
    private boolean mSliding;
    private Video mVideo;
    private String mVideoId;
    private boolean mVideoSong;
    /**
     * Null means no earlier state has been seen, so the first update() after a hide does not pop
     * the title.
     */
    private Boolean mWasPlaying;
    private int mMode = 0;
    /**
     * Set to -1 for three seconds after playPrevious(), otherwise 1.
     */
    private int mDir = 1;
    /**
     * Base opacity of the scrim layer, which ground() scales instead of 1.
     */
    private float mDim = 0.25F;
    /**
     * Clearing the sign here makes the next tap restart mSeekTotalS rather than add to a total
     * that is no longer on screen.
     */
    private final Runnable mHideSeekLabel = () -> {
        mSeekSign = 0;
        TextView label = mSeekLabel;
        if (label != null) {
            label.animate().alpha(0.0F).setDuration(200L).start();
        }
    };
    private final Controls mControls;
    private final boolean mGlacier;
    private final View mRoot;
    private final MeeTunePulse mPulse;
    private final ImageView mArt;
    private final TextView mFormat;
    private final TextView mTitle;
    private final TextView mArtist;
    private final ImageView mLike;
    private final SeekBar mSeek;
    private final TextView mElapsed;
    private final TextView mRemaining;
    private final ImageView mPlay;
    private final SeekBar mVolume;
    private final AudioManager mAudio;
    private final View mControlsColumn;
    private final View mTitleRow;
    private final ImageView mHeadLike;
    private final RecyclerView mQueueList;

    /** Fades and pushes away every control except the title block, then lowers the ground. */
    private void fadeAllBut(float progress, float travel) {
        // Controls are fully gone by progress 0.4; at progress 0.2 alpha is 0.5.
        float alpha = Math.max(0.0F, 1.0F - 2.5F * progress);
        View titleBox = (View) mTitle.getParent();
        ViewGroup column = (ViewGroup) mControlsColumn;
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            // The title row is skipped here and handled below, where only its title box is spared.
            if (child != mTitleRow) {
                child.setAlpha(alpha);
                child.setTranslationY(48.0F * travel * progress);
            }
        }
        ViewGroup row = (ViewGroup) mTitleRow;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child != titleBox) {
                child.setAlpha(alpha);
                // The horizontal push grows as alpha falls: at alpha 0.5 and travel 1 the children
                // move 36 px.
                child.setTranslationX(72.0F * travel * (1.0F - alpha));
            }
        }
        mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_handle).setAlpha(alpha);
        // The ground fades a little more slowly than the controls and reaches 0 at progress of
        // about 0.67.
        ground(Math.max(0.0F, 1.0F - progress * 1.5F));
    }

    /** Sets the opacity of the background and the backdrop layers, leaving the art and canvas alone. */
    private void ground(float level) {
        // mutate() keeps this alpha change off other users of the same drawable; level 0.5 gives
        // 128.
        mRoot.getBackground().mutate().setAlpha(Math.round(255.0F * level));
        ViewGroup group = (ViewGroup) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_source);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Art and canvas keep their own opacity so they stay visible while the backdrop fades.
            if (child != mArt && child != mCanvas) {
                // The scrim scales from mDim, so level 0.5 gives it 0.125 while other layers get
                // 0.5.
                child.setAlpha(base(child) * level);
            }
        }
    }

    private float base(View view) {
        if (view.getId() == com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_scrim) {
            return mDim;
        }
        return 1.0F;
    }

    /** Ends a cover flight and puts the art and title back in their resting state. */
    private void land() {
        // Without a running flight the views are already at rest, so nothing is reset.
        if (!mFlying) {
            return;
        }
        mFlying = false;
        ((ViewGroup) mRoot).setClipChildren(true);
        mArt.setScaleX(1.0F);
        mArt.setScaleY(1.0F);
        mArt.setTranslationX(0.0F);
        mArt.setTranslationY(0.0F);
        mArtCorner = 0.0F;
        mArt.invalidateOutline();
        ((FadeImage) mArt).setFade(mLand ? 0.0F : 1.0F);
        mArt.setAlpha(1.0F);
        View titleBox = (View) mTitle.getParent();
        titleBox.setAlpha(1.0F);
        titleBox.setScaleX(1.0F);
        titleBox.setScaleY(1.0F);
        titleBox.setTranslationX(0.0F);
        titleBox.setTranslationY(0.0F);
        titleBox.setClipBounds(null);
        mTitle.setSelected(true);
        // Progress 0 brings every other control back to alpha 1 with no offset and the ground to
        // full.
        fadeAllBut(0.0F, 0.0F);
    }

    /** Screen bounds of the view's layout slot, ignoring its own translation and scale. */
    private static void screenRect(View view, Rect out) {
        int[] location = new int[2];
        ((View) view.getParent()).getLocationOnScreen(location);
        int left = location[0] + view.getLeft();
        int top = location[1] + view.getTop();
        out.set(left, top, view.getWidth() + left, view.getHeight() + top);
    }

    ViewGroup root() {
        return (ViewGroup) mRoot;
    }

    boolean isShown() {
        return mRoot.getVisibility() == View.VISIBLE;
    }

    private void playPrevious() {
        ((GlowIcon) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_previous)).dash(-1);
        // The reset runs three seconds after each call; openFrom() also sets the direction back to
        // 1.
        mDir = -1;
        mRoot.postDelayed(() -> mDir = 1, 3000L);
        mControls.previous();
    }

    private void playNext() {
        ((GlowIcon) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_next)).dash(1);
        mControls.next();
    }

    private boolean onCover(float x, float y) {
        // Hits count only on the cover page with the art visible; both edges of the art are
        // inclusive.
        if (mMode == 0 && mArt.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            mArt.getLocationOnScreen(location);
            int left = location[0];
            if (x >= left && x <= left + mArt.getWidth()) {
                int top = location[1];
                if (y >= top && y <= top + mArt.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps on the left or right third of the cover seek back or forward. */
    private boolean seekFromCover(float x, float y) {
        // Live streams are never seeked from the cover.
        if (mMode == 0 && mArt.getVisibility() == View.VISIBLE && !mControls.live()) {
            int[] location = new int[2];
            mArt.getLocationOnScreen(location);
            float localX = x - location[0];
            float localY = y - location[1];
            int width = mArt.getWidth();
            // Taps above or below the art and a zero-width art are rejected before the thirds are
            // worked out.
            if (!(localY < 0.0F) && !(localY > mArt.getHeight()) && width != 0) {
                float widthF = width;
                int sign;
                // For a 300 px wide art, x below 105 seeks back, x above 195 seeks forward, and
                // the middle returns false so the tap can be handled elsewhere.
                if (localX < 0.35F * widthF) {
                    sign = -1;
                } else if (localX > widthF * 0.65F) {
                    sign = 1;
                } else {
                    sign = 0;
                }
                if (sign == 0) {
                    return false;
                }
                // The step is never less than one second.
                long step = Math.max(1000, PlayerData.instance(mRoot.getContext()).getSeekIncrementMs());
                long duration = mControls.duration();
                long target = Math.max(0L, mControls.position() + sign * step);
                // With a known duration the target stays 500 ms short of the end: duration 180000,
                // position 178000 and step 10000 give 179500.
                long clamped = duration > 0L ? Math.min(target, duration - 500L) : target;
                mControls.seek(clamped);
                Haptics.click(mRoot);
                // Repeated taps in the same direction add up in the label
                mSeekTotalS = (sign == mSeekSign ? mSeekTotalS : 0L) + step / 1000L;
                mSeekSign = sign;
                showSeekLabel(sign, location, width);
                // The short delay lets the seek bar and times show the new position.
                mRoot.postDelayed(this::update, 100L);
                return true;
            }
        }
        return false;
    }

    private void showSeekLabel(int sign, int[] artLocation, int artWidth) {
        // The label is built once, lazily, and added to the root; later calls only reuse it.
        if (mSeekLabel == null) {
            float density = mRoot.getResources().getDisplayMetrics().density;
            (mSeekLabel = new TextView(mRoot.getContext())).setTextColor(-1);
            mSeekLabel.setTextSize(14.0F);
            mSeekLabel.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0x73000000);
            background.setCornerRadius(100.0F * density);
            mSeekLabel.setBackground(background);
            float horizontal = 14.0F * density;
            int horizontalPx = Math.round(horizontal);
            float vertical = density * 7.0F;
            mSeekLabel.setPadding(horizontalPx, Math.round(vertical), Math.round(horizontal), Math.round(vertical));
            mSeekLabel.setAlpha(0.0F);
            ((ViewGroup) mRoot).addView(mSeekLabel, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        int seconds = (int) mSeekTotalS;
        // The direction mark comes before the count for a back seek and after it for a forward
        // seek.
        mSeekLabel.setText(new StringBuilder().append(sign < 0 ? "\u00ab " : "")
                .append(mRoot.getResources()
                .getQuantityString(com.dortevo.smartyoutubetv2.tv.R.plurals.seconds, seconds, String.valueOf(seconds)))
                .append(sign > 0 ? " \u00bb" : "").toString());
        // Measuring first gives the width and height needed to centre the label.
        mSeekLabel.measure(0, 0);
        int[] rootLocation = new int[2];
        mRoot.getLocationOnScreen(rootLocation);
        // The label centres at 18% or 82% of the art width, in root coordinates.
        float centerX = artLocation[0] - rootLocation[0] + artWidth * (sign < 0 ? 0.18F : 0.82F);
        float centerY = artLocation[1] - rootLocation[1] + mArt.getHeight() * 0.5F;
        mSeekLabel.setTranslationX(centerX - mSeekLabel.getMeasuredWidth() / 2.0F);
        mSeekLabel.setTranslationY(centerY - mSeekLabel.getMeasuredHeight() / 2.0F);
        mSeekLabel.bringToFront();
        mSeekLabel.animate().cancel();
        mSeekLabel.setAlpha(1.0F);
        // Dropping the pending hide keeps the label up until 700 ms after the last tap.
        mRoot.removeCallbacks(mHideSeekLabel);
        mRoot.postDelayed(mHideSeekLabel, 700L);
    }

    /** Whether a swipe down at this point belongs to the page content rather than closing the player. */
    boolean holdsSwipeDown(float x, float y) {
        // In mode 4 only a point inside the game field (right and bottom edges excluded) holds the
        // swipe; in mode 3 the queue holds it while it can still scroll up; every other mode
        // returns false.
        int mode = mMode;
        if (mode == 4) {
            GamesPage gamesPage = mGamesPage;
            if (gamesPage != null && gamesPage.hasGame()) {
                View field = mGamesPage.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.game_field);
                int[] location = new int[2];
                field.getLocationOnScreen(location);
                int left = location[0];
                if (x >= left && x < left + field.getWidth()) {
                    int top = location[1];
                    if (y >= top && y < top + field.getHeight()) {
                        return true;
                    }
                }
            }
            return false;
        }
        return mode == 3 && mQueueList.canScrollVertically(-1);
    }

    void openFrom(Rect rect, Bitmap bitmap) {
        // The rect is copied, so later changes by the caller do not reach mFrom.
        mFrom = new Rect(rect);
        mRoot.animate().cancel();
        Motion.stopFrost(mRoot);
        mRoot.setAlpha(1.0F);
        View titleBox = (View) mTitle.getParent();
        View[] views = {mArt, titleBox};
        // Any running swing on the art or title box is cancelled and both are placed back at zero
        // before new content arrives.
        for (int i = 0; i < 2; i++) {
            View view = views[i];
            ValueAnimator animator = SWINGS.remove(view);
            if (animator != null) {
                animator.cancel();
            }
            place(view, 0.0F, 0.0F, 0.0F);
            SWUNG.remove(view);
        }
        mArtLeaving = false;
        mPendingArt = null;
        mDir = 1;
        Video video = mVideo;
        if (video != null) {
            showNames(video);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            // The bitmap is copied into a new immutable ARGB_8888 bitmap; a recycled or null
            // source leaves the current art in place.
            showArt(new BitmapDrawable(mRoot.getResources(), bitmap.copy(Bitmap.Config.ARGB_8888, false)));
        }
    }

    private void showNames(Video video) {
        mTitle.setText(video.getTitle());
        mTitle.setSelected(true);
        mArtist.setText(video.getAuthor());
        ((TextView) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_head_title))
                .setText(video.getTitle());
        ((TextView) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_head_artist))
                .setText(video.getAuthor());
    }

    void show() {
        // Calling show() on a visible player does nothing.
        if (!isShown()) {
            mRoot.setTranslationY(0.0F);
            showExtras();
            mRoot.setVisibility(View.VISIBLE);
            Motion.frostIn(mRoot);
            // Removing before posting keeps a single tick chain running.
            mRoot.removeCallbacks(mTick);
            mRoot.post(mTick);
            MeeTuneCanvas.Clip clip = mCanvasClip;
            // A clip kept by hide() starts again here.
            if (clip != null) {
                startCanvas(clip);
            }
        }
    }

    void hide() {
        // Leaving the player always drops the games page back to the cover.
        if (mMode == 4) {
            setMode(0);
        }
        mRoot.removeCallbacks(mTick);
        mPulse.setRunning(false);
        sweep(false);
        if (!mVideoSong && mCanvasPlayer != null && mCanvas.getVisibility() == View.VISIBLE) {
            // Keep the clip so the canvas can start again when the player is shown
            MeeTuneCanvas.Clip clip = mCanvasClip;
            stopCanvas();
            mCanvasClip = clip;
        }
        // Cleared so the first update() after the next show does not treat a state change as a
        // toggle.
        mWasPlaying = null;
        mRoot.setVisibility(View.GONE);
    }

    void restore() {
        if (isShown()) {
            showExtras();
        }
        // Only a player left partly slid down is reset; slide(0) restores scale, alpha, ground and
        // outline.
        if (isShown() && mRoot.getTranslationY() != 0.0F) {
            slide(0.0F);
            Motion.frostIn(mRoot);
        }
    }

    /** Follows a swipe down: the player drops, shrinks, rounds its corners and fades. */
    private void slide(float amount) {
        boolean sliding = mSliding;
        // A non-positive amount ends the slide, but only if one is running.
        if (amount <= 0.0F) {
            if (!sliding) {
                return;
            }
            mSliding = false;
            mRoot.setTranslationY(0.0F);
            mRoot.setScaleX(1.0F);
            mRoot.setScaleY(1.0F);
            mRoot.setAlpha(1.0F);
            ground(1.0F);
            mRoot.setClipToOutline(false);
            mRoot.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            return;
        }
        // The rounded outline and clipping are installed once, when the slide begins.
        if (!sliding) {
            mRoot.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mSlideCorner);
                }
            });
            mRoot.setClipToOutline(true);
        }
        mSliding = true;
        // The corner reaches its full 28 dp at amount 0.25.
        mSlideCorner = mRoot.getResources().getDisplayMetrics().density * 28.0F * Math.min(1.0F, 4.0F * amount);
        mRoot.invalidateOutline();
        // The ground is gone by amount one third.
        ground(Math.max(0.0F, 1.0F - Math.min(1.0F, amount) * 3.0F));
        float clamped = Math.min(1.0F, amount);
        mRoot.setPivotX(mRoot.getWidth() / 2.0F);
        // A top-centre pivot makes the player shrink toward its top edge.
        mRoot.setPivotY(0.0F);
        // Translation is not clamped, so it keeps growing past amount 1.
        mRoot.setTranslationY(amount * mRoot.getHeight() * 0.6F);
        float scale = 1.0F - 0.08F * clamped;
        mRoot.setScaleX(scale);
        mRoot.setScaleY(scale);
        // At amount 0.5: scale 0.96, alpha 0.3, drop of 0.3 of the height.
        mRoot.setAlpha(Math.max(0.0F, 1.0F - clamped * 1.4F));
    }

    private void like() {
        // Likes need an Activity context; update() is passed as the callback to refresh the
        // hearts.
        if (mVideo != null && mRoot.getContext() instanceof Activity) {
            MeeTune.toggleLike((Activity) mRoot.getContext(), mVideo, this::update);
        }
    }

    private boolean liked() {
        Video video = mVideo;
        return video != null && MeeTune.liked(video.videoId);
    }

    private void update() {
        long duration = mControls.duration();
        long position = mControls.position();
        boolean live = mControls.live();
        mSeek.setEnabled(!live);
        if (live) {
            // A live stream pins the bar at 1000 and shows the live text with no remaining time.
            mSeek.setProgress(1000);
            mElapsed.setText(com.dortevo.smartyoutubetv2.tv.R.string.mobile_player_live);
            mRemaining.setText("");
        } else if (!mSeeking) {
            // Progress is per mille: position 60000 of 240000 gives 250; an unknown duration gives
            // 0.
            mSeek.setProgress(duration > 0L ? (int) (1000L * position / duration) : 0);
            showTimes(position, duration);
        }
        boolean playing = mControls.playing();
        mPlay.setImageResource(playing ? com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_pause
                : com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_play);
        if (mGlacier) {
            ((GlowSeek) mSeek).setMoving(playing);
        }
        Boolean wasPlaying = mWasPlaying;
        // The title pops only on a real change of play state, not on the first tick.
        if (wasPlaying != null && wasPlaying.booleanValue() != playing) {
            popTitle(playing);
        }
        mWasPlaying = playing;
        ExoPlayer canvasPlayer = mCanvasPlayer;
        // The canvas clip plays and pauses with the song.
        if (canvasPlayer != null && canvasPlayer.getPlayWhenReady() != playing) {
            mCanvasPlayer.setPlayWhenReady(playing);
        }
        int heart;
        if (liked()) {
            heart = com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_heart_filled;
        } else {
            heart = com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_heart;
        }
        mLike.setImageResource(heart);
        mHeadLike.setImageResource(heart);
        followLyrics(position);
        // The volume bar runs at 100 steps per stream volume level
        if (mAudio != null && !mVolume.isPressed()) {
            int streamVolume = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Progress 749 rounds to 7, so a stream volume of 7 leaves the bar as it is; a pressed
            // bar is never overwritten.
            if (Math.round(mVolume.getProgress() / 100.0F) != streamVolume) {
                mVolume.setProgress(streamVolume * 100);
            }
        }
        // The format is read when the pill is empty or a new format is pending, and never while
        // the pill is leaving.
        if ((mFormat.length() == 0 || mFormatPending) && !mFormatLeaving) {
            Format format = mControls.audioFormat();
            if (format != null && (!mFormatPending || format != mShownFormat)) {
                mFormatPending = false;
                showFormat(format);
                blurPill(false);
            }
        }
        ((EqBars) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_eq)).setPlaying(playing);
        if (mMode == 3) {
            if (!mQueueDragging) {
                refreshQueue();
            }
            EqBars queueBars = mQueueBars;
            if (queueBars != null) {
                queueBars.setPlaying(playing);
            }
        }
        // The next art is fetched once, after three seconds of play, while the flag is clear.
        if (!mNextArtFetched && position > 3000L) {
            mNextArtFetched = true;
            fetchNextArt();
        }
        // Runs on every tick after three seconds of play; local files are not recorded.
        if (position > 3000L && mControls.playing()) {
            Video video = mVideo;
            if (video != null && video.localUri == null) {
                Format format = mControls.audioFormat();
                MeeTuneSongCache.remember(mRoot.getContext(), mVideoId, format != null ? format.id : null);
            }
        }
        // After eight seconds of play the next suggestion is prefetched, unless it is the current
        // song.
        if (position > 8000L && mControls.playing()) {
            SuggestionsController controller = PlaybackPresenter.instance(mRoot.getContext())
                    .getController(SuggestionsController.class);
            Video next;
            if (controller != null) {
                next = controller.getNext();
            } else {
                next = null;
            }
            Format format = mControls.audioFormat();
            if (next != null && next.videoId != null && !next.videoId.equals(mVideoId)) {
                MeeTuneSongCache.fetch(mRoot.getContext(), next.videoId, format != null ? format.id : null);
            }
        }
    }
}
