/*
 * Builds settings rows that pair text with small drawn pictures: a switch row, a link row, a grid
 * picker of illustrated options, and a UI-scale slider with a live sample. Each row factory calls
 * asCustom on the given SettingsRow and installs a builder lambda; the adapter runs it later with
 * the parent and its listener, and the lambda reads the row's title, suppliers and callbacks at
 * that moment. All pictures come from one nested Drawable that switches on an integer kind and
 * draws a phone mock-up, a video thumbnail or a small scene. It greys itself through a saturation
 * filter when unlit. Clicks play a haptic and a scale animation, update the picture, then call the
 * row's toggle or pick callback and, when the row asks and the listener is a SettingsPageFragment,
 * offer a restart.
 */
package com.valvitra.mobile.ui.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.slider.Slider;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Accent;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.Motion;

import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Illustrated tiles for settings rows and pickers, drawn by {@link Picture}.
 */
public final class Tiles {

    /** Alpha of a tile while its toggle is off. */
    private static final float OFF_ALPHA = 0.55f;

    // ── Theme mode ──────────────────────────────────────────────────────────────────────────────

    static final int THEME_SYSTEM = 0;
    /**
     * Theme kinds 0 to 2 are the lowest values; the Picture constructor and isNight test them by
     * value, and THEME_SYSTEM draws a split light and dark phone.
     */
    static final int THEME_LIGHT  = 1;
    static final int THEME_DARK   = 2;

    // ── Feed ────────────────────────────────────────────────────────────────────────────────────

    static final int FEED = 3;
    /**
     * SEARCH_GLOW is public, and FX_SEARCH below has the same value, so both names reach the same
     * drawing case.
     */
    public static final int SEARCH_GLOW = 28;

    /**
     * Feed layouts and every other kind below GLOW_WHITE outside the thumbnail range are drawn as
     * a phone mock-up; only SHELVES, LIST, GRID and the watch kinds have their own phone layouts,
     * and the rest use the feed layout of large cards.
     */
    static final int SHELVES = 4;
    static final int LIST    = 5;
    static final int GRID    = 6;

    // ── Interface ───────────────────────────────────────────────────────────────────────────────

    static final int THUMB_DEFAULT = 7;
    /**
     * THUMB_DEFAULT to THUMB_END must stay a contiguous range, because draw() sends them to the
     * thumbnail picture with a single range check.
     */
    static final int THUMB_START = 8;
    static final int THUMB_MIDDLE = 9;
    static final int THUMB_END = 10;
    /**
     * strip() shows ICON and LOADER, like SPLASH, with the option's own drawable resource instead
     * of a Picture.
     */
    static final int ICON = 11;
    static final int LOADER = 12;

    /**
     * Watch kinds draw a phone with no brand bar and no bottom navigation bar.
     */
    static final int WATCH_COMPACT = 13;
    static final int WATCH_CLASSIC = 14;

    // ── Navigation ──────────────────────────────────────────────────────────────────────────────

    static final int FAB_RIGHT = 15;
    /**
     * FAB kinds replace the phone's bottom bar with a round search button on the named side.
     */
    static final int FAB_LEFT  = 16;

    /**
     * GLOW_WHITE is a threshold. draw() sends every kind from this value up, except FX_WATCHED, to
     * scene(), and strip() gives those tiles a 6 dp inset instead of 8 dp. Any new phone-style
     * kind must stay below it.
     */
    static final int GLOW_WHITE  = 17;
    static final int GLOW_TABS   = 18;
    static final int GLOW_ACCENT = 19;
    static final int GLOW_OFF    = 20;

    // ── Effects ─────────────────────────────────────────────────────────────────────────────────

    static final int FX_WATCHED = 21;
    static final int FX_REFRESH = 22;
    static final int FX_SHORTS  = 23;
    static final int FX_GLASS   = 24;
    static final int FX_FROST   = 25;
    static final int FX_MOTION  = 26;
    static final int FX_PROGRESS = 27;
    /**
     * TYPING_GLOW is public; FX_TYPING has the same value and names the same case.
     */
    public static final int TYPING_GLOW = 29;
    static final int FX_SEARCH = SEARCH_GLOW;
    static final int FX_TYPING = TYPING_GLOW;
    static final int FX_LABELS = 30;

    static final int FX_TOP_BAR            = 31;
    static final int BUTTONS_SEE_THROUGH   = 32;
    static final int BUTTONS_MINIMAL       = 33;
    /**
     * BRAND_NAME is public; FX_BRAND_NAME aliases it, and the scene switch matches on the alias.
     */
    public static final int BRAND_NAME    = 34;
    static final int FX_BRAND_NAME = BRAND_NAME;

    // ── Mini player ─────────────────────────────────────────────────────────────────────────────

    static final int MINI_DEFAULT  = 35;
    /**
     * The mini player kinds share one case. DEFAULT and OFF show a picture-in-picture window, and
     * the two minimal kinds show a bar docked at the bottom.
     */
    static final int MINI_MINIMAL  = 36;
    static final int MINI_MINIMAL2 = 37;
    static final int MINI_OFF      = 38;

    // ── Tab bar ─────────────────────────────────────────────────────────────────────────────────

    static final int CHIPS_SEGMENT      = 39;
    /**
     * CHIPS_SEGMENT draws one shared track with joined segments; CHIPS_PILLS draws separate pills
     * with gaps.
     */
    static final int CHIPS_PILLS        = 40;

    // ── Player ──────────────────────────────────────────────────────────────────────────────────

    static final int FX_BADGES         = 41;
    static final int FX_SEEK_PILL      = 42;
    static final int FX_SEEK_LINE      = 43;

    static final int SEEK_DOT       = 44;
    public static final int SEEK_PICTURE = 45;
    static final int FX_HEATMAP        = 46;
    /**
     * FX_SEEK_TAP is 67, the value the haptic case subtracts to count its vibration arcs.
     */
    static final int FX_SEEK_TAP       = 67;

    static final int YOU_GLOW_ACCENT = 47;
    static final int YOU_GLOW_RGB    = 48;

    /**
     * The haptic kinds must stay consecutive from 68. The scene draws kind minus 67 arcs, so
     * LIGHT, MEDIUM and STRONG give one, two and three.
     */
    static final int HAPTIC_LIGHT  = 68;
    static final int HAPTIC_MEDIUM = 69;
    static final int HAPTIC_STRONG = 70;

    public static final int MT_LYRICS_HINT = 71;

    // ── MeeTune ─────────────────────────────────────────────────────────────────────────────────

    public static final int MT_SPEED_DIAL     = 55;
    /**
     * The MeeTune values 51 to 58 are not declared in numeric order here; each has its own case in
     * scene().
     */
    public static final int MT_VOLUME         = 57;
    public static final int MT_HIGH_REFRESH   = 56;
    public static final int MT_FORMAT         = 58;
    public static final int MT_COVER_GLOW     = 52;
    public static final int MT_MINI_LIKE      = 51;
    public static final int MT_BEST_PART      = 53;
    public static final int MT_COMMENTS       = 54;

    // Kinds 59..63 picture the player buttons in order; each highlights its own button.
    public static final int MT_BUTTON_MODE     = 59;
    /**
     * Values 60 to 62 have no named constant, but they fall inside the range and highlight the
     * second, third and fourth button.
     */
    public static final int MT_BUTTON_COMMENTS = 63;

    /**
     * YOUTUBE_MODE draws a small screen with a video and a nav strip. SPLASH has no drawing case;
     * strip() shows the option's drawable for it.
     */
    static final int YOUTUBE_MODE      = 49;
    static final int SPLASH            = 50;

    // ── Sheets ──────────────────────────────────────────────────────────────────────────────────

    static final int SHEET_GLASS  = 64;
    /**
     * The sheet kinds draw an opaque, translucent or grained sheet over a video frame, in the
     * palette chosen by night mode.
     */
    static final int SHEET_AMOLED = 65;
    static final int SHEET_MIST   = 66;

    /**
     * The private constructor leaves only static factories and the nested drawable in use.
     */
    private Tiles() {}

