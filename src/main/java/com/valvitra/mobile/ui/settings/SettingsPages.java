/*
 * The settings screen's pages, each a title over its rows, built anew for a page key whenever the
 * screen asks: null for the first page, which links to the others, or "customize", "player",
 * "notifications", "downloads", "storage", "backup", "about" and "discord". Every row reads the
 * stored setting through its suppliers and writes it through the class that owns it (Accent,
 * AppIcon, AppFont, WatchLook through the editors, AudioPreferences, MiniSize, AutoDownload,
 * AppUpdateChecker, DualCaptions, DownloadSubtitles, ...), so a page holds no state of its own. Rows are built with the settings
 * activity as their context, so a setter that answers on screen (a snackbar) has one.
 */
package com.valvitra.mobile.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dortevo.appupdatechecker2.AppUpdateChecker;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AppUpdatePresenter;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.downloads.AutoDownload;
import com.valvitra.mobile.downloads.DownloadFolder;
import com.valvitra.mobile.downloads.DownloadSubtitles;
import com.valvitra.mobile.player.AudioPreferences;
import com.valvitra.mobile.player.HeadphoneEq;
import com.valvitra.mobile.ui.browse.HomeLayout;
import com.valvitra.mobile.ui.browse.HomePreview;
import com.valvitra.mobile.ui.browse.NavBloom;
import com.valvitra.mobile.ui.browse.NavTabs;
import com.valvitra.mobile.ui.common.AccentCard;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.AppIcon;
import com.valvitra.mobile.ui.common.BadgeIcons;
import com.valvitra.mobile.ui.common.BatterySaver;
import com.valvitra.mobile.ui.common.BrandLabel;
import com.valvitra.mobile.ui.common.Glass;
import com.valvitra.mobile.ui.common.GlowProgressBar;
import com.valvitra.mobile.ui.common.HomeBar;
import com.valvitra.mobile.ui.common.LaunchSplash;
import com.valvitra.mobile.ui.common.Loader;
import com.valvitra.mobile.ui.common.NavStyle;
import com.valvitra.mobile.ui.common.RefreshFeedback;
import com.valvitra.mobile.ui.common.RgbGlow;
import com.valvitra.mobile.ui.common.SeekStyle;
import com.valvitra.mobile.ui.common.ShakeReport;
import com.valvitra.mobile.ui.common.WatchedBar;
import com.valvitra.mobile.ui.common.WidgetGlass;
import com.valvitra.mobile.ui.common.YouTubeMode;
import com.valvitra.mobile.ui.playback.DualCaptions;
import com.valvitra.mobile.ui.playback.MiniPip;
import com.valvitra.mobile.ui.playback.MiniSize;
import com.valvitra.mobile.ui.playback.MostReplayed;
import com.valvitra.mobile.ui.playback.SeekThumb;
import com.valvitra.mobile.ui.search.GlowEditText;
import com.valvitra.mobile.ui.search.SiriGlow;
import com.valvitra.mobile.update.UpdateNotifyWorker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Holds only static builders and index-matched tables. Each call to page() builds new SettingsRow
 * objects whose suppliers are read later, when the adapter binds the row, so a page built once
 * still shows values stored after it was built.
 */
final class SettingsPages {

    /** One page: its title, shown over the list, and its rows in display order. */
    static final class Page {
        /**
         * The first page reuses this as the label of its link to the page, so a page's link and
         * its own heading share one string.
         */
        final String title;
        /**
         * Rows in the order the adapter shows them; the adapter copies this list when it takes it,
         * so later changes to it have no effect on a page already on screen.
         */
        final List<SettingsRow> rows;

        /**
         * Keeps the list it is given without copying; every builder here passes a new ArrayList it
         * no longer touches.
         */
        Page(String title, List<SettingsRow> rows) {
            this.title = title;
            this.rows = rows;
        }
    }

    /** Page keys the first page links to, in its order. */
    private static final String[] KEYS = {"customize", "player", "notifications", "downloads", "storage", "backup",
            "about", "discord"};
    /**
     * Matches KEYS by index: first() reads ICONS[i] for KEYS[i], so the two arrays must keep the
     * same length and order. The last link gets 0, and the adapter hides a row's icon view when
     * its icon is 0.
     */
    private static final int[] ICONS = {R.drawable.ic_settings_customize, R.drawable.ic_settings_audio,
            R.drawable.ic_menu_bell, R.drawable.ic_nav_downloads, R.drawable.ic_settings_storage,
            R.drawable.ic_settings_backup, R.drawable.ic_settings_info, 0};
    /** The app icons the picker offers, and their names. */
    private static final String[] APP_ICONS = {AppIcon.DEFAULT, AppIcon.CLASSIC, AppIcon.FANTASY,
            AppIcon.GLASS_HEART, AppIcon.RUBY, AppIcon.PLAY, AppIcon.PLAY_DARK, AppIcon.BLAZE, AppIcon.RED_CRT,
            AppIcon.CHROME, AppIcon.PIXEL_PLAY, AppIcon.STARRY_NIGHT, AppIcon.VICE_CITY};
    /**
     * Matches APP_ICONS by index; customize() walks APP_ICONS.length and reads the name at the
     * same index, so a shorter name array throws ArrayIndexOutOfBoundsException while the page is
     * built.
     */
    private static final int[] APP_ICON_NAMES = {R.string.mobile_app_icon_default, R.string.mobile_app_icon_classic,
            R.string.mobile_app_icon_fantasy, R.string.mobile_app_icon_glass_heart, R.string.mobile_app_icon_ruby,
            R.string.mobile_app_icon_play, R.string.mobile_app_icon_play_dark, R.string.mobile_app_icon_blaze,
            R.string.mobile_app_icon_red_crt, R.string.mobile_app_icon_chrome, R.string.mobile_app_icon_pixel_play,
            R.string.mobile_app_icon_starry_night, R.string.mobile_app_icon_vice_city};
    /**
     * Labels for AppIcon.BACKGROUNDS, matched by index; the background choice loops over
     * AppIcon.BACKGROUNDS.length, so this array needs at least that many entries.
     */
    private static final int[] ICON_BACKGROUNDS = {R.string.mobile_settings_app_icon_background_none,
            R.string.mobile_settings_app_icon_background_white, R.string.mobile_settings_app_icon_background_red,
            R.string.mobile_settings_app_icon_background_glass};
    /** Mini player sizes offered, in percent of its base width. */
    private static final int[] MINI_PERCENTS = {60, 80, 100, 130, 160, 200};
    /** Widget glass opacities offered, in percent; 63 is WidgetGlass's default. */
    private static final int[] WIDGET_OPACITIES = {0, 25, 50, 63, 75, 100};
    /**
     * Loader ids stored through Loader.set; each one also gives its option's picture through
     * Loader.drawable, and its label comes from LOADER_NAMES at the same index.
     */
    private static final String[] LOADERS = {Loader.NEON, Loader.FROSTED, Loader.COOKIE, Loader.FROSTED_COOKIE,
            Loader.LIQUID_RING, Loader.GLASS_ORB, Loader.MORPHING_BLOB, Loader.GLASS_ORBIT};
    /**
     * Matches LOADERS by index, with the same length.
     */
    private static final int[] LOADER_NAMES = {R.string.mobile_settings_loader_neon,
            R.string.mobile_settings_loader_frosted, R.string.mobile_settings_loader_cookie,
            R.string.mobile_settings_loader_frosted_cookie, R.string.mobile_settings_loader_liquid_ring,
            R.string.mobile_settings_loader_glass_orb, R.string.mobile_settings_loader_morphing_blob,
            R.string.mobile_settings_loader_glass_orbit};
    /**
     * Splash styles offered in this order. SPLASH_ICONS and SPLASH_NAMES are read at the same
     * index, so all three arrays must line up; the last style, OFF, is pictured with the sheet's
     * close icon.
     */
    private static final int[] SPLASHES = {LaunchSplash.GLASS_TILE, LaunchSplash.GLASS_SHADOW, LaunchSplash.TRACE,
            LaunchSplash.PILL, LaunchSplash.RIPPLE, LaunchSplash.OFF};
    /**
     * Pictures for SPLASHES, by index.
     */
    private static final int[] SPLASH_ICONS = {R.drawable.avd_splash_glass, R.drawable.avd_splash_shadow,
            R.drawable.avd_splash_trace, R.drawable.avd_splash_pill, R.drawable.avd_splash_ripple,
            R.drawable.ic_sheet_close};
    /**
     * Labels for SPLASHES, by index; the last one reuses the shared "off" string.
     */
    private static final int[] SPLASH_NAMES = {R.string.mobile_settings_splash_glass,
            R.string.mobile_settings_splash_shadow, R.string.mobile_settings_splash_trace,
            R.string.mobile_settings_splash_pill, R.string.mobile_settings_splash_ripple, R.string.mobile_settings_off};
    /** The brand label's key for the font and opacity BrowseTopBar gives it. */
    private static final String BRAND = "meetube";
    /** The pages that read their own video layout, and their names. */
    private static final String[] LAYOUT_PAGES = {HomeLayout.PAGE_HOME, HomeLayout.PAGE_SUBSCRIPTIONS,
            HomeLayout.PAGE_SEARCH, HomeLayout.PAGE_LIBRARY, HomeLayout.PAGE_CHANNELS};
    /**
     * Names for LAYOUT_PAGES, by index; home() formats each into the title of that page's layout
     * choice.
     */
    private static final int[] LAYOUT_PAGE_NAMES = {R.string.header_home,
            R.string.mobile_settings_video_layout_subscriptions, R.string.title_search, R.string.mobile_you_library,
            R.string.header_channels};
    /** Preview stream heights offered, in pixels. */
    private static final int[] PREVIEW_HEIGHTS = {144, 240, 360, 480, 720, 1080};
    /** Caption languages offered, off first: the captions' own and those the translation knows. */
    private static final String[] LANGUAGES = {"", "en", "de", "es", "fr"};

