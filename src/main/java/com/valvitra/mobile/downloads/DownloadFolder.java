/*
 * Keeps a chosen download folder per kind, video or audio, as a tree URI string in the same
 * preferences file that AutoDownload uses, and offers the dialogs to change it. get resolves the
 * audio kind through the video value until an audio value is stored. set keeps that split by
 * freezing the inherited audio folder before the video folder changes, and releases persisted URI
 * grants that no kind still uses. The dialogs show labels built by label, and either start
 * DownloadFolderActivity with EXTRA_AUDIO or reset the kind.
 */
package com.valvitra.mobile.downloads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.MobileSnackbar;

/**
 * The download-folder preference: the default location or a
 * user-chosen folder, persisted as a tree URI.
 *
 * <p>Two folders are configurable independently — VIDEO kind and AUDIO
 * kind. The audio folder follows the video folder until it is set on
 * its own.
 */
public final class DownloadFolder {
    private static final String PREFS = "meetube_downloads";
    private static final String KEY_TREE = "folder_tree_uri";
    private static final String KEY_TREE_AUDIO = "folder_tree_uri_audio";

    private DownloadFolder() {}

    /** Choosing a folder is offered from API 26. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /** Whether downloads are shown in the gallery. Defaults on. */
    public static boolean inGallery(Context ctx) {
        return prefs(ctx).getBoolean("in_gallery", true);
    }

    public static void setInGallery(Context ctx, boolean inGallery) {
        prefs(ctx).edit().putBoolean("in_gallery", inGallery).apply();
    }

    /** The chosen tree for a kind, or null when it follows the default. */
    static Uri get(Context ctx, boolean audio) {
        SharedPreferences prefs = prefs(ctx);
        // The audio folder falls back to the (possibly unset = default)
        // video folder until it is explicitly stored.
        String uri = audio && prefs.contains(KEY_TREE_AUDIO)
                ? prefs.getString(KEY_TREE_AUDIO, null)
                : prefs.getString(KEY_TREE, null);
        // An empty stored string and API levels below 26 both mean the default folder. A stored
        // empty audio value therefore pins audio to its default instead of following video.
        return isSupported() && uri != null && !uri.isEmpty() ? Uri.parse(uri) : null;
    }

    /** Sets (null = back to the kind's default) and releases the folder
     * previously stored for that kind — unless the other kind still
     * uses that very folder, in which case the grant is kept. */
    static void set(Context ctx, boolean audio, Uri tree) {
        Uri previous = get(ctx, audio);
        Uri other = get(ctx, !audio);
        // Example: video is A and audio is unset, so audio follows A. Setting video to B first
        // stores A for audio and treats A as the other kind's folder, so A's grant is kept and
        // audio stays on A. If video was unset, an empty string is stored and audio stays on its
        // default.
        if (!audio && !prefs(ctx).contains(KEY_TREE_AUDIO)) {
            // Freeze the inherited audio folder so changing the video
            // folder doesn't change the audio folder too.
            prefs(ctx).edit().putString(KEY_TREE_AUDIO,
                    previous != null ? previous.toString() : "").apply();
            other = previous;
        }
        // The old grant is released only when the old folder is neither the new one nor still used
        // by the other kind.
        if (previous != null && !previous.equals(tree) && !previous.equals(other)) {
            try {
                ctx.getContentResolver().releasePersistableUriPermission(previous,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // Not one of our grants — harmless.
            }
        }
        // Null is stored as an empty string rather than removed. The key then exists, which also
        // stops the audio fallback to the video folder.
        prefs(ctx).edit()
                .putString(audio ? KEY_TREE_AUDIO : KEY_TREE,
                        tree != null ? tree.toString() : "")
                .apply();
    }

    /** A display label for a kind's folder — the path under primary
     * shared storage when the picked folder lives there. */
    public static CharSequence label(Context ctx, boolean audio) {
        Uri tree = get(ctx, audio);
        if (tree == null) {
            return ctx.getString(audio ? R.string.mobile_download_folder_default_audio
                    : R.string.mobile_download_folder_default_video);
        }
        // Tree document ids have the form volume:path. For example, primary:Download/Clips gives
        // Download/Clips, primary: alone gives the internal-storage label, and sdcard:Music gives
        // sdcard/Music. An id without a colon is shown as a slash followed by the whole id.
        String docId = DocumentsContract.getTreeDocumentId(tree);
        int colon = docId.indexOf(':');
        String volume = colon >= 0 ? docId.substring(0, colon) : "";
        String path = colon >= 0 ? docId.substring(colon + 1) : docId;
        if ("primary".equals(volume)) {
            return path.isEmpty() ? ctx.getString(R.string.mobile_download_folder_internal) : path;
        }
        return path.isEmpty() ? volume : volume + "/" + path;
    }

    /** The first menu: pick which kind's folder to configure. */
    public static AlertDialog showKinds(Activity activity) {
        CharSequence[] kinds = {
                activity.getString(R.string.mobile_download_folder_video) + ": " + label(activity, false),
                activity.getString(R.string.mobile_download_folder_audio) + ": " + label(activity, true),
        };
        // Item index 1 is the audio row, matching the order of kinds above.
        return new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(R.string.mobile_download_folder)
                .setItems(kinds, (d, which) -> showOptions(activity, which == 1))
                .show();
    }

    /** The dialog for one kind: choose a folder or reset to the kind's
     * default. */
    public static AlertDialog showOptions(Activity activity, boolean audio) {
        CharSequence[] options = {
                activity.getString(R.string.mobile_download_folder_choose),
                activity.getString(R.string.mobile_download_folder_use_default),
        };
        return new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(activity.getString(R.string.mobile_download_folder_title,
                        label(activity, audio)))
                .setItems(options, (d, which) -> {
                    // Resetting goes through set, so an unused old grant is released, and a video
                    // reset first freezes the audio folder.
                    if (which == 0) {
                        activity.startActivity(new Intent(activity, DownloadFolderActivity.class)
                                .putExtra(EXTRA_AUDIO, audio));
                    } else {
                        set(activity, audio, null);
                        // The label is read after set, so it shows the kind's folder as it is now.
                        MobileSnackbar.show(activity, activity.getString(
                                R.string.mobile_download_folder_set, label(activity, audio)));
                    }
                })
                .show();
    }

    /**
     * Intent extra telling DownloadFolderActivity which kind to set; true means audio.
     */
    public static final String EXTRA_AUDIO = "audio";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
