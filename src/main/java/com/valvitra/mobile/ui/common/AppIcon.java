/*
 * Keeps one launcher activity-alias enabled out of a fixed set of plain icon names and
 * icon-plus-background names, and maps the current choice to launcher mipmaps and in-app marks. A
 * choice goes through alias() to a full alias name, and setAlias writes it as pending in the
 * meetune_app_icon preferences. It takes effect only when restart or applyPending enables that
 * component and disables every other one. current(), mark(), show() and launcherIcon() read the
 * pending alias first and fall back to whichever alias PackageManager reports enabled, so the UI
 * shows the new icon before it is applied.
 */
package com.valvitra.mobile.ui.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.graphics.drawable.IconCompat;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.joytube.JoytubeXmas;

/**
 * Switches between the alternative launcher icons. Every icon (and, for the
 * first {@link #PLAIN} icons, every icon + background combination) is an
 * {@code activity-alias}, so the launcher switches them natively.
 *
 * <p>A selection is stored as pending and only applied by {@link #restart},
 * which enables the chosen alias, reopens the app in a new task and disables
 * the other aliases afterwards. {@link #applyPending} completes the switch
 * if the process dies first.
 */
public final class AppIcon {

    public static final String DEFAULT = "Default";
    public static final String CLASSIC = "Classic";
    public static final String FANTASY = "Fantasy";
    public static final String GLASS_HEART = "GlassHeart";
    public static final String RUBY = "Ruby";
    public static final String PLAY = "Play";
    public static final String PLAY_DARK = "PlayDark";
    public static final String BLAZE = "Blaze";
    public static final String RED_CRT = "RedCrt";
    public static final String CHROME = "Chrome";
    public static final String PIXEL_PLAY = "PixelPlay";
    public static final String STARRY_NIGHT = "StarryNight";
    public static final String VICE_CITY = "ViceCity";

    /**
     * Order matters: index() positions in ICONS select entries of LAUNCHERS and MARKS, and the
     * first PLAIN entries (Default through Blaze) are the ones with background variants, so an
     * icon must sit at the same position in all three arrays.
     */
    private static final String[] ICONS = {DEFAULT, CLASSIC, FANTASY, GLASS_HEART, RUBY, PLAY, PLAY_DARK,
            BLAZE, RED_CRT, CHROME, PIXEL_PLAY, STARRY_NIGHT, VICE_CITY};

    // Launcher icon per entry of ICONS.
    private static final int[] LAUNCHERS = {
            R.mipmap.app_icon,
            R.mipmap.app_icon_classic,
            R.mipmap.app_icon_fantasy,
            R.mipmap.app_icon_glass_heart,
            R.mipmap.app_icon_ruby,
            R.mipmap.app_icon_play,
            R.mipmap.app_icon_play_dark,
            R.mipmap.app_icon_blaze,
            R.mipmap.app_icon_red_crt,
            R.mipmap.app_icon_chrome,
            R.mipmap.app_icon_pixel_play,
            R.mipmap.app_icon_starry_night,
            R.mipmap.app_icon_gta_vi};
    // In-app mark per entry of ICONS.
    private static final int[] MARKS = {
            R.drawable.ic_meetube_mark_default,
            R.drawable.ic_meetube_mark_classic,
            R.drawable.ic_meetube_mark_art,
            R.drawable.ic_meetube_mark_glass_heart,
            R.drawable.ic_meetube_mark_ruby,
            R.drawable.ic_meetube_mark_play,
            R.drawable.ic_meetube_mark_play_dark,
            R.drawable.ic_meetube_mark_blaze,
            R.drawable.ic_meetube_mark_red_crt,
            R.drawable.ic_meetube_mark_chrome,
            R.drawable.ic_meetube_mark_pixel_play,
            R.drawable.ic_meetube_mark_starry_night,
            R.drawable.ic_meetube_mark_gta_vi};

