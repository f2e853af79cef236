/*
 * Plays a vertically paged list of songs as audio-only previews, one full-screen cover card per
 * song, and lets the user like a song, add it to a playlist, read its lyrics or continue it in the
 * main player. load() fetches a radio batch in the background, and its callback appends unseen
 * songs to mSongs and announces them to the Pages adapter. When a scroll settles, select()
 * restarts the preview, backdrop, like state, lyrics and session metadata for that page, and it
 * asks for the next batch near the end of the list. Between onStart and onStop, mTick polls the
 * preview every 250ms to drive the seek bar, the time labels and the lyric highlight. SongPlayer
 * wraps the preview's ExoPlayer for a MediaSession, so system next/previous buttons become step()
 * calls. mPreview and the session are created before any view that select() touches, and select()
 * only ever runs from load's callback or from later user and system actions.
 */
package com.valvitra.mobile.ui.meetune;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingSimpleBasePlayer;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.card.MaterialCardView;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.player.HomePreviewPlayer;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileActivity;
import com.valvitra.mobile.ui.playback.MeeTunePlayerSkin;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;
import com.valvitra.mobile.ui.playback.MobilePlaybackService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Discover: full-screen album-art cards paged vertically, with the current
 * song playing as audio through a {@link HomePreviewPlayer}. Songs come from
 * a radio seeded by a song from the listening history (or from Explore when
 * there is none), filtered against that history.
 *
 * Opening a song in the main player hands the position off. The media
 * session is published through {@link MeeTuneDiscoverService} so the system
 * shows controls for it.
 */
public final class MeeTuneDiscover extends MobileActivity implements HomePreviewPlayer.Callback {

    /** Browse id of the Discover card. */
    static final String PAGE = "meetune:discover";

    /**
     * A plain launch with no extras; the screen needs no arguments and builds everything in
     * onCreate.
     */
    static void open(Context context) {
        context.startActivity(new Intent(context, MeeTuneDiscover.class));
    }

    /** A single-item shelf linking to this screen, showing the art of the latest history song. */
    static MusicApi.Shelf card(Context context) {
        // The item carries PAGE as its browse id, and the text comes from the Discover strings.
        final MusicApi.Item item = new MusicApi.Item();
        item.kind = MusicApi.CARD;
        item.title = context.getString(R.string.meetune_discover);
        item.subtitle = context.getString(R.string.meetune_discover_summary);
        item.browseId = PAGE;
        List<MusicApi.Shelf> history = MeeTune.history(context);
        // The newest history song is the first item of the first history shelf; with no history
        // the art stays null.
        item.art = history.isEmpty() ? null : history.get(0).items.get(0).art;
        // The icon is only a fallback for when there is no art to show.
        if (item.art == null) item.icon = R.drawable.ic_meetune_explore;
        MusicApi.Shelf shelf = new MusicApi.Shelf();
        shelf.items.add(item);
        return shelf;
    }

    /**
     * Songs in page order; adapter positions index straight into this list, and it is only ever
     * appended to.
     */
    private final List<MusicApi.Item> mSongs = new ArrayList<>();
    /**
     * Video ids already added, so a song that comes back in two radio batches appears only once.
     */
    private final Set<String> mSeen = new HashSet<>();
    /**
     * Carries the tick, the delayed swipe hint and the delayed finish after a hand-off; onDestroy
     * clears all of it at once.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private HomePreviewPlayer mPreview;
    private MediaSession mSession;
    private SongPlayer mSongPlayer;
    private RecyclerView mPager;
    private LinearLayoutManager mLayout;
    private View mLoading;
    private TextView mEmpty;
    private ImageView mBackdrop;
    private MeeTunePlayerSkin.GlowSeek mSeek;
    private TextView mElapsed, mRemaining;
    private ImageView mLike;
    private MeeTunePlayerSkin.GlowIcon mPlay;
    /**
     * Screen density, cached for dp() and the blur and camera-distance math.
     */
    private float mDp;
    /** Index of the selected song; -1 before the first one is selected. */
    private int mCurrent = -1;
    /**
     * mPaused mirrors the preview's play state, mLoadingMore keeps two loads from overlapping,
     * mFailed marks a preview that ended with nothing loaded, mHandedOff marks a song passed to
     * the main player, and mSeeking is true while a finger holds the seek bar.
     */
    private boolean mPaused, mLoadingMore, mFailed, mHandedOff, mSeeking;
    /**
     * The song the pending lyric lookup belongs to; an answer for any other id is dropped.
     */
    private String mLyricsId;
    private List<String> mLyricLines;
    private long[] mLyricTimes;
    /**
     * True once the lookup has answered, which picks "none" over "finding" when no lines came
     * back.
     */
    private boolean mLyricsAsked;
    /**
     * Index of the highlighted lyric line, -1 when none is lit.
     */
    private int mLyricLit = -1;

    @Override protected boolean isBackStackScreen() { return false; }
    /* Full bleed; the insets listener in {@link #onCreate} pads the bars. */
    @Override protected boolean shouldInsetContentForSystemBars() { return false; }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Read before any dp() call, since every view built below is sized through it.
        mDp = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        TextureView video = new TextureView(this);
        // A 1x1 size is enough, because the texture only has to exist as a surface.
        root.addView(video, new FrameLayout.LayoutParams(1, 1));
        /* Audio only: the texture exists to host the preview surface, never
         * to be seen. */
        video.setAlpha(0f);
        // This activity is the callback, so onEnded can mark a failure or advance to the next
        // song.
        mPreview = new HomePreviewPlayer(this, video, this);
        // Unmuted, since sound is the whole output of this screen.
        mPreview.setMuted(false);
        // Runs before any control view exists; SongPlayer.getState copes because current() returns
        // null until a song is selected.
        startSession(mPreview.player());

