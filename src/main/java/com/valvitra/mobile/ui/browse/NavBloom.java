/*
 * Draws a coloured glow behind the selected item of a bottom navigation bar and keeps the items'
 * icon and text tints in step with it. attach installs the drawable as the bar's background and
 * adds a pre-draw listener, so track runs before every frame. Each frame, track resolves the mode,
 * re-tints when needed and finds the selected or headed-to item, then either snaps the glow there
 * or starts glide. glide animates the centre, colour and mSwell fields, and draw reads them.
 * follow and headTo let outside code pin or redirect the glow, and the mode is cached in a static
 * and persisted in shared preferences.
 */
package com.valvitra.mobile.ui.browse;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarItemView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.common.NavLens;
import com.valvitra.mobile.ui.common.NavStyle;
import com.valvitra.mobile.ui.common.ThemeMode;
import com.valvitra.mobile.ui.common.YouTubeMode;

import java.util.ArrayList;

/**
 * A soft light that moves from the old nav item to the new one.
 *
 * <p>It is drawn as {@code BottomNavigationView}'s background and sits behind the
 * item icons, so it reads as a glow resting <em>under</em> the active tab rather than
 * a highlight drawn over it. Four modes are available; outside the off mode it also
 * tints the items to match the glow.
 */
public final class NavBloom extends Drawable {
    /** Length of a glide from one item to another. */
    public static final long JELLY_GLIDE_MS = 280L;
    /**
     * Mode values are what setMode stores and mode returns; in MODE_TABS colorFor picks a colour
     * per item, while ACCENT and WHITE use one colour resource for every item.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_TABS = 1;
    public static final int MODE_ACCENT = 2;
    public static final int MODE_WHITE = 3;
    /**
     * Base glow radius, converted to pixels once in the constructor; draw shrinks it to about 0.91
     * of this at the middle of a glide.
     */
    private static final float RADIUS_DP = 30f;

    /** Alpha of the gradient's evenly spaced stops, as a fraction of the centre's. */
    private static final float[] FALLOFF = {
            1.00f, 0.92f, 0.74f, 0.52f, 0.32f, 0.17f, 0.07f, 0.02f, 0f
    };
    /**
     * Marks that no mode was saved. It differs from -1, which in sMode means preferences have not
     * been read yet, so an unsaved state is cached and not re-read every frame.
     */
    private static final int UNSET = -2;

    private final BottomNavigationView mBar;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mRect = new Rect();
    private final float mRadius;

    /**
     * Non-null while a glide runs; track only snaps the glow when it is null, so a running glide
     * is not overridden.
     */
    private ValueAnimator mAnimator;
    private int mColor;
    private int mItemId;
    /**
     * -1 matches no mode, so the first track always applies tints.
     */
    private int mTintedMode = -1;
    private boolean mTintDirty = true;
    /**
     * NaN until track first places the glow; while it stays NaN draw paints nothing and track
     * snaps instead of gliding.
     */
    private float mCx = Float.NaN;
    private float mCy;
    private float mTabW;
    private float mTabH;

    /**
     * 1 at rest; a glide dips it to 0.65 at its midpoint, which fades and shrinks the glow in draw
     * and raises the spotlight's lift.
     */
    private float mSwell = 1f;

    /**
     * Item id set by headTo, or -1; track aims at it instead of the selection for up to 1500 ms
     * after mHeadingAt.
     */
    private int mHeadingTo = -1;
    private long mHeadingAt;

    /**
     * True while follow pins the glow; track then leaves position and colour alone.
     */
    private boolean mFollowing;

    private NavBloom(BottomNavigationView bar) {
        mBar = bar;
        // For example, at density 3 the radius is 90 px.
        mRadius = RADIUS_DP * bar.getResources().getDisplayMetrics().density;
        mPaint.setDither(true);
    }

