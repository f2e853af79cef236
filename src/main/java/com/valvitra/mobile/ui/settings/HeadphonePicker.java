/*
 * Shows a bottom sheet that lists headphone models, filters them as the user types, and passes the
 * chosen model's downloaded profile text to HeadphoneEq. show() builds the views and starts one
 * worker thread to load the index, then starts another worker for each tapped model. Workers never
 * touch views. They post their results to the UI thread, which is the only place the shared lists
 * all and shown change and the adapter is notified. An extra Off entry appears only when a profile
 * is applied and the search is empty, and choosing it clears the profile without any download.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.player.HeadphoneEq;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSheets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Profile picker over the public AutoEq database: a searchable list built from the
 * INDEX.md file that AutoEq publishes, refreshed every two weeks and cached for offline
 * use. Applying a profile fetches that model's ParametricEQ.txt and hands it to
 * {@link HeadphoneEq}; the network work runs off the UI thread.
 */
public final class HeadphonePicker {
    /**
     * This is the root of the results tree; both the index name and each profile path are appended
     * to it.
     */
    private static final String BASE =
            "https://raw.githubusercontent.com/jaakkopasanen/AutoEq/master/results/";
    /**
     * Two weeks in milliseconds, 1,209,600,000; the L keeps the product in long arithmetic.
     */
    private static final long INDEX_MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000;

    private HeadphonePicker() {}

