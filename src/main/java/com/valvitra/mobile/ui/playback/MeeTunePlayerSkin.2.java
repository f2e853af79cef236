/*
 * Builds the audio player overlay inside a given pane and wires it to a Controls object supplied
 * by the host. The constructor inflates the layout, caches its views in final fields and attaches
 * listeners. Buttons and cover gestures forward to Controls. The seek and volume bars convert
 * between bar progress and player time or stream volume. Layout and inset listeners refit the art,
 * handle and controls as size, orientation and system bars change. An int mode, switched through
 * setMode, picks the page on show, and an audio device callback kept only while the root is
 * attached refreshes the output display.
 */
package com.valvitra.mobile.ui.playback;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneSongMenu;
import java.util.List;

/** Renders the audio player skin over the player controls. */
public final class MeeTunePlayerSkin {

    /**
     * Host callbacks: actions the skin triggers, plus the queries it reads back to draw state,
     * such as position, duration, playing, liked and the audio format.
     */
    interface Controls {
        void videoBack(); void minimize(); void cast();
        void comments(); void more(); void like();
        boolean hasComments(); void previous(); void play(Video video);
        List<Video> related(); void next(); void playPause();
        ExoPlayer player(); Format audioFormat(); boolean live();
        void seek(long pos); long position(); long duration(); boolean playing();
        boolean liked();
    }

    /**
     * The art outline rounds at whichever of these two radii is larger at the moment it is
     * computed.
     */
    private float mArtCorner;
    private float mArtRest;
    private boolean mFocus;
    private boolean mGamesHint;
    private boolean mLand;
    /**
     * Uptime in milliseconds until which the remaining-time label stays in the state toggled by a
     * tap; 0 ends it. A tap at uptime 50,000 sets 60,000, and a second tap at 55,000 resets it to
     * 0.
     */
    private long mShowTotalUntil;
    /**
     * Page selector: the lyrics button toggles 0 and 1, tapping the lyric lines toggles 1 and 2,
     * the queue button toggles 3 and 0, and in 4 the queue close button calls backFromGames
     * instead of returning to 0.
     */
    private int mMode = 0;
    /**
     * Uptime of the last touch on the lyrics scroll; it starts at -4000, so at startup it reads as
     * at least 4000 ms in the past.
     */
    private long mTouchedAt = -4000L;
    /**
     * Last volume step the bar reported; -1 differs from every real step, so the first user change
     * always gives a haptic tick.
     */
    private int mFeltVolume = -1;
    private final View mRoot;
    private final ImageView mBg;
    private final MeeTunePulse mPulse;
    private final ImageView mArt;
    private final TextView mTitle;
    private final TextView mArtist;
    private final TextView mFormat;
    private final ImageView mLike;
    private final ImageView mPlay;
    private final SeekBar mSeek;
    private final TextView mElapsed;
    private final TextView mRemaining;
    private final SeekBar mVolume;
    private final AudioManager mAudio;
    private final int mStyle; // MeeTune.playerStyle: non-zero is glacier, 2 is glastic
    private final boolean mGlacier;
    private final boolean mGlastic;
    private final View mPage;
    private final View mControlsColumn;
    private final View mTitleRow;
    private final View mLineRow;
    private final TextView mLine;
    private final ScrollView mLyricsScroll;
    private final LinearLayout mLyricLines;
    private final ImageView mHeadLike;
    private final ImageView mHeadMore;
    private final View mQueuePage;
    private final View mQueueClose;
    private final EditText mQueueSearch;
    private final RecyclerView mQueueList;
    private Drawable mLineRipple;
    private final ImageView mLyricsButton;
    private View mButtonRow;

    /**
     * True only between the start and stop of a touch drag on the seek bar.
     */
    private boolean mSeeking;
    private Video mVideo;
    private Drawable mLyricsButtonBg;
    private final Controls mControls;

