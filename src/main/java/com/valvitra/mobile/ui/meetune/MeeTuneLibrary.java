/*
 * Keeps the phone's own playlists and saved albums as one JSON object in a shared preference and
 * builds the phone-side menus and prompts that change it. Every change loads a fresh object, edits
 * it and writes it back through store, which posts the sChanged observer to the main thread so the
 * screen can refresh. Changing methods are synchronized on the class, so a load, edit and store
 * never overlaps another. shelf and songs turn the stored entries into MusicApi items for display.
 * Remote imports run on one background thread and report back through toasts posted to the main
 * thread.
 */
package com.valvitra.mobile.ui.meetune;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.smartyoutubetv2.common.utils.AppDialogUtil;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Phone-local playlists and saved albums. */
public final class MeeTuneLibrary {
    /**
     * Browse id of the "new playlist" card that shelf always puts first; it has no stored entry,
     * and cardMenu ignores it.
     */
    static final String NEW = "meetune:new-playlist";
    /**
     * Prefix for local playlist browse ids; a playlist's browse id is this prefix plus its stored
     * "id", and isPlaylist tells playlists from saved albums by it.
     */
    static final String PLAYLIST = "meetune:local:";
    private static final String KEY = "local_library";

    /**
     * Observer run on the main thread after every store; it may be null, and store reads it once
     * so a concurrent change cannot null it between the check and the post.
     */
    static Runnable sChanged;
    /**
     * A single thread, so chosen remote playlists are imported one after another and never create
     * entries in parallel.
     */
    private static final ExecutorService IMPORTS = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MeeTuneLibrary() {
    }