    /**
     * Background variants. {@code ""} is the plain icon; the rest are
     * appended to the icon names to form the combined aliases ({@link #alias}).
     */
    public static final String[] BACKGROUNDS = {"", "White", "Red", "Glass"};
    // The first PLAIN icons of ICONS have background variants; the rest are
    // plain aliases only.
    private static final int PLAIN = 8;
    /**
     * Preference file holding the pending alias and the chosen background; prefs() always opens it
     * through the application context.
     */
    private static final String PREFS = "meetube_app_icon";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_BACKGROUND = "background";

    // Delay before the aliases other than the chosen one are disabled after a restart.
    private static final long DISABLE_DELAY_MS = 1000L;

    /**
     * Every alias name this class enables, disables or scans, in the order enabled() checks them.
     */
    private static final String[] ALIASES;
    private static final String PREFIX = "com.valvitra.mobile.icon.";

    static {
        // 13 plain names plus 3 non-empty backgrounds for each of the 8 PLAIN icons gives 13 + 3 ×
        // 8 = 37 slots.
        ALIASES = new String[ICONS.length + (BACKGROUNDS.length - 1) * PLAIN];
        int slot = 0;
        // Plain names take slots 0 to 12, so enabled() checks every plain alias before any
        // combined one.
        for (String icon : ICONS) ALIASES[slot++] = icon;
        // Combined names follow icon by icon: slot 13 is DefaultWhite, 14 DefaultRed, 15
        // DefaultGlass, 16 ClassicWhite; BACKGROUNDS[0] is skipped because the plain name already
        // covers it.
        for (int i = 0; i < PLAIN; i++)
            for (int b = 1; b < BACKGROUNDS.length; b++)
                ALIASES[slot++] = ICONS[i] + BACKGROUNDS[b];
    }

    private AppIcon() {
    }

    /** The effective choice — the pending (to-be-applied) alias if a change is
     *  scheduled, else whatever is currently enabled launcher-wise. */
    public static String current(Context context) {
        // Strips the background suffix, so a pending or enabled FantasyRed reports Fantasy.
        return base(currentAlias(context));
    }

    private static String currentAlias(Context context) {
        // A pending value wins over PackageManager state, so between set() and restart() every
        // reader already sees the new choice.
        String pending = prefs(context).getString(KEY_PENDING, null);
        return pending != null ? pending : enabled(context);
    }

    /** The chosen background variant: {@code ""} plain, or "White"/"Red"/"Glass". */
    public static String background(Context context) {
        String value = prefs(context).getString(KEY_BACKGROUND, "");
        // Anything stored that is not one of BACKGROUNDS reads back as the plain variant.
        return java.util.Arrays.asList(BACKGROUNDS).contains(value) ? value : "";
    }

    /** Persists the background and schedules the current icon in it. */
    public static void setBackground(Context context, String background) {
        // The background is stored even for icons without variants; alias() then keeps their plain
        // name, so setAlias may do nothing, but a later switch to a PLAIN icon picks the stored
        // background up.
        prefs(context).edit().putString(KEY_BACKGROUND, background).apply();
        setAlias(context, alias(current(context), background));
    }

    /** Whether the current icon has background variants. */
    public static boolean hasBackground(Context context) {
        // index() returns 0 for unknown names, so an unrecognised current value counts as having
        // variants.
        return index(current(context)) < PLAIN;
    }

    /** Launcher icon for the current alias: the base icon's mipmap, or for a
     *  background variant the mipmap named after it with the lower-cased
     *  background appended. */
    public static int launcherIcon(Context context) {
        // Uses the full alias rather than current(), because the background part decides which
        // mipmap is returned.
        String chosen = currentAlias(context);
        // Whatever base() removed is the background: FantasyRed gives base Fantasy and background
        // Red, and a plain alias leaves an empty string.
        String background = chosen.substring(base(chosen).length());
        int plain = launcherIcon(base(chosen));
        if (background.isEmpty()) return plain;
        Context app = context.getApplicationContext();
        // Builds the mipmap name from the plain icon's entry name, e.g. app_icon_fantasy plus _red
        // gives app_icon_fantasy_red; getIdentifier returns 0 when no resource of that name
        // exists.
        return app.getResources().getIdentifier(
                app.getResources().getResourceEntryName(plain) + "_"
                        + background.toLowerCase(java.util.Locale.ROOT), "mipmap", app.getPackageName());
    }