    MeeTunePlayerSkin(ViewGroup pane, Controls controls) {
        mControls = controls;
        Context ctx = pane.getContext();
        // Both style flags derive once from this value and stay fixed for the life of the skin.
        mStyle = MeeTune.playerStyle(ctx);
        mGlacier = mStyle != 0;
        mGlastic = mStyle == 2;
        // Inflating with the pane as parent but without attaching gives the root the pane's layout
        // params; the explicit addView then attaches it, and the high elevation draws it above the
        // pane's other children.
        mRoot = LayoutInflater.from(ctx).inflate(R.layout.meetune_player, pane, false);
        pane.addView(mRoot);
        mRoot.setElevation(100f);
        mBg = mRoot.findViewById(R.id.meetune_player_bg);
        mPulse = new MeeTunePulse(mBg);
        mArt = mRoot.findViewById(R.id.meetune_player_art);
        mTitle = mRoot.findViewById(R.id.meetune_player_title);
        mArtist = mRoot.findViewById(R.id.meetune_player_artist);
        mFormat = mRoot.findViewById(R.id.meetune_player_format);
        mLike = mRoot.findViewById(R.id.meetune_player_like);
        mSeek = mRoot.findViewById(R.id.meetune_player_seek);
        ((GlowSeek) mSeek).setPictureThumb(true);
        mElapsed = mRoot.findViewById(R.id.meetune_player_elapsed);
        mRemaining = mRoot.findViewById(R.id.meetune_player_remaining);
        mPlay = mRoot.findViewById(R.id.meetune_player_play);
        mVolume = mRoot.findViewById(R.id.meetune_player_volume);
        mAudio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mPage = mRoot.findViewById(R.id.meetune_player_lyrics_page);
        mControlsColumn = mRoot.findViewById(R.id.meetune_player_controls);
        mTitleRow = mRoot.findViewById(R.id.meetune_player_title_row);
        mLineRow = mRoot.findViewById(R.id.meetune_player_line_row);
        mLineRipple = mLineRow.getBackground();
        mLine = mRoot.findViewById(R.id.meetune_player_line);
        mLyricsScroll = mRoot.findViewById(R.id.meetune_player_lyrics_scroll);
        mLyricLines = mRoot.findViewById(R.id.meetune_player_lyrics_lines);
        mHeadLike = mRoot.findViewById(R.id.meetune_player_head_like);
        mHeadMore = mRoot.findViewById(R.id.meetune_player_head_more);
        mLyricsButton = mRoot.findViewById(R.id.meetune_player_lyrics);
        mLyricsButtonBg = mLyricsButton.getBackground();
        mQueuePage = mRoot.findViewById(R.id.meetune_player_queue_page);
        mQueueClose = mRoot.findViewById(R.id.meetune_player_queue_close);
        mQueueSearch = mRoot.findViewById(R.id.meetune_player_queue_search);
        mQueueList = mRoot.findViewById(R.id.meetune_player_queue_list);
        mQueueList.setLayoutManager(new LinearLayoutManager(ctx));
        mQueueList.setAdapter(mQueue);
        // With no item animator, list changes apply at once without animating rows.
        mQueueList.setItemAnimator(null);
        mQueueDrag.attachToRecyclerView(mQueueList);
        mQueueClose.setOnClickListener(v -> { if (mMode == 4) backFromGames(); else setMode(0); });
        mQueueSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every edit to the search text reruns refreshQueue, so the list follows each
            // keystroke.
            public void afterTextChanged(Editable s) { refreshQueue(); }
        });
        // The background draws larger than its view.
        mBg.setScaleX(1.3f);
        mBg.setScaleY(1.3f);

        // Refit the art when the controls' top moves.
        mRoot.findViewById(R.id.meetune_player_controls).addOnLayoutChangeListener(
                (v, l, t, r, b, pl, pt, pr, pb) -> { if (t != pt) v.post(this::fitArt); });

        applyAmbient();
        // Round the art at the larger of its two corner radii.
        mArt.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        Math.max(mArtCorner, mArtRest));
            }
        });
        // Without clipping, the outline would shape only the shadow and the art would still draw
        // square corners.
        mArt.setClipToOutline(true);
        ((FadeImage) mArt).setFeather(true);
        // Any change to the art's own bounds refits it at once, with no post.
        mArt.addOnLayoutChangeListener((v, l, t, r, b, pl, pt, pr, pb) -> fitArt());

        mRoot.findViewById(R.id.meetune_player_controls).addOnLayoutChangeListener(
                (v, l, t, r, b, pl, pt, pr, pb) -> v.post(this::fitArt));

        mRoot.findViewById(R.id.meetune_player_controls).addOnLayoutChangeListener(
                (v, l, t, r, b, pl, pt, pr, pb) -> {
            if (t != pt) mArt.post(this::fitArt);
        });

        frostButtons(mRoot.findViewById(R.id.meetune_player_controls),
                mRoot.findViewById(R.id.meetune_player_source));
        frostButtons(mRoot.findViewById(R.id.meetune_player_head),
                mRoot.findViewById(R.id.meetune_player_source));
        ((ViewGroup) mTitle.getParent()).setClipChildren(true);

        // Keep the controls clear of the system bars at the bottom.
        View handle = mRoot.findViewById(R.id.meetune_player_handle);
        View controlsView = mRoot.findViewById(R.id.meetune_player_controls);
        // The base bottom padding is captured once, so repeated inset dispatches set base plus bar
        // instead of piling up; with base 24 and a bar of 48 the padding stays 72 each time.
        int controlsBottom = controlsView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(mRoot, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            controlsView.setPadding(controlsView.getPaddingLeft(), controlsView.getPaddingTop(),
                    controlsView.getPaddingRight(), controlsBottom + bars.bottom);
            return insets;
        });

        // Push the handle and the queue close button below the status bar or cutout,
        // as far as the root does not already sit below it on screen.
        mRoot.addOnLayoutChangeListener((v, l, t, r, b, pl, pt, pr, pb) -> {
            // Root insets may be null before attach, which leaves the top inset at 0.
            WindowInsets raw = mRoot.getRootWindowInsets();
            WindowInsetsCompat insets = raw == null ? null : WindowInsetsCompat.toWindowInsetsCompat(raw);
            // Status bar height is read even when the bar is hidden, and the larger of it and the
            // cutout wins.
            int top = insets == null ? 0
                    : Math.max(insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars()).top,
                    insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top);
            int[] location = new int[2];
            mRoot.getLocationOnScreen(location);
            // The root's screen y minus its translation is where it rests untranslated. With a top
            // of 80, a root resting at 0 gives 80 even while it slides; a root resting at 100
            // gives -20, clamped to 0.
            float inset = Math.max(0, top - (location[1] - Math.round(mRoot.getTranslationY())));
            handle.setTranslationY(inset);
            mQueueClose.setTranslationY(inset);
            padPageTop();
        });
        mControlsColumn.addOnLayoutChangeListener((v, l, t, r, b, pl, pt, pr, pb) -> padPage());

        // The button row is found three parents above the queue button, so this depends on the
        // layout's nesting.
        mButtonRow = (View) mRoot.findViewById(R.id.meetune_player_queue).getParent().getParent().getParent();
        // Each root layout re-evaluates landscape state, and in landscape the art is refit after
        // the pass finishes.
        mRoot.addOnLayoutChangeListener((v, l, t, r, b, pl, pt, pr, pb) -> {
            applyLand();
            if (mLand) mRoot.post(this::fitArt);
        });

        // footLyrics runs before every frame of the root's tree; returning true lets the frame
        // draw.
        mRoot.getViewTreeObserver().addOnPreDrawListener(() -> { footLyrics(); return true; });

        // tap the handle to minimize
        handle.setOnClickListener(v -> mControls.minimize());

        // double-tap the cover seeks
        GestureDetector cover = new GestureDetector(mRoot.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
                return seekFromCover(e.getRawX(), e.getRawY());
            }
            // horizontal fling on the cover changes the track: left next, right previous
            @Override public boolean onFling(MotionEvent down, MotionEvent e, float vx, float vy) {
                // A fling counts only when it starts on the cover.
                if (down == null || !onCover(down.getRawX(), down.getRawY())) return false;
                float dx = e.getRawX() - down.getRawX();
                // The drag must span at least a fifth of the art width and be mostly horizontal;
                // with 500 px art, dx must reach 100 px and vx at least twice vy.
                if (Math.abs(dx) < mArt.getWidth() * 0.2f || Math.abs(vx) < Math.abs(vy) * 2) return false;
                Haptics.click(mRoot);
                if (dx < 0) playNext(); else playPrevious();
                return true;
            }
            // long-press the cover for the song info of this track
            @Override public void onLongPress(MotionEvent e) {
                if (!onCover(e.getRawX(), e.getRawY()) || mVideo == null) return;
                Context ctx = mRoot.getContext();
                // The view's context may be a wrapper, so the chain is unwrapped until an Activity
                // turns up or none is left.
                while (ctx instanceof ContextWrapper
                        && !(ctx instanceof Activity))
                    ctx = ((ContextWrapper) ctx).getBaseContext();
                if (ctx instanceof Activity) {
                    Haptics.longPress(mRoot);
                    CharSequence sub = ((TextView) mRoot
                            .findViewById(R.id.meetune_player_format_sub)).getText();
                    // The subtitle is null when the format label is empty; otherwise it is the
                    // format text, joined to the sub line by a dot when that line has text.
                    String subtitle = TextUtils.isEmpty(mFormat.getText()) ? null
                            : mFormat.getText() + (TextUtils.isEmpty(sub) ? "" : "  ·  " + sub);
                    MeeTuneSongMenu.songInfoForPlayer((Activity) ctx, mVideo, subtitle);
                }
            }
        });
        // The detector only watches; returning false leaves normal touch handling of the root in
        // place.
        mRoot.setOnTouchListener((v, e) -> { cover.onTouchEvent(e); return false; });

        // The state is redrawn 100 ms after the toggle so the skin reads the player state after
        // the toggle, not before.
        bounce(mPlay, () -> { mControls.playPause(); mPlay.postDelayed(this::update, 100); });
        bounce(mRoot.findViewById(R.id.meetune_player_previous), this::playPrevious);
        bounce(mRoot.findViewById(R.id.meetune_player_next), this::playNext);
        glassPress(mPlay);
        for (int id : new int[]{R.id.meetune_player_previous, R.id.meetune_player_next})
            ((View) mRoot.findViewById(id)).setBackground(null);
        bounce(mLike, this::like);
        bounce(mRoot.findViewById(R.id.meetune_player_more), mControls::more);
        bounce(mLyricsButton, () -> setMode(mMode == 0 ? 1 : 0));
        bounce(mHeadLike, this::like);
        // On page 2 the header's more button shares instead of opening the host menu.
        bounce(mHeadMore, () -> { if (mMode == 2) share(); else mControls.more(); });
        mRoot.findViewById(R.id.meetune_player_plain_hint_close).setOnClickListener(v -> endPlainHint());
        mRoot.findViewById(R.id.meetune_player_plain_hint).setOnClickListener(v -> openPlainLyrics());
        mLineRow.setOnClickListener(v -> {
            if (mGamesHint) {
                endGamesHint();
                Context context = v.getContext();
                // Opening games needs a ComponentActivity, so the wrapper chain is unwrapped to
                // reach one; if none is found the hint is still ended.
                while (context instanceof ContextWrapper
                        && !(context instanceof ComponentActivity))
                    context = ((ContextWrapper) context).getBaseContext();
                if (context instanceof ComponentActivity)
                    openGames((ComponentActivity) context);
                return;
            }
            // Without the games hint, a tap on the line row ends the plain hint and opens page 1.
            endPlainHint();
            setMode(1);
        });
        mRoot.findViewById(R.id.meetune_player_focus).setOnClickListener(v -> setFocus(!mFocus));
        mLyricLines.setOnClickListener(v -> setMode(mMode == 2 ? 1 : 2));
        // The touch is only timed; returning false keeps scrolling working.
        mLyricsScroll.setOnTouchListener((v, e) -> {
            mTouchedAt = SystemClock.uptimeMillis();
            return false;
        });
        bounce(mRoot.findViewById(R.id.meetune_player_cast), mControls::cast);
        bounce(mRoot.findViewById(R.id.meetune_player_comments), mControls::comments);
        bounce(mRoot.findViewById(R.id.meetune_player_queue),
                () -> setMode(mMode == 3 ? 0 : 3));

        ImageView mode = mRoot.findViewById(R.id.meetune_player_mode);
        showPlayMode(mode, MeeTune.playMode(mRoot.getContext()));
        bounce(mode, () -> {
            // The next mode is fetched before the animation, while the glyph shown changes only
            // when the spin-out ends.
            int next = MeeTune.nextPlayMode(mode.getContext());
            // The glyph spins out and the next mode's glyph spins back in
            mode.animate().cancel();
            mode.animate().scaleX(0f).scaleY(0f).rotation(-120f)
                    .setDuration(140).setInterpolator(new AccelerateInterpolator()).withEndAction(() -> {
                showPlayMode(mode, next);
                mode.announceForAccessibility(mode.getContentDescription());
                // Starting at 120 and easing to 0 keeps the spin in the same direction as the spin
                // out to -120.
                mode.setRotation(120f);
                mode.animate().scaleX(1f).scaleY(1f).rotation(0f)
                        .setDuration(420).setInterpolator(new OvershootInterpolator(2.5f)).withEndAction(null).start();
            }).start();
        });

        mRemaining.setOnClickListener(v -> {
            long now = SystemClock.uptimeMillis();
            mShowTotalUntil = now < mShowTotalUntil ? 0 : now + 10_000; // tap again clears it at once
            showTimes(mControls.position(), mControls.duration());
        });

        // Progress is in thousandths of the track: with a 240,000 ms track, progress 250 maps to
        // 60,000 ms.
        mSeek.setMax(1000);
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int prog, boolean user) {
                // Only user drags update the labels, so setting progress from code does not redraw
                // the times here.
                if (user) showTimes(prog * mControls.duration() / 1000, mControls.duration());
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { mSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                mSeeking = false;
                long dur = mControls.duration();
                // With an unknown or zero duration the drag ends without seeking.
                if (dur > 0) mControls.seek(bar.getProgress() * dur / 1000);
            }
        });

        if (mAudio != null) {
            // One hundred bar units per volume step lets the thumb move smoothly. With a stream
            // max of 15 the bar runs to 1500; progress 749 rounds to step 7 and 750 to step 8.
            mVolume.setMax(mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100);
            mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int prog, boolean user) {
                    int step = Math.round(prog / 100f);
                    // Set the stream only when the step differs from the current volume.
                    if (user && step != mAudio.getStreamVolume(AudioManager.STREAM_MUSIC))
                        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0);
                    // The tick fires once per step crossed by the user, not on every progress
                    // unit.
                    if (user && step != mFeltVolume) Haptics.tick(bar);
                    mFeltVolume = step;
                }
                @Override public void onStartTrackingTouch(SeekBar bar) {}
                @Override public void onStopTrackingTouch(SeekBar bar) {}
            });
        }
        initCanvas();
        showOutput();
        mRoot.findViewById(R.id.meetune_player_info).setOnClickListener(
                v -> showDevice(mRoot.findViewById(R.id.meetune_player_device).getVisibility() != View.VISIBLE));
        if (mAudio != null) {
            // Any device added or removed refreshes the shown output.
            AudioDeviceCallback route = new AudioDeviceCallback() {
                @Override public void onAudioDevicesAdded(AudioDeviceInfo[] add) { showOutput(); }
                @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] rem) { showOutput(); }
            };
            mRoot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {
                    // The callback lives only while the root is attached, and the main-looper
                    // handler runs showOutput on the UI thread.
                    mAudio.registerAudioDeviceCallback(route, new Handler(Looper.getMainLooper()));
                    showOutput();
                }
                @Override public void onViewDetachedFromWindow(View v) {
                    mAudio.unregisterAudioDeviceCallback(route);
                }
            });
            // A root already attached at construction gets no attach event for that attachment, so
            // the callback is registered directly.
            if (mRoot.isAttachedToWindow())
                mAudio.registerAudioDeviceCallback(route, new Handler(Looper.getMainLooper()));
        }

        // The glacier styling runs last, after every view and listener above is set up.
        if (mGlacier) applyGlacier();
    }
}
