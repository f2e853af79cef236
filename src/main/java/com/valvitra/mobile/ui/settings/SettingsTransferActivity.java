/*
 * Copies the app's settings into one JSON document and restores them from one. Settings come from
 * two sources: plain data files under the app_prefs folder, which may have a per-profile copy, and
 * a fixed list of SharedPreferences files whose entries are stored with a one-letter type tag. The
 * activity is only a relay. It opens the system document picker, and when the result comes back it
 * writes or reads the chosen document, shows a snackbar and finishes. The share path skips the
 * activity, writes the same document to the cache folder and hands it to the share sheet. An
 * import ends with a delayed app restart.
 */
package com.valvitra.mobile.ui.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.dortevo.sharedutils.helpers.FileHelpers;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.AppIcon;
import com.valvitra.mobile.ui.common.LocalizedPickerActivity;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the settings to a JSON file or loads them back from one,
 * through the Storage Access Framework so it lands in folders the user picked.
 */
public final class SettingsTransferActivity extends LocalizedPickerActivity {
    private static final int REQUEST_EXPORT = 1;
    private static final int REQUEST_IMPORT = 2;
    private static final String EXTRA_IMPORT = "import";
    /**
     * Written as the "format" field on export. Import rejects any document whose "format" differs;
     * the "version" field is written but never checked.
     */
    private static final String FORMAT = "meetube-settings";

    /** Configuration data files, read with or without a profile prefix. */
    private static final String[] DATA = {
            "general_data", "main_ui_data2", "video_player_data", "video_player_tweaks_data",
            "search_data", "content_block_data", "sidebar_data", "channel_group_data",
            "blocked_channel_data"
    };

    /** SharedPreferences files carried in a backup. */
    private static final String[] PREFS = {
            "meetube_app",
            "meetube_ui",
            "meetube_background",
            "meetube_performance",
            "meetube_player",
            "meetube_player_ui",
            "meetube_nav_tabs",
            "meetube_loader",
            "meetube_shorts",
            "mini_pip",
            "valvitra_theme",
            "valvitra_playback_sources",
    };

    /** Indices of account password fields inside the {@code general_data} blob. */
    private static final int[] PASSWORD_INDICES = {33, 41};

    /**
     * 2 MiB, which is 2,097,152 bytes. read checks this after each chunk, so a stream can buffer
     * up to one 8 KiB chunk past the limit before it is rejected.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * Opens the activity without the import extra, so onCreate opens the save picker.
     */
    static void export(Context context) {
        context.startActivity(new Intent(context, SettingsTransferActivity.class));
    }

    static void importFile(Context context) {
        context.startActivity(new Intent(context, SettingsTransferActivity.class).putExtra(EXTRA_IMPORT, true));
    }

