/*
 * The watch screen, the one registered for PlaybackView: shows the video that PlaybackPresenter
 * opens, with its title and channel, and a play/pause button. It plays through the app's one
 * shared player's Media3PlayerController, which it takes from MiniPlayerBridge when the mini player
 * still has it (the same video then plays on where it was) and otherwise makes, and hands back to
 * the bridge; the controller finds the stream and plays it. Songs play at MeeTune's speed and
 * pitch. Leaving the screen hands the player to the mini player's host when it takes it, else
 * closes it. Its own state is the views and the video shown. A song (MeeTune.isMusic) shows MeeTune's player,
 * MeeTunePlayerSkin, over the plain layout, driven through SkinControls, and from the first song
 * on a MeeTuneWatchtime reports the listening and MeeTuneCrossfade mixes a song's end into the
 * next one (this screen is its Host; the next song's format info is fetched ahead for it, at
 * VideoLoaderController's lead); all live as long as the screen. A song that ends plays the next.
 * While a Short plays, the queue's next Short shows its first frame (ShortsPeekPlayer) under the
 * controls once it is there; a tap plays it.
 * The screen also hosts the video's tools: the description (DescriptionSheet; a download's saved one), comments
 * (CommentsPanel in the CommentsPanelLayout under the player, whose tabs also hold the transcript,
 * lyrics and chat; a live video's Live chat shows there in place of the comments), the transcript,
 * lyrics and chat as sheets docked under the player, subtitles in
 * the stored style with DualCaptions' translated second line (Media3SubtitleManager), the seek bar
 * with the storyboard filmstrip, the most-replayed curve and the watched bar, hype points, the
 * more-videos row dragged up over the player, the floating screen lock, like/dislike (RatingUndo),
 * Save (the account's playlists, AppDialogUtil), Download (DownloadPicker, for a video not on the
 * phone yet) and the watch buttons in the order and visibility the settings give (WatchLook). What a video
 * brings (its format info, rating, related videos, lyrics) is kept per video; lookups check that
 * their video is still the one shown.
 */
