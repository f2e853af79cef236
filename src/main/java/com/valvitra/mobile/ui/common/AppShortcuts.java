/*
 * Builds launcher shortcuts that all open the same splash activity with a custom action and a
 * target extra naming the destination, and offers that intent as a PendingIntent for other
 * callers. When the activity receives such an intent, fromIntent parks the target in a static
 * field and take() hands it out once. Icons for Shorts, Search and Subscriptions are rendered at
 * runtime as tinted glyphs, while MeeTune uses a packaged icon.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Home-screen app shortcuts ({@link ShortcutManagerCompat}): the dynamic
 * Shorts / Search / Subscriptions / MeeTune entries with glyphs drawn in red
 * on white, the pinned {@link #pinMeeTune} tile, and the intent plumbing that
 * parks a tapped shortcut's target until it is taken.
 *
 * <p>Publishing runs off the main thread.
 */
public final class AppShortcuts {

    public static final String SHORTS = "shorts";
    public static final String SEARCH = "search";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String MEETUNE = "meetune";
    public static final String MEETUNE_RESUME = "meetune_resume";
    public static final String VOICE = "voice";
    public static final String HOME = "home";
    private static final int RED = 0xFFFF2D55;

    private static final String ACTION = "io.yash.meetube.action.SHORTCUT";
    private static final String EXTRA_TARGET = "target";
    private static final String SPLASH = "com.dortevo.smartyoutubetv2.tv.ui.main.SplashActivity";

    /** Parked until it is taken ({@link #take}). */
    private static String sPending;

    private AppShortcuts() {
    }

    /** Publishes the dynamic shortcuts on a background thread. */
    public static void publish(Context context) {
        Context app = context.getApplicationContext();
        // A single-thread executor is created per call and shut down once its task ends; the
        // bitmap rendering in glyph() also runs on that thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // setDynamicShortcuts replaces the whole dynamic set, so these four entries are
                // the complete list, ordered by ranks 0 to 3.
                ShortcutManagerCompat.setDynamicShortcuts(app, Arrays.asList(
                        build(app, SHORTS, R.string.header_shorts, glyph(app, R.drawable.ic_nav_shorts_fill), 0),
                        build(app, SEARCH, R.string.title_search, glyph(app, R.drawable.ic_mobile_search), 1),
                        build(app, SUBSCRIPTIONS, R.string.header_subscriptions, glyph(app, R.drawable.ic_nav_subscriptions_fill), 2),
                        meetune(app)));
            } catch (RuntimeException ignored) {
                // Publishing shortcuts is best-effort.
            }
        });
        executor.shutdown();
    }

    /** Asks the launcher to pin a MeeTune shortcut, if supported. */
    public static boolean pinMeeTune(Activity activity) {
        // Returns false without asking when the launcher cannot pin; the null callback means no
        // result is reported after the user confirms.
        return ShortcutManagerCompat.isRequestPinShortcutSupported(activity)
                && ShortcutManagerCompat.requestPinShortcut(activity, meetune(activity), null);
    }

    /** Parks the target of a shortcut intent. */
    public static void fromIntent(Intent intent) {
        // Intents with another action leave any parked target untouched; a shortcut intent without
        // the extra overwrites it with null.
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        sPending = intent.getStringExtra(EXTRA_TARGET);
    }

    /**
     * Read-and-clear, so a target parked by one intent is acted on once; there is no locking
     * around sPending.
     */
    public static String take() {
        String pending = sPending;
        sPending = null;
        return pending;
    }

    private static ShortcutInfoCompat meetune(Context context) {
        // From API 26 a mipmap resource serves as the MeeTune icon, below it a drawable.
        int res = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? R.mipmap.ic_meetune_shortcut : R.drawable.ic_meetune;
        return build(context, MEETUNE, R.string.meetune_name,
                IconCompat.createWithResource(context, res), 3);
    }

    private static Intent intent(Context context, String target) {
        // CLEAR_TOP closes activities above an existing SplashActivity in the task rather than
        // stacking another instance on top.
        return new Intent(ACTION)
                .setClassName(context, SPLASH)
                .putExtra(EXTRA_TARGET, target)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** PendingIntent that opens {@code target} in a new task. */
    public static PendingIntent open(Context context, String target) {
        Intent launch = intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The target's hashCode is the request code, so each target gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras instead of keeping old ones.
        return PendingIntent.getActivity(context, target.hashCode(), launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static ShortcutInfoCompat build(Context context, String id, int label, IconCompat icon, int rank) {
        Intent intent = intent(context, id);
        return new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(context.getString(label))
                .setIcon(icon)
                .setIntent(intent)
                .setRank(rank)
                .build();
    }

    private static final int ICON_DP = 108;
    private static final int GLYPH_DP = 34; // inset of the glyph on the ICON_DP canvas

    /** Red glyph on a white square, adaptive on API 26+. */
    private static IconCompat glyph(Context context, int res) {
        // 108 dp is the full adaptive icon canvas; at density 2.625 the bitmap is round(283.5) =
        // 284 px square.
        int size = Math.round(ICON_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        // mutate() gives this drawable its own state so setTint does not tint other users of the
        // same resource.
        Drawable vector = ContextCompat.getDrawable(context, res).mutate();
        vector.setTint(RED);
        // Integer arithmetic keeps the inset proportional: 284 × 34 / 108 = 89 px, leaving a glyph
        // about 106 px (40 dp) wide in the centre.
        int inset = size * GLYPH_DP / ICON_DP;
        vector.setBounds(inset, inset, size - inset, size - inset);
        vector.draw(canvas);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? IconCompat.createWithAdaptiveBitmap(bitmap)
                : IconCompat.createWithBitmap(bitmap);
    }
}
