/*
 * Reads and writes the bottom nav's look settings in the "meetube_app" preferences and pushes them
 * onto views. Getters clamp whatever is stored into each slider's range, while setters store the
 * raw value, so an out-of-range write is only corrected on read. Transparency and blur are keyed
 * by the style being shown, the lens sliders by the style picked, and size and spacing are global.
 * apply, applyGlass and applyBubble snapshot a view's layout values into a tag on first use and
 * derive every later pass from that snapshot. Preview redraws a mockup bar from the same getters
 * and animates a lens between tabs on tap.
 */
package com.valvitra.mobile.ui.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.browse.NavBloom;
import com.valvitra.mobile.ui.browse.NavTabs;

/**
 * The bottom nav's look: a style ({@code meetube}, {@code glassy}, {@code jelly}), a size, the
 * side spacing, transparency, blur and the lens sliders, all kept in the app's preferences.
 * {@link #apply} writes them onto the glass bar and the nav inside it.
 *
 * YouTube mode forces the {@code meetube} style in {@link #style} without touching the saved
 * choice.
 */
public final class NavStyle {
    /**
     * Style ids are stored as ints under KEY_STYLE and appended as key suffixes, so changing these
     * values would detach settings already saved per style.
     */
    public static final int MEETUBE = 0;
    public static final int GLASSY = 1;
    public static final int JELLY = 2;

    /** The nav's size as a percent (80 = compact, 100 = default, 125 = chunky). */
    public static final int SIZE_MIN = 80;
    public static final int SIZE_MAX = 125;
    /**
     * Also the one size at which apply lets the nav wrap its content instead of fixing its height.
     */
    private static final int SIZE_DEFAULT = 100;

    /** Side margins in dp (0 = edge-to-edge, 40 = big floating margins). */
    public static final int SPACING_MAX = 40;
    /**
     * Read back when no spacing was saved; apply turns it into pixels, e.g. 16dp at density 2.75
     * rounds to 44px.
     */
    private static final int SPACING_DEFAULT = 16;

    /**
     * Style, size and spacing use these keys as they are; transparency and blur append "_" and a
     * style id, e.g. "nav_blur_1" for GLASSY.
     */
    private static final String KEY_STYLE = "nav_style";
    private static final String KEY_SIZE = "nav_size";
    private static final String KEY_SPACING = "nav_spacing";
    /** How see-through the nav is, 0..CLEAR_MAX — absent = the style's own tint alpha */
    public static final int CLEAR_MAX = 100;
    /**
     * Only the suffixed form nav_clear_<style> is read, and whether that key exists decides if
     * tint() keeps the style's own alpha or uses the slider.
     */
    private static final String KEY_CLEAR = "nav_clear";
    /** How much the glass behind the nav is blurred, 0 (off) .. BLUR_MAX */
    public static final int BLUR_MAX = 24;
    /**
     * Default blur for every style except GLASSY, which falls back to GLASSY_BLUR.
     */
    private static final int BLUR_DEFAULT = 8;
    /** Glassy's default blur */
    private static final int GLASSY_BLUR = 3;
    private static final String KEY_BLUR = "nav_blur";
    /**
     * The glass lens' size slider, in percent, saved per picked style (absent = the default).
     */
    public static final int LENS_SIZE_MIN = 90;
    public static final int LENS_SIZE_MAX = 115;
    private static final int LENS_SIZE_DEFAULT = 100;
    /**
     * Stored as nav_lens_size_<picked style>; Preview divides the value by 100 to scale how far
     * its lens grows.
     */
    private static final String KEY_LENS_SIZE = "nav_lens_size";

    /** The glass lens' zoom, in percent, saved per picked style. */
    public static final int LENS_ZOOM_MIN = 100;
    public static final int LENS_ZOOM_MAX = 122;
    /**
     * A missing key reads 112, and lensZoom() clamps stored values into 100..122.
     */
    private static final int LENS_ZOOM_DEFAULT = 112;
    private static final String KEY_LENS_ZOOM = "nav_lens_zoom";

    /** How much the lens refracts what's under it, 0 (off) .. LENS_REFRACTION_MAX. */
    public static final int LENS_REFRACTION_MAX = 24;
    private static final int LENS_REFRACTION_DEFAULT = 16;
    private static final String KEY_LENS_REFRACTION = "nav_lens_refraction";

    /**
     * How much white frost the lens wears while pressed (0..LENS_FROST_MAX, faded in and out
     * with the lens' motion).
     */
    public static final int LENS_FROST_MAX = 16;
    private static final int LENS_FROST_DEFAULT = 6;
    private static final String KEY_LENS_FROST = "nav_lens_frost";

    /**
     * The lens sliders are saved per picked style (so they follow the chosen look even in
     * YouTube mode) and clamped to their range.
     */
    private static int lensValue(Context context, String key, int min, int max, int default_) {
        // Example: with GLASSY picked, lensFrost reads nav_lens_frost_1; a stored 40 clamps to 16
        // and a missing key gives 6.
        return Math.max(min, Math.min(max, prefs(context).getInt(key + "_" + pickedStyle(context), default_)));
    }

