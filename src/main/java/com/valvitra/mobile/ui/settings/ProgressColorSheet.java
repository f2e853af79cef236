/*
 * Builds a bottom sheet with three swatch sections, for the UI accent, the player seek line and
 * the Shorts seek line, each reading and writing its choice through a getter and setter passed in
 * by show. Every section registers a refresh runnable in a shared list, and any tap runs all of
 * them, so every row repaints against the latest stored values. Sections with a bar also show a
 * sample seek line tinted with the selected color. When the sheet closes, the accent key captured
 * at opening decides between recreating the activity and just rebuilding the settings page.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Accent;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.GlowProgressBar;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.ProgressColor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * One customizer for the app's accents: the UI accent gradient, the video
 * player seek line and the Shorts seek line each get their own section with a
 * round swatch row. The custom swatch wears the rainbow and opens the color
 * picker.
 */
final class ProgressColorSheet {
    private ProgressColorSheet() {}

    static void show(SettingsPageFragment fragment) {
        Context ctx = fragment.requireContext();
        // Captured before anything can change it, so the dismiss listener can tell whether the
        // accent changed while the sheet was open.
        int accentAtOpen = Accent.key(ctx);
        BottomSheetDialog sheet = Haptics.watch(new BottomSheetDialog(ctx));
        // Views are built with the sheet's context so they inherit its theming; density turns dp
        // values into pixels through px.
        Context themed = sheet.getContext();
        float density = themed.getResources().getDisplayMetrics().density;

        LinearLayout body = new LinearLayout(themed);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(px(density, 20), px(density, 20), px(density, 20), px(density, 28));
        TextView title = text(themed, R.string.mobile_settings_progress_color, 20f, true);
        body.addView(title);

        // one refresher per section — every swatch change fans out to them all,
        // so the other rows re-mark custom's spectrum when it becomes active
        List<Runnable> refreshers = new ArrayList<>();
        // The accent section has no bar and no default swatch, so its autoColors is null and its
        // ids never include -1.
        section(body, density, refreshers, R.string.mobile_settings_accent, false, 0,
                null,
                () -> Accent.index(themed), i -> Accent.set(themed, i));
        // The player's default swatch shows whatever ProgressColor.videoColors returns at refresh
        // time.
        section(body, density, refreshers, R.string.mobile_settings_progress_color_player, true,
                R.string.mobile_settings_progress_color_match,
                () -> ProgressColor.videoColors(themed),
                () -> ProgressColor.video(themed), i -> ProgressColor.setVideo(themed, i));
        // The Shorts default swatch is a plain white pair.
        section(body, density, refreshers, R.string.mobile_settings_progress_color_shorts, true,
                R.string.mobile_settings_progress_color_default,
                () -> new int[]{Color.WHITE, Color.WHITE},
                () -> ProgressColor.shorts(themed), i -> ProgressColor.setShorts(themed, i));

        ScrollView scroll = new ScrollView(themed);
        scroll.addView(body);
        sheet.setContentView(scroll);
        // Skipping the collapsed state and expanding at once shows every section without a
        // half-height stop.
        sheet.getBehavior().setSkipCollapsed(true);
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // on dismiss the activity is recreated if the accent changed,
        // otherwise the page just rebuilds
        sheet.setOnDismissListener(d -> {
            // If the fragment has lost its activity, recreation is skipped and the page simply
            // rebuilds.
            if (Accent.key(ctx) != accentAtOpen && fragment.getActivity() != null) {
                fragment.getActivity().recreate();
            } else {
                fragment.rebuild();
            }
        });
        fragment.showDialog(sheet);
        sheet.show();
    }

    /** Summary line for the accent settings row. */
    static CharSequence summary(Context ctx) {
        // For the custom accent, the alpha byte is masked off and the rest is printed as six hex
        // digits, so 0xFF3366CC shows as #3366CC after the custom name; any other index looks up
        // its name in Accent.NAMES.
        int index = Accent.index(ctx);
        if (index == Accent.CUSTOM) {
            return ctx.getString(R.string.mobile_accent_custom)
                    + String.format(" #%06X", Accent.custom(ctx) & 0xFFFFFF);
        }
        return ctx.getString(Accent.NAMES[index]);
    }