    /**
     * Parses the stored library, adding empty "playlists" and "saved" arrays when absent so
     * callers can index them directly; unparseable data yields an empty object without those
     * arrays.
     */
    synchronized private static JSONObject load(Context context) {
        try {
            JSONObject root = new JSONObject(MeeTune.prefs(context).getString(KEY, "{}"));
            if (root.optJSONArray("playlists") == null) {
                root.put("playlists", new JSONArray());
            }
            if (root.optJSONArray("saved") == null) {
                root.put("saved", new JSONArray());
            }
            return root;
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * apply() updates the in-memory preference at once and writes to disk later, so the next load
     * already sees this root.
     */
    synchronized private static void store(Context context, JSONObject root) {
        MeeTune.prefs(context).edit().putString(KEY, root.toString()).apply();
        Runnable observer = sChanged;
        if (observer != null) {
            MAIN.post(observer);
        }
    }

    static boolean isPlaylist(String browseId) {
        return browseId != null && browseId.startsWith(PLAYLIST);
    }

    /**
     * Not synchronized itself, but load is, so it reads a complete snapshot.
     */
    static boolean exists(Context context, String browseId) {
        return playlist(load(context), browseId) != null;
    }

    /**
     * Matches by rebuilding each entry's browse id from its "id", e.g. id "k2" matches
     * "meetune:local:k2"; returns the live object inside root, so edits to it are saved when root
     * is stored.
     */
    private static JSONObject playlist(JSONObject root, String browseId) {
        JSONArray playlists = root.optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject playlist = playlists.optJSONObject(i);
            if (playlist != null && browseId.equals(PLAYLIST + playlist.optString("id"))) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Saved albums are keyed by the full browse id kept in "b", with no prefix.
     */
    private static JSONObject saved(JSONObject root, String browseId) {
        JSONArray albums = root.optJSONArray("saved");
        for (int i = 0; albums != null && i < albums.length(); i++) {
            JSONObject album = albums.optJSONObject(i);
            if (album != null && browseId.equals(album.optString("b"))) {
                return album;
            }
        }
        return null;
    }

    /**
     * The id is the current time in milliseconds written in base 36, e.g. 36 ms would give "10";
     * the returned value is the full browse id.
     */
    synchronized static String create(Context context, String name) {
        JSONObject root = load(context);
        String id = Long.toString(System.currentTimeMillis(), 36);
        try {
            root.getJSONArray("playlists").put(new JSONObject()
                    .put("id", id).put("name", name).put("songs", new JSONArray()));
        } catch (JSONException ignored) {
        }
        store(context, root);
        return PLAYLIST + id;
    }

    /** Songs already in the playlist are skipped, so re-adding never duplicates. */
    synchronized static int add(Context context, String browseId, List<MusicApi.Item> songs) {
        JSONObject root = load(context);
        JSONObject playlist = playlist(root, browseId);
        if (playlist == null) {
            return 0;
        }
        JSONArray array = playlist.optJSONArray("songs");
        if (array == null) {
            array = new JSONArray();
        }
        // Collects the ids already present so the loop can skip them; because the set also grows
        // as songs are added, a song repeated in the input is added once.
        Set<String> existing = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            existing.add(array.optJSONObject(i).optString("v"));
        }
        int added = 0;
        try {
            for (MusicApi.Item song : songs) {
                // Worked case: playlist holds a and b, input is b, c, c; b and the second c fail
                // existing.add, so only c is appended and 1 is returned. Songs without a video id
                // are skipped.
                if (song.videoId != null && existing.add(song.videoId)) {
                    array.put(new JSONObject()
                            .put("v", song.videoId)
                            .put("t", song.title)
                            .put("a", song.artist != null ? song.artist : MeeTune.artist(song.subtitle))
                            .put("art", song.art));
                    added++;
                }
            }
            playlist.put("songs", array);
        } catch (JSONException ignored) {
        }
        // Stored even when nothing was added, so the observer still fires.
        store(context, root);
        return added;
    }

    /**
     * Removes only the first entry with this video id; the library is stored and the observer
     * fires even when nothing matched.
     */
    synchronized static void remove(Context context, String browseId, String videoId) {
        JSONObject root = load(context);
        JSONObject playlist = playlist(root, browseId);
        JSONArray array = playlist != null ? playlist.optJSONArray("songs") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            if (videoId.equals(array.optJSONObject(i).optString("v"))) {
                array.remove(i);
                break;
            }
        }
        store(context, root);
    }

    synchronized static void rename(Context context, String browseId, String name) {
        JSONObject root = load(context);
        JSONObject playlist = playlist(root, browseId);
        if (playlist != null) {
            try {
                playlist.put("name", name);
            } catch (JSONException ignored) {
            }
        }
        store(context, root);
    }

    /**
     * Removes at most one entry from each array: playlists compared by prefix plus "id", saved
     * albums by "b". Works for both kinds, so setSaved and the card menu share it.
     */
    synchronized static void delete(Context context, String browseId) {
        JSONObject root = load(context);
        for (String key : new String[]{"playlists", "saved"}) {
            JSONArray array = root.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                String id = "playlists".equals(key) ? PLAYLIST + entry.optString("id") : entry.optString("b");
                if (browseId.equals(id)) {
                    array.remove(i);
                    break;
                }
            }
        }
        store(context, root);
    }

    static boolean isSaved(Context context, String browseId) {
        return browseId != null && saved(load(context), browseId) != null;
    }

    /** Keeps a copy of the album's title, artist and art with the saved entry. */
    synchronized static void setSaved(Context context, String browseId, MusicApi.Item album, boolean keep) {
        JSONObject root = load(context);
        JSONObject existing = saved(root, browseId);
        if (keep && existing == null) {
            try {
                root.getJSONArray("saved").put(new JSONObject()
                        .put("b", browseId).put("t", album.title)
                        .put("s", album.artist != null ? album.artist : album.subtitle)
                        .put("art", album.art));
            } catch (JSONException ignored) {
            }
        }
        store(context, root);
        if (!keep && existing != null) {
            delete(context, browseId);
        }
    }

