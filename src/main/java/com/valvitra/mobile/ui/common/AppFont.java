/*
 * Stores the user's font choice in its own preferences file and turns it into a theme overlay or,
 * for views built in code, into Typeface objects. A bundled font is a key saved directly. Choosing
 * the custom font launches the nested Picker activity, which copies and validates the file into
 * app storage and only then saves the custom key. applyTo resolves the key with current(); for the
 * custom font it first loads the file and puts it into the system font map by reflection, so the
 * overlay's family names resolve. regular, medium and bold read the resulting attributes back from
 * the active theme.
 */
package com.valvitra.mobile.ui.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * App-wide typeface, applied to the theme as a layered overlay.
 *
 * <p>Bundled fonts each have their own overlay. A <b>custom</b> font the user picks from storage is
 * copied to app storage, loaded at runtime and registered under the {@code meetube-custom} /
 * {@code meetube-custom-black} family names. Needs API 26; when {@link #isSupported} is false the
 * system font stays.</p>
 */
public final class AppFont {
    /**
     * Keys saved under the "font" preference; current() accepts only these values.
     */
    public static final String SYSTEM = "system", GOOGLE_SANS = "google_sans", MINECRAFT = "minecraft",
        VAZIRMATN = "vazirmatn", CUSTOM = "custom";
    /** Family name a custom font is registered under. */
    private static final String FAMILY = "meetube-custom";
    /** Import size cap (30 MB). */
    private static final long MAX_BYTES = 30L << 20;
    private static final String PREFS = "meetube_font", TAG = "AppFont";
    /**
     * Static cache of the loaded custom face. Once it is set, register never reads the file again,
     * so a newly imported font takes effect only in a new process, which is why the Picker offers
     * a restart.
     */
    private static Typeface sCustom;
    private static boolean sRegistered;

    private AppFont() {}

    /** Per-font faces need API 26 ({@code FontRes} in theme / {@code Typeface.Builder}). */
    public static boolean isSupported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

    /** Saved font key. An unknown key, or a custom font that is no longer on disk, falls back to
     *  {@link #SYSTEM}. */
    public static String current(Context c) {
        String k = pref(c).getString("font", SYSTEM);
        if (GOOGLE_SANS.equals(k) || MINECRAFT.equals(k) || VAZIRMATN.equals(k)) return k;
        // The custom key counts only while the copied file exists; if it is gone the app falls
        // back to the system font.
        if (CUSTOM.equals(k) && file(c).exists()) return k;
        return SYSTEM;
    }

    /**
     * Selects a font by its key. Bundled fonts and {@link #SYSTEM} are saved directly; {@link #CUSTOM}
     * opens a document picker, which imports the file and then selects {@code CUSTOM} itself.
     */
    public static void set(Context c, String key) {
        if (CUSTOM.equals(key)) {
            // NEW_TASK is needed because c may be an application or other non-Activity context.
            c.startActivity(new Intent(c, Picker.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("font", key).apply();
    }

    /** Display name of the imported custom font, or null if none. */
    public static String customName(Context c) {
        return file(c).exists() ? pref(c).getString("custom_name", null) : null;
    }

    private static File file(Context c) { return new File(c.getApplicationContext().getFilesDir(), "custom_font"); }

    /** Loads the imported font from app storage, or null if it can't be read/parsed. */
    static Typeface load(File f) {
        // API 26 and above use Typeface.Builder; below that createFromFile is used and a
        // RuntimeException from it becomes null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return new Typeface.Builder(f).build();
        try { return Typeface.createFromFile(f); } catch (RuntimeException e) { return null; }
    }

    /** Registers the saved custom font under {@link #FAMILY} (and a bold variant), cached after first use. */
    private static boolean register(Context c) {
        // After a successful load the earlier result is returned at once. A failed load leaves
        // sCustom null, so the next call tries again.
        if (sCustom != null) return sRegistered;
        sCustom = load(file(c));
        if (sCustom == null) return false;
        try {
            // Reaches the private static family map in Typeface. If any step throws, the failure
            // is logged, sRegistered stays false, and applyTo applies no font overlay.
            Field f = Typeface.class.getDeclaredField("sSystemFontMap");
            f.setAccessible(true);
            @SuppressWarnings("unchecked") Map<String, Typeface> map = (Map<String, Typeface>) f.get(null);
            map.put(FAMILY, sCustom);
            // The "-black" family is a bold face synthesised from the same file, not a separate
            // weight.
            map.put(FAMILY + "-black", Typeface.create(sCustom, Typeface.BOLD));
            sRegistered = true;
        } catch (Exception e) { Log.w(TAG, "custom font not registered", e); }
        return sRegistered;
    }

    /** Layers the saved font over the base theme; {@code SYSTEM} applies nothing. */
    public static void applyTo(Context c, Resources.Theme theme) {
        if (!isSupported()) return;
        String k = current(c);
        int style = 0;
        if (GOOGLE_SANS.equals(k)) style = R.style.ThemeOverlay_MeeTube_Font_GoogleSans;
        else if (MINECRAFT.equals(k)) style = R.style.ThemeOverlay_MeeTube_Font_Minecraft;
        else if (VAZIRMATN.equals(k)) style = R.style.ThemeOverlay_MeeTube_Font_Vazirmatn;
        else if (CUSTOM.equals(k) && register(c)) style = R.style.ThemeOverlay_MeeTube_Font_Custom;
        // Applied with force = true so the font attributes replace those already in the theme.
        if (style != 0) theme.applyStyle(style, true);
    }

    private static SharedPreferences pref(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Transient host for the document picker. Copies the picked file to app storage, records its name
     * and the selection, then offers to restart the app so the new font takes effect.
     */
    public static final class Picker extends LocalizedPickerActivity {
        private static final int REQUEST_FONT = 1;

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            // A restored instance does not launch the picker again; the pending result still comes
            // back through onActivityResult.
            if (b != null) return;
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            // When no app can handle the picker intent, the activity just closes and the font
            // choice is unchanged.
            try { startActivityForResult(pick, REQUEST_FONT); } catch (ActivityNotFoundException e) { finish(); }
        }

        @Override protected void onActivityResult(int req, int res, Intent data) {
            super.onActivityResult(req, res, data);
            // A cancelled pick or an empty result leaves uri null, and the activity only finishes.
            Uri uri = (res == RESULT_OK && data != null) ? data.getData() : null;
            if (uri != null) {
                if (copy(uri)) {
                    // The custom key and display name are saved only after the file has been
                    // copied and validated.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString("font", CUSTOM).putString("custom_name", name(uri)).apply();
                    // The restart callback may run after this activity has finished, so it holds
                    // the application context instead.
                    Context appCtx = getApplicationContext();
                    MobileSnackbar.show(this, getString(R.string.mobile_settings_restart_needed),
                        getString(R.string.mobile_settings_restart), () -> Utils.restartTheApp(appCtx));
                } else {
                    MobileSnackbar.show(this, R.string.mobile_settings_font_file_failed);
                }
            }
            finish();
        }

        /** Validates by actually loading the font before committing, so a non-font is never persisted. */
        private boolean copy(Uri src) {
            // Data goes to a temporary file first so the current custom font is replaced only
            // after the new one has loaded.
            File tmp = new File(getFilesDir(), "custom_font.tmp");
            long total;
            try (InputStream in = getContentResolver().openInputStream(src); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                total = 0; int n;
                // A null stream skips the loop and leaves total at 0, which fails the check below.
                while (in != null && (n = in.read(buf)) > 0) {
                    // Stops as soon as the running total passes 30 MB; e.g. a 31 MB file leaves
                    // total above MAX_BYTES, so the import is rejected.
                    if ((total += n) > MAX_BYTES) break;
                    out.write(buf, 0, n);
                }
            } catch (Exception e) { total = -1; }
            // The checks run in order (size, then a real load, then the rename), so the existing
            // custom_font is overwritten only by a file that parsed as a font.
            boolean ok = total > 0 && total <= MAX_BYTES && load(tmp) != null && tmp.renameTo(file(this));
            // Removes the temp file when any check or the rename failed; after a successful rename
            // the temp path is already gone.
            tmp.delete();
            return ok;
        }

        private String name(Uri uri) {
            try (Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // Only the last extension is stripped, e.g. "MyFont.v2.ttf" becomes "MyFont.v2".
                if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0).replaceFirst("\\.[^.]+$", "");
            } catch (Exception ignored) {}
            return null;
        }
    }

    /** Regular-weight body face following the app font. */
    public static Typeface regular(Context c) { return resolve(c, R.attr.appFontRegular, "sans-serif"); }
    /** Medium-weight face following the app font. */
    public static Typeface medium(Context c) { return resolve(c, R.attr.appFontMedium, "sans-serif-medium"); }
    /** Bold face synthesised from the regular one. */
    public static Typeface bold(Context c) { return Typeface.create(regular(c), Typeface.BOLD); }

    /**
     * Reads the current face from the active theme so code-built views follow Settings, falling back
     * to the given system family.
     */
    private static Typeface resolve(Context c, int attr, String fallbackFamily) {
        TypedValue out = new TypedValue();
        // Below API 26, or when the theme does not define the attribute, the plain system family
        // is used.
        if (!isSupported() || !c.getTheme().resolveAttribute(attr, out, true))
            return Typeface.create(fallbackFamily, Typeface.NORMAL);
        // A non-zero resourceId means the attribute points at a font resource; otherwise it may
        // hold a family name as a string.
        if (out.resourceId != 0) {
            try {
                Typeface font = ResourcesCompat.getFont(c, out.resourceId);
                if (font != null) return font;
            } catch (Resources.NotFoundException ignored) {
                // Fall through to the fallback family below.
            }
        } else if (out.string != null) {
            // Typeface.create looks the name up among the system families, which is where
            // register() placed the custom font.
            return Typeface.create(String.valueOf(out.string), Typeface.NORMAL);
        }
        return Typeface.create(fallbackFamily, Typeface.NORMAL);
    }
}
