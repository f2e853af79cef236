/*
 * App-wide dialogs. The add-to-playlist dialog asks youtubei "playlist/get_add_to_playlist" (signed
 * in, through WebSession) for the account's playlists and whether each holds the video, shows them
 * as ticks, and adds or removes the video with "browse/edit_playlist" as each tick changes.
 * Network work runs on RxHelper's io thread; the dialog lives on the activity's main thread.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.browse.v2.BrowseParser;
import com.dortevo.youtubeapi.web.WebSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class AppDialogUtil {
    private AppDialogUtil() {
    }

    /**
     * onDone (may be null) runs when the dialog closes.
     */
    public static void showAddToPlaylistDialog(Activity activity, Video video, Runnable onDone) {
        // Without a video id nothing is requested, and onDone is not run either.
        if (video == null || video.videoId == null) {
            return;
        }
        // playlists() runs off the main thread through fromCallable; both outcomes hop back with
        // runOnUiThread because the dialog and Toast must be touched on the main thread.
        RxHelper.execute(RxHelper.fromCallable(() -> playlists(video.videoId)),
                playlists -> activity.runOnUiThread(() -> show(activity, video.videoId, playlists, onDone)),
                error -> activity.runOnUiThread(() -> {
                    // No toast once the activity is finishing, but onDone still runs so the caller
                    // is not left waiting.
                    if (!activity.isFinishing()) {
                        Toast.makeText(activity, R.string.service_add_to_playlist_failed, Toast.LENGTH_SHORT).show();
                    }
                    if (onDone != null) {
                        onDone.run();
                    }
                }));
    }

    private static void show(Activity activity, String videoId, List<PlaylistChoice> playlists, Runnable onDone) {
        // The activity may have finished while the request ran; a dialog cannot be shown then, so
        // only onDone runs.
        if (activity.isFinishing()) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // titles and checked are parallel to playlists: index i of each describes playlist i, and
        // the dialog's which uses the same index.
        CharSequence[] titles = new CharSequence[playlists.size()];
        boolean[] checked = new boolean[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            titles[i] = playlists.get(i).mTitle;
            checked[i] = playlists.get(i).mContainsVideo;
        }
        // Each tick change sends its own edit request at once; the OK button only closes the
        // dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.service_add_to_playlist)
                .setMultiChoiceItems(titles, checked, (dialog, which, isChecked) -> RxHelper.execute(
                        RxHelper.fromRunnable(() -> edit(playlists.get(which).mPlaylistId, videoId, isChecked)),
                        ignored -> { },
                        error -> activity.runOnUiThread(() -> {
                            // On failure the tick is put back both in checked and in the list
                            // view, so the row again shows what the playlist holds; unticking row
                            // 2 and failing ticks row 2 again.
                            checked[which] = !isChecked;
                            ((AlertDialog) dialog).getListView().setItemChecked(which, !isChecked);
                            Toast.makeText(activity,
                                    R.string.service_add_to_playlist_failed, Toast.LENGTH_SHORT).show();
                        })))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    // The dismiss listener runs however the dialog closes (OK, back, touch
                    // outside), so onDone runs there.
                    if (onDone != null) {
                        onDone.run();
                    }
                })
                .show();
    }

    static List<PlaylistChoice> playlists(String videoId) throws Exception {
        // The request names only this video, and excludeWatchLater false keeps Watch Later among
        // the options.
        JSONObject answer = WebSession.post("playlist/get_add_to_playlist",
                new JSONObject().put("videoIds", new JSONArray().put(videoId)).put("excludeWatchLater", false));
        List<PlaylistChoice> choices = new ArrayList<>();
        collect(answer, choices);
        return choices;
    }

    /**
     * Walks the whole answer depth-first, so renderers are found wherever they sit in the tree.
     */
    private static void collect(Object node, List<PlaylistChoice> choices) {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                collect(((JSONArray) node).opt(i), choices);
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONObject option = object.optJSONObject("playlistAddToOptionRenderer");
            // A renderer without playlistId is not taken, and its own keys are searched like any
            // other object's.
            if (option != null && option.has("playlistId")) {
                choices.add(new PlaylistChoice(option.optString("playlistId"), BrowseParser.text(option.opt("title")),
                        "ALL".equals(option.optString("containsSelectedVideos"))));
                // Returning here keeps the found renderer's children from being searched, so one
                // option never adds twice.
                return;
            }
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                collect(object.opt(keys.next()), choices);
            }
        }
    }

    /**
     * One action per request: an add names addedVideoId, a removal removedVideoId with
     * ACTION_REMOVE_VIDEO_BY_VIDEO_ID.
     */
    private static void edit(String playlistId, String videoId, boolean add) {
        try {
            JSONObject action = add
                    ? new JSONObject().put("action", "ACTION_ADD_VIDEO").put("addedVideoId", videoId)
                    : new JSONObject().put("action", "ACTION_REMOVE_VIDEO_BY_VIDEO_ID").put("removedVideoId", videoId);
            WebSession.post("browse/edit_playlist", new JSONObject().put("playlistId", playlistId)
                    .put("actions", new JSONArray().put(action)));
        } catch (org.json.JSONException e) {
            // Building the body fails only with JSONException; it is rethrown unchecked because
            // edit declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One row of the dialog: the playlist to edit, its shown title and its starting tick.
     */
    static final class PlaylistChoice {
        final String mPlaylistId;
        final String mTitle;
        /**
         * True when the answer marked the playlist as already holding the video.
         */
        final boolean mContainsVideo;

        PlaylistChoice(String playlistId, String title, boolean containsVideo) {
            mPlaylistId = playlistId;
            mTitle = title;
            mContainsVideo = containsVideo;
        }
    }
}
