/*
 * Lists the device's music tracks from the system MediaStore as one shelf and lets the user hide
 * whole folders from it. songs() and pickFolders() both read through query(), which keeps only
 * rows flagged as music. Both also map a file path to its parent with folder(), so the hidden set
 * in preferences and the picker's entries compare the same strings. A track id is the MediaStore
 * row id behind the prefix: is() recognises it and uri() turns it back into a content URI. Both
 * readers need the audio permission first; without it songs() returns nothing and pickFolders()
 * asks for it.
 */
package com.valvitra.mobile.ui.meetune;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.smartyoutubetv2.tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

// MeeTune's local music section: songs stored on this device, read from the system MediaStore.
// Folders the user hides are remembered and skipped. Local ids carry a "local:" prefix, so the
// player knows that a track must be played by its content URI.
final class MeeTuneLocal {
    /**
     * Marks ids built by songs(); uri() strips exactly this many characters before parsing the
     * number.
     */
    private static final String PREFIX = "local:";
    /**
     * Preferences key for the set of hidden folder paths, written only by the picker's OK button.
     */
    private static final String HIDDEN = "local_hidden_folders";
    static final String PAGE = "meetune:local";
    static final int REQUEST = 0x17f;

    private MeeTuneLocal() {
    }

    // Whether an id refers to a local track.
    static boolean is(String videoId) {
        return videoId != null && videoId.startsWith(PREFIX);
    }

    // The content URI for a local id.
    static String uri(String videoId) {
        // Precondition: is(videoId) holds and the rest is a decimal row id. "local:42" gives the
        // external audio URI with 42 appended; any other suffix makes Long.parseLong throw
        // NumberFormatException.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(videoId.substring(PREFIX.length()))).toString();
    }

    // Runtime permission needed to read the device's audio files.
    static String permission() {
        // API 33 and later grant audio access through a dedicated media permission; older releases
        // use the general storage read permission.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    // Whether that permission was granted.
    static boolean allowed(Context context) {
        return context.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED;
    }

    // Every music track on the device as one shelf, minus the hidden folders, in title order.
    static List<MusicApi.Shelf> songs(Context context) {
        MusicApi.Shelf shelf = new MusicApi.Shelf();

        // Without the permission the shelf stays empty, so the method falls through and returns an
        // empty list.
        if (allowed(context)) {
            Set<String> hidden = hidden(context);
            // The getters below read by position, so indexes 0 to 6 must keep this column order.
            String[] cols = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA
            };
            try (Cursor c = query(context, cols, MediaStore.Audio.Media.TITLE
                    + " COLLATE NOCASE")) {
                // A null cursor from the resolver is treated like an empty result.
                while (c != null && c.moveToNext()) {
                    String data = c.getString(6);
                    // folder(null) is null, which the set never contains, so rows without a path
                    // are always kept.
                    if (!hidden.isEmpty() && hidden.contains(folder(data))) {
                        continue;
                    }

                    MusicApi.Item it = new MusicApi.Item();
                    it.kind = MusicApi.SONG;
                    it.videoId = PREFIX + c.getLong(0);
                    it.title = c.getString(1);
                    String artist = c.getString(2);
                    // The MediaStore unknown placeholder becomes null, so neither artist nor
                    // subtitle shows the placeholder text.
                    it.artist = artist == null || MediaStore.UNKNOWN_STRING.equals(artist) ? null : artist;
                    it.subtitle = it.artist;
                    it.album = c.getString(3);
                    // Art is addressed by album id, not track id, so tracks from one album share
                    // one image URI.
                    it.art = ContentUris.withAppendedId(
                                    Uri.parse("content://media/external/audio/albumart"), c.getLong(4))
                            .toString();
                    long ms = c.getLong(5);
                    // Minutes and seconds from milliseconds: 185000 gives 3 and 185 % 60 = 5, so
                    // "3:05". A zero or negative duration leaves the field null.
                    it.duration = ms > 0 ? String.format(Locale.ROOT, "%d:%02d", ms / 60000,
                            (ms / 1000) % 60) : null;
                    shelf.items.add(it);
                }
            } catch (RuntimeException e) {
                // Keep what was read so far rather than crash.
                Log.w("MeeTuneLocal", "query failed: " + e);
            }
        }

        List<MusicApi.Shelf> shelves = new ArrayList<>();
        // Returns no shelf at all, rather than an empty one, when nothing was read or every track
        // was hidden.
        if (!shelf.items.isEmpty()) {
            shelves.add(shelf);
        }
        return shelves;
    }