    /** Launcher icon resource of a plain icon. */
    public static int launcherIcon(String option) {
        // Unknown names fall back to index 0, the Default launcher icon.
        return LAUNCHERS[index(option)];
    }

    /** In-app mark resource of the current icon. */
    public static int mark(Context context) {
        return MARKS[index(current(context))];
    }

    /** Notification small icon: the current mark when upstream extras are
     *  shown, otherwise the JoyTube notification icon. */
    public static IconCompat notificationIcon(Context context) {
        if (!context.getResources().getBoolean(R.bool.show_upstream_extras))
            return IconCompat.createWithResource(context, JoytubeXmas.notificationIcon(context));
        Bitmap mark = BitmapFactory.decodeResource(
                context.getApplicationContext().getResources(), mark(context));
        return IconCompat.createWithBitmap(mark);
    }

    /** Points {@code view} at the current mark (mark = true) or its launcher
     *  icon (mark = false). */
    public static void show(ImageView view, boolean mark) {
        int i = index(current(view.getContext()));
        // The mark follows the base icon only, while the launcher image includes the background
        // variant through launcherIcon(Context).
        view.setImageResource(mark ? MARKS[i] : launcherIcon(view.getContext()));
    }

    /**
     * Resolves the chosen icon plus the current {@link #background} variant
     * to its combined activity-alias and stores it as pending; it is applied
     * by {@link #restart} or {@link #applyPending}.
     */
    public static void set(Context context, String choice) {
        // The stored background is reused: choosing Classic with Red stored schedules ClassicRed,
        // while choosing Chrome schedules plain Chrome.
        setAlias(context, alias(choice, background(context)));
    }

    /**
     * Schedules {@code targetAlias}; the pending entry is cleared when it is
     * the alias already enabled.
     */
    private static void setAlias(Context context, String targetAlias) {
        // No-op when the effective alias already matches.
        if (targetAlias.equals(currentAlias(context))) return;
        // Choosing the alias that is already enabled cancels a pending change: null is written,
        // which removes the key, so restart and applyPending find nothing to do.
        String target = targetAlias.equals(enabled(context)) ? null : targetAlias;
        prefs(context).edit().putString(KEY_PENDING, target).apply();
        boolean activity = context instanceof android.app.Activity;
        // launcherIcon reads the pending value just written, so the recents entry shows the new
        // icon before any restart.
        if (activity) syncTask((android.app.Activity) context);
        // The restart prompt is offered only from an activity and only when a real change is
        // pending, not after a cancel.
        if (target != null && activity)
            MobileSnackbar.show(context, context.getString(R.string.mobile_app_icon_pending),
                    context.getString(R.string.mobile_settings_restart), () -> restart((android.app.Activity) context));
    }

