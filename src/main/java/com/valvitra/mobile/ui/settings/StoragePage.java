/*
 * Builds the storage settings page: a custom card showing device used and free space with an
 * animated bar, then the app's own usage split into APK, cache, downloads, other data and cached
 * songs, then a cache-clear button, followed by rows for deleting usage statistics. Disk sizes are
 * walked recursively on background threads through measure and clearable, and every result is
 * posted back to the card's view before any text or animation changes. Clearing runs clear on a
 * worker thread, measures the cache before and after to report what was freed, then reruns the
 * same fill path so the breakdown and the button state refresh together.
 */
package com.valvitra.mobile.ui.settings;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.downloads.DownloadRegistry;
import com.valvitra.mobile.player.Media3PlayerCache;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.GlassDrawable;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.NavLens;
import com.valvitra.mobile.ui.common.UsageStats;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Used space on the device plus the clearable cache. */
final class StoragePage {

    private StoragePage() {}

    /**
     * Rows appear in list order: the storage card first, then the statistics header, the delete
     * action and the privacy note. The card is built from the rendering page's context when the
     * row is shown, not from the context passed here.
     */
    static SettingsPages.Page page(Context context) {
        String title = context.getString(R.string.mobile_settings_storage);
        List<SettingsRow> rows = new ArrayList<>();
        rows.add(SettingsRow.custom(title, (page, body) -> card(page.getContext())));
        rows.add(SettingsRow.header(context.getString(R.string.mobile_stats_storage_header)));
        // The summary is a supplier, so the retention days are read from UsageStats each time it
        // is shown; the same count picks the plural form and fills in the number.
        rows.add(SettingsRow.action(R.drawable.ic_settings_storage,
                context.getString(R.string.mobile_stats_delete), () ->
                context.getResources().getQuantityString(R.plurals.mobile_stats_delete_summary,
                        UsageStats.daysKept(), UsageStats.daysKept()), page ->
                AppPages.confirm(page, R.string.mobile_stats_delete_confirm,
                        R.string.mobile_stats_delete_body, R.string.mobile_settings_clear, () -> {
                    // Runs only after the user confirms: the stats are wiped, a snackbar reports
                    // it, and the page is rebuilt so its rows are recreated.
                    UsageStats.clear();
                    MobileSnackbar.show(context, R.string.mobile_settings_cleared);
                    page.rebuild();
                })));
        rows.add(SettingsRow.note(context.getString(R.string.mobile_stats_private)));
        return new SettingsPages.Page(title, rows);
    }

    /**
     * Threshold compared against clearable in fill: any smaller figure counts as nothing to clear,
     * so the button is dimmed, disabled and relabelled.
     */
    private static final long EMPTY_BYTES = 524_288L;

    /** Sizes an animated fill will chase, in bytes: {apk, cache, downloads, data-other}. */
    private static long[] measure(Context ctx) {
        // The installed APK is a single file, so File.length gives its size directly.
        long apk = new File(ctx.getApplicationInfo().sourceDir).length();
        // Both caches are summed; size treats a null directory, such as a missing external cache,
        // as 0.
        long cache = size(ctx.getCacheDir()) + size(ctx.getExternalCacheDir());
        long downloads = size(DownloadRegistry.dir(ctx));
        // Everything else under the data directory: the internal cache and the downloads are
        // subtracted so they are not counted twice, and max(0, …) stops the figure going negative
        // when the subtractions exceed the total. Example: 500 MB of data, 120 MB of cache and 300
        // MB of downloads gives 80 MB.
        long dataOther = Math.max(0, size(new File(ctx.getApplicationInfo().dataDir))
                - size(ctx.getCacheDir()) - downloads);
        // Index order is relied on elsewhere: card's four breakdown labels follow it, and the
        // clear handler reads index 1 as the cache total.
        return new long[]{apk, cache, downloads, dataOther};
    }
    /** What "Clear" would actually free: the app's cache minus the partial downloads and
     *  minus the diagnostics folder, both of which are kept. */
    private static long clearable(Context ctx) {
        // Partial downloads and the diagnostics folder are subtracted because clear skips both.
        // Example: 200 MB internal plus 10 MB external cache, minus 50 MB of partials and 5 MB of
        // diagnostics, gives 155 MB.
        long partials = size(DownloadRegistry.partsDir(ctx));
        return size(ctx.getCacheDir()) + size(ctx.getExternalCacheDir()) - partials
                - size(new File(ctx.getCacheDir(), "diagnostics"));
    }
    /**
     * Recursive byte count: a null argument counts 0, an empty directory counts 0, and anything
     * listFiles cannot list (a plain file or an unreadable directory) contributes its own length.
     */
    private static long size(File dir) {
        if (dir == null) return 0;
        File[] children = dir.listFiles();
        if (children == null) return dir.length();
        long n = 0; for (File c : children) n += size(c);
        return n;
    }

