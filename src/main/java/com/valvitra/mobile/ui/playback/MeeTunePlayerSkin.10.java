/*
 * Draws the player skin's custom visuals: a cover picture whose lower part fades to transparent
 * and whose edges can also be feathered, a frame whose children fade out at top and bottom, and
 * five animated level bars. It also declares the interface the skin uses to read and drive the
 * player screen. Both fade views draw into an offscreen layer and then paint a DST_IN gradient
 * over it, so the gradient's alpha scales the pixels already drawn. Mask shaders depend on the
 * view size and are rebuilt in onSizeChanged, so drawing reuses them. EqBars keeps its own
 * animation going by re-invalidating from onDraw until its motion settles.
 */
package com.valvitra.mobile.ui.playback;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import java.util.List;

public final class MeeTunePlayerSkin {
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
            float t = SystemClock.uptimeMillis() / 1000f;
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

    /** What the skin needs from the player screen. */
    interface Controls {
        /**
         * The views above call none of these methods.
         */
        Format audioFormat();

        void cast();

        void comments();

        long duration();

        boolean hasComments();

        void like();

        boolean liked();

        boolean live();

        void minimize();

        void more();

        void next();

        void play(Video video);

        void playPause();

        ExoPlayer player();

        boolean playing();

        long position();

        void previous();

        List<Video> related();

        void seek(long position);

        void videoBack();
    }
}