    /**
     * Applies the pending icon and reopens the app so it takes effect at once:
     * enables the new alias, starts it in a new task, finishes this one and
     * disables the other aliases after {@link #DISABLE_DELAY_MS}.
     */
    public static void restart(android.app.Activity activity) {
        String pending = prefs(activity).getString(KEY_PENDING, null);
        // Nothing pending means the enabled alias is already the chosen one, so the app is not
        // relaunched.
        if (pending == null) return;
        // The key is kept until the other aliases are disabled, so applyPending completes this
        // switch if the process dies first.
        // The new alias is enabled before the launch intent below names it as the component to
        // start.
        activity.getPackageManager().setComponentEnabledSetting(
                component(activity, pending),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // MULTIPLE_TASK with NEW_TASK starts a fresh task for the new alias instead of bringing an
        // existing one forward, and finishAndRemoveTask then removes the old task.
        activity.startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component(activity, pending))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
        activity.finishAndRemoveTask();
        Context app = activity.getApplicationContext();
        // Until the delay runs, the old alias stays enabled too, and enabled() returns whichever
        // enabled alias comes first in ALIASES.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    disableOthers(app, pending);
                    if (pending.equals(prefs(app).getString(KEY_PENDING, null)))
                        prefs(app).edit().remove(KEY_PENDING).apply();
                }, DISABLE_DELAY_MS);
    }

    /** Applies a pending switch that {@link #restart} never got to. */
    public static void applyPending(Context context) {
        // Same component steps as restart without relaunching: enable the pending alias, then
        // disable every other one immediately.
        String pending = prefs(context).getString(KEY_PENDING, null);
        if (pending == null) return;
        prefs(context).edit().remove(KEY_PENDING).apply();
        context.getPackageManager().setComponentEnabledSetting(component(context, pending),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        disableOthers(context, pending);
    }

    /** Disables every alias but {@code keep}. */
    private static void disableOthers(Context context, String keep) {
        PackageManager pm = context.getPackageManager();
        // Each of the 36 other aliases is set explicitly to disabled, which also moves Default out
        // of its default state.
        for (String other : ALIASES)
            if (!other.equals(keep))
                pm.setComponentEnabledSetting(component(context, other),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    // On API 28+ the task description shows the current launcher icon.
    public static void syncTask(android.app.Activity activity) {
        // The TaskDescription constructor taking an icon resource id exists only from API 28, so
        // older versions keep the default task icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            activity.setTaskDescription(
                    new android.app.ActivityManager.TaskDescription(null, launcherIcon(activity)));
        }
    }

    /** True for every plain icon name. */
    public static boolean exists(String option) {
        return java.util.Arrays.asList(ICONS).contains(option);
    }

    /**
     * Linear lookup in ICONS; an unknown or null name returns 0, so callers fall back to Default.
     */
    private static int index(String option) {
        for (int i = 0; i < ICONS.length; i++)
            if (ICONS[i].equals(option)) return i;
        return 0;
    }

    /** The combined activity-alias for option + background; icons without
     *  background variants keep the plain name. */
    private static String alias(String option, String background) {
        // exists() is needed because index() returns 0 for unknown names, which would pass the
        // PLAIN check; alias("Fantasy", "Glass") gives FantasyGlass, alias("ViceCity", "Red")
        // gives ViceCity, and an unknown name comes back unchanged.
        return index(option) < PLAIN && exists(option) ? option + background : option;
    }

    /** Strips a trailing background suffix to recover the base icon name
     *  (e.g. "FantasyRed" to "Fantasy"); the rest must be a known icon.
     *  Plain names pass through. */
    private static String base(String alias) {
        // Tries White, Red and Glass in turn; the remainder must itself be a plain icon, so names
        // such as GlassHeart or RedCrt pass through whole.
        for (int i = 1; i < BACKGROUNDS.length; i++) {
            String suffix = alias.endsWith(BACKGROUNDS[i])
                    ? alias.substring(0, alias.length() - BACKGROUNDS[i].length()) : null;
            if (suffix != null && exists(suffix)) return suffix;
        }
        return alias;
    }

    /** The first enabled alias; an alias in its default state counts as
     *  enabled only for {@link #DEFAULT}. */
    private static String enabled(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String option : ALIASES) {
            int state = pm.getComponentEnabledSetting(component(context, option));
            // A component never set through setComponentEnabledSetting reports the default state;
            // only Default counts as live then, and any other alias counts only once explicitly
            // enabled.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    ? DEFAULT.equals(option)
                    : state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                return option;
        }
        // No alias matched, e.g. Default was disabled with no other alias enabled; Default is then
        // assumed.
        return DEFAULT;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static ComponentName component(Context context, String option) {
        // Component names are PREFIX plus the alias, e.g. com.valvitra.mobile.icon.ClassicRed, in
        // the calling context's package.
        return new ComponentName(context.getPackageName(), PREFIX + option);
    }
}