    private static void setLensValue(Context context, String key, int value) {
        // Keys on pickedStyle, matching lensValue, so a value written in YouTube mode lands on the
        // chosen style rather than MEETUBE; the value is stored unclamped.
        prefs(context).edit().putInt(key + "_" + pickedStyle(context), value).apply();
    }

    /** Nav height, icon size and bar padding in dp at 100% size. */
    private static final float NAV_DP = 56f;
    /**
     * apply multiplies these by density and size/100, e.g. at density 3 and size 80: nav
     * round(134.4)=134px, icon round(57.6)=58px, padding round(14.4)=14px.
     */
    private static final float ICON_DP = 24f;
    private static final float PAD_DP = 6f;
    /**
     * One preferences file holds every key here, and reset() also removes tab_switch_motion from
     * it.
     */
    private static final String PREFS = "meetube_app";

    /**
     * Static helpers only; no instances.
     */
    private NavStyle() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The style the nav IS showing. YouTube mode forces the plain bar; the pick itself is
     * untouched, so flipping YouTube mode back off restores it.
     */
    public static int style(Context context) {
        // Example: a saved GLASSY pick returns MEETUBE while YouTubeMode.isOn is true and GLASSY
        // again once it is off, because nothing here rewrites the stored value.
        return YouTubeMode.isOn(context) ? MEETUBE : prefs(context).getInt(KEY_STYLE, MEETUBE);
    }

    /** The style PICKED, ignoring YouTube mode — for the settings UI, which tracks what you chose. */
    public static int pickedStyle(Context context) {
        return prefs(context).getInt(KEY_STYLE, MEETUBE);
    }

    /**
     * Resets every nav setting — style, size, spacing, transparency, blur, the tab switch motion
     * and every style's lens sliders — along with the NavBloom, NavTabs and NavHider state.
     */
    public static void reset(Context context) {
        // All removals go into one editor and a single apply(), so this file's keys are committed
        // as one batch.
        SharedPreferences.Editor editor = prefs(context).edit()
                .remove(KEY_STYLE).remove(KEY_SIZE).remove(KEY_SPACING)
                .remove(KEY_CLEAR).remove(KEY_BLUR)
                .remove("tab_switch_motion");
        // Transparency, blur and lens values live under per-style keys, so each style id is
        // cleared in turn; lens zoom is written as 100 rather than removed, so after a reset
        // lensZoom() reads 100 for every style, not 112.
        for (int style : new int[]{MEETUBE, GLASSY, JELLY}) {
            editor.remove(KEY_CLEAR + "_" + style)
                    .remove(KEY_BLUR + "_" + style)
                    .remove(KEY_LENS_SIZE + "_" + style)
                    .remove(KEY_LENS_REFRACTION + "_" + style)
                    .remove(KEY_LENS_FROST + "_" + style)
                    .putInt(KEY_LENS_ZOOM + "_" + style, LENS_ZOOM_MIN);
        }
        editor.apply();
        // The bloom mode, the tab look and the hider's fixed state are reset by their own classes
        // after this file's keys are queued.
        NavBloom.resetMode(context);
        NavTabs.resetNavLook(context);
        NavHider.setFixed(context, false, false);
    }

    public static void setStyle(Context context, int style) {
        // Stored as is; it also redirects the lens getters and setters to this style's keys, since
        // they suffix with pickedStyle.
        prefs(context).edit().putInt(KEY_STYLE, style).apply();
    }

    /** The Buttons size slider's value, in percent (80..125), default 100. */
    public static int size(Context context) {
        // A missing key reads 100; stored values outside 80..125 are pulled to the nearest end,
        // e.g. 200 reads 125.
        return Math.max(SIZE_MIN, Math.min(SIZE_MAX, prefs(context).getInt(KEY_SIZE, SIZE_DEFAULT)));
    }

    public static void setSize(Context context, int size) {
        // Not clamped here; size() corrects the value on every read.
        prefs(context).edit().putInt(KEY_SIZE, size).apply();
    }

    /** The Buttons spacing slider's value, in dp (0..SPACING_MAX), default 16. */
    public static int spacing(Context context) {
        // A negative stored spacing reads 0, i.e. edge to edge.
        return Math.max(0, Math.min(SPACING_MAX, prefs(context).getInt(KEY_SPACING, SPACING_DEFAULT)));
    }

    public static void setSpacing(Context context, int spacing) {
        prefs(context).edit().putInt(KEY_SPACING, spacing).apply();
    }

    /**
     * How see-through the nav is (0..CLEAR_MAX), defaulting to the current style's own tint
     * alpha.
     */
    public static int clear(Context context) {
        // Uses the showing style, so in YouTube mode this reports MEETUBE's transparency.
        return clear(context, style(context));
    }