    /**
     * Picks the array by browse id prefix; an unknown id reads as not pinned.
     */
    static boolean isPinned(Context context, String browseId) {
        JSONObject root = load(context);
        JSONObject entry = isPlaylist(browseId) ? playlist(root, browseId) : saved(root, browseId);
        return entry != null && entry.optBoolean("pinned");
    }

    /**
     * Unknown ids are ignored, but the library is still stored and the observer posted.
     */
    synchronized static void setPinned(Context context, String browseId, boolean pinned) {
        JSONObject root = load(context);
        JSONObject entry = isPlaylist(browseId) ? playlist(root, browseId) : saved(root, browseId);
        if (entry != null) {
            try {
                entry.put("pinned", pinned);
            } catch (JSONException ignored) {
            }
        }
        store(context, root);
    }

    /**
     * Builds the "on phone" row: the new-playlist card first, then pinned entries, then the rest.
     * Each array is walked from its end, so newest entries come first, and playlists precede
     * albums within each group. Example: playlists A, B with B pinned and album X gives New, B, A,
     * X.
     */
    static MusicApi.Shelf shelf(Context context) {
        MusicApi.Shelf shelf = new MusicApi.Shelf();
        shelf.title = context.getString(R.string.meetune_on_phone);

        MusicApi.Item add = new MusicApi.Item();
        add.kind = MusicApi.CARD;
        add.title = context.getString(R.string.meetune_new_playlist);
        add.browseId = NEW;
        add.icon = R.drawable.ic_meetune_card_add;
        shelf.items.add(add);
        JSONObject root = load(context);
        List<MusicApi.Item> pinned = new ArrayList<>();
        List<MusicApi.Item> rest = new ArrayList<>();
        JSONArray playlists = root.optJSONArray("playlists");
        for (int i = playlists != null ? playlists.length() - 1 : -1; i >= 0; i--) {
            JSONObject playlist = playlists.optJSONObject(i);
            JSONArray songs = playlist.optJSONArray("songs");
            int count = songs != null ? songs.length() : 0;
            MusicApi.Item item = new MusicApi.Item();
            item.kind = MusicApi.CARD;
            item.title = playlist.optString("name");
            item.browseId = PLAYLIST + playlist.optString("id");
            item.subtitle = context.getResources().getQuantityString(R.plurals.meetune_playlist_count, count, count);
            // A playlist shows its first song's art; with no songs or no art it gets the generic
            // playlist icon instead.
            item.art = count > 0 ? songs.optJSONObject(0).optString("art", null) : null;
            if (item.art == null) {
                item.icon = R.drawable.ic_meetune_card_playlist;
            }
            (playlist.optBoolean("pinned") ? pinned : rest).add(item);
        }
        JSONArray albums = root.optJSONArray("saved");
        for (int i = albums != null ? albums.length() - 1 : -1; i >= 0; i--) {
            JSONObject album = albums.optJSONObject(i);
            MusicApi.Item item = new MusicApi.Item();
            item.kind = MusicApi.CARD;
            item.title = album.optString("t");
            item.subtitle = album.optString("s", null);
            item.art = album.optString("art", null);
            item.browseId = album.optString("b");
            (album.optBoolean("pinned") ? pinned : rest).add(item);
        }
        shelf.items.addAll(pinned);
        shelf.items.addAll(rest);
        return shelf;
    }