    /**
     * Does file I/O and calls Glide.clearDiskCache, which must run off the main thread; the card
     * calls it from a worker thread. The player cache and Glide's disk cache are cleared through
     * their own APIs first, then the remaining top-level cache entries are deleted.
     */
    private static void clear(Context ctx) {
        Media3PlayerCache.clear(ctx);
        Glide.get(ctx).clearDiskCache();
        File player = Media3PlayerCache.dir(ctx);
        File parts = DownloadRegistry.partsDir(ctx);
        File[] children = ctx.getCacheDir().listFiles();
        if (children != null) for (File c : children) {
            // File.equals compares paths, so the player directory and the in-progress partial
            // downloads are matched against the paths those classes report and left in place.
            if (c.equals(player) || c.equals(parts)) continue;
            // Glide's default disk cache folder is skipped by name because clearDiskCache above
            // has already emptied it.
            if (c.getName().equals("image_manager_disk_cache")) continue;
            if (c.getName().equals("diagnostics")) continue;
            delete(c);
        }
        // The external cache is removed as a whole, including the directory itself; delete ignores
        // a null.
        delete(ctx.getExternalCacheDir());
    }
    /**
     * Depth-first: children go before the parent because File.delete fails on a non-empty
     * directory. Individual failures are ignored and the walk continues.
     */
    private static void delete(File f) {
        if (f == null) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** A used-of-total bar that fills, then the breakdown below it counts upward. Disk numbers
     *  come from the local filesystem, so none of this waits on the network. */
    private static View card(Context context) {
        // Built top to bottom: heading, bar, used/free line, divider, app breakdown, clear button,
        // note. The value TextViews kept in locals are the ones fill later overwrites.
        LinearLayout col = Tiles.column(context);
        Tiles.heading(col, context.getString(R.string.mobile_settings_storage_device));

        int accent = ContextCompat.getColor(context, R.color.mobile_color_primary);
        // Device figures come from StatFs on the data partition, read synchronously on the calling
        // thread; available bytes are what the app can use, so used is total minus free.
        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        long total = fs.getTotalBytes();
        long free = fs.getAvailableBytes();
        // A zero total gives an empty bar instead of dividing by zero. Example: 128 GB total with
        // 32 GB free gives 0.75.
        float usedFraction = total > 0 ? (float) (total - free) / total : 0f;

        GlowBar bar = new GlowBar(context, usedFraction);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 26));
        barLp.topMargin = dp(context, 4);
        col.addView(bar, barLp);