    /**
     * The saved clarity for a specific style; without a saved value it is derived from that
     * style's tint alpha.
     */
    private static int clear(Context context, int style) {
        String key = KEY_CLEAR + "_" + style;
        if (prefs(context).contains(key)) {
            // A saved value wins and is clamped to 0..100.
            return Math.max(0, Math.min(CLEAR_MAX, prefs(context).getInt(key, 0)));
        }
        // MEETUBE's alpha comes from the meetube_glass_tint color resource, since styleTint passes
        // the base tint through for it.
        int alpha = Color.alpha(styleTint(context, style, ContextCompat.getColor(context, R.color.meetube_glass_tint)));
        // Converts alpha to clarity: GLASSY's 0x66 alpha is 102, 102*100/255=40, so clarity 60;
        // JELLY's 0xB8 (184) gives 72, so clarity 28.
        return CLEAR_MAX - Math.round(alpha * CLEAR_MAX / 255f);
    }

    public static void setClear(Context context, int clear) {
        // Keyed by the showing style, unlike the lens setters, so in YouTube mode the slider
        // writes MEETUBE's key; the value is clamped only when read.
        prefs(context).edit().putInt(KEY_CLEAR + "_" + style(context), clear).apply();
    }

    /** How much the glass behind the nav is blurred — per style (Glassy defaults lower). */
    public static int blur(Context context) {
        int style = style(context);
        int default_ = style == GLASSY ? GLASSY_BLUR : BLUR_DEFAULT;
        // Example: GLASSY with no saved value blurs 3 and the other styles 8; a stored 30 reads
        // 24.
        return Math.max(0, Math.min(BLUR_MAX, prefs(context).getInt(KEY_BLUR + "_" + style, default_)));
    }

    public static void setBlur(Context context, int blur) {
        // Same showing-style keying as setClear.
        prefs(context).edit().putInt(KEY_BLUR + "_" + style(context), blur).apply();
    }

    /** The glass lens' size slider — how far the lit circle grows past the tab slot on press. */
    public static int lensSize(Context context) {
        // Returned in percent, 90..115, with 100 for a missing key.
        return lensValue(context, KEY_LENS_SIZE, LENS_SIZE_MIN, LENS_SIZE_MAX, LENS_SIZE_DEFAULT);
    }

    public static void setLensSize(Context context, int size) {
        setLensValue(context, KEY_LENS_SIZE, size);
    }

    public static int lensZoom(Context context) {
        // Range 100..122, and 112 when the key is missing.
        return lensValue(context, KEY_LENS_ZOOM, LENS_ZOOM_MIN, LENS_ZOOM_MAX, LENS_ZOOM_DEFAULT);
    }

    public static void setLensZoom(Context context, int zoom) {
        setLensValue(context, KEY_LENS_ZOOM, zoom);
    }

    public static int lensRefraction(Context context) {
        return lensValue(context, KEY_LENS_REFRACTION, 0, LENS_REFRACTION_MAX, LENS_REFRACTION_DEFAULT);
    }

    public static void setLensRefraction(Context context, int refraction) {
        setLensValue(context, KEY_LENS_REFRACTION, refraction);
    }

    public static int lensFrost(Context context) {
        // Preview turns frost into an alpha of frost*255/100, e.g. the default 6 gives about 15 of
        // 255 at full motion.
        return lensValue(context, KEY_LENS_FROST, 0, LENS_FROST_MAX, LENS_FROST_DEFAULT);
    }

    public static void setLensFrost(Context context, int frost) {
        setLensValue(context, KEY_LENS_FROST, frost);
    }

    /** The style's tint, with the saved transparency as its alpha if one was ever saved. */
    static int tint(Context context, int style, int baseTint) {
        // Starts from the style's tint, so a saved transparency replaces only the alpha byte and
        // keeps the style's RGB.
        int tint = styleTint(context, style, baseTint);
        String key = KEY_CLEAR + "_" + style;
        // Without a saved transparency the built-in alpha stays, which is exactly what clear()
        // reports in that case, so the slider starts where the look already is.
        if (!prefs(context).contains(key)) {
            return tint;
        }
        // Masks off the alpha and inserts the slider's: clarity 60 gives round(40*255/100)=102,
        // i.e. 0x66, the same alpha GLASSY has by default.
        return (tint & 0x00FFFFFF) | (Math.round((CLEAR_MAX - clear(context, style)) * 255f / CLEAR_MAX) << 24);
    }

    /** The style's glass tint before the persisted transparency alpha is overlaid. */
    private static int styleTint(Context context, int style, int baseTint) {
        // Jelly and Glassy have fixed light and dark tints picked by ThemeMode; the high byte is
        // their default alpha, 0xB8 for Jelly and 0x66 for Glassy.
        switch (style) {
            case JELLY:
                return ThemeMode.isLight(context) ? 0xB8F4F4F6 : 0xB81C1C1E;
            case GLASSY:
                return ThemeMode.isLight(context) ? 0x66FAFAFA : 0x66121212;
            default:
                return baseTint; // meetube: the layout's glass-bar tint, untouched
        }
    }

