/*
 * The mini player of the music screen: a glass pill at the foot of MeeTuneActivity with the
 * song's cover, title and artist and a play button inside a progress ring. sync() reads the
 * loaded song and player from MiniPlayerBridge and shows the pill only while a song is loaded;
 * a 250 ms tick moves the ring while the pill is attached. After each layout the pill hands the
 * screen rects of its cover and text to MeeTune.setPill, so the player can fly its cover and
 * title into them; fly() is the pill's side of that morph. ProgressRing is the ring drawable,
 * shared with MeeTubeSongPill. State is per view; the only shared state is MeeTune's pill slot.
 */
package com.valvitra.mobile.ui.meetune;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.GlassDrawable;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;

import java.util.Objects;

/** MeeTune's mini player pill. */
public final class MeeTuneMiniPill extends LinearLayout {
    private final float mDp;
    private final ImageView mArt;
    private final TextView mTitle;
    private final TextView mArtist;
    private final ImageView mPlay;
    private final ProgressRing mRing;
    private final Rect mArtRect = new Rect();
    private final Rect mTextRect = new Rect();
    private final int[] mAt = new int[2];
    private Video mVideo;
    private String mArtUrl;
    /** The morph reached the pill; it pops once per landing. */
    private boolean mLanded;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            ExoPlayer player = MiniPlayerBridge.getPlayer();
            if (player != null && getVisibility() == VISIBLE) {
                long duration = player.getDuration();
                mRing.setLevel(duration > 0 ? (float) player.getCurrentPosition() / duration : 0f,
                        player.isPlaying());
                mPlay.setImageResource(player.getPlayWhenReady() ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
            }
            postDelayed(this, 250);
        }
    };

    public MeeTuneMiniPill(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDp = context.getResources().getDisplayMetrics().density;
        int ink = GlassDrawable.pageInk(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(6), dp(6), dp(6), dp(6));
        setElevation(dp(8));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() / 2f);
            }
        });
        GlassDrawable.applyPage(this, null, 0);

        mArt = new ImageView(context);
        mArt.setId(R.id.meetune_art);
        mArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mArt.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        mArt.setClipToOutline(true);
        addView(mArt, new LayoutParams(dp(44), dp(44)));

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        text.setPadding(dp(12), 0, dp(8), 0);
        mTitle = line(context, 14, ink);
        mArtist = line(context, 12, ink & 0xB3FFFFFF);
        text.addView(mTitle);
        text.addView(mArtist);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mRing = new ProgressRing((int) mDp, ink);
        mPlay = new ImageView(context);
        mPlay.setBackground(mRing);
        mPlay.setPadding(dp(13), dp(13), dp(13), dp(13));
        mPlay.setColorFilter(ink);
        mPlay.setContentDescription(context.getString(R.string.meetune_play_pause));
        mPlay.setOnClickListener(view -> {
            ExoPlayer player = MiniPlayerBridge.getPlayer();
            if (player == null) return;
            Haptics.click(view);
            mRing.pulse(!player.getPlayWhenReady());
            player.setPlayWhenReady(!player.getPlayWhenReady());
        });
        addView(mPlay, new LayoutParams(dp(48), dp(48)));

        // A tap on the pill brings the player back for the loaded song.
        setOnClickListener(view -> {
            if (mVideo == null) return;
            Haptics.click(view);
            PlaybackPresenter.instance(getContext()).openVideo(mVideo);
        });
        setVisibility(GONE);
    }

    private TextView line(Context context, int sp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /** Shows the loaded song, or hides the pill when no song is loaded. */
    public void sync() {
        Video video = MiniPlayerBridge.getVideo();
        boolean song = video != null && MiniPlayerBridge.getPlayer() != null && MeeTune.isMusic(video);
        setVisibility(song ? VISIBLE : GONE);
        if (!song) {
            mVideo = null;
            MeeTune.setPill(null, null, null);
            return;
        }
        setAlpha(1f);
        show(video);
        // One tick chain only: the pending tick is dropped before this one reposts itself.
        removeCallbacks(mTick);
        mTick.run();
    }

    private void show(Video video) {
        mVideo = video;
        MusicApi.Item item = MeeTune.item(video);
        mTitle.setText(item.title);
        mArtist.setText(item.artist != null ? item.artist : MeeTune.artist(item.subtitle));
        String art = MeeTune.art(video);
        if (!Objects.equals(art, mArtUrl)) {
            mArtUrl = art;
            Glide.with(mArt).load(art).into(mArt);
        }
    }

    /**
     * The pill's side of the player's morph: it fades in over the last fifth of the drag when the
     * cover flies to it ({@code settle}), else along the whole drag, and pops once it has landed
     * from a fling down.
     */
    public void fly(float progress, Video video, boolean flingDown, boolean settle) {
        if (video != null && video != mVideo) {
            show(video);
        }
        setVisibility(VISIBLE);
        float alpha = settle ? MeeTune.handoff(progress) : Math.max(0f, Math.min(1f, progress));
        setAlpha(alpha);
        if (progress >= 1f && flingDown && !mLanded) {
            Motion.pop(this);
        }
        mLanded = progress >= 1f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(mTick);
        post(mTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        MeeTune.setPill(null, null, null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getVisibility() != VISIBLE || getWidth() == 0) return;
        screen(mArt, mArtRect);
        screen((View) mTitle.getParent(), mTextRect);
        MeeTune.setPill(this, mArtRect, mTextRect);
    }

    private void screen(View view, Rect out) {
        view.getLocationOnScreen(mAt);
        out.set(mAt[0], mAt[1], mAt[0] + view.getWidth(), mAt[1] + view.getHeight());
    }

    private int dp(int value) {
        return Math.round(value * mDp);
    }

    /**
     * A progress ring around a round button: a faint track in the ink, the played part in the
     * song's colour (the ink when the colour is 0), fainter while paused, and a short expanding
     * pulse when play or pause is tapped. {@code dp} is the screen's pixels per dp.
     */
    public static final class ProgressRing extends Drawable {
        private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mArc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mOval = new RectF();
        private final int mInk;
        private final float mStroke;
        private int mColor;
        private float mLevel;
        private boolean mPlaying;
        private float mPulse = 1f;

        public ProgressRing(int dp, int ink) {
            mInk = ink;
            mStroke = 2.5f * Math.max(1, dp);
            for (Paint paint : new Paint[]{mTrack, mArc, mGlow}) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(mStroke);
                paint.setStrokeCap(Paint.Cap.ROUND);
            }
            mTrack.setColor(ink & 0x00FFFFFF | 0x33000000);
        }

        /** The played part's colour; 0 goes back to the ink. */
        public void setColor(int color) {
            mColor = color;
            invalidateSelf();
        }

        /** Progress from 0 to 1, and whether the song plays (a paused ring is fainter). */
        public void setLevel(float level, boolean playing) {
            float clamped = Math.max(0f, Math.min(1f, level));
            if (clamped != mLevel || playing != mPlaying) {
                mLevel = clamped;
                mPlaying = playing;
                invalidateSelf();
            }
        }

        /** A ring that grows out and fades, brighter when playback is about to start. */
        public void pulse(boolean playing) {
            mGlow.setColor(mColor != 0 ? mColor : mInk);
            mGlow.setAlpha(playing ? 200 : 120);
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f).setDuration(420);
            anim.setInterpolator(Motion.STANDARD_DECELERATE);
            anim.addUpdateListener(a -> {
                mPulse = (float) a.getAnimatedValue();
                invalidateSelf();
            });
            anim.start();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 2f - mStroke;
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawOval(mOval, mTrack);
            int color = mColor != 0 ? mColor : mInk;
            mArc.setColor(mPlaying ? color : color & 0x00FFFFFF | 0x99000000);
            canvas.drawArc(mOval, -90f, 360f * mLevel, false, mArc);
            if (mPulse < 1f) {
                int alpha = mGlow.getAlpha();
                float grow = radius + mStroke * 2f * mPulse;
                mGlow.setAlpha(Math.round(alpha * (1f - mPulse)));
                canvas.drawCircle(cx, cy, grow, mGlow);
                mGlow.setAlpha(alpha);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            mArc.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            mArc.setColorFilter(filter);
            mTrack.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
