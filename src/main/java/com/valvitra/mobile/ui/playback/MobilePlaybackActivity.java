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
 */
package com.valvitra.mobile.ui.playback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.SuggestionsController;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoLoaderController;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.PlaybackView;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.valvitra.mobile.player.BassSwap;
import com.valvitra.mobile.car.CarMediaService;
import com.valvitra.mobile.player.Media3PlayerController;
import com.valvitra.mobile.player.ShortsPeekPlayer;
import com.valvitra.mobile.ui.common.MobileActivity;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.ShortsFilter;
import com.valvitra.mobile.ui.common.UsageStats;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneSlowed;
import com.valvitra.mobile.ui.meetune.MeeTuneSongMenu;
import com.valvitra.mobile.ui.meetune.MeeTuneWatchtime;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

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

    private final Player.Listener mListener = new Player.Listener() {
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            showPlayPause();
        }

        @Override
        public void onIsPlayingChanged(boolean playing) {
            UsageStats.playing(playing, MeeTune.isMusic(mVideo));
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                mStatus.setVisibility(View.GONE);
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
        peekNextShort(video);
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
    }

    @Override
    public void onFailed() {
        showStatus(R.string.core_playback_failed);
    }

    private void togglePlay() {
        if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPlayer.seekTo(0);
        }
        mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
    }

    /** Back: the mini player's host may take the player; the screen closes once its card is ready. */
    private void leave() {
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

        /** No comments panel exists in the app yet: the button stays dimmed (hasComments). */
        @Override
        public void comments() {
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
                    MeeTuneSongMenu.karaoke(MobilePlaybackActivity.this));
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
            return false;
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
     * so the crossfade can find its beat; checked every second.
     */
    private void prefetchNext() {
        mHandler.postDelayed(mPrefetch, 1000);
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
