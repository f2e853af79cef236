/*
 * The brand caption next to the app mark (home top bar, MeeTune): the label text the user may
 * rename, and per brand key ("meetube", "meetune") a font and an opacity. The choices live in the
 * "meetube_brand" preferences file, read afresh on every call, so each screen that fits a label
 * shows the latest pick.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.function.Consumer;

/** Text, font and opacity of a brand caption. */
public final class BrandLabel {
    private static final String PREFS = "meetube_brand";
    /** Longest label a user may type. */
    private static final int MAX_LENGTH = 24;
    /** Font keys, in the order the picker lists them; index 0 is the default. */
    private static final String[] FONTS = {"default", "serif", "monospace", "condensed"};
    private static final int[] FONT_NAMES = {R.string.brand_font_default, R.string.brand_font_serif,
            R.string.brand_font_mono, R.string.brand_font_condensed};
    /** Opacities in percent, in the order the picker lists them; index 0 is the default. */
    private static final int[] OPACITIES = {100, 85, 70, 50};

    private BrandLabel() {}

    /** The saved label unless it is missing or blank, then the fallback. */
    public static String or(String saved, String fallback) {
        return saved == null || saved.trim().isEmpty() ? fallback : saved.trim();
    }

    /**
     * Shows label on one line in the brand font and opacity of key; a null key gives the plain
     * look (bold system face, opaque), for titles that are not the brand.
     */
    public static void fit(TextView view, CharSequence label, String key) {
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setText(label);
        view.setTypeface(typeface(key == null ? FONTS[0] : font(view.getContext(), key)));
        view.setAlpha(key == null ? 1f : opacity(view.getContext(), key) / 100f);
    }

    /** What a settings row shows for the current label. */
    public static String summary(Activity activity, String label) {
        return label;
    }

    /** Asks for a new label; a blank answer or Reset hands back null (the default name). */
    public static void ask(Activity activity, String current, String fallback, Consumer<String> picked) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(MAX_LENGTH)});
        field.setText(current);
        field.setHint(fallback);
        field.setSelection(field.getText().length());
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout frame = new LinearLayout(activity);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Haptics.watch(new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(R.string.brand_label_title)
                .setView(frame)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String text = field.getText().toString().trim();
                    picked.accept(text.isEmpty() || text.equals(fallback) ? null : text);
                })
                .setNeutralButton(R.string.brand_label_reset, (d, w) -> picked.accept(null))
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    /** The mark and the label side by side, as they will look. */
    public static View preview(Activity activity, String key, String label, int icon) {
        float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(16 * dp);
        row.setPadding(pad, Math.round(8 * dp), pad, Math.round(8 * dp));
        ImageView mark = new ImageView(activity);
        mark.setImageResource(icon);
        int size = Math.round(28 * dp);
        row.addView(mark, new LinearLayout.LayoutParams(size, size));
        TextView text = new TextView(activity);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(Math.round(10 * dp));
        row.addView(text, lp);
        fit(text, label, key);
        return row;
    }

    public static String fontName(Activity activity, String key) {
        return activity.getString(FONT_NAMES[indexOf(FONTS, font(activity, key))]);
    }

    public static void askFont(Activity activity, String key, Runnable changed) {
        String[] names = new String[FONTS.length];
        for (int i = 0; i < names.length; i++) names[i] = activity.getString(FONT_NAMES[i]);
        Haptics.watch(new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(R.string.brand_font_title)
                .setSingleChoiceItems(names, indexOf(FONTS, font(activity, key)), (d, which) -> {
                    prefs(activity).edit().putString(key + "_font", FONTS[which]).apply();
                    d.dismiss();
                    if (changed != null) changed.run();
                })
                .show());
    }

    public static String opacityName(Activity activity, String key) {
        return activity.getString(R.string.brand_opacity_value, opacity(activity, key));
    }

    public static void askOpacity(Activity activity, String key, Runnable changed) {
        String[] names = new String[OPACITIES.length];
        int current = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = activity.getString(R.string.brand_opacity_value, OPACITIES[i]);
            if (OPACITIES[i] == opacity(activity, key)) current = i;
        }
        Haptics.watch(new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(R.string.brand_opacity_title)
                .setSingleChoiceItems(names, current, (d, which) -> {
                    prefs(activity).edit().putInt(key + "_opacity", OPACITIES[which]).apply();
                    d.dismiss();
                    if (changed != null) changed.run();
                })
                .show());
    }

    private static String font(Context context, String key) {
        String font = prefs(context).getString(key + "_font", FONTS[0]);
        return FONTS[indexOf(FONTS, font)];
    }

    private static int opacity(Context context, String key) {
        return prefs(context).getInt(key + "_opacity", OPACITIES[0]);
    }

    private static Typeface typeface(String font) {
        switch (font) {
            case "serif": return Typeface.create(Typeface.SERIF, Typeface.BOLD);
            case "monospace": return Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
            case "condensed": return Typeface.create("sans-serif-condensed", Typeface.BOLD);
            default: return Typeface.create("sans-serif-medium", Typeface.BOLD);
        }
    }

    private static int indexOf(String[] keys, String key) {
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(key)) return i;
        return 0;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
