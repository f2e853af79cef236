/*
 * Draws a now-playing overlay for one video id. On every draw it asks PlaybackPresenter whether
 * that id is the current music video and whether it plays, eases three bar levels toward a target,
 * and schedules its own next draw. Levels persist in mLevel, and mLast holds the previous draw's
 * time, so motion follows elapsed time rather than frame count. The drawable keeps polling while
 * inactive, so the overlay shows up by itself once this track starts.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;

// Now playing overlay: a translucent veil with a glass bubble holding a small three bar
// equalizer that moves while this track plays and settles to rest when it pauses. Driven by
// the player state: a fast redraw while animating, a slower poll otherwise. Bars follow two
// incommensurate sines each.
final class MeeTunePlaying extends Drawable {
    private final Context mContext;
    private final String mVideoId;
    private final Paint mVeil = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlass = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float[] mLevel = {REST, REST, REST};
    /**
     * Uptime of the previous draw. It starts at 0, so the first draw sees a huge gap, dt is capped
     * at 1, and the bars jump straight to their target.
     */
    private long mLast;

    // Resting bar height and the per bar beat speed / phase, rough stand ins for bass, mids
    // and highs, they do not need to be on the beat to read as a visualizer.
    private static final float REST = 0.35f;
    private static final float[] SPEED = {2.3f, 3.1f, 2.7f};
    private static final float[] PHASE = {0f, 2.1f, 4.2f};

    /**
     * Redraw request used with scheduleSelf; it only fires while the drawable has a callback, such
     * as a view it is set on.
     */
    private final Runnable mTick = () -> invalidateSelf();

    private MeeTunePlaying(Context context, String videoId) {
        mContext = context.getApplicationContext();
        mVideoId = videoId;
        mVeil.setColor(0x33000000);
        mGlass.setColor(0x26FFFFFF);
        mEdge.setStyle(Paint.Style.STROKE);
        mEdge.setColor(0x4DFFFFFF);
        mBar.setColor(0xF2FFFFFF);
    }

    // A playing indicator for videoId, or null when there is no id.
    static Drawable on(Context context, String videoId) {
        return videoId == null ? null : new MeeTunePlaying(context, videoId);
    }

    @Override
    public void draw(Canvas canvas) {
        PlaybackPresenter presenter = PlaybackPresenter.instance(mContext);
        Video video = presenter.getVideo();
        // Active needs a current video with this id, an attached view and music content; otherwise
        // only the next tick is scheduled and nothing is drawn.
        boolean active = video != null && presenter.getView() != null
                && mVideoId.equals(video.videoId) && MeeTune.isMusic(video);
        boolean playing = active && presenter.isPlaying();

        long now = SystemClock.uptimeMillis();
        double t = now / 1000d;
        // Fraction of the remaining gap to close this frame: a 16 ms tick gives 16/120 ≈ 0.13, and
        // a gap of 120 ms or more closes it fully.
        float dt = Math.min(1f, (now - mLast) / 120f);
        mLast = now;
        boolean moving = false;

        for (int i = 0; i < 3; i++) {
            // While playing, the target spans about 0.1 to 1.0 (0.55 ± 0.25 ± 0.2); when paused or
            // inactive it is REST.
            float target = playing
                    ? 0.55f + 0.25f * (float) Math.sin(SPEED[i] * t + PHASE[i])
                    + 0.2f * (float) Math.sin(SPEED[i] * t * 1.7f + PHASE[i] * 0.6f)
                    : REST;
            mLevel[i] += (target - mLevel[i]) * dt;
            // Keeps the fast tick going after a pause until every bar is within 0.005 of its
            // target, so the bars settle instead of freezing mid-height.
            moving |= Math.abs(target - mLevel[i]) > 0.005f;
        }

        // Cancelling first leaves exactly one pending tick; otherwise every draw would add
        // another.
        unscheduleSelf(mTick);
        // Ticks every 16 ms while playing or settling, 300 ms while active but still, and 1000 ms
        // while inactive.
        scheduleSelf(mTick, now
                + (playing || moving ? 16 : active ? 300 : 1000));

        if (!active) {
            return;
        }

        Rect b = getBounds();
        canvas.drawRect(b, mVeil);
        // Sizes scale with the shorter side: size 300 gives radius 51, bars 10.5 wide with centres
        // 22.05 apart, at most 53.55 tall.
        float size = Math.min(b.width(), b.height());
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        float radius = size * 0.17f;
        mEdge.setStrokeWidth(Math.max(1f, size * 0.006f));
        canvas.drawCircle(cx, cy, radius, mGlass);
        canvas.drawCircle(cx, cy, radius, mEdge);

        float barWidth = size * 0.035f;
        float gap = barWidth * 1.1f;
        float maxHeight = radius * 1.05f;
        for (int i = 0; i < 3; i++) {
            float x = cx + (i - 1) * (barWidth + gap);
            // Height never drops below the bar width, so a resting bar is at least a round dot.
            float height = Math.max(barWidth, maxHeight * mLevel[i]);
            mRect.set(x - barWidth / 2, cy - height / 2, x + barWidth / 2, cy + height / 2);
            canvas.drawRoundRect(mRect, barWidth / 2, barWidth / 2, mBar);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
        // Translucent because the veil and glass colours are partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