package com.valvitra.mobile.ui.playback;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.SuggestionsController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoLoaderController;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.common.utils.AppDialogUtil;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.browse.v2.BrowseParser;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.dortevo.youtubeapi.web.WebSession;
import com.valvitra.mobile.car.CarMediaService;
import com.valvitra.mobile.downloads.AutoDownload;
import com.valvitra.mobile.downloads.DownloadDescription;
import com.valvitra.mobile.downloads.DownloadPicker;
import com.valvitra.mobile.downloads.DownloadSubtitles;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.player.BassSwap;
import com.valvitra.mobile.player.Media3PlayerController;
import com.valvitra.mobile.player.Media3SubtitleManager;
import com.valvitra.mobile.player.ShortsPeekPlayer;
import com.valvitra.mobile.ui.common.MobileActivity;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.ProgressColor;
import com.valvitra.mobile.ui.common.SeekStyle;
import com.valvitra.mobile.ui.common.ShortsFilter;
import com.valvitra.mobile.ui.common.UsageStats;
import com.valvitra.mobile.ui.common.WatchedBar;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneSlowed;
import com.valvitra.mobile.ui.meetune.MeeTuneSongMenu;
import com.valvitra.mobile.ui.meetune.MeeTuneWatchtime;
import com.valvitra.mobile.ui.signin.MobileWebSignInActivity;
import com.valvitra.mobile.ui.signin.WebSignInSheet;
import com.valvitra.mobile.ui.signin.WebSignInState;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class MobilePlaybackActivity extends MobileActivity implements PlaybackView,
        Media3PlayerController.Callback {
    private static final String TAG = MobilePlaybackActivity.class.getSimpleName();

    /** Sound only: the video track is off. The mini player's audio button switches it. */
    public static boolean sAudioOnly;

    private Media3PlayerController mController;
    private ExoPlayer mPlayer;
    private Video mVideo;
    /** The mini player's host took the player on leaving, so it must not be closed. */
    private boolean mHandedOff;
    private AspectRatioFrameLayout mFrame;
    private TextureView mSurface;
    private TextView mTitle;
    private TextView mAuthor;
    private TextView mStatus;
    private ImageView mPlayPause;
    /** MeeTune's player, made for the first song shown; hidden while a plain video plays. */
    private MeeTunePlayerSkin mSkin;
    private SongSwipe mSongSwipe;
    private MeeTuneWatchtime mWatchtime;
    private MeeTuneCrossfade mCrossfade;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPrefetch = this::prefetchNext;
    /** The song whose next song's format info was fetched; the fetch still running. */
    private String mPrefetchedFor;
    private Disposable mNextInfo;
    /** The next Short's first frame, and which Short that is; the lookup of its format info. */
    private TextureView mPeekView;
    private ShortsPeekPlayer mPeek;
    private Video mPeekVideo;
    private Disposable mPeekInfo;
    /** The lookup of a video's format info for the tools, when the mini player's video played on. */
    private Disposable mToolsInfo;

    /** The controls hide this long after the last touch while the video plays. */
    private static final long CONTROLS_MS = 4000;
    /** The seek bar, time and watched bar follow the player at this pace. */
    private static final long TICK_MS = 500;
    /** Captions on or off, in the default preferences. */
    private static final String PREF_CAPTIONS = "watch_captions";

    /** The player's box: the sheets dock under it. */
    private View mPlayerBox;
    private View mControls;
    private View mSeekRow;
    private SeekBar mSeek;
    /** What the seek bar's colour was last taken from (ProgressColor.videoKey, or a Short's palette); null reads it again. */
    private String mSeekKey;
    private TextView mTime;
    private SeekFilmstrip mFilmstrip;
    private View mReplayed;
    private ProgressBar mWatched;
    private ImageView mCc;
    private View mLockButton;
    private ImageView mUnlock;
    private boolean mLocked;
    private boolean mSeeking;
    private TextView mMeta;
    private TextView mCommentsRow;
    private ImageView mLike;
    private ImageView mDislike;
    private TextView mLikeCount;
    private Media3SubtitleManager mSubtitles;
    private DualCaptions mDual;
    private MoreVideosPanel mMore;
    private CommentsPanelLayout mPanel;
    private CommentsPanel mComments;
    /** Marks the panel's chat, transcript or lyrics tab closed; null for none. */
    private Runnable mTabClosed;
    /** The sheet docked under the player, if one shows. */
    private BottomSheetDialog mSheet;
    /** The shown video's format info, once it came. */
    private MediaItemFormatInfo mInfo;
    /** The shown video's song, when a lyrics provider knows it. */
    private Lyrics.Song mSong;
    private String mHype;
    /** The rating as the server has it, as shown now, and the server's count text. */
    private int mServerRating = RatingUndo.NONE;
    private int mRating = RatingUndo.NONE;
    private String mLikeText;

    private final TranscriptSheet.Playback mPlayback = new TranscriptSheet.Playback() {
        @Override
        public long positionMs() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public long durationMs() {
            return duration();
        }

        @Override
        public boolean playing() {
            return mPlayer.isPlaying();
        }

        @Override
        public void play(boolean on) {
            mPlayer.setPlayWhenReady(on);
        }

        @Override
        public void seek(long ms) {
            mPlayer.seekTo(ms);
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            showProgress();
            mPlayerBox.postDelayed(this, TICK_MS);
        }
    };

    private final Runnable mHideControls = () -> showControls(false);

    private final Player.Listener mListener = new Player.Listener() {
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            showPlayPause();
            if (!playWhenReady) {
                saveResume(false);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean playing) {
            UsageStats.playing(playing, MeeTune.isMusic(mVideo));
            showControls(mControls.getVisibility() == View.VISIBLE);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                mStatus.setVisibility(View.GONE);
                showProgress(); // the length is known now
            } else if (state == Player.STATE_ENDED && MeeTune.isMusic(mVideo)) {
                new SkinControls().next();
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            if (size.width > 0 && size.height > 0) {
                mFrame.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.w(TAG, "video " + (mVideo != null ? mVideo.videoId : null) + ": " + error.getErrorCodeName());
            showStatus(R.string.core_playback_failed);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_playback);
        mFrame = findViewById(R.id.core_playback_frame);
        mFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        mFrame.setAspectRatio(16f / 9f);
        mSurface = findViewById(R.id.core_playback_surface);
        mTitle = findViewById(R.id.core_playback_title);
        mAuthor = findViewById(R.id.core_playback_author);
        mStatus = findViewById(R.id.core_playback_status);
        mPlayPause = findViewById(R.id.core_playback_play_pause);
        mPlayPause.setOnClickListener(v -> togglePlay());
        mPeekView = findViewById(R.id.core_playback_peek);
        mPeekView.setOnClickListener(v -> PlaybackPresenter.instance(this).openVideo(mPeekVideo));
        mPeek = new ShortsPeekPlayer(this, mPeekView, videoId -> {
            if (mPeekVideo != null && videoId.equals(mPeekVideo.videoId)) {
                mPeekView.setVisibility(View.VISIBLE);
            }
        });
        registerBackHandler(this::leave);

        mController = MiniPlayerBridge.getController();
        if (mController == null) {
            mController = new Media3PlayerController(this);
        }
        mPlayer = mController.getExoPlayer();
        mPlayer.addListener(mListener);
        mPlayer.setVideoTextureView(mSurface);
        MiniPlayerBridge.setExpanded(true);
        setUpTools();

        PlaybackPresenter presenter = PlaybackPresenter.instance(this);
        presenter.setView(this);
        // The presenter holds the whole video (title, position, queue flags); the intent only its id.
        String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        Video current = presenter.getVideo();
        openVideo(videoId == null || current != null && videoId.equals(current.videoId) ? current : Video.from(videoId));
        if (mVideo == null) {
            finish(); // nothing to watch
            return;
        }
        showPlayPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyAudioOnly();
        if (mSkin != null) {
            mSkin.restore(); // picks up player settings changed meanwhile
            mSkin.applyAmbient(); // and the ambient backdrop switched on or off in MeeTune's settings
        }
        // The buttons, the seek row's look and the watched bar follow settings changed meanwhile.
        WatchLook.arrangeWatchButtons(this);
        mSeekRow.setBackgroundResource(SeekStyle.isPill(this) ? R.drawable.bg_seek_pill : R.drawable.bg_seek_band);
        mSeekKey = null; // and the handle: a picture picked or switched off meanwhile shows at once
        tintSeek();
        showControls(mControls.getVisibility() == View.VISIBLE);
    }

    /** The seek bar takes the progress colour: the Shorts bar's while a Short plays, else the video bar's. */
    private void tintSeek() {
        boolean isShort = ShortsFilter.isShort(mVideo);
        String key = isShort ? "shorts " + ProgressColor.shorts(this) : "video " + ProgressColor.videoKey(this);
        if (key.equals(mSeekKey)) return;
        mSeekKey = key;
        int[] colors = isShort ? ProgressColor.shortsColors(this) : ProgressColor.videoColors(this);
        mSeek.setProgressTintList(ColorStateList.valueOf(colors[0]));
        // The handle is SeekThumb's: the default one takes the colour, a picture keeps its own at the default's size.
        Drawable thumb = SeekThumb.load(this);
        if (thumb != null && SeekThumb.type(this) == SeekThumb.PICTURE) {
            Drawable dot = JoytubeXmas.seekThumb(this);
            LayerDrawable sized = new LayerDrawable(new Drawable[] {thumb});
            sized.setLayerSize(0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
            mSeek.setThumb(sized);
            mSeek.setThumbTintList(null);
        } else {
            mSeek.setThumb(thumb);
            mSeek.setThumbTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    /** Leaving the app from here: sound-only playback goes on, so the battery exemption is asked for once. */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (sAudioOnly) {
            BackgroundPlay.askOnce(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveResume(false);
        // Sound only goes on in the background; a video waits for the screen.
        if (!isFinishing() && !isChangingConfigurations() && !sAudioOnly) {
            mPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (mPeekInfo != null) {
            mPeekInfo.dispose();
        }
        if (mToolsInfo != null) {
            mToolsInfo.dispose();
        }
        mPeek.release();
        if (mWatchtime != null) {
            mWatchtime.stop();
            mCrossfade.stop();
            mHandler.removeCallbacks(mPrefetch);
            if (mNextInfo != null) {
                mNextInfo.dispose();
            }
        }
        if (mSkin != null) {
            mSkin.release(); // gives a video song's picture back to the surface first
        }
        mPlayerBox.removeCallbacks(mTick);
        mPlayerBox.removeCallbacks(mHideControls);
        mComments.release();
        closeTools();
        mPlayer.removeListener(mDual);
        mPlayer.removeListener(mSubtitles);
        mPlayer.removeListener(mListener);
        mPlayer.clearVideoTextureView(mSurface);
        PlaybackPresenter presenter = PlaybackPresenter.instance(this);
        if (presenter.getView() == this) {
            presenter.setView(null);
        }
        if (isFinishing() && !mHandedOff) {
            MiniPlayerBridge.close();
        }
        MiniPlayerBridge.setExpanded(false);
        super.onDestroy();
    }

    @Override
    public void openVideo(Video video) {
        if (video == null) {
            return;
        }
        mVideo = video;
        showText();
        showStatus(R.string.core_playback_loading);
        if (mController.open(video, this)) {
            UsageStats.videoOpened(MeeTune.isMusic(video));
        } else {
            mStatus.setVisibility(View.GONE); // the mini player's video plays on where it is
            loadInfo(video);
        }
        MiniPlayerBridge.attach(this, mController, video);
        // The system's media controls follow the shared player.
        startService(new Intent(this, MobilePlaybackService.class));
        applyAudioOnly();
        if (MeeTune.isMusic(video)) {
            setSpeed(MeeTune.speed(this));
        } else {
            setSpeed(1f);
        }
        setPitch(PlayerData.instance(this).getPitch());
        showSkin(video);
        openTools(video);
        peekNextShort(video);
        tintSeek();
    }

    /** A Short followed by a Short in the queue: the next one's first frame gets ready. */
    private void peekNextShort(Video video) {
        mPeekView.setVisibility(View.GONE);
        if (mPeekInfo != null) {
            mPeekInfo.dispose();
        }
        Video next = ShortsFilter.isShort(video) ? Playlist.instance().getNext() : null;
        mPeekVideo = ShortsFilter.isShort(next) && next.videoId != null ? next : null;
        if (mPeekVideo == null) {
            mPeek.release();
            return;
        }
        mPeekInfo = YouTubeMediaItemService.instance().getFormatInfoObserve(mPeekVideo.videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> mPeek.prepare(info, mController),
                        error -> Log.w(TAG, "no format info for the next Short: " + error));
    }

    /** A song gets MeeTune's player over the plain layout (it learns and remembers the song on bind). */
    private void showSkin(Video video) {
        if (!MeeTune.isMusic(video)) {
            if (mSkin != null) {
                mSkin.hide();
            }
            return;
        }
        if (mSkin == null) {
            mSkin = new MeeTunePlayerSkin(findViewById(android.R.id.content), new SkinControls());
            mSkin.hide(); // it comes in visible, and show() opens (and starts ticking) only a hidden one
            mWatchtime = new MeeTuneWatchtime(new WatchtimeSource());
            mWatchtime.start(this);
            mCrossfade = new MeeTuneCrossfade(this, new CrossfadeHost());
            mCrossfade.start();
            prefetchNext();
        }
        mSkin.bind(video);
        mSkin.show();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public Video getVideo() {
        return mVideo;
    }

    public ExoPlayer getSharedPlayer() {
        return mPlayer;
    }

    public void setSpeed(float speed) {
        mController.setSpeed(speed);
    }

    /** The pitch asked for; a song's pitch follows MeeTune's Slowed setting instead when it is on. */
    public void setPitch(float pitch) {
        float asked = pitch > 0 ? pitch : 1f;
        mController.setPitch(MeeTune.isMusic(mVideo) ? MeeTuneSlowed.pitch(this, asked) : asked);
    }

    /** The video's format info has come: the title and channel it gives show. */
    @Override
    public void onFormatInfo(MediaItemFormatInfo info) {
        if (mVideo.title == null) {
            mVideo.title = info.getTitle();
        }
        if (mVideo.author == null) {
            mVideo.author = info.getAuthor();
        }
        showText();
        useInfo(info);
    }

    @Override
    public void onFailed() {
        showStatus(R.string.core_playback_failed);
    }

    /** The tools' views and what lives as long as the screen: subtitles, the panel, the lock, the more-videos row. */
    private void setUpTools() {
        mPlayerBox = findViewById(R.id.core_playback_player);
        mControls = findViewById(R.id.core_playback_controls);
        mSeekRow = findViewById(R.id.core_playback_seek_row);
        mSeek = findViewById(R.id.core_playback_seek);
        mTime = findViewById(R.id.core_playback_time);
        mFilmstrip = findViewById(R.id.core_playback_filmstrip);
        mReplayed = findViewById(R.id.core_playback_replayed);
        mWatched = findViewById(R.id.core_playback_watched);
        mCc = findViewById(R.id.core_playback_cc);
        mLockButton = findViewById(R.id.core_playback_lock);
        mUnlock = findViewById(R.id.core_playback_unlock);
        mMeta = findViewById(R.id.core_playback_meta);
        mCommentsRow = findViewById(R.id.core_playback_comments);
        mLike = findViewById(R.id.mobile_watch_like);
        mDislike = findViewById(R.id.core_playback_dislike);
        mLikeCount = findViewById(R.id.core_playback_like_count);
        mPanel = findViewById(R.id.mobile_comments_panel);

        mSubtitles = new Media3SubtitleManager((SubtitleView) findViewById(R.id.core_playback_subtitles));
        mDual = new DualCaptions(this, mPlayer);
        mSubtitles.setSecondLine(mDual::currentText);
        mPlayer.addListener(mSubtitles);
        mPlayer.addListener(mDual);
        mCc.setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(PREF_CAPTIONS, !captionsOn()).apply();
            applyCaptions();
        });

        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int seconds, boolean fromUser) {
                if (fromUser) {
                    mFilmstrip.update(seconds * 1000L);
                    mTime.setText(clock(seconds * 1000L) + " / " + clock(duration()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mSeeking = true;
                mFilmstrip.setLive(mPlayer.isCurrentMediaItemLive());
                mFilmstrip.update(bar.getProgress() * 1000L);
                mFilmstrip.setVisibility(View.VISIBLE);
                mPlayerBox.removeCallbacks(mHideControls);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mSeeking = false;
                mFilmstrip.setVisibility(View.GONE);
                mPlayer.seekTo(bar.getProgress() * 1000L);
                showControls(true);
            }
        });

        mLockButton.setOnClickListener(v -> lock(true));
        mUnlock.setOnClickListener(v -> lock(false));
        FloatingLock floating = new FloatingLock(getSharedPreferences("meetube_app", MODE_PRIVATE),
                new View[]{mControls}, mUnlock);
        // The lock keeps clear of the system bars and the cutout.
        ViewCompat.setOnApplyWindowInsetsListener(mPlayerBox, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            floating.setInsets(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        mMore = new MoreVideosPanel(findViewById(R.id.core_playback_more),
                video -> PlaybackPresenter.instance(this).openVideo(video));
        mPlayerBox.setOnTouchListener(new PlayerTouch());
        mSongSwipe = new SongSwipe();

        mTitle.setOnClickListener(v -> showDescription());
        mCommentsRow.setOnClickListener(v -> openComments(false));
        findViewById(R.id.mobile_player_chat).setOnClickListener(v -> openComments(true));
        findViewById(R.id.core_playback_transcript).setOnClickListener(v -> openTranscript(false, false));
        findViewById(R.id.mobile_watch_ask).setOnClickListener(v -> openAsk(false));
        findViewById(R.id.mobile_watch_music).setOnClickListener(v -> openLyrics(false));
        findViewById(R.id.mobile_watch_save).setOnClickListener(v -> save());
        findViewById(R.id.mobile_watch_download).setOnClickListener(
                v -> DownloadPicker.show(this, mVideo, AutoDownload.defaultQuality(this)));
        findViewById(R.id.mobile_watch_share).setOnClickListener(v -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + mVideo.videoId), null)));
        mLike.setOnClickListener(v -> rate(mRating == RatingUndo.LIKE ? RatingUndo.NONE : RatingUndo.LIKE));
        mDislike.setOnClickListener(v -> rate(mRating == RatingUndo.DISLIKE ? RatingUndo.NONE : RatingUndo.DISLIKE));
        findViewById(R.id.core_playback_tab_comments).setOnClickListener(v -> openComments(false));
        findViewById(R.id.core_playback_tab_transcript).setOnClickListener(v -> openTranscript(true, false));
        findViewById(R.id.core_playback_tab_lyrics).setOnClickListener(v -> openLyrics(true));
        findViewById(R.id.core_playback_tab_ask).setOnClickListener(v -> openAsk(true));
        mComments = new CommentsPanel(this, mPanel, new CommentsPanel.Host() {
            @Override
            public void onCommentTimestamp(long ms) {
                mPlayer.seekTo(ms);
            }

            @Override
            public void onCommentVideoLink(String videoId) {
                PlaybackPresenter.instance(MobilePlaybackActivity.this).openVideo(videoId);
            }

            @Override
            public void onCommentsCountChanged(String countText) {
                mCommentsRow.setText(getString(R.string.mobile_comments_title) + "  " + countText);
            }

            @Override
            public void onCommentsPanelShown(boolean shown) {
                if (!shown) {
                    closeTab();
                    if (mSkin != null && MeeTune.isMusic(mVideo)) {
                        mSkin.show(); // the song's player comes back from the comments
                    }
                }
            }
        });
        WatchLook.arrangeWatchButtons(this);
        mPlayerBox.post(mTick);
    }

    /** A new video: the last one's panels close, and what this one brings is looked up. */
    private void openTools(Video video) {
        closeTools();
        mInfo = null;
        mSong = null;
        mHype = null;
        mServerRating = mRating = RatingUndo.NONE;
        mLikeText = null;
        showRating();
        showMeta();
        mDual.setTracks(null);
        if (video.isLocal()) {
            applyCaptions(); // no format info comes: its saved subtitles are the captions
        }
        mCommentsRow.setText(R.string.mobile_comments_title);
        mComments.setSource(video.videoId, "video:" + video.videoId, null, null);
        showChatAction(video.isLive);
        findViewById(R.id.mobile_watch_music).setVisibility(View.GONE);
        findViewById(R.id.mobile_watch_download).setVisibility(!video.isLocal()
                && WatchLook.isShown(this, "mobile_watch_download") ? View.VISIBLE : View.GONE);
        findViewById(R.id.core_playback_tab_lyrics).setVisibility(View.GONE);
        mReplayed.setVisibility(View.GONE);
        mMore.hide();
        mMore.setVideos(new ArrayList<>());
        if (video.videoId == null) {
            return;
        }
        String videoId = video.videoId;
        mFilmstrip.prepare(videoId);
        findSong(video);
        loadWatchPage(videoId);
        HypePoints.fetch(videoId, hype -> runOnUiThread(() -> {
            if (mVideo == video && hype != null) {
                mHype = hype;
                showMeta();
            }
        }));
        if (MostReplayed.isOn(this)) {
            MostReplayed.fetch(videoId, curve -> runOnUiThread(() -> {
                if (mVideo == video && curve != null) {
                    showReplayed(curve);
                }
            }));
        }
        showControls(true);
    }

    /** The sheet and the panel of the video before go. */
    private void closeTools() {
        if (mSheet != null) {
            mSheet.dismiss();
            mSheet = null;
        }
        mPanel.close();
        closeTab();
    }

    private void closeTab() {
        if (mTabClosed != null) {
            mTabClosed.run();
            mTabClosed = null;
        }
    }

    /** The format info of a video that played on: the tools still need it. */
    private void loadInfo(Video video) {
        if (mToolsInfo != null) {
            mToolsInfo.dispose();
        }
        mToolsInfo = YouTubeMediaItemService.instance().getFormatInfoObserve(video.videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    if (mVideo == video) {
                        useInfo(info);
                    }
                }, error -> Log.w(TAG, "no format info for the tools: " + error));
    }

    /** What the format info gives the tools: the description's text, the caption tracks. */
    private void useInfo(MediaItemFormatInfo info) {
        mInfo = info;
        showMeta();
        mDual.setTracks(info.getSubtitles());
        applyCaptions();
        showChatAction(mVideo.isLive || info.isLive());
        if (mSong == null) {
            findSong(mVideo); // the title and channel may have come only now
        }
    }

    private boolean captionsOn() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_CAPTIONS, false);
    }

    /**
     * Captions on picks the transcript's track (by its language), or a download's saved subtitles played from its
     * file (DownloadSubtitles); off turns the text track off.
     */
    private void applyCaptions() {
        boolean on = captionsOn();
        MediaSubtitle track = TranscriptSheet.pick(mInfo != null ? mInfo.getSubtitles() : null);
        File saved = mVideo.isLocal() ? DownloadSubtitles.find(this, mVideo.videoId) : null;
        mCc.setImageResource(on ? R.drawable.ic_player_cc : R.drawable.ic_player_cc_off);
        mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on)
                .setPreferredTextLanguage(track != null ? track.getLanguageCode()
                        : saved != null ? DownloadSubtitles.languageOf(saved) : Locale.getDefault().getLanguage())
                .setSelectUndeterminedTextLanguage(true)
                .build());
        mSubtitles.show(on);
    }

    /** Views, date and hype points under the channel. */
    private void showMeta() {
        List<String> parts = new ArrayList<>();
        if (mInfo != null && !TextUtils.isEmpty(mInfo.getViewCount())) {
            parts.add(getString(R.string.mobile_watch_views, mInfo.getViewCount()));
        }
        if (mInfo != null && !TextUtils.isEmpty(mInfo.getUploadDate())) {
            parts.add(mInfo.getUploadDate());
        }
        if (mHype != null) {
            parts.add(getString(R.string.mobile_watch_hype, mHype));
        }
        mMeta.setText(TextUtils.join(" \u00b7 ", parts));
    }

    private void showDescription() {
        // A download played from its file has the description saved with it, when it has one.
        String description = mInfo != null ? mInfo.getDescription() : DownloadDescription.read(this, mVideo.videoId);
        if (mInfo == null && description == null) {
            return;
        }
        closeTools();
        mSheet = DescriptionSheet.show(this, mVideo.getTitle(), mMeta.getText(), description,
                mPlayerBox, mPlayer::seekTo);
    }

    /** The comments in the panel under the player, or a live video's chat in their place. */
    private void openComments(boolean chat) {
        if (mSheet != null) {
            mSheet.dismiss();
            mSheet = null;
        }
        closeTab();
        if (chat) {
            mTabClosed = mComments.openChat(mVideo.videoId);
        } else {
            mComments.open();
        }
    }

    /** The Chat action, for a live video, unless the settings hide it. */
    private void showChatAction(boolean live) {
        findViewById(R.id.mobile_player_chat).setVisibility(
                live && WatchLook.isShown(this, "mobile_player_chat") ? View.VISIBLE : View.GONE);
    }

    /** The track the transcript, the chat and the captions read. */
    private MediaSubtitle track() {
        return TranscriptSheet.pick(mInfo != null ? mInfo.getSubtitles() : null);
    }

    /** The transcript as a sheet under the player, or as the panel's tab; resumable when it stands in for lyrics. */
    private boolean openTranscript(boolean inPanel, boolean resumable) {
        MediaSubtitle track = track();
        if (track == null) {
            MobileSnackbar.show(this, R.string.mobile_transcript_none);
            return false;
        }
        if (inPanel) {
            tab(R.layout.sheet_mobile_transcript);
            mTabClosed = TranscriptSheet.bindPanel(mPanel, track, mPlayback, resumable);
        } else {
            sheet(TranscriptSheet.create(this, track, mPlayerBox, mPlayback, resumable));
        }
        return true;
    }

    private void openAsk(boolean inPanel) {
        String description = mInfo != null ? mInfo.getDescription() : DownloadDescription.read(this, mVideo.videoId);
        if (inPanel) {
            tab(R.layout.sheet_mobile_ask);
            mTabClosed = AskSheet.bindPanel(this, mPanel, mVideo.videoId, mVideo.getTitle(), description, track(), mPlayback);
        } else {
            sheet(AskSheet.create(this, mVideo.videoId, mVideo.getTitle(), description, track(), mPlayerBox, mPlayback));
        }
    }

    /**
     * The song's lyrics following the player. Lyrics looks songs up by video, title and channel, so
     * they go in the sheet's title, artist and album places. With nothing found, or from the
     * provider list, the transcript can stand in.
     */
    private void openLyrics(boolean inPanel) {
        String title = mVideo.getTitle() != null ? mVideo.getTitle() : "";
        if (inPanel) {
            tab(R.layout.sheet_mobile_lyrics);
            mTabClosed = LyricsSheet.bindPanel(this, mPanel, mVideo.videoId, title, mVideo.getAuthor(),
                    mPlayer::getCurrentPosition, BottomSheetDialog::show, missed -> openTranscript(true, true));
        } else {
            sheet(LyricsSheet.create(this, mVideo.videoId, title, mVideo.getAuthor(), mPlayerBox,
                    mPlayer::getCurrentPosition, BottomSheetDialog::show, missed -> openTranscript(false, true)));
        }
    }

    /** Puts a tool's layout in the panel as its tab, in place of the tab before, and opens the panel. */
    private void tab(int layout) {
        closeTab();
        if (mSheet != null) {
            mSheet.dismiss();
            mSheet = null;
        }
        mPanel.setSheet(LayoutInflater.from(this).inflate(layout, mPanel, false));
        mPanel.open();
    }

    /** Shows a tool's sheet docked under the player, in place of the sheet before. */
    private void sheet(BottomSheetDialog sheet) {
        if (mSheet != null) {
            mSheet.dismiss();
        }
        mPanel.close();
        mSheet = sheet;
        sheet.show();
    }

    /** Asks the lyrics providers whether the video is a song: its lyrics button and tab show when one knows it. */
    private void findSong(Video video) {
        if (video.videoId == null || video.getTitle() == null || video.getAuthor() == null) {
            return;
        }
        Lyrics.fetch(video.videoId, video.getTitle(), video.getAuthor(), song -> {
            if (mVideo != video || song == null) {
                return;
            }
            mSong = song;
            findViewById(R.id.mobile_watch_music).setVisibility(
                    WatchLook.isShown(this, "mobile_watch_music") ? View.VISIBLE : View.GONE);
            findViewById(R.id.core_playback_tab_lyrics).setVisibility(View.VISIBLE);
        });
    }

    /** The watch page's rating and related videos (for the more-videos row). */
    private void loadWatchPage(String videoId) {
        Lyrics.POOL.execute(() -> {
            JSONObject page;
            try {
                page = new JSONObject(Lyrics.body(new Request.Builder()
                        .url("https://www.youtube.com/youtubei/v1/next?prettyPrint=false")
                        .post(RequestBody.create("{\"context\":{\"client\":{\"clientName\":\"WEB\","
                                + "\"clientVersion\":\"2.20251101.00.00\",\"hl\":\"en\"}},\"videoId\":"
                                + JSONObject.quote(videoId) + "}", MusicLink.JSON))
                        .build()));
            } catch (Exception e) {
                Log.w(TAG, "no watch page for " + videoId + ": " + e);
                return;
            }
            List<JSONObject> likes = new ArrayList<>();
            Lyrics.findAll(page, "segmentedLikeDislikeButtonViewModel", likes);
            List<Video> related = new ArrayList<>();
            for (MediaItem item : BrowseParser.parse(page).getItems()) {
                if (item.getVideoId() != null && !videoId.equals(item.getVideoId())) {
                    related.add(Video.from(item, null));
                }
            }
            runOnUiThread(() -> {
                if (mVideo == null || !videoId.equals(mVideo.videoId)) {
                    return;
                }
                if (!likes.isEmpty()) {
                    JSONObject like = likes.get(0);
                    boolean liked = toggled(BrowseParser.path(like, "likeButtonViewModel", "likeButtonViewModel"));
                    boolean disliked = toggled(BrowseParser.path(like, "dislikeButtonViewModel", "dislikeButtonViewModel"));
                    JSONObject toggle = BrowseParser.path(like, "likeButtonViewModel", "likeButtonViewModel",
                            "toggleButtonViewModel", "toggleButtonViewModel");
                    JSONObject count = BrowseParser.path(toggle, liked ? "toggledButtonViewModel" : "defaultButtonViewModel",
                            "buttonViewModel");
                    mServerRating = mRating = RatingUndo.rating(liked, disliked);
                    mLikeText = BrowseParser.str(count, "title");
                    showRating();
                }
                mMore.setVideos(related);
            });
        });
    }

    private static boolean toggled(JSONObject button) {
        JSONObject toggle = BrowseParser.path(button, "toggleButtonViewModel", "toggleButtonViewModel");
        return toggle != null && toggle.optBoolean("isToggled");
    }

    private void showRating() {
        mLike.setSelected(mRating == RatingUndo.LIKE);
        mDislike.setSelected(mRating == RatingUndo.DISLIKE);
        mLike.setImageResource(mRating == RatingUndo.LIKE ? R.drawable.ic_watch_like_filled : R.drawable.ic_watch_like);
        mDislike.setImageResource(mRating == RatingUndo.DISLIKE ? R.drawable.ic_watch_dislike_filled : R.drawable.ic_watch_dislike);
        mLikeCount.setText(RatingUndo.likeCount(mLikeText, mServerRating == RatingUndo.LIKE, mRating == RatingUndo.LIKE));
    }

    /** The account's playlists, ticked where they hold the video; signed out, the web sign-in first. */
    private void save() {
        if (!WebSignInState.isSignedIn(this)) {
            WebSignInSheet.show(this, () -> startActivity(new Intent(this, MobileWebSignInActivity.class)));
            return;
        }
        AppDialogUtil.showAddToPlaylistDialog(this, mVideo, null);
    }

    /**
     * A like or dislike shows at once; the account's rating follows with the tap that moves the
     * server's rating to the one shown (none when a second tap undid the first). Signed out, the
     * web sign-in is asked for first; on failure the rating goes back.
     */
    private void rate(int rating) {
        if (!WebSignInState.isSignedIn(this)) {
            WebSignInSheet.show(this, () -> startActivity(new Intent(this, MobileWebSignInActivity.class)));
            return;
        }
        mRating = rating;
        showRating();
        int tap = RatingUndo.tapFor(mServerRating, mRating, RatingUndo.LIKE, RatingUndo.DISLIKE);
        if (tap == 0) {
            return;
        }
        String endpoint = rating == RatingUndo.LIKE ? "like/like" : rating == RatingUndo.DISLIKE ? "like/dislike" : "like/removelike";
        String videoId = mVideo.videoId;
        Lyrics.POOL.execute(() -> {
            boolean done;
            try {
                WebSession.post(endpoint, new JSONObject().put("target", new JSONObject().put("videoId", videoId)));
                done = true;
            } catch (Exception e) {
                Log.w(TAG, "rating not sent: " + e);
                done = false;
            }
            boolean sent = done;
            runOnUiThread(() -> {
                if (mVideo == null || !videoId.equals(mVideo.videoId)) {
                    return;
                }
                if (!sent) {
                    mRating = mServerRating;
                    MobileSnackbar.show(this, R.string.mobile_watch_rating_failed);
                    showRating();
                    return;
                }
                CharSequence count = RatingUndo.likeCount(mLikeText, mServerRating == RatingUndo.LIKE, rating == RatingUndo.LIKE);
                mLikeText = count != null ? count.toString() : null;
                mServerRating = rating;
                if (mRating != rating) {
                    rate(mRating); // tapped again meanwhile
                } else {
                    showRating();
                }
            });
        });
    }

    /** The most-replayed curve over the seek bar, its intensities along the video. */
    private void showReplayed(float[] curve) {
        Path path = new Path();
        path.moveTo(0, 1);
        for (int i = 0; i < curve.length; i++) {
            path.lineTo(curve.length > 1 ? (float) i / (curve.length - 1) : 0, 1 - curve[i]);
        }
        path.lineTo(1, 1);
        path.close();
        ShapeDrawable shape = new ShapeDrawable(new PathShape(path, 1, 1));
        shape.getPaint().setColor(0x66FFFFFF);
        shape.getPaint().setStyle(Paint.Style.FILL);
        mReplayed.setBackground(shape);
        mReplayed.setVisibility(View.VISIBLE);
    }

    /** The seek bar, the time and the watched bar at the player's place. */
    private void showProgress() {
        long position = mPlayer.getCurrentPosition();
        long length = duration();
        if (!mSeeking) {
            mSeek.setMax((int) Math.max(1, length / 1000));
            mSeek.setProgress((int) (position / 1000));
            mTime.setText(clock(position) + " / " + clock(length));
        }
        mWatched.setMax(mSeek.getMax());
        mWatched.setProgress((int) (position / 1000));
    }

    /** The controls, or (hidden) the watched bar; while the video plays they hide again on their own. */
    private void showControls(boolean shown) {
        mPlayerBox.removeCallbacks(mHideControls);
        boolean visible = shown && !mLocked;
        mControls.setVisibility(visible ? View.VISIBLE : View.GONE);
        mUnlock.setVisibility(mLocked && shown ? View.VISIBLE : View.GONE);
        mWatched.setVisibility(!visible && WatchedBar.isShown(this) && duration() > 0 ? View.VISIBLE : View.GONE);
        if (shown && (mPlayer.isPlaying() || mLocked)) {
            mPlayerBox.postDelayed(mHideControls, CONTROLS_MS);
        }
    }

    /** Locked, the player takes no touches but a tap that shows the floating lock, which unlocks. */
    private void lock(boolean locked) {
        mLocked = locked;
        showControls(true);
    }

    /** A song's player covers the screen, so its touches come here first: a drag down may be SongSwipe's. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        return mSkin != null && mSkin.isShown() && mSongSwipe.onTouch(mSkin.root(), e) || super.dispatchTouchEvent(e);
    }

    /**
     * A drag down on a song's player, unless its page holds it (a game, a queue scrolled down), takes the player
     * down towards the mini pill; let go past a third of the screen it is left there, else it comes back.
     */
    private class SongSwipe implements View.OnTouchListener {
        private final int mSlop = ViewConfiguration.get(MobilePlaybackActivity.this).getScaledTouchSlop();
        private float mDownX;
        private float mDownY;
        private boolean mFollowing;

        @Override
        public boolean onTouch(View player, MotionEvent e) {
            float dy = e.getRawY() - mDownY;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = e.getRawX();
                    mDownY = e.getRawY();
                    mFollowing = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!mFollowing && dy > mSlop && !mSkin.holdsSwipeDown(mDownX, mDownY)) {
                        mFollowing = true;
                        // The player's own views let go of the touch.
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        MobilePlaybackActivity.super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    if (mFollowing) {
                        mSkin.follow(Math.max(0f, dy) / player.getHeight());
                    }
                    return mFollowing;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!mFollowing) {
                        return false;
                    }
                    mFollowing = false;
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && dy > player.getHeight() / 3f) {
                        leave();
                    } else {
                        mSkin.follow(0f);
                    }
                    return true;
                default:
                    return mFollowing;
            }
        }
    }

    /** Taps show and hide the controls; a drag up brings the more-videos row over the player. */
    private class PlayerTouch implements View.OnTouchListener {
        private final int mSlop = ViewConfiguration.get(MobilePlaybackActivity.this).getScaledTouchSlop();
        private VelocityTracker mVelocity;
        private float mDownY;
        private boolean mDragging;

        @Override
        public boolean onTouch(View view, MotionEvent e) {
            float dy = e.getRawY() - mDownY;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = e.getRawY();
                    mDragging = false;
                    mVelocity = VelocityTracker.obtain();
                    mVelocity.addMovement(e);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mVelocity.addMovement(e);
                    if (!mDragging && !mLocked && -dy > mSlop) {
                        mDragging = mMore.begin();
                    }
                    if (mDragging) {
                        mMore.drag(dy);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    mVelocity.addMovement(e);
                    mVelocity.computeCurrentVelocity(1000);
                    if (mDragging) {
                        mMore.release(dy, mVelocity.getYVelocity());
                    } else if (mMore.isShown()) {
                        mMore.close();
                    } else {
                        showControls(mLocked || mControls.getVisibility() != View.VISIBLE);
                    }
                    mVelocity.recycle();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging) {
                        mMore.release(dy, 0f);
                    }
                    mVelocity.recycle();
                    return true;
                default:
                    return true;
            }
        }
    }

    private static String clock(long ms) {
        long total = ms / 1000;
        return total >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
                : String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    private void togglePlay() {
        if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPlayer.seekTo(0);
        }
        mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
    }

    /** Back: the mini player's host may take the player; the screen closes once its card is ready. */
    private void leave() {
        saveResume(false);
        MiniPlayerBridge.MiniHost host = MiniPlayerBridge.getMiniHost();
        if (mPlayer.getPlaybackState() != Player.STATE_IDLE && host != null
                && host.prepareMiniPlayerForHandoff(this::finish)) {
            mHandedOff = true;
            return;
        }
        finish();
    }

    private long duration() {
        return mController.getDurationMs();
    }

    /** The skin's buttons on the shared player, the presenter's queue and MeeTune. */
    private class SkinControls implements MeeTunePlayerSkin.Controls {
        @Override
        public ExoPlayer player() {
            return mPlayer;
        }

        @Override
        public long position() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public long duration() {
            return MobilePlaybackActivity.this.duration();
        }

        @Override
        public void seek(long positionMs) {
            mPlayer.seekTo(positionMs);
        }

        @Override
        public void playPause() {
            togglePlay();
        }

        /** What the queue (or MeeTune's next-song hook) plays after this song. */
        @Override
        public void next() {
            PlaybackPresenter presenter = PlaybackPresenter.instance(MobilePlaybackActivity.this);
            Video next = presenter.getController(SuggestionsController.class).getNext();
            if (next != null) {
                presenter.openVideo(next);
            }
        }

        /** The queue's video before this one; at the queue's start the song starts over. */
        @Override
        public void previous() {
            Playlist playlist = Playlist.instance();
            List<Video> all = playlist.getAll();
            int current = all.size() - playlist.getAllAfterCurrent().size() - 1;
            if (current > 0) {
                PlaybackPresenter.instance(MobilePlaybackActivity.this).openVideo(all.get(current - 1));
            } else {
                mPlayer.seekTo(0);
            }
        }

        /** The app casts only to a connected car (Android Auto); with none, nothing can take the song. */
        @Override
        public void cast() {
            if (CarMediaService.carConnected() && CarMediaService.playOnCar(mVideo, mPlayer)) {
                MobileSnackbar.show(MobilePlaybackActivity.this, R.string.mobile_cast_car_playing);
            }
        }

        /** The comments come up under the player while the skin steps aside. */
        @Override
        public void comments() {
            mSkin.hide();
            openComments(false);
        }

        @Override
        public void like() {
            MeeTune.toggleLike(MobilePlaybackActivity.this, mVideo, () -> { });
        }

        @Override
        public void minimize() {
            leave();
        }

        @Override
        public void more() {
            MeeTuneSongMenu.showForPlayer(MobilePlaybackActivity.this, mVideo, () -> mSkin.bind(mVideo),
                    mSkin.root().findViewById(R.id.meetune_player_more),
                    MeeTuneSongMenu.karaoke(MobilePlaybackActivity.this),
                    new MeeTuneSongMenu.Row(R.drawable.ic_meetune_lyrics, R.string.meetune_lyrics_offset,
                            () -> MeeTuneSongMenu.lyricsOffset(MobilePlaybackActivity.this, mSkin::lyricsOffset,
                                    mSkin::setLyricsOffset)),
                    new MeeTuneSongMenu.Row(R.drawable.ic_meetune_video, R.string.meetune_canvas,
                            () -> MeeTuneSongMenu.canvas(MobilePlaybackActivity.this, mVideo, mSkin.canvasIsLoop(),
                                    () -> mSkin.reloadCanvas(mVideo))));
        }

        /** The queue after this song, less what the user queued (the skin lists those itself). */
        @Override
        public List<Video> related() {
            List<Video> related = new ArrayList<>();
            for (Video video : Playlist.instance().getAllAfterCurrent()) {
                if (!video.fromQueue) {
                    related.add(video);
                }
            }
            return related;
        }

        /** A pick from the player's queue plays as a song. */
        @Override
        public void play(Video video) {
            MeeTune.keep(video);
            PlaybackPresenter.instance(MobilePlaybackActivity.this).openVideo(video);
        }

        @Override
        public boolean hasComments() {
            return true;
        }

        /** A video song's picture comes back from the skin to the screen's surface. */
        @Override
        public void videoBack() {
            mPlayer.setVideoTextureView(mSurface);
        }

        @Override
        public boolean live() {
            return mVideo != null && mVideo.isLive || mPlayer.isCurrentMediaItemLive();
        }

        @Override
        public boolean playing() {
            return mPlayer.isPlaying();
        }

        @Override
        public boolean liked() {
            return mVideo != null && MeeTune.liked(mVideo.videoId);
        }

        @Override
        public Format audioFormat() {
            return mPlayer.getAudioFormat();
        }
    }

    /**
     * Once a song is within the loader's lead of its end, the next song's format info is fetched
     * so the crossfade can find its beat; checked every second, when a playing song's place is
     * saved too.
     */
    private void prefetchNext() {
        mHandler.postDelayed(mPrefetch, 1000);
        if (mPlayer.isPlaying()) {
            saveResume(true);
        }
        PlaybackPresenter presenter = PlaybackPresenter.instance(this);
        long lead = presenter.getController(VideoLoaderController.class).getPrefetchLeadMs(this);
        long duration = duration();
        if (lead <= 0 || duration == 0 || mVideo == null || mVideo.videoId == null
                || mVideo.videoId.equals(mPrefetchedFor) || mPlayer.getCurrentPosition() < duration - lead) {
            return;
        }
        mPrefetchedFor = mVideo.videoId;
        Video next = presenter.getController(SuggestionsController.class).getNext();
        if (next == null || next.videoId == null || next.isLocal()) {
            return;
        }
        if (mNextInfo != null) {
            mNextInfo.dispose();
        }
        mNextInfo = YouTubeMediaItemService.instance().getFormatInfoObserve(next.videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mCrossfade::analyzeNext, error -> Log.w(TAG, "no format info for " + next.videoId));
    }

    /** A song's place, for MeeTune's resume shortcut and widget; throttled, at most every 10 s. */
    private void saveResume(boolean throttle) {
        if (MeeTune.isMusic(mVideo)) {
            MeeTune.saveResume(this, mVideo, mPlayer.getCurrentPosition(), duration(), throttle);
        }
    }

    /** The crossfade mixes a song on this screen's controller into the song that follows it. */
    private class CrossfadeHost implements MeeTuneCrossfade.Host {
        @Override
        public boolean crossfades() {
            return MeeTune.isMusic(mVideo) && mPlayer.getRepeatMode() == Player.REPEAT_MODE_OFF;
        }

        @Override
        public MediaItemFormatInfo formatInfo() {
            return mController.getFormatInfo();
        }

        @Override
        public String videoId() {
            return mVideo != null ? mVideo.videoId : null;
        }

        @Override
        public Media3PlayerController controller() {
            return mController;
        }

        @Override
        public int maxAudioBitrate() {
            return MeeTune.maxAudioBitrate(MobilePlaybackActivity.this);
        }

        @Override
        public BassSwap mainBass() {
            return mController.getBass();
        }

        /** The song has played out under the tail: the next one comes in. */
        @Override
        public void playEnd() {
            new SkinControls().next();
        }
    }

    /** Watchtime follows the shared player while a song plays; a plain video reports nothing. */
    private class WatchtimeSource implements MeeTuneWatchtime.Source {
        @Override
        public String songId() {
            return MeeTune.isMusic(mVideo) ? mVideo.videoId : null;
        }

        @Override
        public long positionMs() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public boolean playing() {
            return mPlayer.isPlaying();
        }

        @Override
        public long lengthMs() {
            return duration();
        }
    }

    private void applyAudioOnly() {
        mPlayer.setTrackSelectionParameters(mPlayer.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, sAudioOnly).build());
    }

    private void showText() {
        mTitle.setText(mVideo.getTitle());
        mAuthor.setText(mVideo.getAuthor());
    }

    private void showStatus(int text) {
        mStatus.setText(text);
        mStatus.setVisibility(View.VISIBLE);
    }

    private void showPlayPause() {
        boolean playing = mPlayer.getPlayWhenReady();
        mPlayPause.setImageResource(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        mPlayPause.setContentDescription(getString(playing ? R.string.core_pause : R.string.core_play));
    }
}