    /**
     * No instances; every member is static.
     */
    private SettingsPages() {
    }

    /** The page of a key; the first page for null or a key it doesn't know. */
    static Page page(Context context, @Nullable String key) {
        // A null key means the first page, which is also what the hosting screen asks for when it
        // has no page argument.
        if (key == null) {
            return first(context);
        }
        // String switch: each case builds its page anew. Two of the pages come from builders in
        // their own classes, and every other case is built here.
        switch (key) {
            case "customize": return customize(context);
            case "player": return player(context);
            // The notification rows and their link summary both come from NotificationPages, so
            // both are computed there.
            case "notifications": return NotificationPages.notifications(context);
            case "downloads": return downloads(context);
            case "storage": return StoragePage.page(context);
            case "backup": return backup(context);
            case "about": return about(context);
            // This page has only a single note row, placed in a one-row list.
            case "discord": return new Page(context.getString(R.string.core_settings_discord),
                    listOf(SettingsRow.note(context.getString(R.string.core_settings_page_empty))));
            // An unknown key shows the first page instead of failing, so a key no longer listed
            // here still opens a usable screen.
            default: return first(context);
        }
    }

    /** Links to every other page, each with the page's state where it has a short one. */
    private static Page first(Context ctx) {
        // One action row per entry of KEYS, in KEYS' order.
        List<SettingsRow> rows = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) {
            // Copied into a local so each lambda captures that iteration's key instead of the loop
            // index.
            String key = KEYS[i];
            // To get the link's label, builds the whole linked page and keeps only its title, so
            // the label can't drift from the page's heading. The summary is a supplier read at
            // bind time. A tap starts a new settings activity for that key, using the tapping
            // fragment's context.
            rows.add(SettingsRow.action(ICONS[i], page(ctx, key).title, () -> summary(ctx, key),
                    fragment -> fragment.startActivity(
                            MobileSettingsActivity.intent(fragment.requireContext(), key))));
        }
        // The links sit under the general settings title, the same page the screen shows for a
        // null key.
        return new Page(ctx.getString(R.string.header_settings), rows);
    }

    /**
     * Null for a key with no case below, which the last link in KEYS is; a null summary leaves the
     * adapter's summary view hidden.
     */
    @Nullable
    private static CharSequence summary(Context ctx, String key) {
        // Most links show a fixed string. The notifications link asks NotificationPages, whose
        // text can follow the stored state.
        switch (key) {
            case "customize": return ctx.getString(R.string.mobile_settings_customize_summary);
            case "player": return ctx.getString(R.string.mobile_settings_player_audio_summary);
            case "notifications": return NotificationPages.summary(ctx);
            case "downloads": return ctx.getString(R.string.mobile_settings_auto_download_summary);
            case "storage": return ctx.getString(R.string.mobile_settings_storage_summary);
            case "backup": return ctx.getString(R.string.mobile_settings_backup_summary);
            case "about": return ctx.getString(R.string.mobile_settings_about_summary);
            default: return null;
        }
    }

    /**
     * The look: colours, icon, font, pictured switches and effects, then the bars, home, the You page and the player
     * buttons.
     */
    private static Page customize(Context ctx) {
        // Built in display order: appearance rows, then the effects from looks(), then the
        // navigation, home, You page and player-button sections, each under its own header.
        List<SettingsRow> rows = new ArrayList<>();
        rows.add(SettingsRow.header(ctx.getString(R.string.mobile_settings_appearance)));
        // Icon 0 leaves the row without an icon. The summary supplier and the tap are both
        // delegated to ProgressColorSheet; the tap receives the page fragment.
        rows.add(SettingsRow.action(0, ctx.getString(R.string.mobile_settings_accent),
                () -> ProgressColorSheet.summary(ctx), ProgressColorSheet::show));

        // A Choice is a builder: options are added in order and bind() turns it into a row with a
        // getter and a setter.
        SettingsRow.Choice icons = SettingsRow.choice(ctx.getString(R.string.mobile_settings_app_icon));
        // One tile kind per option, all ICON, handed to Tiles.ofFirst together with the bound row.
        int[] iconKinds = new int[APP_ICONS.length];
        for (int i = 0; i < APP_ICONS.length; i++) {
            // Each option carries a label, the launcher picture for that icon and the AppIcon key
            // stored when it is picked.
            icons.option(ctx.getString(APP_ICON_NAMES[i]), AppIcon.launcherIcon(APP_ICONS[i]), APP_ICONS[i]);
            iconKinds[i] = Tiles.ICON;
        }
        // The getter and setter go through AppIcon with this context; the row Tiles.ofFirst
        // returns is the one the page shows.
        rows.add(Tiles.ofFirst(icons.bind(() -> AppIcon.current(ctx), (String icon) -> AppIcon.set(ctx, icon)),
                72, 4, iconKinds));
        // Offers one option per entry of AppIcon.BACKGROUNDS, each stored as that entry's own
        // value.
        SettingsRow.Choice background = SettingsRow.choice(ctx.getString(R.string.mobile_settings_app_icon_background));
        for (int i = 0; i < AppIcon.BACKGROUNDS.length; i++) {
            background.option(ctx.getString(ICON_BACKGROUNDS[i]), AppIcon.BACKGROUNDS[i]);
        }
        // enabledWhen is read each time the row is bound, so a page rebuild after the icon changes
        // re-checks AppIcon.hasBackground. While it reads false, the row is drawn at reduced alpha
        // and its taps are ignored.
        rows.add(background.bind(() -> AppIcon.background(ctx), (String value) -> AppIcon.setBackground(ctx, value))
                .enabledWhen(() -> AppIcon.hasBackground(ctx)));

        // Read once while the page is built. If a font file was imported, its name labels the last
        // option; otherwise the generic font-file label does. A rebuild asks again.
        String imported = AppFont.customName(ctx);
        // Five options in a fixed order, each mapped to one AppFont key; only the last label
        // changes with the import.
        SettingsRow font = SettingsRow.choice(ctx.getString(R.string.mobile_settings_font))
                .option(ctx.getString(R.string.mobile_theme_system), AppFont.SYSTEM)
                .option("Google Sans", AppFont.GOOGLE_SANS)
                .option("Minecraft", AppFont.MINECRAFT)
                .option("Vazirmatn", AppFont.VAZIRMATN)
                .option(imported != null ? imported : ctx.getString(R.string.mobile_settings_font_file), AppFont.CUSTOM)
                .bind(() -> AppFont.current(ctx), (String key) -> AppFont.set(ctx, key));
        // After a new font is picked, the page's choose() sees restart and offers to restart the
        // app.
        font.restart = true;
        rows.add(font);

        // The toggle is wrapped by Tiles.toggle with its picture kind. The restart flag is set on
        // the row that wrapper returns.
        SettingsRow youtube = Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_youtube_mode),
                ctx.getString(R.string.mobile_settings_youtube_mode_summary), () -> YouTubeMode.isOn(ctx),
                on -> YouTubeMode.setOn(ctx, on)), Tiles.YOUTUBE_MODE);
        // The adapter's switch handler reads this flag after storing the value and asks the page
        // to offer a restart.
        youtube.restart = true;
        rows.add(youtube);
        // A pictured toggle with no restart: its value is stored and the other standard rows are
        // refreshed.
        rows.add(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_badges),
                ctx.getString(R.string.mobile_settings_badges_summary), () -> BadgeIcons.isShown(ctx),
                on -> BadgeIcons.setShown(ctx, on)), Tiles.FX_BADGES));
        // Same pattern as the row above, bound to WatchedBar.
        rows.add(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_watched_bar),
                ctx.getString(R.string.mobile_settings_watched_bar_summary), () -> WatchedBar.isShown(ctx),
                on -> WatchedBar.setShown(ctx, on)), Tiles.FX_WATCHED));
        // A two-way choice stored as a Boolean: the first option stores true (pill) and the second
        // false. The tile kinds follow the options' order, pill then line.
        rows.add(Tiles.of(SettingsRow.choice(ctx.getString(R.string.mobile_settings_seek_style))
                .option(ctx.getString(R.string.mobile_settings_seek_style_pill),
                        ctx.getString(R.string.mobile_settings_seek_style_pill_desc), true)
                .option(ctx.getString(R.string.mobile_settings_seek_style_band),
                        ctx.getString(R.string.mobile_settings_seek_style_band_desc), false)
                .bind(() -> SeekStyle.isPill(ctx), (Boolean pill) -> SeekStyle.setPill(ctx, pill)),
                64, Tiles.FX_SEEK_PILL, Tiles.FX_SEEK_LINE));
        // A picture thumb is picked in SeekThumb's own screen, which stores it only when it loads.
        rows.add(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_seek_thumb),
                ctx.getString(R.string.mobile_settings_seek_thumb_picture_desc),
                () -> SeekThumb.type(ctx) == SeekThumb.PICTURE,
                on -> SeekThumb.setType(ctx, on ? SeekThumb.PICTURE : SeekThumb.DOT)), Tiles.SEEK_PICTURE));
        // The effects rows are added to this same list under the appearance header, with no header
        // of their own.
        looks(ctx, rows);

        // Starts the navigation section: the bar editor row first, then the rows navigation()
        // adds.
        rows.add(SettingsRow.header(ctx.getString(R.string.mobile_settings_navigation)));
        // The bar editor's row is built by BarEditor with this context.
        rows.add(BarEditor.row(ctx));
        // Appends to the same list, so these rows follow the bar editor under the navigation
        // header.
        navigation(ctx, rows);
        // Starts the home section; home() appends the layout, shelf and preview rows after it.
        rows.add(SettingsRow.header(ctx.getString(R.string.header_home)));
        // Appends in place, so the rows land under the home header just added.
        home(ctx, rows);
        // Starts the You page section: the glow choice, then two section editors.
        rows.add(SettingsRow.header(ctx.getString(R.string.mobile_nav_you_page)));
        // Stored as a Boolean: the accent option stores false and the RGB option true. The two
        // tile kinds follow that order.
        rows.add(Tiles.of(SettingsRow.choice(ctx.getString(R.string.mobile_settings_you_glow))
                .option(ctx.getString(R.string.mobile_settings_you_glow_accent), false)
                .option(ctx.getString(R.string.mobile_settings_you_glow_rgb), true)
                .bind(() -> RgbGlow.isRgb(ctx), (Boolean rgb) -> RgbGlow.setRgb(ctx, rgb)),
                72, Tiles.YOU_GLOW_ACCENT, Tiles.YOU_GLOW_RGB));
        // YouSectionEditor builds two rows; the boolean argument is the only thing that differs
        // between them.
        rows.add(YouSectionEditor.row(ctx, true));
        // The second editor row, with false instead of true.
        rows.add(YouSectionEditor.row(ctx, false));
        // Starts the player-buttons section; the page ends after its single preview row.
        rows.add(SettingsRow.header(ctx.getString(R.string.mobile_settings_player_buttons)));
        // The last row of the page, built by ButtonsPreview with this context.
        rows.add(ButtonsPreview.row(ctx));
        // The first page reuses this title for its link here.
        return new Page(ctx.getString(R.string.mobile_settings_customize), rows);
    }

    /**
     * The effects: glass, chips, lighter effects, refresh sound, widget glass, glows, loader, splash, shake, size. The
     * glass, the loader's theme and the splash are taken when a screen or the app starts, so they offer a restart.
     */
    private static void looks(Context ctx, List<SettingsRow> rows) {
        // restart() marks the wrapped row, so a switch change offers to restart the app.
        rows.add(restart(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_liquid_glass),
                ctx.getString(R.string.mobile_settings_liquid_glass_summary), () -> Glass.isLiquid(ctx),
                on -> Glass.setLiquid(ctx, on)), Tiles.FX_GLASS)));
        // An Integer choice between Glass' two chip styles; each option has a description line,
        // and the tile kinds follow the options' order.
        rows.add(Tiles.of(SettingsRow.choice(ctx.getString(R.string.mobile_settings_chip_style))
                .option(ctx.getString(R.string.mobile_settings_chip_style_segment),
                        ctx.getString(R.string.mobile_settings_chip_style_segment_desc), Glass.CHIPS_SEGMENT)
                .option(ctx.getString(R.string.mobile_settings_chip_style_pills),
                        ctx.getString(R.string.mobile_settings_chip_style_pills_desc), Glass.CHIPS_PILLS)
                .bind(() -> Glass.chipStyle(ctx), (Integer style) -> Glass.setChipStyle(ctx, style)),
                64, Tiles.CHIPS_SEGMENT, Tiles.CHIPS_PILLS));
        // A plain switch with no picture and no restart.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_lighter_effects),
                ctx.getString(R.string.mobile_settings_lighter_effects_summary), () -> BatterySaver.isManual(ctx),
                on -> BatterySaver.setManual(ctx, on)));
        rows.add(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_refresh_sound),
                ctx.getString(R.string.mobile_settings_refresh_sound_summary), () -> RefreshFeedback.isSoundOn(ctx),
                on -> RefreshFeedback.setSoundOn(ctx, on)), Tiles.FX_REFRESH));
        // Options come from WIDGET_OPACITIES; each percent is formatted into the label and stored
        // as an Integer.
        SettingsRow.Choice widgets = SettingsRow.choice(ctx.getString(R.string.mobile_settings_widget_glass));
        for (int percent : WIDGET_OPACITIES) {
            widgets.option(ctx.getString(R.string.mobile_settings_widget_glass_value, percent), percent);
        }
        // The getter reads the stored opacity that the sheet compares against the option values.
        rows.add(widgets.bind(() -> WidgetGlass.opacity(ctx),
                (Integer percent) -> WidgetGlass.setOpacity(ctx, percent)));
        // Pictured toggles for three glows, none of which offers a restart.
        rows.add(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_progress_glow),
                ctx.getString(R.string.mobile_settings_progress_glow_summary), () -> GlowProgressBar.enabled(ctx),
                on -> GlowProgressBar.setEnabled(ctx, on)), Tiles.FX_PROGRESS));
        // Bound to SiriGlow's stored flag.
        rows.add(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_search_glow),
                ctx.getString(R.string.mobile_settings_search_glow_summary), () -> SiriGlow.enabled(ctx),
                on -> SiriGlow.setEnabled(ctx, on)), Tiles.SEARCH_GLOW));
        // Bound to GlowEditText's stored flag.
        rows.add(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_typing_glow),
                ctx.getString(R.string.mobile_settings_typing_glow_summary), () -> GlowEditText.enabled(ctx),
                on -> GlowEditText.setEnabled(ctx, on)), Tiles.TYPING_GLOW));

        // Built the same way as the icon picker: one LOADER kind per option for Tiles.ofFirst.
        SettingsRow.Choice loaders = SettingsRow.choice(ctx.getString(R.string.mobile_settings_loader));
        int[] loaderKinds = new int[LOADERS.length];
        for (int i = 0; i < LOADERS.length; i++) {
            // The option's picture comes from Loader.drawable for that id, and the id is what gets
            // stored.
            loaders.option(ctx.getString(LOADER_NAMES[i]), Loader.drawable(LOADERS[i]), LOADERS[i]);
            loaderKinds[i] = Tiles.LOADER;
        }
        // Wrapped by Tiles.ofFirst and then marked for restart.
        rows.add(restart(Tiles.ofFirst(loaders.bind(() -> Loader.current(ctx), (String id) -> Loader.set(ctx, id)),
                72, 4, loaderKinds)));
        // Parallel to the loader picker, reading SPLASHES, SPLASH_ICONS and SPLASH_NAMES at one
        // index.
        SettingsRow.Choice splashes = SettingsRow.choice(ctx.getString(R.string.mobile_settings_splash));
        int[] splashKinds = new int[SPLASHES.length];
        for (int i = 0; i < SPLASHES.length; i++) {
            // Stores the splash style int, pictured by the drawable at the same index.
            splashes.option(ctx.getString(SPLASH_NAMES[i]), SPLASH_ICONS[i], SPLASHES[i]);
            splashKinds[i] = Tiles.SPLASH;
        }
        // A larger tile size than the loader picker; it also offers a restart.
        rows.add(restart(Tiles.ofFirst(splashes.bind(() -> LaunchSplash.style(ctx),
                (Integer style) -> LaunchSplash.setStyle(ctx, style)), 96, 4, splashKinds)));
        // A plain switch with no picture and no restart.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_shake_report),
                ctx.getString(R.string.mobile_settings_shake_report_summary), () -> ShakeReport.isOn(ctx),
                on -> ShakeReport.setOn(ctx, on)));
        // A custom row with no factory of its own, handed to Tiles.slider together with
        // MainUIData's instance for this context.
        rows.add(Tiles.slider(SettingsRow.custom(ctx.getString(R.string.mobile_settings_interface_size), null),
                MainUIData.instance(ctx)));
    }

    /**
     * Beside the bar editor: labels, the pinned top bar, Shorts' tab, the brand name and its label, font and
     * opacity, Home's topics, the tabs' glow and the bar's style. Home builds its bars once, so most offer a restart.
     */
    private static void navigation(Context ctx, List<SettingsRow> rows) {
        // Each wrapped toggle below also gets restart(), so storing it offers to restart the app.
        rows.add(restart(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_nav_labels),
                ctx.getString(R.string.mobile_settings_nav_labels_summary), () -> NavTabs.showLabels(ctx),
                on -> NavTabs.setShowLabels(ctx, on)), Tiles.FX_LABELS)));
        // Bound to NavTabs' pinned top bar flag.
        rows.add(restart(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_top_bar_pinned),
                ctx.getString(R.string.mobile_settings_top_bar_pinned_summary), () -> NavTabs.topBarAlwaysShown(ctx),
                on -> NavTabs.setTopBarAlwaysShown(ctx, on)), Tiles.FX_TOP_BAR)));
        // A plain switch, with no picture, that still offers a restart.
        rows.add(restart(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_shorts_nav),
                ctx.getString(R.string.mobile_settings_shorts_nav_summary), () -> NavTabs.shortsNav(ctx),
                on -> NavTabs.setShortsNav(ctx, on))));
        // Bound to NavTabs' brand name flag.
        rows.add(restart(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_brand_name),
                ctx.getString(R.string.mobile_settings_brand_name_summary), () -> NavTabs.showBrandName(ctx),
                on -> NavTabs.setShowBrandName(ctx, on)), Tiles.BRAND_NAME)));
        // The summary shows the stored label. A tap asks for a new one, offering the app's name as
        // the default; the answer is stored, the page is rebuilt so the summary updates, and a
        // restart is offered.
        rows.add(SettingsRow.action(R.drawable.ic_menu_edit, ctx.getString(R.string.mobile_settings_brand_label),
                () -> NavTabs.brandLabel(ctx), page -> BrandLabel.ask(page.requireActivity(), NavTabs.brandLabel(ctx),
                        ctx.getString(R.string.app_name), label -> {
                            // Stored first, so the rebuild that follows reads the new label.
                            NavTabs.setBrandLabel(ctx, label);
                            // Rebuilds the page before offering the restart, so the row's summary
                            // already shows the new label.
                            page.rebuild();
                            // Offers the restart last, once the new label is stored and shown.
                            page.offerRestart();
                        })));
        // The summary casts ctx to Activity, so this page must be built with an activity context
        // or reading the summary throws ClassCastException. The font dialog then rebuilds the page
        // and offers a restart.
        rows.add(SettingsRow.action(R.drawable.ic_settings_font, ctx.getString(R.string.mobile_settings_brand_font),
                () -> BrandLabel.fontName((Activity) ctx, BRAND), page -> BrandLabel.askFont(page.requireActivity(),
                        BRAND, () -> { page.rebuild(); page.offerRestart(); })));
        // Same shape as the font row, for the brand label's opacity under the same BRAND key.
        rows.add(SettingsRow.action(R.drawable.ic_settings_font, ctx.getString(R.string.mobile_settings_brand_opacity),
                () -> BrandLabel.opacityName((Activity) ctx, BRAND), page -> BrandLabel.askOpacity(
                        page.requireActivity(), BRAND, () -> { page.rebuild(); page.offerRestart(); })));
        // A null summary leaves the row's summary view hidden.
        rows.add(restart(SettingsRow.toggle(ctx.getString(R.string.home_show_chips), null,
                () -> HomeBar.chipsShown(ctx), on -> HomeBar.setChipsShown(ctx, on))));
        // Four options map to NavBloom's modes, and four tile kinds follow the same order.
        rows.add(Tiles.of(SettingsRow.choice(ctx.getString(R.string.mobile_settings_nav_glow))
                .option(ctx.getString(R.string.mobile_settings_nav_glow_white), NavBloom.MODE_WHITE)
                .option(ctx.getString(R.string.mobile_settings_nav_glow_tabs), NavBloom.MODE_TABS)
                .option(ctx.getString(R.string.mobile_settings_nav_glow_accent), NavBloom.MODE_ACCENT)
                .option(ctx.getString(R.string.mobile_settings_off), NavBloom.MODE_OFF)
                .bind(() -> NavBloom.mode(ctx), (Integer mode) -> NavBloom.setMode(ctx, mode)),
                64, Tiles.GLOW_WHITE, Tiles.GLOW_TABS, Tiles.GLOW_ACCENT, Tiles.GLOW_OFF));
        // Picks the bar's style. The getter reads pickedStyle, which the reset row below clears
        // through NavStyle.reset.
        rows.add(restart(SettingsRow.choice(ctx.getString(R.string.mobile_settings_bar_style))
                .option(ctx.getString(R.string.mobile_settings_bar_style_classic), NavStyle.MEETUBE)
                .option(ctx.getString(R.string.mobile_settings_bar_style_glassy), NavStyle.GLASSY)
                .option(ctx.getString(R.string.mobile_settings_bar_style_jelly), NavStyle.JELLY)
                .bind(() -> NavStyle.pickedStyle(ctx), (Integer style) -> NavStyle.setStyle(ctx, style))));
        // Its view is made by barStyle each time the row is bound, so the preview and sliders
        // start from the stored values on every bind.
        rows.add(SettingsRow.custom(ctx.getString(R.string.mobile_settings_bar_style), SettingsPages::barStyle));
        // Uses the overload with a null summary. After the reset, rebuild() replaces the adapter's
        // rows, which rebinds the custom row above, so its sliders show the reset values.
        rows.add(SettingsRow.action(ctx.getString(R.string.mobile_settings_bar_style_reset), null, page -> {
            // Resets the stored bar style settings before the page re-reads them.
            NavStyle.reset(ctx);
            // Rebuilds the rows so the style choice and the sliders read the reset values.
            page.rebuild();
            // Offers a restart once the reset values are stored.
            page.offerRestart();
        }));
    }

    /** The bar's preview over its sliders; each change shows in the preview, and home takes it at a restart. */
    private static View barStyle(ViewGroup parent, SettingsAdapter.Listener listener) {
        // Takes its context from the parent the adapter passes, not from the page builder's
        // context.
        Context ctx = parent.getContext();
        // The column that holds the preview and, under it, six titled sliders.
        LinearLayout column = Tiles.column(ctx);
        // One preview view that every slider below updates when a drag is let go.
        NavStyle.Preview preview = new NavStyle.Preview(ctx);
        // The preview is 120dp tall, converted with the screen density (360px at a density of 3).
        column.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(120 * ctx.getResources().getDisplayMetrics().density)));
        // Each slider takes its range from NavStyle's constants and its start from the value
        // stored now.
        slider(column, preview, listener, R.string.mobile_settings_bar_size, NavStyle.SIZE_MIN, NavStyle.SIZE_MAX,
                NavStyle.size(ctx), value -> NavStyle.setSize(ctx, value), false);
        // Spacing starts at 0.
        slider(column, preview, listener, R.string.mobile_settings_bar_spacing, 0, NavStyle.SPACING_MAX,
                NavStyle.spacing(ctx), value -> NavStyle.setSpacing(ctx, value), false);
        // Transparency starts at 0.
        slider(column, preview, listener, R.string.mobile_settings_bar_transparency, 0, NavStyle.CLEAR_MAX,
                NavStyle.clear(ctx), value -> NavStyle.setClear(ctx, value), false);
        // Blur starts at 0.
        slider(column, preview, listener, R.string.mobile_settings_bar_blur, 0, NavStyle.BLUR_MAX,
                NavStyle.blur(ctx), value -> NavStyle.setBlur(ctx, value), false);
        // The two lens sliders pass lens = true, so letting go shows the lens on the preview
        // instead of a plain sync.
        slider(column, preview, listener, R.string.mobile_settings_bar_lens_size, NavStyle.LENS_SIZE_MIN,
                NavStyle.LENS_SIZE_MAX, NavStyle.lensSize(ctx), value -> NavStyle.setLensSize(ctx, value), true);
        // The last slider, also a lens slider.
        slider(column, preview, listener, R.string.mobile_settings_bar_lens_frost, 0, NavStyle.LENS_FROST_MAX,
                NavStyle.lensFrost(ctx), value -> NavStyle.setLensFrost(ctx, value), true);
        // Returned as the row's view; the adapter puts it inside its frame.
        return column;
    }

    /** A titled slider from min to max under the preview: stored when let go, then the preview syncs. */
    private static void slider(LinearLayout column, NavStyle.Preview preview, SettingsAdapter.Listener listener,
                               int title, int min, int max, int value, IntConsumer store, boolean lens) {
        // The title goes above the bar and also serves as the bar's content description.
        Tiles.heading(column, column.getContext().getString(title));
        // One SeekBar per setting.
        SeekBar bar = new SeekBar(column.getContext());
        // SeekBar counts from 0, so the range is shifted by min: with min 10 and max 50 the bar
        // runs from 0 to 40.
        bar.setMax(max - min);
        // The stored value becomes progress: value 25 with min 10 gives 15. A value outside the
        // range is clamped by SeekBar to 0 or the bar's max.
        bar.setProgress(value - min);
        // Speaks the same title as the heading above the bar.
        bar.setContentDescription(column.getContext().getString(title));
        // Only letting go of a drag is handled; the other callbacks are empty.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Nothing is stored while the thumb moves, so intermediate positions never reach
            // NavStyle.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
            // Starting a drag does nothing.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            // Runs once per drag, when the finger is lifted.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts back to the stored scale: progress 15 with min 10 stores 25.
                store.accept(min + seekBar.getProgress());
                // Redraws the preview after storing, so it reads the new value.
                if (lens) preview.showLens();
                else preview.sync();
                // The listener is the page only when the adapter was given a SettingsPageFragment;
                // otherwise no restart is offered.
                if (listener instanceof SettingsPageFragment) ((SettingsPageFragment) listener).offerRestart();
            }
        });
        // Each bar goes directly under its heading, in call order.
        column.addView(bar);
    }

    /**
     * The feed's layout (cards, rows or a list) and each page's own, Home's Shorts shelf, then the previews that
     * play in Home and the other feeds, their quality and whether a video goes on from its preview.
     */
    private static void home(Context ctx, List<SettingsRow> rows) {
        // Three layouts stored as two booleans. The getter checks isRows first, then isVideoList,
        // otherwise FEED, so if both were true it would show SHELVES. The setter writes both: FEED
        // stores false and false, SHELVES stores rows true, LIST stores video list true.
        rows.add(restart(Tiles.of(SettingsRow.choice(ctx.getString(R.string.mobile_settings_home_layout))
                .option(ctx.getString(R.string.mobile_settings_home_layout_feed),
                        ctx.getString(R.string.mobile_settings_home_layout_feed_desc), Tiles.FEED)
                .option(ctx.getString(R.string.mobile_settings_home_layout_shelves),
                        ctx.getString(R.string.mobile_settings_home_layout_shelves_desc), Tiles.SHELVES)
                .option(ctx.getString(R.string.mobile_settings_home_layout_list),
                        ctx.getString(R.string.mobile_settings_home_layout_list_desc), Tiles.LIST)
                .bind(() -> HomeLayout.isRows(ctx) ? Tiles.SHELVES
                                : HomeLayout.isVideoList(ctx) ? Tiles.LIST : Tiles.FEED, (Integer kind) -> {
                            // Written every time, so picking LIST clears the shelves flag.
                            HomeLayout.setRows(ctx, kind == Tiles.SHELVES);
                            // Written every time, so picking SHELVES clears the list flag.
                            HomeLayout.setVideoList(ctx, kind == Tiles.LIST);
                        }), 96, Tiles.FEED, Tiles.SHELVES, Tiles.LIST)));
        // One choice per entry of LAYOUT_PAGES, titled with that page's name.
        for (int i = 0; i < LAYOUT_PAGES.length; i++) {
            // A per-iteration local, so each row's getter and setter capture their own page.
            String page = LAYOUT_PAGES[i];
            // Three Integer options: follow, cards or list, stored for this page through
            // HomeLayout.
            rows.add(restart(SettingsRow.choice(ctx.getString(R.string.mobile_settings_video_layout,
                            ctx.getString(LAYOUT_PAGE_NAMES[i])))
                    .option(ctx.getString(R.string.mobile_settings_video_layout_follow), HomeLayout.FOLLOW)
                    .option(ctx.getString(R.string.mobile_settings_home_layout_feed), HomeLayout.CARDS)
                    .option(ctx.getString(R.string.mobile_settings_home_layout_list), HomeLayout.LIST)
                    .bind(() -> HomeLayout.videoLayout(ctx, page),
                            (Integer layout) -> HomeLayout.setVideoLayout(ctx, page, layout))));
        }
        // Only usable with the shelves layout; enabledWhen re-reads HomeLayout.isRows each time
        // the row is bound.
        rows.add(restart(Tiles.toggle(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_shorts_shelf),
                ctx.getString(R.string.mobile_settings_shorts_shelf_summary), () -> HomeLayout.isShortsShelf(ctx),
                on -> HomeLayout.setShortsShelf(ctx, on)), Tiles.FX_SHORTS).enabledWhen(() -> HomeLayout.isRows(ctx))));
        // autoplay() gives the same three options to both rows; each binds to its own stored mode.
        rows.add(autoplay(ctx, R.string.mobile_settings_autoplay_home)
                .bind(() -> HomePreview.mode(ctx), (Integer mode) -> HomePreview.setMode(ctx, mode)));
        // The second autoplay row, for the other feeds.
        rows.add(autoplay(ctx, R.string.mobile_settings_autoplay_feeds)
                .bind(() -> HomePreview.feedMode(ctx), (Integer mode) -> HomePreview.setFeedMode(ctx, mode)));
        // Options come from PREVIEW_HEIGHTS, labelled with the downloads' height string and stored
        // as the height in pixels.
        SettingsRow.Choice quality = SettingsRow.choice(ctx.getString(R.string.mobile_settings_preview_quality));
        // One option per height, in the array's order.
        for (int height : PREVIEW_HEIGHTS) {
            // The height is both formatted into the label and stored as the option's value.
            quality.option(ctx.getString(R.string.mobile_settings_download_height, height), height);
        }
        // Bound to HomePreview's stored preview quality.
        rows.add(quality.bind(() -> HomePreview.quality(ctx), (Integer height) -> HomePreview.setQuality(ctx, height)));
        // A plain switch with no restart.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_preview_continue),
                ctx.getString(R.string.mobile_settings_preview_continue_summary), () -> HomePreview.continues(ctx),
                on -> HomePreview.setContinues(ctx, on)));
    }

    /** An autoplay choice: off, on Wi-Fi, always. */
    private static SettingsRow.Choice autoplay(Context ctx, int title) {
        // Returned unbound, so each caller adds its own getter and setter.
        return SettingsRow.choice(ctx.getString(title))
                .option(ctx.getString(R.string.mobile_settings_off), HomePreview.OFF)
                .option(ctx.getString(R.string.mobile_settings_autoplay_wifi), HomePreview.WIFI)
                .option(ctx.getString(R.string.mobile_settings_autoplay_always), HomePreview.ALWAYS);
    }

    /** The row, offering a restart after a change: the screen that reads it reads it only when it starts. */
    private static SettingsRow restart(SettingsRow row) {
        // Sets the flag on the given row and returns that same row, so it can wrap a builder chain
        // inline; the adapter's switch handler and the page's choose() both check it.
        row.restart = true;
        // Returns the row it was given, not a copy.
        return row;
    }

    /**
     * The equalizer and headphone profile, the second caption line's language, the audio track's choice (stable volume,
     * language, Dolby, auto-dubs) and the most-replayed curve, then the mini player's floating, style and size.
     */
    private static Page player(Context ctx) {
        // The audio and caption rows come first with no header, then the mini player section.
        List<SettingsRow> rows = new ArrayList<>();
        // The summary and the tap are both delegated to EqualizerSheet.
        rows.add(SettingsRow.action(R.drawable.ic_player_equalizer, ctx.getString(R.string.mobile_settings_equalizer),
                () -> EqualizerSheet.summary(ctx), EqualizerSheet::show));
        // Shows the chosen headphone profile's name, or the generic summary while the name is
        // empty. The picker gets page::rebuild so the summary updates after a pick.
        rows.add(SettingsRow.action(R.drawable.ic_player_headphones, ctx.getString(R.string.mobile_settings_autoeq),
                () -> HeadphoneEq.name(ctx).isEmpty()
                        ? ctx.getString(R.string.mobile_settings_autoeq_summary) : HeadphoneEq.name(ctx),
                page -> HeadphonePicker.show(page.requireContext(), page::rebuild)));
        // language() gives the off option first, then the named languages; the code is stored
        // through DualCaptions.
        rows.add(language(ctx, R.string.mobile_settings_dual_caption)
                .bind(() -> DualCaptions.language(ctx), (String code) -> DualCaptions.setLanguage(ctx, code)));
        // A plain switch bound to AudioPreferences.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_stable_volume),
                ctx.getString(R.string.mobile_settings_stable_volume_summary),
                () -> AudioPreferences.isStableVolumeEnabled(ctx), on -> AudioPreferences.setStableVolumeEnabled(ctx, on)));
        // Three Integer language modes stored through AudioPreferences.
        rows.add(SettingsRow.choice(ctx.getString(R.string.mobile_settings_audio_language))
                .option(ctx.getString(R.string.mobile_settings_audio_language_original), AudioPreferences.LANGUAGE_ORIGINAL)
                .option(ctx.getString(R.string.mobile_settings_audio_language_app), AudioPreferences.LANGUAGE_APP)
                .option(ctx.getString(R.string.mobile_settings_audio_language_system), AudioPreferences.LANGUAGE_SYSTEM)
                .bind(() -> AudioPreferences.getAudioLanguageMode(ctx),
                        (Integer mode) -> AudioPreferences.setAudioLanguageMode(ctx, mode)));
        // Dimmed, with its taps ignored, while the check passed to enabledWhen reads false; that
        // check takes no context.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_dolby),
                ctx.getString(R.string.mobile_settings_dolby_summary),
                () -> AudioPreferences.isDolbyEnabled(ctx), on -> AudioPreferences.setDolbyEnabled(ctx, on))
                .enabledWhen(AudioPreferences::decodesDolby));
        // A plain switch bound to AudioPreferences.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_auto_dubs),
                ctx.getString(R.string.mobile_settings_auto_dubs_summary),
                () -> AudioPreferences.isAutoDubAllowed(ctx), on -> AudioPreferences.setAutoDubAllowed(ctx, on)));
        // A plain switch bound to MostReplayed.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_most_replayed),
                ctx.getString(R.string.mobile_settings_most_replayed_summary),
                () -> MostReplayed.isOn(ctx), on -> MostReplayed.setOn(ctx, on)));

        // Starts the mini player section.
        rows.add(SettingsRow.header(ctx.getString(R.string.mobile_settings_mini_player)));
        // A plain switch bound to MiniPip.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_auto_pip),
                ctx.getString(R.string.mobile_settings_auto_pip_summary),
                () -> MiniPip.isAutoEnabled(ctx), on -> MiniPip.setAutoEnabled(ctx, on)));
        // Four Integer types, the last one turning the mini player off. The tile kinds follow the
        // same order.
        rows.add(Tiles.of(SettingsRow.choice(ctx.getString(R.string.mobile_settings_mini_type))
                .option(ctx.getString(R.string.mobile_settings_mini_default), MiniSize.DEFAULT)
                .option(ctx.getString(R.string.mobile_settings_mini_minimal), MiniSize.MINIMAL)
                .option(ctx.getString(R.string.mobile_settings_mini_minimal2), MiniSize.MINIMAL2)
                .option(ctx.getString(R.string.mobile_settings_mini_off), MiniSize.DISABLED)
                .bind(() -> MiniSize.type(ctx), (Integer type) -> MiniSize.setType(ctx, type)),
                72, Tiles.MINI_DEFAULT, Tiles.MINI_MINIMAL, Tiles.MINI_MINIMAL2, Tiles.MINI_OFF));
        // The size scales the window; the bars keep their own height.
        SettingsRow.Choice size = SettingsRow.choice(ctx.getString(R.string.mobile_settings_mini_size));
        // One option per entry of MINI_PERCENTS, each percent formatted into the label and stored.
        for (int percent : MINI_PERCENTS) {
            // Stores the percent as an Integer option value.
            size.option(ctx.getString(R.string.mobile_settings_mini_size_value, percent), percent);
        }
        // Usable only while the type is DEFAULT; the check runs each time the row is bound.
        rows.add(size.bind(() -> MiniSize.percent(ctx), (Integer percent) -> MiniSize.setPercent(ctx, percent))
                .enabledWhen(() -> MiniSize.type(ctx) == MiniSize.DEFAULT));
        // The first page reuses this title for its link here.
        return new Page(ctx.getString(R.string.mobile_settings_player_audio), rows);
    }

    /**
     * The folder downloads go to, the quality a download asks for and the subtitles saved with it, then what
     * auto-download fetches, at which quality and on which network.
     */
    private static Page downloads(Context ctx) {
        // Starts the page; the folder row is added only where it is supported.
        List<SettingsRow> rows = new ArrayList<>();
        // Where folders aren't supported, the page starts with the quality choice.
        if (DownloadFolder.isSupported()) {
            // Icon 0 leaves the row without an icon; the summary reads DownloadFolder's label for
            // the current folder.
            rows.add(SettingsRow.action(0, ctx.getString(R.string.mobile_download_folder),
                    () -> DownloadFolder.label(ctx, false), page -> {
                        // The dialog is registered with the page right away, so if the page's view
                        // goes away, onDestroyView closes it with its dismiss listener cleared.
                        android.app.Dialog dialog = DownloadFolder.showKinds(page.requireActivity());
                        // Registers the dialog so the page's view closes it.
                        page.showDialog(dialog);
                        // Set after registration. A normal dismiss rebuilds the page so the folder
                        // row's summary shows the new folder.
                        dialog.setOnDismissListener(done -> page.rebuild());
                    }));
        }
        // ask = true adds "ask every time" first; manual downloads are the only ones that offer
        // it.
        rows.add(quality(ctx, R.string.mobile_settings_download_quality, true)
                .bind(() -> AutoDownload.defaultQuality(ctx), (Integer q) -> AutoDownload.setDefaultQuality(ctx, q)));
        // Uses the same language list as the second caption line.
        rows.add(language(ctx, R.string.mobile_settings_download_subtitles)
                .bind(() -> DownloadSubtitles.language(ctx), (String code) -> DownloadSubtitles.setLanguage(ctx, code)));

        // Starts the auto-download section.
        rows.add(SettingsRow.header(ctx.getString(R.string.mobile_settings_auto_download)));
        // The map's values are shown as the summary, joined with ", ", or the "none" string when
        // the map is empty; the picker receives the map's keys.
        rows.add(SettingsRow.action(0, ctx.getString(R.string.mobile_settings_auto_download_channels), () -> {
            // Read again at every bind, so the summary follows the stored channels.
            Map<String, String> channels = AutoDownload.sources(ctx, AutoDownload.CHANNEL);
            // The empty check picks the "none" string over an empty join.
            return channels.isEmpty() ? ctx.getString(R.string.mobile_settings_auto_download_channels_none)
                    : String.join(", ", channels.values());
        }, page -> AppPages.pickChannels(page, AutoDownload.sources(ctx, AutoDownload.CHANNEL).keySet(),
                picked -> AutoDownload.setSources(ctx, AutoDownload.CHANNEL, picked))));
        // On while the playlist sources hold the watch-later key. The setter edits a copy of the
        // whole playlist map and stores it back.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_auto_download_watch_later),
                ctx.getString(R.string.mobile_settings_auto_download_watch_later_summary),
                () -> AutoDownload.sources(ctx, AutoDownload.PLAYLIST).containsKey(AutoDownload.WATCH_LATER), on -> {
                    // A new LinkedHashMap, so the map AutoDownload returned isn't changed and the
                    // sources keep their order.
                    Map<String, String> playlists = new LinkedHashMap<>(AutoDownload.sources(ctx, AutoDownload.PLAYLIST));
                    // Adds or removes only the watch-later entry, leaving the other playlists as
                    // they are.
                    if (on) {
                        // Stored with the localized watch-later title as its name.
                        playlists.put(AutoDownload.WATCH_LATER, ctx.getString(R.string.mobile_you_watch_later));
                    } else {
                        // Removing a key that is absent leaves the map unchanged, so switching off
                        // twice is harmless.
                        playlists.remove(AutoDownload.WATCH_LATER);
                    }
                    // Writes the whole playlist map back in one call.
                    AutoDownload.setSources(ctx, AutoDownload.PLAYLIST, playlists);
                }));
        // ask = false: auto-download can't ask, so its options start at best.
        rows.add(quality(ctx, R.string.mobile_settings_auto_download_quality, false)
                .bind(() -> AutoDownload.autoQuality(ctx), (Integer q) -> AutoDownload.setAutoQuality(ctx, q)));
        // A null summary hides the summary line.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_wifi_only), null,
                () -> AutoDownload.wifiOnly(ctx), on -> AutoDownload.setWifiOnly(ctx, on)));
        // A second Wi-Fi switch, with a summary, stored separately.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_wifi_only_all),
                ctx.getString(R.string.mobile_settings_wifi_only_all_summary),
                () -> AutoDownload.wifiOnlyAll(ctx), on -> AutoDownload.setWifiOnlyAll(ctx, on)));
        // The first page reuses this title for its link here.
        return new Page(ctx.getString(R.string.header_downloads), rows);
    }

    /** A quality choice: best, each height, audio only, and for a manual download "ask every time". */
    private static SettingsRow.Choice quality(Context ctx, int title, boolean ask) {
        // Options are added in display order: ask (optional), best, each height, audio only.
        SettingsRow.Choice choice = SettingsRow.choice(ctx.getString(title));
        // With ask false and three HEIGHTS the choice has five options; with ask true it has six.
        if (ask) {
            // "Ask" comes first, so manual downloads list it before "best".
            choice.option(ctx.getString(R.string.mobile_settings_download_ask), AutoDownload.ASK);
        }
        // Best comes first when there is no ask option.
        choice.option(ctx.getString(R.string.mobile_settings_download_best), AutoDownload.BEST);
        // One option per AutoDownload.HEIGHTS entry, stored as the height.
        for (int height : AutoDownload.HEIGHTS) {
            // The height is formatted into the label and stored as the option's value.
            choice.option(ctx.getString(R.string.mobile_settings_download_height, height), height);
        }
        // Audio only is the last option; the Choice is returned unbound.
        return choice.option(ctx.getString(R.string.mobile_settings_download_audio), AutoDownload.AUDIO);
    }

    /** A language choice: off, then each of LANGUAGES by its name in the screen's language. */
    private static SettingsRow.Choice language(Context ctx, int title) {
        // The caption and subtitle rows both use this builder.
        SettingsRow.Choice choice = SettingsRow.choice(ctx.getString(title));
        // The first locale of the current configuration, used to name each language.
        Locale shown = ctx.getResources().getConfiguration().getLocales().get(0);
        // Options follow LANGUAGES' order, and each code is stored as is.
        for (String code : LANGUAGES) {
            // An empty code gets the shared "off" label instead of a locale name. Any other code
            // is named in the screen's language: "de" shows as "German" on an English screen.
            choice.option(code.isEmpty() ? ctx.getString(R.string.mobile_settings_off)
                    : Locale.forLanguageTag(code).getDisplayLanguage(shown), code);
        }
        // Returned unbound; the caller binds the getter and setter.
        return choice;
    }

    /** Export to a file, import from one (the app restarts), or share the file. */
    private static Page backup(Context ctx) {
        // Three action rows using the overload that takes a fixed summary string and no icon.
        List<SettingsRow> rows = new ArrayList<>();
        // Export is handed the hosting activity.
        rows.add(SettingsRow.action(ctx.getString(R.string.mobile_settings_transfer_export),
                ctx.getString(R.string.mobile_settings_transfer_export_summary),
                page -> SettingsTransferActivity.export(page.requireActivity())));
        // Import is handed the hosting activity.
        rows.add(SettingsRow.action(ctx.getString(R.string.mobile_settings_transfer_import),
                ctx.getString(R.string.mobile_settings_transfer_import_summary),
                page -> SettingsTransferActivity.importFile(page.requireActivity())));
        // Share is handed the hosting activity.
        rows.add(SettingsRow.action(ctx.getString(R.string.mobile_settings_transfer_share),
                ctx.getString(R.string.mobile_settings_transfer_share_summary),
                page -> SettingsTransferActivity.share(page.requireActivity())));
        // The first page reuses this title for its link here.
        return new Page(ctx.getString(R.string.mobile_settings_backup), rows);
    }

    /** The app's card, the update checks, and the coffee sheet. */
    private static Page about(Context ctx) {
        // The card row, the updates section, then the other section.
        List<SettingsRow> rows = new ArrayList<>();
        // A custom row whose factory ignores the listener; the adapter calls it on every bind, so
        // each bind builds a new card.
        rows.add(SettingsRow.custom(ctx.getString(R.string.app_name), (parent, listener) -> card(parent.getContext())));
        // Starts the updates section.
        rows.add(SettingsRow.header(ctx.getString(R.string.mobile_settings_updates)));
        // The periodic check follows the switch; turned off, a new-version notice already shown goes too.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_update_check),
                ctx.getString(R.string.mobile_settings_update_check_summary),
                () -> new AppUpdateChecker(ctx, null).isUpdateCheckEnabled(), on -> {
                    // A new AppUpdateChecker with a null second argument, created on each read and
                    // each write.
                    new AppUpdateChecker(ctx, null).setUpdateCheckEnabled(on);
                    // Called after the new setting is stored.
                    UpdateNotifyWorker.schedule(ctx);
                    // Only switching off clears anything.
                    if (!on) {
                        // Clears the worker's shown notice.
                        UpdateNotifyWorker.clear(ctx);
                    }
                }).enabledWhen(() -> !AppUpdatePresenter.isInAppUpdatesDisabled()));
        // The summary supplier returns null, so the row has no summary line. A tap starts the
        // update presenter on the page's activity; it shares the enabled check with the switch
        // above.
        rows.add(SettingsRow.action(R.drawable.ic_mobile_update, ctx.getString(R.string.mobile_settings_update_now),
                () -> null, page -> AppUpdatePresenter.instance(page.requireActivity()).start(true))
                .enabledWhen(() -> !AppUpdatePresenter.isInAppUpdatesDisabled()));
        // Starts the other section.
        rows.add(SettingsRow.header(ctx.getString(R.string.mobile_settings_group_other)));
        // Icon 0 leaves the row without an icon; a tap shows the coffee sheet on the page's
        // activity.
        rows.add(SettingsRow.action(0, ctx.getString(R.string.mobile_settings_coffee),
                () -> ctx.getString(R.string.mobile_settings_coffee_summary),
                page -> CoffeeSheet.show(page.requireActivity())));
        // The first page reuses this title for its link here.
        return new Page(ctx.getString(R.string.core_settings_about), rows);
    }

    /**
     * The app's card: its icon floating over an accent card with the name and version. The card
     * tilts with the phone and the icon moves with it (TiltParallax), while the card is on screen.
     */
    private static View card(Context ctx) {
        // dp is the density multiplier that turns the sizes below into pixels.
        float dp = ctx.getResources().getDisplayMetrics().density;
        // A frame holding the card and, drawn over it, the icon.
        FrameLayout frame = new FrameLayout(ctx);
        // The row inset from resources is used for the left and right padding of both the frame
        // and the card.
        int inset = ctx.getResources().getDimensionPixelSize(R.dimen.mobile_settings_row_inset);
        // 28dp above the content and 12dp below it.
        frame.setPadding(inset, Math.round(28 * dp), inset, Math.round(12 * dp));
        // A vertical card holding the name and the version.
        LinearLayout card = new LinearLayout(ctx);
        // The name goes above the version.
        card.setOrientation(LinearLayout.VERTICAL);
        // AccentCard draws the card's background.
        card.setBackground(new AccentCard(ctx));
        // The 52dp top padding keeps the text clear of the icon: the card starts 36dp down, so its
        // text starts 88dp down, 16dp under the 72dp icon.
        card.setPadding(inset, Math.round(52 * dp), inset, Math.round(20 * dp));
        // The app's name in bold, centred.
        TextView name = new TextView(ctx);
        // Set from the app name string resource.
        name.setText(R.string.app_name);
        // Primary on-surface colour, at 22sp.
        name.setTextColor(ContextCompat.getColor(ctx, R.color.mobile_color_on_surface));
        // 22sp, scaled with the user's font size.
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // Uses the app font's bold typeface.
        name.setTypeface(AppFont.bold(ctx));
        // Centred across the card's width.
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        // Added first, so the name sits above the version.
        card.addView(name);
        // The version line, centred under the name.
        TextView version = new TextView(ctx);
        // The version is formatted into a string resource.
        version.setText(ctx.getString(R.string.mobile_settings_version, versionName(ctx)));
        // Uses the secondary text colour.
        version.setTextColor(ContextCompat.getColor(ctx, R.color.mobile_color_on_surface_secondary));
        // Centred across the card's width.
        version.setGravity(Gravity.CENTER_HORIZONTAL);
        // Added second, under the name.
        card.addView(version);
        // Full width and as tall as its contents.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The card starts 36dp below the top of the frame's content, so the 72dp icon overlaps it
        // by 36dp, half the icon's height.
        cardParams.topMargin = Math.round(36 * dp);
        // The card is added first, so it is drawn behind the icon.
        frame.addView(card, cardParams);
        // The icon is added after the card, so FrameLayout draws it on top of the card.
        ImageView icon = new ImageView(ctx);
        // AppIcon.show decides what the view displays.
        AppIcon.show(icon, false);
        // Announced by the app's name.
        icon.setContentDescription(ctx.getString(R.string.app_name));
        // 72dp square, at the top centre of the frame's padded area.
        frame.addView(icon, new FrameLayout.LayoutParams(Math.round(72 * dp), Math.round(72 * dp),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Card and icon are passed together so TiltParallax can move both.
        TiltParallax.attach(card, icon);
        // Returned to the adapter, which puts it inside its frame.
        return frame;
    }

    /**
     * The app's version name, read from the package manager.
     */
    private static String versionName(Context ctx) {
        // Looks up this app's own package info.
        try {
            // Reads versionName from the package info for this app's own package name, with no
            // flags.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package isn't found, an empty string is returned, so the card is still built.
            return "";
        }
    }

    /**
     * A mutable single-row list, the same ArrayList type the other pages build.
     */
    private static List<SettingsRow> listOf(SettingsRow row) {
        // A new list on every call.
        List<SettingsRow> rows = new ArrayList<>();
        // The one row the list holds.
        rows.add(row);
        // Returned for the caller to own.
        return rows;
    }
}