        // The left label carries the used-of-total text, and the right value column is reused for
        // free space, replacing its placeholder.
        TextView[] usedLine = line(col, context.getString(R.string.mobile_settings_storage_used,
                size(context, total - free), size(context, total)), 8);
        TextView used = usedLine[0];
        used.setTypeface(AppFont.bold(used.getContext()));
        TextView freeText = usedLine[1];
        freeText.setText(context.getString(R.string.mobile_settings_storage_free,
                size(context, free)));

        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.mobile_color_divider));
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divLp.topMargin = dp(context, 16);
        divLp.bottomMargin = dp(context, 16);
        col.addView(divider, divLp);

        TextView appHead = Tiles.heading(col,
                context.getString(R.string.mobile_settings_storage_app));
        appHead.setTextColor(accent);
        int[] appLabels = {R.string.mobile_settings_storage_app_size,
                R.string.mobile_settings_storage_cache,
                R.string.header_downloads,
                R.string.mobile_settings_storage_data};
        TextView[] appValues = new TextView[appLabels.length];
        TextView songs = null;
        for (int i = 0; i < appLabels.length; i++) {
            // Only the first breakdown row gets extra top spacing. The songs row is inserted right
            // after the cache row, so on screen it sits between cache and downloads while
            // appValues keeps the four measure entries in index order.
            appValues[i] = line(col, context.getString(appLabels[i]), i == 0 ? 12 : 8)[1];
            if (i == 1) songs = line(col, context.getString(R.string.meetune_storage_songs), 8)[1];
        }
        // Copied into an effectively final local so the lambdas below can capture it.
        TextView songsText = songs;

        TextView clear = new TextView(context);
        clear.setText(R.string.mobile_settings_storage_clear);
        int iconTextColor = ContextCompat.getColor(context, R.color.mobile_color_on_surface);
        clear.setTextColor(iconTextColor);
        clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        clear.setTypeface(AppFont.medium(clear.getContext()));
        clear.setGravity(Gravity.CENTER);
        clear.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_menu_delete, 0, 0, 0);
        clear.setCompoundDrawableTintList(ColorStateList.valueOf(iconTextColor));
        clear.setCompoundDrawablePadding(dp(context, 8));
        clear.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        GlassDrawable.applyPage(clear, null, 0);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = dp(context, 20);
        col.addView(clear, btnLp);

        TextView note = new TextView(context);
        note.setText(R.string.mobile_settings_storage_clear_note);
        note.setTextColor(ContextCompat.getColor(context,
                R.color.mobile_color_on_surface_secondary));
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(context, 8), 0, 0);
        col.addView(note);

        // One refresh routine serves both the first measurement and the refresh after a clear.
        Runnable update = () -> fill(context, col, appHead, appValues, songsText, clear, note);
        clear.setOnClickListener(v -> {
            // Disabled at once so repeated taps cannot start overlapping clears; fill enables it
            // again depending on what is left.
            clear.setEnabled(false);
            Context app = context.getApplicationContext();
            new Thread(() -> {
                // Index 1 of measure is the cache total; the difference before and after is the
                // freed amount, clamped at 0 in case the cache grew meanwhile. Example: 210 MB
                // before and 60 MB after reports 150 MB.
                long before = measure(app)[1];
                clear(app);
                long freed = Math.max(0, before - measure(app)[1]);
                // The toast and the view updates must run on the main thread, so they are posted
                // to the card.
                col.post(() -> {
                    Toast.makeText(context, context.getString(
                            R.string.mobile_settings_storage_cleared, size(context, freed)),
                            Toast.LENGTH_SHORT).show();
                    update.run();
                });
            }, "StorageClear").start();
        });

        // Starts the first measurement immediately; the values show the placeholder until it
        // returns.
        update.run();
        return col;
    }

    /** Measures off the UI thread, then counts up the total and the breakdown with the
     *  same easing, so the number in the heading and the values beneath it move as one. */
    private static void fill(Context context, View host, TextView appHead, TextView[] values,
                             TextView songsText, TextView clear, TextView note) {
        // Each call starts its own thread; every result is posted to host so all view changes
        // happen on the main thread.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            long[] sizes = measure(app);
            // Read as {bytes, count}: index 0 is formatted as a size, index 1 chooses the plural
            // form and supplies the count.
            long[] songs = Media3PlayerCache.songs(app);
            boolean empty = clearable(app) < EMPTY_BYTES;
            host.post(() -> {
                // With next to nothing left to clear, the button is dimmed and disabled.
                clear.setEnabled(!empty);
                clear.setAlpha(empty ? 0.5f : 1f);
                clear.setText(empty ? R.string.mobile_settings_storage_clear_empty
                        : R.string.mobile_settings_storage_clear);
                note.setText(empty ? R.string.mobile_settings_storage_clear_empty_note
                        : R.string.mobile_settings_storage_clear_note);
                // The heading total is the sum of the four measure entries; the songs figure is
                // not added to it.
                long totalApp = 0;
                for (long s : sizes) totalApp += s;
                appHead.setVisibility(View.VISIBLE);
                // One animator drives every number with the same fraction k, so each frame shows k
                // times each final size. Example: at k = 0.5 a 300 MB downloads value reads 150
                // MB.
                ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
                anim.setDuration(1100L);
                anim.setInterpolator(new DecelerateInterpolator(2.2f));
                // Effectively final copy so the listener can capture it.
                long totalCap = totalApp;
                anim.addUpdateListener(a -> {
                    float k = (float) a.getAnimatedValue();
                    for (int i = 0; i < sizes.length; i++)
                        values[i].setText(size(context, (long) (sizes[i] * k)));
                    appHead.setText(context.getString(R.string.mobile_settings_storage_total,
                            size(context, (long) (totalCap * k))));
                    // Rounded to the nearest whole song as k rises; at k = 1 it equals songs[1]
                    // exactly.
                    int count = Math.round(songs[1] * k);
                    songsText.setText(context.getResources().getQuantityString(
                            R.plurals.meetune_storage_songs_value, count,
                            size(context, (long) (songs[0] * k)), count));
                });
                anim.start();
            });
        }, "StorageSize").start();
    }

    /** Returns {label, value}: the label is the left column, the value animates in on the
     *  right once the disk has been measured. */
    private static TextView[] line(LinearLayout col, CharSequence text, int topDp) {
        // The label gets all leftover width through weight 1 in a zero-width slot, which pushes
        // the value to the right edge; the value starts as an ellipsis until it is filled in.
        Context c = col.getContext();
        LinearLayout row = new LinearLayout(c);
        TextView label = new TextView(c);
        label.setText(text);
        label.setTextColor(ContextCompat.getColor(c, R.color.mobile_color_on_surface_secondary));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        TextView value = new TextView(c);
        value.setText("…");
        value.setTextColor(ContextCompat.getColor(c, R.color.mobile_color_on_surface));
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(value);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, topDp);
        col.addView(row, lp);
        return new TextView[]{label, value};
    }

    /**
     * Formatter.formatShortFileSize gives a short, locale-aware size string with few significant
     * digits.
     */
    private static String size(Context c, long bytes) {
        return Formatter.formatShortFileSize(c, bytes);
    }

    /**
     * Converts dp to pixels with the display density, rounded. Example: 26 dp at density 2.75 is
     * 71.5, rounded to 72 px.
     */
    private static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Used-space bar: a glassy track with a glowing accent fill growing from the left. */
    private static final class GlowBar extends View {
        /**
         * Drawn thickness of the bar in dp; the card makes the view 26 dp tall, which leaves room
         * for the glow above and below.
         */
        private static final float BAR_H = 8f;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float dp;
        private final int accent, rail;
        private final boolean glow;
        private final float target;
        /**
         * Current drawn fraction, driven by the attach animation; it starts at 0, so only the
         * track is drawn before the animation runs.
         */
        private float shown;

        GlowBar(Context c, float fraction) {
            super(c);
            dp = c.getResources().getDisplayMetrics().density;
            accent = ContextCompat.getColor(c, R.color.meetube_accent);
            rail = ContextCompat.getColor(c, R.color.meetube_switch_off);
            // Low-end devices skip the glow.
            boolean lowEnd = NavLens.lowEnd(c);
            glow = !lowEnd;
            // Clamped to 0..1 so an out-of-range fraction cannot overfill the track.
            target = Math.max(0f, Math.min(1f, fraction));
            if (!lowEnd && Build.VERSION.SDK_INT < 28)
                setLayerType(LAYER_TYPE_SOFTWARE, null); // shadow layers need software rendering before API 28
        }

        /**
         * The grow animation starts on every attach, so a re-attached bar replays from empty up to
         * target.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Grow from nothing, easing out.
            ValueAnimator a = ValueAnimator.ofFloat(0f, target);
            a.setDuration(900L);
            a.setInterpolator(new DecelerateInterpolator(2f));
            a.addUpdateListener(v -> {
                shown = (float) v.getAnimatedValue();
                invalidate();
            });
            a.start();
        }

        @Override protected void onDraw(Canvas canvas) {
            float barH = BAR_H * dp;
            float radius = barH / 2f;
            float inset = 6f * dp;
            // The 6 dp inset on both ends matches the 6 dp shadow radius, so the glow is not cut
            // off at the view's edges.
            float left = inset, right = getWidth() - inset;
            float top = (getHeight() - barH) / 2f, bottom = top + barH;

            // Track: a milky glass groove — flat translucent ink plus a single hairline.
            p.setShader(null);
            p.clearShadowLayer();
            p.setStyle(Paint.Style.FILL);
            p.setColor(rail);
            rect.set(left, top, right, bottom);
            canvas.drawRoundRect(rect, radius, radius, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(0.8f * dp);
            p.setColor(0x24FFFFFF);
            canvas.drawRoundRect(rect, radius, radius, p);

            // Nothing filled yet: only the track is drawn.
            if (shown <= 0f) return;
            // The fill is never shorter than one bar height, so even a tiny fraction draws a full
            // rounded cap. Example: on a 300 px track with shown at 0.01, the raw 3 px end is
            // pushed out to barH.
            float endX = Math.max(left + barH, left + (right - left) * shown);
            rect.set(left, top, endX, bottom);
            p.setStyle(Paint.Style.FILL);
            p.setColor(accent);
            // The shadow pass draws the fill once with a blurred accent halo; the shadow is
            // cleared afterwards so the gradient pass and later frames draw without it.
            if (glow) {
                p.setShadowLayer(6f * dp, 0, 0, ColorUtils.setAlphaComponent(accent, 170));
                canvas.drawRoundRect(rect, radius, radius, p);
                p.clearShadowLayer();
            }
            // Horizontal gradient: a deeper accent at the start, lighter toward the fill's end.
            p.setShader(new LinearGradient(left, 0, endX, 0,
                    ColorUtils.blendARGB(accent, Color.BLACK, 0.12f),
                    ColorUtils.blendARGB(accent, Color.WHITE, 0.35f), Shader.TileMode.CLAMP));
            // The gradient runs only from left to endX, so it stretches with the fill as it grows
            // instead of being cut from a full-width ramp.
            canvas.drawRoundRect(rect, radius, radius, p);
            p.setShader(null);
            // Glossy crest: one soft white streak in the fill's upper half.
            p.setColor(0x40FFFFFF);
            // The streak is inset by the radius at both ends to stay inside the rounded caps, and
            // it is skipped when the fill is too short to leave it any width.
            rect.set(left + radius, top + 1.5f * dp, endX - radius, top + 2.5f * dp);
            if (rect.width() > 0) canvas.drawRoundRect(rect, dp / 2f, dp / 2f, p);
        }
    }
}