    /**
     * Applies the active style, size and spacing to the glass bar and the nav inside it. The
     * layout's original values are kept in a tag on the first pass and restored for styles that
     * don't override them. Layout params only change when the size or spacing actually changed.
     */
    public static void apply(GlassView glass, BottomNavigationView nav) {
        Context context = glass.getContext();
        // In YouTube mode neither view is changed, size and spacing included, so they keep
        // whatever the layout or an earlier pass left.
        if (YouTubeMode.isOn(context)) {
            return; // forced plain — see style()
        }
        Base base;
        // The snapshot lives in a view tag, so it is taken once per view and later passes restore
        // from it rather than from values already styled.
        Object stored = glass.getTag(R.id.mobile_nav_style_base);
        if (stored instanceof Base) {
            base = (Base) stored;
        } else {
            /** First pass: snapshot the layout's own values. */
            base = new Base();
            base.tint = glass.getTint();
            base.pill = nav.getItemBackground();
            base.icons = nav.getItemIconTintList();
            base.text = nav.getItemTextColor();
            // Only the left and right margins are kept; the spacing slider later overwrites both.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) glass.getLayoutParams();
            base.left = params.leftMargin;
            base.right = params.rightMargin;
            glass.setTag(R.id.mobile_nav_style_base, base);
        }

        int style = style(context);
        float density = context.getResources().getDisplayMetrics().density;
        int size = size(context);
        // Size as a multiplier, e.g. 125 becomes 1.25.
        float scale = size / 100f;

        glass.setTint(tint(context, style, base.tint));
        // A zero blur slider still sends 0.5 to setBlur.
        glass.setBlur(Math.max(0.5f, blur(context)));
        // MEETUBE passes NaN as the shape value and the other styles a 999dp radius; the flag is
        // false only for JELLY.
        glass.setShape(style == MEETUBE ? Float.NaN : 999f * density, style != JELLY);
        // Only GLASSY drops the rim.
        glass.setRim(style != GLASSY);

        // JELLY clears the item background, GLASSY builds a fresh pill on every pass, and MEETUBE
        // restores the layout's own background from the snapshot.
        nav.setItemBackground(style == JELLY ? null
                : style == GLASSY ? glassPill(context, density)
                : base.pill);
        // GLASSY forces one solid color for icons and labels, black in light theme and white in
        // dark; null means restore the snapshot's lists.
        ColorStateList glassColor = style == GLASSY
                ? ColorStateList.valueOf(ThemeMode.isLight(context) ? 0xFF000000 : 0xFFFFFFFF)
                : null;
        nav.setItemIconTintList(glassColor != null ? glassColor : base.icons);
        nav.setItemTextColor(glassColor != null ? glassColor : base.text);
        // Child clipping is on only for MEETUBE, so with the other styles children may draw past
        // the bar's bounds.
        glass.setClipChildren(style == MEETUBE);

        /** Size: padding and icon size scale with it; at 100% the nav wraps its content. */
        int pad = Math.round(PAD_DP * density * scale);
        // At density 3 and size 80 every side gets round(6*3*0.8)=14px.
        glass.setPadding(pad, pad, pad, pad);
        nav.setItemIconSize(Math.round(ICON_DP * density * scale));

        ViewGroup.LayoutParams navParams = nav.getLayoutParams();
        // At 100% the nav sizes itself; any other size fixes the height, e.g. size 125 at density
        // 2 gives round(56*2*1.25)=140px.
        int navHeight = size == SIZE_DEFAULT ? ViewGroup.LayoutParams.WRAP_CONTENT
                : Math.round(NAV_DP * density * scale);
        ViewGroup.MarginLayoutParams barParams = (ViewGroup.MarginLayoutParams) glass.getLayoutParams();
        // Spacing converted from dp to px for both side margins, e.g. 16dp at density 3 is 48px.
        int margin = Math.round(spacing(context) * density);
        /** The nav and its menu view never shrink below the scaled nav height. */
        int targetHeight = Math.round(NAV_DP * density * scale);
        // Set on every pass, even at 100% where the height wraps, so the wrapped nav never ends
        // below the scaled height.
        nav.setMinimumHeight(targetHeight);
        // Only the nav's first child gets the minimum height; a null child is skipped.
        android.view.View center = nav.getChildAt(0);
        if (center != null) {
            center.setMinimumHeight(targetHeight);
        }
        // setLayoutParams requests a new layout, so both views are updated only when the height or
        // either margin differs, and a repeat apply with unchanged settings skips it; when
        // anything differs, both views are updated together.
        if (navParams.height != navHeight
                || barParams.leftMargin != margin
                || barParams.rightMargin != margin) {
            navParams.height = navHeight;
            nav.setLayoutParams(navParams);
            barParams.leftMargin = margin;
            barParams.rightMargin = margin;
            glass.setLayoutParams(barParams);
        }
    }

