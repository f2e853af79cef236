/*
 * Builds each page of the music settings as a vertical stack of plain views, and wires every
 * control to the stored preference it reads and writes. A caller gets a page from page() and its
 * title from title(). build() picks the builder for the page id, and each builder appends headers,
 * cards, rows and notes to one root in call order, so the order of calls is the page's layout.
 * Controls store their value at once; pages that must redraw other rows call rebuild(), which
 * empties the root and runs the same builder again. Sub-pages open through the Host, and the
 * nested views draw the crossfade picture, tone pad, band sliders and style pictures, sharing the
 * glass knob and lift helpers.
 */
package com.valvitra.mobile.ui.meetune;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.downloads.DownloadFolder;
import com.valvitra.mobile.player.AudioEffects;
import com.valvitra.mobile.player.HeadphoneEq;
import com.valvitra.mobile.ui.common.AccentCard;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.BatterySaver;
import com.valvitra.mobile.ui.common.BrandLabel;
import com.valvitra.mobile.ui.common.GlassChipTrack;
import com.valvitra.mobile.ui.common.GlassSlider;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.HighRefresh;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.common.NavLens;
import com.valvitra.mobile.ui.common.VolumeFace;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;
import com.valvitra.mobile.ui.playback.SeekThumb;
import com.valvitra.mobile.ui.search.GlowEditText;
import com.valvitra.mobile.ui.search.SiriGlow;
import com.valvitra.mobile.ui.settings.HeadphonePicker;
import com.valvitra.mobile.ui.settings.Tiles;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Builds the pages of MeeTune's settings as plain views, plus the helpers they share. The
 * {@link Host} opens sub-pages.
 */
final class MeeTuneSettings {

    /**
     * Page ids passed to page(), title() and Host.open(). build() and title() switch on them, and
     * any id they do not name, SETTINGS included, falls to the top-level settings page; no page
     * here uses 5.
     */
    static final int SETTINGS = 1;
    static final int EQUALIZER = 2;
    static final int CUSTOMIZE = 3;
    static final int SOUND = 4;
    static final int STREAMING = 6;
    static final int CANVAS = 7;
    static final int HISTORY = 8;
    static final int LIBRARY = 9;
    static final int DOWNLOADS = 10;
    static final int CAR = 11;
    static final int ADD_ONS = 12;
    static final int WIDGETS = 13;
    static final int CUSTOMIZE_PLAYER = 14;
    static final int CUSTOMIZE_BRAND = 15;
    static final int CUSTOMIZE_HOME = 16;
    static final int CUSTOMIZE_EFFECTS = 17;

    /**
     * Receives a page id whenever a row leads to a sub-page. This class only calls open() and
     * never builds the sub-page itself, so the caller decides how a new page is shown and titled.
     */
    interface Host {
        void open(int page);
    }

    /**
     * The context for every view, string and preference call. The instanceof checks against
     * MeeTuneActivity decide whether the library row and the library page draw anything.
     */
    private final Activity mActivity;
    private final LayoutInflater mInflater;
    /**
     * Every builder appends to this single vertical layout. rebuild() empties it and builds again,
     * and the 24dp bottom padding set in the constructor leaves room under the last card.
     */
    private final LinearLayout mRoot;
    private final Host mHost;
    /**
     * Fixed for the controller's life; build() switches on it, and note() checks it to keep
     * equalizer notes visible.
     */
    private final int mWhich;

    private MeeTuneSettings(Activity activity, int which, Host host) {
        mActivity = activity;
        mWhich = which;
        mHost = host;
        mInflater = LayoutInflater.from(activity);
        mRoot = new LinearLayout(activity);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mRoot.setPadding(0, 0, 0, dp(24));
    }

    /** Builds a page in place. */
    static View page(Activity activity, int which, Host host) {
        // The caller keeps only the returned views. The listeners inside them capture the
        // controller, so it lives exactly as long as those views are referenced.
        MeeTuneSettings controller = new MeeTuneSettings(activity, which, host);
        controller.build();
        return controller.mRoot;
    }

    /** Its title. Static because the title bar is built outside the page. */
    static String title(Context context, int which) {
        // Uses the same ids as build(). Unknown ids and SETTINGS get the generic settings title,
        // which the outer title bar shows.
        switch (which) {
            case EQUALIZER: return context.getString(R.string.meetune_eq);
            case SOUND: return context.getString(R.string.meetune_set_sound_playback);
            case CUSTOMIZE: return context.getString(R.string.meetune_set_customize);
            case STREAMING: return context.getString(R.string.meetune_set_stream);
            case CANVAS: return context.getString(R.string.meetune_set_canvas);
            case HISTORY: return context.getString(R.string.meetune_history);
            case LIBRARY: return context.getString(R.string.meetune_set_library);
            case DOWNLOADS: return context.getString(R.string.header_downloads);
            case CAR: return context.getString(R.string.meetune_set_car);
            case ADD_ONS: return context.getString(R.string.meetune_set_addons);
            case WIDGETS: return context.getString(R.string.meetune_set_widgets);
            case CUSTOMIZE_PLAYER: return context.getString(R.string.meetune_cust_player);
            case CUSTOMIZE_BRAND: return context.getString(R.string.meetune_cust_brand);
            case CUSTOMIZE_HOME: return context.getString(R.string.meetune_cust_home);
            case CUSTOMIZE_EFFECTS: return context.getString(R.string.meetune_cust_effects);
            default: return context.getString(R.string.meetune_settings);
        }
    }

    /**
     * Called after a change that alters other rows, such as a chooser pick or a toggle that shows
     * or hides rows. All views and listeners are replaced, so nothing held from the old views
     * should be reused afterwards.
     */
    private void rebuild() {
        mRoot.removeAllViews();
        build();
    }

    /**
     * Only one builder runs per controller; the default branch covers SETTINGS and any id without
     * its own page.
     */
    private void build() {
        switch (mWhich) {
            case EQUALIZER: equalizer(); break;
            case SOUND: sound(); break;
            case CUSTOMIZE: customize(); break;
            case CUSTOMIZE_PLAYER: customizePlayer(); break;
            case CUSTOMIZE_BRAND: customizeBrand(); break;
            case CUSTOMIZE_HOME: customizeHome(); break;
            case CUSTOMIZE_EFFECTS: customizeEffects(); break;
            case STREAMING: streaming(); break;
            case CANVAS: canvas(); break;
            case HISTORY: history(); break;
            case LIBRARY: library(); break;
            case DOWNLOADS: downloads(); break;
            case CAR: car(); break;
            case ADD_ONS: addOns(); break;
            case WIDGETS: widgets(); break;
            default: settings(); break;
        }
    }

    /**
     * Three groups of navigation rows, each opening a sub-page through section(), then a link that
     * leaves this part of the app. The library row is added only inside MeeTuneActivity, the same
     * condition under which library() draws anything at all.
     */
    private void settings() {
        header(R.string.mobile_settings_group_app);
        LinearLayout appCard = card();
        section(appCard, R.drawable.ic_settings_customize, CUSTOMIZE);
        section(appCard, R.drawable.ic_meetune_history, HISTORY);
        if (mActivity instanceof MeeTuneActivity) section(appCard, R.drawable.ic_settings_backup, LIBRARY);
        section(appCard, R.drawable.ic_nav_downloads_outline, DOWNLOADS);
        section(appCard, R.drawable.ic_settings_customize, WIDGETS);

        header(R.string.meetune_set_group_music);
        LinearLayout musicCard = card();
        section(musicCard, R.drawable.ic_settings_audio, SOUND);
        section(musicCard, R.drawable.ic_settings_quality, STREAMING);
        section(musicCard, R.drawable.ic_meetune_video, CANVAS);

        header(R.string.mobile_settings_group_other);
        LinearLayout otherCard = card();
        section(otherCard, R.drawable.ic_mobile_car, CAR);
        section(otherCard, R.drawable.ic_meetune_addon, ADD_ONS);

        // Added straight to the root after the three cards, so it always sits at the bottom of the
        // page.
        mRoot.addView(MeeTune.switchLink(mActivity, getString(R.string.meetune_link_meetube),
                view -> MeeTune.leave(mActivity)));
    }

