/*
 * Drives a music player screen through the Controls callbacks, which supply the ExoPlayer, the
 * position and the playback actions. The mTick runnable reposts itself every TICK_MS to refresh
 * the screen, start or stop the beat pulse, and feed frames to the ambient background while a
 * video song or canvas clip is showing. The queue page is a RecyclerView whose adapter and drag
 * helper share one list, mQueueRows. The helper reorders that list in place during a drag and
 * commits the new order once, when the drag ends. The rest of the state is per-screen mode, lyric,
 * seek and art flags that the tick and the layout listener read.
 */
package com.valvitra.mobile.ui.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.SuggestionsController;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.player.Media3PlayerCache;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.Glass;
import com.valvitra.mobile.ui.common.GlassView;
import com.valvitra.mobile.ui.common.GlowProgressBar;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.common.SheetGlass;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneCanvas;
import com.valvitra.mobile.ui.meetune.MeeTuneSongCache;
import com.valvitra.mobile.ui.meetune.MeeTuneSongMenu;
import com.valvitra.mobile.ui.meetune.MeeTuneWidget;
import com.valvitra.mobile.ui.meetune.games.GamesPage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives the MeeTune player screen: the art, lyrics, queue, seek and volume controls, and the
 * ambient background.
 */
public final class MeeTunePlayerSkin {
    /** The provider's callbacks: the player and the playback actions. */
    interface Controls {
        /**
         * Supplies the ExoPlayer; seek takes milliseconds, and position() is read each time
         * mFollowNow runs.
         */
        ExoPlayer player();
        long position();
        long duration();
        void seek(long positionMs);
        void playPause();
        void next();
        void previous();
        void cast();
        void comments();
        void like();
        void minimize();
        /** The options menu for the track now playing. */
        void more();
        /** @return the videos to autoplay from. */
        List<Video> related();
        /** Play this video from the queue. */
        void play(Video video);
        /** @return whether a comment thread exists for this track. */
        boolean hasComments();
        void videoBack();
        boolean live();
        /** @return whether playback is in progress. */
        boolean playing();
        /** @return whether the current video is liked. */
        boolean liked();
        /** @return the format audio is playing now. */
        Format audioFormat();
    }

    /**
     * Repost interval of mTick. At ambient speed index 2 (8 ticks) a background frame is drawn
     * every 8 × 250 = 2000 ms.
     */
    private static final long TICK_MS = 250;
    /**
     * Screen modes; mMode starts at 0, which is NORMAL.
     */
    private static final int NORMAL = 0;
    private static final int LYRICS = 1;
    private static final int FULL = 2;
    private static final int QUEUE = 3;
    private static final int GAMES = 4;
    private static final int VOLUME_FINE = 100;
    /** Ambient video: a frame every this-many ticks, per ambient speed. */
    private static final int[] AMBIENT_TICKS = {1, 2, 8, 16};
    /** Ambient crossfades — shorter at fast ticks, longer at slow ticks so it melts. */
    private static final int[] AMBIENT_MELT_MS = {150, 400, 1200, 2000};
    /**
     * Static and synchronized, so every skin shares this set and it can be touched from other
     * threads.
     */
    private static final Set<String> NO_MAXRES = Collections.synchronizedSet(new HashSet<>());

    /**
     * Length of the hands-off window measured from mTouchedAt.
     */
    private static final long HANDS_OFF_MS = 4_000;
    /** Per-object swing animators and last swung values. WeakHashMap: views come and go. */
    private static final Map<Object, ValueAnimator> SWINGS = new WeakHashMap<>();
    private static final Map<Object, Float> SWUNG = new WeakHashMap<>();
    /**
     * Resource ids of the button-row controls, gathered so they can be handled together.
     */
    private static final int[] BUTTONS = {R.id.meetune_player_mode, R.id.meetune_player_lyrics,
            R.id.meetune_player_cast, R.id.meetune_player_queue, R.id.meetune_player_comments};

