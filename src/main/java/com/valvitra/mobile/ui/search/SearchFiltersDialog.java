/*
 * Builds the search results filter dialog and returns the chosen filters as one int of OR-ed
 * flags. show decodes the incoming value into one chosen flag per single-choice group plus a
 * selected state per feature chip. Row taps open showChoices, whose picks write into the shared
 * chosen array, and chip taps flip selection through pick. Only the positive button reads that
 * state back, ORs it and hands it to the callback; cancel drops it. Once the dialog is shown, its
 * panel is frosted and enter plays the entry animation.
 */
package com.valvitra.mobile.ui.search;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.GlassDrawable;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.common.SheetGlass;

import java.util.function.IntConsumer;

/**
 * The results page's filters dialog: each group is a label over a value that opens an anchored
 * single-choice popup; boolean filters are a row of glass pills that brighten when on. Applying
 * commits one int of OR-ed filter flags through the callback.
 */
final class SearchFiltersDialog {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private SearchFiltersDialog() {}

    /** Per group: {title}, then {label, flag} choices; the first choice (flag 0) is the default. */
    private static final int[][][] ROWS = {
            {{R.string.mobile_search_filter_type},
                    {R.string.mobile_search_filter_all, 0},
                    {R.string.mobile_search_filter_videos, 0x00000100},
                    {R.string.mobile_search_filter_shorts, 0x08000000},
                    {R.string.mobile_search_filter_channels, 0x00000200},
                    {R.string.mobile_search_filter_playlists, 0x00000400},
                    {R.string.mobile_search_filter_movies, 0x00000800}},
            {{R.string.mobile_search_filter_duration},
                    {R.string.mobile_search_filter_any, 0},
                    {R.string.mobile_search_filter_under_3, 0x00000020},
                    {R.string.mobile_search_filter_3_20, 0x00000040},
                    {R.string.mobile_search_filter_over_20, 0x00000080}},
            {{R.string.mobile_search_filter_upload_date},
                    {R.string.mobile_search_filter_anytime, 0},
                    {R.string.mobile_search_filter_today, 0x00000002},
                    {R.string.mobile_search_filter_this_week, 0x00000004},
                    {R.string.mobile_search_filter_this_month, 0x00000008},
                    {R.string.mobile_search_filter_this_year, 0x00000010}},
            {{R.string.mobile_search_filter_prioritize},
                    {R.string.mobile_search_filter_relevance, 0},
                    {R.string.mobile_search_filter_popularity, 0x00020000}},
    };

    /** {label, flag} boolean filters; they OR together, so they are never mutually exclusive. */
    private static final int[][] FEATURES = {
            {R.string.mobile_search_filter_live, 0x00001000},
            {R.string.mobile_search_filter_4k, 0x00002000},
            {R.string.mobile_search_filter_hd, 0x00080000},
            {R.string.mobile_search_filter_subtitles, 0x00100000},
            {R.string.mobile_search_filter_creative_commons, 0x00200000},
            {R.string.mobile_search_filter_360, 0x00400000},
            {R.string.mobile_search_filter_vr180, 0x00800000},
            {R.string.mobile_search_filter_3d, 0x01000000},
            {R.string.mobile_search_filter_hdr, 0x00004000},
            {R.string.mobile_search_filter_location, 0x02000000},
            {R.string.mobile_search_filter_purchased, 0x04000000},
    };

    /**
     * The chosen array and the chips' selected state live only for this call, so each dialog
     * starts fresh from current and cancelled picks are not carried over.
     */
    static void show(Activity activity, int current, IntConsumer onApply) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View sheet = inflater.inflate(R.layout.mobile_search_filters, null);
        ViewGroup rows = sheet.findViewById(R.id.mobile_search_filters_rows);

        // the chosen flag per row, decoded from the current filter value
        int[] chosen = new int[ROWS.length];
        // g is copied into the effectively final group so each row's click lambda writes its own
        // slot in chosen.
        for (int g = 0; g < ROWS.length; g++) {
            final int group = g;
            int[][] choices = ROWS[g];
            View row = inflater.inflate(R.layout.mobile_search_filter_row, rows, false);
            ((TextView) row.findViewById(R.id.mobile_search_filter_label)).setText(choices[0][0]);
            TextView value = row.findViewById(R.id.mobile_search_filter_value);
            // decode from the last choice down; the first choice (no filter) is the fallback
            for (int i = choices.length - 1; i >= 1; i--) {
                // i reaching 1 always matches, because that entry is the no-filter default. For
                // example, with no duration bits set in current the loop falls through to index 1
                // and chosen is 0. If two bits of one group are set, the later choice wins.
                if (i == 1 || (current & choices[i][1]) != 0) {
                    chosen[group] = choices[i][1];
                    value.setText(choices[i][0]);
                    break;
                }
            }
            // The popup reports the picked flag here. The label is updated inside showChoices, so
            // chosen and the visible text stay in step.
            row.setOnClickListener(v -> showChoices(activity, value, choices,
                    value0 -> chosen[group] = value0));
            // Inserting at index g places the group rows in table order ahead of any children the
            // layout already holds.
            rows.addView(row, g);
        }