    private static Cursor query(Context context, String[] cols, String sort) {
        // Only rows MediaStore flags as music are returned. A null sort leaves the order to the
        // provider.
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media.IS_MUSIC + " != 0");
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, where.toString(),
                null, sort);
    }

    // The folder of a track (what the picker lists and hides), or null.
    private static String folder(String data) {
        return data == null ? null : new File(data).getParent();
    }

    // The folders the user chose to hide, absolute paths.
    private static Set<String> hidden(Context context) {
        // Copied so callers can change the set without altering the instance the preferences
        // returned; an unset key gives an empty set.
        return new HashSet<>(MeeTune.prefs(context).getStringSet(HIDDEN, new HashSet<>()));
    }

    // Shows every local folder with its track count under a checklist (checked = shown),
    // then invokes onChange when the hidden set changed, i.e. the library needs a rebuild.
    static void pickFolders(final Activity a, final Runnable onChange) {
        // Without the permission this call only requests it with REQUEST and opens no dialog; the
        // picker appears on a later call once access is granted.
        if (!allowed(a)) {
            a.requestPermissions(new String[]{permission()}, REQUEST);
            return;
        }

        MeeTune.run(a, () -> {
            // Sorted by path for display; paths that differ only in case keep separate entries
            // and counts, matching the exact comparison in songs().
            Map<String, Integer> counts = new TreeMap<>();
            try (Cursor c = query(a, new String[]{MediaStore.Audio.Media.DATA}, null)) {
                while (c != null && c.moveToNext()) {
                    String f = folder(c.getString(0));
                    if (f != null) {
                        // Adds one per track, starting at 1 the first time a folder is seen.
                        counts.merge(f, 1, Integer::sum);
                    }
                }
            }
            return counts;
        }, (counts, err) -> {
            // A null result is handled like an empty one, so a failed read shows the same toast;
            // err is not read.
            if (counts == null || counts.isEmpty()) {
                Toast.makeText(a, R.string.meetune_local_folders_none, Toast.LENGTH_SHORT).show();
                return;
            }

            Set<String> hidden = hidden(a);
            // Paths under the external storage root are shown relative to it, e.g. the root plus
            // "Music/Rock" is labelled "Music/Rock".
            String root = Environment.getExternalStorageDirectory().getPath() + "/";
            String[] paths = counts.keySet().toArray(new String[0]);
            String[] labels = new String[paths.length];
            boolean[] checks = new boolean[paths.length];
            for (int i = 0; i < paths.length; i++) {
                // The count serves both to pick the plural form and as its format argument.
                labels[i] = (paths[i].startsWith(root) ? paths[i].substring(root.length()) : paths[i])
                        + " (" + a.getResources().getQuantityString(R.plurals.meetune_playlist_count,
                        counts.get(paths[i]), counts.get(paths[i])) + ")";
                // Checked means shown, so a folder is checked unless its path is in the hidden
                // set.
                checks[i] = !hidden.contains(paths[i]);
            }

            new MaterialAlertDialogBuilder(a, R.style.MobileAlertDialog_GlassCheck)
                    .setTitle(R.string.meetune_local_folders)
                    .setMultiChoiceItems(labels, checks, (d, which, on) -> checks[which] = on)
                    .setPositiveButton(android.R.string.ok, (d, w) -> {
                        // Starts from the stored set, so hidden folders that are no longer listed
                        // stay hidden.
                        Set<String> next = new HashSet<>(hidden);
                        for (int i = 0; i < paths.length; i++) {
                            if (checks[i]) {
                                next.remove(paths[i]);
                            } else {
                                next.add(paths[i]);
                            }
                        }
                        // Only a real change is saved and reported, so pressing OK without
                        // toggling anything triggers no rebuild.
                        if (!next.equals(hidden)) {
                            MeeTune.prefs(a).edit().putStringSet(HIDDEN, next).apply();
                            if (onChange != null) {
                                onChange.run();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }
}
