/*
 * Plays videos on the app's shared ExoPlayer (made by Media3PlayerInitializer with this
 * controller's bass shelf): it looks up a video's format info through the service layer, builds
 * the media source (HLS for a live stream, DASH for a finished video's streams with the audio
 * that stable volume asks for, else its first single file; a local file as it is, with a download's saved subtitles) and plays it
 * from the video's pending position, at the speed and pitch asked for (times a crossfade's tempo
 * trim) and at the video's volume (times a crossfade's fade gain; above 100% through AudioEffects'
 * boost, which follows the player's audio session). Discord's presence hears of each change of
 * what plays. It lives as long as the player: the watch screen makes it and MiniPlayerBridge
 * keeps it while the mini player shows the video. A generation count drops the lookups of a video no longer played. All calls
 * and callbacks are on the main thread; sources are built on a worker thread.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.controllers.VideoStateController;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;
import com.valvitra.mobile.discord.DiscordPresence;
import com.valvitra.mobile.downloads.DownloadSubtitles;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.MeeTuneEq;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.function.Consumer;

public final class Media3PlayerController {
    private static final String TAG = Media3PlayerController.class.getSimpleName();

    /** What the screen shows of a load: the format info found, or that nothing can play. */
    public interface Callback {
        void onFormatInfo(MediaItemFormatInfo info);

        void onFailed();
    }

    private final Context mContext;
    private final ExoPlayer mPlayer;
    private final BassSwap mBass = new BassSwap();
    private final AudioEffects mEffects;
    private final Media3SourceFactory mFactory;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Video mVideo;
    /** The format info of the video playing, null for a local file or until it has come. */
    private MediaItemFormatInfo mInfo;
    private Disposable mFetch;
    private int mGeneration;
    private float mSpeed = 1f;
    private float mPitch = 1f;
    private float mTempoTrim = 1f;
    /** The volume up to 100%; more is the effects' boost. */
    private float mBaseVolume = 1f;
    private float mFadeGain = 1f;

    public Media3PlayerController(Context context) {
        mContext = context.getApplicationContext();
        mPlayer = Media3PlayerInitializer.createPlayer(mContext, mBass);
        mFactory = new Media3SourceFactory(mContext);
        mEffects = new AudioEffects(mContext, this::setVolume);
        mEffects.attach(mPlayer.getAudioSessionId());
        // Discord's presence follows what plays, where and how fast; MeeTune's effects whether a song plays
        // (or is to play, so that the samples the sink takes ahead are shaped too).
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                DiscordPresence.update(mContext, Media3PlayerController.this);
                MeeTuneEq.setPlaying(player.getPlayWhenReady() && MeeTune.isMusic(mVideo));
            }
        });
        mPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
                mEffects.attach(audioSessionId);
            }
        });
    }

    /** The low shelf of the player's sound, which a crossfade swaps. */
    public BassSwap getBass() {
        return mBass;
    }

    public ExoPlayer getExoPlayer() {
        return mPlayer;
    }

    public Video getVideo() {
        return mVideo;
    }

    public MediaItemFormatInfo getFormatInfo() {
        return mInfo;
    }

    /**
     * Plays the video; the one already playing plays on where it is. False when it plays on, true
     * when it is loaded anew.
     */
    public boolean open(Video video, Callback callback) {
        boolean same = mVideo != null && video.videoId != null && video.videoId.equals(mVideo.videoId)
                && mPlayer.getPlaybackState() != Player.STATE_IDLE;
        mVideo = video;
        if (!same) {
            load(video, callback);
        }
        return !same;
    }

    private void load(Video video, Callback callback) {
        int generation = ++mGeneration;
        if (mFetch != null) {
            mFetch.dispose();
        }
        mPlayer.stop();
        mPlayer.clearMediaItems();
        mInfo = null;
        Media3PlayerInitializer.applyAudioPreferences(mContext, mPlayer);
        setVolume(volume(1f));
        if (video.isLocal()) {
            // A download's saved subtitles go beside its file (DownloadSubtitles).
            File captions = DownloadSubtitles.find(mContext, video.videoId);
            MediaSource file = mFactory.fromUri(video.localUri);
            play(captions != null ? mFactory.withSubtitles(file, captions, DownloadSubtitles.languageOf(captions)) : file, video);
            return;
        }
        if (video.videoId == null) {
            callback.onFailed();
            return;
        }
        mFetch = YouTubeMediaItemService.instance().getFormatInfoObserve(video.videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    if (generation != mGeneration) {
                        return;
                    }
                    mInfo = info;
                    callback.onFormatInfo(info);
                    setVolume(volume(info.getVolumeLevel()));
                    buildSourceAsync(info, source -> {
                        if (generation != mGeneration) {
                            return;
                        }
                        if (source == null) {
                            callback.onFailed();
                        } else {
                            // The caption tracks go beside the streams, for the watch screen's subtitles.
                            play(mFactory.withSubtitles(source, info), video);
                        }
                    });
                }, error -> {
                    if (generation == mGeneration) {
                        Log.w(TAG, "no format info for " + video.videoId + ": " + error);
                        callback.onFailed();
                    }
                });
    }

    /** The volume the video plays at: its stored one (a song's), else its format's level. */
    private float volume(float formatLevel) {
        return PlaybackPresenter.instance(mContext).getController(VideoStateController.class)
                .getVolume(mContext, formatLevel);
    }

    /** Builds the video's source on a worker thread; done gets it, or null, on the main thread. */
    public void buildSourceAsync(MediaItemFormatInfo info, Consumer<MediaSource> done) {
        Schedulers.io().scheduleDirect(() -> {
            MediaSource source = null;
            try {
                source = source(info);
            } catch (Exception e) {
                Log.w(TAG, "no source for " + info.getVideoId() + ": " + e);
            }
            MediaSource built = source;
            mMain.post(() -> done.accept(built));
        });
    }

    /** HLS for a live stream, DASH for a finished video's streams, else its first single file. */
    private MediaSource source(MediaItemFormatInfo info) throws Exception {
        if (info.isUnplayable()) {
            return null;
        }
        if (info.isLive() && info.getHlsManifestUrl() != null) {
            return mFactory.fromHlsPlaylist(info.getHlsManifestUrl());
        }
        if (info.containsDashFormats()) {
            return mFactory.fromDashFormatInfo(
                    PlaybackAudioFormats.select(info, AudioPreferences.isStableVolumeEnabled(mContext)));
        }
        if (info.getUrlFormats() != null) {
            for (MediaFormat format : info.getUrlFormats()) {
                if (format.getUrl() != null) {
                    return mFactory.fromUri(format.getUrl());
                }
            }
        }
        return null;
    }

    private void play(MediaSource source, Video video) {
        MeeTuneEq.setPlaying(MeeTune.isMusic(video)); // before the first samples reach the sink
        mPlayer.setMediaSource(source, Math.max(0, video.pendingPosMs));
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed > 0 ? speed : 1f;
        applyParameters();
    }

    public void setPitch(float pitch) {
        mPitch = pitch > 0 ? pitch : 1f;
        applyParameters();
    }

    /** A crossfade's fine tempo change on top of the speed, 1 for none. */
    public void setTempoTrim(float trim) {
        mTempoTrim = trim > 0 ? trim : 1f;
        applyParameters();
    }

    private void applyParameters() {
        mPlayer.setPlaybackParameters(new PlaybackParameters(mSpeed * mTempoTrim, mPitch));
    }

    /** The volume, 1 for 100%; above that the effects boost it. */
    public void setVolume(float volume) {
        mBaseVolume = Math.min(1f, Math.max(0f, volume));
        mEffects.setVolume(volume);
        applyVolume();
    }

    public float getBaseVolume() {
        return mBaseVolume;
    }

    /** A crossfade's gain on the volume, 1 for none. */
    public void setFadeGain(float gain) {
        mFadeGain = gain;
        applyVolume();
    }

    private void applyVolume() {
        mPlayer.setVolume(mBaseVolume * mFadeGain);
    }

    public long getPositionMs() {
        return mPlayer.getCurrentPosition();
    }

    /** The length of what plays, 0 while unknown. */
    public long getDurationMs() {
        long duration = mPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    /** Drops any lookup still running and releases the player. */
    public void release() {
        mGeneration++;
        if (mFetch != null) {
            mFetch.dispose();
        }
        mEffects.release();
        mPlayer.release();
        MeeTuneEq.setPlaying(false);
    }
}
