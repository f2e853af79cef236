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

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.OnBackPressedCallback;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneCanvas;
import com.valvitra.mobile.ui.meetune.games.GamesPage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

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
    private int mMode = 0;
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
}