    /**
     * A row with a switch and a picture that is lit while the switch is on.
     */
    static SettingsRow toggle(SettingsRow row, int kind) {
        // asCustom's result r receives the builder, and the lambda captures r, so title, summary,
        // checked state and callbacks are read each time the view is built, not when toggle() is
        // called.
        final SettingsRow r = row.asCustom();
        // Every call inflates a fresh row view and returns it; nothing here keeps the view, so the
        // setting's state lives only in r's suppliers.
        r.custom = (parent, listener) -> {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mobile_settings_row, parent, false);
            ImageView picture   = view.findViewById(R.id.settings_row_icon);
            TextView  titleView = view.findViewById(R.id.settings_row_title);
            TextView  subView   = view.findViewById(R.id.settings_row_summary);
            CompoundButton toggleWidget = view.findViewById(R.id.settings_row_switch);
            // picture() replaces the icon slot's drawable, background, padding and size with a
            // framed 76 by 52 dp Picture and returns it for setLit.
            Picture scene = picture(picture, kind);

            titleView.setText(r.title);
            CharSequence summary = r.summaryText();
            // SettingsHint.attach gives a hint trigger next to the title; bind then fills the
            // summary line and the row hint.
            SettingsHint.bind(SettingsHint.attach(titleView), subView,
                    summary, r.hint, String.valueOf(r.title));

            // The content description is the title and summary joined by a comma, or the title
            // alone when the summary is null.
            view.setContentDescription(r.title + (summary != null ? ", " + summary : ""));
            // The SwitchRole delegate gives the row view a switch role; the row view, not the
            // switch widget, carries the click listener below.
            view.setAccessibilityDelegate(SettingsAdapter.SwitchRole.INSTANCE);

            // A missing checked supplier reads as off.
            boolean on = r.checked != null && r.checked.getAsBoolean();
            toggleWidget.setVisibility(View.VISIBLE);
            toggleWidget.setChecked(on);
            // The initial state is set without animation: saturation jumps to full or grey, and
            // the icon alpha is 1 or OFF_ALPHA (0.55).
            scene.setLit(on);
            picture.setAlpha(on ? 1f : OFF_ALPHA);
            pressScale(view, picture);

            // Click order: read the stored value and invert it, update the switch and animate the
            // picture, then store the value through toggle.set, then maybe offer a restart.
            view.setOnClickListener(v -> {
                // Rows with no checked supplier or no toggle callback ignore clicks, though
                // pressScale still shrinks the picture on touch.
                if (r.checked == null || r.toggle == null) return;
                // next is derived from the supplier, not from the switch widget's checked state.
                boolean next = !r.checked.getAsBoolean();

                Haptics.click(v);
                toggleWidget.setChecked(next);
                flip(picture, next);

                r.toggle.set(next);
                // The restart offer needs both the row's restart flag and a SettingsPageFragment
                // listener; other listeners get no prompt.
                if (r.restart && listener instanceof SettingsPageFragment) {
                    ((SettingsPageFragment) listener).offerRestart();
                }
            });
            return view;
        };
        return r;
    }

    /**
     * A row that opens somewhere else, with a picture lit while {@code active} holds.
     */
    static SettingsRow link(SettingsRow row, int kind, BooleanSupplier active) {
        // Same asCustom pattern as toggle(). active is evaluated once per build, so the lit state
        // only changes when the row view is built again.
        final SettingsRow r = row.asCustom();
        r.custom = (parent, listener) -> {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mobile_settings_row, parent, false);
            ImageView tile = view.findViewById(R.id.settings_row_icon);
            TextView  titleView = view.findViewById(R.id.settings_row_title);
            TextView  subView   = view.findViewById(R.id.settings_row_summary);
            // preview() installs the picture and sets it lit or dimmed without animation.
            preview(tile, kind, active.getAsBoolean());

            titleView.setText(r.title);
            CharSequence summary = r.summaryText();
            // The summary line collapses when summaryText() returns null.
            subView.setText(summary);
            subView.setVisibility(summary != null ? View.VISIBLE : View.GONE);
            // The chevron is shown and no switch is, which is what separates this row from a
            // toggle row visually.
            view.findViewById(R.id.settings_row_chevron).setVisibility(View.VISIBLE);

            view.setContentDescription(r.title + (summary != null ? ", " + summary : ""));
            pressScale(view, tile);
            // The click is forwarded to the adapter listener with the row; the listener decides
            // what to open.
            view.setOnClickListener(v -> {
                Haptics.click(v);
                listener.onRowClicked(row);
            });
            return view;
        };
        return r;
    }

    // ── Preview drawing ─────────────────────────────────────────────────────────────────────────

    /**
     * Draws a static picture into a tile, dimmed when off.
     */
    public static void preview(ImageView view, int kind, boolean on) {
        // A new Picture is made on every call, so any lit animation running on the view's old
        // drawable is left behind.
        Picture scene = picture(view, kind);
        scene.setLit(on);
        // Alpha is applied to the view, not the drawable, because Picture ignores setAlpha.
        view.setAlpha(on ? 1f : OFF_ALPHA);
    }

    /**
     * Animates a tile between lit and dimmed: a bounce when turned on, a short settle when off.
     */
    public static void flip(ImageView view, boolean on) {
        // Views whose drawable is not a Picture, such as resource icons, are left unchanged.
        if (!(view.getDrawable() instanceof Picture)) return;
        ((Picture) view.getDrawable()).animateLit(on, view);
        // Turning on bounces the view; turning off snaps it to 92% and eases it back to full size
        // over 180 ms. Meanwhile animateLit fades colour and view alpha.
        if (on) bounce(view);
        else {
            // Cancelling first stops a bounce still running from a quick on-then-off, so the two
            // scale animations do not fight.
            view.animate().cancel();
            view.setScaleX(0.92f);
            view.setScaleY(0.92f);
            view.animate().scaleX(1f).scaleY(1f).setDuration(180L)
                    .setInterpolator(Motion.STANDARD_DECELERATE).start();
        }
    }

    /**
     * Turns the ImageView into a framed tile and returns the Picture installed in it, so callers
     * can set its lit state.
     */
    private static Picture picture(ImageView view, int kind) {
        Context context = view.getContext();
        Picture scene = new Picture(context, kind);
        view.setImageDrawable(scene);
        // Clearing the tint stops a tint set by the inflated layout from flattening the picture's
        // colours.
        view.setImageTintList(null);
        // FIT_XY stretches the drawable over the padded box; Picture keeps its own proportions by
        // reading its bounds when it draws.
        view.setScaleType(ImageView.ScaleType.FIT_XY);

        int pad = dp(context, 5);
        view.setPadding(pad, pad, pad, pad);

        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(dp(context, 12));
        frame.setColor(ContextCompat.getColor(context, R.color.mobile_color_card));
        frame.setStroke(dp(context, 1), ContextCompat.getColor(context, R.color.mobile_color_divider));
        view.setBackground(frame);

        // The view must already have margin layout params, as it does inside the inflated row; any
        // other kind would throw a ClassCastException here.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // A fixed 76 by 52 dp overrides the layout's icon size, so every illustrated row has the
        // same picture size.
        lp.width = dp(context, 76);
        lp.height = dp(context, 52);
        view.setLayoutParams(lp);
        view.setVisibility(View.VISIBLE);
        return scene;
    }

    // ── Rows ────────────────────────────────────────────────────────────────────────────────────

    static SettingsRow of(SettingsRow row, int tileHeight, int... kinds) {
        // A count of 0 hides nothing, because strip() only hides tiles when count is above zero.
        return ofFirst(row, tileHeight, 0, kinds);
    }

    /**
     * Like {@link #of}, but tiles from {@code count} on stay hidden behind a "more" button while
     * the current pick is among the first ones.
     */
    static SettingsRow ofFirst(SettingsRow row, int tileHeight, int count, int... kinds) {
        // tileHeight is the art box height in dp. kinds is indexed by option position, so it needs
        // at least as many entries as row.options, or strip() throws.
        SettingsRow r = row.asCustom();
        // strip() runs each time the adapter builds the row, so the current index and options are
        // read fresh.
        r.custom = (parent, listener) -> strip(parent, listener, r, tileHeight, count, kinds);
        return r;
    }

    /** Most columns the picker grid uses. */
    private static final int PICKER_COLUMNS = 4;

    /**
     * A grid of illustrated tiles, one per option, with a check badge on the current pick.
     */
    private static View strip(ViewGroup parent, SettingsAdapter.Listener listener,
                              SettingsRow row, int tileHeight, int count, int[] kinds) {
        Context context = parent.getContext();
        // The view is a vertical column: title and caption from heading(), then the grid, then an
        // optional "more" button.
        LinearLayout column = column(context);
        // heading() adds the title and then the caption, so the child just before the caption is
        // the title; the next line relies on that order to find it.
        TextView sub = heading(column, row.title);
        // The hint icon attached to the title, used by select()
        sub.setTag(SettingsHint.attach((TextView) column.getChildAt(column.indexOfChild(sub) - 1)));

        int size = row.options.size();
        // There are at most four columns, and fewer options give fewer, wider columns. For
        // example, 3 options give 3 columns, and 6 options give 4 columns over two rows of 4 and
        // 2.
        int columns = Math.min(PICKER_COLUMNS, size);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        // Lets the bounce animations draw past the cell bounds.
        grid.setClipChildren(false);
        // Clipping is turned off at both levels, since a parent that clips would still cut what
        // the grid lets through.
        column.setClipChildren(false);
        LinearLayout.LayoutParams glp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        glp.topMargin = dp(context, 12);
        column.addView(grid, glp);

        // Each iteration builds a cell holding an art frame (image, then check badge) and a label.
        // select() finds these parts by child position, so this add order must not change.
        for (int i = 0; i < size; i++) {
            SettingsRow.Option option = row.options.get(i);

            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setContentDescription(option.label);

            FrameLayout art = new FrameLayout(context);

            ImageView image = new ImageView(context);
            // Icon, loader and splash tiles show the option's drawable resource; the rest are drawn.
            boolean wallpaper = kinds[i] == ICON || kinds[i] == LOADER || kinds[i] == SPLASH;
            // The inset in dp is 0 for SPLASH, 14 for icon and loader resources, 6 for scene kinds
            // (GLOW_WHITE and up) and 8 for phone and thumbnail kinds.
            int inset = dp(context, kinds[i] == SPLASH ? 0 : wallpaper ? 14 : kinds[i] >= 17 ? 6 : 8);
            image.setPadding(inset, inset, inset, inset);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // option.icon is only read for the wallpaper kinds and must name a drawable there; the
            // other kinds get a new Picture.
            Drawable drawable = wallpaper ? ContextCompat.getDrawable(context, option.icon)
                    : new Picture(context, kinds[i]);
            image.setImageDrawable(drawable);
            // Dark backdrop behind the loader animation.
            if (kinds[i] == LOADER) {
                GradientDrawable screen = new GradientDrawable();
                screen.setCornerRadius(dp(context, 12));
                screen.setColor(0xFF1C1C1E);
                // The dark backdrop is inset 6 dp inside the image view, and an animatable loader
                // starts at once.
                image.setBackground(new InsetDrawable(screen, dp(context, 6)));
                if (drawable instanceof Animatable) ((Animatable) drawable).start();
            }
            if (kinds[i] == SPLASH) {
                GradientDrawable frame = new GradientDrawable();
                frame.setCornerRadius(dp(context, 12));
                frame.setColor(ContextCompat.getColor(context, R.color.mobile_color_background));
                image.setBackground(new InsetDrawable(frame, dp(context, 4)));
                // Animated splashes start through post, which runs once the view is attached. A
                // non-animated splash drawable is instead tinted and given 30 dp padding.
                if (drawable instanceof Animatable) image.post(((Animatable) drawable)::start);
                else {
                    image.setImageTintList(
                            ColorStateList.valueOf(ContextCompat.getColor(context,
                                    R.color.mobile_color_on_surface_secondary)));
                    int pad = dp(context, 30);
                    image.setPadding(pad, pad, pad, pad);
                }
            }
            // The image fills the art frame as child 0, the index select() reads.
            art.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Check badge shown on the selected tile.
            ImageView check = new ImageView(context);
            check.setImageResource(R.drawable.ic_mobile_check);
            // The badge is a white check on a circle filled with the primary colour.
            check.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            int mark = dp(context, 3);
            check.setPadding(mark, mark, mark, mark);
            GradientDrawable badge = new GradientDrawable();
            badge.setShape(GradientDrawable.OVAL);
            badge.setColor(ContextCompat.getColor(context, R.color.mobile_color_primary));
            check.setBackground(badge);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    dp(context, 20), dp(context, 20), Gravity.TOP | Gravity.END);
            // The 20 dp badge sits 6 dp in from the top-end corner and is added second, making it
            // art child 1.
            blp.setMargins(0, dp(context, 6), dp(context, 6), 0);
            art.addView(check, blp);

            // The art height is tileHeight dp; its width follows the zero-width grid cell.
            cell.addView(art, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, tileHeight)));

            TextView label = new TextView(context);
            label.setText(option.label);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // Labels wrap to two lines at most.
            label.setMaxLines(2);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = dp(context, 6);
            cell.addView(label, tlp);

            // Cell position is row i / columns and column i % columns. With 6 options in 4
            // columns, option 5 lands at row 1, column 1.
            int col = i % columns;
            // Zero width so the column weights share the row equally.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(i / columns),
                    GridLayout.spec(col, 1f));
            lp.width = 0;
            // Horizontal gaps come from 5 dp margins on inner edges only, giving 10 dp between
            // neighbours and none at the outer edges.
            lp.setMarginStart(col == 0 ? 0 : dp(context, 5));
            lp.setMarginEnd(col == columns - 1 ? 0 : dp(context, 5));
            // First-row cells have no top margin; later rows get 12 dp.
            lp.topMargin = i < columns ? 0 : dp(context, 12);
            grid.addView(cell, lp);
            // The whole cell is both the touch trigger and the view that shrinks.
            pressScale(cell, cell);

            // These per-iteration finals give each click lambda its own cell's index and drawable.
            final int capturedIndex = i;
            final Drawable capturedDrawable = drawable;
            final GridLayout gridCopy = grid;
            final TextView subCopy = sub;
            // Tap order: bounce the art, replay a splash, then either tick on the current pick or
            // select the new tile and apply it 160 ms later.
            cell.setOnClickListener(v -> {
                bounce(art);
                // Replays the splash animation on every tap.
                if (kinds[capturedIndex] == SPLASH && capturedDrawable instanceof Animatable) {
                    Animatable a = (Animatable) capturedDrawable;
                    a.stop();
                    a.start();
                }

                // Tapping the tile that is already chosen only plays the lighter tick haptic;
                // there is no pick, rebuild or restart offer.
                if (capturedIndex == row.currentIndex()) {
                    Haptics.tick(v);
                    return;
                }
                Haptics.click(v);
                // select() moves the highlight and caption to the new tile at once, before the
                // pick is stored.
                select(gridCopy, capturedIndex, row, subCopy, true);
                // Apply the pick after the selection has started animating.
                v.postDelayed(() -> {
                    // The pick is stored first, rebuild then redraws the page from the new state,
                    // and the restart offer comes last; rebuild and restart both need a
                    // SettingsPageFragment listener.
                    row.pick.pick(option.value);
                    if (listener instanceof SettingsPageFragment) {
                        ((SettingsPageFragment) listener).rebuild();
                    }
                    if (row.restart && listener instanceof SettingsPageFragment) {
                        ((SettingsPageFragment) listener).offerRestart();
                    }
                }, 160L);
            });
        }

        // Tiles are hidden only when count is set, is less than the option count, and the current
        // pick is among the first count. With 6 options and count 4, a pick at 2 hides tiles 4 and
        // 5 behind "more". A pick at 5 shows all six with no button. A negative current index also
        // hides them.
        if (count > 0 && count < size && row.currentIndex() < count) {
            // Grid children are in option order, so child i is option i.
            for (int i = count; i < size; i++) grid.getChildAt(i).setVisibility(View.GONE);

            TextView more = new TextView(context);
            more.setText(R.string.mobile_settings_more);
            more.setTextColor(ContextCompat.getColor(context, R.color.mobile_color_primary));
            more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            more.setTypeface(AppFont.medium(more.getContext()));
            more.setGravity(Gravity.CENTER);
            more.setMinHeight(dp(context, 44));
            more.setPadding(dp(context, 16), 0, dp(context, 16), 0);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.gravity = Gravity.CENTER_HORIZONTAL;
            mlp.topMargin = dp(context, 4);
            column.addView(more, mlp);
            pressScale(more, more);
            final GridLayout gridCopy = grid;
            final TextView moreCopy = more; final int sizeCopy = size;
            // Tapping "more" shows the hidden cells and removes the button. Nothing records this,
            // so a rebuilt row hides them again while the pick is in the first group.
            more.setOnClickListener(v -> {
                Haptics.click(v);
                for (int i = count; i < sizeCopy; i++) gridCopy.getChildAt(i).setVisibility(View.VISIBLE);
                column.removeView(moreCopy);
            });
        }

        // The initial selection is not animated; this call also binds the caption for the current
        // pick.
        select(grid, row.currentIndex(), row, sub, false);
        return column;
    }

    /**
     * Marks the tile at {@code index} as selected and shows its description; a negative index
     * selects none.
     */
    private static void select(ViewGroup grid, int index, SettingsRow row, TextView label, boolean animate) {
        // Every cell is restyled on each call, so the previously chosen tile loses its highlight
        // without being tracked.
        Context context = grid.getContext();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) grid.getChildAt(i);
            FrameLayout art = (FrameLayout) cell.getChildAt(0);
            TextView name = (TextView) cell.getChildAt(1);
            View badge = art.getChildAt(1);
            boolean chosen = (i == index);

            // Each cell gets a new frame with 16 dp corners: a 2 dp primary stroke when chosen,
            // otherwise a 1 dp divider stroke.
            GradientDrawable frame = new GradientDrawable();
            frame.setCornerRadius(dp(context, 16));
            frame.setColor(ContextCompat.getColor(context, R.color.mobile_color_card));
            frame.setStroke(dp(context, chosen ? 2 : 1), ContextCompat.getColor(context,
                    chosen ? R.color.mobile_color_primary : R.color.mobile_color_divider));
            art.setBackground(frame);

            name.setTextColor(ContextCompat.getColor(context,
                    chosen ? R.color.mobile_color_primary : R.color.mobile_color_on_surface_secondary));
            // The chosen label is bold in the medium font; the others are normal.
            name.setTypeface(Typeface.create(AppFont.medium(name.getContext()), chosen ? Typeface.BOLD : Typeface.NORMAL));
            cell.setSelected(chosen);

            // A running badge animation is cancelled first, so a fast second tap does not leave a
            // badge half scaled.
            badge.animate().cancel();
            // Only the newly chosen tile animates: its badge pops from scale 0 to 1 over 300 ms
            // with an overshoot of tension 3.
            if (chosen && animate) {
                badge.setVisibility(View.VISIBLE);
                badge.setScaleX(0.0f);
                badge.setScaleY(0.0f);
                badge.animate().scaleX(1.0f).scaleY(1.0f)
                        .setDuration(300L).setInterpolator(new OvershootInterpolator(3.0f)).start();
            } else {
                // The non-animated path resets scale to 1, so a badge cut off mid-animation shows
                // at full size or is hidden.
                badge.setScaleX(1f);
                badge.setScaleY(1f);
                badge.setVisibility(chosen ? View.VISIBLE : View.GONE);
            }
        }
        // A negative index leaves the description null, and the caption is bound with that null.
        CharSequence description = index >= 0 ? row.options.get(index).description : null;
        // label's tag must be the title's hint ImageView that strip() stored.
        ImageView trigger = (ImageView) label.getTag();
        SettingsHint.bind(trigger, label, description, true, String.valueOf(row.title));
    }

    /** Shrinks {@code art} slightly while {@code trigger} is pressed. */
    private static void pressScale(View trigger, View art) {
        // This replaces any touch listener already on the trigger.
        trigger.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    art.animate().cancel();
                    art.animate().scaleX(0.96f).scaleY(0.96f)
                            .setDuration(90L).setInterpolator(Motion.STANDARD).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    art.animate().cancel();
                    art.animate().scaleX(1f).scaleY(1f)
                            .setDuration(160L).setInterpolator(Motion.STANDARD_DECELERATE).start();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener still fires.
            return false;
        });
    }

    /** Squeezes the view, then springs it back with an overshoot. */
    private static void bounce(View view) {
        // Cancelling first lets rapid taps restart the bounce from the current scale.
        view.animate().cancel();
        // The bounce has two phases: 90 ms down to 90%, then an end action that springs back to
        // full size over 340 ms with an overshoot of tension 3.
        view.animate()
                .scaleX(0.9f).scaleY(0.9f).setDuration(90L).setInterpolator(Motion.STANDARD)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f)
                        .setDuration(340L).setInterpolator(new OvershootInterpolator(3.0f)).start())
                .start();
    }

    /**
     * A slider for the UI scale with a live preview row; a changed value offers a restart.
     */
    static SettingsRow slider(SettingsRow row, MainUIData data) {
        // Builds the title with a percent badge, a sample row and a slider from 80% to 130% in 5%
        // steps; the scale is only stored when a drag ends.
        final SettingsRow r = row.asCustom();
        r.custom = (parent, listener) -> {
            Context context = parent.getContext();
            LinearLayout column = column(context);
            TextView badge = heading(column, r.title);

            // original is read once per build and is the reference for both the start position and
            // the sample's size factor.
            float original = data.getUIScale();
            int min = 80;
            int max = 130;
            int step = 5;

            // The value snaps to the nearest 5% and is clamped. Scale 1.0 gives round(20) × 5 =
            // 100, 0.87 gives round(17.4) × 5 = 85, and 1.5 gives 150, clamped to 130.
            int startPercent = Math.max(min, Math.min(max, Math.round(original * 20f) * step));
            // heading()'s caption serves as the percent badge and is made visible.
            badge.setText(percent(startPercent));
            badge.setVisibility(View.VISIBLE);

            // A sample row that is resized as the slider moves.
            LinearLayout mock = new LinearLayout(context);
            mock.setOrientation(LinearLayout.HORIZONTAL);
            mock.setGravity(Gravity.CENTER_VERTICAL);
            int mockPad = dp(context, 12);
            mock.setPadding(mockPad, mockPad, mockPad, mockPad);
            GradientDrawable mockFrame = new GradientDrawable();
            mockFrame.setCornerRadius(dp(context, 16));
            mockFrame.setColor(ContextCompat.getColor(context, R.color.mobile_color_card));
            mock.setBackground(mockFrame);

            ImageView mockArt = new ImageView(context);
            // The sample art is a THUMB_DEFAULT picture, a thumbnail with a title block.
            mockArt.setImageDrawable(new Picture(context, THUMB_DEFAULT));
            // The base size is 96 by 54 dp; apply scales it.
            mock.addView(mockArt, new LinearLayout.LayoutParams(dp(context, 96), dp(context, 54)));

            LinearLayout mockText = new LinearLayout(context);
            mockText.setOrientation(LinearLayout.VERTICAL);
            TextView mockTitle = new TextView(context);
            mockTitle.setText(R.string.mobile_settings_interface_size_sample);
            mockTitle.setTextColor(ContextCompat.getColor(context, R.color.mobile_color_on_surface));
            mockTitle.setMaxLines(2);
            TextView mockMeta = new TextView(context);
            mockMeta.setText(R.string.mobile_settings_interface_size_sample_meta);
            mockMeta.setTextColor(ContextCompat.getColor(context, R.color.mobile_color_on_surface_secondary));
            mockText.addView(mockTitle);
            mockText.addView(mockMeta);
            LinearLayout.LayoutParams mtlp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            mtlp.setMarginStart(dp(context, 12));
            mock.addView(mockText, mtlp);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.topMargin = dp(context, 12);
            column.addView(mock, mlp);

            Slider slider = new Slider(context);
            slider.setValueFrom(min);
            slider.setValueTo(max);
            slider.setStepSize(step);
            // The snapped start is a step multiple inside the range, which the Material Slider
            // needs for its value.
            slider.setValue(startPercent);
            // The floating label shows the rounded value, for example "115%".
            slider.setLabelFormatter(value -> percent(Math.round(value)));
            slider.setContentDescription(r.title);
            column.addView(slider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Sizes are relative to the scale in force when the page was built.
            Runnable[] apply = new Runnable[1];
            apply[0] = () -> {
                // factor compares the slider with the scale the page was built with. Built at 1.0
                // with the slider at 120, it is 1.2: title 18 sp, meta 14.4 sp, art 1.2 × 96 dp
                // wide. Built at 0.87, the slider starts at 85 and the sample at 85 / 87 ≈ 0.98 of
                // its size.
                float factor = slider.getValue() / (original * 100f);
                mockTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * factor);
                mockMeta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * factor);
                // Art sizes are the dp() pixel sizes times the factor, rounded; requestLayout
                // applies them.
                mockArt.getLayoutParams().width = Math.round(dp(context, 96) * factor);
                mockArt.getLayoutParams().height = Math.round(dp(context, 54) * factor);
                mockArt.requestLayout();
                badge.setText(percent(Math.round(slider.getValue())));
            };
            // Running apply once makes the sample and badge match the start value before any drag.
            apply[0].run();

            // The value is only saved when the drag ends.
            slider.addOnChangeListener((s, value, fromUser) -> {
                // Changes made in code are ignored; only user moves tick and refresh the sample.
                if (fromUser) {
                    Haptics.tick(s);
                    apply[0].run();
                }
            });
            slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override public void onStartTrackingTouch(Slider s) {}
                @Override
                public void onStopTrackingTouch(Slider s) {
                    // The slider value becomes a scale by dividing by 100: 115 becomes 1.15.
                    float next = s.getValue() / 100f;
                    // The new scale is compared with the stored scale, not the build-time one,
                    // with a 0.001 tolerance for float error. A drag that ends on the stored value
                    // saves nothing and offers no restart.
                    if (Math.abs(next - data.getUIScale()) > 0.001f) {
                        data.setUIScale(next);
                        if (listener instanceof SettingsPageFragment) {
                            ((SettingsPageFragment) listener).offerRestart();
                        }
                    }
                }
            });
            return column;
        };
        return r;
    }

    private static String percent(int value) {
        // Locale.US keeps ASCII digits whatever the device locale; "%%" is a literal percent sign,
        // so 105 gives "105%".
        return String.format(Locale.US, "%d%%", value);
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Side padding uses the shared row inset dimension; top and bottom padding are 12 dp.
        int side = context.getResources().getDimensionPixelSize(R.dimen.mobile_settings_row_inset);
        column.setPadding(side, dp(context, 12), side, dp(context, 12));
        return column;
    }

    /** Adds a title and a hidden caption below it to {@code column}; returns the caption. */
    static TextView heading(LinearLayout column, CharSequence title) {
        // The text sizes come from pixel dimensions, so COMPLEX_UNIT_PX applies them unchanged.
        Context context = column.getContext();
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.mobile_color_on_surface));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.mobile_settings_row_title_size));
        column.addView(titleView);

        TextView summary = new TextView(context);
        summary.setTextColor(ContextCompat.getColor(context, R.color.mobile_color_on_surface_secondary));
        summary.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.mobile_settings_row_summary_size));
        // The caption starts hidden; callers show it when they put text in it, as slider() does.
        summary.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(context, 2);
        column.addView(summary, lp);
        return summary;
    }

    private static int dp(Context c, int dp) {
        // Rounds to whole pixels: at density 2.75, 5 dp is 13.75 and becomes 14 px.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    // ── Drawing ─────────────────────────────────────────────────────────────────────────────────

    private static final class Picture extends Drawable {
        /**
         * A fixed highlight colour for brand marks, progress and selected dots across all
         * pictures; only the YOU_GLOW_ACCENT case reads the app's Accent colours.
         */
        private static final int ACCENT = 0xFFFF453A;

        /**
         * The first colour is repeated at the end, so a sweep gradient over these stops joins
         * without a seam at 360 degrees.
         */
        private static final int[] SIRI = {
                0xFFFF6A88, 0xFFFFB86B, 0xFFB45CFF, 0xFF5E9BFF,
                0xFF4FD8FF, 0xFFFF6A88,
        };

        /** Tab colours used by the {@link #GLOW_TABS} picture. */
        private static final int[] TAB_COLORS = {0xFF0A84FF, 0xFFFF375F, 0xFFFF9F0A, 0xFF30D158};

        /**
         * One Paint serves every drawing call. Helpers set style and colour each time, and steps
         * that change stroke, cap, shader, alpha or text settings set them back afterwards. Its
         * colour filter carries the lit state to everything drawn through it.
         */
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * mRect and mPath are scratch objects shared by helpers, so a helper that resets mPath
         * destroys any path its caller still needs.
         */
        private final RectF mRect = new RectF();
        private final Path mPath = new Path();
        /**
         * The context is kept for resource icons and the accent index, both read while drawing.
         */
        private final Context mContext;
        private final int mKind;
        /**
         * The palette is fixed in the constructor from the kind and night mode, so a later
         * night-mode change needs a new Picture.
         */
        @ColorInt private final int mScreen;
        @ColorInt private final int mBlock;
        @ColorInt private final int mLine;
        @ColorInt private final int mInk;

        /** 1 → shown in colour, 0 → greyscale. */
        private final ColorMatrix mSaturation = new ColorMatrix();
        /**
         * mLitAnimator is the running lit animation or null; mLit is the current saturation from 0
         * to 1 and starts fully lit.
         */
        private ValueAnimator mLitAnimator;
        private float mLit = 1f;

        Picture(Context context, int kind) {
            mContext = context;
            mKind = kind;

            // Player pictures are always dark.
            boolean dark = kind == THEME_DARK || kind == FX_SEEK_PILL || kind == FX_SEEK_LINE
                    || kind == FX_HEATMAP || kind == FX_SEEK_TAP || kind == YOU_GLOW_ACCENT
                    || kind == YOU_GLOW_RGB || isNight(context, kind);
            // The four palette entries are the screen background, content blocks, lines and text
            // ink, each with a dark and a light value.
            mScreen = dark ? 0xFF0F0F0F : Color.WHITE;
            mBlock = dark ? 0xFF2C2C30 : 0xFFE3E3E3;
            mLine = dark ? 0xFF404046 : 0xFFCFCFCF;
            mInk = dark ? 0xFFE8E8E8 : 0xFF303030;
        }

        private static boolean isNight(Context context, int kind) {
            // Light and system theme pictures always get the light palette; THEME_SYSTEM paints
            // its dark half with explicit colours in draw().
            if (kind == THEME_LIGHT || kind == THEME_SYSTEM) return false;
            return (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        }

        // ── Lit / unlit ──────────────────────────────────────────────────────────────────────────

        /** Jumps to a state with no animation. */
        void setLit(boolean on) {
            // A running animation is cancelled so its later frames cannot overwrite the jump.
            if (mLitAnimator != null) mLitAnimator.cancel();
            setLitFraction(on ? 1f : 0f);
        }

        /** Eases toward lit/unlit, fading the host's alpha along with it. */
        void animateLit(boolean on, View host) {
            if (mLitAnimator != null) mLitAnimator.cancel();

            // The animation starts from the current mLit, so reversing a half-finished animation
            // continues from where it is.
            ValueAnimator animator = ValueAnimator.ofFloat(mLit, on ? 1f : 0f);
            animator.setDuration(220L);
            animator.setInterpolator(Motion.STANDARD);
            animator.addUpdateListener(a -> {
                setLitFraction((float) a.getAnimatedValue());
                // The host alpha follows mLit linearly from OFF_ALPHA to 1: at mLit 0.5 it is 0.55
                // + 0.5 × 0.45 = 0.775.
                host.setAlpha(OFF_ALPHA + mLit * (1f - OFF_ALPHA));
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator a) {
                    // The field is cleared only if this animator is still the current one.
                    // cancel() also delivers onAnimationEnd, so a replaced animator cannot clear
                    // its successor.
                    if (mLitAnimator == a) mLitAnimator = null;
                }
            });
            mLitAnimator = animator;
            animator.start();
        }

        private void setLitFraction(float lit) {
            mLit = lit;
            // Saturation 1 leaves colours unchanged and 0 gives greyscale; values between blend
            // the two.
            mSaturation.setSaturation(lit);
            // No filter at full saturation.
            mPaint.setColorFilter(lit >= 1f ? null : new ColorMatrixColorFilter(mSaturation));
            // invalidateSelf asks the host to redraw so the new filter shows.
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Empty bounds draw nothing, which also protects the size arithmetic below.
            if (bounds.isEmpty()) return;

            // FX_WATCHED is tested before the scene threshold, so it takes the thumbnail route
            // although its value is above GLOW_WHITE.
            if ((mKind >= THUMB_DEFAULT && mKind <= THUMB_END) || mKind == FX_WATCHED) {
                thumbnail(canvas, new RectF(bounds));
                return;
            }
            if (mKind >= GLOW_WHITE) {
                scene(canvas, new RectF(bounds));
                return;
            }
            // The phone is the tile width or 58% of the tile height, whichever is smaller, centred
            // and full height. A 200 by 100 tile gives a phone 58 wide, from x 71 to 129.
            float width  = Math.min(bounds.width(), bounds.height() * 0.58f);
            float half   = width / 2f;
            RectF phone  = new RectF(bounds.exactCenterX() - half, bounds.top,
                    bounds.exactCenterX() + half, bounds.bottom);

            if (mKind == THEME_SYSTEM) {
                // Light phone, with a dark one over its lower-right half.
                phone(canvas, phone, THEME_LIGHT, Color.WHITE, 0xFFE3E3E3, 0xFFCFCFCF);

                // clipPath takes the path's shape at the call, so phone() later resetting mPath
                // for the dark frame does not change the clip.
                canvas.save();
                mPath.reset();
                mPath.moveTo(phone.right, phone.top);
                mPath.lineTo(phone.right, phone.bottom);
                mPath.lineTo(phone.left, phone.bottom);
                mPath.close();
                canvas.clipPath(mPath);
                phone(canvas, phone, THEME_DARK, 0xFF0F0F0F, 0xFF2C2C30, 0xFF404046);
                canvas.restore();
            } else {
                // Single-theme pictures use the palette chosen in the constructor.
                phone(canvas, phone, mKind, mScreen, mBlock, mLine);
            }
        }

        /** A phone outline showing the screen that {@code kind} stands for. */
        private void phone(Canvas canvas, RectF phone, int kind, @ColorInt int screen,
                           @ColorInt int card, @ColorInt int line) {
            // Draws the frame, the content for the kind, then the bottom bar or search button, all
            // clipped to the rounded frame, and finally strokes the frame. mPath must hold the
            // frame until outline(), so nothing in between may reset it; block, pill and magnifier
            // only use mRect.
            float w = phone.width();
            float h = phone.height();

            mPath.reset();
            // Frame corners are 16% of the phone width.
            float frameRadius = w * 0.16f;
            mPath.addRoundRect(phone, frameRadius, frameRadius, Path.Direction.CW);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(screen);
            canvas.drawPath(mPath, mPaint);

            canvas.save();
            // The clip cuts rows that run past the bottom or right edge at the rounded frame,
            // which is why the loops below stop only after passing the edge.
            canvas.clipPath(mPath);

            float inset = w * 0.10f;
            float left = phone.left + inset;
            float right = phone.right - inset;
            float top = phone.top + inset;

            // Watch screens have no brand mark at the top.
            boolean watch = (kind == WATCH_COMPACT || kind == WATCH_CLASSIC);
            if (!watch) {
                // The brand bar is 30% of the width and 4% of the height; content then starts 9%
                // of the height lower.
                block(canvas, left, top, left + w * 0.30f, top + h * 0.04f, ACCENT);
                top += h * 0.09f;
            }

            switch (kind) {
                case SHELVES:
                    // Each shelf is a heading line and then a row of cards 42% wide with 6% gaps.
                    // Cards are added until one starts past the right edge, so the last card shows
                    // cut off.
                    while (top < phone.bottom) {
                        block(canvas, left, top, left + w * 0.4f, top + h * 0.03f, line);
                        float rowTop = top + h * 0.055f;
                        float cardW = w * 0.42f;
                        for (float x = left; x < phone.right; x += w * 0.06f + cardW) {
                            block(canvas, x, rowTop, x + cardW, rowTop + h * 0.13f, card);
                        }
                        top = rowTop + h * 0.18f;
                    }
                    break;

                case LIST:
                    // Rows repeat every 13% of the height: a thumbnail over the left 45% of the
                    // content width, with two text lines beside it.
                    for (; top < phone.bottom; top += h * 0.13f) {
                        float thumbRight = left + (right - left) * 0.45f;
                        block(canvas, left, top, thumbRight, top + h * 0.09f, card);
                        float textLeft = thumbRight + w * 0.06f;
                        block(canvas, textLeft, top + h * 0.01f, right, top + h * 0.035f, line);
                        block(canvas, textLeft, top + h * 0.05f, right - w * 0.15f, top + h * 0.075f, line);
                    }
                    break;

                case GRID: {
                    float gap = w * 0.08f;
                    float cellW = (right - left - gap) / 2f;
                    // Even i draws the left cell and odd i the right one; the row moves down 26%
                    // of the height after each right cell.
                    for (int i = 0; top < phone.bottom; i++) {
                        float x = i % 2 == 0 ? left : left + cellW + gap;
                        block(canvas, x + cellW * 0.12f, top, x + cellW * 0.88f, top + h * 0.02f, line);
                        block(canvas, x, top + h * 0.03f, x + cellW, top + h * 0.16f, card);
                        block(canvas, x, top + h * 0.18f, x + cellW * 0.7f, top + h * 0.205f, line);
                        if (i % 2 == 1) top += h * 0.26f;
                    }
                    break;
                }

                case WATCH_COMPACT:
                case WATCH_CLASSIC: {
                    // Video with its progress, then title, channel row and the controls under it.
                    float videoBottom = phone.top + w * 0.62f;
                    mPaint.setColor(0xFF1C1C1E);
                    canvas.drawRect(phone.left, phone.top, phone.right, videoBottom, mPaint);
                    mPaint.setColor(ACCENT);
                    canvas.drawRect(phone.left, videoBottom - h * 0.01f, phone.left + w * 0.4f, videoBottom, mPaint);

                    float titleTop = videoBottom + inset;
                    block(canvas, left, titleTop, right - w * 0.12f, titleTop + h * 0.03f, line);
                    float metaTop = titleTop + h * 0.045f;
                    float span = right - left;
                    block(canvas, left, metaTop, left + span * 0.45f, metaTop + h * 0.022f, line);
                    float gapH = h * 0.05f;
                    float rowTop = metaTop + gapH;
                    float avatar = h * 0.028f;
                    mPaint.setColor(card);
                    canvas.drawCircle(left + avatar, rowTop + avatar, avatar, mPaint);
                    block(canvas, left + avatar * 2.6f, rowTop + avatar * 0.6f, left + w * 0.34f,
                            rowTop + avatar * 1.4f, line);

                    // chipH is twice the avatar radius, so chips match the avatar's height.
                    float chipH = avatar * 2f;
                    float next;
                    if (kind == WATCH_COMPACT) {
                        // Compact: a row of chips and one wide card.
                        float chipBottom = rowTop + chipH;
                        // The first chip is filled with the ink opposite to the screen colour
                        // passed in: dark ink on a white screen, light ink otherwise.
                        pill(canvas, left + w * 0.38f, rowTop, left + w * 0.6f, chipBottom,
                                screen == Color.WHITE ? 0xFF303030 : 0xFFE8E8E8);
                        // More chips, 22% wide, repeat every 26% of the width until one starts
                        // past the edge.
                        for (float x = left + w * 0.64f; x < phone.right; x += w * 0.26f) {
                            pill(canvas, x, rowTop, x + w * 0.22f, chipBottom, card);
                        }
                        float boxTop = rowTop + (chipH + h * 0.04f);
                        block(canvas, left, boxTop, right, boxTop + h * 0.09f, card);
                        next = boxTop + h * 0.12f;
                    } else {
                        // Classic: a subscribe pill and four round action buttons.
                        pill(canvas, right - w * 0.26f, rowTop, right, rowTop + chipH, ACCENT);
                        float actionsTop = rowTop + (chipH + h * 0.04f);
                        float radius = w * 0.07f;
                        for (int i = 0; i < 4; i++) {
                            // The four action buttons are centred in quarters of the content
                            // width, each with a label bar under it.
                            float x = left + (i + 0.5f) * span / 4f;
                            mPaint.setColor(card);
                            canvas.drawCircle(x, actionsTop + radius, radius, mPaint);
                            float labelHalf = w * 0.06f;
                            float labelTop = actionsTop + radius * 2.4f;
                            block(canvas, x - labelHalf, labelTop, labelHalf + x, h * 0.018f + labelTop, line);
                        }
                        next = actionsTop + (radius * 2.4f + gapH);
                    }
                    // The remaining space fills with cards every 16% of the height, starting below
                    // whichever watch layout was drawn.
                    for (; next < phone.bottom; next += h * 0.16f) {
                        block(canvas, left, next, right, next + h * 0.13f, card);
                    }
                    break;
                }

                default:
                    // Feed: large cards with a title and a meta line.
                    while (top < phone.bottom) {
                        // The feed layout serves FEED, the theme kinds and the FAB kinds. Cards
                        // are 24% tall with a title and a meta line, and they repeat every 40% of
                        // the height (0.27 + 0.05 + 0.08).
                        block(canvas, left, top, right, top + h * 0.24f, card);
                        float titleTop = top + h * 0.27f;
                        float lineH = h * 0.03f;
                        block(canvas, left, titleTop, right - w * 0.15f, titleTop + lineH, line);
                        float metaTop = titleTop + h * 0.05f;
                        block(canvas, left, metaTop, left + (right - left) * 0.5f, metaTop + lineH, line);
                        top = metaTop + h * 0.08f;
                    }
                    break;
            }

            if (kind == FAB_RIGHT || kind == FAB_LEFT) {
                // A round search button on the chosen side instead of the bottom bar.
                float fab = w * 0.14f;
                // The button centre sits one radius in from the content edge on the chosen side
                // and one radius above the bottom inset.
                float fcx = (kind == FAB_LEFT) ? left + fab : right - fab;
                float fcy = phone.bottom - inset - fab;
                // The fill in the screen colour hides the cards underneath, then the rim is
                // stroked in the line colour.
                mPaint.setColor(screen);
                canvas.drawCircle(fcx, fcy, fab, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(Math.max(1f, w * 0.015f));
                mPaint.setColor(line);
                canvas.drawCircle(fcx, fcy, fab, mPaint);
                magnifier(canvas, fcx, fcy, fab * 0.5f, screen == Color.WHITE ? 0xFF303030 : 0xFFE8E8E8);
            } else if (!watch) {
                // Bottom navigation bar.
                float barTop = phone.bottom - inset - h * 0.085f;
                // A screen-coloured rounded backing, slightly larger than the bar, masks the cards
                // beneath before the bar itself is drawn.
                mPaint.setColor(screen);
                float pad = inset * 0.3f;
                mRect.set(left - pad, barTop - pad, right + pad, phone.bottom - inset * 0.7f);
                canvas.drawRoundRect(mRect, mRect.height() / 2f, mRect.height() / 2f, mPaint);
                block(canvas, left, barTop, right, phone.bottom - inset, card);
                float dot = h * 0.022f;
                float dotY = (barTop + phone.bottom - inset) / 2f;
                for (int i = 0; i < 4; i++) {
                    // The four dots are centred in quarters, and the first uses ACCENT as the
                    // selected tab.
                    mPaint.setColor(i == 0 ? ACCENT : line);
                    canvas.drawCircle(left + (right - left) * (i + 0.5f) / 4f, dotY, dot, mPaint);
                }
            }
            // restore() drops the frame clip, so the outline stroke is not cut in half at the
            // edge.
            canvas.restore();
            // outline() strokes mPath, which still holds the frame added at the start.
            outline(canvas, w, line);
        }

        /** Strokes the phone frame left in {@link #mPath}. */
        private void outline(Canvas canvas, float width, @ColorInt int colour) {
            mPaint.setStyle(Paint.Style.STROKE);
            // The stroke is 1.5% of the phone width, and at least 1 px.
            mPaint.setStrokeWidth(Math.max(1f, width * 0.015f));
            mPaint.setColor(colour);
            canvas.drawPath(mPath, mPaint);
            // The paint is left in FILL style for whatever draws next.
            mPaint.setStyle(Paint.Style.FILL);
        }

        /** A landscape video thumbnail with a sun, a hill and a title or progress bar. */
        private void thumbnail(Canvas canvas, RectF tile) {
            // The card is the 16:9 height of the tile width, capped by the tile height and centred
            // vertically; a 100 by 80 tile gives a card 56.25 tall.
            float h = Math.min(tile.height(), tile.width() * 0.5625f);
            RectF card = new RectF(tile.left, tile.centerY() - h / 2f,
                    tile.right, tile.centerY() + h / 2f);
            // Corners are 14% of the card height.
            float r = h * 0.14f;

            mPath.reset();
            mPath.addRoundRect(card, r, r, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(mPath);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mBlock);
            canvas.drawRect(card, mPaint);

            // Horizontal position of the sun, and the watched fraction of the progress bar.
            float sunX = mKind == THUMB_START ? 0.12f : mKind == THUMB_MIDDLE ? 0.50f :
                    mKind == THUMB_END ? 0.88f : 0.70f;
            // sunX is 0.12 for THUMB_START, 0.50 for THUMB_MIDDLE, 0.88 for THUMB_END, and 0.70
            // for THUMB_DEFAULT and FX_WATCHED.
            mPaint.setColor(0xFFFFB300);
            canvas.drawCircle(card.left + card.width() * sunX, card.top + h * 0.30f, h * 0.13f, mPaint);

            mPaint.setColor(mLine);
            Path ridge = new Path();
            ridge.moveTo(card.left, card.bottom);
            // The ridge runs from the bottom-left corner up to 50% of the card height, down to
            // 70%, up to 42%, then to the bottom-right corner.
            ridge.lineTo(card.left + card.width() * 0.30f, card.top + h * 0.50f);
            ridge.lineTo(card.left + card.width() * 0.50f, card.top + h * 0.70f);
            ridge.lineTo(card.left + card.width() * 0.72f, card.top + h * 0.42f);
            ridge.lineTo(card.right, card.bottom);
            ridge.close();
            canvas.drawPath(ridge, mPaint);

            // THUMB_DEFAULT draws a title block instead of a progress bar.
            if (mKind == THUMB_DEFAULT) {
                block(canvas, card.left + card.width() * 0.08f, card.top + h * 0.62f,
                        card.left + card.width() * 0.60f, card.top + h * 0.80f, ACCENT);
            } else {
                // The bar is 6% of the card height along the bottom, and its ACCENT part ends at
                // sunX. Every kind but FX_WATCHED adds a knob there.
                float barY = card.bottom - h * 0.06f;
                mPaint.setColor(0x66FFFFFF);
                canvas.drawRect(card.left, barY, card.right, card.bottom, mPaint);
                mPaint.setColor(ACCENT);
                canvas.drawRect(card.left, barY, card.left + card.width() * sunX, card.bottom, mPaint);
                if (mKind != FX_WATCHED) {
                    canvas.drawCircle(card.left + card.width() * sunX, barY, h * 0.08f, mPaint);
                }
            }
            canvas.restore();
        }

        /** A small landscape scene for the kinds from {@link #GLOW_WHITE} on. */
        private void scene(Canvas canvas, RectF tile) {
            // Each case below lays out its shapes as fractions of the tile's w and h around its
            // centre cx, cy.
            float w = tile.width();
            float h = tile.height();
            float cx = tile.centerX();
            float cy = tile.centerY();

            // For the player button kinds 59 to 63, kind minus 59 picks which of the five slots is
            // highlighted.
            if (mKind >= MT_BUTTON_MODE && mKind <= MT_BUTTON_COMMENTS) {
                // The player buttons in a row, with this kind's button highlighted.
                int[] icons = {
                        R.drawable.ic_meetune_autoplay,
                        R.drawable.ic_meetune_lyrics,
                        R.drawable.ic_mobile_cast,
                        R.drawable.ic_player_queue,
                        R.drawable.ic_watch_comment,
                };
                // There are five equal slots. The circle radius is 42% of a slot or 30% of the
                // height, whichever is smaller, and the active circle is 12% larger.
                float slot = w / 5f;
                float chip = Math.min(slot * 0.42f, h * 0.30f);
                for (int i = 0; i < 5; i++) {
                    boolean active = i == mKind - MT_BUTTON_MODE;
                    float x = tile.left + slot * (i + 0.5f);
                    mPaint.setColor(active ? ACCENT : mBlock);
                    canvas.drawCircle(x, cy, active ? chip * 1.12f : chip, mPaint);

                    // Icons draw through their own Drawable, not mPaint, so the lit saturation
                    // filter does not reach them; a null drawable just skips the icon.
                    Drawable icon = ContextCompat.getDrawable(mContext, icons[i]);
                    if (icon != null) {
                        // mutate() gives this icon its own state, so the tint does not affect
                        // other users of the same resource.
                        icon = icon.mutate();
                        icon.setTint(active ? Color.WHITE : mInk);
                        // The icon half-size is 68% of the circle radius when active and 60%
                        // otherwise.
                        int iconHalf = Math.round(chip * (active ? 0.68f : 0.60f));
                        icon.setBounds(
                                Math.round(x) - iconHalf,
                                Math.round(cy) - iconHalf,
                                Math.round(x) + iconHalf,
                                Math.round(cy) + iconHalf);
                        icon.draw(canvas);
                    }
                }
                return;
            }

            switch (mKind) {
                case GLOW_ACCENT:
                case GLOW_TABS:
                case GLOW_WHITE:
                case GLOW_OFF: {
                    // The bar is 44% of the tile height across the full width.
                    RectF bar = new RectF(tile.left, cy - h * 0.22f, tile.right, cy + h * 0.22f);
                    pill(canvas, bar.left, bar.top, bar.right, bar.bottom, mBlock);

                    @ColorInt int coloured;
                    if (mKind == GLOW_WHITE) {
                        // GLOW_WHITE uses the ink colour on the dark palette and replaces the
                        // light palette's 0xFF303030 ink with 0xFF8E8E93.
                        coloured = mInk == 0xFF303030 ? 0xFF8E8E93 : mInk;
                    } else if (mKind == GLOW_TABS) {
                        coloured = TAB_COLORS[0];
                    } else {
                        coloured = ACCENT;
                    }

                    // dot is the centre of the first of four slots: the left edge plus one eighth
                    // of the width.
                    float dot = bar.width() / 8f + bar.left;
                    if (mKind != GLOW_OFF) {
                        // The glow radius is 1.1 times the bar height around the first dot;
                        // GLOW_OFF skips it.
                        glow(canvas, dot, cy, bar.height() * 1.1f, coloured);
                    }

                    for (int i = 0; i < 4; i++) {
                        @ColorInt int colour;
                        // Dots after the first use TAB_COLORS for GLOW_TABS and the line colour
                        // otherwise. The first dot takes the glow colour, or plain ink for
                        // GLOW_OFF.
                        if (i != 0) {
                            colour = (mKind == GLOW_TABS) ? TAB_COLORS[i] : mLine;
                        } else {
                            colour = (mKind != GLOW_OFF) ? coloured : mInk;
                        }
                        mPaint.setColor(colour);
                        canvas.drawCircle(bar.left + bar.width() * (i + 0.5f) / 4f, cy,
                                bar.height() * 0.20f, mPaint);
                    }
                    break;
                }

                case FX_REFRESH: {
                    // A spinner arc with pull waves beside it.
                    float arrowX = cx - h * 0.30f;
                    mPaint.setColor(mBlock);
                    canvas.drawCircle(arrowX, cy, h * 0.32f, mPaint);

                    float radius = h * 0.17f;
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeCap(Paint.Cap.ROUND);
                    mPaint.setStrokeWidth(h * 0.06f);
                    mPaint.setColor(ACCENT);
                    mRect.set(arrowX - radius, cy - radius, arrowX + radius, cy + radius);
                    // The arc starts at −60 degrees and sweeps 280, leaving an 80 degree opening.
                    canvas.drawArc(mRect, -60f, 280f, false, mPaint);

                    mPaint.setColor(mInk);
                    mPaint.setStrokeWidth(h * 0.05f);
                    for (int i = 1; i <= 2; i++) {
                        // The waves are 70 degree arcs facing right, centred 0.2 h to the right of
                        // the circle, with radius 0.30 h and then 0.44 h.
                        float spread = (i * 0.14f + 0.16f) * h;
                        float arcX = h * 0.2f + arrowX;
                        mRect.set(arcX - spread, cy - spread, arcX + spread, cy + spread);
                        canvas.drawArc(mRect, -35f, 70f, false, mPaint);
                    }
                    // Cap and style go back to their defaults because the shared paint carries
                    // them to later draws.
                    mPaint.setStrokeCap(Paint.Cap.BUTT);
                    mPaint.setStyle(Paint.Style.FILL);
                    return;
                }

                case FX_SHORTS: {
                    canvas.save();
                    // The clip to the tile cuts the last card, which starts inside the tile but
                    // ends outside it.
                    canvas.clipRect(tile);
                    float x = tile.left + w * 0.05f;
                    block(canvas, x, tile.top + h * 0.06f, x + w * 0.32f, tile.top + h * 0.15f, mLine);
                    float cardHeight = h * 0.70f;
                    // Cards have 9:16 proportions and are 70% of the height tall, repeating with
                    // gaps of 8% of the height.
                    float cardWidth = cardHeight * 0.5625f;
                    while (x < tile.right) {
                        block(canvas, x, tile.top + h * 0.24f, x + cardWidth,
                                tile.top + h * 0.24f + cardHeight, mBlock);
                        block(canvas, x + cardWidth * 0.15f, tile.top + h * 0.80f,
                                x + cardWidth * 0.70f, tile.top + h * 0.86f, mLine);
                        x += h * 0.08f + cardWidth;
                    }
                    canvas.restore();
                    return;
                }

                case FX_GLASS: {
                    float pillTop = cy + h * 0.02f;
                    RectF pill = new RectF(tile.left, pillTop, tile.right, pillTop + h * 0.40f);
                    stripes(canvas, tile);
                    // The pill uses the screen colour at alpha 0x66, so the stripes show through
                    // it.
                    pill(canvas, pill.left, pill.top, pill.right, pill.bottom, 0x66000000 | (mScreen & 0x00FFFFFF));
                    float iconX = pill.left + pill.width() * 0.30f;
                    float iconY = pill.centerY();
                    // The lens radius is 62% of the pill height, so the lens overhangs the pill
                    // above and below.
                    float iconR = pill.height() * 0.62f;
                    canvas.save();
                    mPath.reset();
                    mPath.addCircle(iconX, iconY, iconR, Path.Direction.CW);
                    canvas.clipPath(mPath);
                    // Scaling by 1.4 about the lens centre inside the circular clip makes the
                    // second stripes() call look magnified; restore removes both the clip and the
                    // scale.
                    canvas.scale(1.4f, 1.4f, iconX, iconY);
                    stripes(canvas, tile); // magnified stripes inside the lens
                    canvas.restore();
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(Math.max(1f, h * 0.035f));
                    // The lens gets a light rim, and FILL is restored after it.
                    mPaint.setColor(0xCCFFFFFF);
                    canvas.drawCircle(iconX, iconY, iconR, mPaint);
                    mPaint.setStyle(Paint.Style.FILL);
                    return;
                }

                case FX_FROST:
                case BUTTONS_SEE_THROUGH:
                case BUTTONS_MINIMAL: {
                    // Player transport buttons over a video frame.
                    float radius = h * 0.14f;
                    mPath.reset();
                    mPath.addRoundRect(tile, radius, radius, Path.Direction.CW);
                    canvas.save();
                    canvas.clipPath(mPath);
                    mPaint.setColor(0xFF23263A);
                    canvas.drawRect(tile, mPaint);
                    mPaint.setColor(0xFFFFB300);
                    canvas.drawCircle(tile.left + w * 0.78f, tile.top + h * 0.28f, radius, mPaint);
                    mPaint.setColor(0xFF3A4060);
                    Path hills = new Path();
                    hills.moveTo(tile.left, tile.bottom);
                    hills.lineTo(tile.left + w * 0.30f, tile.top + h * 0.45f);
                    hills.lineTo(tile.left + w * 0.55f, tile.top + h * 0.70f);
                    hills.lineTo(tile.left + w * 0.80f, tile.top + h * 0.40f);
                    hills.lineTo(tile.right, tile.bottom);
                    hills.close();
                    canvas.drawPath(hills, mPaint);
                    canvas.restore();

                    // There are three buttons, at cx − 0.5 h, cx and cx + 0.5 h; the middle one is
                    // larger (0.22 h against 0.16 h).
                    float gap = h * 0.50f;
                    for (int side = -1; side <= 1; side++) {
                        float buttonR = side == 0 ? h * 0.22f : h * 0.16f;
                        float buttonX = side * gap + cx;
                        // direction −1 points the left button's triangle left; the middle and
                        // right triangles point right.
                        int direction = side < 0 ? -1 : 1;
                        if (mKind == BUTTONS_MINIMAL) {
                            // Bare triangles with a drop shadow.
                            triangle(canvas, buttonX, cy + h * 0.015f, buttonR * 0.68f, direction, 0x66000000);
                            triangle(canvas, buttonX, cy, buttonR * 0.6f, direction, Color.WHITE);
                        } else {
                            boolean frosted = mKind == FX_FROST;
                            // FX_FROST uses a light translucent fill with a brighter rim;
                            // BUTTONS_SEE_THROUGH uses a dark translucent fill with a faint rim.
                            mPaint.setColor(frosted ? 0x59FFFFFF : 0x73000000);
                            canvas.drawCircle(buttonX, cy, buttonR, mPaint);
                            mPaint.setStyle(Paint.Style.STROKE);
                            mPaint.setStrokeWidth(Math.max(1f, h * 0.025f));
                            mPaint.setColor(frosted ? 0x99FFFFFF : 0x40FFFFFF);
                            canvas.drawCircle(buttonX, cy, buttonR, mPaint);
                            mPaint.setStyle(Paint.Style.FILL);
                            triangle(canvas, buttonX, cy, buttonR * 0.45f, direction, Color.WHITE);
                        }
                    }
                    break;
                }

                case FX_MOTION: {
                    RectF pill = new RectF(tile.left, cy - h * 0.22f, tile.right, cy + h * 0.22f);
                    pill(canvas, pill.left, pill.top, pill.right, pill.bottom, mBlock);
                    for (int i = 0; i < 4; i++) {
                        float dotX = pill.left + pill.width() * (i + 0.5f) / 4f;
                        mPaint.setColor(mLine);
                        canvas.drawCircle(dotX, cy, pill.height() * 0.20f, mPaint);
                    }
                    // A moving indicator with a fading trail behind it.
                    float wake = pill.height() * 0.44f;
                    float orbX = pill.left + pill.width() * 1.5f / 4f;
                    for (int i = 3; i >= 1; i--) {
                        // Trail circles step back 0.7 radii each, in ink with alpha (4 − i) × 24
                        // shifted into the top byte. The farthest (i 3) is 24, then 48, then 72,
                        // so the trail fades away from the indicator.
                        mPaint.setColor(((4 - i) * 24 << 24) | (mInk & 0x00FFFFFF));
                        canvas.drawCircle(orbX - wake * 0.7f * i, cy, wake, mPaint);
                    }
                    mPaint.setColor(0x50000000 | (mInk & 0x00FFFFFF));
                    canvas.drawCircle(orbX, cy, wake, mPaint);
                    mPaint.setColor(ACCENT);
                    canvas.drawCircle(orbX, cy, pill.height() * 0.20f, mPaint);
                    return;
                }

                case FX_PROGRESS: {
                    float start = tile.left + w * 0.06f;
                    float end = tile.right - w * 0.06f;
                    float halfHeight = h * 0.035f;
                    block(canvas, start, cy - halfHeight, end, cy + halfHeight, mLine);
                    // The playhead sits at 62% of the track, with a glow of radius 0.36 h and a
                    // white centre.
                    float position = start + (end - start) * 0.62f;
                    block(canvas, start, cy - halfHeight, position, cy + halfHeight, ACCENT);
                    glow(canvas, position, cy, h * 0.36f, ACCENT);
                    mPaint.setColor(ACCENT);
                    canvas.drawCircle(position, cy, h * 0.10f, mPaint);
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(position, cy, h * 0.045f, mPaint);
                    return;
                }

                case SEARCH_GLOW: {
                    float inset = h * 0.08f;
                    RectF bar = new RectF(tile.left + inset, tile.top + inset, tile.right - inset, tile.bottom - inset);
                    float rr = h * 0.16f;
                    mPaint.setColor(mScreen);
                    canvas.drawRoundRect(bar, rr, rr, mPaint);

                    // A sweep gradient runs around the tile centre. A stroke 10% of h wide at
                    // alpha 102 of 255 forms the soft glow, and a 4% stroke at full alpha forms
                    // the sharp edge; paint alpha scales the shader's colours.
                    mPaint.setShader(new SweepGradient(cx, cy, SIRI, null));
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(h * 0.10f);
                    mPaint.setAlpha(102);
                    canvas.drawRoundRect(bar, rr, rr, mPaint);
                    mPaint.setStrokeWidth(h * 0.04f);
                    mPaint.setAlpha(255);
                    canvas.drawRoundRect(bar, rr, rr, mPaint);
                    mPaint.setShader(null);
                    mPaint.setStyle(Paint.Style.FILL);

                    float dot = h * 0.14f;
                    // The inner field is a pill inset 0.14 h from the bar edges, ending 0.32 h
                    // below the tile top.
                    pill(canvas, bar.left + dot, bar.top + dot, bar.right - dot, bar.top + h * 0.32f, mBlock);
                    return;
                }

                case TYPING_GLOW: {
                    // A search bar with a gradient line of typed text and a caret.
                    float half = h * 0.22f;
                    float gt = cy - half;
                    float gb = cy + half;
                    pill(canvas, tile.left, gt, tile.right, gb, mBlock);

                    float barH = gb - gt;
                    // The magnifier sits 0.55 bar heights from the left at size 0.28 bar heights,
                    // and the text starts at 1.05 bar heights.
                    magnifier(canvas, barH * 0.55f + tile.left, cy, barH * 0.28f, mInk);
                    float textStart = tile.left + barH * 1.05f;
                    float textEnd = tile.right - w * 0.22f;
                    // The gradient runs horizontally from textStart to textEnd; CLAMP holds the
                    // end colours outside that span.
                    mPaint.setShader(new LinearGradient(textStart, 0f, textEnd, 0f, SIRI, null,
                            Shader.TileMode.CLAMP));
                    float textHalf = h * 0.06f;
                    mRect.set(textStart, cy - textHalf, textEnd, cy + textHalf);
                    canvas.drawRoundRect(mRect, textHalf, textHalf, mPaint);
                    mPaint.setShader(null);

                    float caret = h * 0.12f;
                    // The caret block is 2% of the width wide, starts 3% of the width after the
                    // text end, and is 0.24 h tall.
                    block(canvas, w * 0.03f + textEnd, cy - caret, textEnd + w * 0.05f, cy + caret, mInk);
                    return;
                }

                case FX_LABELS: {
                    // The chip is 60% of the tile height. Each of its four slots has a dot above
                    // the centre line and a label bar below it, the first slot in ACCENT.
                    RectF chip = new RectF(tile.left, cy - h * 0.30f, tile.right, cy + h * 0.30f);
                    pill(canvas, chip.left, chip.top, chip.right, chip.bottom, mBlock);
                    float dot = chip.height() * 0.13f;
                    for (int i = 0; i < 4; i++) {
                        float dotX = chip.left + chip.width() * (i + 0.5f) / 4f;
                        @ColorInt int colour = i == 0 ? ACCENT : mLine;
                        mPaint.setColor(colour);
                        canvas.drawCircle(dotX, cy - chip.height() * 0.12f, dot, mPaint);
                        float labelHalf = dot * 1.8f;
                        block(canvas, dotX - labelHalf, chip.height() * 0.12f + cy,
                                dotX + labelHalf, chip.height() * 0.22f + cy, colour);
                    }
                    break;
                }

                case FX_TOP_BAR: {
                    // The screen is inset 8% of h on every side.
                    float marginX = h * 0.08f;
                    RectF screen = new RectF(tile.left + marginX, tile.top + marginX, tile.right - marginX,
                            tile.bottom - marginX);
                    mPaint.setColor(mScreen);
                    float cardRadius = h * 0.16f;
                    canvas.drawRoundRect(screen, cardRadius, cardRadius, mPaint);

                    float mark = h * 0.12f;
                    float markTop = screen.top + mark;
                    float markBottom = markTop + h * 0.20f;
                    // The left pill runs from the margin to the tile centre and the right one is
                    // 22% of the width wide; a logo dot sits on the left pill.
                    pill(canvas, screen.left + mark, markTop, cx, markBottom, mBlock);
                    pill(canvas, screen.right - mark - w * 0.22f, markTop, screen.right - mark,
                            markBottom, mBlock);

                    mPaint.setColor(ACCENT);
                    float logoX = screen.left + mark;
                    float logoOffset = h * 0.1f;
                    canvas.drawCircle(logoX + logoOffset, (markTop + markBottom) / 2f, h * 0.05f, mPaint);

                    for (int i = 0; i < 2; i++) {
                        // Two content rows sit 20% of h apart below the top bar.
                        float rowTop = markBottom + logoOffset + i * h * 0.20f;
                        block(canvas, screen.left + mark, rowTop, screen.right - mark, rowTop + mark, mLine);
                    }
                    break;
                }

                case FX_BRAND_NAME: {
                    // unit is 44% of h. The pill is 3.6 units wide and 1 unit tall, centred, and
                    // holds an ACCENT dot and then an ink line.
                    float unit = h * 0.44f;
                    float halfW = unit * 1.8f;
                    float halfH = unit / 2f;
                    RectF pill = new RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
                    pill(canvas, pill.left, pill.top, pill.right, pill.bottom, mBlock);

                    float dotX = pill.left + unit * 0.5f;
                    mPaint.setColor(ACCENT);
                    canvas.drawCircle(dotX, cy, unit * 0.24f, mPaint);

                    float lineHalf = unit * 0.09f;
                    block(canvas, dotX + unit * 0.45f, cy - lineHalf, pill.right - unit * 0.4f, cy + lineHalf, mInk);
                    return;
                }

                case MINI_DEFAULT:
                case MINI_MINIMAL:
                case MINI_MINIMAL2:
                case MINI_OFF: {
                    float radius = h * 0.14f;
                    // The mini screen is at most 1.5 times as wide as it is tall, centred in the
                    // tile.
                    float miniW = Math.min(w, h * 1.5f);
                    float half = miniW / 2f;
                    RectF base = new RectF(cx - half, tile.top, cx + half, tile.bottom);
                    mPaint.setColor(mScreen);
                    canvas.drawRoundRect(base, radius, radius, mPaint);

                    float pad = h * 0.1f;
                    // A video block runs from the top to 42% of h, with a title line under it.
                    block(canvas, base.left + pad, base.top + pad, base.right - pad, base.top + h * 0.42f, mBlock);
                    block(canvas, base.left + pad, h * 0.48f + base.top, base.right - pad * 3f,
                            h * 0.54f + base.top, mLine);
                    float edge = pad * 0.7f;
                    float dockBottom = base.bottom - edge;

                    // MINI_MINIMAL and MINI_MINIMAL2 draw a bar and end here with break; DEFAULT
                    // and OFF go on to the window below.
                    if (mKind != MINI_DEFAULT && mKind != MINI_OFF) {
                        // A bar docked at the bottom, floating in the MINI_MINIMAL2 case.
                        float barH = h * 0.26f;
                        float barInset = pad * 0.5f;
                        // The bar is 26% of h tall, inset half a pad from the sides, with its
                        // bottom 0.7 pad above the base.
                        RectF bar = new RectF(base.left + barInset, dockBottom - barH, base.right - barInset, dockBottom);
                        boolean floating = mKind == MINI_MINIMAL2;
                        if (floating) {
                            mPaint.setColor(0x993A3A44);
                            float corner = barH / 2f;
                            // The floating bar has a translucent fill, fully round ends and a
                            // light rim.
                            canvas.drawRoundRect(bar, corner, corner, mPaint);
                            mPaint.setStyle(Paint.Style.STROKE);
                            mPaint.setStrokeWidth(Math.max(1f, h * 0.015f));
                            mPaint.setColor(0x59FFFFFF);
                            canvas.drawRoundRect(bar, corner, corner, mPaint);
                            mPaint.setStyle(Paint.Style.FILL);
                        } else {
                            mPaint.setColor(0xFF000000);
                            float corner = barH * 0.3f;
                            canvas.drawRoundRect(bar, corner, corner, mPaint);
                        }

                        float inner = barH * 0.14f;
                        float inner2 = inner * 2f;
                        // The art width is the 16:9 width of the bar's inner height. barH 26 gives
                        // an inner pad of 3.64, art 18.72 tall and 33.28 wide.
                        float artW = (barH - inner2) * 16f / 9f;
                        RectF art;
                        float textLeft;
                        if (floating) {
                            float corner = barH * 0.3f;
                            art = new RectF(bar.left + corner, bar.top + inner, bar.left + corner + artW, bar.bottom - inner);
                            textLeft = art.right + inner;
                        } else {
                            // On the docked bar, the art fills the whole bar and the text starts
                            // two inner pads in.
                            art = new RectF(bar);
                            textLeft = bar.left + inner2;
                        }
                        float textRight = bar.right - barH * 1.5f;
                        video(canvas, art, floating ? inner : barH * 0.3f);
                        // The docked bar gets a half-transparent black layer that darkens the art
                        // under the text bars.
                        if (!floating) {
                            mPaint.setColor(0x80000000);
                            float corner = barH * 0.3f;
                            canvas.drawRoundRect(bar, corner, corner, mPaint);
                        }
                        // A title bar, then a subtitle 60% as wide. Text ends 1.5 bar heights
                        // before the right edge, leaving room for the two button circles.
                        block(canvas, textLeft, bar.top + barH * 0.3f, textRight, bar.top + barH * 0.44f, 0xFFE8E8E8);
                        block(canvas, textLeft, bar.top + barH * 0.56f, textLeft + (textRight - textLeft) * 0.6f,
                                bar.top + barH * 0.68f, 0xFF8E8E93);
                        mPaint.setColor(0x40FFFFFF);
                        for (int i = 0; i < 2; i++) {
                            // The button circles sit 0.45 and 1.07 bar heights in from the bar's
                            // right end.
                            canvas.drawCircle(bar.right - (i * 0.62f + 0.45f) * barH, bar.centerY(), barH * 0.26f,
                                    mPaint);
                        }
                        break;
                    }

                    // A small picture-in-picture window, crossed out when off.
                    float pipW = miniW * 0.44f;
                    // The window is 44% of the mini width with a 16:9 height, in the bottom-right
                    // corner at the edge margin.
                    RectF pip = new RectF(base.right - edge - pipW, dockBottom - pipW * 9f / 16f,
                            base.right - edge, dockBottom);
                    if (mKind == MINI_OFF) {
                        mPaint.setStyle(Paint.Style.STROKE);
                        mPaint.setStrokeWidth(Math.max(1f, h * 0.025f));
                        mPaint.setColor(mLine);
                        float corner = h * 0.06f;
                        canvas.drawRoundRect(pip, corner, corner, mPaint);
                        mPaint.setColor(ACCENT);
                        // An ACCENT diagonal from bottom-left to top-right crosses out the empty
                        // window.
                        canvas.drawLine(pip.left, pip.bottom, pip.right, pip.top, mPaint);
                        mPaint.setStyle(Paint.Style.FILL);
                        return;
                    }
                    video(canvas, pip, h * 0.06f);
                    mPaint.setColor(0x73000000);
                    // A small dark dot sits near the window's top-right corner.
                    canvas.drawCircle(pip.right - pip.height() * 0.2f, pip.top + pip.height() * 0.2f,
                            pip.height() * 0.12f, mPaint);
                    return;
                }

                case CHIPS_SEGMENT:
                case CHIPS_PILLS: {
                    // Chips are 24% of the width and 32% of the height, starting 4% in from the
                    // left.
                    float chipH = h * 0.32f;
                    float chipTop = cy - chipH / 2f;
                    float chipW = w * 0.24f;
                    float spacing = w * 0.03f;
                    float margin = w * 0.04f;
                    float x = tile.left + margin;
                    if (mKind == CHIPS_SEGMENT) {
                        // One track behind all segments, with no gaps.
                        pill(canvas, x, chipTop - chipH * 0.15f, tile.right - margin, chipTop + chipH * 1.15f, mBlock);
                        spacing = 0f;
                    }
                    for (int i = 0; i < 4; i++) {
                        float chipRight = x + chipW;
                        // A chip that would pass the right edge ends the row. With 3% gaps, a
                        // fourth pill would end at 0.04 + 3 × 0.27 + 0.24 = 1.09 of the width, so
                        // only three pills show. Segments have no gap, so the fourth ends at 0.04
                        // + 4 × 0.24 = 1.00, the edge itself.
                        if (!(chipRight <= tile.right)) break;
                        boolean first = i == 0;
                        // Segments fill only the first chip over the shared track, while pills
                        // fill every chip. The first chip is ink with a screen-coloured label.
                        if (first || mKind == CHIPS_PILLS) {
                            pill(canvas, x, chipTop, chipRight, chipTop + chipH, first ? mInk : mBlock);
                        }
                        float labelHalf = chipH * 0.1f;
                        block(canvas, x + chipW * 0.25f, cy - labelHalf, x + chipW * 0.75f, cy + labelHalf,
                                first ? mScreen : mLine);
                        x += chipW + spacing;
                    }
                    break;
                }

                case FX_BADGES: {
                    float gap = h * 0.02f;
                    // The video fills the top 76% of the tile, with corners of 10% of h.
                    video(canvas, new RectF(tile.left, tile.top + gap,
                            tile.right, tile.top + h * 0.76f), h * 0.10f);

                    float bTop = h * 0.43f + tile.top;
                    float bBottom = bTop + h * 0.25f;
                    float margin = w * 0.04f;
                    float bLeft = tile.left + margin;
                    pill(canvas, bLeft, bTop, tile.left + w * 0.47f, bBottom, mBlock);
                    // Equalizer bars
                    for (int i = 0; i < 3; i++) {
                        // The three bars are 1.8% of the width wide and 3.5% apart, the middle one
                        // taller. mid is the sum of the badge top and bottom, halved below to
                        // centre the bars on the badge.
                        float x = bLeft + (i * 0.035f + 0.035f) * w;
                        float barH = (i == 1 ? 0.15f : 0.09f) * h;
                        float mid = bTop + bBottom;
                        block(canvas, x, (mid - barH) / 2f, w * 0.018f + x, (mid + barH) / 2f, ACCENT);
                    }
                    mPaint.setColor(mInk);
                    mPaint.setTextSize(h * 0.18f);
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("Mix", w * 0.16f + bLeft, bBottom - h * 0.06f, mPaint);

                    float right = tile.left + w * 0.53f;
                    pill(canvas, right, bTop, tile.right - margin, bBottom, mBlock);
                    // A music note
                    float noteX = right + w * 0.065f;
                    // The note head sits near the pill's bottom, with a stem rising from it and a
                    // flag block across the top.
                    float noteY = bBottom - h * 0.075f;
                    mPaint.setColor(ACCENT);
                    canvas.drawCircle(noteX, noteY, h * 0.035f, mPaint);
                    float stemX = noteX + gap;
                    float stemTop = h * 0.055f + bTop;
                    block(canvas, stemX, stemTop, h * 0.045f + noteX, noteY, ACCENT);
                    block(canvas, stemX, stemTop, noteX + h * 0.095f, bTop + h * 0.085f, ACCENT);

                    mPaint.setColor(mInk);
                    mPaint.setTextSize(h * 0.16f);
                    canvas.drawText("3:21", right + w * 0.15f, bBottom - h * 0.065f, mPaint);

                    block(canvas, tile.left + margin, tile.top + h * 0.84f,
                            tile.right - w * 0.20f, tile.top + h * 0.91f, mLine);
                    return;
                }

                case FX_SEEK_PILL:
                case FX_SEEK_LINE: {
                    float cr = h * 0.14f;
                    // The video fills the tile. FX_SEEK_LINE adds a bottom bar; FX_SEEK_PILL adds
                    // a skip pill and a time.
                    video(canvas, tile, cr);

                    if (mKind == FX_SEEK_LINE) {
                        // A thin bar along the bottom edge.
                        canvas.save();
                        mPath.reset();
                        mPath.addRoundRect(tile, cr, cr, Path.Direction.CW);
                        canvas.clipPath(mPath);
                        // The bar is 4.5% of h tall and 62% filled, clipped to the video's rounded
                        // corners.
                        float bar = tile.bottom - h * 0.045f;
                        mPaint.setColor(mLine);
                        canvas.drawRect(tile.left, bar, tile.right, tile.bottom, mPaint);
                        mPaint.setColor(ACCENT);
                        canvas.drawRect(tile.left, bar, tile.left + w * 0.62f, tile.bottom, mPaint);
                        canvas.restore();
                        return;
                    }

                    float inset = h * 0.24f;
                    // The pill takes the right 28% of the width, 24% of h in from the top and
                    // bottom.
                    RectF skipPill = new RectF(tile.left + w * 0.68f, tile.top + inset, tile.right - w * 0.04f,
                            tile.bottom - inset);
                    pill(canvas, skipPill.left, skipPill.top, skipPill.right, skipPill.bottom, mBlock);

                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(Math.max(1f, h * 0.025f));
                    mPaint.setStrokeCap(Paint.Cap.ROUND);
                    mPaint.setColor(mInk);
                    for (int i = 0; i < 2; i++) {
                        // Two chevrons sit 0.11 h apart around the pill centre in its upper half,
                        // with "+10" below them.
                        float chevX = skipPill.centerX() + (i - 0.5f) * h * 0.11f;
                        mPath.reset();
                        float chevHalf = h * 0.035f;
                        float back = chevX - chevHalf;
                        mPath.moveTo(back, cy - h * 0.16f);
                        mPath.lineTo(chevX + chevHalf, cy - h * 0.09f);
                        mPath.lineTo(back, cy - h * 0.02f);
                        canvas.drawPath(mPath, mPaint);
                    }
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setStrokeCap(Paint.Cap.BUTT);

                    mPaint.setTextAlign(Paint.Align.CENTER);
                    mPaint.setTextSize(h * 0.17f);
                    // CENTER alignment, set just above, centres "+10" on the pill and the time on
                    // the tile.
                    canvas.drawText("+10", skipPill.centerX(), cy + 0.16f * h, mPaint);

                    mPaint.setTextSize(cr);
                    canvas.drawText("1:24", cx, cy + h * 0.05f, mPaint);
                    return;
                }

                case SEEK_DOT:
                case SEEK_PICTURE: {
                    // A seek bar whose thumb is a dot or a preview frame.
                    float startX = tile.left + w * 0.08f;
                    float endX = tile.right - w * 0.08f;
                    float trackH2 = h * 0.025f;
                    block(canvas, startX, cy - trackH2, endX, cy + trackH2, mLine);
                    // The playhead sits at 58% of the track.
                    float playX2 = startX + (endX - startX) * 0.58f;
                    block(canvas, startX, cy - trackH2, playX2, cy + trackH2, ACCENT);
                    if (mKind == SEEK_DOT) {
                        mPaint.setColor(ACCENT);
                        canvas.drawCircle(playX2, cy, h * 0.12f, mPaint);
                        return;
                    }
                    float fh = h * 0.24f;
                    // The preview frame is a square 0.48 h across, centred on the playhead, with
                    // an ACCENT rim as thick as the track's half-height.
                    RectF frameF = new RectF(playX2 - fh, cy - fh, playX2 + fh, cy + fh);
                    float fcr = h * 0.08f;
                    video(canvas, frameF, fcr);
                    mPaint.setColor(ACCENT);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(Math.max(1f, trackH2));
                    canvas.drawRoundRect(frameF, fcr, fcr, mPaint);
                    mPaint.setStyle(Paint.Style.FILL);
                    return;
                }

                case FX_HEATMAP: {
                    float cr = h * 0.14f;
                    video(canvas, tile, cr);
                    // The seek track sits one corner radius above the bottom.
                    float base = tile.bottom - cr;

                    float pa = tile.left + w * 0.06f;
                    float pb = tile.right - w * 0.06f;
                    float pw = pb - pa;
                    float split = pa + pw * 0.45f;

                    // A smooth "most replayed" curve above the seek bar.
                    final float[] heat = {0.50f, 0.30f, 0.20f, 0.35f, 0.90f, 1.00f, 0.60f, 0.30f, 0.25f, 0.40f, 0.30f, 0.15f};
                    mPath.reset();
                    float floor = base - h * 0.04f;
                    mPath.moveTo(pa, floor);
                    // Twelve samples span eleven steps, so the first lands at pa and the last at
                    // pb; a sample of 1.0 rises 42% of h above the floor.
                    float step = pw / 11f;
                    for (int i = 0; i < 12; i++) {
                        float x = i * step + pa;
                        float y = floor - heat[i] * h * 0.42f;
                        if (i == 0) mPath.lineTo(x, y);
                        else {
                            float py = floor - heat[i - 1] * h * 0.42f;
                            float halfStep = step / 2f;
                            // Both control points sit at the midpoint between two samples, the
                            // first at the previous height and the second at the new one. This
                            // gives an S-curve that is flat at each sample.
                            mPath.cubicTo(x - step + halfStep, py, x - halfStep, y, x, y);
                        }
                    }
                    // Dropping to the floor at pb and closing the path makes a fillable area.
                    mPath.lineTo(pb, floor);
                    mPath.close();

                    // Brighter before the playhead, dimmer after it.
                    canvas.save();
                    // The same area is drawn twice through clips split at 45%, brighter before the
                    // playhead and fainter after it.
                    canvas.clipRect(pa, tile.top, split, tile.bottom);
                    mPaint.setColor(0x99FFFFFF);
                    canvas.drawPath(mPath, mPaint);
                    canvas.restore();
                    canvas.save();
                    canvas.clipRect(split, tile.top, pb, tile.bottom);
                    mPaint.setColor(0x44FFFFFF);
                    canvas.drawPath(mPath, mPaint);
                    canvas.restore();

                    float tH = h * 0.035f;
                    float ty = base - tH;
                    float tyh = base + tH;
                    block(canvas, pa, ty, pb, tyh, mLine);
                    block(canvas, pa, ty, split, tyh, ACCENT);
                    mPaint.setColor(ACCENT);
                    // The playhead knob sits at the split.
                    canvas.drawCircle(split, base, h * 0.075f, mPaint);
                    return;
                }

                case YOU_GLOW_ACCENT:
                case YOU_GLOW_RGB: {
                    float acr = h * 0.14f;
                    mPath.reset();
                    mPath.addRoundRect(tile, acr, acr, Path.Direction.CW);
                    canvas.save();
                    canvas.clipPath(mPath);
                    mPaint.setColor(mScreen);
                    canvas.drawRect(tile, mPaint);

                    if (mKind == YOU_GLOW_RGB) {
                        // The RGB kind uses two fixed glow colours; the accent kind uses the start
                        // and end colours of the current Accent entry.
                        glow(canvas, tile.left + w * 0.08f, tile.top, w * 0.55f, 0xFF5E9BFF);
                        glow(canvas, tile.left + w * 0.50f, tile.top - h * 0.10f, w * 0.40f, 0xFFFF6A88);
                    } else {
                        // Accent.index is read on every draw and indexes both the START and END
                        // arrays.
                        int ai = Accent.index(mContext);
                        glow(canvas, tile.left + w * 0.08f, tile.top, w * 0.55f, Accent.START[ai]);
                        glow(canvas, tile.left + w * 0.50f, tile.top - h * 0.10f, w * 0.40f, Accent.END[ai]);
                    }

                    // Avatar, name and two buttons of a profile header.
                    mPaint.setColor(mInk);
                    // An avatar 16% across, a name block to 62% of the width with a line below it,
                    // then two translucent button pills.
                    float hy = tile.top + h * 0.38f;
                    canvas.drawCircle(tile.left + w * 0.16f, hy, h * 0.13f, mPaint);
                    block(canvas, tile.left + w * 0.32f, tile.top + h * 0.31f,
                            tile.left + w * 0.62f, hy, mInk);
                    block(canvas, tile.left + w * 0.32f, tile.top + h * 0.43f,
                            tile.left + w * 0.52f, tile.top + h * 0.48f, mLine);
                    float ry = tile.top + h * 0.64f;
                    float rb = tile.top + h * 0.80f;
                    pill(canvas, tile.left + w * 0.06f, ry, tile.left + w * 0.48f, rb, 0x33FFFFFF);
                    pill(canvas, tile.left + w * 0.52f, ry, tile.right - w * 0.06f, rb, 0x33FFFFFF);
                    canvas.restore();
                    return;
                }

                case YOUTUBE_MODE: {
                    float inset = h * 0.08f;
                    RectF screen = new RectF(tile.left + inset, tile.top + inset, tile.right - inset, tile.bottom - inset);
                    float rr = h * 0.16f;
                    canvas.save();
                    mPath.reset();
                    mPath.addRoundRect(screen, rr, rr, Path.Direction.CW);
                    canvas.clipPath(mPath);
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(mScreen);
                    canvas.drawRect(screen, mPaint);

                    // The video area is 62% of the 16:9 height of the screen width, below a top
                    // strip 10% of h tall.
                    float videoBottom = screen.top + screen.width() * 0.5625f * 0.62f;
                    mPaint.setColor(mBlock);
                    float bar = h * 0.1f;
                    canvas.drawRect(screen.left, screen.top + bar, screen.right, videoBottom, mPaint);
                    // Play triangle
                    float playX = screen.centerX();
                    float playY = (screen.top + bar + videoBottom) / 2f;
                    float tri = h * 0.07f;
                    mPath.reset();
                    // The play triangle points right, with its back 0.7 of its half-height behind
                    // the centre.
                    float back = playX - tri * 0.7f;
                    mPath.moveTo(back, playY - tri);
                    mPath.lineTo(playX + tri, playY);
                    mPath.lineTo(back, playY + tri);
                    mPath.close();
                    mPaint.setColor(ACCENT);
                    canvas.drawPath(mPath, mPaint);
                    // A title line starts one triangle half-height below the video.
                    block(canvas, screen.left + bar, tri + videoBottom, screen.right - bar * 3f,
                            videoBottom + h * 0.15f, mLine);

                    // The nav strip is the bottom 20% of h, with four dots and the first in
                    // ACCENT.
                    float navTop = screen.bottom - h * 0.2f;
                    mPaint.setColor(mBlock);
                    canvas.drawRect(screen.left, navTop, screen.right, screen.bottom, mPaint);
                    for (int i = 0; i < 4; i++) {
                        mPaint.setColor(i == 0 ? ACCENT : mLine);
                        canvas.drawCircle(screen.left + screen.width() * (i + 0.5f) / 4f,
                                (screen.bottom + navTop) / 2f, h * 0.035f, mPaint);
                    }
                    canvas.restore();
                    return;
                }

                case MT_MINI_LIKE: {
                    // The bar is 48% of h tall and spans the full width.
                    float half = h * 0.24f;
                    float barTop = cy - half;
                    float barBottom = cy + half;
                    float barH = barBottom - barTop;
                    pill(canvas, tile.left, barTop, tile.right, barBottom, mBlock);

                    // Cover art
                    mPaint.setShader(new LinearGradient(0f, barTop, 0f, barBottom, 0xFFB45CFF, 0xFFFF6A88,
                            Shader.TileMode.CLAMP));
                    // The cover is a square 68% of the bar height with a vertical gradient, 20% of
                    // the bar height in from the left.
                    float art = barH * 0.68f;
                    float pad = barH * 0.2f;
                    float artLeft = tile.left + pad;
                    float artHalf = art / 2f;
                    float artRight = artLeft + art;
                    mRect.set(artLeft, cy - artHalf, artRight, artHalf + cy);
                    float corner = art * 0.22f;
                    canvas.drawRoundRect(mRect, corner, corner, mPaint);
                    mPaint.setShader(null);

                    float textLeft = barH * 0.18f + artRight;
                    // Two text lines follow: the title in ink, then a shorter line.
                    block(canvas, textLeft, cy - pad, w * 0.26f + textLeft, cy - barH * 0.06f, mInk);
                    block(canvas, textLeft, cy + barH * 0.04f, textLeft + w * 0.18f, cy + barH * 0.16f, mLine);

                    // Pause button inside a progress ring, then the like heart.
                    float heartX = tile.right - barH * 0.5f;
                    float ringX = heartX - barH * 0.85f;
                    float ringR = barH * 0.3f;
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeCap(Paint.Cap.ROUND);
                    mPaint.setStrokeWidth(h * 0.035f);
                    mPaint.setColor(mLine);
                    canvas.drawCircle(ringX, cy, ringR, mPaint);
                    mPaint.setColor(0xFFB45CFF);
                    mRect.set(ringX - ringR, cy - ringR, ringX + ringR, cy + ringR);
                    // The progress arc starts at the top (−90 degrees) and sweeps 220 degrees,
                    // about 61% of the ring.
                    canvas.drawArc(mRect, -90f, 220f, false, mPaint);
                    mPaint.setStrokeCap(Paint.Cap.BUTT);
                    mPaint.setStyle(Paint.Style.FILL);
                    // The pause glyph is two bars lying between 12% and 36% of the ring radius on
                    // each side of the centre.
                    float outer = ringR * 0.36f;
                    float halfH = ringR * 0.4f;
                    float inner = ringR * 0.12f;
                    block(canvas, ringX - outer, cy - halfH, ringX - inner, cy + halfH, mInk);
                    block(canvas, ringX + inner, cy - halfH, ringX + outer, cy + halfH, mInk);
                    heart(canvas, heartX, cy, barH * 0.36f, ACCENT);
                    return;
                }

                case MT_COVER_GLOW: {
                    float art = h * 0.62f;
                    // A large glow and a smaller offset one sit behind the cover so colour spills
                    // around it.
                    glow(canvas, cx, cy, art * 1.05f, 0xFFB45CFF);
                    glow(canvas, cx + art * 0.25f, cy + art * 0.2f, art * 0.7f, 0xFFFF6A88);
                    float half = art / 2f;
                    float l = cx - half;
                    float t = cy - half;
                    float r = cx + half;
                    float b = cy + half;
                    // The gradient runs diagonally corner to corner over the cover square, which
                    // is 62% of h.
                    mPaint.setShader(new LinearGradient(l, t, r, b, 0xFFB45CFF, 0xFFFF6A88, Shader.TileMode.CLAMP));
                    mRect.set(l, t, r, b);
                    float corner = art * 0.14f;
                    canvas.drawRoundRect(mRect, corner, corner, mPaint);
                    mPaint.setShader(null);
                    mPaint.setColor(0xCCFFFFFF);
                    canvas.drawCircle(cx, cy, art * 0.16f, mPaint);
                    return;
                }

                case MT_BEST_PART: {
                    // The track sits at 78% of h; the highlighted part spans 56% to 78% of the
                    // width and is thicker than the track.
                    float trackY = tile.top + h * 0.78f;
                    float margin = w * 0.04f;
                    float trackHalf = h * 0.025f;
                    block(canvas, tile.left + margin, trackY - trackHalf, tile.right - margin, trackY + trackHalf, mLine);
                    float partStart = tile.left + w * 0.56f;
                    float partEnd = tile.left + w * 0.78f;
                    float partHalf = h * 0.04f;
                    block(canvas, partStart, trackY - partHalf, partEnd, trackY + partHalf, ACCENT);

                    // A callout bubble pointing at the highlighted part.
                    float bubbleTop = tile.top + h * 0.18f;
                    float bubbleBottom = tile.top + h * 0.52f;
                    float halfW = w * 0.36f;
                    float bubbleLeft = cx - halfW;
                    pill(canvas, bubbleLeft, bubbleTop, cx + halfW, bubbleBottom, mBlock);
                    float bubbleH = bubbleBottom - bubbleTop;
                    float midY = (bubbleTop + bubbleBottom) / 2f;
                    // The star is centred half a bubble height in, with the text after it; fake
                    // bold is turned off right after the text is drawn.
                    star(canvas, bubbleLeft + bubbleH * 0.55f, midY, bubbleH * 0.24f, ACCENT);
                    mPaint.setColor(mInk);
                    mPaint.setTextSize(h * 0.17f);
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    mPaint.setFakeBoldText(true);
                    canvas.drawText("Best part", bubbleLeft + bubbleH * 0.95f, midY + h * 0.06f, mPaint);
                    mPaint.setFakeBoldText(false);
                    mPath.reset();
                    // The tail tip points down at the middle of the highlighted part.
                    float tipX = (partStart + partEnd) / 2f;
                    float tipHalf = h * 0.05f;
                    mPath.moveTo(tipX - tipHalf, bubbleBottom);
                    mPath.lineTo(tipX + tipHalf, bubbleBottom);
                    mPath.lineTo(tipX, bubbleBottom + h * 0.07f);
                    mPath.close();
                    mPaint.setColor(mBlock);
                    canvas.drawPath(mPath, mPaint);
                    return;
                }

                case MT_COMMENTS: {
                    float radius = h * 0.14f;
                    mPath.reset();
                    mPath.addRoundRect(tile, radius, radius, Path.Direction.CW);
                    canvas.save();
                    canvas.clipPath(mPath);
                    mPaint.setShader(new LinearGradient(0f, tile.top, 0f, tile.bottom, 0xFFB45CFF, 0xFFFF6A88,
                            Shader.TileMode.CLAMP));
                    canvas.drawRect(tile, mPaint);
                    mPaint.setShader(null);

                    // A comment sheet over the cover.
                    float sheetTop = tile.top + h * 0.36f;
                    // The sheet starts at 36% of h and extends one radius past the bottom, so the
                    // clip hides its lower corners and only the top ones look round.
                    mRect.set(tile.left, sheetTop, tile.right, tile.bottom + radius);
                    mPaint.setColor(mScreen);
                    canvas.drawRoundRect(mRect, radius, radius, mPaint);
                    float handle = w * 0.08f;
                    block(canvas, cx - handle, sheetTop + h * 0.05f, cx + handle, sheetTop + h * 0.08f, mLine);
                    for (int i = 0; i < 2; i++) {
                        // Two comment rows sit 22% of h apart, each with an avatar dot, an ink
                        // line (longer in the first row) and a shorter line.
                        float rowTop = sheetTop + (i * 0.22f + 0.2f) * h;
                        mPaint.setColor(i == 0 ? 0xFF5E9BFF : 0xFFFFB86B);
                        float rowLine = rowTop + h * 0.04f;
                        canvas.drawCircle(tile.left + w * 0.12f, rowLine, h * 0.06f, mPaint);
                        float textLeft = w * 0.22f;
                        block(canvas, tile.left + textLeft, rowTop, tile.left + (i == 0 ? 0.8f : 0.66f) * w, rowLine, mInk);
                        block(canvas, tile.left + textLeft, h * 0.07f + rowTop, tile.left + w * 0.5f,
                                h * 0.1f + rowTop, mLine);
                    }
                    canvas.restore();
                    return;
                }

                case MT_SPEED_DIAL: {
                    int[] colours = {0xFFB45CFF, 0xFFFF6A88, 0xFF5E9BFF, 0xFFFFB86B, 0xFF4FD8FF, 0xFF30D158};
                    float gap = h * 0.08f;
                    // Two rows of three squares have gaps above, between and below them: size = (h
                    // − 3 × gap) / 2. With h 100 the gap is 8 and the squares 38, so rows start at
                    // 8 and 54 and the second ends at 92.
                    float size = (h - gap * 3f) / 2f;
                    // startX centres the three columns and their two gaps horizontally.
                    float startX = cx - (size * 3f + gap * 2f) / 2f;
                    // Two rows of three tiles
                    for (int i = 0; i < 6; i++) {
                        float col = i % 3;
                        float stride = size + gap;
                        float x = col * stride + startX;
                        // i / 3 is integer division: 0 for the first three squares and 1 for the
                        // rest.
                        float y = tile.top + gap + (i / 3) * stride;
                        mPaint.setColor(colours[i]);
                        mRect.set(x, y, x + size, y + size);
                        float corner = size * 0.2f;
                        canvas.drawRoundRect(mRect, corner, corner, mPaint);
                    }
                    break;
                }

                case MT_HIGH_REFRESH: {
                    // Speed lines, then "120 Hz".
                    mPaint.setColor(mLine);
                    for (int i = 0; i < 3; i++) {
                        float y = (i - 1) * h * 0.16f + cy;
                        // Lines sit at −0.16 h, 0 and +0.16 h around the centre. The middle one
                        // starts further right (10% against 4% of the width), and all end at 30%.
                        float x = tile.left + (i % 2 * 0.06f + 0.04f) * w;
                        float lineHalf = h * 0.025f;
                        block(canvas, x, y - lineHalf, tile.left + w * 0.3f, y + lineHalf, mLine);
                    }
                    mPaint.setColor(ACCENT);
                    mPaint.setTextSize(h * 0.42f);
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    mPaint.setFakeBoldText(true);
                    // Negative skew slants the bold "120" forward; skew and bold are reset before
                    // "Hz" is drawn.
                    mPaint.setTextSkewX(-0.2f);
                    float baseline = cy + h * 0.15f;
                    canvas.drawText("120", tile.left + w * 0.34f, baseline, mPaint);
                    mPaint.setTextSkewX(0f);
                    mPaint.setFakeBoldText(false);
                    mPaint.setColor(mInk);
                    mPaint.setTextSize(h * 0.18f);
                    canvas.drawText("Hz", tile.left + w * 0.8f, baseline, mPaint);
                    return;
                }

                case MT_VOLUME: {
                    float trackHalf = h * 0.035f;
                    // The track lies between 20% margins on each side and is filled to 66%.
                    float margin = w * 0.2f;
                    float start = tile.left + margin;
                    float end = tile.right - margin;
                    block(canvas, start, cy - trackHalf, end, cy + trackHalf, mLine);
                    block(canvas, start, cy - trackHalf, (end - start) * 0.66f + start, cy + trackHalf, ACCENT);
                    // A quiet speaker on the left, a loud one on the right.
                    float size = h * 0.09f;
                    for (int i = 0; i < 2; i++) {
                        // Speakers sit 10% from the left and 12% from the right; only the right
                        // one gets a wave bar.
                        float x = i == 0 ? tile.left + w * 0.1f : tile.right - w * 0.12f;
                        float bodyW = size * 0.6f;
                        float bodyHalf = size * 0.5f;
                        float bodyTop = cy - bodyHalf;
                        float bodyBottom = cy + bodyHalf;
                        block(canvas, x - bodyW, bodyTop, x, bodyBottom, mInk);
                        mPath.reset();
                        // The cone is a trapezoid from just inside the body's front edge to bodyW
                        // ahead of it, reaching 1.2 sizes up and down.
                        float coneBack = x - size * 0.2f;
                        mPath.moveTo(coneBack, bodyTop);
                        float coneFront = x + bodyW;
                        float coneHalf = size * 1.2f;
                        mPath.lineTo(coneFront, cy - coneHalf);
                        mPath.lineTo(coneFront, coneHalf + cy);
                        mPath.lineTo(coneBack, bodyBottom);
                        mPath.close();
                        mPaint.setColor(mInk);
                        canvas.drawPath(mPath, mPaint);
                        if (i == 1) {
                            float waveHalf = size * 0.7f;
                            block(canvas, x + size, cy - waveHalf, x + size * 1.35f, waveHalf + cy, mInk);
                        }
                    }
                    break;
                }

                case MT_FORMAT: {
                    float half = h * 0.17f;
                    float top = cy - half;
                    float bottom = cy + half;
                    float halfW = w * 0.38f;
                    float left = cx - halfW;
                    pill(canvas, left, top, cx + halfW, bottom, mBlock);
                    // The badge starts half a pill height in, is 20% of the width wide and holds
                    // centred white text; the rate label starts 25% of the width after the badge
                    // start.
                    float badgeLeft = left + (bottom - top) * 0.5f;
                    float badgeHalf = h * 0.09f;
                    block(canvas, badgeLeft, cy - badgeHalf, badgeLeft + w * 0.2f, cy + badgeHalf, 0xFFB45CFF);
                    mPaint.setColor(Color.WHITE);
                    mPaint.setTextSize(h * 0.11f);
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    mPaint.setFakeBoldText(true);
                    canvas.drawText("OPUS", badgeLeft + w * 0.1f, cy + h * 0.04f, mPaint);
                    mPaint.setFakeBoldText(false);
                    mPaint.setColor(mInk);
                    mPaint.setTextSize(h * 0.14f);
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("164 kbps", badgeLeft + w * 0.25f, cy + h * 0.05f, mPaint);
                    return;
                }

                case SHEET_GLASS:
                case SHEET_AMOLED:
                case SHEET_MIST: {
                    // mScreen is white only in the light palette, so dark follows the palette
                    // chosen in the constructor.
                    boolean dark = mScreen != Color.WHITE;
                    float radius = h * 0.14f;
                    float miniW = Math.min(w, h * 1.5f);
                    float half = miniW / 2f;
                    RectF phone = new RectF(cx - half, tile.top, half + cx, tile.bottom);
                    video(canvas, phone, radius);
                    mPath.reset();
                    mPath.addRoundRect(phone, radius, radius, Path.Direction.CW);
                    canvas.save();
                    canvas.clipPath(mPath);
                    if (mKind == SHEET_MIST) {
                        mPaint.setColor(dark ? 0x33000000 : 0x40FFFFFF);
                        canvas.drawRect(phone, mPaint);
                    }

                    // The sheet starts at 42% of h and extends one radius past the bottom, so only
                    // its top corners show rounded inside the clip.
                    RectF sheet = new RectF(phone.left, phone.top + h * 0.42f, phone.right, phone.bottom + radius);
                    @ColorInt int sheetColour;
                    if (mKind == SHEET_AMOLED) {
                        sheetColour = dark ? 0xFF000000 : Color.WHITE;
                    } else if (mKind == SHEET_MIST) {
                        // AMOLED sheets are fully opaque; MIST and GLASS use translucent colours,
                        // each with a dark and a light value.
                        sheetColour = dark ? 0xB84A4D52 : 0xC8F1F3F6;
                    } else {
                        sheetColour = dark ? 0xA6000000 : 0xC8FFFFFF;
                    }
                    mPaint.setColor(sheetColour);
                    canvas.drawRoundRect(sheet, radius, radius, mPaint);

                    if (mKind == SHEET_MIST) {
                        // Fixed-seed grain so the picture is the same on every draw.
                        Random random = new Random(7L);
                        // Grain squares are 1.2% of h and at least 1 px. There are 260 of them,
                        // light or dark by coin flip, spread from the sheet top down to the phone
                        // bottom.
                        float grain = Math.max(1f, h * 0.012f);
                        for (int i = 0; i < 260; i++) {
                            mPaint.setColor(random.nextBoolean() ? 0x30FFFFFF : 0x30000000);
                            float x = sheet.left + random.nextFloat() * sheet.width();
                            float y = sheet.top + random.nextFloat() * (phone.bottom - sheet.top);
                            canvas.drawRect(x, y, x + grain, y + grain, mPaint);
                        }
                    }
                    // Glass and mist sheets get a thin rim; AMOLED has none.
                    if (mKind != SHEET_AMOLED) {
                        mPaint.setStyle(Paint.Style.STROKE);
                        mPaint.setStrokeWidth(Math.max(1f, h * 0.015f));
                        mPaint.setColor(dark ? 0x3DFFFFFF : 0x1F000000);
                        canvas.drawRoundRect(sheet, radius, radius, mPaint);
                        mPaint.setStyle(Paint.Style.FILL);
                    }
                    float pad = h * 0.1f;
                    // A handle pill, then two content lines, the second shorter.
                    pill(canvas, cx - pad, sheet.top + h * 0.05f, cx + pad, sheet.top + h * 0.08f, mLine);
                    block(canvas, sheet.left + pad, sheet.top + h * 0.16f, sheet.right - pad, h * 0.24f + sheet.top,
                            mLine);
                    block(canvas, sheet.left + pad, h * 0.32f + sheet.top, sheet.right - pad * 3f,
                            sheet.top + h * 0.4f, mLine);
                    canvas.restore();
                    return;
                }

                case FX_SEEK_TAP: {
                    video(canvas, tile, h * 0.14f);
                    float trackY = tile.bottom - h * 0.16f;
                    float start = tile.left + w * 0.06f;
                    float end = tile.right - w * 0.06f;
                    float span = end - start;
                    // The playhead sits at 30% of the track and the tap mark at 72%; the track
                    // lies 16% of h above the bottom.
                    float tapX = start + span * 0.72f;
                    float trackHalf = h * 0.035f;
                    block(canvas, start, trackY - trackHalf, end, trackY + trackHalf, mLine);
                    float position = start + span * 0.3f;
                    block(canvas, start, trackY - trackHalf, position, trackY + trackHalf, ACCENT);
                    mPaint.setColor(ACCENT);
                    canvas.drawCircle(position, trackY, h * 0.07f, mPaint);

                    // A tap ripple further along the bar.
                    mPaint.setColor(0x55FFFFFF);
                    // The tap ripple is a translucent disc of radius 0.13 h with a ring of radius
                    // 0.2 h.
                    canvas.drawCircle(tapX, trackY, h * 0.13f, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(Math.max(1f, h * 0.022f));
                    mPaint.setStrokeCap(Paint.Cap.ROUND);
                    mPaint.setColor(0xCCFFFFFF);
                    canvas.drawCircle(tapX, trackY, h * 0.2f, mPaint);
                    // Tick marks sit on both sides of the tap at 0.30 h and 0.38 h out, with
                    // half-lengths 0.10 h and 0.07 h, so the farther tick is shorter.
                    for (int side = -1; side <= 1; side += 2) {
                        for (int j = 0; j < 2; j++) {
                            float jf = j;
                            float x = side * (h * 0.3f + jf * h * 0.08f) + tapX;
                            float lineHalf = (0.1f - jf * 0.03f) * h;
                            canvas.drawLine(x, trackY - lineHalf, x, trackY + lineHalf, mPaint);
                        }
                    }
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setStrokeCap(Paint.Cap.BUTT);
                    return;
                }

                case HAPTIC_LIGHT:
                case HAPTIC_MEDIUM:
                case HAPTIC_STRONG: {
                    // A phone with one, two or three vibration arcs on each side.
                    int bursts = mKind - 67;
                    // The phone is 0.34 h wide and 0.68 h tall, centred.
                    float phoneW = h * 0.34f;
                    float phoneH = h * 0.68f;
                    float phoneTop = cy - phoneH / 2f;
                    mRect.set(cx - phoneW / 2f, phoneTop, cx + phoneW / 2f, phoneH / 2f + cy);
                    mPaint.setColor(mBlock);
                    canvas.drawRoundRect(mRect, phoneW * 0.22f, phoneW * 0.22f, mPaint);

                    float nub = phoneW * 0.18f;
                    pill(canvas, cx - nub, phoneTop + h * 0.05f, cx + nub, phoneTop + h * 0.08f, mLine);

                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeCap(Paint.Cap.ROUND);
                    // The stroke widens with strength: 0.045 h, 0.055 h and 0.065 h for one, two
                    // and three arcs.
                    mPaint.setStrokeWidth((bursts * 0.01f + 0.035f) * h);
                    mPaint.setColor(ACCENT);

                    for (int i = 0; i < bursts; i++) {
                        // Each arc further out is fainter, at alpha 255, 185 and 115; alpha is
                        // reset to 255 after the loop.
                        mPaint.setAlpha(255 - i * 70);
                        // The arc radius starts 0.10 h beyond the phone's half-width and grows
                        // 0.11 h per arc. Each pair of 64 degree arcs faces right (−32 to 32) and
                        // left (148 to 212).
                        float spread = (i * 0.11f + 0.10f) * h + phoneW / 2f;
                        mRect.set(cx - spread, cy - spread, cx + spread, spread + cy);
                        canvas.drawArc(mRect, -32f, 64f, false, mPaint);
                        canvas.drawArc(mRect, 148f, 64f, false, mPaint);
                    }
                    mPaint.setAlpha(255);
                    mPaint.setStrokeCap(Paint.Cap.BUTT);
                    mPaint.setStyle(Paint.Style.FILL);
                    return;
                }

                case MT_LYRICS_HINT: {
                    // A dismissible "Lyrics" hint above two lines of lyrics.
                    float top = tile.top + h * 0.2f;
                    float bottom = tile.top + h * 0.5f;
                    float halfW = w * 0.4f;
                    float left = cx - halfW;
                    float right = cx + halfW;
                    // The hint pill spans 20% to 50% of h and 80% of the width.
                    pill(canvas, left, top, right, bottom, mBlock);
                    float midY = (top + bottom) / 2f;
                    float pillH = bottom - top;
                    // The cross half-size is 16% of the pill height, placed pad in from the pill's
                    // right end.
                    float cross = pillH * 0.16f;
                    mPaint.setColor(mInk);
                    mPaint.setTextSize(h * 0.15f);
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    mPaint.setFakeBoldText(true);
                    float pad = pillH * 0.45f;
                    canvas.drawText("Lyrics", left + pad, midY + h * 0.05f, mPaint);
                    mPaint.setFakeBoldText(false);
                    float crossX = right - pad;
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(h * 0.025f);
                    mPaint.setStrokeCap(Paint.Cap.ROUND);
                    canvas.drawLine(crossX - cross, midY - cross, crossX + cross, midY + cross, mPaint);
                    canvas.drawLine(crossX - cross, midY + cross, crossX + cross, midY - cross, mPaint);
                    mPaint.setStyle(Paint.Style.FILL);
                    float margin = w * 0.1f;
                    // Two lyric lines sit below, the first in ink and longer.
                    block(canvas, tile.left + margin, tile.top + h * 0.64f, tile.left + w * 0.7f,
                            tile.top + h * 0.74f, mInk);
                    block(canvas, tile.left + margin, h * 0.8f + tile.top, tile.left + w * 0.45f,
                            tile.top + h * 0.86f, mLine);
                    return;
                }

                default: {
                    // Kinds with no case here, such as SPLASH, draw nothing.
                    break;
                }
            }
        }

        private void stripes(Canvas canvas, RectF area) {
            // Three equal columns with two gaps of 4% of the width, each 62% of the area's height
            // tall.
            int[] colours = {ACCENT, 0xFFFFB300, 0xFF0A84FF};
            float gap = area.width() * 0.04f;
            float width = (area.width() - gap * 2f) / 3f;
            for (int i = 0; i < 3; i++) {
                float left = area.left + i * (width + gap);
                block(canvas, left, area.top, left + width, area.top + area.height() * 0.62f, colours[i]);
            }
        }

        /** A disc that fades from the colour to transparent at its edge. */
        private void glow(Canvas canvas, float cx, float cy, float radius, @ColorInt int colour) {
            // The gradient runs from the colour at alpha 0xA0 in the centre to fully transparent
            // at the radius. The circle has the same radius, so the fade ends exactly at its edge.
            mPaint.setShader(new RadialGradient(cx, cy, radius,
                    new int[] {colour & 0x00FFFFFF | 0xA0000000, colour & 0x00FFFFFF},
                    null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius, mPaint);
            // The shader is cleared so later plain fills use their own colour.
            mPaint.setShader(null);
        }

        private void magnifier(Canvas canvas, float cx, float cy, float size, @ColorInt int colour) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(Math.max(1f, size * 0.28f));
            mPaint.setColor(colour);

            // The lens radius is 62% of size, shifted 15% up and left. The handle starts 0.72 lens
            // radii along both axes, about 1.02 radii from the lens centre and so at its rim, and
            // runs to 75% of size down-right.
            float lens = size * 0.62f;
            float offset = size * 0.15f;
            canvas.drawCircle(cx - offset, cy - offset, lens, mPaint);
            float start = lens * 0.72f;
            float end = size * 0.75f;
            canvas.drawLine(cx - offset + start, cy - offset + start, cx + end, cy + end, mPaint);

            // Cap and style are reset for the draws that follow.
            mPaint.setStrokeCap(Paint.Cap.BUTT);
            mPaint.setStyle(Paint.Style.FILL);
        }

        private void triangle(Canvas canvas, float cx, float cy, float radius, int direction,
                              @ColorInt int colour) {
            mPaint.setColor(colour);
            // A new Path each call leaves mPath untouched for the caller.
            Path path = new Path();
            // direction +1 points the tip one radius right of the centre, with the back edge 0.7
            // radius behind; −1 mirrors this.
            float tail = -direction * radius * 0.7f;
            path.moveTo(cx + tail, cy - radius);
            path.lineTo(cx + direction * radius, cy);
            path.lineTo(cx + tail, cy + radius);
            path.close();
            canvas.drawPath(path, mPaint);
        }

        /** A video frame: dark sky, a sun and a hill, clipped to rounded corners. */
        private void video(Canvas canvas, RectF tile, float radius) {
            // The clip shape uses mPath, so any shape a caller had in mPath is lost; the callers
            // here rebuild mPath after calling video() when they need it.
            mPath.reset();
            mPath.addRoundRect(tile, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(mPath);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xFF23263A);
            canvas.drawRect(tile, mPaint);
            // The sun sits 75% across and 30% down; the hill rises to 45% of the height, dips to
            // 70% and rises again to 40%.
            mPaint.setColor(0xFFFFB300);
            canvas.drawCircle(tile.left + tile.width() * 0.75f, tile.top + tile.height() * 0.30f,
                    tile.height() * 0.14f, mPaint);
            mPaint.setColor(0xFF3A4060);
            Path hill = new Path();
            hill.moveTo(tile.left, tile.bottom);
            hill.lineTo(tile.left + tile.width() * 0.35f, tile.top + tile.height() * 0.45f);
            hill.lineTo(tile.left + tile.width() * 0.60f, tile.top + tile.height() * 0.70f);
            hill.lineTo(tile.left + tile.width() * 0.85f, tile.top + tile.height() * 0.40f);
            hill.lineTo(tile.right, tile.bottom);
            hill.close();
            canvas.drawPath(hill, mPaint);
            canvas.restore();
        }

        private void pill(Canvas canvas, float left, float top, float right, float bottom,
                          @ColorInt int colour) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(colour);
            mRect.set(left, top, right, bottom);
            canvas.drawRoundRect(mRect, mRect.height() / 2f, mRect.height() / 2f, mPaint);
        }

        private void heart(Canvas canvas, float cx, float cy, float size, @ColorInt int colour) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(colour);
            // Two lobes of radius 0.3 size sit 0.95 lobe radii either side of centre, over a
            // triangle 1.9 lobe radii wide on each side that points down to 0.62 size below
            // centre.
            float lobe = size * 0.3f;
            float lobeOffset = lobe * 0.95f;
            float lobeY = cy - lobe * 0.5f;
            canvas.drawCircle(cx - lobeOffset, lobeY, lobe, mPaint);
            canvas.drawCircle(lobeOffset + cx, lobeY, lobe, mPaint);
            mPath.reset();
            float half = lobe * 1.9f;
            float baseY = cy - lobe * 0.3f;
            mPath.moveTo(cx - half, baseY);
            mPath.lineTo(half + cx, baseY);
            mPath.lineTo(cx, cy + size * 0.62f);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }

        /** A five-pointed star, first point straight up. */
        private void star(Canvas canvas, float cx, float cy, float radius, @ColorInt int colour) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(colour);
            mPath.reset();
            for (int i = 0; i < 10; i++) {
                // Ten vertices sit 36 degrees apart (0.628… radians is π/5), starting at −π/2.
                // Even ones use the full radius and odd ones 45% of it, forming the inner corners.
                double angle = i * 0.6283185307179586 - Math.PI / 2;
                double r = i % 2 == 0 ? radius : radius * 0.45f;
                float x = (float) (Math.cos(angle) * r) + cx;
                float y = (float) (r * Math.sin(angle)) + cy;
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }

        private void block(Canvas canvas, float left, float top, float right, float bottom,
                           @ColorInt int colour) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(colour);
            mRect.set(left, top, right, bottom);
            // The corner radius is 30% of the shorter side: a 10 by 100 block gets a radius of 3.
            float radius = Math.min(mRect.height(), mRect.width()) * 0.3f;
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }

        /**
         * Outside alpha and colour filters are ignored; dimming comes from the host view's alpha
         * and the internal saturation filter on mPaint.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(@Nullable ColorFilter filter) {}
        /**
         * TRANSLUCENT because pictures leave transparent areas around their shapes.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