    /** The widget's glass opacity, with a live preview of the widget. */
    private void widgets() {
        // The preview is a fixed backdrop holding an inflated copy of the widget layout. Only the
        // glass image's alpha follows the slider, and the stored value is written once, when the
        // drag ends.
        header(R.string.mobile_settings_widget_glass);
        LinearLayout card = card();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));

        TextView value = text(17, R.color.mobile_color_on_surface_secondary);
        card.addView(value);

        // The gradient gives the translucent widget something to show through; clipToOutline with
        // the rounded background keeps the tile inside the 20dp corners.
        android.widget.FrameLayout preview = new android.widget.FrameLayout(mActivity);
        android.graphics.drawable.GradientDrawable backdrop = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF0B2A5B, 0xFF2F6FB5, 0xFF8FC3E8, 0xFFE07A5F});
        backdrop.setCornerRadius(dp(20));
        preview.setBackground(backdrop);
        preview.setClipToOutline(true);
        preview.setPadding(dp(14), dp(14), dp(14), dp(14));

        View tile = mInflater.inflate(R.layout.widget_meetune_pill, preview, false);
        // When a resume state exists, its "t" field fills the title; with none, the app name is
        // shown instead.
        org.json.JSONObject resume = MeeTune.resumeState(mActivity);
        ((TextView) tile.findViewById(R.id.mt_widget_title))
                .setText(resume != null ? resume.optString("t") : getString(R.string.meetune_name));
        ((android.widget.ImageView) tile.findViewById(R.id.mt_widget_art))
                .setImageResource(R.drawable.bg_meetune_widget_art);
        // Shows the real shuffle state.
        ((android.widget.ImageView) tile.findViewById(R.id.mt_widget_shuffle)).setColorFilter(
                androidx.core.content.ContextCompat.getColor(mActivity,
                        MeeTune.shuffle(mActivity) ? R.color.mobile_color_link
                                : R.color.mobile_color_on_surface));
        // The part whose opacity follows the slider.
        android.widget.ImageView knob = tile.findViewById(R.id.mt_widget_glass);
        preview.addView(tile, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        previewLp.topMargin = dp(8);
        card.addView(preview, previewLp);

        GlassSlider seek = new GlassSlider(mActivity);
        seek.setMax(100);
        // The slider runs 0 to 100 and starts at the stored glass value, so show() below reads the
        // saved look on entry.
        seek.setProgress(MeeTuneWidget.glass(mActivity));
        seek.setContentDescription(getString(R.string.mobile_settings_widget_glass));
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        seekLp.topMargin = dp(6);
        card.addView(seek, seekLp);

        // The label and the glass image read the same progress in opposite directions. At progress
        // 30 the label reads 70% and the image alpha is round(30 × 2.55) = 77 of 255; at 100 the
        // label reads 0% and the image is fully opaque.
        Runnable show = () -> {
            value.setText(String.format(java.util.Locale.US, "%d%%", 100 - seek.getProgress()));
            knob.setImageAlpha(Math.round(seek.getProgress() * 2.55f));
        };
        show.run();
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Changes made by code return early, so only a drag updates the preview and ticks.
                if (!user) return;
                // One tick on every multiple of five, twenty across a full sweep.
                if (progress % 5 == 0) Haptics.tick(bar);
                show.run();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                // Storing only on release writes one value per drag instead of one per step.
                MeeTuneWidget.setGlass(mActivity, bar.getProgress());
            }
        });

        // The header above is still waiting for a note, so this note hides behind an info button
        // on the glass header.
        note(R.string.meetune_widgets_note);
    }

    /**
     * A divider goes before every row except the first in its card. The row shows the sub-page's
     * own title from title() and opens it through the host, with a chevron and no switch.
     */
    private void section(LinearLayout card, int icon, int page) {
        if (card.getChildCount() > 0) card.addView(divider());
        row(card, icon, title(mActivity, page), null, null, true, view -> mHost.open(page));
    }

    /**
     * Builds the sound card (equalizer link, spatial level, head tracking, headphone correction,
     * bit-perfect output, loudness), then the playback card, then calls crossfade() and karaoke(),
     * which append their own cards and headers after it.
     */
    private void sound() {
        header(R.string.meetune_eq_sound);
        LinearLayout card = card();
        // The equalizer row's value comes from summary(), read once while this page is built.
        row(card, R.drawable.ic_player_equalizer, getString(R.string.meetune_eq), summary(), null, true,
                view -> mHost.open(EQUALIZER));

        // Labels and summaries are parallel arrays indexed by spatial level, so
        // MeeTuneSpatial.level must return 0 to 4; level 2, for instance, shows the strong label
        // and opens the sheet with the third choice checked.
        String[] spatialLabels = {getString(R.string.mobile_menu_off),
                getString(R.string.meetune_spatial_light), getString(R.string.meetune_spatial_strong),
                getString(R.string.meetune_spatial_cinema), getString(R.string.meetune_spatial_wide)};
        String[] spatialSummaries = {getString(R.string.meetune_spatial_off_summary),
                getString(R.string.meetune_spatial_light_summary), getString(R.string.meetune_spatial_strong_summary),
                getString(R.string.meetune_spatial_cinema_summary), getString(R.string.meetune_spatial_wide_summary)};
        int spatial = MeeTuneSpatial.level(mActivity);
        card.addView(divider());
        // choose() stores the picked level and rebuilds the page, which re-reads the level for
        // this row's value.
        row(card, R.drawable.ic_player_volume_up, getString(R.string.meetune_spatial), spatialLabels[spatial], null, true,
                view -> choose(getString(R.string.meetune_spatial), spatialLabels, spatialSummaries, spatial,
                        level -> MeeTuneSpatial.setLevel(mActivity, level)));

        // Head tracking is only offered from Android 13.
        if (Build.VERSION.SDK_INT >= 33) {
            // The summary is chosen by MeeTuneSpatial.systemSpatializes. The switch starts from
            // the stored head-tracking flag, and the click reads that flag again and writes its
            // opposite rather than reading the switch.
            card.addView(divider());
            tip(card, R.drawable.ic_player_headphones, getString(R.string.meetune_head_tracking),
                    getString(MeeTuneSpatial.systemSpatializes(mActivity, 48000)
                            ? R.string.meetune_head_tracking_summary
                            : R.string.meetune_head_tracking_summary_none),
                    MeeTuneSpatial.headTracking(mActivity), false,
                    view -> MeeTuneSpatial.setHeadTracking(mActivity, !MeeTuneSpatial.headTracking(mActivity)));
        }

        card.addView(divider());
        // An empty name gets the hint row built by tip(); a set name gets a plain row whose value
        // is that name. Both open the picker, which rebuilds the page when it finishes, so the row
        // switches form after a choice.
        String headphone = HeadphoneEq.name(mActivity);
        if (headphone.isEmpty()) {
            tip(card, R.drawable.ic_player_headphones, getString(R.string.mobile_settings_autoeq),
                    getString(R.string.mobile_settings_autoeq_summary), null, true,
                    view -> HeadphonePicker.show(mActivity, this::rebuild));
        } else {
            row(card, R.drawable.ic_player_headphones, getString(R.string.mobile_settings_autoeq), headphone, null, true,
                    view -> HeadphonePicker.show(mActivity, this::rebuild));
        }

        // Greyed out, switch included, where bit-perfect output is not supported.
        card.addView(divider());
        // Support is read once per build. The row keeps its switch either way so the layout
        // matches; only the summary text and the greying below differ.
        boolean bitPerfect = MeeTuneBitPerfect.supported();
        View off = tip(card, R.drawable.ic_player_headphones, getString(R.string.meetune_bit_perfect),
                getString(bitPerfect ? R.string.meetune_bit_perfect_summary
                        : R.string.meetune_bit_perfect_summary_none), MeeTuneBitPerfect.isEnabled(mActivity), false,
                view -> MeeTuneBitPerfect.setEnabled(mActivity, !MeeTuneBitPerfect.isEnabled(mActivity)));
        // View.setEnabled does not reach a view's children, so the switch found by its id is
        // disabled separately. The row also stops taking clicks, and alpha 0.38 dims icon, text
        // and switch together.
        if (!bitPerfect) {
            off.setEnabled(false);
            off.setClickable(false);
            off.setAlpha(0.38f);
            off.findViewById(R.id.settings_row_switch).setEnabled(false);
        }

        card.addView(divider());
        tip(card, R.drawable.ic_player_volume_up, getString(R.string.meetune_loudness),
                getString(R.string.meetune_loudness_summary), MeeTune.loudness(mActivity), false,
                view -> MeeTune.setLoudness(mActivity, !MeeTune.loudness(mActivity)));

        // No note follows this header directly; the next note() call is the one inside
        // crossfade(), so the crossfade note ends up behind this header's info button.
        header(R.string.meetune_set_playback);
        LinearLayout playback = card();
        tip(playback, R.drawable.ic_player_volume_up, getString(R.string.meetune_smooth_switch),
                getString(R.string.meetune_smooth_switch_summary), MeeTune.smoothSwitch(mActivity), false,
                view -> MeeTune.setSmoothSwitch(mActivity, !MeeTune.smoothSwitch(mActivity)));

        playback.addView(divider());
        tip(playback, R.drawable.ic_meetune_lyrics, getString(R.string.meetune_word_lyrics),
                getString(R.string.meetune_word_lyrics_summary), MeeTune.wordLyrics(mActivity), false,
                view -> MeeTune.setWordLyrics(mActivity, !MeeTune.wordLyrics(mActivity)));

        crossfade();
        karaoke();
    }

    /**
     * Both rows share one option list and index it with their own stored quality, so each must be
     * 0 to 2. A pick stores the value and has MiniPlayerBridge apply music quality again, and
     * choose() then rebuilds the page.
     */
    private void streaming() {
        String[] options = {getString(R.string.meetune_stream_high), getString(R.string.meetune_stream_normal),
                getString(R.string.meetune_stream_low)};
        String[] summaries = {getString(R.string.meetune_stream_high_summary),
                getString(R.string.meetune_stream_normal_summary), getString(R.string.meetune_stream_low_summary)};

        // Separate qualities for Wi-Fi and mobile data.
        LinearLayout card = card();
        // The captured index opens the sheet with the current quality checked; it stays current
        // because every pick rebuilds the page.
        int onWiFi = MeeTune.streamQuality(mActivity);
        row(card, R.drawable.ic_mobile_tune, getString(R.string.meetune_stream_wifi), options[onWiFi], null, true,
                view -> choose(getString(R.string.meetune_set_stream_wifi), options, summaries, onWiFi, picked -> {
                    MeeTune.setStreamQuality(mActivity, picked);
                    MiniPlayerBridge.applyMusicQuality();
                }));

        int onMobile = MeeTune.mobileStreamQuality(mActivity);
        card.addView(divider());
        row(card, R.drawable.ic_mobile_tune, getString(R.string.meetune_stream_mobile), options[onMobile], null, true,
                view -> choose(getString(R.string.meetune_set_stream_mobile), options, summaries, onMobile, picked -> {
                    MeeTune.setMobileStreamQuality(mActivity, picked);
                    MiniPlayerBridge.applyMusicQuality();
                }));
        // This page has no header, so mLastHeader stays null and the note is shown in full rather
        // than behind an info button; the same holds for the notes on the library, downloads, car,
        // canvas and add-ons pages.
        note(R.string.meetune_stream_note);
    }

    /**
     * Two switches, each in its own card; card() is called inline because nothing else goes into it.
     */
    private void history() {
        tip(card(), R.drawable.ic_meetune_history, getString(R.string.meetune_history_sync),
                getString(R.string.meetune_history_sync_summary), MeeTune.historySync(mActivity), false,
                view -> MeeTune.setHistorySync(mActivity, !MeeTune.historySync(mActivity)));
        // On, MeeTune counts as signed out (MeeTune.signedIn), so its home and pages load without the account.
        tip(card(), R.drawable.ic_meetune_history, getString(R.string.meetune_no_account),
                getString(R.string.meetune_no_account_summary), MeeTune.noAccount(mActivity), false,
                view -> MeeTune.setNoAccount(mActivity, !MeeTune.noAccount(mActivity)));
    }

    private void library() {
        // Mirrors the check in settings(): export and import are methods of MeeTuneActivity, so
        // from any other activity the page stays empty.
        if (!(mActivity instanceof MeeTuneActivity)) return;
        final MeeTuneActivity library = (MeeTuneActivity) mActivity;
        LinearLayout card = card();
        tip(card, R.drawable.ic_meetune_share, getString(R.string.meetune_export), getString(R.string.meetune_export_summary),
                null, true, view -> library.exportLibrary());
        card.addView(divider());
        tip(card, R.drawable.ic_meetune_download, getString(R.string.meetune_import), getString(R.string.meetune_import_summary),
                null, true, view -> library.importLibrary());

        // Music folders on the device.
        card.addView(divider());
        // pickFolders is passed null as its second argument, and the page is not rebuilt
        // afterwards.
        tip(card, R.drawable.ic_meetune_card_local, getString(R.string.meetune_local_folders),
                getString(R.string.meetune_local_folders_summary), null, true,
                view -> MeeTuneLocal.pickFolders(mActivity, null));
        note(R.string.meetune_library_note);
    }

    /** Where finished downloads land, and at what quality. */
    private void downloads() {
        LinearLayout card = card();
        // The folder row appears only where DownloadFolder reports support, and its divider comes
        // with it, so the quality row never opens the card with a stray line.
        if (DownloadFolder.isSupported()) {
            row(card, R.drawable.ic_watch_download, getString(R.string.mobile_download_folder_audio),
                    DownloadFolder.label(mActivity, true).toString(), null, true, view -> {
                        android.app.Dialog dialog = DownloadFolder.showOptions(mActivity, true);
                        // Dismissing the dialog schedules a rebuild 300 ms later so the row's
                        // label shows the folder just chosen. If showOptions returns no dialog,
                        // nothing is rebuilt.
                        if (dialog != null) dialog.setOnDismissListener(done -> mRoot.postDelayed(this::rebuild, 300));
                    });
            card.addView(divider());
        }

        // values maps the two sheet positions to stored codes. Reading back, only an exact match
        // with values[1] selects the second option, so any other stored value, an unknown one
        // included, shows as the first.
        int[] values = {-1, -2};
        String[] options = {getString(R.string.meetune_stream_high), getString(R.string.meetune_stream_low)};
        String[] summaries = {getString(R.string.meetune_download_high_summary),
                getString(R.string.meetune_download_low_summary)};
        int current;
        if (MeeTune.downloadQuality(mActivity) == values[1]) {
            current = 1;
        } else {
            current = 0;
        }
        final int choice = current;
        // The pick is translated back through values before storing: position 1 stores values[1],
        // position 0 stores values[0].
        row(card, R.drawable.ic_mobile_tune, getString(R.string.mobile_settings_download_quality),
                options[choice], null, true,
                view -> choose(getString(R.string.mobile_settings_download_quality), options, summaries, choice,
                        picked -> MeeTune.setDownloadQuality(mActivity, values[picked])));

        card.addView(divider());
        tip(card, R.drawable.ic_meetune_lyrics, getString(R.string.meetune_download_lyrics),
                getString(R.string.meetune_download_lyrics_summary), MeeTune.downloadLyrics(mActivity), false,
                view -> MeeTune.setDownloadLyrics(mActivity, !MeeTune.downloadLyrics(mActivity)));
        note(R.string.meetune_downloads_note);
    }

    /**
     * Opens Android Auto's own settings, falling back to its store page when Android Auto is not
     * installed.
     */
    private void openAndroidAuto() {
        // Tried in order until one of them opens.
        Intent[] options = {
                new Intent("android.intent.action.APPLICATION_PREFERENCES")
                        .setPackage("com.google.android.projection.gearhead"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.projection.gearhead")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.projection.gearhead"))
        };
        // Tried in order: the gearhead package's preferences screen, then its store page through a
        // market: URI, then the same page over https. ActivityNotFoundException moves to the next
        // intent, the first that starts ends the loop, and if all three fail nothing is shown.
        for (Intent option : options) {
            try { mActivity.startActivity(option); return; } catch (ActivityNotFoundException ignored) { }
        }
    }

    /**
     * The first card holds one row that opens the car app's settings through openAndroidAuto();
     * the second holds the two CarMusic switches, each writing the opposite of its stored value.
     */
    private void car() {
        tip(card(), R.drawable.ic_mobile_car, getString(R.string.meetune_car_show),
                getString(R.string.meetune_car_show_summary), null, true, view -> openAndroidAuto());

        LinearLayout card = card();
        tip(card, R.drawable.ic_meetune_autoplay, getString(R.string.meetune_car_autoplay),
                getString(R.string.meetune_car_autoplay_summary), CarMusic.autoplay(mActivity), false,
                view -> CarMusic.setAutoplay(mActivity, !CarMusic.autoplay(mActivity)));
        card.addView(divider());
        tip(card, R.drawable.ic_meetune_lyrics, getString(R.string.meetune_car_lyrics),
                getString(R.string.meetune_car_lyrics_summary), CarMusic.lyrics(mActivity), false,
                view -> CarMusic.setLyrics(mActivity, !CarMusic.lyrics(mActivity)));
        note(R.string.meetune_car_note);
    }

    /**
     * Cover, video-loop, pulse and ambient preferences in one card. The two loop rows exist only
     * while video loops are on, which is why the video switch rebuilds the page.
     */
    private void canvas() {
        LinearLayout prefs = card();
        tip(prefs, R.drawable.ic_meetune_album, getString(R.string.meetune_canvas_covers),
                getString(R.string.meetune_canvas_covers_summary), MeeTuneCanvas.covers(mActivity), false,
                view -> MeeTuneCanvas.setCovers(mActivity, !MeeTuneCanvas.covers(mActivity)));

        prefs.addView(divider());
        // Captured for the click, which writes its opposite and rebuilds; the capture matches
        // storage because this row's every change is followed by a rebuild.
        boolean video = MeeTuneCanvas.videoLoops(mActivity);
        tip(prefs, R.drawable.ic_meetune_video, getString(R.string.meetune_canvas_video),
                getString(R.string.meetune_canvas_video_summary), video, false,
                view -> { MeeTuneCanvas.setVideoLoops(mActivity, !video); rebuild(); });

        // Only shown while video loops are on.
        if (video) {
            prefs.addView(divider());
            tip(prefs, R.drawable.ic_mobile_tune, getString(R.string.meetune_canvas_mobile),
                    getString(R.string.meetune_canvas_mobile_summary), MeeTuneCanvas.loopsOnMobile(mActivity), false,
                    view -> MeeTuneCanvas.setLoopsOnMobile(mActivity, !MeeTuneCanvas.loopsOnMobile(mActivity)));
            prefs.addView(divider());
            tip(prefs, R.drawable.ic_mobile_tune, getString(R.string.meetune_canvas_light),
                    getString(R.string.meetune_canvas_light_summary), MeeTuneCanvas.lighter(mActivity), false,
                    view -> MeeTuneCanvas.setLighter(mActivity, !MeeTuneCanvas.lighter(mActivity)));
        }

        prefs.addView(divider());
        tip(prefs, R.drawable.ic_meetune_pulse, getString(R.string.meetune_beat_pulse),
                getString(R.string.meetune_beat_pulse_summary), MeeTune.beatPulse(mActivity), false,
                view -> MeeTune.setBeatPulse(mActivity, !MeeTune.beatPulse(mActivity)));
        prefs.addView(divider());
        // A shown player's backdrop follows the switch when the player comes back (its onResume).
        tip(prefs, R.drawable.ic_meetune_ambient, getString(R.string.meetune_ambient),
                getString(R.string.meetune_ambient_summary), MeeTune.ambient(mActivity), false,
                view -> MeeTune.setAmbient(mActivity, !MeeTune.ambient(mActivity)));

        prefs.addView(divider());
        // pulse and speeds are indexed by stored values, so pulseStrength must be 0 to 2 and
        // ambientSpeed 0 to 3. choose() receives null summaries, which hides every description
        // line in the sheet.
        String[] pulse = {getString(R.string.meetune_pulse_soft), getString(R.string.meetune_pulse_medium),
                getString(R.string.meetune_pulse_strong)};
        int level = MeeTune.pulseStrength(mActivity);
        row(prefs, R.drawable.ic_meetune_pulse, getString(R.string.meetune_pulse_strength), pulse[level], null, true,
                view -> choose(getString(R.string.meetune_pulse_strength), pulse, null, level,
                        picked -> MeeTune.setPulseStrength(mActivity, picked)));
        prefs.addView(divider());
        String[] speeds = {getString(R.string.meetune_ambient_instant), getString(R.string.meetune_ambient_fast),
                getString(R.string.meetune_ambient_normal), getString(R.string.meetune_ambient_slow)};
        int speed = MeeTune.ambientSpeed(mActivity);
        row(prefs, R.drawable.ic_meetune_ambient, getString(R.string.meetune_ambient_speed), speeds[speed], null, true,
                view -> choose(getString(R.string.meetune_ambient_speed), speeds, null, speed,
                        picked -> MeeTune.setAmbientSpeed(mActivity, picked)));
        note(R.string.meetune_canvas_note);
    }

    private void addOns() {
        LinearLayout card = card();
        // Read once per build. Every path that changes the account ends in rebuild(), directly or
        // through the sign-in callback, so the captured value matches the page shown.
        boolean signedIn = MeeTuneSpotify.signedIn();
        // The chevron shows only when not signed in. Tapping while linked signs out and clears the
        // canvas preference that needs the account, then rebuilds; tapping while unlinked starts
        // sign-in, which rebuilds when it calls back.
        row(card, R.drawable.ic_meetune_addon, getString(R.string.meetune_spotify),
                getString(signedIn ? R.string.meetune_spotify_linked : R.string.meetune_spotify_not_linked), null, !signedIn,
                view -> {
                    if (signedIn) {
                        MeeTuneSpotify.signOut();
                        MeeTuneCanvas.setSpotifyFirst(mActivity, false);
                        rebuild();
                    } else MeeTuneSpotify.signIn(mActivity, this::rebuild);
                });

        card.addView(divider());
        // The switch shows on only when both the stored preference and the account hold, so a
        // stored true without an account shows off.
        boolean preferred = MeeTuneCanvas.spotifyFirst(mActivity) && signedIn;
        // Turning it on without an account signs in first.
        tip(card, R.drawable.ic_meetune_video, getString(R.string.meetune_canvas_spotify),
                getString(R.string.meetune_canvas_spotify_summary), preferred, false, view -> {
                    // Turning off only clears the preference, with no rebuild, since the row has
                    // already flipped its switch. Turning on with an account sets the flag;
                    // without one, sign-in runs first and the flag is set to whether an account is
                    // signed in when the callback runs, then the page is rebuilt.
                    if (preferred) {
                        MeeTuneCanvas.setSpotifyFirst(mActivity, false);
                        return;
                    }
                    if (signedIn) MeeTuneCanvas.setSpotifyFirst(mActivity, true);
                    else MeeTuneSpotify.signIn(mActivity,
                            () -> { MeeTuneCanvas.setSpotifyFirst(mActivity, MeeTuneSpotify.signedIn()); rebuild(); });
                });

        card.addView(divider());
        tip(card, R.drawable.ic_player_queue, getString(R.string.meetune_spotify_import),
                getString(R.string.meetune_spotify_import_summary), null, true,
                view -> MeeTuneLibrary.importSpotify(mActivity));

        // Discord's status lives in the main settings; this row leads there.
        card.addView(divider());
        // Opens MobileSettingsActivity through its intent() helper with the "discord" key.
        tip(card, R.drawable.ic_meetune_addon, getString(R.string.discord_status),
                getString(R.string.discord_show_music_summary), null, true,
                view -> mActivity.startActivity(com.valvitra.mobile.ui.settings.MobileSettingsActivity
                        .intent(mActivity, "discord")));

        note(R.string.meetune_addons_note);
    }

    /** Hidden where KaraokePack has no supported ABI. */
    private void karaoke() {
        // A null ABI hides the whole section: no header, card or note is added.
        if (KaraokePack.abi(mActivity) == null) return;
        header(R.string.meetune_karaoke_beta);
        LinearLayout card = card();

        // Pressing the row downloads the model, or says it is still downloading.
        TextView value = new TextView(mActivity);
        // The row has no switch and no chevron of its own. Its click acts on the pack's current
        // state: downloading shows a snackbar, not downloaded starts the download through
        // MeeTuneSongMenu, and any other state does nothing, since deleting goes through the
        // button built below.
        View stack = tip(card, R.drawable.ic_mobile_mic, getString(R.string.meetune_karaoke_model),
                getString(R.string.meetune_karaoke_model_hint), null, false, view -> {
                    switch (KaraokePack.state(mActivity)) {
                        case DOWNLOADING:
                            MobileSnackbar.show(mActivity, R.string.meetune_karaoke_still_downloading);
                            break;
                        case NOT_DOWNLOADED:
                            MeeTuneSongMenu.downloadKaraoke(mActivity, false);
                            break;
                        default:
                            break;
                    }
                });
        // The state line copies the hidden summary's look and takes its place.
        TextView summary = stack.findViewById(R.id.settings_row_summary);
        // The summary's parent holds the labels. The state line gets a copy of the summary's
        // layout params and is inserted at the summary's index, so it sits just above the hidden
        // summary that the info button still reveals.
        android.widget.LinearLayout labels = (android.widget.LinearLayout) summary.getParent();
        value.setTextColor(summary.getTextColors());
        // getTextSize returns pixels, so the size is set back in pixels to match exactly.
        value.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, summary.getTextSize());
        labels.addView(value, labels.indexOfChild(summary),
                new LinearLayout.LayoutParams((LinearLayout.LayoutParams) summary.getLayoutParams()));

        // The chevron becomes a delete button, shown once the model is downloaded.
        android.widget.ImageView drop = stack.findViewById(R.id.settings_row_chevron);
        // The row's chevron view is reused as the delete button: new icon and label, exposed to
        // accessibility, and a 48dp square whose 14dp padding leaves a 20dp drawn icon.
        drop.setImageResource(R.drawable.ic_meetune_delete);
        drop.setContentDescription(getString(R.string.meetune_karaoke_delete_label));
        drop.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // A 48dp touch target.
        drop.getLayoutParams().width = drop.getLayoutParams().height = dp(48);
        drop.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Deletion asks for confirmation, then runs KaraokePack.delete on KaraokePack.WORKER; a
        // false result goes to karaokeError, which returns to the UI thread before showing
        // anything.
        drop.setOnClickListener(view -> MeeTuneSongMenu.glassConfirm(mActivity, null,
                getString(R.string.meetune_karaoke_delete_message), android.R.string.cancel,
                R.string.mobile_comments_delete,
                () -> KaraokePack.WORKER.execute(() -> {
                    if (!KaraokePack.delete(mActivity)) karaokeError(R.string.meetune_karaoke_delete_failed);
                })));
        // The state line and the delete button refresh through the pack's listeners, not by
        // rebuilding, so download progress updates while the page is open.
        observeKaraoke(stack, () -> refreshKaraokeValue(value, drop));
        note(R.string.meetune_karaoke_note);
    }

    /** Follows the karaoke pack only while the row is attached. */
    private void observeKaraoke(View stack, Runnable show) {
        // Adding on attach and removing on detach ties the listener to the row's time on screen,
        // so the pack stops calling into a page that has been removed.
        stack.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(android.view.View view) {
                KaraokePack.addListener(show);
                show.run();
            }
            @Override public void onViewDetachedFromWindow(android.view.View view) {
                KaraokePack.removeListener(show);
            }
        });
        // A row added to a root that is already on screen is attached before this listener exists,
        // and its attach callback will not fire for that attach, so registration and the first
        // refresh happen here as well.
        if (stack.isAttachedToWindow()) {
            KaraokePack.addListener(show);
            show.run();
        }
    }

    private void refreshKaraokeValue(TextView value, android.view.View drop) {
        // The delete button is visible only when READY. DOWNLOADING shows KaraokePack.percent() in
        // the downloading string, NOT_DOWNLOADED shows the size from MeeTuneSongMenu.karaokeMb,
        // and any other state leaves the text unchanged.
        KaraokePack.State state = KaraokePack.state(mActivity);
        drop.setVisibility(state == KaraokePack.State.READY ? android.view.View.VISIBLE : android.view.View.GONE);
        switch (state) {
            case READY:
                value.setText(R.string.meetune_karaoke_downloaded);
                break;
            case DOWNLOADING:
                value.setText(mActivity.getString(R.string.meetune_downloading, KaraokePack.percent()));
                break;
            case NOT_DOWNLOADED:
                value.setText(mActivity.getString(R.string.meetune_karaoke_not_downloaded,
                        MeeTuneSongMenu.karaokeMb(mActivity)));
                break;
        }
    }

    private void karaokeError(int message) {
        // Called from the worker thread, so the snackbar is posted to the UI thread and skipped
        // once the activity is finishing or destroyed.
        mActivity.runOnUiThread(() -> {
            if (!mActivity.isFinishing() && !mActivity.isDestroyed()) MobileSnackbar.show(mActivity, message);
        });
    }

    /**
     * A row whose summary is hidden behind a round "i" button next to its title.
     */
    private View tip(LinearLayout card, int icon, String title, String summary, Boolean checked,
                     boolean chevron, View.OnClickListener listener) {
        // Builds a normal row, hides its summary, narrows the title to its own width and lets
        // withInfo() wrap it with the button that toggles the hidden summary. The whole row is
        // returned, as row() returns it.
        View built = row(card, icon, title, summary, checked, chevron, listener);
        View text = built.findViewById(R.id.settings_row_summary);
        text.setVisibility(View.GONE);
        TextView label = built.findViewById(R.id.settings_row_title);
        // The title only needs its own width now, leaving room for the button.
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        withInfo(label, text, Gravity.CENTER_VERTICAL, 0);
        return built;
    }

    /**
     * Puts a round "i" button right after a title; tapping it shows or hides the given body.
     */
    private void withInfo(TextView title, View body, int gravity, int bottomMargin) {
        // The title leaves its parent and goes, with the new button, into a horizontal layout that
        // takes the title's old index, so the parent's other children keep their order.
        ViewGroup row = (ViewGroup) title.getParent();
        int at = row.indexOfChild(title);
        // Saved before the title moves, because these params hold the weight that the spacer below
        // restores.
        ViewGroup.LayoutParams width = title.getLayoutParams();

        row.removeView(title);
        LinearLayout heading = new LinearLayout(mActivity);
        heading.setOrientation(LinearLayout.HORIZONTAL);
        heading.setGravity(gravity);
        // Inside the wrapper the title has weight 1 but wrap width; since the wrapper itself wraps
        // content, the title takes only its own width and the button sits right after it.
        heading.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView info = new ImageView(mActivity);
        info.setImageResource(R.drawable.ic_meetune_info);
        info.setContentDescription(getString(R.string.meetune_hints));
        // A 26dp square with 5dp padding leaves a 16dp icon; the minimum width keeps it from being
        // squeezed narrower.
        int pad = dp(5);
        info.setPadding(pad, pad, pad, pad);
        info.setMinimumWidth(dp(26));
        // Starts in the closed look: secondary tint and a glow disc at alpha 0. This first glow()
        // call also installs the disc background that later calls reuse.
        tintInfo(mActivity, info, false);
        glow(info, false, false);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(dp(26), dp(26));
        half.setMarginStart(dp(4));
        half.bottomMargin = bottomMargin;
        heading.addView(info, half);

        // body is whatever this button reveals, a row's summary or a note, and its visibility is
        // the only open or closed state kept.
        info.setOnClickListener(view -> toggleHint(info, body));
        row.addView(heading, at, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Keep the space the title's weight used to fill.
        if (width instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) width).weight > 0) {
            // A title with weight used to fill the rest of its row; a zero-width, 1px view with
            // the same weight now takes that space, so anything after the title stays put. tip()
            // replaces the title's params before calling, so no spacer is added there.
            row.addView(new View(mActivity), at + 1,
                    new LinearLayout.LayoutParams(0, 1, ((LinearLayout.LayoutParams) width).weight));
        }
    }

    /** Secondary ink while closed, accent while open. */
    static void tintInfo(Activity context, ImageView info, boolean open) {
        // colorAccent is resolved on every call. Open uses its data as the tint; closed uses the
        // secondary on-surface colour from resources.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        android.content.res.ColorStateList tint = android.content.res.ColorStateList.valueOf(open ? value.data
                : ContextCompat.getColor(context, R.color.mobile_color_on_surface_secondary));
        info.setImageTintList(tint);
    }

    /** A radial accent glow behind the button that flashes and fades out. */
    static void glow(android.widget.ImageView info, boolean open, boolean animate) {
        // The disc is created on first use and kept as the button's background, where later calls
        // find it by its type.
        android.content.Context context = info.getContext();
        android.graphics.drawable.GradientDrawable disc;
        if (info.getBackground() instanceof android.graphics.drawable.GradientDrawable) {
            disc = (android.graphics.drawable.GradientDrawable) info.getBackground();
        } else {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
            // The accent's alpha byte is masked off, so the three stops are the accent at two
            // alpha levels and fully transparent at the edge. The 13dp radius is half the 26dp
            // button.
            int full = value.data & 0xFFFFFF;
            float dp = context.getResources().getDisplayMetrics().density;
            disc = new android.graphics.drawable.GradientDrawable();
            disc.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            disc.setGradientType(android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT);
            disc.setGradientRadius(13 * dp);
            disc.setColors(new int[]{0x66000000 | full, 0x2E000000 | full, full});
            disc.setAlpha(0);
            info.setBackground(disc);
        }
        // The running flash is kept as a tag on the button under R.id.settings_row_icon;
        // cancelling it first stops two flashes from fighting over the disc's alpha.
        Object pending = info.getTag(R.id.settings_row_icon);
        if (pending instanceof ValueAnimator) ((ValueAnimator) pending).cancel();

        // Without animation the disc is hidden at once and no flash is stored.
        if (!animate) { disc.setAlpha(0); return; }
        // Rises from the disc's current alpha to 255 and falls back to 0 over 620 ms, writing each
        // value to the disc, so every flash ends invisible.
        ValueAnimator breath = ValueAnimator.ofInt(disc.getAlpha(), 0xFF, 0).setDuration(620);
        breath.setInterpolator(new DecelerateInterpolator());
        breath.addUpdateListener(a -> disc.setAlpha((int) a.getAnimatedValue()));
        info.setTag(R.id.settings_row_icon, breath);
        breath.start();
    }

    private void toggleHint(ImageView info, View body) {
        // The body's current visibility decides the direction, so repeated taps alternate; tint
        // and glow follow the same flag.
        boolean opening = body.getVisibility() != View.VISIBLE;
        Haptics.click(info);

        // A full turn forward while opening and back while closing, with a size change and a glow.
        info.animate().rotationBy(opening ? 360f : -360f).scaleX(opening ? 1.15f : 1f)
                .scaleY(opening ? 1.15f : 1f).setDuration(480)
                .setInterpolator(new OvershootInterpolator(1.6f)).start();
        tintInfo(mActivity, info, opening);
        glow(info, opening, true);

        // One ChangeBounds serves both branches. Starting it on the root before a visibility
        // change makes the views below slide to their new places rather than jump.
        android.transition.ChangeBounds bounds = new android.transition.ChangeBounds();
        bounds.setDuration(300);
        bounds.setInterpolator(new DecelerateInterpolator(1.6f));

        if (opening) {
            // Opening starts the transition, then shows the body at once so its space opens while
            // the text fades in.
            android.transition.TransitionManager.beginDelayedTransition(mRoot, bounds);
            body.setVisibility(View.VISIBLE);
            // Slides and fades in slightly after the bounds start moving.
            body.setAlpha(0f);
            body.setTranslationY(-dp(10));
            body.animate().alpha(1f).translationY(0f)
                    .setStartDelay(90).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
        } else {
            // Fades out before the bounds close over it.
            body.animate().alpha(0f).translationY(-dp(6))
                    .setStartDelay(0).setDuration(140).withEndAction(() -> {
                        // Closing waits for the 140 ms fade before starting the transition and
                        // setting GONE, so the space closes after the text is gone. Translation is
                        // reset for the next opening; alpha stays 0 until an opening sets it.
                        android.transition.TransitionManager.beginDelayedTransition(mRoot, bounds);
                        body.setVisibility(View.GONE);
                        body.setTranslationY(0f);
                    }).start();
        }
    }

    /** A bottom sheet of options, each with an optional description. */
    private void choose(String title, String[] options, String[] summaries, int current, IntConsumer onChoose) {
        // Reuses the speed sheet layout with its extra section hidden; the dialog passes through
        // Haptics.watch before use.
        BottomSheetDialog sheet = Haptics.watch(new BottomSheetDialog(mActivity));
        View root = mInflater.inflate(R.layout.sheet_mobile_speed, null);
        ((TextView) root.findViewById(R.id.speed_sheet_title)).setText(title);
        root.findViewById(R.id.speed_sheet_more).setVisibility(View.GONE);
        ViewGroup list = root.findViewById(R.id.speed_sheet_list);
        // When summaries is given it needs an entry for every option; null hides every description
        // line.
        for (int i = 0; i < options.length; i++) {
            View row = mInflater.inflate(R.layout.item_mobile_settings_choice, list, false);
            ((RadioButton) row.findViewById(R.id.settings_choice_radio)).setChecked(i == current);
            ((TextView) row.findViewById(R.id.settings_choice_label)).setText(options[i]);
            TextView description = row.findViewById(R.id.settings_choice_description);
            description.setText(summaries != null ? summaries[i] : null);
            description.setVisibility(summaries != null ? View.VISIBLE : View.GONE);
            row.findViewById(R.id.settings_choice_icon).setVisibility(View.GONE);
            final int picked = i;
            // Every tap dismisses the sheet. Tapping the option already current stops there, so
            // nothing is stored and the page is not rebuilt; any other pick calls onChoose and
            // then rebuilds, which is how rows show their new value.
            row.setOnClickListener(view -> {
                sheet.dismiss();
                if (picked == current) return;
                onChoose.accept(picked);
                rebuild();
            });
            list.addView(row);
        }
        sheet.setContentView(root);
        // Skipping the collapsed state and opening expanded shows the whole list in one step.
        sheet.getBehavior().setSkipCollapsed(true);
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        sheet.show();
    }

    // Customize is a menu of topics, each opening a page of its own.

    private void customize() {
        // Each topic row shows its page's title from title() with a summary and opens that page
        // through the host.
        LinearLayout card = card();
        topic(card, R.drawable.ic_meetune_play,      CUSTOMIZE_PLAYER,  R.string.meetune_cust_player_summary);
        topic(card, R.drawable.ic_settings_font,     CUSTOMIZE_BRAND,   R.string.meetune_cust_brand_summary);
        topic(card, R.drawable.ic_nav_home_outline,  CUSTOMIZE_HOME,    R.string.meetune_cust_home_summary);
        topic(card, R.drawable.ic_settings_customize, CUSTOMIZE_EFFECTS, R.string.meetune_cust_effects_summary);
    }

    /**
     * Same divider rule as section(): a divider before every row except the first, then a chevron
     * row with a summary.
     */
    private void topic(LinearLayout card, int icon, int page, int summary) {
        if (card.getChildCount() > 0) card.addView(divider());
        row(card, icon, title(mActivity, page), getString(summary), null, true, view -> mHost.open(page));
    }

    /**
     * The style picker comes first, then a card of pictured switches with the seek thumb row, then
     * one pictured switch per player button. The number passed to pictured() is the preview key
     * given to Tiles, and the supplier reads the value the tile should show.
     */
    private void customizePlayer() {
        header(R.string.meetune_player_style);
        playerStyle();
        header(R.string.meetune_cust_player_shows);
        LinearLayout shows = card();
        // Pictured rows pass icon 0, so row() leaves the icon slot untouched and Tiles.preview
        // fills it.
        pictured(53, row(shows, 0, getString(R.string.meetune_best_part_pill),
                getString(R.string.meetune_best_part_pill_summary), MeeTune.bestPart(mActivity), false,
                view -> MeeTune.setBestPart(mActivity, !MeeTune.bestPart(mActivity))),
                () -> MeeTune.bestPart(mActivity));
        pictured(71, row(shows, 0, getString(R.string.meetune_lyrics_hint),
                getString(R.string.meetune_lyrics_hint_summary), MeeTune.lyricsHint(mActivity), false,
                view -> MeeTune.setLyricsHint(mActivity, !MeeTune.lyricsHint(mActivity))),
                () -> MeeTune.lyricsHint(mActivity));
        pictured(57, row(shows, 0, getString(R.string.meetune_player_volume),
                getString(R.string.meetune_player_volume_summary), MeeTune.playerVolume(mActivity), false,
                view -> MeeTune.setPlayerVolume(mActivity, !MeeTune.playerVolume(mActivity))),
                () -> MeeTune.playerVolume(mActivity));
        pictured(58, row(shows, 0, getString(R.string.meetune_player_format),
                getString(R.string.meetune_player_format_summary), MeeTune.playerFormat(mActivity), false,
                view -> MeeTune.setPlayerFormat(mActivity, !MeeTune.playerFormat(mActivity))),
                () -> MeeTune.playerFormat(mActivity));
        pictured(54, row(shows, 0, getString(R.string.meetune_player_comments),
                getString(R.string.meetune_player_comments_summary), MeeTune.playerComments(mActivity), false,
                view -> MeeTune.setPlayerComments(mActivity, !MeeTune.playerComments(mActivity))),
                () -> MeeTune.playerComments(mActivity));

        seekThumb(shows);

        // One toggle per player button.
        header(R.string.meetune_cust_player_buttons);
        LinearLayout toggles = card();
        int[] labels = {R.string.meetune_button_mode, R.string.meetune_button_lyrics, R.string.meetune_button_cast,
                R.string.meetune_button_queue, R.string.meetune_button_comments};
        // PLAYER_BUTTONS is walked alongside the five labels by index, so it can hold at most five
        // names. Index 4 gets the comments-specific summary, and preview keys run 59, 60 and
        // upward.
        for (int i = 0; i < MeeTune.PLAYER_BUTTONS.length; i++) {
            // Captured per pass, so each switch reads and writes its own button.
            String name = MeeTune.PLAYER_BUTTONS[i];
            pictured(59 + i, row(toggles, 0, getString(labels[i]),
                    getString(i == 4
                            ? R.string.meetune_player_comments_button_summary : R.string.meetune_button_summary),
                    MeeTune.playerButton(mActivity, name), false,
                    view -> MeeTune.setPlayerButton(mActivity, name, !MeeTune.playerButton(mActivity, name))),
                    () -> MeeTune.playerButton(mActivity, name));
        }
    }

    /** The seek thumb picture toggle, re-read whenever the window regains focus. */
    private void seekThumb(LinearLayout card) {
        // Type 1 counts as the picture option. A tap stores 1 when the picture is off and 0 when
        // it is on, reading storage after row() has already flipped the switch.
        java.util.function.BooleanSupplier picture = () -> SeekThumb.type(mActivity, true) == SeekThumb.PICTURE;
        View row = row(card, 0, getString(R.string.mobile_settings_seek_thumb),
                getString(R.string.mobile_settings_seek_thumb_picture_desc), picture.getAsBoolean(), false,
                view -> SeekThumb.setType(mActivity, picture.getAsBoolean() ? SeekThumb.DOT : SeekThumb.PICTURE, true));
        // pictured() stores the tile's flip Runnable as the row's tag, which the focus listener
        // below runs again.
        pictured(45, row, picture);

        // The setting can change elsewhere, so refresh on focus; the listener lives only while attached.
        android.view.ViewTreeObserver.OnWindowFocusChangeListener back =
                (focused) -> {
                    // Losing focus does nothing; on regaining it the switch is set from storage
                    // and the tile flipped to match.
                    if (!focused) return;
                    ((CompoundButton) row.findViewById(R.id.settings_row_switch)).setChecked(picture.getAsBoolean());
                    ((Runnable) row.getTag(R.id.settings_row_icon)).run();
                };
        // The focus listener sits on the tree observer only while the row is attached and is
        // removed on detach, so a page that has been left or rebuilt stops listening.
        row.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(android.view.View view) {
                view.getViewTreeObserver().addOnWindowFocusChangeListener(back);
            }
            @Override public void onViewDetachedFromWindow(android.view.View view) {
                view.getViewTreeObserver().removeOnWindowFocusChangeListener(back);
            }
        });
    }

    /**
     * Identity settings for the brand. The label row shows BrandLabel's summary and asks with the
     * app name as fallback, storing and rebuilding on a pick; the font and opacity rows pass
     * "meetune" as the brand key and rebuild when done. The preview view goes straight into the
     * card between the rows.
     */
    private void customizeBrand() {
        LinearLayout identity = card();
        pictured(34, row(identity, 0, getString(R.string.meetune_set_brand_name),
                getString(R.string.meetune_set_brand_name_summary), MeeTune.brandName(mActivity), false,
                view -> MeeTune.setBrandName(mActivity, !MeeTune.brandName(mActivity))),
                () -> MeeTune.brandName(mActivity));
        row(identity, R.drawable.ic_menu_edit, getString(R.string.mobile_settings_brand_label),
                BrandLabel.summary(mActivity, MeeTune.brandLabel(mActivity)), null, true,
                view -> BrandLabel.ask(mActivity, MeeTune.brandLabel(mActivity), getString(R.string.meetune_name),
                        picked -> { MeeTune.setBrandLabel(mActivity, picked); rebuild(); }));
        identity.addView(BrandLabel.preview(mActivity, "meetune",
                MeeTune.brandLabel(mActivity), R.drawable.ic_meetune));
        row(identity, R.drawable.ic_settings_font, getString(R.string.mobile_settings_brand_font),
                BrandLabel.fontName(mActivity, "meetune"), null, true,
                view -> BrandLabel.askFont(mActivity, "meetune", this::rebuild));
        row(identity, R.drawable.ic_settings_font, getString(R.string.mobile_settings_brand_opacity),
                BrandLabel.opacityName(mActivity, "meetune"), null, true,
                view -> BrandLabel.askOpacity(mActivity, "meetune", this::rebuild));

        // The app-wide font.
        if (AppFont.isSupported()) {
            // The font header and chip picker appear only where AppFont reports support.
            header(R.string.mobile_settings_font);
            fonts();
        }
    }

    /**
     * Two pictured switches, then the shortcut row, whose summary hides behind the info button
     * that tip() adds.
     */
    private void customizeHome() {
        LinearLayout more = card();
        pictured(55, row(more, 0, getString(R.string.meetune_speed_dial),
                getString(R.string.meetune_speed_dial_summary), MeeTune.speedDial(mActivity), false,
                view -> MeeTune.setSpeedDial(mActivity, !MeeTune.speedDial(mActivity))),
                () -> MeeTune.speedDial(mActivity));

        pictured(51, row(more, 0, getString(R.string.meetune_mini_like),
                getString(R.string.meetune_mini_like_summary), MeeTune.miniLike(mActivity), false,
                view -> MeeTune.setMiniLike(mActivity, !MeeTune.miniLike(mActivity))),
                () -> MeeTune.miniLike(mActivity));
        tip(more, 0, getString(R.string.meetune_home_shortcut),
                getString(R.string.meetune_home_shortcut_summary), null, true,
                view -> MeeTune.pinShortcut(mActivity));
    }

    /**
     * Pictured switches for visual effects. The high-refresh summary is formatted with
     * HighRefresh.topRate, and its click stores the flag and then calls HighRefresh.apply on the
     * activity at once.
     */
    private void customizeEffects() {
        LinearLayout looks = card();
        pictured(52, row(looks, 0, getString(R.string.meetune_cover_glow),
                getString(R.string.meetune_cover_glow_summary), MeeTune.coverGlow(mActivity), false,
                view -> MeeTune.setCoverGlow(mActivity, !MeeTune.coverGlow(mActivity))),
                () -> MeeTune.coverGlow(mActivity));
        pictured(28, row(looks, 0, getString(R.string.mobile_settings_search_glow),
                getString(R.string.mobile_settings_search_glow_summary), SiriGlow.enabled(mActivity), false,
                view -> SiriGlow.setEnabled(mActivity, !SiriGlow.enabled(mActivity))),
                () -> SiriGlow.enabled(mActivity));
        pictured(29, row(looks, 0, getString(R.string.mobile_settings_typing_glow),
                getString(R.string.mobile_settings_typing_glow_summary), GlowEditText.enabled(mActivity), false,
                view -> GlowEditText.setEnabled(mActivity, !GlowEditText.enabled(mActivity))),
                () -> GlowEditText.enabled(mActivity));
        pictured(56, row(looks, 0, getString(R.string.mobile_settings_high_refresh),
                mActivity.getString(R.string.mobile_settings_high_refresh_summary, HighRefresh.topRate(mActivity)),
                HighRefresh.isEnabled(mActivity), false, view -> {
                    HighRefresh.setEnabled(mActivity, !HighRefresh.isEnabled(mActivity));
                    HighRefresh.apply(mActivity);
                }),
                () -> HighRefresh.isEnabled(mActivity));
    }

    /**
     * One style at a time, each drawn as the player it names.
     */
    private void playerStyle() {
        // Three equal cells in one row, each a picture with its label under it.
        LinearLayout row = new LinearLayout(mActivity);
        // Clipping is off for the row so a cell enlarged by Motion.pop can draw past its bounds.
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(16), dp(4), dp(16), dp(8));
        row.setClipChildren(false);
        row.setClipToPadding(false);

        int[] labels = {R.string.meetune_player_style_meetune, R.string.meetune_player_style_glacier,
                R.string.meetune_player_style_glastic};
        // Holds the three check marks so a pick can move the check without rebuilding the page.
        View[] ticks = new View[3];
        for (int i = 0; i < 3; i++) {
            LinearLayout cell = new LinearLayout(mActivity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setContentDescription(getString(labels[i]));

            FrameLayout frame = new FrameLayout(mActivity);
            ImageView picture = new ImageView(mActivity);
            // Each cell draws a StylePicture for its index: 0 plain, 1 and 2 the Glacier looks.
            picture.setImageDrawable(new StylePicture(mActivity, i));
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frame.addView(picture, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // A white check on a primary-coloured disc in the top end corner.
            ImageView tick = new ImageView(mActivity);
            tick.setImageResource(R.drawable.ic_mobile_check);
            tick.setImageTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
            tick.setPadding(dp(3), dp(3), dp(3), dp(3));
            android.graphics.drawable.GradientDrawable blot = new android.graphics.drawable.GradientDrawable();
            blot.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            blot.setColor(ContextCompat.getColor(mActivity, R.color.mobile_color_primary));
            tick.setBackground(blot);
            FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(dp(22), dp(22),
                    Gravity.END | Gravity.TOP);
            at.setMargins(0, dp(8), dp(8), 0);
            frame.addView(tick, at);
            ticks[i] = tick;
            // The check shows on the stored style; the others are INVISIBLE rather than GONE, so
            // every cell keeps its layout.
            tick.setVisibility(i == MeeTune.playerStyle(mActivity) ? View.VISIBLE : View.INVISIBLE);

            cell.addView(frame, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(236)));
            TextView caption = text(14, R.color.mobile_color_on_surface);
            caption.setText(labels[i]);
            caption.setGravity(Gravity.CENTER_HORIZONTAL);
            caption.setMaxLines(2);
            LinearLayout.LayoutParams under = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            under.topMargin = dp(8);
            cell.addView(caption, under);

            // Three cells of weight 1 split the width equally; 4dp margins on inner sides only
            // give 8dp gaps and none at the row's ends.
            LinearLayout.LayoutParams lane = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lane.setMarginStart(i == 0 ? 0 : dp(4));
            lane.setMarginEnd(i == 2 ? 0 : dp(4));
            row.addView(cell, lane);

            final int style = i;
            cell.setOnClickListener(view -> {
                Motion.pop(frame);
                // Tapping the style already stored only pops and ticks; nothing is written.
                if (style == MeeTune.playerStyle(mActivity)) { Haptics.tick(view); return; }
                Haptics.click(view);
                MeeTune.setPlayerStyle(mActivity, style);
                // Move the check mark rather than rebuilding the page.
                for (int k = 0; k < ticks.length; k++) {
                    ticks[k].setVisibility(k == style ? View.VISIBLE : View.INVISIBLE);
                }
                // Pops the newly shown check after the visibility swap.
                Motion.pop(ticks[style]);
            });
        }
        mRoot.addView(row);
    }

    /** The app font picker; most choices need a restart to apply. */
    private void fonts() {
        // Parallel to the chip labels below; the fifth chip shows the imported font's name or,
        // with none, the font-file prompt.
        String[] values = {"system", "google_sans", "minecraft", "vazirmatn", "custom"};
        String imported = AppFont.customName(mActivity);
        FrameLayout track = new FrameLayout(mActivity);
        track.setPadding(dp(14), dp(4), dp(14), dp(8));
        track.setClipToPadding(false);

        GlassChipTrack chips = new GlassChipTrack(mActivity);
        chips.setGlassSource(null);
        chips.setChips(Arrays.asList(getString(R.string.mobile_theme_system), "Google Sans",
                "Minecraft", "Vazirmatn",
                imported == null ? getString(R.string.mobile_settings_font_file) : imported));
        // indexOf gives -1 for a stored font not in values, and max() turns that into the first
        // chip.
        chips.setSelected(Math.max(0, Arrays.asList(values).indexOf(AppFont.current(mActivity))));
        chips.setOnPicked(position -> {
            // Compared against storage, so tapping the current font does nothing.
            if (values[position].equals(AppFont.current(mActivity))) return;
            Haptics.click(chips);
            // For the custom chip the selection is put back on the stored font before AppFont.set
            // runs, and no restart is offered from here.
            if ("custom".equals(values[position])) {
                // The selection stays on the current font; AppFont handles the custom one.
                chips.setSelected(Math.max(0, Arrays.asList(values).indexOf(AppFont.current(mActivity))));
                AppFont.set(mActivity, values[position]);
                return;
            }
            AppFont.set(mActivity, values[position]);
            // The restart action holds the application context, not the activity.
            Context app = mActivity.getApplicationContext();
            MobileSnackbar.show(mActivity, getString(R.string.mobile_settings_restart_needed),
                    getString(R.string.mobile_settings_restart), () -> Utils.restartTheApp(app));
        });
        track.addView(chips, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        mRoot.addView(track);
    }

    /**
     * Checked in order: disabled reads off, mode 0 reads dynamic, and any other mode reads the
     * preset name.
     */
    private String summary() {
        if (!MeeTuneEq.isEnabled(mActivity)) return getString(R.string.meetune_eq_off);
        if (MeeTuneEq.mode(mActivity) == MeeTuneEq.DYNAMIC) return getString(R.string.meetune_eq_dynamic);
        return presetName();
    }

    /**
     * An index outside the resource array, such as -1, reads as custom; index 2 with five names
     * shows the third name.
     */
    private String presetName() {
        int preset = MeeTuneEq.preset(mActivity);
        String[] names = mActivity.getResources().getStringArray(R.array.meetune_eq_presets);
        return preset >= 0 && preset < names.length ? names[preset] : getString(R.string.meetune_eq_custom);
    }

    /**
     * The enable switch and its note come first, then the mode picker, then either the tone pad or
     * the preset and band section, then balance and the system panel row in both modes. Notes on
     * this page stay visible because note() skips the info button for EQUALIZER.
     */
    private void equalizer() {
        row(card(), R.drawable.ic_player_equalizer, getString(R.string.meetune_eq), null,
                MeeTuneEq.isEnabled(mActivity), false, view -> MeeTuneEq.setEnabled(mActivity, !MeeTuneEq.isEnabled(mActivity)));
        note(R.string.meetune_eq_note);

        // modes() appends its own chip track straight to the root, between the enable card and the
        // mode's section.
        modes();

        // Dynamic shows the tone pad, manual its presets and bands.
        if (MeeTuneEq.mode(mActivity) == MeeTuneEq.DYNAMIC) {
            header(R.string.meetune_eq_tone);
            tone();
            note(MeeTuneEq.isFocused(mActivity) ? R.string.meetune_eq_tone_note_focused
                    : R.string.meetune_eq_tone_note_broad);
        } else {
            header(R.string.meetune_eq_preset);
            GlassChipTrack chips = presets();
            header(R.string.meetune_eq_bands);
            BandSliders bands = bands(chips);
            // Set only after presets() and bands() exist, because a pick needs both the chips and
            // the sliders; the preset picker forwards its picks through this field.
            mPresetsPicked = position -> {
                Haptics.click(chips);
                // Positions below the preset count are presets. The last chip is custom, and
                // picking it stores the current curve again so the curve becomes the stored custom
                // one.
                if (position < mActivity.getResources().getStringArray(R.array.meetune_eq_presets).length) {
                    MeeTuneEq.setPreset(mActivity, position);
                } else {
                    // The custom chip: write the curve that is there, so it stays there.
                    MeeTuneEq.setBands(mActivity, MeeTuneEq.bands(mActivity));
                }
                // The sliders reload from storage in both cases, showing the preset's gains or the
                // unchanged curve.
                bands.show(MeeTuneEq.bands(mActivity));
            };
            note(R.string.meetune_eq_bands_note);
        }

        header(R.string.meetune_eq_balance);
        balance();
        note(R.string.meetune_eq_balance_note);

        // The system's own audio effects panel, where the device has one.
        row(card(), R.drawable.ic_player_equalizer, getString(R.string.meetune_eq_system),
                getString(R.string.meetune_eq_system_summary), null, true, view -> {
                    try {
                        // The panel intent carries the package name and the music content type. A
                        // device with no panel throws, and the catch turns that into a snackbar;
                        // RuntimeException also covers ActivityNotFoundException.
                        mActivity.startActivity(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, mActivity.getPackageName())
                                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC));
                    } catch (RuntimeException missing) {
                        MobileSnackbar.show(mActivity, R.string.meetune_eq_system_none);
                    }
                });
        note(R.string.meetune_eq_system_note);
    }

    private void modes() {
        // Two chips whose position is stored as the mode, 0 for dynamic and 1 for manual, as
        // summary() and equalizer() read it.
        FrameLayout track = new FrameLayout(mActivity);
        track.setPadding(dp(14), dp(8), dp(14), dp(8));
        track.setClipToPadding(false);
        GlassChipTrack chips = new GlassChipTrack(mActivity);
        chips.setGlassSource(null);
        chips.setChips(Arrays.asList(getString(R.string.meetune_eq_dynamic), getString(R.string.meetune_eq_manual)));
        // The stored mode is used directly as the chip index, so it must be 0 or 1.
        chips.setSelected(MeeTuneEq.mode(mActivity));
        chips.setOnPicked(position -> {
            if (position == MeeTuneEq.mode(mActivity)) return;
            Haptics.click(chips);
            MeeTuneEq.setMode(mActivity, position);
            // Rebuild shortly after, once the pick has shown.
            chips.postDelayed(this::rebuild, 240);
        });
        // A fixed 240dp by 38dp track, centred.
        track.addView(chips, new FrameLayout.LayoutParams(dp(240), dp(38), Gravity.CENTER_HORIZONTAL));
        mRoot.addView(track);
    }

    private GlassChipTrack presets() {
        // Preset names from resources with custom appended, so custom's position equals the number
        // of presets.
        String[] names = mActivity.getResources().getStringArray(R.array.meetune_eq_presets);
        java.util.List<String> chips = new java.util.ArrayList<>(Arrays.asList(names));
        chips.add(getString(R.string.meetune_eq_custom));

        FrameLayout track = new FrameLayout(mActivity);
        track.setPadding(dp(14), dp(4), dp(14), dp(8));
        track.setClipToPadding(false);
        GlassChipTrack picker = new GlassChipTrack(mActivity);
        picker.setGlassSource(null);
        picker.setChips(chips);
        int preset = MeeTuneEq.preset(mActivity);
        // Preset -1 selects custom: with five presets the custom chip is index 5. Until
        // equalizer() sets mPresetsPicked, a pick is ignored.
        picker.setSelected(preset == -1 ? names.length : preset);
        // A separate listener rather than the band sheet's own: the picker is built here and needs
        // the sheet, which does not exist yet.
        picker.setOnPicked(position -> { if (mPresetsPicked != null) mPresetsPicked.onPicked(position); });
        track.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        mRoot.addView(track);
        return picker;
    }

    /**
     * Set by equalizer() in manual mode; each rebuild assigns a new one bound to the new chips and
     * sliders.
     */
    private GlassChipTrack.Picked mPresetsPicked;

    /** The dynamic tone pad with its readout, and the broad or focused choice. */
    private void tone() {
        // Padding is cleared so the pad's own margins and the option lines set the card's spacing.
        LinearLayout card = card();
        card.setPadding(0, 0, 0, 0);

        TonePad pad = new TonePad(mActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(270));
        lp.setMargins(dp(16), dp(16), dp(16), 0);
        card.addView(pad, lp);

        TextView values = text(15, R.color.mobile_color_on_surface);
        values.setGravity(Gravity.CENTER);
        values.setPadding(0, dp(6), 0, dp(14));
        card.addView(values);

        // Writes both the readout and the pad's content description from its current mX and mY,
        // with a plus sign on positive values through signed(int).
        Runnable show = () -> {
            values.setText(mActivity.getString(R.string.meetune_eq_tone_readout,
                    signed(pad.mX), signed(pad.mY)));
            pad.setContentDescription(mActivity.getString(R.string.meetune_eq_tone_desc,
                    signed(pad.mX), signed(pad.mY)));
        };
        // Placed from storage before mMoved is assigned, so building the page never writes the
        // tone back.
        pad.set(MeeTuneEq.toneX(mActivity), MeeTuneEq.toneY(mActivity));
        show.run();
        // Runs only when a drag moves the puck onto a different dot, storing both axes and
        // refreshing the readout.
        pad.mMoved = () -> {
            MeeTuneEq.setTone(mActivity, pad.mX, pad.mY);
            show.run();
        };

        boolean focused = MeeTuneEq.isFocused(mActivity);
        int[] names = {R.string.meetune_eq_broad, R.string.meetune_eq_focused};
        // Two lines, broad for i 0 and focused for i 1; the check shows on the line matching the
        // stored flag.
        for (int i = 0; i < 2; i++) {
            card.addView(divider());
            boolean option = i == 1;
            LinearLayout line = new LinearLayout(mActivity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setMinimumHeight(dp(54));
            line.setPadding(dp(20), 0, dp(20), 0);
            line.setBackgroundResource(selectable());
            TextView label = text(16, R.color.mobile_color_on_surface);
            label.setText(names[i]);
            line.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView tick = new ImageView(mActivity);
            tick.setImageResource(R.drawable.ic_mobile_check);
            tick.setImageTintList(androidx.core.content.ContextCompat.getColorStateList(mActivity,
                    R.color.mobile_color_on_surface));
            // INVISIBLE keeps the check's space, so both labels stay the same width.
            tick.setVisibility(option == focused ? View.VISIBLE : View.INVISIBLE);
            line.addView(tick, new LinearLayout.LayoutParams(dp(22), dp(22)));
            line.setOnClickListener(view -> {
                // Tapping the current choice does nothing. Otherwise the flag is stored and the
                // page rebuilt, which also swaps the note under the pad.
                if (MeeTuneEq.isFocused(mActivity) == option) { return; }
                Haptics.click(view);
                MeeTuneEq.setFocused(mActivity, option);
                rebuild();
            });
            card.addView(line);
        }
    }

    /** The band sliders, with a reset button under them. */
    private BandSliders bands(GlassChipTrack chips) {
        // The array returned by MeeTuneEq.bands becomes the sliders' mGains, and that array is
        // what setBands receives on every change; show() copies new gains into it.
        LinearLayout card = card();
        card.setPadding(0, 0, 0, 0);

        BandSliders sliders = new BandSliders(mActivity, MeeTuneEq.bands(mActivity));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(270));
        lp.setMargins(dp(8), dp(12), dp(8), dp(8));
        card.addView(sliders, lp);
        // Every step of a drag stores the curve. The release call, with true, also selects the
        // custom chip at index MeeTuneEq.PRESETS.length.
        sliders.mChanged = manual -> {
            MeeTuneEq.setBands(mActivity, sliders.mGains);
            if (manual) chips.setSelected(MeeTuneEq.PRESETS.length);
        };

        card.addView(divider());
        TextView reset = text(16, R.color.mobile_color_on_surface);
        reset.setText(R.string.meetune_eq_reset);
        reset.setGravity(Gravity.CENTER);
        reset.setMinHeight(dp(54));
        reset.setBackgroundResource(selectable());
        // Reset stores preset 0, selects its chip and reloads the sliders from storage.
        reset.setOnClickListener(view -> {
            Haptics.click(view);
            MeeTuneEq.setPreset(mActivity, 0);
            chips.setSelected(0);
            sliders.show(MeeTuneEq.bands(mActivity));
        });
        card.addView(reset);
        return sliders;
    }

    /**
     * The crossfade length, with a picture of the two songs overlapping; then automix and volume.
     */
    private void crossfade() {
        // The header row gives the name the spare width so the value text sits at the right end.
        LinearLayout card = card();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));

        LinearLayout header = new LinearLayout(mActivity);
        header.setPadding(dp(8), 0, dp(8), 0);
        TextView name = text(17, R.color.mobile_color_on_surface);
        name.setText(R.string.meetune_crossfade);
        header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView value = text(17, R.color.mobile_color_on_surface_secondary);
        header.addView(value);
        card.addView(header);

        CrossfadeFace face = new CrossfadeFace(mActivity);
        LinearLayout.LayoutParams faceLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        faceLp.setMargins(dp(8), dp(12), dp(8), 0);
        card.addView(face, faceLp);

        GlassSlider seek = new GlassSlider(mActivity);
        // The slider runs 0 to 12; show() reads off at 0 and the seconds string otherwise, and the
        // face gets the same value.
        seek.setMax(12);
        seek.setProgress(MeeTune.crossfadeSeconds(mActivity));
        seek.setContentDescription(getString(R.string.meetune_crossfade));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        card.addView(seek, lp);

        Runnable show = () -> value.setText(seek.getProgress() == 0
                ? getString(R.string.meetune_crossfade_off)
                : mActivity.getString(R.string.meetune_crossfade_seconds, seek.getProgress()));
        show.run();
        // The first set() skips animation, which also marks the face as placed so later drags
        // spring.
        face.set(seek.getProgress(), false);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user) return;
                Haptics.tick(bar);
                show.run();
                face.set(progress, true);
                // The seconds are stored on every step of a drag, not only on release.
                MeeTune.setCrossfadeSeconds(mActivity, progress);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            // Releasing lets the bars calm down; the spring keeps its target.
            @Override public void onStopTrackingTouch(SeekBar bar) { face.release(); }
        });
        note(R.string.meetune_crossfade_note);

        tip(card(), R.drawable.ic_badge_mix, getString(R.string.meetune_automix),
                getString(R.string.meetune_automix_summary), MeeTune.automix(mActivity), false,
                view -> MeeTune.setAutomix(mActivity, !MeeTune.automix(mActivity)));

        volume();
    }

    /**
     * The latest header still waiting for a note. note() wraps it with an info button and clears
     * it, and volume() points it at its card title.
     */
    private TextView mLastHeader;

    /**
     * The music player's own volume, with a face that follows the slider.
     */
    private void volume() {
        LinearLayout card = card();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));

        LinearLayout header = new LinearLayout(mActivity);
        header.setPadding(dp(8), 0, dp(8), 0);
        TextView name = text(17, R.color.mobile_color_on_surface);
        name.setText(R.string.meetune_volume);
        // Pointing mLastHeader at this card's title makes the volume note below an info button
        // beside this label rather than beside the playback header.
        mLastHeader = name;
        header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        VolumeFace face = VolumeFace.create(mActivity);
        header.addView(face);
        TextView value = text(17, R.color.mobile_color_on_surface_secondary);
        header.addView(value);
        header.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(header);

        // Steps of 5%, from 10% to 200%.
        final int floor = 2;
        GlassSlider seek = new GlassSlider(mActivity);
        seek.setMax(38);
        // Storage holds a factor: 1.0 gives round(1.0 × 20) − 2 = 18, shown as (18 + 2) × 5 =
        // 100%. Out-of-range values are clamped to 0..38, that is 10% to 200%.
        int stored = Math.round(MeeTune.volume(mActivity) * 20) - floor;
        seek.setProgress(Math.max(0, Math.min(38, stored)));
        seek.setContentDescription(getString(R.string.meetune_volume));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        card.addView(seek, lp);

        Runnable show = () -> value.setText((seek.getProgress() + floor) * 5 + "%");
        show.run();
        // The face receives the percentage, 10 to 200, placed without animation on entry.
        face.set((seek.getProgress() + floor) * 5, false);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user) return;
                Haptics.tick(bar);
                show.run();
                // Progress 0 is 2 steps, 10% and a stored 0.10; progress 38 is 40 steps, 200% and
                // 2.0.
                int steps = progress + floor;
                face.set(steps * 5, true);
                float volume = steps * 0.05f;
                MeeTune.setVolume(mActivity, volume);
                // Applied right away when music is playing.
                if (MeeTune.isMusic(MiniPlayerBridge.getVideo())) AudioEffects.applyPlayerVolume(volume);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { face.release(); }
        });
        note(R.string.meetune_volume_note);
    }

    /**
     * The value text sits between the left and right labels and takes the spare width.
     */
    private void balance() {
        LinearLayout card = card();
        card.setPadding(dp(16), dp(16), dp(16), dp(16));

        LinearLayout header = new LinearLayout(mActivity);
        header.setPadding(dp(8), 0, dp(8), 0);
        TextView left = text(17, R.color.mobile_color_on_surface);
        left.setText(R.string.meetune_eq_left);
        TextView value = text(17, R.color.mobile_color_on_surface_secondary);
        value.setGravity(Gravity.CENTER);
        TextView right = text(17, R.color.mobile_color_on_surface);
        right.setText(R.string.meetune_eq_right);
        header.addView(left);
        header.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(right);
        card.addView(header);

        GlassSlider seek = new GlassSlider(mActivity);
        seek.setMax(200);
        // Balance −1..1 maps to progress 0..200: 0.25 becomes round(1.25 × 100) = 125, shown as
        // 0.25.
        seek.setProgress(Math.round((MeeTuneEq.balance(mActivity) + 1) * 100));
        seek.setContentDescription(getString(R.string.meetune_eq_balance));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        card.addView(seek, lp);

        // Locale.US keeps the decimal a dot whatever the device language.
        Runnable show = () -> value.setText(String.format(java.util.Locale.US, "%.2f", (seek.getProgress() - 100) / 100f));
        show.run();
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user) return;
                // Snaps to the centre when within three steps of it.
                if (progress != 100 && Math.abs(progress - 100) <= 3) { bar.setProgress(100); Haptics.tick(bar); }
                show.run();
                // Read from the bar after any snap: a drag to 102 snaps to 100 and stores 0. The
                // setProgress inside the listener calls back with user false and returns at once.
                MeeTuneEq.setBalance(mActivity, (bar.getProgress() - 100) / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
    }

    // Building the page.

    private LinearLayout card() {
        // The card is added to the root before it is returned, so the order of card(), header()
        // and note() calls is the page's order. The outline rounds to 26dp from the view's size
        // when it clips.
        LinearLayout card = new LinearLayout(mActivity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(new AccentCard(mActivity));
        card.setPadding(0, dp(6), 0, dp(6));
        card.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(26));
            }
        });
        card.setClipToOutline(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(14), dp(6), dp(14), dp(6));
        mRoot.addView(card, lp);
        return card;
    }

    /**
     * Shows a preview tile in the row's icon slot and flips it whenever the row is toggled.
     */
    private void pictured(int key, View row, java.util.function.BooleanSupplier picked) {
        // The preview tile takes the icon slot, and the flip Runnable is stored as the row's tag,
        // the key row() checks after a click, so the tile turns after the switch flips.
        ImageView image = row.findViewById(R.id.settings_row_icon);
        Tiles.preview(image, key, picked.getAsBoolean());
        row.setTag(R.id.settings_row_icon, (Runnable) () -> Tiles.flip(image, picked.getAsBoolean()));
    }

    private View row(LinearLayout card, int icon, String title, String summary, Boolean checked, boolean chevron,
                     View.OnClickListener listener) {
        // Inflated without attaching, filled in, and added to the card last.
        View row = mInflater.inflate(R.layout.item_mobile_settings_row, card, false);
        ImageView iconView = row.findViewById(R.id.settings_row_icon);
        // Icon 0 leaves the icon view as the layout has it; pictured rows fill it afterwards.
        if (icon != 0) {
            iconView.setImageResource(icon);
            iconView.setVisibility(View.VISIBLE);
        }
        ((TextView) row.findViewById(R.id.settings_row_title)).setText(title);
        TextView summaryView = row.findViewById(R.id.settings_row_summary);
        summaryView.setText(summary);
        summaryView.setVisibility(summary != null ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.settings_row_chevron).setVisibility(chevron ? View.VISIBLE : View.GONE);
        CompoundButton toggle = row.findViewById(R.id.settings_row_switch);
        // A null checked means no switch is shown by this method; the layout's own state for the
        // switch is kept.
        if (checked != null) {
            toggle.setVisibility(View.VISIBLE);
            toggle.setChecked(checked);
        }
        // A click ticks, flips the switch first, runs the listener, then any stored flip. The
        // listeners here never read the switch; they read storage and write its opposite.
        row.setOnClickListener(view -> {
            Haptics.click(view);
            if (checked != null) toggle.toggle();
            listener.onClick(view);
            // Pictured rows flip their preview to the new state.
            if (row.getTag(R.id.settings_row_icon) instanceof Runnable) {
                ((Runnable) row.getTag(R.id.settings_row_icon)).run();
            }
        });
        card.addView(row);
        return row;
    }

    private void header(int title) {
        // Inflated against the root for its params, then added, and kept as the header the next
        // note may attach to.
        TextView header = (TextView) mInflater.inflate(R.layout.item_mobile_settings_header, mRoot, false);
        header.setText(title);
        mRoot.addView(header);
        mLastHeader = header;
    }

    /**
     * Adds a note. Outside the equalizer page it is hidden behind an "i" on the last header; the
     * equalizer shows its notes in full.
     */
    private void note(int text) {
        // Always added visible first; on the equalizer page, or with no header waiting, it stays
        // that way.
        TextView note = (TextView) mInflater.inflate(R.layout.item_mobile_settings_note, mRoot, false);
        note.setText(text);
        mRoot.addView(note);

        if (mWhich == EQUALIZER || mLastHeader == null) return;
        note.setVisibility(View.GONE);
        // A header with the id settings_header_title gets its button aligned to the bottom with a
        // 4dp margin; other titles, such as the volume card's, get it centred.
        boolean onPage = mLastHeader.getId() == R.id.settings_header_title;
        withInfo(mLastHeader, note, onPage ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL,
                onPage ? dp(4) : 0);
        // Clearing the header means each header takes one note; a later note with no new header is
        // shown in full.
        mLastHeader = null;
    }

    private View divider() {
        View divider = new View(mActivity);
        divider.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mobile_color_divider));
        // Half a dp but at least one pixel: density 2 gives 1px, density 3 gives 3 / 2 = 1px,
        // density 4 gives 2px. The 20dp start margin aligns it with the rows' text.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2));
        lp.setMarginStart(dp(20));
        divider.setLayoutParams(lp);
        return divider;
    }

    private TextView text(int sp, int color) {
        TextView view = new TextView(mActivity);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(ContextCompat.getColor(mActivity, color));
        return view;
    }

    /**
     * Returns the theme's selectable background as a resource id, for setBackgroundResource on
     * tappable lines.
     */
    private int selectable() {
        TypedValue value = new TypedValue();
        mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return value.resourceId;
    }

    private String getString(int id) {
        return mActivity.getString(id);
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(24) is 66 and dp(5) is round(13.75) = 14.
     */
    private int dp(float value) {
        return Math.round(value * mActivity.getResources().getDisplayMetrics().density);
    }

    /** Two songs' bars meeting, overlapping by the crossfade length. */
    private static final class CrossfadeFace extends View {

        // The overlap covers at most half the width.
        private static final float MAX_SHARE = 0.5f;

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final FloatValueHolder mShare = new FloatValueHolder(0); // 0 none, 1 all
        /**
         * Springs mShare toward the value from set(); every update redraws.
         */
        private final SpringAnimation mSpring;
        private final float mDp;
        private final int mInk;
        private final int mAccent;
        /**
         * False under battery saver or on low-end devices; then set() always jumps and no frame
         * loop starts.
         */
        private final boolean mMotion;

        // How lively the bars are: rises while the slider is held, falls back on release.
        private float mEnergy;
        /**
         * True while the slider is held; mRunning marks that a frame is scheduled, so only one
         * loop runs.
         */
        private boolean mPlaying;
        private boolean mRunning;

        /**
         * Each frame moves mEnergy 12% of the way toward 1 while playing or 0 after release,
         * redraws, and reschedules. From 1 after release, energy is 0.88 after one frame and falls
         * under 0.01 after about 36 frames, when it is zeroed and the loop stops; detaching also
         * stops it.
         */
        private final Runnable mFrame = new Runnable() {
            @Override public void run() {
                mEnergy += ((mPlaying ? 1f : 0f) - mEnergy) * 0.12f;
                invalidate();
                if ((mPlaying || mEnergy > 0.01f) && isAttachedToWindow()) postOnAnimation(this);
                else { mEnergy = 0f; mRunning = false; }
            }
        };

        private boolean mPlaced;

        /**
         * The accent is the theme's meetubeAccent when it resolves, else the ink colour. The view
         * is hidden from accessibility because the slider beside it carries the description.
         */
        CrossfadeFace(Context context) {
            super(context);
            mDp = context.getResources().getDisplayMetrics().density;
            mInk = ContextCompat.getColor(context, R.color.mobile_color_on_surface);
            TypedValue value = new TypedValue();
            mAccent = context.getTheme().resolveAttribute(R.attr.meetubeAccent, value, true)
                    ? value.data : mInk;
            mMotion = BatterySaver.animationsEnabled(context) && !NavLens.lowEnd(context);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mSpring = new SpringAnimation(mShare);
            // Damping 0.55 is below 1, so the overlap overshoots and settles; the 0.001 minimum
            // change keeps small moves of the 0..1 share animating.
            mSpring.setSpring(new SpringForce(0f).setStiffness(200f)
                    .setDampingRatio(0.55f));
            mSpring.setMinimumVisibleChange(0.001f);
            mSpring.addUpdateListener((a, v, x) -> invalidate());
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Width from the measure spec with 0 as default; height always 56dp.
            setMeasuredDimension(getDefaultSize(0, widthSpec), Math.round(mDp * 56));
        }

        void set(int value, boolean animate) {
            // 6 seconds gives 0.5, half of the largest overlap.
            float target = value / 12f;
            // The first value is placed without motion.
            if (animate && mPlaced && mMotion) {
                // Animated changes move the spring and start the frame loop if none is running, so
                // the bars stay lively while dragging.
                mSpring.animateToFinalPosition(target);
                mPlaying = true;
                if (!mRunning) { mRunning = true; postOnAnimation(mFrame); }
            } else {
                // Otherwise the share is set directly and any spring stopped; the first call takes
                // this branch even when animate is true.
                mPlaced = true;
                mSpring.cancel();
                mShare.setValue(target);
                invalidate();
            }
        }

        void release() { mPlaying = false; }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Stops the loop and the spring; clearing mRunning lets a later animated set() start
            // the loop again.
            removeCallbacks(mFrame);
            mSpring.cancel();
            mRunning = false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Bars sit in 5dp columns, two per column: the first song's at 0.25 and the second's
            // at 0.75 of the column. The overlap is width × 0.5 × share wide and centred: at 300px
            // and share 0.5 it is 75px, from 112.5 to 187.5.
            float width = getWidth();
            float middle = getHeight() / 2f;
            float reach = middle - mDp * 2;
            float step = mDp * 5f;
            float shared = width * MAX_SHARE;
            float crossfade = shared * Math.max(0f, mShare.getValue());
            float from = (width - crossfade) / 2f;
            double time = android.os.SystemClock.uptimeMillis() / 1000d;

            mPaint.setStrokeWidth(mDp * 2.6f);
            int columns = (int) (width / step);
            for (int i = 0; i < columns; i++) {
                for (int side = 0; side < 2; side++) {
                    float x = (i + 0.25f + side * 0.5f) * step;
                    // t is 0 before the overlap, 1 after it, and rises linearly across it; with
                    // under a pixel of overlap it simply splits at the middle.
                    double t = crossfade < 1f ? (x < width / 2f ? 0 : 1)
                            : Math.max(0f, Math.min(1f, (x - from) / crossfade));
                    // The first song scales by cos and the second by sin of t × 90°, so at t 0.5
                    // both are about 0.71. Bars under 0.03 are skipped, so outside the overlap
                    // each side shows only one song.
                    float half = (float) (side == 0 ? Math.cos(t * Math.PI / 2)
                            : Math.sin(t * Math.PI / 2));
                    if (half < 0.03f) continue;
                    // A fixed pseudo-random height per bar, moving a little while the slider is held.
                    double base = Math.abs(Math.sin(i * 12.9898 + side * 78.233) * 43758.5453) % 1;
                    // A fixed value per bar plus a slow wave along the columns. With energy e, a
                    // sine of time scales it between 1 − 0.4e and 1, so a held slider moves bars
                    // by up to 40%.
                    float variance = (float) (0.42 + base * 0.28 + Math.sin(i * 0.33 + side * 2.1) * 0.3);
                    variance *= 1f - mEnergy * 0.4f
                            + mEnergy * 0.4f * (float) (Math.sin(time * 11f + i * 0.9 + side * 3) * 0.5 + 0.5);
                    // Never shorter than 1.3dp each way from the middle.
                    float extent = Math.max(mDp * 1.3f, reach * half * variance);

                    mPaint.setColor(side == 0 ? mInk : mAccent);
                    mPaint.setAlpha(Math.round((0.30f + 0.70f * half) * 255));
                    canvas.drawLine(x, middle - extent, x, middle + extent, mPaint);
                }
            }

            // A seam in the middle while there is little or no overlap.
            float close = 1f - Math.min(1f, crossfade / (mDp * 8f));
            // close is 1 with no overlap and 0 once the overlap reaches 8dp; the seam's alpha is
            // close × 120.
            if (close > 0f) {
                mPaint.setStrokeWidth(mDp * 1.2f);
                mPaint.setColor(mInk);
                mPaint.setAlpha(Math.round(close * 120));
                float seam = width / 2f;
                canvas.drawLine(seam, 0, seam, getHeight(), mPaint);
            }
        }
    }

    /** With a plus sign for positive values. */
    private static String signed(int value) {
        // Zero and negatives print as they are; only positives gain a plus.
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /**
     * 2.0 prints "+2", −1.5 prints "-1.5", and 0 prints "0"; Locale.US keeps the decimal a dot.
     */
    private static String signed(float value) {
        // Whole numbers without a decimal, others with one.
        String number = value == Math.round(value) ? String.valueOf(Math.round(value))
                : String.format(java.util.Locale.US, "%.1f", value);
        return value > 0 ? "+" + number : number;
    }

    /** A colour resource with the given alpha. */
    private static int ink(Context context, int color, int alpha) {
        // Replaces only the alpha byte: alpha 0x40 keeps the colour's RGB at about a quarter
        // opacity.
        return (ContextCompat.getColor(context, color) & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * A glass knob: a drop shadow, a white body that clears as it is pressed, and while pressed a
     * bright rim and a highlight arc.
     */
    private static void glassKnob(Canvas canvas, Paint paint, Paint shadow, RectF rect,
                                  float x, float y, float radius, float press, float dp) {
        // Clamped because lift animations overshoot past 1; the knob's look stops at fully pressed
        // while its radius may still grow.
        float p = Math.max(0f, Math.min(1f, press));

        shadow.setStyle(Paint.Style.FILL);
        shadow.setColor(Color.TRANSPARENT);
        // The transparent fill means only the shadow layer shows; blur grows from 3dp to 8dp and
        // offset from 1dp to 3dp with press.
        shadow.setShadowLayer((3f + p * 5f) * dp, 0, (1f + p * 2f) * dp,
                Color.argb(Math.round((0.18f + p * 0.08f) * 255), 0, 0, 0));
        canvas.drawCircle(x, y, radius, shadow);

        paint.setStyle(Paint.Style.FILL);
        // Body alpha is 255 at rest and falls to 40 at full press.
        paint.setColor(Color.argb(Math.round(255 - (215f) * p), 255, 255, 255));
        canvas.drawCircle(x, y, radius, paint);
        // Rim and highlight arc only while pressed; the arc spans 80° from 200°, inset 3dp, and
        // the paint is left in FILL for the next caller.
        if (p > 0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.9f * dp);
            paint.setColor(Color.argb(Math.round(235 * p), 255, 255, 255));
            canvas.drawCircle(x, y, radius, paint);

            paint.setStrokeWidth(1.6f * dp);
            paint.setColor(Color.argb(Math.round(110 * p), 255, 255, 255));
            float inset = 3f * dp;
            rect.set(x - radius + inset, y - radius + inset, x + radius - inset, y + radius - inset);
            canvas.drawArc(rect, 200, 80, false, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /** Animates a knob's lift: rising overshoots slightly, falling settles. */
    private static ValueAnimator lift(float from, float to, ValueAnimator.AnimatorUpdateListener listener) {
        // Rising and falling use different durations and curves. The animator starts here and is
        // returned so the caller can cancel it on the next change.
        ValueAnimator animator = ValueAnimator.ofFloat(from, to)
                .setDuration(to > from ? 220 : 260);
        animator.setInterpolator(to > from ? new OvershootInterpolator(1.6f)
                : Motion.STANDARD_DECELERATE);
        animator.addUpdateListener(listener);
        animator.start();
        return animator;
    }

    /**
     * One puck on an 11x11 grid, picking the tone's x and y from -5 to 5.
     */
    private static final class TonePad extends View {

        /**
         * Positions −5 to 5 on each axis.
         */
        private static final int DOTS = 11;

        /**
         * Set by tone(); runs only when the puck reaches a new dot.
         */
        Runnable mMoved;
        /**
         * Read by tone() for the readout and for storage.
         */
        int mX;
        int mY;

        // The puck's position in pixels while dragged or settling; NaN means it sits on its dot.
        private float mPuckX = Float.NaN;
        private float mPuckY = Float.NaN;

        private final Paint mDot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mPuck = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mOval = new RectF();

        // Faint for the grid, strong for the two axes.
        private final int mFaint;
        private final int mStrong;

        private final float mDp;
        /**
         * 0 at rest, 1 lifted; may pass 1 while the overshoot settles.
         */
        private float mLift;
        private ValueAnimator mSettle;
        private ValueAnimator mLiftAnimator;

        TonePad(Context context) {
            super(context);
            mDp = context.getResources().getDisplayMetrics().density;
            mFaint = ink(context, R.color.mobile_color_on_surface, 0x40);
            mStrong = ink(context, R.color.mobile_color_on_surface, 0x99);
            setFocusable(true);
        }

        private void lift(float target) {
            // Cancelling first and starting from the current mLift keeps a reversal smooth.
            if (mLiftAnimator != null) mLiftAnimator.cancel();
            mLiftAnimator = MeeTuneSettings.lift(mLift, target, a -> {
                mLift = (float) a.getAnimatedValue();
                invalidate();
            });
        }

        /**
         * Placement from code; does not run mMoved.
         */
        void set(int x, int y) {
            mX = x;
            mY = y;
            mPuckX = Float.NaN;
            invalidate();
        }

        private float inset() {
            // Room for the puck at the edges.
            return mDp * 32;
        }

        private float cellX() {
            // Ten gaps between eleven dots inside the 32dp insets: at width 400px and density 1,
            // (400 − 64) / 10 = 33.6.
            return (getWidth() - inset() * 2) / (float) (DOTS - 1);
        }

        private float cellY() {
            return (getHeight() - inset() * 2) / (float) (DOTS - 1);
        }

        /**
         * −5 sits on the left inset, 0 in the middle, 5 on the right inset.
         */
        private float dotX(int x) {
            return inset() + (x + 5) * cellX();
        }

        /**
         * Flipped so +5 is at the top.
         */
        private float dotY(int y) {
            return inset() + (5 - y) * cellY();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int x = -5; x <= 5; x++) {
                for (int y = -5; y <= 5; y++) {
                    boolean axis = x == 0 || y == 0;
                    // Dots on either zero axis use the stronger colour, drawing a cross through
                    // the grid.
                    mDot.setColor(axis ? mStrong : mFaint);
                    canvas.drawCircle(dotX(x), dotY(y), 2.2f * mDp, mDot);
                }
            }
            // A dragged or settling puck draws at its pixel position, a resting one on its dot;
            // the radius grows from 16dp to 22dp with lift.
            float x = Float.isNaN(mPuckX) ? dotX(mX) : mPuckX;
            float y = Float.isNaN(mPuckY) ? dotY(mY) : mPuckY;
            MeeTuneSettings.glassKnob(canvas, mPuck, mShadow, mOval, x, y,
                    (16f + 6f * mLift) * mDp, mLift, mDp);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The grid is its own control, inside a scroll view: without this the page
                    // takes the touch and turns a drag into a scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // A settle still running would pull the puck back during the new drag, so it
                    // is cancelled.
                    if (mSettle != null) mSettle.cancel();
                    lift(1f);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // DOWN and MOVE both break out of the switch and reach the position update
                    // below.
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // UP and CANCEL lower the puck and slide it onto its dot.
                    lift(0f);
                    settle();
                    return true;
                default:
                    return true;
            }
            // Clamped into the insets, then rounded to the nearest dot: at width 400px, x = 200
            // gives round(168 / 33.6) − 5 = 0.
            float clampedX = Math.max(inset(), Math.min(getWidth() - inset(), event.getX()));
            float clampedY = Math.max(inset(), Math.min(getHeight() - inset(), event.getY()));
            mPuckX = clampedX;
            mPuckY = clampedY;
            int x = Math.round((clampedX - inset()) / cellX()) - 5;
            int y = 5 - Math.round((clampedY - inset()) / cellY());
            // Haptics and the callback only on a new dot, not on every move.
            if (x != mX || y != mY) {
                mX = x;
                mY = y;
                Haptics.tick(this);
                if (mMoved != null) mMoved.run();
            }
            invalidate();
            return true;
        }

        /**
         * Moves from the finger's position to the dot's centre; with no pixel position there is
         * nothing to slide.
         */
        private void settle() {
            float fromX = mPuckX;
            float fromY = mPuckY;
            if (Float.isNaN(fromX)) return;
            // 180 ms with the standard decelerate curve.
            mSettle = ValueAnimator.ofFloat(0, 1).setDuration(180);
            mSettle.setInterpolator(Motion.STANDARD_DECELERATE);
            mSettle.addUpdateListener(a -> {
                float t = (float) a.getAnimatedValue();
                mPuckX = fromX + (dotX(mX) - fromX) * t;
                mPuckY = fromY + (dotY(mY) - fromY) * t;
                if (t >= 1f) {
                    // Handed back to the grid, so the two cannot disagree.
                    mPuckX = Float.NaN;
                    mPuckY = Float.NaN;
                }
                invalidate();
            });
            mSettle.start();
        }
    }

    /**
     * A player in each style, drawn in the style it names: style 0 plain, 1 Glacier, 2 Glacier
     * with glass controls.
     */
    static final class StylePicture extends Drawable {

        /**
         * One paint, rect and path are reused for every shape, so each shape sets its own style
         * and colour first.
         */
        private final android.graphics.Paint mPaint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.RectF mRect = new android.graphics.RectF();
        private final android.graphics.Path mPath = new android.graphics.Path();
        private final boolean mGlacier;
        private final boolean mGlastic;
        private final float mDp;

        StylePicture(Context context, int style) {
            // Style 0 plain, 1 and 2 Glacier, 2 also glastic.
            mGlacier = style != MeeTune.STYLE_MEETUNE;
            mGlastic = style == MeeTune.STYLE_GLASTIC;
            mDp = context.getResources().getDisplayMetrics().density;
        }

        /** A thin light rim around a glass circle. */
        private void rimCircle(Canvas canvas, float x, float y, float radius, float m) {
            // Leaves the paint in FILL for the next shape.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(m * 0.6f);
            mPaint.setColor(0x80FFFFFF);
            canvas.drawCircle(x, y, radius, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }

        /** A thin light rim around the glass shape in mRect. */
        private void rimRect(Canvas canvas, float corner, float m) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(m * 0.6f);
            mPaint.setColor(0x80FFFFFF);
            canvas.drawRoundRect(mRect, corner, corner, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect box = getBounds();
            float height = box.height() - mDp * 2;
            // Half as wide as it is tall, and never wider than the bounds.
            float width = Math.min(box.width() - mDp * 2, 0.5f * height);
            // The picture is half as wide as it is tall unless the bounds are narrower, and m is a
            // hundredth of that width, so every x below is in hundredths of the width.
            float left = box.centerX() - width / 2f;
            float top = box.top + mDp;
            // One hundredth of the picture's width.
            float m = width / 100f;

            canvas.save();
            // Translating to the picture's corner lets the shapes use 0..100m coordinates;
            // restore() undoes it at the end.
            canvas.translate(left, top);

            // The screen.
            mRect.set(0, 0, width, height);
            mPaint.setStyle(Paint.Style.FILL);
            // The gradient is cleared right after so later fills are flat.
            mPaint.setShader(new LinearGradient(0, 0, 0, height, 0xFF6B3F86, 0xFF140F1C, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(mRect, 14 * m, 14 * m, mPaint);
            mPaint.setShader(null);

            // 8m; it offsets the top and also serves as corner radius and wave period below.
            float status = m * 8;
            if (mGlacier) {
                // Round collapse and menu buttons at the top.
                fill(0x33FFFFFF);
                // Two 6m buttons at 13m and 87m, mirrored about the centre: a collapse chevron on
                // one, three menu dots 2m apart on the other.
                float collapseX = 13 * m;
                float buttonY = status + m * 5;
                float buttonRadius = m * 6;
                canvas.drawCircle(collapseX, buttonY, buttonRadius, mPaint);
                chevron(canvas, collapseX, buttonY, 2.4f * m);
                fill(0x33FFFFFF);
                float menuX = 87 * m;
                canvas.drawCircle(menuX, buttonY, buttonRadius, mPaint);
                fill(0xFFFFFFFF);
                for (int i = -1; i <= 1; i++) {
                    canvas.drawCircle(i * 2 * m + menuX, buttonY, m * 0.7f, mPaint);
                }
            } else {
                // A drag handle.
                fill(0x66FFFFFF);
                // A 16m handle centred between 42m and 58m.
                bar(canvas, m * 42, m * 2 + status, m * 58, m * 4 + status);
            }

            // The cover art.
            float artTop = (mGlacier ? m * 16 : m * 10) + status;
            // Glacier art is 68m square starting 16m below status; plain art is 76m starting 10m
            // below; both centre on 50m.
            float artSize = mGlacier ? m * 68 : 76 * m;
            float centre = 50 * m;
            float halfArt = artSize / 2f;
            mRect.set(centre - halfArt, artTop, centre + halfArt, artSize + artTop);
            mPaint.setShader(new LinearGradient(mRect.left, mRect.top, mRect.right,
                    mRect.bottom, 0xFFFF8A65, 0xFFB03A8C, Shader.TileMode.CLAMP));
            float corner = m * 6;
            canvas.drawRoundRect(mRect, corner, corner, mPaint);
            mPaint.setShader(null);

            float gap = 12 * m;
            float y = mRect.bottom + gap;
            if (mGlacier) {
                // A line under the art, then title, artist and a like button.
                fill(0x99FFFFFF);
                // A short line under the art, then the title bar, the artist bar and the like
                // button beside them.
                bar(canvas, 26 * m, y, 74 * m, y + 3 * m);
                float skipRadius = m * 9;
                float titleTop = y + skipRadius;
                fill(0xFFFFFFFF);
                float textLeft = m * 10;
                float likeRadius = m * 7;
                float likeY = titleTop + likeRadius;
                bar(canvas, textLeft, titleTop, m * 62, likeY);
                fill(0x99FFFFFF);
                float playHalf = m * 11;
                bar(canvas, textLeft, titleTop + playHalf, m * 42, titleTop + 15 * m);
                // Glastic draws the like button as faint glass with a rim; plain Glacier fills it
                // solid.
                fill(mGlastic ? 0x38FFFFFF : 0xFFF2F2F2);
                float likeX = 85 * m;
                canvas.drawCircle(likeX, likeY, likeRadius, mPaint);
                if (mGlastic) {
                    rimCircle(canvas, likeX, likeY, likeRadius, m);
                }
                fill(0xFFFF4D85);
                canvas.drawCircle(likeX, likeY, m * 2.8f, mPaint);

                // The played part of the seek bar as a wave, the rest as a line.
                float seekY = titleTop + m * 27;
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeCap(Paint.Cap.ROUND);
                mPaint.setStrokeWidth(m * 2);
                int lilac = 0xFFD9B8F0;
                mPaint.setColor(lilac);
                mPath.reset();
                // The wave runs from textLeft to 52m in 1m steps with period status (8m) and
                // amplitude 2m; the track continues as a faint line from 56m to 90m, and the knob
                // sits at 53m.
                for (float x = textLeft; x <= 52 * m; x += m) {
                    float waveY = (float) Math.sin((x - textLeft) / status * Math.PI * 2) * 2 * m + seekY;
                    if (x == textLeft) {
                        mPath.moveTo(x, waveY);
                    } else {
                        mPath.lineTo(x, waveY);
                    }
                }
                canvas.drawPath(mPath, mPaint);
                mPaint.setColor(0x40FFFFFF);
                canvas.drawLine(56 * m, seekY, 90 * m, seekY, mPaint);
                fill(0xFFFFFFFF);
                canvas.drawCircle(53 * m, seekY, m * 4, mPaint);

                // Previous, play and next, plain or as glass.
                float previousX = m * 18;
                // previousX also sets the gap: the controls sit 18m below the seek line.
                float controlsY = seekY + previousX;
                fill(0x33D9B8F0);
                canvas.drawCircle(previousX, controlsY, skipRadius, mPaint);
                float nextX = m * 82;
                canvas.drawCircle(nextX, controlsY, skipRadius, mPaint);
                if (mGlastic) {
                    rimCircle(canvas, previousX, controlsY, skipRadius, m);
                    rimCircle(canvas, nextX, controlsY, skipRadius, m);
                }
                // Glastic's play button is faint glass with a rim and a white glyph; Glacier's is
                // solid lilac with a dark glyph.
                fill(mGlastic ? 0x73D9B8F0 : lilac);
                mRect.set(m * 32, controlsY - playHalf, m * 68, playHalf + controlsY);
                canvas.drawRoundRect(mRect, status, status, mPaint);
                if (mGlastic) {
                    rimRect(canvas, status, m);
                }
                fill(mGlastic ? 0xFFFFFFFF : 0xFF2A1638);
                play(canvas, centre, controlsY, m * 4.5f);
                fill(0xFFFFFFFF);
                float skipSize = m * 2.6f;
                skip(canvas, previousX, controlsY, skipSize, -1);
                skip(canvas, nextX, controlsY, skipSize, 1);

                // The bottom bar: dots on glass, or four tabs.
                float dockY = height - m * 16;
                // Glastic draws a faint rimmed bar with four white dots; Glacier draws a darker
                // bar with four rounded tabs 19m wide, 20.5m apart.
                fill(mGlastic ? 0x1FFFFFFF : 0x59000000);
                mRect.set(status, dockY - status, m * 92, dockY + status);
                canvas.drawRoundRect(mRect, status, status, mPaint);
                if (mGlastic) {
                    rimRect(canvas, status, m);
                }
                fill(mGlastic ? 0xFFFFFFFF : 0x1AFFFFFF);
                // Both loops test mGlastic, so only one of them draws.
                for (int i = 0; i < 4 && mGlastic; i++) {
                    canvas.drawCircle(m * 20 + i * 20 * m, dockY, 1.6f * m, mPaint);
                }
                for (int i = 0; i < 4 && !mGlastic; i++) {
                    float tabLeft = textLeft + i * 20.5f * m;
                    mRect.set(tabLeft, dockY - corner, m * 19 + tabLeft, dockY + corner);
                    canvas.drawRoundRect(mRect, corner, corner, mPaint);
                }
            } else {
                // Title, artist, like and menu buttons.
                fill(0xFFFFFFFF);
                // 5m serves as the title bar height and the play glyph size.
                float playSize = m * 5;
                bar(canvas, gap, y, m * 58, y + playSize);
                fill(0x99FFFFFF);
                bar(canvas, gap, y + m * 9, m * 40, y + gap);
                fill(0x33FFFFFF);
                float likeX = 70 * m;
                float buttonY = y + corner;
                canvas.drawCircle(likeX, buttonY, corner, mPaint);
                float menuX = 84 * m;
                canvas.drawCircle(menuX, buttonY, corner, mPaint);
                fill(0xFFFFFFFF);
                canvas.drawCircle(likeX, buttonY, m * 2, mPaint);
                for (int i = -1; i <= 1; i++) {
                    canvas.drawCircle(i * 2 * m + menuX, buttonY, m * 0.7f, mPaint);
                }

                // The seek bar, half played, with a glowing knob.
                float seekY = y + 24 * m;
                fill(0x40FFFFFF);
                float seekTop = seekY - m;
                float seekBottom = seekY + m;
                bar(canvas, gap, seekTop, 88 * m, seekBottom);
                fill(0xFFFFFFFF);
                bar(canvas, gap, seekTop, centre, seekBottom);
                // The shadow layer gives the knob its glow and is cleared right after so later
                // shapes have none.
                mPaint.setShadowLayer(m * 3, 0, 0, 0xCCFFFFFF);
                canvas.drawCircle(centre, seekY, 2.5f * m, mPaint);
                mPaint.clearShadowLayer();

                // Previous, a ringed play button, and next.
                float previousX = 22 * m;
                // 22m below the seek line.
                float controlsY = seekY + previousX;
                fill(0x33FFFFFF);
                canvas.drawCircle(centre, controlsY, gap, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(0.6f * m);
                mPaint.setColor(0x4DFFFFFF);
                canvas.drawCircle(centre, controlsY, gap, mPaint);
                fill(0xFFFFFFFF);
                play(canvas, centre, controlsY, playSize);
                float skipSize = m * 3.5f;
                skip(canvas, previousX, controlsY, skipSize, -1);
                skip(canvas, m * 78, controlsY, skipSize, 1);

                // Five tab dots at the bottom.
                float dockY = height - m * 16;
                fill(0x26FFFFFF);
                for (int i = 0; i < 5; i++) {
                    // Five dots 16m apart starting at 18m.
                    canvas.drawCircle(m * 18 + i * 16 * m, dockY, 5.5f * m, mPaint);
                }
            }
            canvas.restore();
        }

        /**
         * Sets the style too, because rims and the chevron leave the paint stroking.
         */
        private void fill(int argb) {
            mPaint.setStyle(android.graphics.Paint.Style.FILL);
            mPaint.setColor(argb);
        }

        /** A fully rounded bar. */
        private void bar(Canvas canvas, float left, float top, float right, float bottom) {
            mRect.set(left, top, right, bottom);
            // Half the height as radius gives fully round ends.
            float radius = (bottom - top) / 2f;
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }

        private void play(Canvas canvas, float x, float y, float r) {
            // A right-pointing triangle 1.7r wide and 2r tall around (x, y).
            mPath.reset();
            mPath.moveTo(x - r * 0.7f, y - r);
            mPath.lineTo(x + r, y);
            mPath.lineTo(x - r * 0.7f, y + r);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }

        /** A skip glyph, a triangle and a bar, pointing back for -1 and forward for 1. */
        private void skip(Canvas canvas, float x, float y, float r, int dir) {
            // dir flips every offset: for 1 the triangle runs from x − r to its tip at x + 0.6r
            // and the bar from x + 0.8r to x + 1.15r; −1 mirrors these about x. min and max keep
            // the bar's rect the right way round.
            mPath.reset();
            float reach = dir * r;
            float back = x - reach;
            float top = y - r;
            mPath.moveTo(back, top);
            mPath.lineTo(0.6f * reach + x, y);
            float bottom = y + r;
            mPath.lineTo(back, bottom);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
            float barStart = x + 0.8f * reach;
            float barEnd = reach * 0.35f + barStart;
            mRect.set(Math.min(barStart, barEnd), top, Math.max(barStart, barEnd), bottom);
            canvas.drawRect(mRect, mPaint);
        }

        /** A downward chevron. */
        private void chevron(Canvas canvas, float x, float y, float r) {
            // Leaves the paint stroking in white; callers set fill() before the next shape.
            mPaint.setStyle(android.graphics.Paint.Style.STROKE);
            mPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            mPaint.setStrokeWidth(0.55f * r);
            mPaint.setColor(0xFFFFFFFF);
            float upper = y - 0.4f * r;
            float lower = y + 0.5f * r;
            canvas.drawLine(x - r, upper, x, lower, mPaint);
            canvas.drawLine(x, lower, x + r, upper, mPaint);
        }

        /**
         * Empty; the picture keeps its own colours whatever alpha or filter is set.
         */
        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) { }

        @Override
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /** One vertical slider per equalizer band, from -12 to +12 dB in half steps. */
    private static final class BandSliders extends View {

        /**
         * Set by bands(); called with false on each change during a drag and true when the drag
         * ends.
         */
        Changed mChanged;
        /**
         * The array given to the constructor, kept by reference and changed in place by drags and
         * show().
         */
        final float[] mGains;

        /**
         * 0 at rest, 1 lifted, and only for mLiftBand.
         */
        private float mLift;
        private ValueAnimator mLiftAnimator;
        // The band being dragged, or -1.
        private int mBand = -1;
        // The band whose knob is lifted.
        private int mLiftBand = -1;

        private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mKnob = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mOval = new RectF();
        private final float mDp;
        private final int mPrimary;
        private final int mSecondary;

        /**
         * describe() runs here so the content description is ready before the first draw.
         */
        BandSliders(Context context, float[] gains) {
            super(context);
            mGains = gains;
            mDp = context.getResources().getDisplayMetrics().density;
            mPrimary = ContextCompat.getColor(context, R.color.mobile_color_on_surface);
            mSecondary = ContextCompat.getColor(context, R.color.mobile_color_on_surface_secondary);
            mTrack.setColor(ink(context, R.color.mobile_color_on_surface, 38));
            mTrack.setStrokeCap(Paint.Cap.ROUND);
            mTrack.setStrokeWidth(mDp * 5);
            mFill.setColor(mPrimary);
            mFill.setStrokeCap(Paint.Cap.ROUND);
            mFill.setStrokeWidth(mDp * 5);
            mText.setTextAlign(Paint.Align.CENTER);
            mText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                    context.getResources().getDisplayMetrics()));
            describe();
        }

        /**
         * Copies mGains.length values, so gains needs at least that many; the array reference
         * itself is kept.
         */
        void show(float[] gains) {
            System.arraycopy(gains, 0, mGains, 0, mGains.length);
            describe();
            invalidate();
        }

        /**
         * 44dp at top and bottom leaves room for the gain text above and band labels below.
         */
        private float top() {
            return mDp * 44;
        }

        private float bottom() {
            return getHeight() - mDp * 44;
        }

        private void lift(float target) {
            if (mLiftAnimator != null) mLiftAnimator.cancel();
            mLiftAnimator = MeeTuneSettings.lift(mLift, target, a -> {
                mLift = (float) a.getAnimatedValue();
                invalidate();
            });
        }

        /**
         * The 0 dB line, midway between the track ends.
         */
        private float zero() {
            return (top() + bottom()) / 2f;
        }

        /**
         * ±12 dB reach the ends: with top 44px and bottom 224px the half-range is 90, and +6 dB
         * sits at 134 − 45 = 89.
         */
        private float y(float gain) {
            return zero() - gain / 12f * (bottom() - top()) / 2f;
        }

        /**
         * Band centres: ten bands on 500px would put band 0 at 25px and band 9 at 475px.
         */
        private float x(int band) {
            return getWidth() * (band + 0.5f) / mGains.length;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each band draws its track, a fill from the 0 dB line to the knob when non-zero, the
            // knob (lifted only on mLiftBand), the gain above in bold when non-zero, and its label
            // below.
            for (int i = 0; i < mGains.length; i++) {
                float x = x(i);
                canvas.drawLine(x, top(), x, bottom(), mTrack);
                float y = y(mGains[i]);
                if (mGains[i] != 0f) {
                    canvas.drawLine(x, zero(), x, y, mFill);
                }
                float lift = i == mLiftBand ? mLift : 0f;
                MeeTuneSettings.glassKnob(canvas, mKnob, mShadow, mOval, x, y,
                        (12f + 4f * lift) * mDp, lift, mDp);
                boolean boosted = mGains[i] != 0f;
                mText.setColor(boosted ? mPrimary : mSecondary);
                mText.setTypeface(boosted ? AppFont.bold(getContext()) : AppFont.regular(getContext()));
                canvas.drawText(MeeTuneSettings.signed(mGains[i]), x, top() - mDp * 18, mText);
                mText.setColor(mSecondary);
                mText.setTypeface(AppFont.regular(getContext()));
                canvas.drawText(MeeTuneEq.LABELS[i], x, bottom() + mDp * 30, mText);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Keep the scroll view from taking the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // floor(x / width × count), clamped so touches on the edges stay in range.
                    int band = Math.max(0, Math.min(mGains.length - 1,
                            (int) (event.getX() / getWidth() * mGains.length)));
                    mBand = band;
                    // Touching a different band restarts the lift from 0 so the previous band's
                    // lift does not carry over.
                    if (mLiftBand != band) mLift = 0f;
                    mLiftBand = band;
                    lift(1f);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only a drag that began here reports release, once per drag, whether or not a
                    // gain changed.
                    if (mBand >= 0) {
                        mBand = -1;
                        lift(0f);
                        if (mChanged != null) mChanged.changed(true);
                    }
                    return true;
                default:
                    return true;
            }
            if (mBand < 0) return true;
            // Distance above zero as a share of the half-range, times 24, rounded, then halved:
            // half-dB steps clamped to ±12. With a 90px half-range and the finger 30px above zero,
            // 30 / 90 × 24 = 8, giving 4 dB.
            float gain = Math.max(-12f, Math.min(12f,
                    Math.round((zero() - event.getY()) / ((bottom() - top()) / 2f) * 12f * 2f) / 2f));
            if (gain != mGains[mBand]) {
                // A tick when the gain crosses a whole dB, not on every half step.
                if (Math.floor(gain) != Math.floor(mGains[mBand])) Haptics.tick(this);
                mGains[mBand] = gain;
                describe();
                if (mChanged != null) mChanged.changed(false);
            }
            invalidate();
            return true;
        }

        /**
         * One sentence per band, for example "label: +4 dB. ", so MeeTuneEq.LABELS needs an entry
         * for every band.
         */
        private void describe() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mGains.length; i++) {
                builder.append(MeeTuneEq.LABELS[i]).append(": ").append(MeeTuneSettings.signed(mGains[i]))
                        .append(" dB. ");
            }
            setContentDescription(builder);
        }

        interface Changed {
            /** Called with true when a drag ends, false while it moves. */
            void changed(boolean released);
        }
    }
}