    public static void show(Context context, Runnable onApplied) {
        BottomSheetDialog dialog = Haptics.watch(new BottomSheetDialog(context));
        // Every view is built with the dialog's themed context, so colours and styles follow the
        // sheet.
        Context themed = dialog.getContext();

        LinearLayout layout = new LinearLayout(themed);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(themed, 20);
        layout.setPadding(pad, dp(themed, 16), pad, 0);

        TextView title = new TextView(themed);
        title.setText(R.string.mobile_settings_autoeq);
        title.setTextColor(ContextCompat.getColor(themed, R.color.mobile_color_on_surface));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        layout.addView(title);

        TextView credit = new TextView(themed);
        credit.setText(R.string.mobile_settings_autoeq_credit);
        credit.setTextColor(ContextCompat.getColor(themed, R.color.mobile_color_on_surface_secondary));
        credit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        layout.addView(credit);

        EditText search = new EditText(themed);
        search.setHint(R.string.mobile_settings_autoeq_search);
        search.setSingleLine(true);
        search.setBackgroundResource(R.drawable.mobile_settings_search_field);
        search.setTextColor(ContextCompat.getColor(themed, R.color.mobile_color_on_surface));
        search.setHintTextColor(ContextCompat.getColor(themed,
                R.color.mobile_color_on_surface_secondary));
        search.setPadding(dp(themed, 18), dp(themed, 12), dp(themed, 18), dp(themed, 12));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchLp.topMargin = searchLp.bottomMargin = dp(themed, 12);
        layout.addView(search, searchLp);

        TextView status = new TextView(themed);
        status.setText(R.string.mobile_settings_autoeq_loading);
        status.setTextColor(ContextCompat.getColor(themed, R.color.mobile_color_on_surface_secondary));
        layout.addView(status);

        // all holds every parsed entry and is filled once, on the UI thread. shown is the filtered
        // list the adapter renders, and filter rebuilds it.
        List<Entry> all = new ArrayList<>();
        List<Entry> shown = new ArrayList<>();
        // A sentinel recognised by identity; its empty path and source hide its second line.
        Entry off = new Entry(themed.getString(R.string.mobile_settings_autoeq_off), "", "");
        ArrayAdapter<Entry> adapter = new ArrayAdapter<Entry>(themed,
                android.R.layout.simple_list_item_2, android.R.id.text1, shown) {
            @NonNull @Override public View getView(int position, @Nullable View convertView,
                    @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Entry entry = getItem(position);
                TextView name = row.findViewById(android.R.id.text1);
                TextView source = row.findViewById(android.R.id.text2);
                name.setText(entry.name);
                // "Off" stands out in the primary colour.
                name.setTextColor(ContextCompat.getColor(themed, entry == off
                        ? R.color.mobile_color_primary : R.color.mobile_color_on_surface));
                // The second line names the source and is hidden when the source is empty, as it
                // is for Off.
                source.setText(entry.source.isEmpty()
                        ? "" : themed.getString(R.string.mobile_settings_autoeq_by, entry.source));
                source.setVisibility(entry.source.isEmpty() ? View.GONE : View.VISIBLE);
                source.setTextColor(ContextCompat.getColor(themed,
                        R.color.mobile_color_on_surface_secondary));
                return row;
            }
        };
        ListView list = new ListView(themed);
        list.setNestedScrollingEnabled(true);
        list.setDivider(null);
        list.setAdapter(adapter);
        // The list takes the remaining height.
        layout.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // This is read once, when the sheet opens; any change to the profile also dismisses the
        // sheet.
        boolean hasProfile = !HeadphoneEq.name(themed).isEmpty();
        Runnable filter = () -> {
            // An empty query splits to a single empty term, which every entry contains, so the
            // whole list shows. Example: "HD 600" gives the terms hd and 600, and an entry matches
            // only when its lowercased name plus source contains both.
            String[] terms = search.getText().toString().toLowerCase(Locale.ROOT)
                    .trim().split("\\s+");
            shown.clear();
            // Off leads the list only when the query is empty and a profile is applied.
            if (hasProfile && terms[0].isEmpty()) {
                shown.add(off);
            }
            for (Entry entry : all) {
                boolean match = true;
                for (String term : terms) {
                    if (!entry.search.contains(term)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    shown.add(entry);
                }
            }
            adapter.notifyDataSetChanged();
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { filter.run(); }
        });

        list.setOnItemClickListener((parent, view, position, id) -> {
            Entry entry = shown.get(position);
            // Off clears the profile locally, so no thread or network is needed.
            if (entry == off) {
                HeadphoneEq.clear(themed);
                dialog.dismiss();
                onApplied.run();
                return;
            }
            status.setText(themed.getString(R.string.mobile_settings_autoeq_fetching, entry.name));
            status.setVisibility(View.VISIBLE);
            // The list stays disabled until the worker reports back, so a second tap cannot start
            // a parallel fetch.
            list.setEnabled(false);
            Context appContext = themed.getApplicationContext();
            new Thread(() -> {
                boolean ok = false;
                try {
                    // The model is the last path segment: for the path a/b/Model, the URL ends in
                    // a/b/Model/Model%20ParametricEQ.txt.
                    String model = entry.path.substring(entry.path.lastIndexOf('/') + 1);
                    String profile = fetch(BASE + entry.path + "/"
                            + model + "%20ParametricEQ.txt");
                    // ok stays false unless HeadphoneEq.set accepts the text; an IOException from
                    // the fetch also leaves it false.
                    ok = HeadphoneEq.set(appContext, entry.name, profile);
                } catch (IOException ignored) {
                    // reported below
                }
                // A final copy of ok, so the posted lambda can capture it.
                boolean applied = ok;
                // All view work goes back to the UI thread through post, where the list is
                // re-enabled whatever the outcome.
                layout.post(() -> {
                    list.setEnabled(true);
                    if (applied) {
                        Toast.makeText(themed, themed.getString(
                                R.string.mobile_settings_autoeq_applied, entry.name),
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        onApplied.run();
                    } else {
                        status.setText(R.string.mobile_settings_autoeq_failed);
                    }
                });
            }, "AutoEqProfile").start();
        });

        Context appContext = themed.getApplicationContext();
        // The index loads once per sheet; a failure gives an empty list rather than an exception.
        new Thread(() -> {
            List<Entry> loaded = loadIndex(appContext);
            layout.post(() -> {
                // The failed text is always set but is only visible when nothing loaded, where it
                // replaces the loading message; filter then fills shown.
                all.addAll(loaded);
                status.setVisibility(loaded.isEmpty() ? View.VISIBLE : View.GONE);
                status.setText(R.string.mobile_settings_autoeq_failed);
                filter.run();
            });
        }, "AutoEqIndex").start();

        dialog.setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnShowListener(d -> MobileSheets.expandTo(dialog, .85f));
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.show();
    }

    // --- the database ---

    /** Index lines of the form "- [Model](./path/to/model) by source". */
    private static final Pattern LINE = Pattern.compile(
            "^- \\[(.+)\\]\\(\\./(.+)\\) by (.+)$", Pattern.MULTILINE);

    private static List<Entry> loadIndex(Context context) {
        // The cache lives in the app's private files directory.
        File cache = new File(context.getFilesDir(), "autoeq_index.md");
        String body = null;
        // Refresh at most every two weeks. A failed refresh keeps the previous cache: the
        // phone may be offline, and a stale list beats an empty one.
        if (!cache.exists() || System.currentTimeMillis() - cache.lastModified()
                > INDEX_MAX_AGE_MS) {
            // A missing file, or one older than INDEX_MAX_AGE_MS, triggers a download; the new
            // body is used directly and also written over the cache.
            try {
                body = fetch(BASE + "INDEX.md");
                try (FileOutputStream out = new FileOutputStream(cache)) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // fall back to the cache, below
            }
        }
        // This is reached when no refresh was due or the download failed. If only the cache write
        // failed, body is already set and the file is skipped.
        if (body == null && cache.exists()) {
            try (FileInputStream in = new FileInputStream(cache)) {
                body = read(in);
            } catch (IOException ignored) {
                // empty list
            }
        }
        List<Entry> result = new ArrayList<>();
        if (body != null) {
            Matcher match = LINE.matcher(body);
            // MULTILINE lets ^ and $ match at each line, so every index line is tried. Example: "-
            // [Model X](./src/over-ear/Model X) by src" gives name Model X, path
            // src/over-ear/Model X and source src.
            while (match.find()) {
                result.add(new Entry(match.group(1), match.group(2), match.group(3)));
            }
        }
        return result;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting gives up after 15 s and each read after 30 s, so a stalled network shows up
        // as an IOException in the worker.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            // Any status other than 200 becomes an IOException, which callers handle like a
            // network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            }
        } finally {
            // Disconnect runs on every path, including the throw above.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        // read returns -1 at the end of the stream, which ends the loop; chunks of up to 16 KiB
        // are appended.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        // The bytes are decoded as UTF-8 only after all of them are read, so a multi-byte
        // character split across chunks stays intact.
        return out.toString("UTF-8");
    }

    private static int dp(Context context, int value) {
        // Converts dp to rounded pixels: 20 dp at density 3.0 is 60 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** One model in the AutoEq database. */
    private static final class Entry {
        final String name;
        final String path;
        final String source;
        /**
         * This is lowercased once with Locale.ROOT, the same way filter lowercases the query, so
         * matching does not depend on the device locale.
         */
        final String search;

        Entry(String name, String path, String source) {
            this.name = name;
            this.path = path;
            this.source = source;
            this.search = (name + " " + source).toLowerCase(Locale.ROOT);
        }
    }
}
