/*
 * Builds and drives the equalizer bottom sheet: create() inflates the layout and constructs an
 * instance, whose constructor wires the switch, the headphone-profile row, the preset chips, the
 * reset button and the orientation toggle, then draws the band sliders. The shared state is the
 * mBands snapshot read from AudioEffects.bands. Chips, reset and sliders each write to
 * AudioPreferences, then either re-read or mutate that snapshot and call selectPreset and
 * showBands, so the highlighted chip and the sliders follow what was stored. showBands rebuilds
 * every band view from scratch on each call, as rows or as rotated columns. summary() reads only
 * preferences, so the settings row can show the state without opening a sheet.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.player.AudioEffects;
import com.valvitra.mobile.player.AudioPreferences;
import com.valvitra.mobile.player.HeadphoneEq;
import com.valvitra.mobile.ui.common.FocusRing;
import com.valvitra.mobile.ui.common.GlassDrawable;
import com.valvitra.mobile.ui.common.GlassSlider;
import com.valvitra.mobile.ui.common.GlassSwitch;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSheets;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * The equalizer as a bottom sheet: an on/off switch, the AutoEq headphone profile row,
 * preset chips, and one slider per band the device reports, laid out horizontally or
 * vertically.
 *
 * <p>All DSP state lives in AudioEffects/AudioPreferences; this view only edits it. Bands
 * and presets are unavailable (and dimmed) when AudioEffects reports no bands.
 */
public final class EqualizerSheet {

    /**
     * Key in the meetube_audio preferences: true draws the bands as upright columns, and false,
     * the default, draws them as horizontal rows.
     */
    private static final String KEY_VERTICAL = "equalizer_vertical";

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ViewGroup mPresets;

    private final LinearLayout mBandRows;
    private final View mBandsHeader;

    /**
     * Holds the band frequencies, levels, level range and preset names. It is null when the device
     * reports no bands, which disables the chips and reset and replaces the sliders with a
     * message. It is replaced after every preset change or reset.
     */
    private AudioEffects.Bands mBands;

    private EqualizerSheet(Context context, View root) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPresets = root.findViewById(R.id.equalizer_presets);
        mBandRows = root.findViewById(R.id.equalizer_bands);
        mBandsHeader = root.findViewById(R.id.equalizer_bands_header);

        // The orientation toggle: same bands, drawn horizontally or vertically.
        View rotate = root.findViewById(R.id.equalizer_rotate);
        GlassDrawable.applyPage(rotate, null, 0);
        // The preference is flipped before isVertical is read again. So the icon turns +90 degrees
        // when switching to columns and -90 when switching back, and showBands then rebuilds in
        // the new orientation.
        rotate.setOnClickListener(v -> {
            prefs(context).edit().putBoolean(KEY_VERTICAL, !isVertical(context)).apply();
            v.animate().rotationBy(isVertical(context) ? 90 : -90).setDuration(260).start();
            showBands();
        });

        // This must be read before any chip is added, because addPreset uses it to enable or dim
        // each chip.
        mBands = AudioEffects.bands(context);

        GlassSwitch enabled = root.findViewById(R.id.equalizer_enabled);
        enabled.setChecked(AudioPreferences.isEqualizerEnabled(context));
        enabled.setOnCheckedChangeListener(
                (view, on) -> AudioPreferences.setEqualizerEnabled(context, on));
        // Tapping anywhere on the row toggles the switch, which fires the listener above and
        // stores the new state.
        root.findViewById(R.id.equalizer_enabled_row).setOnClickListener(v -> enabled.toggle());

        // AutoEq headphone profile: the row shows the applied profile and refreshes after
        // the picker applies or clears one.
        TextView autoeqSummary = root.findViewById(R.id.equalizer_autoeq_summary);
        // An empty profile name means none is applied, so the row falls back to its default
        // summary text.
        Runnable refreshAutoEq = () -> {
            String name = HeadphoneEq.name(context);
            autoeqSummary.setText(name.isEmpty()
                    ? context.getString(R.string.mobile_settings_autoeq_summary) : name);
        };
        refreshAutoEq.run();
        // The picker runs refreshAutoEq only after it applies or clears a profile; a plain dismiss
        // leaves the row as it was.
        root.findViewById(R.id.equalizer_autoeq_row).setOnClickListener(v ->
                HeadphonePicker.show(context, refreshAutoEq));