    /** Builds one labeled swatch section. Sections with a preview bar offer
     *  a {@code defaultRes} swatch first (id -1), then the presets, and no custom spectrum;
     *  sections without one put the custom spectrum before the presets. */
    private static void section(LinearLayout body, float density, List<Runnable> refreshers,
            int labelRes, boolean withBar, int defaultRes, Supplier<int[]> autoColors,
            IntSupplier getter, IntConsumer setter) {
        Context ctx = body.getContext();
        TextView label = text(ctx, labelRes, 16f, true);
        label.setPadding(0, px(density, 22), 0, 0);
        body.addView(label);
        // The summary starts empty, because a resId of 0 skips setText; refresh fills it in.
        TextView summary = text(ctx, 0, 13f, false);
        summary.setTextColor(ContextCompat.getColor(ctx, R.color.mobile_color_on_surface_secondary));
        body.addView(summary);

        // seek line preview
        GlowProgressBar preview;
        // The preview is fixed at 60 of 100, 3dp tall with 16dp side margins, centered in a 36dp
        // dark rounded track; only its progress tint changes later.
        if (withBar) {
            FrameLayout track = new FrameLayout(ctx);
            GradientDrawable trackBg = new GradientDrawable();
            trackBg.setColor(0xFF1A1A1A);
            trackBg.setCornerRadius(10f * density);
            track.setBackground(trackBg);
            preview = new GlowProgressBar(ctx, null);
            preview.setMax(100);
            preview.setProgress(60);
            preview.setProgressBackgroundTintList(
                    ColorStateList.valueOf(0x40FFFFFF));
            FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px(density, 3), Gravity.CENTER_VERTICAL);
            bar.leftMargin = bar.rightMargin = px(density, 16);
            track.addView(preview, bar);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, px(density, 36));
            lp.topMargin = px(density, 10);
            body.addView(track, lp);
        } else {
            preview = null;
        }

        HorizontalScrollView scroller = new HorizontalScrollView(ctx);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(ctx);
        scroller.addView(row);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = px(density, 12);
        body.addView(scroller, rowLp);

        // option ids: -1 = default (only in sections with a bar), Accent.CUSTOM =
        // the spectrum swatch, anything else = a fixed palette preset
        int autoId = withBar ? -1 : 0;
        // With a bar there are Accent.CUSTOM + 1 slots, and the ids run consecutively from -1, the
        // default. Without one there are Accent.START.length slots: the spectrum id first, then
        // the presets shifted down by one, so five slots give CUSTOM, 0, 1, 2, 3.
        int optionCount = withBar ? Accent.CUSTOM + 1 : Accent.START.length;
        int[] options = new int[optionCount];
        for (int i = 0; i < optionCount; i++) {
            options[i] = withBar ? autoId + i : (i == 0 ? Accent.CUSTOM : i - 1);
        }
        GradientDrawable[] drawables = new GradientDrawable[optionCount];
        ImageView[] ticks = new ImageView[optionCount];
        final int[] ids = options;
        // repaints swatches, check marks, summary and preview from the current selection
        Runnable refresh = () -> {
            // Runs once at build time and again after a tap in any section, so it always rereads
            // the stored selection through getter.
            int selected = getter.getAsInt();
            for (int i = 0; i < ids.length; i++) {
                int[] colors = colorsOf(ids[i], autoColors);
                // the spectrum wears the rainbow until it's the active choice
                boolean spectrum = ids[i] == Accent.CUSTOM && selected != Accent.CUSTOM;
                drawables[i].setGradientType(spectrum ? GradientDrawable.SWEEP_GRADIENT
                        : GradientDrawable.LINEAR_GRADIENT);
                drawables[i].setColors(spectrum ? new int[]{
                    0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
                    0xFF0000FF, 0xFFFF00FF, 0xFFFF0000} : colors);
                // The check mark's contrast comes from the swatch's own first color even while the
                // rainbow shows: luminance above 0.6 gives a black tick, otherwise white.
                ticks[i].setColorFilter(Color.luminance(colors[0]) > 0.6f
                        ? 0xFF000000 : 0xFFFFFFFF);
                ticks[i].setVisibility(ids[i] == selected ? View.VISIBLE : View.GONE); // mini check
            }
            // -1 means the default only in bar sections; any other id is looked up in
            // Accent.NAMES.
            summary.setText(selected == -1 && withBar ? ctx.getString(defaultRes)
                    : ctx.getString(Accent.NAMES[selected]));
            if (preview != null) {
                // The bar takes the first color of the selected option, which is the autoColors
                // result for the default.
                preview.setProgressTintList(
                        ColorStateList.valueOf(colorsOf(selected, autoColors)[0]));
                preview.invalidate();
            }
        };

        // Each swatch is a 40dp circle inside a 72dp-wide cell with a single-line caption; its
        // drawable and tick are stored by slot so refresh can repaint them.
        for (int i = 0; i < optionCount; i++) {
            final int id = ids[i];
            FrameLayout circle = new FrameLayout(ctx);
            GradientDrawable fill = new GradientDrawable();
            fill.setShape(GradientDrawable.OVAL);
            fill.setOrientation(GradientDrawable.Orientation.TL_BR);
            fill.setStroke(px(density, 1), 0x33808080); // light swatches stay visible
            circle.setBackground(fill);
            drawables[i] = fill;
            ImageView tick = new ImageView(ctx);
            tick.setImageResource(R.drawable.ic_mobile_check);
            circle.addView(tick, new FrameLayout.LayoutParams(px(density, 22),
                    px(density, 22), Gravity.CENTER));
            ticks[i] = tick;

            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams swatchLp = new LinearLayout.LayoutParams(
                    px(density, 40), px(density, 40));
            swatchLp.gravity = Gravity.CENTER_HORIZONTAL;
            cell.addView(circle, swatchLp);
            TextView cellLabel = text(ctx,
                    id == -1 ? defaultRes : Accent.NAMES[id], 11f, false);
            cellLabel.setTextColor(ContextCompat.getColor(ctx, R.color.mobile_color_on_surface_secondary));
            cellLabel.setPadding(0, px(density, 4), 0, 0);
            cellLabel.setGravity(Gravity.CENTER);
            cellLabel.setSingleLine(true);
            cell.addView(cellLabel, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setOnClickListener(v -> {
                // The spectrum swatch opens the picker at the stored custom color; on a pick only
                // Accent.setCustom is written, not this section's setter, and then every section
                // refreshes.
                if (id == Accent.CUSTOM) {
                    // open at the current custom color
                    ColorPickerSheet.show(ctx, Accent.custom(ctx), picked -> {
                        Accent.setCustom(ctx, picked);
                        for (Runnable r : refreshers) r.run();
                    });
                } else {
                    setter.accept(id);
                    for (Runnable r : refreshers) r.run();
                }
            });
            LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(px(density, 72),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            row.addView(cell, cellLp);
        }
        // Registration and the first paint come after the loop because refresh dereferences every
        // slot of drawables and ticks.
        refreshers.add(refresh);
        refresh.run();
    }

    /** Colors of an option: {@code autoColors} for the default swatch,
     *  the palette pair otherwise. */
    private static int[] colorsOf(int id, Supplier<int[]> autoColors) {
        // The default id uses the supplied colors when a supplier exists; every other id indexes
        // the START and END palettes as a start-end pair.
        if (id == -1 && autoColors != null) {
            return autoColors.get();
        }
        return new int[]{Accent.START[id], Accent.END[id]};
    }

    private static TextView text(Context ctx, int resId, float size, boolean bold) {
        TextView tv = new TextView(ctx);
        // A resId of 0 leaves the text empty for callers that fill it later; setTextSize takes
        // scaled pixels.
        if (resId != 0) tv.setText(resId);
        tv.setTextSize(size);
        tv.setTextColor(ContextCompat.getColor(ctx, R.color.mobile_color_on_surface));
        if (bold) tv.setTypeface(AppFont.bold(tv.getContext()));
        return tv;
    }

    private static int px(float density, int dp) {
        // Rounds to the nearest pixel, so 3dp at density 2.75 is 8.25 and becomes 8.
        return Math.round(dp * density);
    }
}