    /**
     * Serializes the current settings to a cache file and opens the system
     * share sheet, so a backup can be sent to yourself or stored anywhere the
     * receiving app writes to.
     */
    static void share(Context context) {
        // The cache file keeps the same dated name, so sharing again on the same day overwrites
        // the earlier copy.
        try {
            File file = new File(context.getCacheDir(), fileName());
            write(context, new FileOutputStream(file));

            // The stream is closed inside write, so the file is complete before its content URI is
            // handed out. The read-grant flag below lets the receiving app open that URI.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".update_provider", file);
            context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                                               .setType("application/json")
                                                               .putExtra(Intent.EXTRA_STREAM, uri)
                                                               .putExtra(Intent.EXTRA_TEXT,
                                                                         context.getString(R.string.mobile_settings_transfer_share_text))
                                                               .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                                       context.getString(R.string.mobile_settings_transfer_share)));
        } catch (IOException | JSONException | RuntimeException e) {
            // The message covers any failure, whether in writing the file, building the JSON or
            // resolving the provider URI.
            MobileSnackbar.show(context, R.string.mobile_settings_transfer_failed);
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (savedState != null) {
            // The picker is already open; launching it again after a
            // recreation would start a second one.
            return;
        }

        // Both pickers return their result under their own request code, and onActivityResult
        // switches on that code.
        boolean importing = getIntent().getBooleanExtra(EXTRA_IMPORT, false);
        Intent intent;
        if (importing) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
        } else {
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, fileName());
        }

        try {
            startActivityForResult(intent, importing ? REQUEST_IMPORT : REQUEST_EXPORT);
        } catch (ActivityNotFoundException e) {
            // This runs when no app on the device can handle the picker intent; the activity has
            // nothing left to do.
            MobileSnackbar.show(this, R.string.mobile_settings_transfer_failed);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, a missing intent or an empty URI all end here without a message.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            finish();
            return;
        }

        if (requestCode == REQUEST_EXPORT) {
            try {
                // In mode "wt" the stream writes and truncates, so an existing document is fully
                // replaced rather than partly overwritten.
                write(this, getContentResolver().openOutputStream(uri, "wt"));
                MobileSnackbar.show(this, R.string.mobile_settings_transfer_saved);
            } catch (IOException | JSONException | RuntimeException e) {
                MobileSnackbar.show(this, R.string.mobile_settings_transfer_failed);
            }
            finish();
            return;
        }

        try {
            // A missing stream, an oversized file, malformed JSON or a wrong "format" all throw
            // and land in the same "not settings" message. Files written before a later entry
            // throws stay written.
            apply(this, new JSONObject(read(getContentResolver().openInputStream(uri))));
        } catch (IOException | JSONException | RuntimeException e) {
            MobileSnackbar.show(this, R.string.mobile_settings_transfer_not_settings);
            finish();
            return;
        }

        MobileSnackbar.show(this, R.string.mobile_settings_transfer_imported);
        finish();

        // Restart so the imported values take effect.
        Context app = getApplicationContext();
        // The application context is captured because the activity has just finished. The 600 ms
        // delay leaves time for the snackbar to appear before the restart.
        new Handler(Looper.getMainLooper()).postDelayed(() -> Utils.restartTheAppAsStored(app), 600);
    }

    private static String fileName() {
        // Locale.US keeps the digits ASCII whatever the device language, for example
        // Joytube_settings_ followed by a yyyy-MM-dd date and .json.
        return "Joytube_settings_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".json";
    }

    /**
     * Produces a document of the form {"format", "version", "data": {file name: raw text},
     * "prefs": {prefs file: {key: {"t": tag, "v": value}}}, "app_icon", "app_icon_background"} and
     * always closes the stream it was given.
     */
    private static void write(Context context, OutputStream out) throws IOException, JSONException {
        if (out == null) {
            throw new IOException("no output");
        }

        JSONObject root = new JSONObject().put("format", FORMAT).put("version", 1);

        JSONObject data = new JSONObject();
        for (String name : DATA) {
            // The profile's copy wins when it exists, and the base file is only the fallback. A
            // name with neither file is left out of "data".
            String content = contents(dataFile(context, name, true));
            if (content == null) {
                content = contents(dataFile(context, name, false));
            }
            if (content != null) {
                if ("general_data".equals(name)) {
                    // Password slots are cleared before export.
                    content = withPasswords(content, null);
                }
                data.put(name, content);
            }
        }
        root.put("data", data);

        JSONObject prefs = new JSONObject();
        for (String name : PREFS) {
            SharedPreferences sp = context.getSharedPreferences(name, 0);
            JSONObject file = new JSONObject();

            // The tag keeps each entry's exact type for the restore, since a JSON number alone
            // cannot say whether it was an int, a long or a float.
            for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
                Object value = entry.getValue();
                String type;
                if (value instanceof Boolean) {
                    type = "b";
                } else if (value instanceof Integer) {
                    type = "i";
                } else if (value instanceof Long) {
                    type = "l";
                } else if (value instanceof Float) {
                    type = "f";
                } else if (value instanceof String) {
                    type = "s";
                } else {
                    // Any value type without a tag, such as a string set, is dropped from the
                    // backup.
                    continue;
                }
                file.put(entry.getKey(), new JSONObject().put("t", type).put("v", value));
            }

            // A file with no entries goes in empty, so import clears it back to its defaults.
            prefs.put(name, file);
        }
        root.put("prefs", prefs);
        root.put("app_icon", AppIcon.current(context));
        root.put("app_icon_background", AppIcon.background(context));

        try {
            out.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Data files are written first, then prefs, then the icon, all in place as they are read.
     * Nothing is staged, so an exception partway leaves the earlier steps applied.
     */
    private static void apply(Activity activity, JSONObject root) throws JSONException {
        if (!FORMAT.equals(root.optString("format"))) {
            throw new JSONException("not a Joytube settings file");
        }

        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            for (String name : DATA) {
                // A name missing from the document is skipped, so its local file is kept rather
                // than deleted.
                String content = data.optString(name, null);
                if (content == null) {
                    continue;
                }

                if ("general_data".equals(name)) {
                    // This file carries credentials; the stored ones stay.
                    String current = contents(dataFile(activity, name, true));
                    if (current == null) {
                        current = contents(dataFile(activity, name, false));
                    }
                    content = withPasswords(content, current);
                }

                // Written to the base file and, if a profile is active, to its copy too.
                FileHelpers.stringToFile(content, dataFile(activity, name, false));
                File profiled = dataFile(activity, name, true);
                if (profiled != null) {
                    FileHelpers.stringToFile(content, profiled);
                }
            }
        }

        JSONObject prefs = root.optJSONObject("prefs");
        if (prefs != null) {
            for (String name : PREFS) {
                JSONObject file = prefs.optJSONObject(name);
                if (file == null) {
                    continue;
                }

                // clear() makes the restored file match the backup exactly, so keys present on the
                // device but absent from the backup are removed.
                SharedPreferences.Editor editor = activity.getSharedPreferences(name, 0).edit().clear();
                Iterator<String> keys = file.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // An entry that is not an object, or has no "t", throws and aborts the import.
                    // An unknown tag falls through the switch and is skipped.
                    JSONObject entry = file.getJSONObject(key);
                    switch (entry.getString("t")) {
                        case "b":
                            editor.putBoolean(key, entry.getBoolean("v"));
                            break;
                        case "i":
                            editor.putInt(key, entry.getInt("v"));
                            break;
                        case "l":
                            editor.putLong(key, entry.getLong("v"));
                            break;
                        case "f":
                            // JSON has only one number type, so floats come back as doubles and
                            // are narrowed here.
                            editor.putFloat(key, (float) entry.getDouble("v"));
                            break;
                        case "s":
                            editor.putString(key, entry.getString("v"));
                            break;
                    }
                }
                // commit() writes synchronously, so the values are on disk before the delayed
                // restart.
                editor.commit();
            }
        }

        String background = root.optString("app_icon_background", null);
        // Each icon value is applied only if AppIcon recognises it. A document from elsewhere
        // cannot set a name AppIcon does not know.
        if (background != null && Arrays.asList(AppIcon.BACKGROUNDS).contains(background)) {
            AppIcon.setBackground(activity, background);
        }

        String icon = root.optString("app_icon", null);
        if (icon != null && AppIcon.exists(icon)) {
            AppIcon.set(activity, icon);
        }
    }

    /** Replaces the device-local password slots of a {@code general_data} blob. */
    static String withPasswords(String content, String keep) {
        // Example: if incoming splits into 20 fields, size grows to 42 so that both slots 33 and
        // 41 exist. Fields 20 to 40 other than 33 stay null, and slots 33 and 41 take whatever
        // keep holds at those positions, so the blob's own values there never survive.
        String[] incoming = Helpers.splitData(content);
        String[] current = keep != null ? Helpers.splitData(keep) : null;

        int size = incoming.length;
        for (int index : PASSWORD_INDICES) {
            size = Math.max(size, index + 1);
        }

        Object[] merged = new Object[size];
        System.arraycopy(incoming, 0, merged, 0, incoming.length);
        for (int index : PASSWORD_INDICES) {
            // Null means "nothing saved", which is the right thing to store.
            merged[index] = Helpers.parseStr(current, index);
        }

        return Helpers.mergeData(merged);
    }

    private static File dataFile(Context context, String name, boolean withProfile) {
        File dir = new File(context.getFilesDir(), "app_prefs");
        if (!withProfile) {
            return new File(dir, name);
        }

        // Reads the profile name from the package's "_preferences" file. With profile "kids" the
        // path is app_prefs/kids_general_data, and with no name set null is returned so callers
        // fall back to the base file.
        String profile = context.getSharedPreferences(context.getPackageName() + "_preferences", 0)
                .getString("last_profile_name", null);
        return TextUtils.isEmpty(profile) ? null : new File(dir, profile + "_" + name);
    }

    private static String contents(File file) {
        // Both a null file and a file that does not exist come back as null, which callers treat
        // as "no such setting file".
        return file != null && file.exists() ? FileHelpers.getFileContents(file) : null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no input");
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            // The loop copies 8 KiB at a time. 256 full chunks exactly reach MAX_BYTES and still
            // pass; any further byte fails the check.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_BYTES) {
                    throw new IOException("too big");
                }
            }
            // The backup is always written as UTF-8, so it is decoded the same way.
            return out.toString("UTF-8");
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
