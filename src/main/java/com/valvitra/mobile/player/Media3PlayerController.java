/*
 * Plays videos on the app's shared ExoPlayer (made by Media3PlayerInitializer): it looks up a
 * video's format info through the service layer, builds the media source (HLS for a live stream,
 * DASH for a finished video's streams, else its first single file; a local file as it is) and
 * plays it from the video's pending position, at the speed and pitch asked for. It lives as long
 * as the player: the watch screen makes it and MiniPlayerBridge keeps it while the mini player
 * shows the video. A generation count drops the lookups of a video no longer played. All calls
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
import androidx.media3.exoplayer.source.MediaSource;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.youtubeapi.service.YouTubeMediaItemService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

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
    private final Media3SourceFactory mFactory;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Video mVideo;
    private Disposable mFetch;
    private int mGeneration;
    private float mSpeed = 1f;
    private float mPitch = 1f;

    public Media3PlayerController(Context context) {
        mContext = context.getApplicationContext();
        mPlayer = Media3PlayerInitializer.createPlayer(mContext);
        mFactory = new Media3SourceFactory(mContext);
    }

    public ExoPlayer getExoPlayer() {
        return mPlayer;
    }

    public Video getVideo() {
        return mVideo;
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
        if (video.isLocal()) {
            play(mFactory.fromUri(video.localUri), video);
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
                    callback.onFormatInfo(info);
                    buildSourceAsync(info, source -> {
                        if (generation != mGeneration) {
                            return;
                        }
                        if (source == null) {
                            callback.onFailed();
                        } else {
                            play(source, video);
                        }
                    });
                }, error -> {
                    if (generation == mGeneration) {
                        Log.w(TAG, "no format info for " + video.videoId + ": " + error);
                        callback.onFailed();
                    }
                });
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
            return mFactory.fromDashFormatInfo(info);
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

    private void applyParameters() {
        mPlayer.setPlaybackParameters(new PlaybackParameters(mSpeed, mPitch));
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
        mPlayer.release();
    }
}