        mBackdrop = new ImageView(this);
        mBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // At 70% over the black root, so the blurred backdrop stays dim.
        mBackdrop.setAlpha(0.7f);
        root.addView(mBackdrop, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View scrim = new View(this);
        // The scrim darkens toward the bottom, where the controls and the title text sit.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x66000000, 0x80000000, 0xE6000000 }));
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        mPager = new RecyclerView(this);
        mLayout = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mPager.setLayoutManager(mLayout);
        mPager.setAdapter(new Pages());
        /* One page at a time. */
        new PagerSnapHelper().attachToRecyclerView(mPager);
        CoverGlow.attach(mPager);
        mPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView view, int state) {
                /* Once scrolling stops, the page that fills the view becomes
                 * the selected song. */
                if (state != RecyclerView.SCROLL_STATE_IDLE) return;
                // While no page is fully visible this returns -1 and is ignored; comparing with
                // mCurrent keeps a settle on the same page from restarting its song.
                int settled = mLayout.findFirstCompletelyVisibleItemPosition();
                if (settled >= 0 && settled != mCurrent) select(settled);
            }
        });
        root.addView(mPager, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        mLoading = new ProgressBar(this);
        // Shown until the first load callback hides it, whether that load succeeds or not.
        root.addView(mLoading, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));

        mEmpty = text(15, 0xB3FFFFFF, false);
        mEmpty.setGravity(Gravity.CENTER);
        mEmpty.setText(R.string.meetune_discover_empty);
        mEmpty.setVisibility(View.GONE);
        FrameLayout.LayoutParams empty = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        empty.setMargins(dp(32), 0, dp(32), 0);
        root.addView(mEmpty, empty);

        View top = topBar();
        // The bars are added after the pager, so they draw above the cards and get first claim on
        // touches.
        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        View bottom = controls();
        root.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        /* Full bleed: the root edges reach under the bars, but the content
         * cannot — pad down from the status bar / up from the gesture area so
         * nothing slides beneath them. */
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // For example, a 24px status bar at density 2 gives a top padding of 24 + 8 = 32px.
            top.setPadding(dp(8), bars.top + dp(4), dp(8), dp(4));
            bottom.setPadding(dp(20), dp(8), dp(20), bars.bottom + dp(20));
            // The insets are returned unconsumed, so the rest of the tree still sees them.
            return insets;
        });
        setContentView(root);

        // Pauses the main player as soon as the screen opens, before any preview starts.
        quietOthers();
        // A null seed lets load pick an anchor from the history, or from Explore when there is
        // none.
        load(null);
    }

    private View topBar() {
        FrameLayout bar = new FrameLayout(this);
        /* Scrim for legibility of the bar over the cards. */
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x99000000, 0x00000000 }));
        // A 44dp target with a 24dp glyph gives 10dp of padding per side.
        final ImageView back = button(R.drawable.ic_sheet_close, 44, 24);
        back.setContentDescription(getString(R.string.meetune_back));
        back.setOnClickListener(v -> finish());
        bar.addView(back, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.START | Gravity.CENTER_VERTICAL));
        TextView title = text(17, Color.WHITE, true);
        title.setText(R.string.meetune_discover);
        bar.addView(title, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        final ImageView lyrics = button(R.drawable.ic_meetune_lyrics, 44, 24);
        lyrics.setContentDescription(getString(R.string.meetune_lyrics));
        // Turns the selected card in direction 1; it does nothing while that card is not laid out.
        lyrics.setOnClickListener(v -> {
            Card page = card();
            if (page != null) flip(page, !page.flipped, 1);
        });
        bar.addView(lyrics, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.CENTER_VERTICAL));
        return bar;
    }

    private View controls() {
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        /* The seek bar's glow may draw past its bounds. */
        controls.setClipChildren(false);
        controls.setClipToPadding(false);
        mSeek = new MeeTunePlayerSkin.GlowSeek(this, null);
        mSeek.setPictureThumb(true);
        mSeek.setBackground(null);
        mSeek.setProgressDrawable(getDrawable(R.drawable.meetune_seek));
        mSeek.setThumb(new ColorDrawable(Color.TRANSPARENT));
        mSeek.setSplitTrack(false);
        mSeek.setPadding(0, 0, 0, 0);
        // A range of 0..1000 stores the position in thousandths: halfway is 500.
        mSeek.setMax(1000);
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While this is set, the tick leaves the thumb alone so it does not jump under the
            // finger.
            @Override public void onStartTrackingTouch(SeekBar bar) { mSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                mSeeking = false;
                // Seeks only on release, as a fraction: progress 250 seeks to a quarter of the
                // song.
                mPreview.seekTo(bar.getProgress() / 1000f);
            }
            // Dragging does not seek; only the release in onStopTrackingTouch does.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) { }
        });
        controls.addView(mSeek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));

        LinearLayout times = new LinearLayout(this);
        mElapsed = text(13, 0xB3FFFFFF, false);
        mRemaining = text(13, 0xB3FFFFFF, false);
        mRemaining.setGravity(Gravity.END);
        /* Tabular digits: the times must not jitter as they change. */
        for (TextView t : new TextView[] { mElapsed, mRemaining }) {
            t.setFontFeatureSettings("tnum");
            // Zero width with weight 1 gives each label half of the row.
            times.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        controls.addView(times, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Starts on the pause glyph, because selecting a song starts playback.
        mPlay = glowIcon(R.drawable.ic_meetune_pause, 20);
        mPlay.setContentDescription(getString(R.string.meetune_play_pause));
        mPlay.setOnClickListener(v -> togglePlay());
        // The icon sits centered in a 112dp square, with 20dp padding around its glyph.
        controls.addView(wrap(mPlay, dp(112)), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        mLike = button(R.drawable.ic_meetune_heart, 48, 24);
        mLike.setContentDescription(getString(R.string.meetune_like));
        mLike.setOnClickListener(v -> {
            MusicApi.Item item = current();
            // bindControls is passed in so the heart is redrawn once the toggle completes.
            if (item != null) MeeTune.toggleLike(this, item, this::bindControls);
        });
        ImageView add = button(R.drawable.ic_player_playlist_add, 48, 24);
        add.setContentDescription(getString(R.string.mobile_menu_playlist_add));
        add.setOnClickListener(v -> {
            MusicApi.Item item = current();
            // Nothing happens before a song is selected.
            if (item != null) MeeTuneLibrary.addSheet(this, item);
        });
        ImageView open = button(R.drawable.ic_meetune_mark, 48, 24);
        open.setContentDescription(getString(R.string.meetune_discover_open));
        open.setOnClickListener(v -> openInPlayer());
        for (View b : new View[] { mLike, add, open })
            actions.addView(wrap(b, dp(48)), new LinearLayout.LayoutParams(0, dp(48), 1));
        controls.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return controls;
    }

    /**
     * Centers the child in a square of size pixels; callers pass values already converted with
     * dp().
     */
    private View wrap(View child, int size) {
        FrameLayout box = new FrameLayout(this);
        box.addView(child, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return box;
    }

    /**
     * Size and glyph are in dp, and the padding is half their difference: 48 and 24 give 12dp per
     * side, so the glyph is centered in the touch target.
     */
    private ImageView button(int drawable, int size, int glyph) {
        ImageView view = new ImageView(this);
        view.setImageResource(drawable);
        view.setColorFilter(Color.WHITE);
        int pad = dp((size - glyph) / 2f);
        view.setPadding(pad, pad, pad, pad);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        // The borderless ripple goes on the foreground, so it draws over the tinted image.
        view.setForeground(getDrawable(ripple.resourceId));
        view.setClickable(true);
        return view;
    }

    /** Play/pause drawn with the full player's glow icon. */
    private MeeTunePlayerSkin.GlowIcon glowIcon(int drawable, int padDp) {
        MeeTunePlayerSkin.GlowIcon view = new MeeTunePlayerSkin.GlowIcon(this, null);
        view.setImageResource(drawable);
        view.setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        // Here the ripple is the background, leaving the foreground to the glow view.
        view.setBackgroundResource(ripple.resourceId);
        view.setClickable(true);
        return view;
    }

    /**
     * Negative input is clamped to zero, and minutes never roll over into hours: 125000ms gives
     * "2:05" and 3725000ms gives "62:05"; Locale.US keeps the digits ASCII.
     */
    private static String time(long millis) {
        long s = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Size is in sp; text is capped at two lines with an end ellipsis, and callers can lower the
     * cap.
     */
    private TextView text(float sp, int color, boolean medium) {
        TextView view = new TextView(this);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (medium) view.setTypeface(AppFont.medium(this));
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /* ── Loading ── */

    /** Fetches the next batch off the main thread, filtered against the
     * listening history and against everything this screen has already shown. */
    private void load(MusicApi.Item seed) {
        // Set before the work starts, so a select() during the fetch does not start a second load.
        mLoadingMore = true;
        // The first lambda does the fetching and returns the batch; the second takes its result or
        // error and updates the views.
        MeeTune.run(this, () -> {
            MusicApi.Item anchor = seed;
            List<MusicApi.Item> watched = new ArrayList<>();
            // Flattens every history shelf in order, giving one list of heard songs.
            for (MusicApi.Shelf shelf : MeeTune.history(MeeTuneDiscover.this))
                watched.addAll(shelf.items);
            if (anchor == null && !watched.isEmpty())
                anchor = watched.get(new Random().nextInt(Math.min(10, watched.size())));
            if (anchor == null) {
                /* No history: take the first playable song from any Explore row. */
                for (MusicApi.Shelf shelf
                        : MusicApi.browse(this, "FEmusic_explore", null))
                    for (MusicApi.Item item : shelf.items)
                        if (anchor == null && item.kind == MusicApi.SONG
                                && item.playable())
                            anchor = item;
            }
            // With no anchor the batch is empty, which shows the empty text if nothing has been
            // shown yet.
            if (anchor == null) return new ArrayList<MusicApi.Item>();
            // The radio is seeded with the anchor's id and with a playlist id built from that id.
            List<MusicApi.Item> rawRaw = MusicApi.radio(this, anchor.videoId,
                    "RDAMVM" + anchor.videoId);
            Set<String> hide = new HashSet<>();
            // Everything in the history is hidden from the batch, not only the anchor.
            for (MusicApi.Item item : watched) hide.add(item.videoId);
            List<MusicApi.Item> raw = new ArrayList<>();
            for (MusicApi.Item item : rawRaw) if (!hide.contains(item.videoId)) raw.add(item);
            /* Too few unheard songs left: fall back to the unfiltered radio. */
            return raw.size() >= 5 ? raw : rawRaw;
        }, (result, error) -> {
            // Runs on failure too; an error leaves result null, so nothing is appended, but the
            // loading state is cleared all the same.
            mLoadingMore = false;
            mLoading.setVisibility(View.GONE);
            int before = mSongs.size();
            if (result != null) for (MusicApi.Item item : result) {
                // Songs without an id are skipped, and mSeen.add returns false for a repeat, so
                // each id is added once.
                if (item.videoId != null && mSeen.add(item.videoId)) mSongs.add(item);
            }
            /* Only the newly appended tail is announced to the adapter. */
            if (mSongs.size() > before)
                mPager.getAdapter().notifyItemRangeInserted(before, mSongs.size() - before);
            // The empty text shows only when no song was ever added; an empty later batch changes
            // nothing.
            if (mSongs.isEmpty()) mEmpty.setVisibility(View.VISIBLE);
            else if (mCurrent < 0) {
                // Only the first batch selects a song; later batches just extend the list.
                select(0);
                // The hint only makes sense with a second page to swipe to, and it waits 900ms
                // after the first song starts.
                if (mSongs.size() > 1) mMain.postDelayed(this::swipeHint, 900);
            }
        });
    }

    /** Shows a one-time hint that more songs are a swipe away, nudging the
     * pager as a demonstration; any touch dismisses the hint early. */
    private void swipeHint() {
        SharedPreferences prefs = MeeTune.prefs(this);
        // The flag is written before the hint is built, so it shows at most once; the isFinishing
        // check matters because this runs from a delayed post.
        if (isFinishing() || prefs.getBoolean("discover_swipe_hint", false)) return;
        prefs.edit().putBoolean("discover_swipe_hint", true).apply();

        LinearLayout pill = new LinearLayout(this);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(14), dp(10), dp(18), dp(10));
        GradientDrawable pillBack = new GradientDrawable();
        // A 999dp radius is far over half the height, so both ends come out fully round.
        pillBack.setCornerRadius(dp(999));
        pillBack.setColor(0x33FFFFFF);
        // At least 1px, so the outline survives on low-density screens.
        pillBack.setStroke(Math.max(1, dp(1)), 0x40FFFFFF);
        pill.setBackground(pillBack);
        ImageView arrow = new ImageView(this);
        arrow.setImageResource(R.drawable.ic_chevron_right);
        arrow.setColorFilter(Color.WHITE);
        // A right chevron turned -90 degrees points up, the way the next page comes in.
        arrow.setRotation(-90);
        pill.addView(arrow, new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView label = text(14, Color.WHITE, true);
        label.setText(R.string.meetune_discover_swipe_hint);
        LinearLayout.LayoutParams labelLp =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        labelLp.setMarginStart(dp(8));
        pill.addView(label, labelLp);

        FrameLayout holder = (FrameLayout) mPager.getParent();
        FrameLayout.LayoutParams pillLp =
                new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Placed at 62% of the root's height, in the lower part of the screen.
        pillLp.topMargin = Math.round(holder.getHeight() * 0.62f);
        holder.addView(pill, pillLp);
        pill.setAlpha(0f);
        pill.setTranslationY(dp(12));
        pill.animate().alpha(1f).translationY(0).setDuration(260).start();
        /* The arrow bobs up and down for as long as the pill is shown. */
        arrow.animate().translationY(-dp(5)).setDuration(450).withEndAction(new Runnable() {
            @Override public void run() {
                if (!pill.isAttachedToWindow()) return;
                arrow.animate().translationY(arrow.getTranslationY() < 0 ? 0 : -dp(5))
                        .setDuration(450).withEndAction(this).start();
            }
        }).start();

        /* Two nudges of the pager; any touch calls off the second. */
        Runnable peek = () -> mPager.smoothScrollBy(0, dp(150));
        mMain.post(peek);
        // One nudge at once and a second after 1.5s, both posted on the same runnable so one
        // removeCallbacks cancels any still pending.
        mMain.postDelayed(peek, 1500);
        Runnable gone = () -> pill.animate().alpha(0f).setDuration(220)
                .withEndAction(() -> holder.removeView(pill)).start();
        // Without a touch, the pill fades and is removed after 4.2s.
        mMain.postDelayed(gone, 4200);
        mPager.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
                // The first ACTION_DOWN cancels the pending nudge and fade, fades the pill now,
                // and removes this listener so it acts only once; returning false never steals the
                // touch.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mMain.removeCallbacks(peek);
                    mMain.removeCallbacks(gone);
                    gone.run();
                    view.removeOnItemTouchListener(this);
                }
                return false;
            }
        });
    }

    private MusicApi.Item current() {
        // Bounds-checked, so it returns null before the first selection and for any stale index.
        return mCurrent >= 0 && mCurrent < mSongs.size() ? mSongs.get(mCurrent) : null;
    }

    /* ── Playback ── */

    private void select(int position) {
        // Per-song state resets first, so flags from the last song do not carry over to this one.
        mCurrent = position;
        mFailed = false;
        mHandedOff = false;
        MusicApi.Item item = mSongs.get(position);
        // Pauses the main player on every selection, not only on the first one.
        quietOthers();
        mPaused = false;
        mPreview.setPaused(false);
        mPreview.play(item.videoId);
        mSeek.setProgress(0);
        mElapsed.setText("");
        // The labels stay blank until the next tick fills them with this song's times.
        mRemaining.setText("");

        // askLyrics clears the last song's lines before the new lookup answers.
        askLyrics(item);
        /* A 24px copy of the art, stretched over the screen, makes a soft
         * backdrop. */
        Glide.with(this).load(item.art).override(24, 24)
                .transition(DrawableTransitionOptions.withCrossFade(400))
                .into(mBackdrop);
        // bindControls runs now with what is known and again when checkLike answers.
        MeeTune.checkLike(this, item.videoId, this::bindControls);
        bindControls();
        /* The session's metadata follows the selected song. */
        if (mSongPlayer != null) mSongPlayer.refresh();
        /* Only while visible: the initial selection gets no haptic. */
        if (mStarted) Haptics.tick(mPager);
        /* Every other card shows its cover again; the new one pops in. */
        for (int i = 0; i < mPager.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = mPager.getChildViewHolder(mPager.getChildAt(i));
            // Compares binding positions, so the new card keeps its face while the rest turn back
            // to covers.
            if (holder instanceof Card && holder.getBindingAdapterPosition() != position)
                faceUp((Card) holder);
        }
        RecyclerView.ViewHolder page = mPager.findViewHolderForAdapterPosition(position);
        // Null when the page is not laid out, for example on the first selection; then there is no
        // pop.
        if (page != null) {
            View cover = page.itemView.findViewById(R.id.meetune_art_card);
            // The cover pops from 92% to full size over 320ms with a slight overshoot.
            cover.setScaleX(0.92f);
            cover.setScaleY(0.92f);
            cover.animate().scaleX(1f).scaleY(1f).setDuration(320)
                    .setInterpolator(new OvershootInterpolator(1.2f)).start();
        }
        /* Four before the end: the next batch lands before the user gets there. */
        if (!mLoadingMore && position >= mSongs.size() - 4) load(item);
    }

    private void bindControls() {
        MusicApi.Item item = current();
        // With no song selected the heart shows empty.
        boolean liked = item == null ? false : MeeTune.liked(item.videoId);
        mLike.setImageResource(liked
                ? R.drawable.ic_meetune_heart_filled : R.drawable.ic_meetune_heart);
        // Play shows both when paused and after a failure, because a tap in either case should
        // start something.
        boolean showPlay = mPaused || mFailed;
        mPlay.setImageResource(showPlay ? R.drawable.ic_meetune_play : R.drawable.ic_meetune_pause);
    }

    private void togglePlay() {
        // The haptic fires even when no song is selected.
        Haptics.click(mPlay);
        if (current() == null) return;
        if (mFailed) {
            /* The preview could not play: offer the main player instead. */
            openInPlayer();
            return;
        }
        /* After a hand-off, restart the preview of the current song. */
        if (mHandedOff) {
            select(mCurrent);
            return;
        }
        // Flips the preview's own pause; the session listener then sees a change it already
        // matches.
        mPaused = !mPaused;
        if (!mPaused) quietOthers();
        mPreview.setPaused(mPaused);
        bindControls();
    }

    /** Continues the current song in the main player from where the preview
     * is, queueing the songs that follow it, then closes this screen. */
    private void openInPlayer() {
        MusicApi.Item item = current();
        if (item == null) return;
        // After a failure the preview has no position, so the main player starts from 0; otherwise
        // it resumes where the preview is.
        long at = mFailed ? 0 : mPreview.positionMs();
        // The preview stops before the hand-off, so the two players never sound together.
        mPreview.stop();
        // mHandedOff makes the player listener ignore the stop, and the next tap restarts through
        // select().
        mHandedOff = true;
        mPaused = true;
        bindControls();
        MeeTune.play(this, item, at,
                new ArrayList<>(mSongs.subList(mCurrent + 1, mSongs.size())));
        // The screen closes 700ms later; a destroy before that drops the post through
        // removeCallbacksAndMessages.
        mMain.postDelayed(this::finish, 700);
    }

    /** Pauses the main player so it never plays under a discover preview. */
    private static void quietOthers() {
        ExoPlayer main = MiniPlayerBridge.getPlayer();
        // Only pauses a main player that is set to play; a null or paused one is left alone.
        if (main != null && main.getPlayWhenReady()) main.pause();
    }

    @Override public void onEnded() {
        /* Nothing loaded: mark the preview as failed. */
        if (mPreview.videoId() == null) {
            mFailed = true;
            bindControls();
            return;
        }
        /* Otherwise move on to the next song. */
        step(1);
    }
    @Override public void onFrame() { }
    @Override public void onCaptionsAvailable(boolean available) { }
    @Override public void onCues(CharSequence cues) { }

    /* ── Paging ── */

    private boolean mStarted;

    @Override protected void onStart() {
        super.onStart();
        // mStarted also makes select() tick haptics and step() animate its scroll.
        mStarted = true;
        // Posts at once, so the labels fill without waiting 250ms.
        mMain.post(mTick);
    }

    @Override protected void onStop() {
        super.onStop();
        mStarted = false;
        // The tick stops with the screen; the labels resume on the next onStart.
        mMain.removeCallbacks(mTick);
    }

    @Override protected void onDestroy() {
        // Drops the tick, the hint runnables and any delayed finish before the players go away.
        mMain.removeCallbacksAndMessages(null);
        // The session and its service go before the preview releases the player they wrap.
        stopSession();
        mPreview.release();
        super.onDestroy();
    }

    private final Runnable mTick = new Runnable() {
        @Override public void run() {
            // The fraction becomes thousandths: 0.374 sets the bar to 374.
            if (!mSeeking) mSeek.setProgress(Math.round(mPreview.progress() * 1000f));
            long at = mPreview.positionMs(), left = mPreview.remainingMs();
            mElapsed.setText(time(at));
            // A negative remaining time means it is not known yet, so the label stays blank;
            // otherwise it reads like "-1:23".
            mRemaining.setText(left < 0 ? "" : "-" + time(left));
            followLyrics(at);
            // Reschedules itself every 250ms until onStop removes it.
            mMain.postDelayed(this, 250);
        }
    };

    /** While visible, scrolls and lets the scroll callback select the song,
     * the way a swipe does; otherwise jumps and selects directly. */
    private void step(int delta) {
        int next = mCurrent + delta;
        // Out-of-range steps are ignored, so previous on the first song does nothing.
        if (next < 0 || next >= mSongs.size()) return;
        // The scroll listener selects the song when the smooth scroll settles, just as after a
        // swipe.
        if (mStarted) mPager.smoothScrollToPosition(next);
        else {
            mPager.scrollToPosition(next);
            // With the screen stopped, the scroll listener cannot be counted on, so the song is
            // selected here.
            select(next);
        }
    }

    /* ── System session: controls while the screen is dark ── */

    /* Wraps the preview player for the media session: shows the current
     * song's title and art, and maps next/previous onto the discover list. */
    private final class SongPlayer extends ForwardingSimpleBasePlayer {
        SongPlayer(Player inner) {
            super(inner);
        }

        /** A song change is not a player state change — ask for a resample by hand. */
        void refresh() {
            // Needed because the wrapped player's state does not change when only the selected
            // song does.
            invalidateState();
        }

        @Override protected State getState() {
            // Starts from the wrapped player's state and changes only its commands and metadata.
            State base = super.getState();
            /* Always offer next/previous so the system shows both buttons;
             * handleSeek turns them into steps through the list. */
            Player.Commands commands = base.availableCommands.buildUpon()
                    .addAll(Player.COMMAND_SEEK_TO_NEXT,
                            Player.COMMAND_SEEK_TO_PREVIOUS)
                    .build();
            State.Builder builder = base.buildUpon().setAvailableCommands(commands);
            MusicApi.Item song = current();
            if (song != null) {
                MediaMetadata.Builder meta =
                        base.currentMetadata.buildUpon()
                                .setTitle(song.title).setDisplayTitle(song.title)
                                .setArtist(song.subtitle);
                if (song.art != null) meta.setArtworkUri(Uri.parse(song.art));
                // Keeps the player's timeline and tracks but swaps in the selected song's title,
                // artist and art.
                builder.setPlaylist(base.timeline, base.currentTracks, meta.build());
            }
            return builder.build();
        }

        @Override protected ListenableFuture<?> handleSeek(
                int mediaItemIndex, long positionMs, int seekCommand) {
            // Both next commands become step(1) and finish at once with an immediate void future.
            if (seekCommand == COMMAND_SEEK_TO_NEXT_MEDIA_ITEM
                    || seekCommand == COMMAND_SEEK_TO_NEXT) {
                step(1);
                return Futures.immediateVoidFuture();
            }
            if (seekCommand == COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
                    || seekCommand == COMMAND_SEEK_TO_PREVIOUS) {
                step(-1);
                return Futures.immediateVoidFuture();
            }
            // Any other seek, such as scrubbing from the system controls, goes to the wrapped
            // player.
            return super.handleSeek(mediaItemIndex, positionMs, seekCommand);
        }
    }

    private void startSession(ExoPlayer player) {
        /* Music attributes with audio focus handling; pause when the output
         * becomes noisy (headphones unplugged). */
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        /* Keep the controls in step with play/pause changes the player makes
         * on its own, unless playback was handed off. */
        player.addListener(new Player.Listener() {
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // Ignores changes that match mPaused and every change after a hand-off; for
                // example, a pause when headphones are unplugged sets mPaused and switches the
                // icon to play.
                if (mPaused != playWhenReady || mHandedOff) return;
                mPaused = !playWhenReady;
                bindControls();
            }
        });
        mSongPlayer = new SongPlayer(player);
        // REORDER_TO_FRONT brings an open instance forward instead of stacking a new one, and
        // FLAG_IMMUTABLE meets the platform's rule that a PendingIntent declare its mutability.
        PendingIntent activity = PendingIntent.getActivity(this, 0,
                new Intent(this, MeeTuneDiscover.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        /* A unique id keeps this session apart from the app's other sessions. */
        try {
            mSession = new MediaSession.Builder(this, mSongPlayer)
                    .setId("meetune-discover-" + System.identityHashCode(this))
                    .setSessionActivity(activity).build();
            // Published through a static field before the service starts.
            MeeTuneDiscoverService.sSession = mSession;
            startService(new Intent(this, MeeTuneDiscoverService.class));
            MobilePlaybackService.refreshNotification();
        } catch (RuntimeException e) {
            /* A screen without background controls must still not crash. */
            Log.w("MeeTuneDiscover", "No background session: " + e);
            // If the build itself threw, mSession is still null and this returns at once; if a
            // later step threw, the half-published session is torn down.
            stopSession();
        }
    }

    private void stopSession() {
        if (mSession == null) return;
        // If another instance has since published its own session, that one and its service are
        // left alone.
        if (MeeTuneDiscoverService.sSession == mSession) {
            MeeTuneDiscoverService.sSession = null;
            stopService(new Intent(this, MeeTuneDiscoverService.class));
            /* Whichever session becomes active has to reach a notification. */
            MobilePlaybackService.refreshNotification();
        }
        // This instance's session is always released, whether or not it was still the published
        // one.
        mSession.release();
        mSession = null;
    }

    /* ── Lyrics flip ──
     * The card turns over to show the lyrics over its blurred cover. */

    private final class Card extends RecyclerView.ViewHolder {
        /**
         * The card that turns; select() and flip() animate this view.
         */
        MaterialCardView card;
        ImageView art;
        /**
         * The lyrics face, hidden while the cover shows.
         */
        View back;
        ScrollView scroll;
        LinearLayout lines;
        /**
         * True while the lyrics face shows; flip() and faceUp() are the only code that sets it.
         */
        boolean flipped;
        /** Last touch on the flipped card; followLyrics does not auto-scroll
         * for a while after it. */
        long touchedAt;

        Card(View view) {
            super(view);
        }
    }

    /**
     * Rounds to whole pixels: 40dp at density 2.75 is 110px.
     */
    private int dp(float value) {
        return Math.round(value * mDp);
    }

    /** The card of the selected song, if it is laid out. */
    private Card card() {
        // Looks up the laid-out page of the selected song, or nothing before the first selection.
        RecyclerView.ViewHolder holder = mCurrent >= 0
                ? mPager.findViewHolderForAdapterPosition(mCurrent) : null;
        return holder instanceof Card ? (Card) holder : null;
    }

    /** Looks up lyrics for the selected song; results for a song that is no
     * longer selected are dropped. */
    private void askLyrics(MusicApi.Item item) {
        String id = item.videoId;
        // Records the id first, so the stale check below compares with the newest request.
        mLyricsId = id;
        mLyricLines = null;
        mLyricTimes = null;
        mLyricsAsked = false;
        mLyricLit = -1;
        // With no id nothing is asked; mLyricsAsked stays false, so a flipped card keeps showing
        // "finding".
        if (id == null) return;
        MeeTunePlayerSkin.findLyrics(id, item.title,
                item.artist != null ? item.artist : item.subtitle, (lines, times) -> {
                    // Answers for a song no longer selected, or after the activity is destroyed,
                    // are dropped.
                    if (!id.equals(mLyricsId) || isDestroyed()) return;
                    mLyricsAsked = true;
                    mLyricLines = lines;
                    mLyricTimes = times;
                    mLyricLit = -1;
                    Card page = card();
                    // An unflipped card is filled later, by showFace when it turns over.
                    if (page == null || !page.flipped) return;
                    fillLyrics(page);
                });
    }

    /** Turns the card a quarter away, swaps the face, and turns it back in. */
    private void flip(Card page, boolean flipped, int direction) {
        // Asking for the state the card already has does nothing, so repeated requests cannot
        // start a spin.
        if (page.flipped == flipped) return;
        page.flipped = flipped;
        Haptics.click(page.card);
        final View card = page.card;
        /* A far camera keeps the perspective of the turn mild. */
        card.setCameraDistance(mDp * 12000f);
        // Cancels a turn in progress, so a quick second flip starts from where the card is.
        card.animate().cancel();
        // The first half turns the card edge-on in 170ms; the face is swapped while it cannot be
        // seen, then it comes back from the other side: direction 1 runs 0 to 90 degrees, then -90
        // to 0.
        card.animate().rotationY(direction * 90f).setDuration(170)
                .setInterpolator(new AccelerateInterpolator(1.5f))
                .withEndAction(() -> {
                    showFace(page, flipped);
                    card.setRotationY(-direction * 90f);
                    card.animate().rotationY(0f).setDuration(320)
                            .setInterpolator(new OvershootInterpolator(1.1f)).withEndAction(null).start();
                }).start();
    }

    /** Back to the cover at once, without animation. */
    private void faceUp(Card page) {
        // A card already on its cover is left alone.
        if (!page.flipped) return;
        page.flipped = false;
        // Cancels any running turn before resetting the rotation, so a half-finished flip cannot
        // finish later.
        page.card.animate().cancel();
        page.card.setRotationY(0f);
        showFace(page, false);
    }

    /** Shows or hides the lyrics face; the cover is blurred behind it where
     * the platform supports it. */
    private void showFace(Card page, boolean lyrics) {
        page.back.setVisibility(lyrics ? View.VISIBLE : View.GONE);
        // RenderEffect exists from API 31 on; below that the cover stays sharp behind the lyrics.
        if (Build.VERSION.SDK_INT >= 31) page.art.setRenderEffect(lyrics
                ? RenderEffect.createBlurEffect(24 * mDp, 24 * mDp, Shader.TileMode.CLAMP)
                : null);
        if (lyrics) fillLyrics(page);
    }

    private void fillLyrics(Card page) {
        // Rebuilt from scratch each time, with the scroll and highlight reset so no stale line
        // stays lit.
        page.lines.removeAllViews();
        page.scroll.scrollTo(0, 0);
        mLyricLit = -1;
        if (mLyricLines == null) {
            // No lines: "none" once the lookup has answered, "finding" before that.
            TextView none = lyricLine(getString(mLyricsAsked
                    ? R.string.meetune_lyrics_none : R.string.meetune_lyrics_finding));
            none.setTextColor(0xB3FFFFFF);
            page.lines.addView(none);
            /* The tag marks synced lyrics for followLyrics. */
            page.scroll.setTag(null);
            return;
        }
        boolean synced = mLyricTimes != null;
        for (String line : mLyricLines) {
            /* A blank synced line is an instrumental passage: mark it. */
            if (line.trim().isEmpty()) line = synced ? "♪" : "";
            TextView lyric = lyricLine(line);
            // Synced lines start dim for followLyrics to light; unsynced lines are all shown
            // bright.
            lyric.setTextColor(synced ? 0x59FFFFFF : 0xE6FFFFFF);
            page.lines.addView(lyric);
        }
        page.scroll.setTag(synced ? Boolean.TRUE : null);
        // Lights the right line at once instead of waiting for the next tick.
        if (synced) followLyrics(mPreview.positionMs());
    }

    private TextView lyricLine(CharSequence text) {
        TextView line = new TextView(this);
        line.setText(text);
        line.setTextSize(19);
        line.setTypeface(AppFont.medium(this));
        line.setGravity(Gravity.CENTER);
        line.setPadding(0, dp(6), 0, dp(6));
        line.setLineSpacing(0, 1.1f);
        return line;
    }

    /** Lights the synced line at the given position on the flipped card and
     * centers it, unless the lyrics were touched in the last three seconds. */
    private void followLyrics(long at) {
        Card page = card();
        final long[] times = mLyricTimes;
        if (page == null || !page.flipped || times == null
                || page.scroll.getTag() == null) return;
        int active = -1;
        for (int i = 0; i < times.length && i < page.lines.getChildCount(); i++)
            if (times[i] <= at) active = i; else break;
        // Nothing changed since the last tick, so no view is touched.
        if (active == mLyricLit) return;
        // Dims the previous line, if it still exists.
        if (mLyricLit >= 0 && mLyricLit < page.lines.getChildCount())
            ((TextView) page.lines.getChildAt(mLyricLit)).setTextColor(0x59FFFFFF);
        mLyricLit = active;
        if (active < 0) return;
        final TextView line = (TextView) page.lines.getChildAt(active);
        line.setTextColor(Color.WHITE);
        // For 3s after a touch the highlight still moves but the scroll stays put.
        if (SystemClock.uptimeMillis() - page.touchedAt < 3000) return;
        // Centers the line: with top 800, height 60 and a 400 tall scroll, the target is 800 + 30
        // - 200 = 630.
        int target = line.getTop() + line.getHeight() / 2 - page.scroll.getHeight() / 2;
        // Clamped at 0, so early lines never ask for a negative scroll.
        page.scroll.smoothScrollTo(0, Math.max(0, target));
    }

    /* ── Pages ── */

    /** One full-screen page per song: the cover card with title and artist below. */
    private final class Pages extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int type) {
            FrameLayout page = new FrameLayout(parent.getContext());
            page.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            final Card holder = new Card(page);
            LinearLayout column = new LinearLayout(parent.getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            /* The square cover scales with the pager's size. */
            int side = Math.min(
                    Math.round(parent.getWidth() * 0.78f), Math.round(parent.getHeight() * 0.38f));
            /* Vertical drags go to the pager; a horizontal drag past half the
             * touch slop claims the touch, and one past 40dp flips the card. */
            final int touch = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
            // Shared by all events of one gesture; raw coordinates are used so the card's own
            // rotation does not skew them.
            final float[] down = new float[2];
            final MaterialCardView card = new MaterialCardView(parent.getContext()) {
                private boolean mSideways;

                @Override public boolean dispatchTouchEvent(MotionEvent event) {
                    // On ACTION_DOWN these hold the last gesture's offsets, but only MOVE and UP
                    // read them.
                    float dx = event.getRawX() - down[0];
                    float dy = event.getRawY() - down[1];
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            down[0] = event.getRawX();
                            down[1] = event.getRawY();
                            mSideways = false;
                            /* While the lyrics show, the pager keeps its
                             * hands off so they can be scrolled. */
                            if (holder.flipped) getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // With a 24px slop, the card claims the gesture once the drag passes
                            // 12px sideways and outweighs the vertical drag.
                            if (!mSideways && Math.abs(dx) > touch / 2f
                                    && Math.abs(dx) > Math.abs(dy)) {
                                mSideways = true;
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // The flip needs a claimed sideways drag past 40dp that is still
                            // mostly horizontal at release.
                            if (mSideways && Math.abs(dx) > dp(40)
                                    && Math.abs(dx) > Math.abs(dy)) {
                                /* The card turns in the drag's direction.
                                 * CANCEL, not UP, so the children do not
                                 * treat the drag as a click. */
                                flip(holder, !holder.flipped, dx > 0 ? 1 : -1);
                                // The event is changed before super, so the children only ever see
                                // the cancel.
                                event.setAction(MotionEvent.ACTION_CANCEL);
                            }
                            break;
                    }
                    /* Recorded before the children see the event, so
                     * followLyrics holds still under a finger on the words. */
                    if (holder.flipped) holder.touchedAt = SystemClock.uptimeMillis();
                    // Every event reaches the children, so taps and lyric scrolls still work.
                    return super.dispatchTouchEvent(event);
                }
            };
            // select() and onBindViewHolder find the card and its parts again through these ids.
            card.setId(R.id.meetune_art_card);
            card.setRadius(dp(20));
            card.setCardElevation(0);
            card.setStrokeWidth(0);
            card.setCardBackgroundColor(0xFF1A1A1A);
            ImageView art = new ImageView(parent.getContext());
            art.setId(R.id.meetune_art);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            /* The lyrics face: a dark layer with the scrolling lines. */
            FrameLayout faceBack = new FrameLayout(parent.getContext());
            faceBack.setBackgroundColor(0xA6000000);
            faceBack.setVisibility(View.GONE);
            ScrollView scroll = new ScrollView(parent.getContext());
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setFadingEdgeLength(dp(28));
            scroll.setVerticalFadingEdgeEnabled(true);
            LinearLayout lines = new LinearLayout(parent.getContext());
            lines.setOrientation(LinearLayout.VERTICAL);
            lines.setPadding(dp(18), dp(24), dp(18), dp(24));
            scroll.addView(lines, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            faceBack.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            card.addView(faceBack, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            /* Tapping the card toggles playback. */
            card.setOnClickListener(v -> togglePlay());
            holder.card = card;
            holder.art = art;
            holder.back = faceBack;
            holder.scroll = scroll;
            holder.lines = lines;
            // A side-by-side square with a 28dp gap before the title.
            LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(side, side);
            body.bottomMargin = dp(28);
            column.addView(card, body);
            TextView title = text(24, Color.WHITE, true);
            title.setId(R.id.meetune_title);
            title.setGravity(Gravity.CENTER);
            column.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            TextView subtitle = text(16, 0xB3FFFFFF, false);
            subtitle.setId(R.id.meetune_subtitle);
            subtitle.setGravity(Gravity.CENTER);
            subtitle.setMaxLines(1);
            LinearLayout.LayoutParams sub = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            sub.topMargin = dp(6);
            column.addView(subtitle, sub);
            FrameLayout.LayoutParams pageBody = new FrameLayout.LayoutParams(
                    MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
            // The 80dp bottom margin moves the centered column up from the true center.
            pageBody.setMargins(dp(28), 0, dp(28), dp(80));
            page.addView(column, pageBody);
            return holder;
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MusicApi.Item item = mSongs.get(position);
            View page = holder.itemView;
            /* A recycled card always starts on its cover. */
            faceUp((Card) holder);
            ((TextView) page.findViewById(R.id.meetune_title)).setText(item.title);
            ((TextView) page.findViewById(R.id.meetune_subtitle)).setText(
                    item.artist != null ? item.artist : item.subtitle);
            ImageView art = page.findViewById(R.id.meetune_art);
            // The art URL goes through MusicApi.sized with 544 before loading.
            String url = item.art != null ? MusicApi.sized(item.art, 544) : null;
            // The title-based cover is shown while the art loads.
            Glide.with(art).load(url).placeholder(new MeeTuneCover(item.title)).into(art);
        }

        @Override public int getItemCount() {
            // The count tracks mSongs directly, which is why load announces every append.
            return mSongs.size();
        }
    }
}