    /** Glassy pill: a see-through rounded fill with a light border, shown on the checked item. */
    private static Drawable glassPill(Context context, float density) {
        // A 999dp corner radius makes the fill a full pill at any item height.
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(999f * density);
        boolean light = ThemeMode.isLight(context);
        fill.setColor(light ? 0x1F000000 : 0x1FFFFFFF); // ~12% glass fill
        // The stroke is 1dp rounded to pixels, never under 1px, e.g. density 2.75 gives 3px.
        fill.setStroke(Math.max(1, Math.round(density)), light ? 0x33000000 : 0x59FFFFFF);
        // The 4dp inset keeps the pill off the item's top and bottom edges.
        int inset = Math.round(4 * density);
        StateListDrawable pill = new StateListDrawable();
        /** The checked item's pill, inset top and bottom. */
        pill.addState(new int[]{android.R.attr.state_checked}, new InsetDrawable(fill,
                0, inset, 0, inset));
        // StateListDrawable uses the first matching state set, and the empty set matches anything,
        // so this entry must stay after the checked one.
        pill.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT)); // no flat block fallback
        return pill;
    }

    /** Styles a standalone glass overlay like the bar. */
    public static void applyGlass(GlassView glass) {
        // Entry point for overlays that need no resizing; the snapshot styleGlass returns is
        // dropped.
        styleGlass(glass);
    }

    /**
     * The glass-family overlay style: tint with the transparency slider, blur slider (floored
     * at 0.5), shape and rim by style. Returns the overlay's saved layout values.
     */
    private static Base styleGlass(GlassView glass) {
        Context context = glass.getContext();
        Base base;
        // Shares the tag id with apply; an overlay's snapshot also records its layout width for
        // applyBubble.
        Object stored = glass.getTag(R.id.mobile_nav_style_base);
        if (stored instanceof Base) {
            base = (Base) stored;
        } else {
            base = new Base();
            base.tint = glass.getTint();
            // The width is read before any resize, so applyBubble always scales from the layout
            // size instead of compounding its own changes.
            base.side = glass.getLayoutParams().width;
            glass.setTag(R.id.mobile_nav_style_base, base);
        }
        int style = style(context);
        glass.setTint(tint(context, style, base.tint));
        glass.setBlur(Math.max(0.5f, blur(context)));
        // Unlike apply, overlays always pass NaN as the shape value, whatever the style.
        glass.setShape(Float.NaN, style != JELLY);
        glass.setRim(style != GLASSY); // Glassy goes without the rim
        return base;
    }

    /**
     * The bubble follows the same glass style the bar sports, plus the size multiplier.
     */
    public static void applyBubble(GlassView glass) {
        Context context = glass.getContext();
        // Styling first guarantees the snapshot exists before base.side is read.
        Base base = styleGlass(glass);
        // YouTube mode keeps the bubble at its layout size
        float scale = YouTubeMode.isOn(context) ? 1f : size(context) / 100f;
        // Example: a 168px layout side at size 125 becomes 210px, and at size 80
        // round(134.4)=134px.
        int side = Math.round(base.side * scale);
        ViewGroup.LayoutParams params = glass.getLayoutParams();
        // Only the width is compared, and the height is forced to the same value so the bubble
        // stays square; an unchanged size skips the relayout.
        if (params.width != side) {
            params.width = side;
            params.height = side;
            glass.setLayoutParams(params);
        }
    }

    /** The cached layout values every preset scales and restores from. */
    private static final class Base {
        /**
         * tint, pill, icons and text hold the look before styling, left and right the bar's
         * margins, side the overlay's layout width; each caller fills only the fields it reads.
         */
        int tint, side, left, right;
        Drawable pill;
        ColorStateList icons, text;
    }

    /**
     * A mini mockup of the bar over a gradient backdrop, drawn with the picked style, size,
     * spacing and lens settings. Tapping a tab glides the lens (or Jelly's bloom) to it.
     */
    public static final class Preview extends View {
        /**
         * ICONS and LABELS are parallel arrays, and their length sets the tab count for layout,
         * hit-testing and drawing.
         */
        private static final int[] ICONS = {R.drawable.ic_nav_home, R.drawable.ic_nav_shorts,
                R.drawable.ic_nav_subscriptions, R.drawable.ic_nav_you};
        private static final int[] LABELS = {R.string.meetune_home, R.string.mobile_settings_buttons_tab_shorts,
                R.string.mobile_settings_video_layout_subscriptions, R.string.mobile_nav_you};

        private final Drawable[] mIcons = new Drawable[ICONS.length];
        private final String[] mLabels = new String[LABELS.length];
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Scratch rect that bar() fills for both touch handling and drawing.
         */
        private final RectF mRect = new RectF();
        private final float mDp;
        /**
         * The theme is read once here, so the preview keeps its colors until it is recreated.
         */
        private final boolean mLight;

        // Mirrored from the saved settings by sync().
        private int mStyle, mSize, mSpacing, mLit;
        /**
         * mAt is the lens position in tab units and may sit between tabs mid-glide; mMotion, 0..1,
         * drives lens growth, frost and bloom; mJellyWobble and mDirection (+1 right, -1 left)
         * drive Jelly's squash.
         */
        private float mLensSize, mAt, mMotion, mJellyWobble;
        private int mDirection;
        private int mLensFrost;
        /**
         * The one running animator, glide or fade; every new animation cancels or ends it first.
         */
        private ValueAnimator mAnimator;
        /** Fades the lens back out after it was shown. */
        private final Runnable mHideLens = () -> {
            // Starts from the current mMotion, not 1, so a partly faded lens shrinks smoothly;
            // keeping it in mAnimator lets a tap or detach cancel it.
            ValueAnimator fade = ValueAnimator.ofFloat(mMotion, 0f);
            fade.setDuration(250);
            fade.addUpdateListener(animation -> {
                mMotion = (float) animation.getAnimatedValue();
                invalidate();
            });
            mAnimator = fade;
            fade.start();
        };

        public Preview(Context context) {
            super(context);
            mDp = context.getResources().getDisplayMetrics().density;
            mLight = ThemeMode.isLight(context);
            for (int i = 0; i < ICONS.length; i++) {
                // mutate gives each icon its own state, so the per-frame setTint does not recolor
                // the same drawable used elsewhere.
                mIcons[i] = ContextCompat.getDrawable(context, ICONS[i]).mutate();
                mLabels[i] = context.getString(LABELS[i]);
            }
            mText.setTextAlign(Paint.Align.CENTER);
            // mStyle starts at 0 (MEETUBE), so a picked JELLY counts as a switch here, though no
            // animator exists yet.
            sync();
        }

        /**
         * Re-reads the settings the preview mirrors. Switching to or from Jelly ends a running
         * animation.
         */
        public void sync() {
            Context context = getContext();
            // Mirrors the picked style, not the shown one, so the preview follows the choice even
            // in YouTube mode.
            int style = pickedStyle(context);
            if (style != mStyle && (style == JELLY || mStyle == JELLY)) {
                if (mAnimator != null) {
                    // end jumps the animator to its last frame, so a glide started under one style
                    // does not keep driving the other style's drawing.
                    mAnimator.end();
                }
            }
            mStyle = style;
            mSize = size(context);
            mSpacing = spacing(context);
            // E.g. a lens size of 115 becomes 1.15.
            mLensSize = lensSize(context) / 100f;
            mLensFrost = lensFrost(context);
            // Labels and the bar tint are read in onDraw, so this redraw picks them up as well.
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Drops the pending fade and stops any animation, so neither keeps invalidating a
            // detached view.
            removeCallbacks(mHideLens);
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            super.onDetachedFromWindow();
        }

        /** Shows the lens at full size on the lit tab, then fades it after 1.2s (not for Jelly). */
        public void showLens() {
            // Syncs first so the Jelly check sees the current pick.
            sync();
            if (mStyle == JELLY) {
                return;
            }
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            // Snaps the lens onto the lit tab at full motion, skipping any glide.
            mAt = mLit;
            mMotion = 1f;
            removeCallbacks(mHideLens);
            // The fade is rescheduled, so repeated calls keep the lens up until 1.2s after the
            // last one.
            postDelayed(mHideLens, 1200);
            invalidate();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes whatever width the parent offers and a fixed 150dp height.
            setMeasuredDimension(getDefaultSize(0, widthSpec), Math.round(150 * mDp));
        }

        /** The bar's rect near the bottom of the panel — shared by drawing and hit-testing. */
        private void bar(RectF out) {
            // 68dp at 100% size, e.g. 54.4dp at 80 and 85dp at 125, ending 14dp above the panel's
            // bottom and inset by the spacing slider on both sides.
            float barH = 68f * mSize / 100f;
            float side = mSpacing * mDp;
            float bottom = getHeight() - 14 * mDp;
            out.set(side, bottom - barH * mDp, getWidth() - side, bottom);
        }

        /**
         * Down claims touches that land on the bar; up switches to the tapped tab.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false for a down outside the bar leaves the rest of that gesture to other
            // views.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                bar(mRect);
                return mRect.contains(event.getX(), event.getY());
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                bar(mRect);
                /** Map the tap onto one of the equal tab slots inside the bar's padding. */
                float padding = 6f * mSize / 100f * mDp;
                // Example at density 1, width 360, spacing 16, size 100: the bar spans 16..344
                // with padding 6, so a slot is 316/4=79; a tap at x=200 gives (200-16-6)/79=2.25,
                // tab 2.
                float slot = (event.getX() - mRect.left - padding) / ((mRect.width() - padding * 2) / ICONS.length);
                // The cast truncates toward zero, so taps in the left padding give 0, and anything
                // past the last slot is clamped to the last tab.
                int targets = Math.max(0, Math.min(ICONS.length - 1, (int) slot));
                // Tapping the lit tab only performs the click.
                if (targets != mLit) {
                    switchTo(targets);
                }
                performClick();
            }
            // Every later event of a claimed gesture is consumed.
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /** A haptic tick, then the glide to the tapped tab. */
        private void switchTo(int target) {
            Haptics.nav(this, 30, 255);
            glide(target);
        }

        /** Animates the lens from where it is to the target tab; Jelly glides longer and wobbles. */
        private void glide(int target) {
            removeCallbacks(mHideLens); // a tap during the rest must glide, not fade
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            // Starts from the current, possibly fractional, position, so a tap mid-glide continues
            // from where the lens is.
            float from = mAt;
            mLit = target;
            // From tab 2.4 to tab 1 gives -1; the sign steers Jelly's drift and picks the squash
            // pivot.
            mDirection = target > from ? 1 : -1;
            boolean jelly = mStyle == JELLY;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            // Jelly runs 550ms with linear timing, since a null interpolator means linear; the
            // others take 420ms on Motion.STANDARD.
            animator.setDuration(jelly ? 550 : 420);
            animator.setInterpolator(jelly ? null : Motion.STANDARD);
            animator.addUpdateListener(animation -> {
                float t = animation.getAnimatedFraction();
                float shape = t;
                float progress = t;
                if (jelly) {
                    mJellyWobble = NavLens.jellyWobble(t);
                    // Jelly's travel and motion finish in the first 280ms (progress reaches 1 at t
                    // of about 0.51), and the rest of the 550ms only plays the wobble; e.g. t=0.25
                    // gives progress 0.49.
                    progress = Math.min(1f, t * 550 / 280);
                    shape = NavBloom.jellyGlide(progress);
                }
                // Position follows shape, e.g. from 0 to 3 with shape 0.5 puts the lens at 1.5.
                mAt = from + (target - from) * shape;
                // Motion rises from 0 to 1 at mid-progress and falls back to 0 at the end, so the
                // lens swells in flight and settles to its rest size.
                mMotion = (float) Math.sin(progress * Math.PI);
                invalidate();
            });
            mAnimator = animator;
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth(), height = getHeight();
            float corner = 20 * mDp;
            // The backdrop: a diagonal gradient with a light and a dark card on top, so the
            // glass has something to show through.
            mPaint.setShader(new LinearGradient(0, 0, width, height, new int[]{
                    0xFF0B2A5B, 0xFF2F6FB5, 0xFF8FC3E8, 0xFFE07A5F}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, 0, width, height, corner, corner, mPaint);
            mPaint.setShader(null);
            mPaint.setColor(0x55FFFFFF);
            // Both cards sit in the top band, 14..74dp, clear of the bar.
            canvas.drawRoundRect(16 * mDp, 14 * mDp, width * 0.55f, 74 * mDp, 12 * mDp, 12 * mDp, mPaint);
            mPaint.setColor(0x55000000);
            canvas.drawRoundRect(width * 0.6f, 14 * mDp, width - 16 * mDp, 74 * mDp, 12 * mDp, 12 * mDp, mPaint);

            float sizeScale = mSize / 100f;
            bar(mRect);
            RectF bar = new RectF(mRect);

            // Jelly's wobble: drift and squash the whole bar.
            boolean jelly = mStyle == JELLY;
            if (jelly) {
                canvas.save();
                // Drifts up to 4dp along the glide direction; the scale pivots on the trailing
                // edge, so the bar stretches toward where the bloom is heading.
                canvas.translate(mDirection * 4f * mDp * mJellyWobble, 0);
                canvas.scale(1f + 0.03f * mJellyWobble, 1f - 0.02f * mJellyWobble,
                        mDirection > 0 ? bar.left : bar.right, bar.centerY());
            }

            // The bar: rounded corners for MEETUBE, a full pill for the others.
            float barCorner = mStyle == MEETUBE ? Math.min(34 * mDp * sizeScale, bar.height() / 2) : bar.height() / 2;
            int calibrated = ContextCompat.getColor(getContext(), R.color.meetube_glass_tint);
            int tint = NavStyle.tint(getContext(), mStyle, calibrated);
            // A theme wash goes under the tint, so even a fully clear slider still shows a bar.
            mPaint.setColor(mLight ? 0x8CFFFFFF : 0x59000000);
            canvas.drawRoundRect(bar, barCorner, barCorner, mPaint);
            mPaint.setColor(tint);
            canvas.drawRoundRect(bar, barCorner, barCorner, mPaint);
            // Jelly adds a faint white sheen that fades out toward the bottom.
            if (mStyle == JELLY) {
                mPaint.setShader(new LinearGradient(0, bar.top, 0, bar.bottom,
                        0x14FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(bar, barCorner, barCorner, mPaint);
                mPaint.setShader(null);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDp);
            // Rim opacity by style: strongest for GLASSY, faintest for JELLY.
            mPaint.setColor(mStyle == GLASSY ? 0x80FFFFFF : mStyle == JELLY ? 0x1FFFFFFF : 0x4DFFFFFF);
            canvas.drawRoundRect(bar, barCorner, barCorner, mPaint);
            mPaint.setStyle(Paint.Style.FILL);

            float pad = 6f * sizeScale * mDp;
            // Slot width across the padded bar, e.g. 79dp for a 328dp bar at size 100.
            float col = (bar.width() - 2 * pad) / ICONS.length;
            float row = bar.height() - 2 * pad;
            float slotLeft = bar.left + pad;
            float barCenter = bar.centerY();
            // An mAt of 1.5 puts the center halfway between tabs 1 and 2.
            float land = slotLeft + (mAt + 0.5f) * col; // the lens/bloom center this frame

            // Jelly's bloom and its icon blend share this color.
            int plain = ContextCompat.getColor(getContext(), R.color.meetube_nav_bloom_plain);

            if (mStyle == JELLY) {
                /** Jelly: the bloom spotlight, clipped to the bar. */
                canvas.save();
                // The clip keeps the spotlight inside the bar's rect.
                canvas.clipRect(bar);
                NavBloom.drawSpotlight(canvas, mPaint, land, barCenter, col, row, mMotion, plain);
                canvas.restore();
            } else {
                /** The lens around the lit slot, growing with the motion and the lens size. */
                float glassFactor = mStyle == GLASSY ? mMotion : 0.3f * mMotion;
                // MEETUBE grows at 30% of the motion and GLASSY at the full motion, both scaled by
                // the lens size slider.
                float growX = glassFactor * mLensSize;
                // Half-width example: col 79dp, motion 1, GLASSY, lens size 1.15 gives lensW =
                // 39.5 - 2 + 13.8 = 51.3dp.
                float lensW = col / 2 - 2 * mDp + growX * 12 * mDp;
                // Half-height grows by up to 10dp times growX for GLASSY and 3dp times growX
                // otherwise.
                float lensH = row / 2 + growX * (mStyle == GLASSY ? 10 : 3) * mDp;
                RectF lens = new RectF(land - lensW, barCenter - lensH, land + lensW, barCenter + lensH);
                mPaint.setColor(mStyle == GLASSY ? (mLight ? 0x1F000000 : 0x1FFFFFFF)
                        : ContextCompat.getColor(getContext(), R.color.meetube_glass_selected));
                // A corner radius equal to the half-height rounds the ends fully.
                canvas.drawRoundRect(lens, lensH, lensH, mPaint);
                // The lens' frost, rising with the press.
                if (mMotion > 0 && mLensFrost > 0) {
                    // Alpha is frost*255/100 scaled by motion, e.g. frost 16 at full motion gives
                    // 41; the frost is black in light theme and white in dark.
                    mPaint.setColor((Math.round(mLensFrost * 255f / 100 * Math.min(1f, mMotion)) << 24)
                            | (mLight ? 0x000000 : 0xFFFFFF));
                    canvas.drawRoundRect(lens, lensH, lensH, mPaint);
                }

                if (mStyle == GLASSY && mMotion > 0) {
                    // Glassy: a white ring around the lens while it moves.
                    mPaint.setStyle(Paint.Style.STROKE);
                    // The ring thickens from 1dp to 2dp and fades in with the motion, peaking at
                    // alpha 0x99.
                    mPaint.setStrokeWidth(mDp * (1 + mMotion));
                    mPaint.setColor((Math.round(0x99 * Math.min(1f, mMotion)) << 24) | 0xFFFFFF);
                    canvas.drawRoundRect(lens, lensH, lensH, mPaint);
                    mPaint.setStyle(Paint.Style.FILL);
                } else {
                    // A primary-colored radial halo behind the lit slot.
                    int halo = ContextCompat.getColor(getContext(), R.color.mobile_color_primary);
                    // The halo has a radius of 30dp times the size scale, alpha 0x8C at the center
                    // fading to zero; MEETUBE always gets it, and GLASSY only while its motion is
                    // 0.
                    mPaint.setShader(new RadialGradient(land, barCenter, 30 * mDp * sizeScale,
                            new int[]{(halo & 0x00FFFFFF) | 0x8C000000, halo & 0x00FFFFFF},
                            null, Shader.TileMode.CLAMP));
                    canvas.drawCircle(land, barCenter, 30 * mDp * sizeScale, mPaint);
                    mPaint.setShader(null);
                }
            }

            int inactive = mLight ? 0xFF5F6368 : 0xFFB0B0B5;
            // MEETUBE lights its tab with the primary color, and the others with near-black or
            // white by theme.
            int lit = mStyle == MEETUBE ? ContextCompat.getColor(getContext(), R.color.mobile_color_primary)
                    : (mLight ? 0xFF111111 : 0xFFFFFFFF);
            // Icon pixels come from the same 24dp base the real nav uses, scaled by size.
            int iconPx = Math.round(ICON_DP * sizeScale * mDp);
            mText.setTextSize(11 * sizeScale * mDp);
            boolean labels = NavTabs.showLabels(getContext());
            // Without labels the stack is the icon alone, so it centers on the bar.
            float labelPx = labels ? 14 * sizeScale * mDp : 0f;
            for (int i = 0; i < ICONS.length; i++) {
                float centerX = slotLeft + (i + 0.5f) * col;
                boolean on = i == mLit;
                // Jelly blends each icon by its closeness to mAt: at mAt 1.3, tab 1 takes 70% of
                // the bloom color, tab 2 30%, and the others none.
                int tint2 = mStyle == JELLY ? ColorUtils.blendARGB(inactive, plain,
                        Math.max(0f, 1f - Math.abs(i - mAt))) : on ? lit : inactive;
                /** Icon and label centered as one stack. */
                float stackY = barCenter - (iconPx + labelPx) / 2f;
                Drawable icon = mIcons[i];
                icon.setTint(tint2);
                float half = iconPx / 2f;
                int left = Math.round(centerX - half);
                int top = Math.round(stackY);
                icon.setBounds(left, top, Math.round(centerX + half), Math.round(stackY + iconPx));
                icon.draw(canvas);
                mText.setColor(tint2);
                mText.setFakeBoldText(on && mStyle != MEETUBE);
                if (labels) {
                    // The label's baseline sits 12dp times the size scale below the icon's
                    // top-aligned box, i.e. below the icon's bottom edge.
                    canvas.drawText(mLabels[i], centerX, stackY + iconPx + 12 * sizeScale * mDp, mText);
                }
            }
            if (mStyle == JELLY) {
                canvas.restore(); // the wobble's transform ends with the bar
            }
        }
    }
}