    /**
     * Returns one shelf of songs in stored order, or an empty list when the playlist is missing or
     * has no songs.
     */
    static List<MusicApi.Shelf> songs(Context context, String browseId) {
        MusicApi.Shelf shelf = new MusicApi.Shelf();
        JSONObject playlist = playlist(load(context), browseId);
        JSONArray array = playlist != null ? playlist.optJSONArray("songs") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject song = array.optJSONObject(i);
            MusicApi.Item item = new MusicApi.Item();
            item.kind = MusicApi.SONG;
            item.videoId = song.optString("v");
            item.title = song.optString("t", null);
            item.artist = song.optString("a", null);
            item.subtitle = item.artist;
            item.art = song.optString("art", null);
            shelf.items.add(item);
        }
        List<MusicApi.Shelf> result = new ArrayList<>();
        if (!shelf.items.isEmpty()) {
            result.add(shelf);
        }
        return result;
    }

    /**
     * Writes the current library with a "meetune_library" marker of 1, which importFile requires;
     * the marker is put only on the loaded copy and never stored. "wt" opens for writing and
     * truncates, so a shorter export leaves no old bytes behind.
     */
    static void export(Context context, Uri uri) throws Exception {
        JSONObject root = load(context);
        root.put("meetune_library", 1);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException("no file");
            out.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Add-only by identifier, never overwrite: importing twice changes nothing. */
    synchronized static int[] importFile(Context context, Uri uri) throws Exception {
        ByteArrayOutputStream buffered = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("no file");
            byte[] chunk = new byte[16384];
            int size;
            // Reading stops once the buffer has reached 20 MiB; anything beyond is not read.
            while ((size = in.read(chunk)) > 0 && buffered.size() < 20 * 1024 * 1024) {
                buffered.write(chunk, 0, size);
            }
        }
        JSONObject incoming = new JSONObject(buffered.toString("UTF-8"));
        // A file without the marker set to 1 is rejected before anything local changes.
        if (incoming.optInt("meetune_library") != 1) {
            throw new JSONException("not a JoyTune library");
        }
        JSONObject root = load(context);
        int[] counts = new int[2];
        JSONArray playlists = incoming.optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject in = playlists.optJSONObject(i);
            // Incoming entries are appended whole, keeping their songs, pin flag and any remote
            // tag; entries with an empty id are skipped.
            if (in != null && !in.optString("id").isEmpty() && playlist(root, PLAYLIST + in.optString("id")) == null) {
                root.getJSONArray("playlists").put(in);
                counts[0]++;
            }
        }
        JSONArray albums = incoming.optJSONArray("saved");
        for (int i = 0; albums != null && i < albums.length(); i++) {
            JSONObject in = albums.optJSONObject(i);
            if (in != null && !in.optString("b").isEmpty() && saved(root, in.optString("b")) == null) {
                root.getJSONArray("saved").put(in);
                counts[1]++;
            }
        }
        store(context, root);
        return counts;
    }

    /**
     * Signed-in users get the account's add-to-playlist dialog; otherwise a popup lists a "new
     * playlist" row followed by the local playlists.
     */
    static void addSheet(Activity activity, MusicApi.Item song) {
        if (MusicApi.signedIn(activity)) {
            AppDialogUtil.showAddToPlaylistDialog(activity, MeeTune.video(song), null);
            return;
        }
        LinearLayout root = new LinearLayout(activity);
        PopupWindow popup = MeeTuneSongMenu.glassPopup(activity, root, 264, 28);
        List<MusicApi.Item> one = new ArrayList<>();
        one.add(song);
        MeeTuneSongMenu.row(root, R.drawable.ic_mobile_add, activity.getString(R.string.meetune_new_playlist), null, () -> {
            popup.dismiss();
            askName(activity, null, name -> {
                String playlist = create(activity, name);
                add(activity, playlist, one);
                MobileSnackbar.show(activity, activity.getString(R.string.meetune_added_to, name));
            });
        });
        // Reuses shelf for its pinned-first, newest-first order; the new-playlist card and saved
        // albums fail isPlaylist and are left out.
        for (MusicApi.Item playlist : shelf(activity).items) {
            if (!isPlaylist(playlist.browseId)) {
                continue;
            }
            MeeTuneSongMenu.row(root, R.drawable.ic_player_queue, playlist.title, playlist.subtitle, () -> {
                popup.dismiss();
                // add returns 0 when the song is already there, which picks the "already in"
                // message instead of "added to".
                int added = add(activity, playlist.browseId, one);
                MobileSnackbar.show(activity, activity.getString(
                        added > 0 ? R.string.meetune_added_to : R.string.meetune_already_in,
                        playlist.title));
            });
        }
        MeeTuneSongMenu.place(activity, popup, null, true);
    }

    /** Pin, rename and delete menu for a phone-local card. */
    static void cardMenu(Activity activity, View anchor, MusicApi.Item item) {
        String browseId = item.browseId;
        if (browseId == null || NEW.equals(browseId)) {
            return;
        }
        LinearLayout root = new LinearLayout(activity);
        PopupWindow popup = MeeTuneSongMenu.glassPopup(activity, root, 250, 28);
        // Read when the menu is built; the pin row sets the opposite of this value.
        boolean pinned = isPinned(activity, browseId);
        MeeTuneSongMenu.row(root, R.drawable.ic_menu_pin, activity.getString(
                pinned ? R.string.meetune_unpin : R.string.meetune_pin), null, () -> {
            popup.dismiss();
            setPinned(activity, browseId, !pinned);
        });
        if (isPlaylist(browseId)) {
            MeeTuneSongMenu.row(root, R.drawable.ic_menu_edit, activity.getString(R.string.meetune_rename), null,
                    () -> {
                        popup.dismiss();
                        // The current title seeds the field, which also makes askName label itself
                        // as a rename.
                        askName(activity, item.title, name -> rename(activity, browseId, name));
                    });
        }
        MeeTuneSongMenu.row(root, R.drawable.ic_meetune_delete, activity.getString(
                isPlaylist(browseId) ? R.string.meetune_delete_playlist : R.string.meetune_unsave_phone), null, () -> {
            popup.dismiss();
            // For a saved album this removes it from the phone library, the same as unsaving it.
            delete(activity, browseId);
        });
        MeeTuneSongMenu.place(activity, popup, anchor, false);
    }

    /**
     * A null initial means create: the title and button read as create, and the field starts
     * empty.
     */
    static void askName(Activity activity, String initial, Consumer<String> ok) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setHint(R.string.meetune_playlist_name);
        if (initial != null) {
            field.setText(initial);
        }
        int pad = MeeTuneAdapter.dp(activity, 20);
        LinearLayout inset = new LinearLayout(activity);
        inset.setPadding(pad, MeeTuneAdapter.dp(activity, 8), pad, 0);
        inset.addView(field, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout root = new LinearLayout(activity);
        PopupWindow popup = MeeTuneSongMenu.glassPrompt(activity, root,
                activity.getString(initial == null ? R.string.meetune_new_playlist : R.string.meetune_rename),
                null, android.R.string.cancel);
        // The field goes in at child index 2 of the prompt layout built by glassPrompt.
        root.addView(inset, 2);
        TextView button = root.findViewById(android.R.id.button1);
        button.setText(initial == null ? R.string.meetune_create : R.string.meetune_rename);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            String name = field.getText().toString().trim();
            // A blank or whitespace-only name leaves the prompt open; otherwise the prompt is
            // dismissed first and the trimmed name is passed on.
            if (!name.isEmpty()) {
                MeeTuneSongMenu.dismissPrompt(popup, () -> ok.accept(name));
            }
        });
        // Keeps the keyboard open while the prompt shows, together with the focus request below.
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        MeeTuneSongMenu.place(activity, popup, null, true);
        field.requestFocus();
    }

    /**
     * When not signed in, it asks for sign-in and calls itself again only if sign-in succeeded, so
     * a cancelled sign-in ends quietly.
     */
    static void importSpotify(Activity activity) {
        if (!MeeTuneSpotify.signedIn()) {
            MeeTuneSpotify.signIn(activity, () -> {
                if (MeeTuneSpotify.signedIn()) {
                    importSpotify(activity);
                }
            });
            return;
        }
        Toast.makeText(activity, R.string.meetune_spotify_loading, Toast.LENGTH_SHORT).show();
        MeeTune.run(activity, () -> MeeTuneSpotify.playlists(activity), (playlists, error) -> {
            // A null list means the fetch failed, while an empty list means the account has no
            // playlists; each gets its own message.
            if (playlists == null || playlists.isEmpty()) {
                Toast.makeText(activity, playlists == null ? R.string.meetune_spotify_import_failed
                        : R.string.meetune_spotify_none, Toast.LENGTH_LONG).show();
                return;
            }
            String[] names = new String[playlists.size()];
            // Filled by the checkbox listener, since the dialog reports choices only through it;
            // nothing starts until the import button is pressed.
            boolean[] picked = new boolean[playlists.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = playlists.get(i).name + " (" + activity.getResources().getQuantityString(
                        R.plurals.meetune_playlist_count, playlists.get(i).count, playlists.get(i).count) + ")";
            }
            new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog_GlassCheck)
                    .setTitle(R.string.meetune_spotify_import)
                    .setMultiChoiceItems(names, picked, (dialog, index, checked) -> picked[index] = checked)
                    .setPositiveButton(R.string.meetune_import_action, (dialog, button) -> {
                        List<MeeTuneSpotify.Playlist> chosen = new ArrayList<>();
                        for (int i = 0; i < picked.length; i++) {
                            if (picked[i]) {
                                chosen.add(playlists.get(i));
                            }
                        }
                        if (chosen.isEmpty()) {
                            return;
                        }
                        Toast.makeText(activity, activity.getResources().getQuantityString(
                                R.plurals.meetune_spotify_importing, chosen.size(), chosen.size()), Toast.LENGTH_LONG).show();
                        // The application context is used because the import outlives this dialog
                        // and possibly the activity.
                        Context context = activity.getApplicationContext();
                        IMPORTS.execute(() -> {
                            for (MeeTuneSpotify.Playlist playlist : chosen) {
                                importOne(context, playlist);
                            }
                        });
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    /**
     * Matches each remote track to a song through MusicApi.findSong and adds the matches to the
     * linked local playlist. A track that fails or has no match is left out without stopping the
     * rest; any other failure reports import failed.
     */
    private static void importOne(Context context, MeeTuneSpotify.Playlist playlist) {
        String result;
        try {
            List<MeeTuneSpotify.Track> spotify = MeeTuneSpotify.tracks(context, playlist.id);
            List<MusicApi.Item> matched = new ArrayList<>();
            for (MeeTuneSpotify.Track track : spotify) {
                try {
                    MusicApi.Item song = MusicApi.findSong(context, track.title, track.artists, track.durationMs);
                    if (song != null) {
                        matched.add(song);
                    }
                } catch (Exception ignored) {
                    // this track stays out, the playlist is kept
                }
            }
            String destination = spotifyPlaylist(context, playlist);
            add(context, destination, matched);
            // Reports matched against total, e.g. 18 of 20 tracks found.
            result = context.getString(R.string.meetune_spotify_imported,
                    playlist.name, matched.size(), spotify.size());
        } catch (Exception ignored) {
            result = context.getString(R.string.meetune_spotify_import_failed);
        }
        // worker threads must not toast: it throws outside a prepared thread
        String message = result;
        MAIN.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /** One local playlist per remote one, so importing twice adds rather than duplicating. */
    synchronized private static String spotifyPlaylist(Context context, MeeTuneSpotify.Playlist playlist) throws JSONException {
        JSONArray playlists = load(context).getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            if (playlist.id.equals(playlists.getJSONObject(i).optString("spotify"))) {
                return PLAYLIST + playlists.getJSONObject(i).optString("id");
            }
        }
        String browseId = create(context, playlist.name);
        JSONObject root = load(context);
        JSONObject local = playlist(root, browseId);
        if (local != null) {
            local.put("spotify", playlist.id);
        }
        store(context, root);
        return browseId;
    }
}