    public static void attach(BottomNavigationView bar) {
        NavBloom bloom = new NavBloom(bar);
        bar.setBackground(bloom);

        // A layout change marks the tints stale, so the next pre-draw reapplies them to the item
        // views.
        bar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> bloom.mTintDirty = true);
        // Returning true lets the frame draw after track has updated the glow.
        bar.getViewTreeObserver().addOnPreDrawListener(() -> {
            bloom.track();
            return true;
        });
    }

    private static final String PREFS = "meetube_app";

    private static final String KEY_MODE = "nav_bloom";

    private static int sMode = -1;

    /**
     * A saved choice wins. Without one, nav style 1 gives off and any other non-zero style gives
     * white; otherwise YouTube mode gives off, a light theme gives accent, and anything else gives
     * white. Only the saved value is cached, and the fallback is recomputed on each call, so theme
     * or style changes show at once.
     */
    public static int mode(Context context) {
        if (sMode == -1) {
            sMode = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getInt(KEY_MODE, UNSET);
        }
        // With no saved choice, a nav style other than the default picks the mode.
        int style = NavStyle.style(context);
        if (style != NavStyle.MEETUBE && sMode == UNSET) {
            if (style == NavStyle.GLASSY) {
                return MODE_OFF;
            }
            return MODE_WHITE;
        }
        if (sMode == UNSET) {
            return YouTubeMode.isOn(context) ? MODE_OFF
                    : (ThemeMode.isLight(context) ? MODE_ACCENT : MODE_WHITE);
        }
        return sMode;
    }

    /**
     * Setting sMode to -1 makes the next mode call re-read preferences, where the key is now gone,
     * so the fallback rules apply again.
     */
    public static void resetMode(Context context) {
        sMode = -1;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_MODE).apply();
    }

    /**
     * The cache updates at once, so the next frame's track sees a mode different from mTintedMode
     * and re-tints.
     */
    public static void setMode(Context context, int mode) {
        sMode = mode;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_MODE, mode).apply();
    }

    /**
     * Tints are refreshed before the off check, so switching to off still hands back the bar's own
     * tints. A pinned glow skips positioning only after tinting has run.
     */
    private void track() {
        Context context = mBar.getContext();
        int mode = mode(context);
        if (mode != mTintedMode || mTintDirty) {
            tint(mode);
        }
        if (mode == MODE_OFF) return;

        if (mFollowing) return;

        int itemId = mBar.getSelectedItemId();
        // A headTo target stands in for the selection until the selection catches up or 1500 ms
        // pass, after which it is dropped.
        if (mHeadingTo != -1) {
            if (mHeadingTo == itemId || SystemClock.uptimeMillis() - mHeadingAt > 1500) {
                mHeadingTo = -1;
            } else {
                itemId = mHeadingTo;
            }
        }
        View item = mBar.findViewById(itemId);
        View icon = item == null ? null
                : item.findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view);
        // Bail out until the item exists and its icon has been laid out; the next pre-draw tries
        // again.
        if (icon == null || icon.getWidth() == 0) return;

        // Nav style 2 centres the glow on the whole tab and glides it as jelly.
        boolean accent = NavStyle.style(context) == NavStyle.JELLY;
        icon = accent ? item : icon;
        // The drawing rect is in the child's own coordinates; offsetting brings it into the bar's
        // coordinates, the space this background draws in.
        icon.getDrawingRect(mRect);
        mBar.offsetDescendantRectToMyCoords(icon, mRect);
        float cx = mRect.exactCenterX();
        float cy = mRect.exactCenterY();

        mTabW = item.getWidth();
        mTabH = item.getHeight();

        int color = colorFor(context, mode, itemId);

        // A change of item glides only once a position exists and NavLens allows it. Otherwise the
        // glow snaps, and only when something moved or changed colour, so idle frames do not
        // invalidate.
        if (itemId != mItemId && !Float.isNaN(mCx) && NavLens.enabled(context)) {
            glide(cx, cy, color, accent);
        } else if (mAnimator == null && (cx != mCx || cy != mCy || color != mColor)) {
            mCx = cx;
            mCy = cy;
            mColor = color;
            invalidateSelf();
        }
        // Recorded even when no glide starts, so the next frame does not treat the same item as
        // new.
        mItemId = itemId;
    }

    /**
     * Pins the glow to the finger's position on the bar, or releases it when given
     * {@link Float#NaN}. While pinned nothing else moves it.
     */
    public void follow(float x, int itemId) {
        // On release, -1 matches no item, so the next track sees a change and glides from the
        // finger position to the selected tab.
        if (Float.isNaN(x)) {
            mFollowing = false;
            mItemId = -1;
            return;
        }
        // A running glide would overwrite mCx on its next update, so it is stopped first.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mFollowing = true;
        // Only x follows the finger; y keeps the last tracked centre.
        mCx = x;
        mColor = colorFor(mBar.getContext(), mode(mBar.getContext()), itemId);
        mSwell = 1f;
        invalidateSelf();
    }

    /**
     * Points the glow at the tab a selection is headed for, until the bar's selection
     * reaches it or 1.5 s have passed.
     */
    public static void headTo(BottomNavigationView bar, int itemId) {
        // Does nothing for a bar that attach was not called on.
        if (!(bar.getBackground() instanceof NavBloom)) return;
        NavBloom bloom = (NavBloom) bar.getBackground();
        bloom.mHeadingTo = itemId;
        bloom.mHeadingAt = SystemClock.uptimeMillis();
        // Invalidating triggers a pre-draw, where track picks up the target.
        bar.invalidate();
    }

    /**
     * Cancelling a running glide first means the new one starts from wherever the glow is now.
     */
    private void glide(float x, float y, int color, boolean jelly) {
        if (mAnimator != null) mAnimator.cancel();

        final float fromX = mCx;
        final float fromY = mCy;
        final int fromColor = mColor;
        final ArgbEvaluator argb = new ArgbEvaluator();

        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(JELLY_GLIDE_MS);

        // Jelly eases through jellyGlide itself, so its animator runs linear.
        anim.setInterpolator(jelly ? null : Motion.STANDARD);
        anim.addUpdateListener(a -> {
            float linear = a.getAnimatedFraction();
            // Jelly shapes the raw fraction with jellyGlide; otherwise the animated value already
            // carries Motion.STANDARD easing.
            float t = jelly ? jellyGlide(linear) : (float) a.getAnimatedValue();
            mCx = fromX + (x - fromX) * t;
            mCy = fromY + (y - fromY) * t;
            mColor = (int) argb.evaluate(t, fromColor, color);

            // Swell follows a half sine of the unshaped fraction: 1 at both ends and 0.65 at the
            // midpoint.
            mSwell = 1f - 0.35f * (float) Math.sin(linear * Math.PI);
            // Clearing the reference on the last frame lets track snap again; the jelly end
            // listener does the same.
            if (linear >= 1f) mAnimator = null;
            invalidateSelf();
        });
        // Added after the position listener, so on each frame the smear reads the mCx just
        // computed.
        if (jelly) addJellySmear(anim, Math.abs(x - fromX));
        mAnimator = anim;
        anim.start();
    }

    /**
     * On each frame, tints and blurs every item by how close its centre is to the glow, scaled by
     * an arc that peaks mid-glide.
     */
    private void addJellySmear(ValueAnimator anim, float travel) {
        ArrayList<NavigationBarItemView> items = new ArrayList<>();
        for (int i = 0; i < mBar.getMenu().size(); i++) {
            View v = mBar.findViewById(mBar.getMenu().getItem(i).getItemId());
            if (v instanceof NavigationBarItemView) items.add((NavigationBarItemView) v);
        }
        ColorStateList states = mBar.getItemIconTintList();
        // The resting icon tint, or 0 when the bar has no tint list.
        final int base = states == null ? 0 : states.getDefaultColor();
        final float blur = 3f * mBar.getResources().getDisplayMetrics().density;
        anim.addUpdateListener(a -> {
            // If the nav style leaves 2 mid-glide, cancelling ends the animator, and the end
            // listener clears the blurs and restores the tints.
            if (NavStyle.style(mBar.getContext()) != 2) {
                a.cancel();
                return;
            }
            float f = a.getAnimatedFraction();
            // 4f(1-f) is 0 at the ends and 1 at the middle, weighted by the travel in tab widths
            // and capped at 1. A glide of half a tab peaks at 0.5; one of two tabs peaks at 1.
            float arc = Math.min(1f, 4f * f * (1f - f) * travel / Math.max(1, mTabW));
            for (NavigationBarItemView nb : items) {
                // 1 when the item's centre is under the glow, falling to 0 one item width away.
                float proximity = Math.max(0f, 1f - Math.abs(NavLens.centreInBar(nb, mBar) - mCx)
                        / Math.max(1, nb.getWidth()));
                // At arc 1, an item right under the glow gets only half the glow colour, so the
                // colour thins while the blur peaks.
                ColorStateList tint = ColorStateList.valueOf(ColorUtils.blendARGB(
                        base, mColor, (1f - arc * 0.5f) * proximity));
                nb.setIconTintList(tint);
                nb.setTextColor(tint);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // With 3 dp at density 3, sigma peaks at 9 px; below 0.5 the effect is removed
                    // rather than keeping a near-invisible blur.
                    float sigma = blur * proximity * arc;
                    nb.setRenderEffect(sigma < 0.5f ? null
                            : RenderEffect.createBlurEffect(sigma, sigma, Shader.TileMode.CLAMP));
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    for (NavigationBarItemView nb : items) nb.setRenderEffect(null);
                }
                mAnimator = null;
                mSwell = 1f;
                // Replaces the smear's flat tints with the mode's checked-state lists.
                tint(mode(mBar.getContext()));
            }
        });
    }

    /**
     * Gives every item a list with the mode colour when checked and the bar's resting tint
     * otherwise, and uses it for both icon and text.
     */
    private void tint(int mode) {
        mTintedMode = mode;
        mTintDirty = false;
        ColorStateList states = mBar.getItemIconTintList();
        int rest = states == null ? 0 : states.getDefaultColor();
        for (int i = 0; i < mBar.getMenu().size(); i++) {
            View v = mBar.findViewById(mBar.getMenu().getItem(i).getItemId());
            if (!(v instanceof NavigationBarItemView)) continue;
            NavigationBarItemView item = (NavigationBarItemView) v;
            // Off hands back the bar's own tints, so leaving a mode unpaints the items.
            item.setIconTintList(mode == MODE_OFF ? states
                    : new ColorStateList(
                            new int[][]{{android.R.attr.state_checked}, {}},
                            new int[]{colorFor(mBar.getContext(), mode, item.getId()), rest}));
            item.setTextColor(mode == MODE_OFF ? mBar.getItemTextColor()
                    : new ColorStateList(
                            new int[][]{{android.R.attr.state_checked}, {}},
                            new int[]{colorFor(mBar.getContext(), mode, item.getId()), rest}));
        }
        invalidateSelf();
    }

    /**
     * Returns 0 in off mode, else the colour the glow uses for that item.
     */
    public static int colorOf(Context context, int itemId) {
        int mode = mode(context);
        return mode == MODE_OFF ? 0 : colorFor(context, mode, itemId);
    }

    /**
     * Accent and white use one colour for every item; tabs mode picks by item id, and any id not
     * listed falls to the default colour.
     */
    private static int colorFor(Context context, int mode, int itemId) {
        if (mode == MODE_ACCENT) return ContextCompat.getColor(context, R.color.mobile_color_primary);
        if (mode == MODE_WHITE) return ContextCompat.getColor(context, R.color.meetube_nav_bloom_plain);
        if (itemId == 2000000) return 0xFFBF5AF2;
        if (itemId == 2000001) return 0xFF40C8E0;
        // Per-section colours for the remaining items.
        switch (itemId - 1000000) {
            case 0: return ContextCompat.getColor(context, R.color.mobile_color_primary);
            case 15: return 0xFFFF375F;
            case 200: return 0xFF30D158;
            case 3: return 0xFFFF9F0A;
            case 4: return 0xFF0A84FF;
            default: return 0xFF5E5CE6;
        }
    }

    @Override public void draw(Canvas canvas) {
        // Nothing is drawn until track has placed the glow.
        if (Float.isNaN(mCx)) return;
        if (mode(mBar.getContext()) == MODE_OFF) return;

        // Style 2 draws the tab-wide spotlight. Its lift is 0 at rest and 1 at mid-glide, the
        // inverse of mSwell's dip.
        if (NavStyle.style(mBar.getContext()) == 2 && mTabW > 0) {
            drawSpotlight(canvas, mPaint, mCx, mCy, mTabW, mTabH, (1f - mSwell) / 0.35f, mColor);
            return;
        }

        // At rest the radius is full and the head alpha is 140. At mid-glide (swell 0.65) the
        // radius is 0.9125 of full and the head alpha is 91.
        float radius = mRadius * (0.75f + 0.25f * mSwell);
        int headA = Math.round(140f * mSwell);
        int rgb = mColor & 0x00FFFFFF;
        int[] colors = new int[FALLOFF.length];
        for (int i = 0; i < colors.length; i++) {
            // Each stop keeps the colour and takes the head alpha times its falloff; for example,
            // 140 times 0.74 rounds to 104.
            colors[i] = (Math.round(headA * FALLOFF[i]) << 24) | rgb;
        }
        // Null positions space the nine stops evenly from centre to rim.
        mPaint.setShader(new RadialGradient(mCx, mCy, radius, colors, null, Shader.TileMode.CLAMP));

        canvas.save();
        // Squashing by 0.8 about the centre turns the circle into a flatter ellipse.
        canvas.scale(1f, 0.80f, mCx, mCy);
        canvas.drawCircle(mCx, mCy, radius, mPaint);
        canvas.restore();
    }

    /**
     * Smoothstep: it is 0 and 1 at the ends with zero slope there; for example, 0.25 maps to
     * 0.15625 and 0.5 to 0.5.
     */
    public static float jellyGlide(float t) {
        return t * t * (3f - 2f * t);
    }

    public static void drawSpotlight(Canvas canvas, Paint paint, float cx, float cy,
            float tabW, float tabH, float liftAmount, int deskColor) {
        // Nothing is drawn for an item not yet measured.
        if (tabW <= 0 || tabH <= 0) return;

        float desk = 0.46f * tabH;

        float emphasis = liftAmount;
        float satellites = 0.15f * emphasis;

        // Example: a 100 by 80 tab at rest gives radius 65 and desk 36.8.
        float radius = tabW * 0.65f * (1f + satellites);
        int rgb = deskColor & 0x00FFFFFF;
        // A hot centre that falls off slowly toward the rim.
        int[] colors = new int[]{
                (56 << 24) | rgb,
                (49 << 24) | rgb,
                (26 << 24) | rgb,
                (7 << 24) | rgb,
                rgb
        };
        // The paint is shared with draw. Its alpha is forced to 255 so the gradient's own alphas
        // rule, then restored, and the shader is cleared afterwards.
        int restored = paint.getAlpha();
        paint.setAlpha(255);
        paint.setShader(new RadialGradient(cx, cy, radius, colors, null, Shader.TileMode.CLAMP));
        canvas.save();
        // Scales y so the ellipse's vertical half-height is desk times (1 - satellites). For that
        // tab this is 36.8 at rest and 31.28 at full lift, while the radius grows to 74.75.
        canvas.scale(1f, desk * (1f - satellites) / radius, cx, cy);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.restore();
        paint.setShader(null);
        paint.setAlpha(restored);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