        if (mBands != null) {
            // Device presets are tagged with their index, so the chip tagged i stands for stored
            // preset i.
            for (int i = 0; i < mBands.presets.length; i++) {
                addPreset(mBands.presets[i], i);
            }
            String[] names = context.getResources()
                    .getStringArray(R.array.meetune_eq_presets);
            // The content-adaptive preset (-2), when the device does not list it itself.
            if (!Arrays.asList(mBands.presets).contains(names[1])) {
                // The -2 chip is added only when names[1] is not already one of the device
                // presets, which avoids two chips with the same label.
                addPreset(names[1], -2);
            }
        }
        // The Custom chip, tagged -1, is always added, even with no bands, but it is then disabled
        // like the others.
        addPreset(context.getString(R.string.mobile_settings_equalizer_custom), -1);
        // Highlighting has to wait until every chip exists, because selectPreset walks the chip
        // container's children.
        selectPreset();

        showBands();

        View reset = root.findViewById(R.id.equalizer_reset);
        reset.setEnabled(mBands != null);
        reset.setOnClickListener(v -> {
            if (mBands != null) {
                // A flat custom curve, not a snap back to a stock preset.
                AudioPreferences.setCustomLevels(context, new short[mBands.levels.length]);
                // Bands are re-read so mBands holds the stored flat levels, and the chip and
                // sliders are then redrawn from them.
                mBands = AudioEffects.bands(context);
                selectPreset();
                showBands();
            }
        });
    }

    /** The EQ card's preference tap: show the sheet and refresh the row on dismiss. */
    static void show(SettingsPageFragment host) {
        BottomSheetDialog dialog = create(host.requireContext());
        // The host page is rebuilt on dismiss so its row picks up whatever the sheet changed.
        dialog.setOnDismissListener(d -> host.rebuild());
        host.showDialog(dialog);
        dialog.show();
    }

    /** The equalizer sheet, fully built. */
    public static BottomSheetDialog create(Context context) {
        BottomSheetDialog dialog = Haptics.watch(new BottomSheetDialog(context));
        View view = LayoutInflater.from(dialog.getContext())
                .inflate(R.layout.sheet_mobile_equalizer, null);
        // The instance is built with the dialog's themed context and is not kept; the listeners it
        // installs on the views hold it.
        new EqualizerSheet(dialog.getContext(), view);
        dialog.setContentView(view);
        // Skipping the collapsed state and starting expanded stops the sheet from opening
        // half-height; once it is shown, expandTo is called with .85.
        dialog.setOnShowListener(d -> MobileSheets.expandTo(dialog, .85f));
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.getBehavior().setState(com.google.android.material.bottomsheet
                .BottomSheetBehavior.STATE_EXPANDED);
        FocusRing.install(dialog.getWindow());
        FocusRing.focusFirstRow(dialog.getWindow());
        return dialog;
    }

    /** The summary shown on the row: off, the preset name, or "Custom". */
    public static CharSequence summary(Context context) {
        // The order matters: a disabled equalizer reads as off whatever preset is stored.
        if (!AudioPreferences.isEqualizerEnabled(context)) {
            return context.getString(R.string.mobile_settings_off);
        }
        int preset = AudioPreferences.getPreset(context);
        String name = AudioPreferences.getPresetName(context);
        // Either -1 or an empty stored name reads as Custom; any other preset, -2 included, shows
        // its stored name.
        if (preset == -1 || name.isEmpty()) {
            return context.getString(R.string.mobile_settings_equalizer_custom);
        }
        return name;
    }

    private void addPreset(String name, int preset) {
        // mPresets is passed only to get layout params; the chip is attached at the end of the
        // method.
        TextView chip = (TextView) mInflater.inflate(R.layout.mobile_search_chip, mPresets, false);
        ((ViewGroup.MarginLayoutParams) chip.getLayoutParams()).setMarginEnd(0);
        chip.setElevation(0f);
        // This Integer tag is the preset number that selectPreset compares with the stored preset;
        // the keyed tag below keeps the glass background.
        chip.setTag(preset);
        chip.setText(name);
        // The glass background is kept under a tag so an unselected chip can get it back.
        GlassDrawable.applyPage(chip, null, 0);
        chip.setTag(R.id.equalizer_presets, chip.getBackground());
        // With no bands, every chip is disabled and drawn at half opacity.
        chip.setEnabled(mBands != null);
        chip.setAlpha(mBands != null ? 1f : .5f);

        chip.setOnClickListener(v -> {
            // The chip's label is stored together with its number, and summary() later shows that
            // label.
            AudioPreferences.setPreset(mContext, preset, name);
            // The bands are re-read because applying a preset changes the stored levels.
            mBands = AudioEffects.bands(mContext);
            selectPreset();
            showBands(); // the gains changed; the graph must follow
        });

        mPresets.addView(chip);
    }

    private void selectPreset() {
        int selected = AudioPreferences.getPreset(mContext);
        // A stored preset the DSP can't offer degrades to Custom.
        if (mBands == null || (selected != -2
                && (selected < 0 || selected >= mBands.presets.length))) {
            selected = -1;
        }
        for (int i = 0; i < mPresets.getChildCount(); i++) {
            TextView chip = (TextView) mPresets.getChildAt(i);
            // At most one chip matches, since the tags are distinct; if -2 is stored but no -2
            // chip was added, none is highlighted.
            boolean on = (int) chip.getTag() == selected;
            chip.setSelected(on);
            // The selected chip gets the picked pill instead of the glass background.
            if (on) {
                GradientDrawable picked = new GradientDrawable();
                // A new pill is made on each pass, with its 18 dp corner radius converted to
                // pixels through the display density.
                picked.setCornerRadius(18 * mContext.getResources().getDisplayMetrics().density);
                picked.setColor(GlassDrawable.pickedPill(mContext));
                chip.setBackground(picked);
            } else {
                // This restores the glass background that addPreset stashed under the keyed tag.
                chip.setBackground((Drawable) chip.getTag(R.id.equalizer_presets));
            }
            chip.setTextColor(on
                    ? GlassDrawable.pickedInk(mContext) : GlassDrawable.pageInk(mContext));
        }
    }

    // --- the graph ---

    private static SharedPreferences prefs(Context context) {
        // This file holds KEY_VERTICAL, which is read and written only through isVertical and the
        // rotate listener.
        return context.getSharedPreferences("meetube_audio", Context.MODE_PRIVATE);
    }

    private static boolean isVertical(Context context) {
        return prefs(context).getBoolean(KEY_VERTICAL, false);
    }

    /** One band as a column: level on top, the slider rotated to stand upright, frequency below. */
    private View verticalBand() {
        float density = mContext.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(mContext);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        // A width of 0 with weight 1 gives every band column an equal share of the row.
        column.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        column.addView(label(R.id.equalizer_band_level, R.color.mobile_color_on_surface_secondary));

        // A square box holds the rotated slider, whose width becomes the column's height.
        int size = Math.round(220 * density);
        // The box is size tall and the slider size wide and centred, so after rotating about its
        // centre the slider's length fills the box vertically; at density 2.0 both are 440 px.
        FrameLayout box = new FrameLayout(mContext);
        GlassSlider slider = new GlassSlider(mContext);
        slider.setId(R.id.equalizer_band_slider);
        slider.setRotation(-90f); // top of the screen = top of the slider = louder
        // Keep the parent from intercepting the drag once a finger lands on the slider.
        slider.setOnTouchListener((v, ev) -> {
            // Only ACTION_DOWN needs the request; returning false leaves the event to the slider's
            // own handling.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });
        box.addView(slider, new FrameLayout.LayoutParams(size,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        column.addView(box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, size));

        column.addView(label(R.id.equalizer_band_frequency, R.color.mobile_color_on_surface));
        return column;
    }

    /**
     * The ids given here match those showBands looks up, so both kinds of row are filled through
     * the same findViewById calls.
     */
    private TextView label(int id, int color) {
        TextView view = new TextView(mContext);
        view.setId(id);
        view.setTextSize(12); // sp
        view.setMaxLines(1);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ContextCompat.getColor(mContext, color));
        return view;
    }

    // --- the band sliders ---

    private void showBands() {
        // The views are rebuilt from scratch on every call, and the previous rows are dropped
        // along with their listeners.
        mBandRows.removeAllViews();
        mBandsHeader.setVisibility(mBands == null ? View.GONE : View.VISIBLE);

        // Columns are drawn only when there are bands; columns sit side by side in a horizontal
        // container, and rows stack in a vertical one.
        boolean vertical = mBands != null && isVertical(mContext);
        mBandRows.setOrientation(vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // The listeners below capture this local snapshot and write straight into its levels
        // array.
        AudioEffects.Bands bands = mBands;
        if (bands == null) {
            TextView message = new TextView(mContext);
            message.setText(R.string.mobile_settings_equalizer_unavailable);
            message.setTextColor(ContextCompat.getColor(mContext,
                    R.color.mobile_color_on_surface_secondary));
            mBandRows.addView(message);
            return;
        }

        for (int band = 0; band < bands.levels.length; band++) {
            View row = vertical ? verticalBand()
                    : mInflater.inflate(R.layout.item_mobile_equalizer_band, mBandRows, false);

            String frequency = frequencyLabel(bands.frequencies[band]);
            ((TextView) row.findViewById(R.id.equalizer_band_frequency)).setText(frequency);

            TextView level = row.findViewById(R.id.equalizer_band_level);
            level.setText(levelLabel(bands.levels[band]));

            SeekBar slider = row.findViewById(R.id.equalizer_band_slider);
            // Screen readers announce which band the slider moves.
            slider.setContentDescription(frequency);
            // A SeekBar starts at 0, so the range is shifted by minLevel. With levels from -1500
            // to 1500 mB, the max is 3000 and a level of 300 sits at progress 1800.
            slider.setMax(bands.maxLevel - bands.minLevel);
            slider.setProgress(bands.levels[band] - bands.minLevel);
            final int index = band;
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are stored; the setProgress call during the rebuild also
                    // fires this callback, with fromUser false.
                    if (fromUser) {
                        // This turns progress back into millibels: progress 1800 over a -1500
                        // floor gives 300, shown as +3.0 dB.
                        bands.levels[index] = (short) (bands.minLevel + progress);
                        level.setText(levelLabel(bands.levels[index]));
                        // Every move saves the whole array as custom levels, and selectPreset then
                        // recomputes which chip is lit.
                        AudioPreferences.setCustomLevels(mContext, bands.levels);
                        selectPreset();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            mBandRows.addView(row);
        }
    }

    /** milliHz → "60 Hz" / "2 kHz". */
    private static String frequencyLabel(int milliHz) {
        // Examples: 60000 mHz is 60 Hz and reads "60 Hz"; 2000000 mHz is 2000 Hz and reads "2
        // kHz"; 1500000 reads "1.5 kHz", since "0.#" keeps at most one decimal.
        float hz = milliHz / 1000f;
        return hz >= 1000
                ? new DecimalFormat("0.#").format(hz / 1000) + " kHz"
                : Math.round(hz) + " Hz";
    }

    /** Millibels as signed decibels. */
    private static String levelLabel(short millibel) {
        // Examples: -350 mB gives "-3.5 dB" and 600 gives "+6.0 dB". The plus flag always prints a
        // sign, and the default locale picks the decimal separator.
        return String.format(Locale.getDefault(), "%+.1f dB", millibel / 100f);
    }
}