        // the flag chips: unlike the single-choice rows they are independent, so each toggles alone
        ChipGroup features = sheet.findViewById(R.id.mobile_search_filters_features);
        int gap = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        features.setChipSpacingHorizontal(gap);
        features.setChipSpacingVertical(gap);
        for (int[] feature : FEATURES) {
            TextView chip = (TextView) inflater.inflate(R.layout.mobile_search_chip, features, false);
            ((ViewGroup.MarginLayoutParams) chip.getLayoutParams()).setMarginEnd(0);
            chip.setElevation(0f);
            chip.setText(feature[0]);
            // The untagged slot holds the flag as a boxed Integer; the apply handler unboxes it
            // with an int cast.
            chip.setTag(feature[1]);
            // frosted page-chip background, kept in a tag so pick() can restore it when off
            GlassDrawable.applyPage(chip, null, 0);
            // The frosted background must be stored before pick runs, because turning a chip off
            // restores exactly this drawable.
            chip.setTag(R.id.mobile_search_filters_features, chip.getBackground());
            pick(chip, (current & feature[1]) != 0);
            chip.setOnClickListener(v -> {
                pick(chip, !chip.isSelected());
                Motion.pop(chip);
            });
            features.addView(chip);
        }

        // The parentPanel lookup is done on whatever Haptics.watch returns for the shown dialog;
        // if it yields null, the frost and entry animation are skipped.
        View panelView = Haptics.watch(new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(R.string.mobile_search_filters)
                .setView(sheet)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.mobile_search_filter_apply, (d, which) -> {
                    int sp = 0;
                    // Default choices contribute 0, so OR-ing every group is harmless and only
                    // real picks set bits.
                    for (int c : chosen) sp |= c;
                    for (int i = 0; i < features.getChildCount(); i++) {
                        View chip = features.getChildAt(i);
                        if (chip.isSelected()) sp |= (int) chip.getTag();
                    }
                    onApply.accept(sp);
                })
                .show())
                .findViewById(androidx.appcompat.R.id.parentPanel);

        // frost the dialog panel once laid out, then play the enter animation
        if (panelView != null) {
            // Posting defers frosting until after layout, when the panel has a size; the 28 dp is
            // passed in pixels.
            panelView.post(() -> SheetGlass.frost(panelView, activity.getWindow(),
                    28 * activity.getResources().getDisplayMetrics().density));
            enter(panelView, sheet, features);
        }
    }

    /** Scales the panel in, lights the sheet's frost, then cascades the feature pills up. */
    private static void enter(View panel, View sheet, ViewGroup features) {
        // The pop-in starts at 90% scale, so there is no jump from full size.
        panel.setScaleX(0.9f);
        panel.setScaleY(0.9f);
        panel.animate().scaleX(1f).scaleY(1f)
                .setDuration(320).setInterpolator(Motion.EMPHASIZED_DECELERATE).start();
        Motion.frostIn(sheet);
        float up = 12f * panel.getResources().getDisplayMetrics().density;
        // Pills enter in a stagger: pill i starts after 120 + 25·i ms, so with 11 features the
        // last one starts at 370 ms.
        for (int i = 0; i < features.getChildCount(); i++) {
            View pill = features.getChildAt(i);
            pill.setAlpha(0f);
            pill.setTranslationY(up);
            pill.animate().alpha(1f).translationY(0f)
                    .setStartDelay(120 + i * 25L).setDuration(250)
                    .setInterpolator(Motion.EMPHASIZED_DECELERATE).start();
        }
    }

    /** The accent-filled pill when on, the stored frosted background when off. */
    private static void pick(TextView chip, boolean on) {
        // Selection drives both the look and the apply step, which reads isSelected to decide
        // which flags to OR.
        chip.setSelected(on);
        if (on) {
            android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
            // A new drawable is built on each turn-on; 18 dp corners at density 2 give a 36 px
            // radius.
            pill.setCornerRadius(18 * chip.getResources().getDisplayMetrics().density);
            pill.setColor(GlassDrawable.pickedPill(chip.getContext()));
            chip.setBackground(pill);
        } else {
            chip.setBackground((android.graphics.drawable.Drawable) chip.getTag(R.id.mobile_search_filters_features));
        }
        // the pill's ink when on, the page ink when off
        chip.setTextColor(on ? GlassDrawable.pickedInk(chip.getContext())
                : GlassDrawable.pageInk(chip.getContext()));
    }

    /** Shows a group's choices in a popup anchored to its value; a pick updates the label and reports
     *  its flag. The popup is capped to the room above or below the anchor. */
    private static void showChoices(Activity activity, TextView anchor, int[][] choices, IntConsumer picked) {
        // The title entry is left out, so list position p maps back to choices[p + 1] in the click
        // handler.
        String[] labels = new String[choices.length - 1];
        for (int i = 1; i < choices.length; i++) labels[i - 1] = activity.getString(choices[i][0]);
        ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAdapter(new ArrayAdapter<>(activity, R.layout.mobile_search_filter_choice, labels));
        popup.setAnchorView(anchor);
        popup.setModal(true);
        popup.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.bg_comments_menu));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            anchor.setText(choices[position + 1][0]);
            picked.accept(choices[position + 1][1]);
            popup.dismiss();
        });
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // For example, six choices at a density and scaled density of 2 need 6·52·2 + 32 = 656 px.
        int maxHeight = Math.round((choices.length - 1) * 52 * dm.scaledDensity) + Math.round(16 * dm.density); // 52sp per row + 8dp padding per side
        Rect visible = new Rect();
        anchor.getWindowVisibleDisplayFrame(visible);
        int loc[] = new int[2];
        anchor.getLocationOnScreen(loc);
        // room is the larger of the space below and above the anchor inside the visible frame,
        // less a 16 dp margin.
        int room = Math.max(visible.bottom - (loc[1] + anchor.getHeight()),
                loc[1] - visible.top) - Math.round(16 * dm.density);
        // Capping only when the list would not fit, with a 120 dp floor: at density 2 a room of
        // 400 px gives 400, while a room of 100 gives 240 and may overflow.
        if (maxHeight > room) popup.setHeight(Math.max(room, Math.round(120 * dm.density)));

        popup.show();
    }
}