    private final Controls mControls;
    /**
     * Built disabled, so it takes no back presses until it is enabled. Once enabled, back goes to
     * backFromGames instead of the default handler.
     */
    private final OnBackPressedCallback mGamesBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() { backFromGames(); }
    };
    private final int mStyle;
    private final boolean mGlacier;
    private final boolean mGlastic;
    private boolean mBare;
    private boolean mLand;
    private int mLandWidth;
    private int mVideoTicks;
    private boolean mVideoSong;
    private ExoPlayer mCanvasPlayer;
    private PlayerView mCanvasVideo;
    private boolean mCanvasNoName;
    private View mCanvas;
    private Boolean mWasPlaying;
    private int mMode = NORMAL;
    private int mSung = -2;
    /** Time of the last touch; starts a full hands-off window in the past. */
    private long mTouchedAt = -HANDS_OFF_MS;
    private boolean mSliding;
    private float mSlideCorner;
    /**
     * Package-visible so other classes in this package can read it.
     */
    static final float MIN_COLOUR_SHARE = 0.06f;
    private static final long LEAD_MS = 120;
    private TextView mSeekLabel;
    private int mSeekSign;
    private long mSeekTotalS;
    private boolean mSeeking;
    private boolean mTotalShown;
    private long mShowTotalUntil;
    private boolean mTotalSwapping;
    private boolean mInBreak;
    private boolean mFlying;
    private boolean mFocus;
    private int mDir = 1;

    private final View mRoot;
    private final ImageView mBg;
    private final MeeTunePulse mPulse;
    private final ImageView mArt;
    private ValueAnimator mArtFit;
    private final int[] mArtFitTo = new int[2];
    private float mArtRest;
    private float mArtShape = 1.0f;
    private boolean mArtGlide;
    private boolean mArtLeaving;
    private boolean mNextArtFetched;
    private boolean mBestPartReady;
    private float mCanvasLevel;
    private ValueAnimator mCanvasFade;
    private Video mVideo;
    private String mVideoId;
    private MeeTuneCanvas.Clip mCanvasClip;
    private final TextView mTitle;
    private final TextView mArtist;
    private final TextView mFormat;
    private Format mShownFormat;
    private boolean mFormatLeaving;
    private boolean mFormatPending;
    private final ImageView mLike;
    private final SeekBar mSeek;
    private final TextView mElapsed;
    private final TextView mRemaining;
    private final ImageView mPlay;
    private final SeekBar mVolume;
    private final AudioManager mAudio;
    private int mFeltVolume = -1;
    private ValueAnimator mSweep;

    private final View mPage;
    private final View mControlsColumn;
    private final View mTitleRow;
    private final View mLineRow;
    private Drawable mLineRipple;
    private final TextView mLine;
    private final ScrollView mLyricsScroll;
    private Lyrics mLyrics;
    private boolean mLyricsAsked;
    private boolean mLyricsHeld;
    private long mLyricsHeldAt;
    private long mLyricsOffset;
    private GradientDrawable mLyricsOn;
    private final LinearLayout mLyricLines;
    private final ImageView mHeadLike;
    private final ImageView mHeadMore;
    private final ImageView mLyricsButton;
    private Drawable mLyricsButtonBg;
    private float mDim = 0.25f;
    private boolean mWordLyrics = true;
    private boolean mPlainHint;
    private String mPlainHintFor;
    private ScrollView mPlainScroll;
    /**
     * Reads the position when it runs, not when it is posted, so a delayed post follows lyrics at
     * the playback time of that moment.
     */
    private final Runnable mFollowNow = new Runnable() {
        @Override
        public void run() { followLyrics(mControls.position()); }
    };
    private final View mQueuePage;

    /**
     * One immutable entry of the queue list. kind is a ROW_ constant. label is a string resource
     * passed to setText and is only read for ROW_LABEL rows. video is null for rows with nothing
     * to bind, as the bind code checks.
     */
    private static final class QueueRow {
        final int kind;
        final Video video;
        final int label;

        QueueRow(int kind, Video video, int label) {
            this.kind = kind;
            this.video = video;
            this.label = label;
        }
    }

    /**
     * Row kinds. The adapter gives NOW, QUEUED, RADIO and SUGGESTED the same view type, so all
     * four reuse the inflated queue row layout.
     */
    private static final int ROW_LABEL = 0;
    private static final int ROW_AUTOPLAY = 1;
    private static final int ROW_NOW = 2;
    private static final int ROW_QUEUED = 3;
    private static final int ROW_RADIO = 4;
    private static final int ROW_SUGGESTED = 5;

    private final View mQueueClose;
    private final EditText mQueueSearch;
    private final RecyclerView mQueueList;
    private GamesPage mGamesPage;
    private boolean mGamesHint;
    private String mGamesHintFor;
    private ValueAnimator mGamesPad;
    private int mGamesPadTo;
    private View mButtonRow;
    /**
     * -1 as an int colour is 0xFFFFFFFF, opaque white, and that is what the playing row's bars get
     * until it changes.
     */
    private int mAccent = -1;
    private String mQueueKey;
    /**
     * Backing list for mQueue; mQueueDrag reorders it in place, so the adapter always shows this
     * order.
     */
    private final List<QueueRow> mQueueRows = new ArrayList<>();
    /**
     * Vertical drag only: swipe flags are always 0, so onSwiped never has work to do.
     */
    private final ItemTouchHelper mQueueDrag = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        /** Kind of the rows moved in this drag, or -1. */
        private int mDragged = -1;

        @Override
        public int getMovementFlags(RecyclerView list, RecyclerView.ViewHolder holder) {
            // The position is -1 while the holder is not bound to a row, and the bounds check
            // rejects it.
            int index = holder.getBindingAdapterPosition();
            // Drag is refused while the search field holds any text, and for any row whose kind
            // editable() rejects.
            boolean movable = index >= 0 && index < mQueueRows.size()
                    && editable(mQueueRows.get(index).kind) && mQueueSearch.length() == 0;
            return movable ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
                    : 0;
        }

        @Override
        public boolean onMove(RecyclerView list, RecyclerView.ViewHolder holder,
                              RecyclerView.ViewHolder target) {
            int from = holder.getBindingAdapterPosition();
            int to = target.getBindingAdapterPosition();
            // Rows of different kinds never swap, so a dragged row stops at the first row of
            // another kind, for example at the border between queued and radio rows.
            if (from < 0 || to < 0 || mQueueRows.get(from).kind != mQueueRows.get(to).kind) {
                return false; // never drag across a boundary
            }
            // Each move swaps the row with its target and notifies the adapter, so list and screen
            // stay in step; nothing is saved until clearView.
            Collections.swap(mQueueRows, from, to);
            mQueue.notifyItemMoved(from, to);
            // Remembers which section was reordered so clearView commits only that kind.
            mDragged = mQueueRows.get(to).kind;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) { }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int state) {
            super.onSelectedChanged(holder, state);
            // The end of a drag also arrives here, as the idle state with a null holder; its
            // clean-up is left to clearView.
            if (state != ItemTouchHelper.ACTION_STATE_DRAG) return;
            mQueueDragging = true;
            // Translucent white highlight on the row being dragged; clearView restores the normal
            // background.
            if (holder != null) holder.itemView.setBackgroundColor(0x26FFFFFF);
        }

        @Override
        public void clearView(RecyclerView list, RecyclerView.ViewHolder holder) {
            super.clearView(list, holder);
            holder.itemView.setBackground(rowBackground(holder.itemView.getContext()));
            mQueueDragging = false;
            // A drag in which no move succeeded leaves mDragged at -1, so nothing is committed.
            // Resetting it afterwards keeps one drag's kind from leaking into the next.
            if (mDragged >= 0) commitQueueOrder(mDragged);
            mDragged = -1;
        }
    });
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mQueue
            = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() { return mQueueRows.size(); }

        @Override
        public int getItemViewType(int position) {
            int kind = mQueueRows.get(position).kind;
            // Only labels and the autoplay header get their own views; every video row maps to the
            // ROW_NOW type.
            return kind == ROW_LABEL || kind == ROW_AUTOPLAY ? kind : ROW_NOW;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            Context context = parent.getContext();
            // Converts dp to pixels: at density 2.0, 22 dp of padding becomes 44 px.
            float scale = context.getResources().getDisplayMetrics().density;
            View view;
            if (type == ROW_LABEL) {
                TextView label = new TextView(context);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                label.setTextColor(0xB3FFFFFF);
                label.setTypeface(AppFont.bold(context));
                label.setPadding(Math.round(22 * scale), Math.round(20 * scale), Math.round(22 * scale),
                        Math.round(6 * scale));
                view = label;
            } else if (type == ROW_AUTOPLAY) {
                // Autoplay header: its icon, a title and a summary line.
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Math.round(22 * scale), Math.round(18 * scale),
                        Math.round(22 * scale), Math.round(8 * scale));
                ImageView icon = new ImageView(context);
                icon.setImageResource(R.drawable.ic_meetune_autoplay);
                row.addView(icon, new LinearLayout.LayoutParams(
                        Math.round(26 * scale), Math.round(26 * scale)));
                LinearLayout text = new LinearLayout(context);
                text.setOrientation(LinearLayout.VERTICAL);
                text.setPaddingRelative(Math.round(14 * scale), 0, 0, 0);
                TextView title = new TextView(context);
                title.setText(R.string.meetune_queue_autoplay);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                title.setTextColor(0xFFFFFFFF);
                title.setTypeface(AppFont.bold(context));
                TextView hint = new TextView(context);
                hint.setText(R.string.meetune_queue_autoplay_summary);
                hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                hint.setTextColor(0xB3FFFFFF);
                text.addView(title);
                text.addView(hint);
                row.addView(text);
                view = row;
            } else {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.meetune_queue_row, parent, false);
            }
            // Views built in code have no layout params, while the inflated row already has them.
            // This makes every row fill the list's width and wrap its height.
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // ViewHolder is abstract, hence the empty anonymous subclass.
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };
            // The listener is set once per holder and captures it, so a grip touch drags whichever
            // row the holder is bound to at that moment.
            if (type == ROW_NOW) {
                // Touching the grip starts a drag.
                view.findViewById(R.id.meetune_queue_grip).setOnTouchListener((grip, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) mQueueDrag.startDrag(holder);
                    // Returning false lets the touch continue to the row's other handlers.
                    return false;
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            QueueRow row = mQueueRows.get(position);
            View view = holder.itemView;
            // Label rows carry only text and skip all the video binding below.
            if (row.kind == ROW_LABEL) {
                ((TextView) view).setText(row.label);
                return;
            }
            if (row.video == null) return; // the autoplay row has nothing to bind
            // The playing row gets bars and a remove button but no grip and no click.
            boolean live = row.kind == ROW_NOW;
            ((TextView) view.findViewById(R.id.meetune_queue_title)).setText(row.video.getTitle());
            ((TextView) view.findViewById(R.id.meetune_queue_artist)).setText(row.video.getAuthor());
            images().load(MeeTune.art(row.video))
                    .into((ImageView) view.findViewById(R.id.meetune_queue_art));
            view.findViewById(R.id.meetune_queue_grip)
                    .setVisibility(editable(row.kind) ? View.VISIBLE : live ? View.GONE : View.INVISIBLE);
            view.findViewById(R.id.meetune_queue_remove).setVisibility(
                    (live || editable(row.kind)) ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.meetune_queue_remove).setOnClickListener(
                    removed -> removeFromQueue(row));

            EqBars bars = view.findViewById(R.id.meetune_queue_bars);
            bars.setVisibility(live ? View.VISIBLE : View.GONE);
            if (live) {
                // Keeps the bars of the playing row so they can be updated later. When recycling
                // rebinds that same view to another row, the reference is cleared so stale bars
                // are not driven.
                mQueueBars = bars;
                bars.setColor(mAccent);
                bars.setPlaying(mControls.playing());
            } else if (mQueueBars == bars) {
                mQueueBars = null;
            }
            // Tapping any other row plays its video; the playing row takes no clicks.
            view.setOnClickListener(live ? null : v -> mControls.play(row.video));
            view.setClickable(!live);
        }
    };
    /** The eq bars of the playing queue row, while it is bound. */
    private EqBars mQueueBars;
    private Drawable mPendingArt;
    private boolean mQueueDragging;
    private float mArtCorner;
    private Rect mFrom;
    private final Rect mArtFrom = new Rect();
    private final Rect mTextFrom = new Rect();
    private final Rect mTextClip = new Rect();
    private Bitmap mLastAmbientFrame;
    /**
     * Reposts itself at the end of every run, so once started it keeps ticking every TICK_MS until
     * its callbacks are removed from mRoot.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            update();
            sweep(MeeTune.videoSongLoading());
            // A canvas clip counts as video only while mCanvasLevel is above zero.
            boolean video = mVideoSong || (mCanvasClip != null && mCanvasLevel > 0.0f);
            // The pulse only runs while no video or canvas clip is feeding the background.
            boolean live = !video && mCanvasClip == null
                    && mControls.playing()
                    && !MiniPlayerBridge.isActive()
                    && MeeTune.ambient(mRoot.getContext())
                    && MeeTune.beatPulse(mRoot.getContext());
            mPulse.setRunning(live);
            // No ambient frames while the mini player is active. A video song also has holdVideo
            // called on each tick.
            if (video && !MiniPlayerBridge.isActive()) {
                if (mVideoSong) holdVideo();
                int spd = MeeTune.ambientSpeed(mRoot.getContext());
                // The speed indexes both tables, so it must be 0 to 3. At speed 1 a frame comes
                // every second tick (500 ms) with a 400 ms crossfade.
                if (++mVideoTicks % AMBIENT_TICKS[spd] == 0) videoAmbient(AMBIENT_MELT_MS[spd]);
            }
            mRoot.postDelayed(this, TICK_MS);
        }
    };
    /**
     * Clears the seek direction before fading the label out, so the next seek starts a fresh
     * label.
     */
    private final Runnable mHideSeekLabel = () -> {
        mSeekSign = 0;
        if (mSeekLabel != null) mSeekLabel.animate().alpha(0).setDuration(200).start();
    };
    /**
     * Re-places the video after every layout change of the view it is attached to, whatever its
     * size.
     */
    private final View.OnLayoutChangeListener mFootFit = (view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> placeVideo();
    /**
     * Posted runnable that calls showDevice(false).
     */
    private final Runnable mShowFormat = () -> showDevice(false);
    private final ViewTreeObserver.OnPreDrawListener mFootDraw = () -> { footLyrics(); return true; };
    private final ViewTreeObserver.OnPreDrawListener mFollowDraw = () -> { followArt(); return true; };
    private ViewTreeObserver.OnPreDrawListener mGlacierDraw;

    // How long the output device stays named before the format line returns.
    private static final long FORMAT_SPAN = 10000;

    // Share of the art's width it travels when swung.
    private static final float ART_LEFT = 0.62f;

    // Longest edge of a rasterized copy of the art.
    private static final int COPY_EDGE = 512;

    MeeTunePlayerSkin(ViewGroup pane, Controls controls) {
        mControls = controls;
        Context ctx = pane.getContext();
        // Both style flags derive once from this value and stay fixed for the life of the skin.
        mStyle = MeeTune.playerStyle(ctx);
        mGlacier = mStyle != MeeTune.STYLE_MEETUNE;
        mGlastic = mStyle == MeeTune.STYLE_GLASTIC;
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
        mQueueClose.setOnClickListener(v -> { if (mMode == GAMES) backFromGames(); else setMode(NORMAL); });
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
        mRoot.getViewTreeObserver().addOnPreDrawListener(mFootDraw);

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
            mRoot.findViewById(id).setBackground(null);
        bounce(mLike, this::like);
        bounce(mRoot.findViewById(R.id.meetune_player_more), mControls::more);
        bounce(mLyricsButton, () -> setMode(mMode == NORMAL ? LYRICS : NORMAL));
        bounce(mHeadLike, this::like);
        // On page 2 the header's more button shares instead of opening the host menu.
        bounce(mHeadMore, () -> { if (mMode == FULL) share(); else mControls.more(); });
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
            setMode(LYRICS);
        });
        mRoot.findViewById(R.id.meetune_player_focus).setOnClickListener(v -> setFocus(!mFocus));
        mLyricLines.setOnClickListener(v -> setMode(mMode == FULL ? LYRICS : FULL));
        // The touch is only timed; returning false keeps scrolling working.
        mLyricsScroll.setOnTouchListener((v, e) -> {
            mTouchedAt = SystemClock.uptimeMillis();
            return false;
        });
        bounce(mRoot.findViewById(R.id.meetune_player_cast), mControls::cast);
        bounce(mRoot.findViewById(R.id.meetune_player_comments), mControls::comments);
        bounce(mRoot.findViewById(R.id.meetune_player_queue),
                () -> setMode(mMode == QUEUE ? NORMAL : QUEUE));

        ImageView mode = mRoot.findViewById(R.id.meetune_player_mode);
        showPlayMode(mode, MeeTune.playMode(mRoot.getContext()));
        bounce(mode, () -> {
            // The next mode is fetched before the animation, while the glyph shown changes only
            // when the spin-out ends.
            int next = MeeTune.nextPlayMode(mode.getContext());
            MeeTuneWidget.refresh(mode.getContext()); // the widgets' shuffle tint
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
        mArt.getViewTreeObserver().addOnPreDrawListener(mFollowDraw);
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

    /** Feeds a small frame grab of the playing video to the ambient backdrop (TextureView only). */
    private void videoAmbient(int fadeMs) {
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
            ambient(new BitmapDrawable(mRoot.getResources(), frame), fadeMs);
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
            int glintWidth = Math.max(1, w * 2 / 5);
            int thick = Math.round(8 * density);
            // At density 2 the band is 16px thick; on a 48px-high bar it starts at y = 16.
            int y = (mSeek.getHeight() - thick) / 2;
            int x = Math.round(-glintWidth + (w + glintWidth) * (float) a.getAnimatedValue());
            band.reset();
            // An 8dp band centred vertically, with fully rounded ends.
            band.addRoundRect(0, y, w, y + thick, thick / 2f, thick / 2f, Path.Direction.CW);
            trim.setBounds(0, y, w, y + thick);
            glint.setBounds(x, y, x + glintWidth, y + thick);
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
            if (mMode == NORMAL) {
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
        return (mBare || mFocus && mMode == NORMAL) && MeeTune.bestPart(mRoot.getContext())
                ? View.INVISIBLE : View.GONE;
    }

    /** How far the lyrics are shifted, in ms (the more menu's lyrics timing); bind() resets it. */
    long lyricsOffset() {
        return mLyricsOffset;
    }

    void setLyricsOffset(long offsetMs) {
        mLyricsOffset = offsetMs;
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
        if (mCanvasFade != null) mCanvasFade.cancel();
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
        if (mCanvasFade != null) mCanvasFade.cancel();
        var a = ValueAnimator.ofFloat(mCanvasLevel, target).setDuration(duration);
        mCanvasFade = a;
        a.addUpdateListener(anim -> {
            mCanvasLevel = (float) anim.getAnimatedValue();
            followArt();
        });
        a.start();
    }

    // Names the current audio output; the headset mark shows only for an external one.
    private void showOutput() {
        Context context = mRoot.getContext();
        AudioDeviceInfo info = output();
        // An external output's product name comes first, then the global device_name setting, then
        // the string resource.
        CharSequence name = info != null ? info.getProductName() : null;
        if (name == null || name.length() == 0) {
            name = Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        ((TextView) mRoot.findViewById(R.id.meetune_player_device))
                .setText(name == null || name.length() <= 0 ? context.getString(R.string.meetune_this_phone) : name);
        // The headset mark follows output() alone, so it stays hidden even when a name came from
        // the setting.
        mRoot.findViewById(R.id.meetune_player_headset).setVisibility(info != null ? View.VISIBLE : View.GONE);
    }

    // Swaps the format block and the device line; the device line falls back to
    // the format after FORMAT_SPAN.
    private void showDevice(boolean device) {
        View block = mRoot.findViewById(R.id.meetune_player_format_block);
        View deviceLine = mRoot.findViewById(R.id.meetune_player_device);
        // Drops any earlier timer so a previous reveal cannot flip the line back early.
        mRoot.removeCallbacks(mShowFormat);
        View incoming = device ? deviceLine : block;
        View outgoing = device ? block : deviceLine;
        outgoing.animate().cancel();
        outgoing.animate().alpha(0).translationY(outgoing.getResources().getDisplayMetrics().density * -6)
                .setDuration(160).withEndAction(() -> outgoing.setVisibility(View.INVISIBLE)).start();
        // Cancelling matters when a quick reversal makes the view that was just fading out come
        // in; a cancelled ViewPropertyAnimator skips its end action, so it will not be hidden
        // again.
        incoming.animate().cancel();
        incoming.setVisibility(View.VISIBLE);
        incoming.setAlpha(0);
        // Starts 6 dp below and rises for 220 ms after an 80 ms delay, overlapping the end of the
        // 160 ms exit, which drifts 6 dp up and ends INVISIBLE so the layout keeps its space.
        incoming.setTranslationY(incoming.getResources().getDisplayMetrics().density * 6);
        incoming.animate().alpha(1).translationY(0).setDuration(220).setStartDelay(80).start();
        // Only the move to the device line schedules a return.
        if (device) mRoot.postDelayed(mShowFormat, FORMAT_SPAN);
    }

    private void swapFormat() {
        mFormatPending = true;
        // Empty codec text means no format has been shown yet.
        if (mFormat.length() == 0) {
            // Nothing shown yet: put up a placeholder and blur it out at once.
            mFormat.setText("AUDIO");
            ((TextView) mRoot.findViewById(R.id.meetune_player_format_sub)).setText("160 kbps  \u00b7  48 kHz  \u00b7  Stereo");
            // The placeholder is not a real format, so nothing is recorded as shown.
            mShownFormat = null;
            // A zero span puts the pill straight into its blurred state; mFormatLeaving is not
            // raised on this path.
            blurPill(true, 0);
            return;
        }
        // Stays true until the 220 ms blur-out ends.
        mFormatLeaving = true;
        blurPill(true, 220);
    }

    private void blurPill(boolean out) {
        // Defaults: 220 ms to leave, 380 ms to return.
        blurPill(out, out ? 220 : 380);
    }

    // Fades, shrinks and blurs the info pill out, or brings it back in.
    private void blurPill(boolean out, long span) {
        // The pill is the first child of the info group.
        View pill = ((ViewGroup) mRoot.findViewById(R.id.meetune_player_info)).getChildAt(0);
        float density = pill.getResources().getDisplayMetrics().density;
        // p runs 0 to 1 going out and 1 to 0 coming in; at p = 1 alpha is 0.15, scale 0.94 and
        // blur 14 dp, or 42 px at density 3.
        ValueAnimator a = ValueAnimator.ofFloat(out ? 0 : 1, out ? 1 : 0);
        a.setDuration(span);
        a.setInterpolator(out ? new AccelerateInterpolator() : new DecelerateInterpolator(1.6f));
        a.addUpdateListener(an -> {
            float p = (Float) an.getAnimatedValue();
            pill.setAlpha(1 - 0.85f * p);
            float s = 1 - 0.06f * p;
            pill.setScaleX(s);
            pill.setScaleY(s);
            if (Build.VERSION.SDK_INT >= 31) {
                float blur = density * 14 * p;
                // A radius under half a pixel removes the effect, so a settled pill carries none.
                pill.setRenderEffect(blur < 0.5f ? null : RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.DECAL));
            }
        });
        // Only the out direction clears mFormatLeaving, and onAnimationEnd also runs after a
        // cancel.
        if (out) {
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    mFormatLeaving = false;
                }
            });
        }
        a.start();
    }

    // The codec named plain, with bitrate, sample rate and channels on the line below.
    private void showFormat(Format format) {
        TextView sub = (TextView) mRoot.findViewById(R.id.meetune_player_format_sub);
        if (format == null) {
            // A null format clears both lines and leaves mShownFormat as it was.
            mFormat.setText(null);
            sub.setText(null);
            return;
        }
        // Falls back to the codecs string, so "mp4a.40.2" still reaches the AAC branch through its
        // prefix.
        String mime = format.sampleMimeType != null ? format.sampleMimeType : format.codecs;
        String codec;
        if ("audio/opus".equals(mime)) {
            codec = "OPUS";
        } else if ("audio/eac3-joc".equals(mime)) {
            codec = "DOLBY ATMOS";
        } else if ("audio/eac3".equals(mime) || "audio/ac3".equals(mime)) {
            codec = "DOLBY";
        } else if ("audio/mp4a-latm".equals(mime) || (mime != null && mime.startsWith("mp4a"))) {
            codec = "AAC";
        } else {
            // Unknown types lose "audio/" and are upper-cased, so "audio/flac" shows as "FLAC";
            // with no type at all the text is "AUDIO".
            codec = mime != null ? mime.replace("audio/", "").toUpperCase(Locale.US) : "AUDIO";
        }
        mFormat.setText(codec);
        mShownFormat = format;
        List<String> parts = new ArrayList<>();
        if (format.bitrate > 0) {
            // Bits per second to rounded kbps: 129500 becomes 130 kbps.
            parts.add(Math.round(format.bitrate / 1000f) + " kbps");
        }
        if (format.sampleRate > 0) {
            float khz = format.sampleRate / 1000f;
            // Whole kilohertz print bare: 48000 gives "48 kHz" and 44100 gives "44.1 kHz".
            parts.add((khz == Math.round(khz) ? String.valueOf(Math.round(khz))
                    : String.format(Locale.US, "%.1f", khz)) + " kHz");
        }
        // A count of 0 or less adds nothing; 6 reads "5.1", 8 reads "7.1", and any other count
        // above 2 reads "N ch".
        if (format.channelCount == 1) {
            parts.add("Mono");
        } else if (format.channelCount == 2) {
            parts.add("Stereo");
        } else if (format.channelCount > 2) {
            parts.add(format.channelCount == 6 ? "5.1" : format.channelCount == 8 ? "7.1" : format.channelCount + " ch");
        }
        Video video = mVideo;
        if (video != null && video.localUri != null && !mVideoSong) {
            parts.add("On phone");
        }
        // With no parts the line is empty.
        sub.setText(TextUtils.join("  \u00b7  ", parts));
    }

    // The art's dominant colour, read from a 24x24 rendering.
    public static int accent(Drawable art) {
        // The art is drawn into a fixed 24x24 square whatever its aspect, and its bounds are put
        // back afterwards so its use elsewhere is not disturbed.
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = art.copyBounds();
        art.setBounds(0, 0, 24, 24);
        art.draw(canvas);
        art.setBounds(bounds);
        int[] pixels = new int[24 * 24];
        bitmap.getPixels(pixels, 0, 24, 0, 0, 24, 24);
        bitmap.recycle();
        return accent(pixels);
    }

    // Pixels are weighed by saturation and brightness into twelve 30-degree hue
    // buckets; the heaviest bucket's mean hue, saturation and brightness win.
    static int accent(int[] pixels) {
        float[] weight = new float[12];
        float[] sat = new float[12];
        float[] val = new float[12];
        float[] cos = new float[12];
        float[] sin = new float[12];
        float[] hsv = new float[3];
        for (int pixel : pixels) {
            Color.colorToHSV(pixel, hsv);
            // Weight is saturation times (brightness + 0.3): a grey pixel weighs 0, and a fully
            // saturated black pixel weighs 0.3.
            float w = hsv[1] * (hsv[2] + 0.3f);
            // Pixels under 0.12 do not count.
            if (!(w < 0.12f)) {
                // The min keeps the index inside the twelve buckets.
                int bucket = Math.min(11, (int) (hsv[0] / 30));
                weight[bucket] += w;
                sat[bucket] += hsv[1] * w;
                val[bucket] += hsv[2] * w;
                // Hue is summed as a weighted unit vector, and atan2 later turns the sum back into
                // a mean angle.
                cos[bucket] += (float) Math.cos(Math.toRadians(hsv[0])) * w;
                sin[bucket] += (float) Math.sin(Math.toRadians(hsv[0])) * w;
            }
        }
        int best = 0;
        // On a tie the lower bucket wins.
        for (int k = 1; k < 12; k++) {
            if (weight[k] > weight[best]) {
                best = k;
            }
        }
        // Too little colour anywhere: a pale neutral.
        if (weight[best] < pixels.length * 0.06f) {
            return 0xFFF2F2F2;
        }
        float hue = (float) Math.toDegrees(Math.atan2(sin[best], cos[best]));
        // A negative angle is moved into 0 to 360; saturation is capped at 0.75 and brightness
        // floored at 0.95, so the accent is always light.
        return Color.HSVToColor(new float[]{hue < 0 ? hue + 360 : hue, Math.min(sat[best] / weight[best], 0.75f),
                Math.max(val[best] / weight[best], 0.95f)});
    }

    private AudioDeviceInfo output() {
        if (mAudio == null) return null;
        // From API 33 it asks which devices carry media music; older releases, or an empty answer,
        // fall back to every output device.
        List<AudioDeviceInfo> devs = Build.VERSION.SDK_INT < 33 ? null : mAudio.getAudioDevicesForAttributes(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        if (devs == null || devs.isEmpty()) devs = Arrays.asList(mAudio.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
        // External outputs in order of preference: Bluetooth, then USB and wired.
        for (int k : new int[]{8, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
                AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE})
            for (AudioDeviceInfo d : devs) if (d.getType() == k) return d;
        return null;
    }

    // Gives every glass button in the tree a blurred backdrop and a pill outline.
    private static void frostButtons(View view, View backdrop) {
        // Each GlassView is blurred against the same backdrop, loses its elevation and is clipped
        // to a pill whose radius is half its height.
        if (view instanceof GlassView) {
            Glass.blur(view, backdrop);
            view.setElevation(0);
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getHeight() / 2f);
                }
            });
            view.setClipToOutline(true);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Every group along the way stops clipping, so a child is not cut off by its parent's
            // bounds or padding.
            group.setClipChildren(false);
            group.setClipToPadding(false);
            for (int i = 0; i < group.getChildCount(); i++) {
                frostButtons(group.getChildAt(i), backdrop);
            }
        }
    }

    // Places a view along its swing: p is the progress (0 at home), d the
    // sideways travel and r the turn in degrees.
    private static void place(View v, float p, float d, float r) {
        // Remembered so a new swing starts from where this one left the view.
        SWUNG.put(v, p);
        // Progress past 1 either way keeps translating, but fade, shrink and blur stop at their
        // limits.
        float e = Math.min(1, Math.abs(p));
        // The sign of p picks the side; at p = 0.5 with d = 200 and r = 30 the view moves 100 px,
        // turns -15 degrees, scales to 0.92 and shows at half alpha.
        v.setTranslationX(p * d);
        v.setRotationY(-p * r);
        float s = 1 - 0.16f * e;
        v.setScaleX(s);
        v.setScaleY(s);
        v.setAlpha(1 - e);
        if (Build.VERSION.SDK_INT >= 31) {
            float blur = 32 * v.getResources().getDisplayMetrics().density * e;
            v.setRenderEffect(blur < 0.5f ? null : RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP));
        }
    }

    private static void swing(View v, float to, long span, float d, float r, Runnable end) {
        // Cancelling the old swing lets its listener see the cut, so its end action is skipped.
        ValueAnimator old = SWINGS.remove(v);
        if (old != null) old.cancel();
        Float at = SWUNG.get(v);
        // With nothing remembered the swing starts from home.
        final ValueAnimator a = ValueAnimator.ofFloat(at != null ? at : 0, to).setDuration(span);
        // Coming home overshoots a little; leaving accelerates away.
        a.setInterpolator(to == 0 ? new android.view.animation.OvershootInterpolator(1.1f) : new AccelerateInterpolator(1.4f));
        a.addUpdateListener(an -> place(v, (float) an.getAnimatedValue(), d, r));
        a.addListener(new android.animation.AnimatorListenerAdapter() {
            // Set on cancel so a swing that was taken over neither settles the view nor runs its
            // end action.
            private boolean mCut;
            @Override public void onAnimationCancel(android.animation.Animator anim) { mCut = true; }
            @Override public void onAnimationEnd(android.animation.Animator anim) {
                // Removes only its own entry, so a newer swing's entry stays.
                if (SWINGS.get(v) == anim) SWINGS.remove(v);
                if (!mCut) {
                    // Settle exactly at home, then hand over.
                    if (to == 0) {
                        place(v, 0, d, r);
                        SWUNG.remove(v);
                    }
                    if (end != null) end.run();
                }
            }
        });
        SWINGS.put(v, a);
        a.start();
    }

    /** How far the art travels sideways when swung. */
    private float artDist() {
        // For a 300 px wide art view that is 186 px.
        return mArt.getWidth() * ART_LEFT;
    }

    // A private copy of the view's art: a readable software bitmap is copied as is,
    // anything else is rasterized into a new bitmap no longer than COPY_EDGE.
    private static Drawable ownCopy(ImageView view) {
        Drawable art = view.getDrawable();
        int w = art == null ? 0 : art.getIntrinsicWidth();
        int h = art == null ? 0 : art.getIntrinsicHeight();
        // Art that is null or has no intrinsic size is returned as it is, not copied.
        if (w <= 0 || h <= 0) return art;
        if (art instanceof BitmapDrawable) {
            Bitmap src = ((BitmapDrawable) art).getBitmap();
            // Recycled bitmaps, bitmaps with no config and hardware bitmaps are rasterized instead
            // of copied.
            if (src != null && !src.isRecycled() && src.getConfig() != null
                    && (Build.VERSION.SDK_INT < 26 || src.getConfig() != Bitmap.Config.HARDWARE)) {
                return new BitmapDrawable(view.getResources(), src.copy(src.getConfig(), false));
            }
        }
        // Only scales down: 1000x800 art becomes 512x410.
        float s = Math.min(1, COPY_EDGE / (float) Math.max(w, h));
        Bitmap copy = Bitmap.createBitmap(Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(copy);
        Rect bounds = art.copyBounds();
        art.setBounds(0, 0, copy.getWidth(), copy.getHeight());
        art.draw(canvas);
        art.setBounds(bounds);
        return new BitmapDrawable(view.getResources(), copy);
    }

    private void ambient(Drawable art) { ambient(art, 700); }

    // Blurs the art into the backdrop on a small canvas at the view's aspect,
    // cross-fading from the previous backdrop over span ms.
    private void ambient(Drawable src, int span) {
        int w = src.getIntrinsicWidth(), h = src.getIntrinsicHeight();
        // Art with no intrinsic size, such as a plain colour, leaves the backdrop unchanged.
        if (w <= 0 || h <= 0) return;
        int cw = 72;
        // The canvas is 72 wide and takes mBg's aspect, so 1080x2340 gives 156 rows; 156 is also
        // used before mBg is measured.
        int ch = mBg.getWidth() > 0 ? Math.max(1, Math.round(mBg.getHeight() * (float) cw / mBg.getWidth())) : 156;
        Bitmap in = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
        // Centre-crop the art onto the canvas.
        Rect clip = src.copyBounds();
        // The larger scale covers the canvas, with the overflow split evenly: 500x500 art on
        // 72x156 scales to 156x156 at left -42.
        float s = Math.max(cw / (float) w, ch / (float) h);
        int rw = Math.round(w * s), rh = Math.round(h * s);
        int left = (cw - rw) / 2, top = (ch - rh) / 2;
        src.setBounds(left, top, left + rw, top + rh);
        src.draw(new Canvas(in));
        src.setBounds(clip);
        // Blurring this small bitmap keeps the work cheap.
        SheetGlass.blur(in, 5);
        Drawable now = new BitmapDrawable(mBg.getResources(), in);
        Drawable was = mBg.getDrawable();
        // During a running transition its newer layer becomes the old layer, so transitions never
        // nest.
        if (was instanceof TransitionDrawable) was = ((TransitionDrawable) was).getDrawable(1);
        // The first backdrop appears at once with no fade.
        if (was == null) {
            mBg.setImageDrawable(now);
            return;
        }
        TransitionDrawable td = new TransitionDrawable(new Drawable[]{was, now});
        // Fade the old backdrop out while the new one fades in.
        td.setCrossFadeEnabled(true);
        mBg.setImageDrawable(td);
        td.startTransition(span);
    }

    /** Sizes and places the art between the top bars and the controls. */
    private void fitArt() {
        if (mLand) {
            fitLandArt();
            return;
        }
        int avail = ((View) mArt.getParent()).getWidth();
        // Waits until the parent has a width.
        if (avail == 0) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mArt.getLayoutParams();
        float density = mRoot.getResources().getDisplayMetrics().density;
        int full = Math.round(avail * mArtShape);
        View bp = mRoot.findViewById(R.id.meetune_player_controls);
        // The art may reach a little below the top of the controls; a taller
        // shape is narrowed to fit.
        int h = bp.getTop() + Math.round(density * 56);
        int w;
        if (bp.getTop() > 0 && full > h) {
            w = Math.min(avail, Math.round(h / mArtShape));
        } else {
            h = full;
            w = avail;
        }
        int side = (avail - w) / 2;
        // Art wider than tall is centred in the space above the controls.
        int top = h < w && bp.getTop() > h ? (bp.getTop() - h) / 2 : 0;
        if ((h < w || mCanvasClip != null) && !mVideoSong) {
            // The line to clear is the top of the first visible row above the title.
            View anchor = mRoot.findViewById(R.id.meetune_player_best_part);
            if (anchor.getVisibility() == View.GONE) anchor = mRoot.findViewById(R.id.meetune_player_title_row);
            // The anchor's top inside the controls is added to the controls' top, less 6 dp, to
            // get the line to clear.
            int clear = bp.getTop() + anchor.getTop() - Math.round(density * 6);
            // Never higher than 28 dp below the top bars.
            int min = bars().top + Math.round(density * 28);
            if (canvasTall() && mRoot.getHeight() > 0) {
                h = mRoot.getHeight();
                w = avail;
                side = 0;
                top = 0;
            } else if (mCanvasClip != null && clear > min) {
                h = clear - min;
                w = avail;
                side = 0;
                top = min;
            } else if (clear > h) {
                // Otherwise the art's bottom rests on the clear line.
                top = clear - h;
            }
        }
        // -1 is MATCH_PARENT.
        if (w == avail) w = -1;
        // Width and side margins are only written on a change, to avoid needless layout passes.
        if (lp.width != w || lp.leftMargin != side) {
            lp.width = w;
            lp.leftMargin = side;
            lp.rightMargin = side;
            mArt.setLayoutParams(lp);
        }
        boolean lean = mArtGlide;
        // The glide request covers this one fit only.
        mArtGlide = false;
        // An ease already heading to the same frame carries on; otherwise it gives way.
        if (mArtFit != null) {
            // Returns before touching height or margin, leaving the running ease to finish.
            if (mArtFitTo[0] == h && mArtFitTo[1] == top) return;
            mArtFit.cancel();
            mArtFit = null;
        }
        layout:
        {
            if (lp.height == h && lp.topMargin == top) break layout;
            // Jumps straight to the frame unless a glide was asked for, the art is on screen and
            // measured, and mMode is 0.
            if (!lean || !mArt.isShown() || mArt.getHeight() <= 0 || mMode != NORMAL) {
                lp.height = h;
                lp.topMargin = top;
                mArt.setLayoutParams(lp);
                break layout;
            }
            // Starts from the set height, or from the measured height when the set height is not
            // positive.
            final int fh = lp.height > 0 ? lp.height : mArt.getHeight(), ft = lp.topMargin;
            mArtFitTo[0] = h;
            mArtFitTo[1] = top;
            (mArtFit = ValueAnimator.ofFloat(0, 1).setDuration(400)).setInterpolator(Motion.EMPHASIZED);
            mArtFit.addUpdateListener(an -> {
                float p = (float) an.getAnimatedValue();
                // Reads the target each frame so a changed target is followed smoothly.
                lp.height = Math.round(fh + (mArtFitTo[0] - fh) * p);
                lp.topMargin = Math.round(ft + (mArtFitTo[1] - ft) * p);
                mArt.setLayoutParams(lp);
            });
            mArtFit.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator anim) {
                    // Cancelled out of: never clear the NEW ease's pointer.
                    if (mArtFit == anim) mArtFit = null;
                }
            });
            mArtFit.start();
        }
    }

    /**
     Re-lays the player for portrait or landscape: runs when the orientation flips, and in
     landscape also when the width changes.
     */
    private void applyLand() {
        boolean land = mRoot.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        int width = mRoot.getWidth();
        // Width 0 means the root is not laid out yet. In portrait the method runs only on a flip;
        // in landscape it also runs on a width change, e.g. 1600 to 2000 px.
        if (width == 0 || (land == mLand && (!land || width == mLandWidth))) return;
        // Flip-only work sits in the block below; a width-only change just redoes the page and
        // column split.
        boolean flipped = land != mLand;
        mLand = land;
        mLandWidth = width;

        float dp = mRoot.getResources().getDisplayMetrics().density;
        androidx.core.graphics.Insets bars = bars();
        int half = width / 2;

        // Hides the mode control's grandparent in landscape and shows it again in portrait.
        if (flipped) {
            ((View) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_mode).getParent().getParent())
                    .setVisibility(land ? View.GONE : View.VISIBLE);
            showExtras();

            mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_format_space)
                    .setVisibility(land || mMode != NORMAL ? View.GONE : View.INVISIBLE);

            // Landscape uses smaller transport buttons than portrait.
            int sidePx = Math.round((land ? 64 : 96) * dp);
            // At density 3 the middle button is 372 px in portrait and 252 px in landscape.
            int midPx = Math.round((land ? 84 : 124) * dp);

            sizeView(mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_previous), sidePx);
            sizeView(mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_next), sidePx);
            sizeView(mPlay, midPx);
            for (int i = 0; i < ((ViewGroup) mButtonRow).getChildCount(); i++) {
                // Each child of the button row is a group whose first child is the icon that gets
                // sized.
                sizeView(((ViewGroup) ((ViewGroup) mButtonRow).getChildAt(i)).getChildAt(0),
                        Math.round((land ? 40 : 48) * dp));
            }
            ((ViewGroup.MarginLayoutParams) mButtonRow.getLayoutParams()).topMargin =
                    Math.round((land ? 10 : 16) * dp);

            if (mGlacier) {
                sizeGlacier(land);
            }
            // The top margin was changed directly on the layout params, so a layout must be
            // requested.
            mButtonRow.requestLayout();
            ((FadeImage) mArt).setFeather(!land);
            ((FadeImage) mArt).setFade(land ? 0f : 1f);
            mArtRest = land ? 20f * dp : 0f;
            mArt.invalidateOutline();
            if (!land) {
                // Back in portrait: undo the landscape handle offset and art placement.
                mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_handle).setTranslationX(0f);
                ViewGroup.MarginLayoutParams artLp = (ViewGroup.MarginLayoutParams) mArt.getLayoutParams();
                artLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                artLp.leftMargin = 0;
                mArt.setLayoutParams(artLp);
            }
        }

        // Landscape: page on the left half, controls column on the right half.
        FrameLayout.LayoutParams pageLp = (FrameLayout.LayoutParams) mPage.getLayoutParams();
        pageLp.width = !land ? ViewGroup.LayoutParams.MATCH_PARENT : half;
        pageLp.gravity = Gravity.START;
        pageLp.leftMargin = land ? bars.left : 0;
        mPage.setLayoutParams(pageLp);

        FrameLayout.LayoutParams columnLp = (FrameLayout.LayoutParams) mControlsColumn.getLayoutParams();
        // Example: width 2000, half 1000, right inset 48 gives a 952 px column with a 48 px right
        // margin.
        columnLp.width = land ? width - half - bars.right : ViewGroup.LayoutParams.MATCH_PARENT;
        columnLp.gravity = land ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
        columnLp.rightMargin = land ? bars.right : 0;
        mControlsColumn.setLayoutParams(columnLp);

        // Posted so fitArt runs after the new layout params have been laid out.
        mRoot.post(this::fitArt);
        padPage();
    }

    // Gives a view a square size in pixels.
    private static void sizeView(View view, int px) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = px;
        lp.height = px;
        view.setLayoutParams(lp);
    }

    // System bar insets combined with the display cutout.
    private androidx.core.graphics.Insets bars() {
        android.view.WindowInsets raw = mRoot.getRootWindowInsets();
        // No insets are available before the view is attached.
        if (raw == null) return androidx.core.graphics.Insets.NONE;
        androidx.core.view.WindowInsetsCompat insets = androidx.core.view.WindowInsetsCompat.toWindowInsetsCompat(raw);
        // Takes the larger value per side, e.g. a top bar of 24 and a top cutout of 32 give 32.
        return androidx.core.graphics.Insets.max(
                insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars()),
                insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.displayCutout()));
    }

    /**
     Landscape art placement: the art fills the left half below the handle, centered in the
     space left, and the handle is moved over its middle.
     */
    private void fitLandArt() {
        int column0 = mRoot.getWidth();
        int top = mRoot.getHeight();
        if (column0 == 0 || top == 0) return;
        float dp = mRoot.getResources().getDisplayMetrics().density;
        androidx.core.graphics.Insets bars = bars();

        int artLeft = bars.left;
        // Space for the art: half the root width minus the left inset.
        int length = column0 / 2 - artLeft;
        View handle = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_handle);
        // The art starts 14dp below the handle's bottom, including the handle's current vertical
        // translation.
        int artTop = handle.getTop() + Math.round(handle.getTranslationY()) + handle.getHeight()
                + Math.round(14 * dp);
        // Vertical room left above the bottom inset and a 12dp margin.
        int gap = top - artTop - (bars.bottom + Math.round(12 * dp));
        // Art width, capped by the vertical room and by length less 56dp, never negative. Example
        // at density 1: root 1600x720, no insets, handle bottom 40 give artTop 54, gap 654, length
        // 800, array 654.
        int array = Math.max(0, Math.min(gap, length - Math.round(56 * dp)));
        // Used as the art height: array times mArtShape, so a 0.5625 shape on 654 gives 368.
        int artWidth = Math.round(array * mArtShape);
        artTop += Math.max(0, (gap - artWidth) / 2);
        artLeft += (length - array) / 2;
        // Shifts the handle so its centre lines up with the art's horizontal centre.
        handle.setTranslationX(artLeft + array / 2f - (handle.getLeft() + handle.getWidth() / 2f));

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mArt.getLayoutParams();
        // Params are set only on a change, which avoids a needless layout pass when nothing moved.
        if (lp.width != array || lp.height != artWidth
                || lp.leftMargin != artLeft || lp.topMargin != artTop) {
            lp.width = array;
            lp.height = artWidth;
            lp.leftMargin = artLeft;
            lp.topMargin = artTop;
            mArt.setLayoutParams(lp);
        }
    }

    // Tints the info pill and the format label from the cover accent.
    private void tintInfoPill(int accent) {
        GlassView pill = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_info);
        // One accent value gets a fixed fill; any other keeps its RGB with alpha 0x26.
        int fill = accent == 0xfff2f2f2
                ? 0x17ffffff : (accent & 0x00ffffff) | 0x26000000;

        float dp = mRoot.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable plate = new android.graphics.drawable.GradientDrawable();
        plate.setCornerRadius(8f * dp);
        // RGB of the accent only; the plate uses it at alpha 0x2e and the stroke at 0x80, at least
        // 1 px wide.
        int halo = accent & 0x00ffffff;
        plate.setColor(0x2e000000 | halo);
        plate.setStroke(Math.max(1, Math.round(dp * 0.75f)), 0x80000000 | halo);
        mFormat.setBackground(plate);

        int from = pill.getTint();
        // Skips the animation when the pill already has this tint.
        if (from == fill) return;
        ValueAnimator t = ValueAnimator.ofArgb(from, fill).setDuration(600);
        t.addUpdateListener(a -> pill.setTint((Integer) a.getAnimatedValue()));
        t.start();
    }

    public void applyAmbient() {
        // The background shows only when the ambient setting is on; INVISIBLE keeps its layout
        // space.
        boolean on = MeeTune.ambient(mRoot.getContext());
        int visible = on ? View.VISIBLE : View.INVISIBLE;
        mBg.setVisibility(visible);
        // The scrim follows the background's visibility.
        mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_scrim).setVisibility(visible);
    }

    /**
     Sets the scrim alpha from the cover's mean luma on a 16x16 sample: 0.25 for dark covers,
     darker for bright ones, at most 0.6.
     */
    private void dimForCover(Drawable art) {
        Bitmap sample = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // Drawing the sample changes the drawable's bounds, so they are saved and restored
        // afterwards to keep its on-screen size.
        android.graphics.Rect bounds = art.copyBounds();
        art.setBounds(0, 0, 16, 16);
        art.draw(new Canvas(sample));
        art.setBounds(bounds);
        float sum = 0;
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) {
                int c = sample.getPixel(x, y);
                // Weighted luma of each pixel, in 0..1.
                sum += (0.2126f * Color.red(c) + 0.7152f * Color.green(c)
                        + 0.0722f * Color.blue(c)) / 255f;
            }
        sample.recycle();
        float luma = sum / 256f;
        // Covers with luma up to 0.6 get 0.25; luma 0.8 gives 1 - 0.45/0.8 = 0.4375, and luma 1
        // gives 0.55.
        float dim = Math.max(0.25f, luma > 0.6f ? Math.min(0.6f, 1f - 0.45f / luma) : 0.25f);
        mDim = dim;
        mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_scrim).animate()
                .alpha(mDim).setDuration(700).start();
    }

    private void showArt(Drawable art) {
        // A null can arrive from a swing that ended before any cover loaded.
        if (art == null) return;
        // Video songs keep a square art; other covers may be wider than tall.
        int aw = art.getIntrinsicWidth(), ah = art.getIntrinsicHeight();
        // Example: a 1280x720 cover gives 0.5625, while a 500x800 cover is capped at 1.
        mArtShape = mVideoSong || aw <= 0 || ah <= 0 ? 1f : Math.min(1f, (float) ah / aw);
        mArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mArt.setImageDrawable(art);
        // Runs after mArtShape changes so the art is resized to the new shape.
        fitArt();
        ambient(art);

        // The cover's accent tints the rest of the player.
        int accent = accent(art);
        dimForCover(art);
        ((EqBars) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_eq)).setColor(accent);
        mAccent = accent;
        if (mQueueBars != null) {
            mQueueBars.setColor(accent);
        }
        if (mGamesPage != null) {
            mGamesPage.setAccent(accent);
        }
        tintInfoPill(accent);
        if (mGlacier) {
            tintGlacier(accent);
        }
        // An art that is swung fully away swings back in with the new cover.
        Float banked = SWUNG.get(mArt);
        if (banked != null && Math.abs(banked) >= 0.99f) {
            // Places the art on the mDir side, then swings it back to rest in 440 ms.
            place(mArt, mDir, artDist(), 24f);
            swing(mArt, 0f, 440, artDist(), 24f, null);
        }
    }

    private RequestManager images() {
        // The application context keeps the loads from being bound to an activity lifecycle.
        return Glide.with(mArt.getContext().getApplicationContext());
    }

    void bind(Video item) {
        if (item == null) return;
        mVideo = item;
        // Needs both ids, so the very first bind is never a switch.
        boolean switched = mVideoId != null && item.videoId != null && !item.videoId.equals(mVideoId);

        View smoothHint = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_smooth_hint);
        smoothHint.setVisibility(MeeTune.showSmoothHint(mRoot.getContext()) ? View.VISIBLE : View.GONE);
        mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_smooth_hint_close)
                .setOnClickListener(v -> {
                    MeeTune.closeSmoothHint(v.getContext());
                    smoothHint.setVisibility(View.GONE);
                });

        Runnable announce = () -> showNames(item);
        View textRing = (View) mTitle.getParent();

        if (switched && mFrom == null) {
            // The switch direction is saved and mDir reset to 1; mDir holds the direction only
            // during the art swing, and the swing's end callback resets it.
            int direction = mDir;
            mDir = 1;
            // The names swing out, change, and swing back in from the other side.
            float out = mRoot.getWidth() * 0.3f;
            // Over 200 ms the names move 30% of the root width toward -direction, change, reappear
            // on the +direction side and swing back to rest in 560 ms.
            swing(textRing, -direction, 200, out, 0, () -> {
                announce.run();
                place(textRing, direction, out, 0);
                swing(textRing, 0, 560, out, 0, null);
            });

            // The old cover swings out; the new one is shown when the swing ends.
            ImageView pushArt = mArt;
            float pushDepth = 9000f * pushArt.getResources().getDisplayMetrics().density;
            pushArt.setCameraDistance(pushDepth);
            mArtLeaving = true;
            // Clears any parked cover from an earlier switch so only this track's cover is shown
            // when the swing ends.
            mPendingArt = null;
            mDir = direction;
            float away = artDist();
            swing(mArt, -direction, 240, away, 24f,
                    () -> {
                        mArtLeaving = false;
                        Drawable pending = mPendingArt;
                        mPendingArt = null;
                        // If nothing has arrived yet, showArt returns on null, and the later load
                        // shows the cover directly because mArtLeaving is false by then.
                        showArt(pending);
                        mDir = 1;
                    });
        } else if (!SWINGS.containsKey(textRing)) {
            announce.run();
        }

        // Same video whose kind changed between a video song and a regular track.
        if (item.videoId != null && item.videoId.equals(mVideoId) && !mVideoSong && MeeTune.isVideoSong(item)) {
            // Same video became a video song.
            startVideoSong();
            swapFormat();
        } else if (item.videoId != null && item.videoId.equals(mVideoId) && mVideoSong && !MeeTune.isVideoSong(item)) {
            // Same video is no longer a video song.
            dropVideo();
            reloadCanvas(item);
            swapFormat();
        }
        // Reloads the canvas once a title is known for the same non-video song.
        if (mCanvasNoName && item.videoId != null && item.videoId.equals(mVideoId) && !mVideoSong
                && item.getTitle() != null) {
            reloadCanvas(item);
        }

        // Per-track work (head art, lyrics, cover, like check) runs only once per new video id.
        if (item.videoId != null && !item.videoId.equals(mVideoId)) {
            mVideoId = item.videoId;
            mNextArtFetched = false;
            images().load(MeeTune.art(item))
                    .into((ImageView) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_head_art));
            fetchLyrics(item);

            if (MeeTune.isVideoSong(item)) {
                startVideoSong();
            } else {
                dropVideo();
                reloadCanvas(item);
            }
            loadBestPart(item.videoId);
            if (mRoot.getContext() instanceof Activity) {
                MeeTune.learn((Activity) mRoot.getContext(), item);
                MeeTune.checkLike((Activity) mRoot.getContext(), item.videoId, this::update);
                MeeTune.remember(mRoot.getContext(), item);
            }

            swapFormat();

            // Give the views their own copies of the current drawables before the new load.
            mArt.setImageDrawable(ownCopy(mArt));
            mBg.setImageDrawable(ownCopy(mBg));

            // Cover: maxres (or hqdefault when maxres is known missing), hqdefault on error,
            // mqdefault as thumbnail for YouTube images.
            String primary = NO_MAXRES.contains(item.videoId)
                    ? "https://i.ytimg.com/vi/" + item.videoId + "/hqdefault.jpg" : MeeTune.art(item);
            String fallback = "https://i.ytimg.com/vi/" + item.videoId + "/hqdefault.jpg";
            RequestManager manager = images();
            // A failed primary load falls back to the hqdefault image.
            RequestBuilder<Drawable> request = manager.load(primary)
                    .error(manager.load(fallback));
            // A low-resolution thumbnail is requested only for YouTube image hosts, since
            // MeeTune.art may return another host.
            RequestBuilder<Drawable> targeted = primary.startsWith("https://i.ytimg.com/")
                    ? request.thumbnail(manager.load("https://i.ytimg.com/vi/" + item.videoId + "/mqdefault.jpg"))
                    : request;
            targeted.into(new CustomViewTarget<ImageView, Drawable>(mArt) {
                // Left empty so the view keeps its current drawable when the request is cleared.
                @Override
                protected void onResourceCleared(Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(Drawable error) {
                    // On failure the view's current drawable, which is the copy of the old cover,
                    // is shown again so that colours are still derived from it.
                    if (mArtLeaving) {
                        mPendingArt = mArt.getDrawable();
                    } else {
                        showArt(mArt.getDrawable());
                    }
                }

                @Override
                public void onResourceReady(Drawable art, Transition<? super Drawable> transition) {
                    // During a swing-out the cover is parked; the swing's end callback shows it.
                    if (mArtLeaving) {
                        mPendingArt = art;
                    } else {
                        showArt(art);
                    }
                }
            });
        }
    }

    /**
     Clears the lyric line and loads this video's lyrics: a kept file first, else a fetch whose
     result is dropped if another video is bound by then.
     */
    private void fetchLyrics(Video item) {
        // The requested id is captured so the callback can check it against mVideoId.
        String extra = item.videoId;
        mLine.animate().cancel();
        mLine.setText(null);
        mLine.setAlpha(0f);
        ((ViewGroup) mLineRow).getChildAt(1).setAlpha(0f);
        mGamesHint = false;
        endPlainHint();
        mLyricsHeld = true;
        mLyricsHeldAt = android.os.SystemClock.uptimeMillis();
        mLyrics = null;
        mLyricsAsked = false;
        mLyricsOffset = 0;

        // A kept .lrc file wins, and no network fetch is made for it.
        Lyrics kept = keptLyrics(mRoot.getContext(), item);
        if (kept != null) {
            mLyricsAsked = true;
            mLyrics = kept;
            showLyrics();
            return;
        }
        // Runs first with mLyricsAsked false, before the fetch is sent.
        showLyrics();

        Lyrics.fetch(extra, item.getTitle() != null ? item.getTitle() : "",
                item.getAuthor() != null ? item.getAuthor() : "",
                result -> {
                    // A result for a video that is no longer bound is dropped.
                    if (!extra.equals(mVideoId)) return;
                    mLyricsAsked = true;
                    // A null result still marks the lyrics as asked, leaving mLyrics null.
                    mLyrics = result != null ? result.lyrics(result.shown) : null;
                    showLyrics();
                });

    }

    // Fetches one video's lyrics and hands its lines and times (null when none) to the result.
    public static void findLyrics(String videoId, String title, String author, LyricsResult result) {
        Lyrics.fetch(videoId, title != null ? title : "", author != null ? author : "", hit -> {
            Lyrics lyrics = hit != null ? hit.lyrics(hit.shown) : null;
            // Empty lyrics count as none, so the result gets two nulls.
            boolean has = lyrics != null && !lyrics.lines.isEmpty();
            result.accept(has ? lyrics.lines : null, has ? lyrics.times : null);
        });
    }

    private static File lyricsFile(Context context, String videoId) {
        // One file per video id under the app's files directory.
        return new File(context.getFilesDir(), "meetune_lyrics/" + videoId + ".lrc");
    }

    /**
     Fetches a video's lyrics and saves them as a local .lrc file: a first line of "T" (timed)
     or "U" (untimed) plus the source, then one line per lyric, with [mm:ss.SSS] stamps when timed.
     */
    public static void keepLyrics(Context context, Video video) {
        if (video == null || video.videoId == null) return;
        File out = lyricsFile(context.getApplicationContext(), video.videoId);
        Lyrics.fetch(video.videoId, video.getTitle() != null ? video.getTitle() : "",
                video.getAuthor() != null ? video.getAuthor() : "", hit -> {
                    Lyrics lyrics = hit != null ? hit.lyrics(hit.shown) : null;
                    // Nothing is written when there are no lyrics.
                    if (lyrics == null || lyrics.lines.isEmpty()) return;
                    StringBuilder body = new StringBuilder(lyrics.times != null ? "T" : "U")
                            .append(lyrics.source != null ? lyrics.source : "").append('\n');
                    for (int i = 0; i < lyrics.lines.size(); i++) {
                        if (lyrics.times != null)
                            body.append(String.format(Locale.ROOT, "[%02d:%02d.%03d]",
                                    lyrics.times[i] / 60000, lyrics.times[i] / 1000 % 60, lyrics.times[i] % 1000));
                        // Newlines inside a lyric become spaces so each lyric stays on one line.
                        body.append(lyrics.lines.get(i).replace('\n', ' ')).append('\n');
                    }
                    // Writes on the lyrics pool, overwriting any earlier file; write errors are
                    // ignored and leave no result.
                    Lyrics.POOL.execute(() -> {
                        out.getParentFile().mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(out)) {
                            fos.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        } catch (IOException ignored) {
                        }
                    });
                });
    }

    public static void forgetLyrics(Context context, String videoId) {
        // The result of the delete is ignored, so a missing file has no effect.
        lyricsFile(context.getApplicationContext(), videoId).delete();
    }

    /**
     * The lyrics keepLyrics saved for this video, or null when none were kept or the file can't be
     * read. Line 1 is "T" (timed) or "U" (untimed) plus the source; timed lines carry a leading
     * [mm:ss.SSS] stamp, and a timed line without one is skipped.
     */
    static Lyrics keptLyrics(Context context, Video video) {
        if (video == null || video.videoId == null) return null;
        File file = lyricsFile(context.getApplicationContext(), video.videoId);
        if (!file.isFile()) return null;
        Pattern stamp = Pattern.compile("\\[(\\d+):(\\d{2})\\.(\\d{3})](.*)");
        List<String> lines = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        String head;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            head = in.readLine();
            if (head == null || head.isEmpty()) return null;
            for (String line; (line = in.readLine()) != null; ) {
                if (head.charAt(0) != 'T') {
                    lines.add(line);
                    continue;
                }
                Matcher m = stamp.matcher(line);
                if (!m.matches()) continue;
                // "[03:07.250]" is 3 × 60000 + 7 × 1000 + 250 = 187250 ms.
                times.add(Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000
                        + Long.parseLong(m.group(3)));
                lines.add(m.group(4));
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (lines.isEmpty()) return null;
        long[] at = null;
        if (head.charAt(0) == 'T') {
            at = new long[times.size()];
            for (int i = 0; i < at.length; i++) at[i] = times.get(i);
        }
        return new Lyrics(video.getTitle(), video.getAuthor(), lines, at,
                head.length() > 1 ? head.substring(1) : null);
    }

    /**
     * Fills the lyrics page from mLyrics and sets up the line under the title. Synced lyrics are
     * then lit by followLyrics; plain ones show their first line and, once per song, the plain
     * hint; a song found to have none shows the games hint once. Both hints need the lyrics hint
     * setting.
     */
    private void showLyrics() {
        Context ctx = mRoot.getContext();
        mWordLyrics = MeeTune.wordLyrics(ctx);
        // -2 makes the next followLyrics relight the page and the line from scratch.
        mSung = -2;
        mInBreak = false;
        mLyricLines.removeAllViews();
        if (mPlainScroll != null && mPlainScroll.getVisibility() != View.GONE) {
            mPlainScroll.setVisibility(View.GONE);
            mLine.setVisibility(View.VISIBLE);
            ((ViewGroup) mLineRow).getChildAt(1).setVisibility(View.VISIBLE);
        }
        View more = ((ViewGroup) mLineRow).getChildAt(1);
        Lyrics lyrics = mLyrics;
        boolean hints = MeeTune.lyricsHint(ctx) && mVideoId != null;
        if (lyrics == null || lyrics.lines == null || lyrics.lines.isEmpty()) {
            mLyricLines.addView(lyricRow(ctx.getString(mLyricsAsked
                    ? R.string.meetune_lyrics_none : R.string.meetune_lyrics_finding), 0x99FFFFFF));
            // Offered once per song, so a later answer for the same song doesn't bring it back.
            if (mLyricsAsked && hints && !mVideoId.equals(mGamesHintFor)) {
                mGamesHint = true;
                mGamesHintFor = mVideoId;
                mLine.setTextColor(0xE6FFFFFF);
                showLine(ctx.getString(R.string.skin_games_hint));
                more.animate().alpha(1f).setDuration(260).start();
            }
            return;
        }
        endGamesHint();
        boolean synced = lyrics.times != null;
        for (int i = 0; i < lyrics.lines.size(); i++) {
            mLyricLines.addView(lyricRow(synced ? lyricText(lyrics, i) : lyrics.lines.get(i),
                    synced ? 0x59FFFFFF : 0xE6FFFFFF));
        }
        more.animate().alpha(1f).setDuration(260).start();
        if (synced) {
            followLyrics(mControls.position());
            return;
        }
        // Plain lyrics can't follow the song: the line shows how they begin.
        String first = null;
        for (String text : lyrics.lines) if (!text.trim().isEmpty()) { first = text; break; }
        mLine.setTextColor(0xE6FFFFFF);
        showLine(first);
        if (hints && !mVideoId.equals(mPlainHintFor)) {
            mPlainHint = true;
            mPlainHintFor = mVideoId;
            View hint = mRoot.findViewById(R.id.meetune_player_plain_hint);
            hint.setVisibility(View.VISIBLE);
            blurIn(hint);
        }
    }

    /** A synced line as shown: a blank one is an instrumental passage and shows a note. */
    private static String lyricText(Lyrics lyrics, int line) {
        String text = lyrics.lines.get(line);
        return text.trim().isEmpty() ? "\u266a" : text;
    }

    /** One row of the lyrics page. */
    private TextView lyricRow(CharSequence text, int color) {
        TextView row = new TextView(mRoot.getContext());
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        row.setTypeface(AppFont.bold(row.getContext()));
        int pad = Math.round(8 * mRoot.getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);
        return row;
    }

    /** Crossfades the line under the title to this text; null fades it out. */
    private void showLine(CharSequence text) {
        mLine.animate().cancel();
        if (text == null) {
            mLine.animate().alpha(0f).setDuration(200).start();
        } else if (mLine.getAlpha() == 0f) {
            mLine.setText(text);
            mLine.animate().alpha(1f).setDuration(260).start();
        } else {
            mLine.animate().alpha(0f).setDuration(120).withEndAction(() -> {
                mLine.setText(text);
                mLine.animate().alpha(1f).setDuration(200).start();
            }).start();
        }
    }

    /**
     * Lights the synced line due at this playback position (shifted by the lyrics offset, and
     * LEAD_MS early so a line shows as it is sung) on the lyrics page and under the title. The
     * page scrolls the line a third of the way down unless it was touched in the last
     * HANDS_OFF_MS. During an instrumental break, or before the first line, the line under the
     * title is empty. With word timing, sung words are lit and mFollowNow is posted for a word due
     * sooner than the next tick.
     */
    private void followLyrics(long position) {
        mRoot.removeCallbacks(mFollowNow);
        Lyrics lyrics = mLyrics;
        if (lyrics == null || lyrics.times == null || lyrics.lines.isEmpty()) return;
        long now = position + mLyricsOffset;
        long at = now + LEAD_MS;
        long[] times = lyrics.times;
        int active = -1;
        while (active + 1 < times.length && times[active + 1] <= at) active++;
        // A break mark lies after the start of the line it ends, so once playback is past the mark
        // of the line still active, the song is in the gap before the next line.
        boolean gap = active < 0;
        if (!gap && lyrics.breaks != null) {
            for (long end : lyrics.breaks) {
                if (end > times[active] && end <= at) gap = true;
            }
        }
        int count = mLyricLines.getChildCount();
        if (active != mSung || gap != mInBreak) {
            if (mSung >= 0 && mSung < count && mSung != active) {
                TextView old = (TextView) mLyricLines.getChildAt(mSung);
                old.setTextColor(0x59FFFFFF);
                old.setText(lyricText(lyrics, mSung));
            }
            if (active >= 0 && active < count) {
                TextView row = (TextView) mLyricLines.getChildAt(active);
                row.setTextColor(0xFFFFFFFF);
                if ((mMode == LYRICS || mMode == FULL)
                        && SystemClock.uptimeMillis() - mTouchedAt > HANDS_OFF_MS) {
                    // The row's top inside the scroll's content, less a third of the visible room.
                    int y = mLyricLines.getTop() + row.getTop()
                            - ((LyricsScroll) mLyricsScroll).room() / 3;
                    mLyricsScroll.smoothScrollTo(0, Math.max(0, y));
                }
            }
            mSung = active;
            mInBreak = gap;
            mLine.setTextColor(mWordLyrics && lyrics.words != null ? 0x8CFFFFFF : 0xE6FFFFFF);
            showLine(gap ? null : lyricText(lyrics, active));
        }
        if (gap || !mWordLyrics) return;
        CharSequence sung = lyrics.sung(active, now, 0xFFFFFFFF);
        if (sung == null) return;
        mLine.setText(sung);
        if (active < count) ((TextView) mLyricLines.getChildAt(active)).setText(sung);
        long next = lyrics.nextWordIn(active, now);
        // A word due before the next tick gets its own wake-up, at least one frame away.
        if (next >= 0 && next < TICK_MS) mRoot.postDelayed(mFollowNow, Math.max(16, next));
    }

    /** Hides the plain-lyrics hint; it stays away for the rest of the song. */
    private void endPlainHint() {
        if (!mPlainHint) return;
        mPlainHint = false;
        View hint = mRoot.findViewById(R.id.meetune_player_plain_hint);
        hint.animate().cancel();
        hint.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            hint.setVisibility(View.GONE);
            hint.setAlpha(1f);
        }).start();
    }

    /**
     * Shows the whole of the plain lyrics in place of the line under the title, in a small scroll
     * that sizePlain fits to the line row.
     */
    private void openPlainLyrics() {
        endPlainHint();
        Lyrics lyrics = mLyrics;
        if (lyrics == null || lyrics.times != null || lyrics.lines.isEmpty()) return;
        if (mPlainScroll == null) {
            mPlainScroll = new ScrollView(mRoot.getContext());
            mPlainScroll.setVerticalScrollBarEnabled(false);
            TextView text = new TextView(mRoot.getContext());
            text.setTextColor(0xE6FFFFFF);
            text.setTypeface(mLine.getTypeface());
            mPlainScroll.addView(text);
            // Added last, so child 1 of the row stays the more-lyrics mark.
            ((ViewGroup) mLineRow).addView(mPlainScroll, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        ((TextView) mPlainScroll.getChildAt(0)).setText(TextUtils.join("\n", lyrics.lines));
        mPlainScroll.scrollTo(0, 0);
        mLine.setVisibility(View.GONE);
        ((ViewGroup) mLineRow).getChildAt(1).setVisibility(View.GONE);
        mPlainScroll.setVisibility(View.VISIBLE);
        sizePlain();
    }

    /**
     * Fits the open plain lyrics to the line row: the line's text size, and all of a filled row's
     * height or else three lines at a time.
     */
    private void sizePlain() {
        if (mPlainScroll == null || mPlainScroll.getVisibility() != View.VISIBLE) return;
        TextView text = (TextView) mPlainScroll.getChildAt(0);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLine.getTextSize());
        boolean filled = ((LinearLayout.LayoutParams) mLineRow.getLayoutParams()).weight > 0;
        ViewGroup.LayoutParams p = mPlainScroll.getLayoutParams();
        p.height = filled ? ViewGroup.LayoutParams.MATCH_PARENT : text.getLineHeight() * 3;
        mPlainScroll.setLayoutParams(p);
    }

    /**
     * The line row belongs to the cover view only; it stays there even while empty, so the
     * controls don't jump when a line arrives.
     */
    private int lineRowVisibility(int mode) {
        return mode == NORMAL ? View.VISIBLE : View.GONE;
    }

    /** Ends the games hint on the line under the title. */
    private void endGamesHint() {
        if (!mGamesHint) return;
        mGamesHint = false;
        showLine(null);
        ((ViewGroup) mLineRow).getChildAt(1).animate().alpha(0f).setDuration(200).start();
    }

    /**
     * Opens the games page. It is built on first use inside the page, tinted with the cover's
     * accent and wired so its back button and the system back (mGamesBack, registered with the
     * activity and enabled only in the games mode) leave a game first and the page second.
     */
    private void openGames(ComponentActivity activity) {
        if (mGamesPage == null) {
            mGamesPage = (GamesPage) LayoutInflater.from(mPage.getContext())
                    .inflate(R.layout.meetune_games, (ViewGroup) mPage, false);
            mGamesPage.setVisibility(View.GONE);
            ((ViewGroup) mPage).addView(mGamesPage);
            mGamesPage.setAccent(mAccent);
            mGamesPage.setOnSelectionChanged(this::updateCloseLabel);
            mGamesPage.setOnBack(this::backFromGames);
            activity.getOnBackPressedDispatcher().addCallback(activity, mGamesBack);
        }
        setMode(GAMES);
    }

    /** Back on the games page: a running game returns to the picker, the picker to the song. */
    private void backFromGames() {
        if (mGamesPage != null && mGamesPage.hasGame()) mGamesPage.closeGame();
        else setMode(NORMAL);
    }

    /** Names what the pages' close button goes back to: the games picker or the song. */
    private void updateCloseLabel() {
        boolean picker = mMode == GAMES && mGamesPage != null && mGamesPage.hasGame();
        mQueueClose.setContentDescription(mRoot.getContext().getString(picker
                ? R.string.meetune_games_return_picker : R.string.meetune_games_return_song));
    }

    /**
     * Gives the transport buttons their smaller (landscape) sizes while compact, so the queue gets
     * more room; landscape keeps them small either way.
     */
    private void compactTransport(boolean compact) {
        boolean small = compact || mLand;
        if (mGlacier) {
            sizeGlacier(small);
            return;
        }
        float dp = mRoot.getResources().getDisplayMetrics().density;
        int side = Math.round((small ? 64 : 96) * dp);
        sizeView(mRoot.findViewById(R.id.meetune_player_previous), side);
        sizeView(mRoot.findViewById(R.id.meetune_player_next), side);
        sizeView(mPlay, Math.round((small ? 84 : 124) * dp));
    }

    private void padPageTop() {
        // Adding the close button's translation makes the page follow that button as it moves; at
        // density 2 in the queue with a translation of -10, pad = round(92 - 10) = 82.
        int visible = (mMode == QUEUE || mMode == GAMES) ? 46 : mGlacier ? 60 : 36;
        int pad = Math.round(visible * mRoot.getResources().getDisplayMetrics().density
                + mQueueClose.getTranslationY());
        // Padding is set only when it changed, so repeat calls don't request a layout.
        if (mPage.getPaddingTop() != pad) mPage.setPadding(0, pad, 0, mPage.getPaddingBottom());
    }

    private void setMode(int mode) {
        if (mode == mMode) return;
        int previous = mMode;
        boolean overlay = mode == QUEUE || mode == GAMES;
        boolean wasOverlay = previous == QUEUE || previous == GAMES;
        // Focus is dropped when moving between the art and a page or between an overlay and a
        // non-overlay page; moving between two non-overlay page modes keeps it.
        if ((mode != NORMAL) != (previous != NORMAL) || overlay != wasOverlay) setFocus(false);
        mMode = mode;
        // Bare is always cleared here; for the art view, the posted showExtras may set it again
        // once the column is laid out.
        setBare(false);
        if (mode == NORMAL) mControlsColumn.post(this::showExtras);
        View bar = mRoot.findViewById(R.id.meetune_player_best_part);
        // The best-part bar shows only on the art view once it is ready, and blurIn runs only when
        // the bar was hidden, so it doesn't replay.
        if (mode == NORMAL && mBestPartReady) {
            if (bar.getVisibility() != View.VISIBLE) {
                bar.setVisibility(View.VISIBLE);
                blurIn(bar);
            }
        } else bar.setVisibility(pillAway());
        mGamesBack.setEnabled(mode == GAMES);
        // Leaving the games closes the game that was running; the back callback above is live only
        // in mode 4.
        if (previous == GAMES) mGamesPage.closeGame();
        boolean pageShown = mode != NORMAL;
        // The art and page crossfade only when the page's visibility flips, not between two page
        // modes.
        if (pageShown != (previous != NORMAL)) {
            fade(mArt, !pageShown);
            fade(mPage, pageShown);
            mTitleRow.setVisibility(pageShown ? View.GONE : View.VISIBLE);
            mRoot.findViewById(R.id.meetune_player_format_space).setVisibility(pageShown
                    ? View.GONE : mLand ? View.GONE : View.INVISIBLE);
        }
        // The lyrics button shows its "on" background while the lyrics page is up
        int lyricsPad = mLyricsButton.getPaddingLeft();
        mLyricsButton.setBackground(pageShown && !overlay ? mLyricsOn != null ? mLyricsOn
                : ContextCompat.getDrawable(mRoot.getContext(), R.drawable.meetune_lyrics_on)
                : mLyricsButtonBg);
        // setBackground can replace the padding with the drawable's own, so the left padding read
        // beforehand is put back on all four sides.
        mLyricsButton.setPadding(lyricsPad, lyricsPad, lyricsPad, lyricsPad);
        // Page content is swapped only when entering or leaving an overlay or when coming from the
        // art; between two non-overlay page modes the lyrics stay as they are.
        if (overlay || wasOverlay || previous == NORMAL) {
            mLyricsScroll.setVisibility(overlay ? View.GONE : View.VISIBLE);
            mQueuePage.setVisibility(mode == QUEUE ? View.VISIBLE : View.GONE);
            if (mGamesPage != null) mGamesPage.setVisibility(mode == GAMES ? View.VISIBLE : View.GONE);
            mRoot.findViewById(R.id.meetune_player_handle)
                    .setVisibility(overlay ? View.GONE : View.VISIBLE);
            mQueueClose.setVisibility(overlay ? View.VISIBLE : View.GONE);
            updateCloseLabel();
            setFocus(mode == QUEUE);
            compactTransport(mode == QUEUE);
            // Clearing the key forces the adapter to reload even if the rows match the last time
            // the queue was shown.
            if (mode == QUEUE) {
                mQueueKey = null;
                refreshQueue();
                mQueueList.scrollToPosition(0);
            } else if (mQueueSearch.length() > 0 || mQueueSearch.hasFocus()) {
                mQueueSearch.setText(null);
                mQueueSearch.clearFocus();
                InputMethodManager imm = (InputMethodManager)
                        mRoot.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(mQueueSearch.getWindowToken(), 0);
            }
            if (pageShown) Motion.frostIn(mode == GAMES ? mGamesPage
                    : mode == QUEUE ? mQueuePage : mLyricsScroll);
            // Runs after the close button's visibility is set, since the top padding depends on
            // the mode and on that button's translation.
            padPageTop();
        }
        mLineRow.setVisibility(lineRowVisibility(mode));
        boolean share = mode == FULL;
        mHeadMore.setImageResource(share ? R.drawable.ic_watch_share : R.drawable.ic_meetune_more);
        mHeadMore.setContentDescription(mRoot.getContext().getString(
                share ? R.string.meetune_share : R.string.meetune_more));
        // Sharing slides the controls out until another mode brings them back
        mControlsColumn.animate().cancel();
        // A clickable column takes the touches that land on it while a page is up.
        mControlsColumn.setClickable(pageShown);
        if (share) {
            // Cancelling at the start of this block also stops a pending end action from hiding
            // the column after a later mode has shown it again.
            mControlsColumn.animate().alpha(0f)
                    .translationY(mRoot.getResources().getDisplayMetrics().density * 48)
                    .setDuration(220L).setInterpolator(Motion.STANDARD)
                    .withEndAction(() -> mControlsColumn.setVisibility(View.INVISIBLE)).start();
        } else {
            mControlsColumn.setVisibility(View.VISIBLE);
            mControlsColumn.animate().alpha(1f).translationY(0f)
                    .setDuration(260L).setInterpolator(Motion.STANDARD).start();
        }
        padPage();
        mSung = -2; mTouchedAt = -4000;
        // Posted so followLyrics reads the position after the new layout has been applied.
        mRoot.post(() -> followLyrics(mControls.position()));
    }

    private void refreshQueue() {
        // With no current video id there is nothing to list, and the old rows stay.
        if (mVideo == null || mVideo.videoId == null) return;
        // The filter is lowercased with Locale.ROOT, the same way matches lowercases titles and
        // authors.
        String filter = mQueueSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<QueueRow> rows = new ArrayList<>();
        rows.add(new QueueRow(ROW_LABEL, null, R.string.mobile_watch_queue_now_playing));
        rows.add(new QueueRow(ROW_NOW, mVideo, 0));
        List<QueueRow> queued = new ArrayList<>();
        List<Video> order = Playlist.instance().getAllAfterCurrent();
        if (order != null) for (Video v : order) {
            // Only entries marked fromQueue are listed, and the playing video is left out even if
            // it sits in the queue.
            if (v.fromQueue && !mVideo.videoId.equals(v.videoId) && matches(v, filter))
                queued.add(new QueueRow(ROW_QUEUED, v, 0));
        }
        if (!queued.isEmpty()) {
            rows.add(new QueueRow(ROW_LABEL, null, R.string.meetune_queue_playing_next));
            rows.addAll(queued);
        }
        // Falls back to the related videos when there is no up-next list
        List<Video> ups = MeeTune.upNext(mVideo);
        int upKind = ROW_RADIO;
        if (ups.isEmpty()) { ups = mControls.related(); upKind = ROW_SUGGESTED; }
        List<QueueRow> tail = new ArrayList<>();
        for (Video v : ups) {
            if (v.videoId != null && !mVideo.videoId.equals(v.videoId) && matches(v, filter))
                tail.add(new QueueRow(upKind, v, 0));
        }
        // The section header stays for an empty list when there is no search, but a search that
        // matches nothing here hides the whole section.
        if (!tail.isEmpty() || filter.isEmpty()) {
            rows.add(new QueueRow(ROW_AUTOPLAY, null, 0));
            rows.addAll(tail);
        }
        // The adapter is only reloaded when the filter or the rows changed
        StringBuilder key = new StringBuilder(filter);
        // The key is the filter followed by each row's kind and video id; with filter "ab", the
        // now-playing header and current video "x" it starts "ab|0|2x".
        for (QueueRow row : rows) key.append('|').append(row.kind)
                .append(row.video != null ? row.video.videoId : "");
        if (key.toString().equals(mQueueKey)) return;
        mQueueKey = key.toString();
        mQueueRows.clear();
        mQueueRows.addAll(rows);
        mQueue.notifyDataSetChanged();
    }

    private static boolean matches(Video video, String filter) {
        // An empty filter matches every video; otherwise the title or the author must contain it,
        // case-insensitively, and a null field never matches.
        if (filter.isEmpty()) return true;
        String title = video.getTitle();
        String author = video.getAuthor();
        return title != null && title.toLowerCase(Locale.ROOT).contains(filter)
                || author != null && author.toLowerCase(Locale.ROOT).contains(filter);
    }

    private void removeFromQueue(QueueRow row) {
        // Header rows carry no video and do nothing.
        if (row.video == null) return;
        // The playing row isn't removed from a list; it skips to the next video and does not
        // refresh here.
        if (row.kind == ROW_NOW) {
            mControls.next();
            return;
        }
        // Related rows (kind 5) change nothing and only trigger a refresh.
        if (row.kind == ROW_QUEUED) Playlist.instance().remove(row.video);
        else if (row.kind == ROW_RADIO) MeeTune.dropUpNext(row.video.videoId);
        refreshQueue();
    }

    private void commitQueueOrder(int kind) {
        List<Video> videos = new ArrayList<>();
        // Collects the videos of the given kind in the order the list shows them.
        for (QueueRow row : mQueueRows) if (row.kind == kind) videos.add(row.video);
        if (kind == ROW_QUEUED) {
            Playlist playlist = Playlist.instance();
            // Walks from the last row to the first, so the first displayed row is the last one
            // passed to Playlist.next.
            for (int i = videos.size() - 1; i >= 0; i--) playlist.next(videos.get(i));
        } else if (kind == ROW_RADIO) {
            List<String> ids = new ArrayList<>();
            for (Video video : videos) ids.add(video.videoId);
            MeeTune.reorderUpNext(ids);
        }
        // Clearing the key forces a reload even when the rebuilt rows have the same signature.
        mQueueKey = null;
        refreshQueue();
    }

    private static Drawable rowBackground(Context ctx) {
        TypedValue value = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to its drawable resource.
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return ContextCompat.getDrawable(ctx, value.resourceId);
    }

    /** Shows the volume and format rows the settings allow, unless the focus view hides them. */
    private void showExtras() {
        Context ctx = mRoot.getContext();
        boolean vol = MeeTune.playerVolume(ctx);
        boolean info = MeeTune.playerFormat(ctx);
        // Focus has nothing to hide when both rows are off, so it is dropped; setFocus(false)
        // calls back here with mFocus false, so this branch runs once.
        if (mFocus && !vol && !info) { setFocus(false); return; }
        mRoot.findViewById(R.id.meetune_player_volume_row).setVisibility(mFocus || !vol ? View.GONE : View.VISIBLE);
        // The format row is also hidden in landscape, and the focus toggle shows only in portrait
        // when at least one row is enabled.
        mRoot.findViewById(R.id.meetune_player_info).setVisibility(mFocus || mLand || !info ? View.GONE : View.VISIBLE);
        mRoot.findViewById(R.id.meetune_player_focus).setVisibility(mLand || !vol && !info ? View.GONE : View.VISIBLE);
        // With no extra rows the line takes the room they would have had
        setBare(!vol && !info && !mLand && mMode == NORMAL);
        commentsChanged();
    }

    /** Shows the enabled player buttons and dims the comments button while there are no comments. */
    void commentsChanged() {
        Context ctx = mRoot.getContext();
        // BUTTONS[i] is paired by index with MeeTune.PLAYER_BUTTONS[i], so both arrays must keep
        // the same order; the setting controls each button's grandparent view.
        for (int i = 0; i < BUTTONS.length; i++) {
            boolean on = MeeTune.playerButton(ctx, MeeTune.PLAYER_BUTTONS[i]);
            ((View) mRoot.findViewById(BUTTONS[i]).getParent().getParent())
                    .setVisibility(on ? View.VISIBLE : View.GONE);
        }
        View comments = mRoot.findViewById(R.id.meetune_player_comments);
        boolean has = mControls.hasComments();
        // With no comments the button is disabled and its parent fades to 40% rather than being
        // hidden.
        comments.setEnabled(has);
        ((View) comments.getParent()).animate().alpha(has ? 1f : 0.4f).setDuration(200L).start();
    }

    private void setBare(boolean bare) {
        if (bare == mBare) return;
        // Not laid out yet: retry once the column has a width
        if (bare && mControlsColumn.getWidth() == 0) {
            // showExtras works out again whether bare applies, so the retry uses the settings
            // current at that time.
            mControlsColumn.post(this::showExtras);
            return;
        }
        mBare = bare;
        View bestPart = mRoot.findViewById(R.id.meetune_player_best_part);
        if (bestPart.getVisibility() != View.VISIBLE) bestPart.setVisibility(pillAway());
        // Measures the column as it would be with the extra rows shown and keeps that height
        int anchorH = -2;
        // The rows are shown, measured at the column's exact width with unbounded height, and
        // hidden again in the same pass, so the hidden rows only affect the measured height.
        if (bare) {
            View vol = mRoot.findViewById(R.id.meetune_player_volume_row);
            View info = mRoot.findViewById(R.id.meetune_player_info);
            View focus = mRoot.findViewById(R.id.meetune_player_focus);
            vol.setVisibility(View.VISIBLE); info.setVisibility(View.VISIBLE); focus.setVisibility(View.VISIBLE);
            mControlsColumn.measure(View.MeasureSpec.makeMeasureSpec(mControlsColumn.getWidth(),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            anchorH = mControlsColumn.getMeasuredHeight();
            vol.setVisibility(View.GONE); info.setVisibility(View.GONE); focus.setVisibility(View.GONE);
        }
        // anchorH of -2 is WRAP_CONTENT, so leaving bare lets the column size to its content
        // again.
        lineLayout(bare, anchorH);
    }

    private void setFocus(boolean focus) {
        if (focus == mFocus) return;
        mFocus = focus;
        // Starting the transition before the changes lets the visibility and size changes below
        // animate together over 360 ms.
        TransitionManager.beginDelayedTransition((ViewGroup) mRoot,
                new AutoTransition().setOrdering(TransitionSet.ORDERING_TOGETHER)
                        .setDuration(360L).setInterpolator(Motion.STANDARD));
        showExtras();
        mRoot.findViewById(R.id.meetune_player_focus).animate()
                .rotation(focus ? 180f : 0f).setDuration(360L).setInterpolator(Motion.STANDARD).start();
        // Only the art view resizes the line; on a page only the rows and the toggle's rotation
        // change.
        if (mMode != NORMAL) return;
        View bestPart = mRoot.findViewById(R.id.meetune_player_best_part);
        if (bestPart.getVisibility() != View.VISIBLE) bestPart.setVisibility(pillAway());
        // The old text size is read before lineLayout changes it, to drive the scale animation
        // below.
        float was = mLine.getTextSize();
        // Focus fills the line row up to the column's current height; leaving focus while bare
        // clears mBare so setBare(true) measures again instead of returning early.
        if (focus || !mBare) lineLayout(focus, focus ? mControlsColumn.getHeight() : -2);
        else { mBare = false; setBare(true); }
        // Scales the line from its old text size to the new one, pivoting on its start edge
        float to = mLine.getTextSize();
        // If the text grows from 28px to 52px, ratio is about 0.54, so the line starts at its old
        // visual size and scales up to 1.
        float ratio = was / to;
        boolean rtl = mLine.getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
        // The pivot is the start edge: the left in left-to-right text, the right in right-to-left.
        mLine.setPivotX(rtl ? mLine.getWidth() : 0f);
        mLine.setPivotY(0f);
        android.animation.ObjectAnimator.ofPropertyValuesHolder(mLine,
                PropertyValuesHolder.ofFloat(View.SCALE_X, ratio, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, ratio, 1f))
                .setDuration(360L).start();
    }

    /** Sizes the controls column and the line: filled lets the line row take the spare height. */
    private void lineLayout(boolean filled, int anchorHeight) {
        ViewGroup.LayoutParams cp = mControlsColumn.getLayoutParams();
        // anchorHeight is a pixel height or -2 for WRAP_CONTENT.
        cp.height = anchorHeight;
        mControlsColumn.setLayoutParams(cp);
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mLineRow.getLayoutParams();
        // Height 0 with weight 1 makes the line row take the column's spare height inside its
        // LinearLayout.
        p.height = filled ? 0 : -2;
        p.weight = filled ? 1f : 0f;
        mLineRow.setLayoutParams(p);
        float was = mLine.getTextSize();
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
                mRoot.getResources().getDisplayMetrics());
        DisplayMetrics m = mRoot.getResources().getDisplayMetrics();
        float target = filled ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26f, m)
                : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, m);
        // Filled: shrink the text, down to 14sp, until three lines fit the room left
        if (filled) {
            // Despite the name, this is the height of three lines per pixel of text size, measured
            // at the current size. For example, a 33px line at 28px text gives 99/28 ≈ 3.54; with
            // 150px of room the text becomes 42.4px, between the 26sp cap (52px at scale 2) and
            // the 14sp floor (28px).
            float heightPerSp = mLine.getLineHeight() * 3f / was;
            target = Math.max(min, Math.min(target, lineRoom(anchorHeight) / heightPerSp));
        }
        mLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
        // Filled allows three lines and otherwise two, matching the room worked out above.
        mLine.setMaxLines(filled ? 3 : 2);
        sizePlain();
    }

    /** The height left for the line row once the column's padding and other visible children are taken. */
    private int lineRoom(int anchorHeight) {
        // Uses each child's last laid-out height, so in setBare's call the extra rows are GONE
        // again and their measured space counts as room for the line.
        int room = anchorHeight - mControlsColumn.getPaddingTop() - mControlsColumn.getPaddingBottom();
        for (int i = 0; i < ((ViewGroup) mControlsColumn).getChildCount(); i++) {
            View child = ((ViewGroup) mControlsColumn).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            // The line row subtracts only its margins, since its own height is what this finds.
            room -= child == mLineRow
                    ? p.topMargin + p.bottomMargin
                    : child.getVisibility() == View.GONE ? 0 : child.getHeight() + p.topMargin + p.bottomMargin;
        }
        return room;
    }

    private void padPage() {
        int parked = mControlsColumn.getPaddingBottom();
        // settle is the column's height above its bottom padding, and is 0 in share mode or
        // landscape. At height 400, padding 40 and density 2, pad = 360 + 56 = 416 for the list
        // bottoms.
        int settle = mMode == FULL || mLand ? 0 : mControlsColumn.getHeight() - parked;
        int pad = settle + Math.round(mRoot.getResources().getDisplayMetrics().density * 28);
        // The column height is read now, before the post, and is the games' target.
        final int settled = mControlsColumn.getHeight();
        mPage.post(() -> {
            // The games clear the whole controls column; landscape clears the system bars
            int target = mLand ? bars().bottom : mMode == GAMES ? settled : parked;
            ValueAnimator pad2 = mGamesPad;
            boolean chasing = pad2 != null && pad2.isRunning();
            // Nothing restarts while an animation already heads to this target or the padding is
            // already there; a run toward another target is cancelled first.
            if ((!chasing || mGamesPadTo != target) && mPage.getPaddingBottom() != target) {
                if (chasing) mGamesPad.cancel();
                // The padding animates only while the games page is on screen; otherwise it jumps
                // straight to the target.
                if (mMode == GAMES && mPage.isShown()) {
                    mGamesPadTo = target;
                    (mGamesPad = ValueAnimator.ofInt(mPage.getPaddingBottom(), target)
                            .setDuration(360L)).setInterpolator(Motion.STANDARD);
                    mGamesPad.addUpdateListener(anim -> mPage.setPadding(0, mPage.getPaddingTop(),
                            0, (int) anim.getAnimatedValue()));
                    mGamesPad.start();
                } else {
                    mPage.setPadding(0, mPage.getPaddingTop(), 0, target);
                }
            }
            // The queue list and lyric lines share one bottom padding, set only when it differs.
            if (mQueueList.getPaddingBottom() != pad)
                mQueueList.setPadding(0, mQueueList.getPaddingTop(), 0, pad);
            if (mLyricLines.getPaddingBottom() != pad)
                mLyricLines.setPadding(mLyricLines.getPaddingLeft(), mLyricLines.getPaddingTop(),
                        mLyricLines.getPaddingRight(), pad);
        });
    }

    /** 歌词/队列列表的底边贴到控制区顶部；横屏或模式 2 时不限制（-1）。 */
    private void footLyrics() {
        // Does nothing while the page is not visible, so both lists keep their previous foot
        // values.
        if (mPage.getVisibility() != View.VISIBLE) return;
        if (mLand) {
            ((LyricsScroll) mLyricsScroll).setFoot(-1);
            ((QueueList) mQueueList).setFoot(-1);
            return;
        }
        // Foot is the control column's visual top (layout top plus current translation) converted
        // into the lyrics scroll's coordinates. Example: column top 900, translation -40, page top
        // 100, scroll top 60 gives a foot of 700.
        int lyrics = mMode == FULL ? -1
                : mControlsColumn.getTop() + Math.round(mControlsColumn.getTranslationY()) - mPage.getTop() - mLyricsScroll.getTop();
        ((LyricsScroll) mLyricsScroll).setFoot(lyrics);
        // Same conversion for the queue list, which also subtracts the queue page's top because
        // the list sits inside that page.
        int list = mMode == FULL ? -1
                : mControlsColumn.getTop() + Math.round(mControlsColumn.getTranslationY()) - mPage.getTop() - mQueuePage.getTop() - mQueueList.getTop();
        ((QueueList) mQueueList).setFoot(list);
    }

    private static void fade(View v, boolean show) {
        // Cancelling first stops an earlier fade-out from completing, so its end action cannot
        // hide a view that is now being shown.
        v.animate().cancel();
        if (show) {
            v.setVisibility(View.VISIBLE);
            v.animate().alpha(1f).setDuration(260).start();
        } else {
            // Hidden views become INVISIBLE, not GONE, so they keep their layout space.
            v.animate().alpha(0f).setDuration(200).withEndAction(() -> v.setVisibility(View.INVISIBLE)).start();
        }
    }

    /** 分享：以系统分享面板发出当前视频链接 */
    private void share() {
        // Without a video id there is no link to share.
        if (mVideoId == null) return;
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://music.youtube.com/watch?v=" + mVideoId);
        mRoot.getContext().startActivity(Intent.createChooser(i, null));
    }

    /** 按下时缩小并淡入圆形光晕，抬起时回弹并淡出。 */
    private static void glassPress(View child) {
        // Radial oval halo that starts fully transparent and only appears while the button is
        // pressed.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        circle.setColors(new int[]{0x40ffffff, 0x1affffff});
        // Radius follows the layout width; for example, a 48px width gives a gradient radius of
        // 26.4px.
        circle.setGradientRadius(child.getLayoutParams().width * 0.55f);
        // Stroke is one dp rounded to pixels, and never thinner than 1px.
        circle.setStroke(Math.max(1, Math.round(child.getResources().getDisplayMetrics().density)), 0x59ffffff);
        circle.setAlpha(0);
        child.setBackground(circle);
        // A one-element array lets the lambda replace the animator it last started.
        ValueAnimator[] fade = {null};
        BiConsumer<Integer, Long> alpha = (to, dur) -> {
            // Each new fade cancels the previous one and starts from the halo's current alpha, so
            // quick press-release sequences do not jump.
            if (fade[0] != null) fade[0].cancel();
            fade[0] = ValueAnimator.ofInt(circle.getAlpha(), to);
            fade[0].setDuration(dur);
            fade[0].addUpdateListener(a -> circle.setAlpha(((Integer) a.getAnimatedValue())));
            fade[0].start();
        };
        child.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(.86f).scaleY(.86f).setDuration(160).setInterpolator(Motion.STANDARD).start();
                    alpha.accept(255, 160L);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(460).setInterpolator(new OvershootInterpolator(3f)).start();
                    alpha.accept(0, 520L);
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's click handling still
            // runs.
            return false;
        });
    }

    /** 播放模式按钮的图标与描述：4=随机，3=单曲循环，0=关闭（图标变暗），其余=自动播放。 */
    private static void showPlayMode(ImageView btn, int mode) {
        // These autoplay defaults apply to every mode except 4, 3 and 0.
        int icon = com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_autoplay;
        int text = com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_autoplay;
        if (mode == 4) {
            icon = com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_shuffle;
            text = com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_shuffle;
        } else if (mode == 3) {
            icon = com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_repeat_one;
            text = com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_repeat_one;
        } else if (mode == 0) {
            // Mode 0 keeps the autoplay icon and changes only the description.
            text = com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_off;
        }
        btn.setImageResource(icon);
        // The off state is detected through the chosen text, and it dims the icon to alpha 102 of
        // 255.
        btn.setImageAlpha(text == com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_off ? 102 : 255);
        btn.setContentDescription(btn.getContext().getString(text));
    }

    /** 点击：震动反馈，无自带圆角背景时弹一下（外层是 GlassView 时弹外层），再执行动作。 */
    private static void bounce(View child, Runnable action) {
        child.setOnClickListener(v -> {
            Haptics.click(v);
            // Views with a GradientDrawable background, or a GlowIcon with no background, skip the
            // pop; all other views pop, and inside a GlassView the frame pops instead.
            boolean wide = v.getBackground() instanceof GradientDrawable
                    || (v instanceof GlowIcon && v.getBackground() == null);
            if (!wide) Motion.pop(v.getParent() instanceof GlassView ? (View) v.getParent() : v);
            action.run();
        });
    }

    boolean glacier() { return mGlacier; }

    int style() { return mStyle; }

    /**
     * Drops the video and hides first, then detaches the root. The root must still have a parent
     * at this point.
     */
    void release() {
        dropVideo();
        hide();
        mRoot.getViewTreeObserver().removeOnPreDrawListener(mFootDraw);
        mArt.getViewTreeObserver().removeOnPreDrawListener(mFollowDraw);
        if (mGlacierDraw != null) mRoot.getViewTreeObserver().removeOnPreDrawListener(mGlacierDraw);
        ((ViewGroup) mRoot.getParent()).removeView(mRoot);
    }

    /** 冰川皮肤：重排并重新着色播放页各控件。 */
    private void applyGlacier() {
        Context ctx = mRoot.getContext();
        // Every size below is in dp and is multiplied by this density to get pixels.
        float d = ctx.getResources().getDisplayMetrics().density;
        // 收起按钮：左上角圆形
        View handle = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_handle);
        FrameLayout.LayoutParams hlp = (FrameLayout.LayoutParams) handle.getLayoutParams();
        hlp.width = Math.round(44 * d);
        hlp.height = hlp.width;
        hlp.gravity = Gravity.START | Gravity.TOP;
        hlp.setMarginStart(Math.round(16 * d));
        hlp.topMargin = Math.round(6 * d);
        handle.setLayoutParams(hlp);
        Drawable expand = ctx.getDrawable(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_chips_expand);
        // The ripple mask is taken from the bottom fill's 22dp radius, which is half of the 44dp
        // square, so the ripple is circular.
        handle.setBackground(ripple(new LayerDrawable(new Drawable[]{
                fill(0x33ffffff, 0x2effffff, 22 * d, d), new InsetDrawable(expand, Math.round(10 * d))})));
        handle.setContentDescription(ctx.getString(com.dortevo.smartyoutubetv2.tv.R.string.meetune_minimize));
        // 歌词行移到标题行之前
        ViewGroup column = (ViewGroup) mControlsColumn;
        // The row must be removed before it can be added elsewhere, and the title's index is read
        // after removal, so the line row lands directly above the title row.
        column.removeView(mLineRow);
        column.addView(mLineRow, column.indexOfChild(mTitleRow));
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mLineRow.getLayoutParams();
        llp.topMargin = 0;
        llp.bottomMargin = Math.round(12 * d);
        mLineRow.setLayoutParams(llp);
        mLine.setGravity(Gravity.CENTER);
        // 标题与艺人：加大加粗
        mTitle.setTextSize(30);
        mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
        mArtist.setTextSize(19);
        mArtist.setTypeface(mArtist.getTypeface(), Typeface.BOLD);
        mArtist.setTextColor(0x99ffffff);
        GlassView likeGlass = (GlassView) mLike.getParent();
        likeGlass.setGlassShown(false);
        // A 50dp frame with 13dp padding leaves a 24dp icon, and the 25dp radius makes the
        // background a circle.
        sizeView(likeGlass, Math.round(50 * d));
        int p = Math.round(13 * d);
        mLike.setPadding(p, p, p, p);
        mLike.setBackground(ripple(fill(0xffffffff, 0x38ffffff, 25 * d, d)));
        mLike.setImageTintList(ColorStateList.valueOf(0xffe8336b));
        // 更多按钮：移到右上角，与收起按钮对称
        ImageView more = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_more);
        GlassView moreGlass = (GlassView) more.getParent();
        moreGlass.setGlassShown(false);
        ((ViewGroup) moreGlass.getParent()).removeView(moreGlass);
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(hlp.width, hlp.height, Gravity.END | Gravity.TOP);
        mlp.setMarginEnd(hlp.getMarginStart());
        mlp.topMargin = hlp.topMargin;
        ((ViewGroup) handle.getParent()).addView(moreGlass, mlp);
        int dp = Math.round(10 * d);
        more.setPadding(dp, dp, dp, dp);
        more.setBackground(ripple(fill(0x33ffffff, 0x2effffff, 22 * d, d)));
        more.setImageTintList(ColorStateList.valueOf(0xffffffff));
        // 更多按钮每帧跟随收起按钮的位移、透明度与可见性
        mRoot.getViewTreeObserver().addOnPreDrawListener(mGlacierDraw = () -> {
            moreGlass.setTranslationY(handle.getTranslationY());
            moreGlass.setAlpha(handle.getAlpha());
            moreGlass.setVisibility(handle.getVisibility());
            return true;
        });
        GlassView bestPart = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_best_part);
        bestPart.setGlassShown(false);
        // A 999dp radius is far larger than the view, so the background draws as a pill.
        bestPart.getChildAt(0).setBackground(ripple(fill(0x33ffffff, 0x2effffff, 999 * d, d)));
        for (int id : new int[]{com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_plain_hint, com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_info}) {
            GlassView g = mRoot.findViewById(id);
            g.setGlassShown(false);
            g.setBackground(fill(0x33ffffff, 0x2effffff, 999 * d, d));
        }
        // 进度条：波浪样式
        int m = Math.round(11 * d);
        mSeek.setPadding(m, 0, m, 0);
        ((GlowSeek) mSeek).setWavy(true);
        // 上一首/下一首
        for (int id : new int[]{com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_previous,
                com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_next}) {
            GlowIcon b = mRoot.findViewById(id);
            b.setPlain(true);
            b.setBackground(fill(0x33ffffff, 0x2effffff, 999 * d, d));
            int bp = Math.round(18 * d);
            b.setPadding(bp, bp, bp, bp);
        }
        ((GlowIcon) mPlay).setPlain(true);
        mPlay.setBackground(fill(0xfff2f2f2, 0x73f2f2f2, 28 * d, d));
        ((LinearLayout.LayoutParams) ((View) mPlay.getParent()).getLayoutParams()).weight = 1.5f;
        int ypx = Math.round(22 * d);
        mPlay.setPadding(ypx, ypx, ypx, ypx);
        ((ViewGroup.MarginLayoutParams) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_focus)
                .getLayoutParams()).topMargin = Math.round(14 * d);
        // 底部按钮行：整块圆角底板
        mButtonRow.setBackground(fill(0x59000000, 0x1fffffff, 32 * d, d));
        int bar = Math.round(6 * d);
        mButtonRow.setPadding(bar, bar, bar, bar);
        // Each cell must be a ViewGroup whose first child is a GlassView, and that GlassView's
        // first child receives the ripple.
        for (int i = 0; i < ((ViewGroup) mButtonRow).getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) ((ViewGroup) mButtonRow).getChildAt(i);
            GlassView g = (GlassView) cell.getChildAt(0);
            g.setGlassShown(false);
            RippleDrawable rr;
            // With the glastic style, the white drawable is only the ripple mask and there is no
            // content layer, so the cell shows no fill, only a ripple clipped to 26dp corners.
            if (mGlastic) {
                GradientDrawable rb = rounded(0xffffffff, 26 * d);
                rr = new RippleDrawable(ColorStateList.valueOf(0x33ffffff), null, rb);
            } else {
                rr = ripple(rounded(0x1affffff, 26 * d));
            }
            g.getChildAt(0).setBackground(rr);
        }
        // Keeps the lyrics button's current background and builds mLyricsOn as a separate 26dp
        // drawable that tintGlacier recolors.
        mLyricsButtonBg = mLyricsButton.getBackground();
        mLyricsOn = rounded(0x66ffffff, 26 * d);
        // Starts with regular sizes and a light gray mood; both can be applied again later.
        sizeGlacier(false);
        tintGlacier(0xfff2f2f2);
    }

    /** 冰川皮肤下按钮尺寸：紧凑（52/60/44）或常规（64/80/52）。 */
    private void sizeGlacier(boolean compact) {
        float d = mRoot.getResources().getDisplayMetrics().density;
        // Example at density 2: the regular previous/next size is 64dp, which is 128px.
        int prev = Math.round((compact ? 52 : 64) * d);
        for (int id : new int[]{com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_previous,
                com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_next}) {
            sizeView(mRoot.findViewById(id), prev);
        }
        ViewGroup.LayoutParams play = mPlay.getLayoutParams();
        play.width = Math.round((compact ? 100 : 128) * d);
        play.height = Math.round((compact ? 60 : 80) * d);
        mPlay.setLayoutParams(play);
        int bh = Math.round((compact ? 44 : 52) * d), m0 = Math.round(3 * d);
        for (int i = 0; i < ((ViewGroup) mButtonRow).getChildCount(); i++) {
            View cell = ((ViewGroup) ((ViewGroup) mButtonRow).getChildAt(i)).getChildAt(0);
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
            // Cells fill their width and keep 3dp side margins; only the height changes with compact
            // (44dp or 52dp).
            mp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mp.height = bh;
            mp.leftMargin = m0;
            mp.rightMargin = m0;
            cell.setLayoutParams(mp);
        }
    }

    /** 冰川配色：由给定颜色派生浅色表面色与深色文字色。 */
    private void tintGlacier(int mood) {
        float[] hsv = new float[3], hsv2 = new float[3];
        // Example: mood red with saturation 1 and value 0.5 gives a surface of saturation 0.45 and
        // value 0.9, and a word color of saturation 0.9 and value 0.2. A gray mood stays gray.
        Color.colorToHSV(mood, hsv);
        hsv2[0] = hsv[0];                                  // 表面色：降饱和、提亮
        hsv2[1] = hsv[1] * .45f;
        hsv2[2] = Math.max(hsv[2], .9f);
        int surface = Color.HSVToColor(hsv2);
        // The word color keeps the surface hue, doubles the surface saturation (capped at 1) and
        // fixes value at 0.2, giving dark text on the light surface.
        hsv2[1] = Math.min(1f, hsv2[1] * 2f);              // 文字色：加饱和、压暗
        hsv2[2] = .2f;
        int word = Color.HSVToColor(hsv2);
        // The glastic style keeps the surface RGB but forces alpha 0x73 and uses a white icon
        // instead of the word color.
        refill(mPlay.getBackground(), mGlastic ? surface & 0x00ffffff | 0x73000000 : surface);
        mPlay.setImageTintList(ColorStateList.valueOf(mGlastic ? 0xffffffff : word));
        ((GlowSeek) mSeek).setWaveColor(surface);
        for (int id : new int[]{com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_previous,
                com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_next}) {
            // Previous and next get the surface color at alpha 0x33.
            refill(mRoot.findViewById(id).getBackground(), surface & 0x00ffffff | 0x33000000);
        }
        if (mLyricsOn != null) mLyricsOn.setColor(surface & 0x00ffffff | 0x66000000);
    }

    private static GradientDrawable rounded(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    /** 由颜色生成两段渐变：透明度分别提到 1.5 倍（上限 255）和降到 2/3。 */
    private static int[] sheen(int color) {
        // Alpha is read with an unsigned shift. Example: alpha 64 gives stops of 96 and 42, while
        // alpha 200 gives 255 (the cap) and 133.
        int a = color >>> 24, rgb = color & 0x00ffffff;
        return new int[]{(Math.min(255, a * 3 / 2) << 24) | rgb, rgb | (a * 2 / 3 << 24)};
    }

    /** 玻璃底：渐变圆角底层 + 边缘高光 */
    private static LayerDrawable glass(int color, float radius, float d) {
        GradientDrawable g = rounded(color, radius);
        // The gradient replaces the solid color just set. refill depends on this gradient being
        // layer 0, under the rim.
        g.setColors(sheen(color));
        return new LayerDrawable(new Drawable[]{g, GlassView.rim(radius, d)});
    }

    /** 玻璃皮肤用 clear 色的玻璃底，否则用 frosted 色的纯圆角底 */
    private Drawable fill(int frosted, int clear, float radius, float d) {
        return mGlastic ? glass(clear, radius, d) : rounded(frosted, radius);
    }

    /** 换色：玻璃底改底层渐变，纯圆角底直接改色 */
    private static void refill(Drawable d, int newColor) {
        // Accepts only drawables built by fill: layer 0 of a LayerDrawable must be a
        // GradientDrawable, and any other non-layer drawable must itself be a GradientDrawable, or
        // the cast throws.
        if (d instanceof LayerDrawable)
            ((GradientDrawable) ((LayerDrawable) d).getDrawable(0)).setColors(sheen(newColor));
        else (((GradientDrawable) d)).setColor(newColor);
    }

    /** 包一层水波纹，遮罩沿用最底层圆角的半径 */
    private static RippleDrawable ripple(Drawable content) {
        Drawable shape = content;
        while (shape instanceof LayerDrawable) shape = ((LayerDrawable) shape).getDrawable(0);
        GradientDrawable mask = shape instanceof GradientDrawable
                ? rounded(0xffffffff, ((GradientDrawable) shape).getCornerRadius()) : null;
        return new RippleDrawable(ColorStateList.valueOf(0x33ffffff), content, mask);
    }

    /**
     * 拖拽跟手：封面飞向目标位置并缩放，标题区飞向胶囊文字位置并缩到 14sp，其余内容淡出。
     * 没有可飞的目标时退回为整页滑动。
     */
    void follow(float progress) {
        if (progress <= 0) { mFrom = null; }
        // Flies toward the explicit target if one is set, otherwise toward the pill art.
        Rect f0 = mFrom != null ? mFrom : MeeTune.pillArt();
        // Flying needs positive progress, mode 0, a target, and a laid-out art view. A zero width
        // would make the scale below divide by zero.
        boolean fly = progress > 0 && mMode == NORMAL && f0 != null && mArt.getWidth() != 0;
        // The last argument is true only when flying to the pill itself, not to an explicit
        // target.
        MeeTune.flyToPill(progress, mVideo, mControls.playing(), fly && mFrom == null);
        if (!fly) {
            land();
            slide(progress);
            return;
        }
        View text = (View) mTitle.getParent();
        if (!mFlying) {
            // 起飞：记下封面与标题区的起始屏幕位置
            mFlying = true;
            ((ViewGroup) mRoot).setClipChildren(false);
            // The slide is reset before measuring, so the recorded rectangles are unslid
            // positions.
            slide(0);
            screenRect(mArt, mArtFrom);
            screenRect(text, mTextFrom);
            // Unselecting the title stops its marquee, so the text does not scroll while it flies.
            mTitle.setSelected(false);
        }
        float d = mRoot.getResources().getDisplayMetrics().density;
        // 封面：绕左上角缩放并平移
        float t = Math.min(1f, progress);
        // Example: a 48px target, a 480px start and progress 0.5 give a scale of 1 + (0.1 - 1) ×
        // 0.5 = 0.55.
        float s = 1f + (f0.width() / (float) mArtFrom.width() - 1f) * progress;
        // The pivot is at the top-left, so at progress 1 the art's corner lands exactly on the
        // target's left and top.
        mArt.setPivotX(0);
        mArt.setPivotY(0);
        mArt.setScaleX(s);
        mArt.setScaleY(s);
        mArt.setTranslationX((f0.left - mArtFrom.left) * progress);
        mArt.setTranslationY((f0.top - mArtFrom.top) * progress);
        // 圆角：前 1/4 从 0 升到 20dp，之后降到 8dp；除以缩放以抵消
        float ap = 0.25f;
        // Example: t of 0.125 gives 10dp, t of 0.25 gives the 20dp peak, and t of 1 gives 8dp.
        float rDp = t < ap ? 20f * t / ap : 20f - (t - ap) * 12f / (1f - ap);
        // Dividing by the scale keeps the on-screen radius at rDp; at scale 0.1, 8dp becomes 80dp
        // before scaling.
        mArtCorner = rDp * d / s;
        mArt.invalidateOutline();
        ((FadeImage) mArt).setFade(1f - t);
        // With an explicit target, the art stays opaque, the title fades out completely by
        // progress 0.4, and no text flight happens.
        if (mFrom != null) {
            mArt.setAlpha(1f);
            text.setAlpha(Math.max(0f, 1f - 2.5f * progress));
            fadeAllBut(progress, d);
            return;
        }
        // The pill's handoff curve fades the art and title out as the pill takes over.
        float handoff = MeeTune.handoff(t);
        mArt.setAlpha(1f - handoff);
        text.setAlpha(1f - handoff);
        // 标题区：缩放到胶囊文字字号，纵向对齐胶囊文字中线
        Rect dst = MeeTune.pillText();
        // Example at density 2: 14sp is 28px and a 30sp title is 60px, so the target scale is
        // about 0.467.
        float tgt = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, mRoot.getResources().getDisplayMetrics())
                / mTitle.getTextSize();
        float ts = 1f + (tgt - 1f) * progress;
        // This top makes the title, once scaled by tgt, centered on the pill text's center line.
        // Example: center 100, height 60 and tgt 0.5 give 85.
        float dstY = dst.centerY() - mTextFrom.height() * tgt / 2f;
        text.setPivotX(0);
        text.setPivotY(0);
        text.setScaleX(ts);
        text.setScaleY(ts);
        text.setTranslationX((dst.left - mTextFrom.left) * progress);
        text.setTranslationY((dstY - mTextFrom.top) * progress);
        // 横向裁剪到胶囊文字宽度
        float cw = mTextFrom.width() + (dst.width() / tgt - mTextFrom.width()) * t;
        // Clamped at zero; the clip keeps the title block's original height.
        mTextClip.set(0, 0, Math.max(0, Math.round(cw)), mTextFrom.height());
        text.setClipBounds(mTextClip);
        fadeAllBut(progress, d);
    }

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
        if (mMode == NORMAL && mArt.getVisibility() == View.VISIBLE) {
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
        if (mMode == NORMAL && mArt.getVisibility() == View.VISIBLE && !mControls.live()) {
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
        if (mode == GAMES) {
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
        return mode == QUEUE && mQueueList.canScrollVertically(-1);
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
        if (mMode == GAMES) {
            setMode(NORMAL);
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
        if (mMode == QUEUE) {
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

    private static boolean editable(int kind) {
        return kind == ROW_QUEUED || kind == ROW_RADIO;
    }

    public interface LyricsResult {
        void accept(List<String> lines, long[] times);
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

    /* ----------------------------------------------------------------- */
    /* Shapes                                                            */
    /* ----------------------------------------------------------------- */

    /** The player cover, with its bottom feathered out by one smooth mask. */
    public static final class FadeImage extends ImageView {
        /**
         * DST_IN paint whose shader, built in shade, sets how much of the picture survives at each
         * height.
         */
        private final Paint mMask = new Paint();
        // How strongly the masks apply, from 0 (none) to 1 (full).
        private float mFade = 1f;
        // Whether the edges of the drawn picture are feathered too.
        private boolean mFeather;
        /**
         * Shared by the four edge masks; its xfermode is set in setFeather, which is the only way
         * mFeather becomes true.
         */
        private final Paint mEdge = new Paint();
        private final RectF mDrawn = new RectF();
        /**
         * Bounds and fade the cached edge shaders were built for; the -1 start forces a build on
         * the first feather call for any fade from 0 to 1.
         */
        private final RectF mEdged = new RectF();
        private float mEdgedFade = -1f;
        /**
         * Edge shaders in the order top, bottom, left, right.
         */
        private final Shader[] mEdges = new Shader[4];

        public FadeImage(Context context, AttributeSet attrs) {
            super(context, attrs);
            mMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        /** Sets the strength of the fade, 0 for none and 1 for full. */
        void setFade(float fade) {
            if (fade == mFade) return;
            mFade = fade;
            // Before layout the height is 0 and shade does nothing, so onSizeChanged builds the
            // mask later.
            shade(getWidth(), getHeight());
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            shade(width, height);
        }

        private void shade(int width, int height) {
            if (height == 0) return;
            // Mask alpha stops; the weaker the fade, the closer they are to opaque.
            int[] alpha = {255, 179, 64, 0};
            int[] argb = new int[alpha.length];
            for (int i = 0; i < alpha.length; ++i) {
                // Each stop's alpha a becomes 255 - (255 - a) * fade, shifted into the alpha byte;
                // with fade 0.5, a = 64 gives 159.5, rounded to 160, and fade 0 makes every stop
                // opaque so nothing is masked.
                argb[i] = Math.round(255 - (255 - alpha[i]) * mFade) << 24;
            }
            // The gradient starts at 55% of the height and CLAMP holds the first, always opaque
            // stop above it, so the upper part is never faded; at height 1000 the stops fall at
            // 550, 707.5, 887.5 and 1000.
            mMask.setShader(new LinearGradient(
                    0, height * 0.55f, 0, height,
                    argb, new float[]{0f, 0.35f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        }

        /** Turns feathering of the drawn picture's edges on or off. */
        public void setFeather(boolean feather) {
            mFeather = feather;
            mEdge.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The fade is masked out of the picture inside an offscreen layer.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            super.onDraw(canvas);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mMask);
            // Needs a drawable for its intrinsic size, and is skipped at fade 0 because the edge
            // colour would then be fully opaque.
            if (mFeather && getDrawable() != null && mFade > 0) feather(canvas);
            canvas.restoreToCount(layer);
        }

        private void feather(Canvas canvas) {
            Drawable drawable = getDrawable();
            mDrawn.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The image matrix places the intrinsic rectangle where the scale type draws it.
            getImageMatrix().mapRect(mDrawn);
            // Bring the drawn bounds into view coordinates.
            mDrawn.offset(getPaddingLeft(), getPaddingTop());
            // Clips to the view; if the picture lies wholly outside, no edge masks are drawn.
            if (!mDrawn.intersect(0, 0, getWidth(), getHeight())) return;

            // The edge shaders are rebuilt only when the drawn bounds or the fade change.
            if (!mDrawn.equals(mEdged) || mEdgedFade != mFade) {
                mEdged.set(mDrawn);
                mEdgedFade = mFade;
                // Alpha at the very edge: fade 1 gives 0 (transparent), fade 0.25 gives 191.
                int clear = Math.round((1 - mFade) * 255) << 24;
                int[] colors = {clear, 0xFF000000};
                // Feather depth of the top/bottom and left/right edges.
                float top = mDrawn.height() * 0.22f;
                float side = mDrawn.width() * 0.14f;
                // Each gradient runs from an edge inward, and CLAMP keeps the interior opaque past
                // its end.
                mEdges[0] = new LinearGradient(0, mDrawn.top, 0, mDrawn.top + top, colors, null, Shader.TileMode.CLAMP);
                mEdges[1] = new LinearGradient(0, mDrawn.bottom, 0, mDrawn.bottom - top, colors, null, Shader.TileMode.CLAMP);
                mEdges[2] = new LinearGradient(mDrawn.left, 0, mDrawn.left + side, 0, colors, null, Shader.TileMode.CLAMP);
                mEdges[3] = new LinearGradient(mDrawn.right, 0, mDrawn.right - side, 0, colors, null, Shader.TileMode.CLAMP);
            }
            // Mask each edge in turn.
            for (Shader edge : mEdges) {
                mEdge.setShader(edge);
                canvas.drawRect(0, 0, getWidth(), getHeight(), mEdge);
            }
        }
    }

    /** A frame whose content fades out towards its top and bottom edges. */
    public static final class FadeFrame extends FrameLayout {
        private final Paint mMask = new Paint();

        public FadeFrame(Context context, AttributeSet attrs) {
            super(context, attrs);
            mMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            if (height == 0) return;
            // Transparent at the top, opaque from 14% to 55%, then the same tail FadeImage uses at
            // full fade; at height 1000 it is opaque from 140 to 550.
            int[] alpha = {0, 255, 255, 179, 64, 0};
            int[] argb = new int[alpha.length];
            for (int i = 0; i < alpha.length; ++i) {
                argb[i] = alpha[i] << 24;
            }
            mMask.setShader(new LinearGradient(
                    0, 0, 0, height,
                    argb, new float[]{0f, 0.14f, 0.55f, 0.7075f, 0.8875f, 1f}, Shader.TileMode.CLAMP));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Masking in dispatchDraw fades the children but not the frame's own background.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            super.dispatchDraw(canvas);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mMask);
            canvas.restoreToCount(layer);
        }
    }

    /** Five rounded bars that bounce while playing. */
    public static final class EqBars extends View {
        /**
         * Per-bar speed, phase and resting height; the resting heights are symmetric with the
         * middle bar tallest.
         */
        private static final float[] SPEED = {6.3f, 8.9f, 7.4f, 9.7f, 5.8f};
        private static final float[] PHASE = {0.4f, 1.9f, 0f, 2.7f, 1.2f};
        private static final float[] REST = {0.30f, 0.55f, 0.80f, 0.55f, 0.30f};
        private final Paint mBar = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mRect = new RectF();
        private boolean mPlaying;
        /**
         * Blend from 0 (bars at rest) to 1 (bars following the wave).
         */
        private float mMotion;

        public EqBars(Context context, AttributeSet attrs) {
            super(context, attrs);
            mBar.setColor(0xFF5BE38A);
            // The glow radius is 6 density-scaled pixels, and its colour is the bar colour at
            // alpha 0xCC.
            mBar.setShadowLayer(getResources().getDisplayMetrics().density * 6f,
                    0, 0, 0xCC000000 | 0x5BE38A);
            // Before Android P, hardware drawing supports shadow layers only on text, so the view
            // draws in software there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Redraw so the animation loop restarts or settles when focus changes.
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            invalidate();
        }

        // Animates to the new colour while attached, otherwise sets it at once.
        void setColor(int color) {
            if (mBar.getColor() == color) return;
            if (!isAttachedToWindow()) {
                mBar.setColor(color);
                mBar.setShadowLayer(getResources().getDisplayMetrics().density * 6f,
                        0, 0, 0xCC000000 | (color & 0xFFFFFF));
                return;
            }
            // Interpolates from the current colour over 600 ms, reapplying the shadow each frame
            // so the glow tracks the bar colour.
            ValueAnimator fade = ValueAnimator.ofArgb(mBar.getColor(), color).setDuration(600);
            fade.addUpdateListener(a -> {
                int c = (int) a.getAnimatedValue();
                mBar.setColor(c);
                mBar.setShadowLayer(getResources().getDisplayMetrics().density * 6f,
                        0, 0, 0xCC000000 | (c & 0xFFFFFF));
                invalidate();
            });
            fade.start();
        }

        void setPlaying(boolean playing) {
            if (playing == mPlaying) return;
            mPlaying = playing;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Motion eases towards 1 while playing with focus and towards 0 otherwise.
            boolean animate = mPlaying && hasWindowFocus();
            // One step per drawn frame: about 13 frames to reach full motion and about 17 to
            // settle back to rest.
            mMotion = Math.max(0, Math.min(1, mMotion + (animate ? 0.08f : -0.06f)));
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            float innerW = getWidth() - getPaddingLeft() - getPaddingRight();
            float innerH = getHeight() - getPaddingTop() - getPaddingBottom();
            float bar = innerW / 9f;
            // Nine bar widths are split into five bars and four gaps, so each gap equals a bar
            // width; an inner width of 90 gives bars and gaps of 10.
            float gap = (innerW - 5 * bar) / 4f;
            double t = SystemClock.uptimeMillis() / 1000d;
            for (int i = 0; i < 5; ++i) {
                // |sin| keeps the wave between 0.2 and 1, with each bar at its own speed and
                // phase.
                float wave = 0.2f + (float) Math.abs(Math.sin(t * SPEED[i] / 2 + PHASE[i])) * 0.8f;
                // Blends rest and wave by mMotion over 80% of the inner height, never shorter than
                // the bar width; inner height 100, REST 0.8, wave 0.2 and motion 0.5 give 40.
                float height = Math.max(bar, innerH * 0.8f * (REST[i] + (wave - REST[i]) * mMotion));
                float x = i * (bar + gap);
                // Each bar is centred vertically.
                mRect.set(x, (innerH - height) / 2, x + bar, (innerH + height) / 2);
                canvas.drawRoundRect(mRect, bar / 2, bar / 2, mBar);
            }
            canvas.restore();
            // Keeps redrawing while playing or still settling, and stops once the motion reaches
            // 0.
            if (animate || mMotion > 0) postInvalidateOnAnimation();
        }
    }
}
