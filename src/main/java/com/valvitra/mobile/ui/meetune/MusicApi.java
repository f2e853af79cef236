/*
 * Wraps YouTube Music's JSON endpoints and turns their answers into Shelf and Item lists for the
 * MeeTune screens. Every call goes through post, which adds the client context (a version built
 * from today's UTC date, the language and, when allowed, the country), then through request for
 * the URL and headers, signed for cookie authorization and execute for the HTTP call, Set-Cookie
 * adoption and JSON parsing. Browse, home and search answers are flattened by walk, which hands
 * each row to item, endpoint, links and artists. The "next" answer is read in several ways: by
 * panels for radio, by twins and collect for music-video lookups, and as raw text for liked. Two
 * static values are shared by all calls: the PAGES cache of browse answers and sRejectedGl, a
 * country the API refused once.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.util.Log;

import com.dortevo.googlecommon.common.locale.LocaleManager;
import com.dortevo.youtubeapi.web.WebSession;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Straight POSTs to music.youtube.com's youtubei/v1 endpoints as a WEB_REMIX
 *  client, parsed leniently: every field is optional, so a changed renderer
 *  costs one section's contents rather than the whole page. */
final class MusicApi {
    /**
     * One row or tile. item() only returns it when it has a title and either a videoId or a
     * browseId, and endpoint() never sets both.
     */
    static final class Item {
        String videoId, subtitle;
        String title, artist, playlistId;
        String art;
        String artistId;
        String album, albumId;
        /**
         * Set by header() only: the header subtitle and second subtitle joined by a bullet.
         */
        String meta;
        String videoType, downloadSpeed;
        /**
         * browseId and params come from a browse endpoint; saveId is the playlist id that save()
         * targets, and it is filled only for page headers.
         */
        String browseId, params, saveId;
        int number;
        int kind;            /** SONG, CARD or MOOD */
        int color;
        /**
         * round is true when the browse target is an artist or user-channel page; explicit comes
         * from a MUSIC_EXPLICIT_BADGE.
         */
        boolean saved, round, explicit, phoneSave;
        /** A page header of the account's own playlist: one it can't save, having no like button. */
        boolean own;
        String duration;
        int icon;
        int downloadPercent = -1;   /** -1 while not downloading */

        /**
         * Only a watch endpoint makes an item playable; CARD and MOOD items that have just a
         * browseId return false.
         */
        boolean playable() {
            return videoId != null;
        }
    }

    /**
     * A titled or untitled group of items. header marks the one-item shelf built by header(), top
     * a music card shelf, and dial a carousel whose header has a strapline and a thumbnail or is
     * titled "listen again" or "speed dial".
     */
    static final class Shelf {
        final List<Item> items = new ArrayList<>();
        String title;
        String strapline;
        boolean header, dial, top;
        /**
         * Target of the shelf's "more" link, taken from a carousel's more-content button or from a
         * list shelf's bottom or title endpoint.
         */
        String moreBrowseId, moreParams;

        /**
         * True only when every item is a SONG and there is at least one; an empty shelf returns
         * false, because the loop finds no mismatch and the emptiness check decides.
         */
        boolean allSongs() {
            for (Item item : items) if (item.kind != SONG) return false;
            return !items.isEmpty();
        }

        /**
         * The same test as allSongs for MOOD items, with an empty shelf also false.
         */
        boolean allMoods() {
            for (Item item : items) if (item.kind != MOOD) return false;
            return !items.isEmpty();
        }
    }

    /** Search suggestions: the suggested words, and songs to match */
    static final class Suggestions {
        final List<String> words = new ArrayList<>();
        final Shelf songs = new Shelf();
    }

    /**
     * SONG is 0, so a new Item counts as a song until item() or walk() changes its kind.
     */
    static final int SONG = 0, CARD = 1, MOOD = 2;

    /** Search filter params; index 0 searches unfiltered. */
    static final String[] FILTERS = {
            null,
            "EgWKAQIIAWoMEA4QChADEAQQCRAF",
            "EgWKAQIQAWoMEA4QChADEAQQCRAF",
            "EgWKAQIYAWoMEA4QChADEAQQCRAF",
            "EgWKAQIgAWoMEA4QChADEAQQCRAF",
            "EgWKAQIoAWoMEA4QChADEAQQCRAF",
    };

    /** Whether a page may be cached: the account's library, liked and history
     *  lists and the home page are always fetched fresh. */
    private static boolean keep(String browseId) {
        // Prefix checks cover every library, liked and history page whichever suffix they carry;
        // VLLM and FEmusic_home must match exactly, so other VL playlists stay cacheable.
        return !browseId.startsWith("FEmusic_library") && !browseId.startsWith("FEmusic_liked")
                && !browseId.startsWith("FEmusic_history") && !"VLLM".equals(browseId)
                && !"FEmusic_home".equals(browseId);
    }

    /** {time ms, parsed page} keyed by browseId|params|signedIn */
    private static final java.util.Map<String, Object[]> PAGES = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Ten minutes, 600000 ms, measured from the time the answer was stored.
     */
    private static final long PAGE_TTL_MS = 10L * 60 * 1000L;

    /** A country the API answered with 400; it is left out of later requests. */
    private static volatile String sRejectedGl;

    /**
     * Returns the page header, when there is one, as the first shelf, followed by the shelves
     * found in the contents. A cached answer is reused only if keep() allows caching and it is
     * younger than PAGE_TTL_MS.
     */
    static List<Shelf> browse(Context context, String browseId, String params) throws Exception {
        JSONObject body = new JSONObject().put("browseId", browseId);
        if (params != null) body.put("params", params);
        // signedIn is part of the key so signed-in and signed-out answers never mix; a null params
        // appears as the text null, for example "VLabc|null|true".
        String key = browseId + "|" + params + "|" + signedIn(context);
        Object[] cached = keep(browseId) ? PAGES.get(key) : null;
        JSONObject json;
        // Entries hold the store time as a Long at index 0 and the parsed answer at index 1.
        if (cached != null && System.currentTimeMillis() - (Long) cached[0] < PAGE_TTL_MS) {
            json = (JSONObject) cached[1];
        } else {
            json = post(context, "browse", body);
            // Continuation pages are merged into json before it is cached, so a cached playlist
            // already holds every page that was fetched.
            if (browseId.startsWith("VL")) restOfPlaylist(context, json);
            // A failure while loading more library pages is only logged, and the first page is
            // still returned.
            if (browseId.startsWith("FEmusic_library") || browseId.startsWith("FEmusic_liked")) {
                try {
                    restOfLibrary(context, json);
                } catch (Exception error) {
                    Log.w("MeeTune", "library: rest not loaded: " + error);
                }
            }
            if (keep(browseId)) PAGES.put(key, new Object[]{System.currentTimeMillis(), json});
        }
        List<Shelf> shelves = new ArrayList<>();
        Shelf head = header(json);
        if (head != null) {
            Item h = head.items.get(0);
            // Without a like-button target, a VL playlist header saves the id with its two-letter
            // VL prefix removed, for example VLabc becomes abc; the liked list VLLM gets no save
            // id.
            if (h.saveId == null && browseId.startsWith("VL")
                    && !"VLLM".equals(browseId)) {
                h.saveId = browseId.substring(2);
                h.own = true;
            }
            shelves.add(head);
        }
        walk(json.opt("contents"), shelves);
        return shelves;
    }

    /** Follows a playlist's continuation tokens (up to 50 pages): the token rides
     *  on the last item, which is dropped and replaced by the next page's items. */
    private static void restOfPlaylist(Context context, JSONObject json) throws Exception {
        // Works in place: the rows array found inside json is extended, so the caller's json ends
        // up holding the whole playlist.
        JSONObject shelf = find(json.opt("contents"), "musicPlaylistShelfRenderer");
        JSONArray items = shelf != null ? shelf.optJSONArray("contents") : null;
        // At most 50 rounds; the loop stops earlier when the last row carries no continuation
        // token.
        for (int guard = 0; items != null && guard < 50; guard++) {
            JSONObject last = obj(items.length() > 0 ? items.optJSONObject(items.length() - 1) : null,
                    "continuationItemRenderer", "continuationEndpoint", "continuationCommand");
            String token = last != null ? last.optString("token", null) : null;
            if (token == null) break;
            // The stub is removed before the new rows are appended, so the last row is then the
            // new page's last row, which may hold the next token.
            items.remove(items.length() - 1);
            JSONObject more = post(context, "browse", new JSONObject().put("continuation", token));
            JSONObject appended = find(more.opt("onResponseReceivedActions"), "appendContinuationItemsAction");
            JSONArray moreItems = appended != null ? appended.optJSONArray("continuationItems") : null;
            for (int i = 0; moreItems != null && i < moreItems.length(); i++) items.put(moreItems.opt(i));
            // An answer without continuationItems ends the loop; the stub has already been
            // removed, so the playlist simply stops there.
            if (moreItems == null) break;
        }
    }

    /** Follows a library grid or shelf through up to 40 pages: a continuation item
     *  on the last row is posted as a continuation, otherwise the shelf's
     *  nextContinuationData is asked for by ctoken. */
    private static void restOfLibrary(Context context, JSONObject json) throws Exception {
        // A grid keeps its rows under items and a music shelf under contents; the chosen field
        // name is also used to read each continuation page.
        JSONObject grid = find(json.opt("contents"), "gridRenderer", "musicShelfRenderer");
        if (grid == null) return;
        String field = grid.has("items") ? "items" : "contents";
        JSONArray items = grid.optJSONArray(field);
        JSONArray conts = grid.optJSONArray("continuations");
        // At most 40 rounds. Each round uses either a continuationItemRenderer on the last row or,
        // failing that, the shelf's nextContinuationData.
        for (int guard = 0; items != null && guard < 40; guard++) {
            JSONObject stub = obj(items.length() > 0 ? items.optJSONObject(items.length() - 1) : null,
                    "continuationItemRenderer", "continuationEndpoint", "continuationCommand");
            String token;
            if (stub != null) {
                items.remove(items.length() - 1);
                token = stub.optString("token");
                JSONObject more = post(context, "browse", new JSONObject().put("continuation", token));
                JSONObject action = find(more.opt("onResponseReceivedActions"), "appendContinuationItemsAction");
                JSONArray more2 = action != null ? action.optJSONArray("continuationItems") : null;
                if (more2 != null) for (int i = 0; i < more2.length(); i++) items.put(more2.opt(i));
                if (more2 == null) break;
                continue;
            }
            // conts starts as the first page's continuations and is replaced after each ctoken
            // page, so a missing list on the new page ends the loop.
            JSONObject data = obj(conts != null ? conts.optJSONObject(0) : null, "nextContinuationData");
            token = data != null ? data.optString("continuation", null) : null;
            if (token == null) break;
            // URL-encoded because the token goes into the query string twice.
            token = java.net.URLEncoder.encode(token, "UTF-8");
            // The body is left empty because post() adds the client context to it.
            JSONObject more = post(context, "browse?ctoken=" + token + "&continuation=" + token + "&type=next",
                    new JSONObject());
            JSONObject cont = find(more.opt("continuationContents"), "gridContinuation", "musicShelfContinuation");
            JSONArray moreItems = cont != null ? cont.optJSONArray(field) : null;
            conts = cont != null ? cont.optJSONArray("continuations") : null;
            if (moreItems == null) break;
            for (int i = 0; i < moreItems.length(); i++) items.put(moreItems.opt(i));
        }
    }

    /**
     * One home page part: its shelves, the filter chips read from the first part, and the token
     * for the next part, or null.
     */
    static final class HomePage {
        final List<Shelf> shelves = new ArrayList<>();
        final List<Item> chips = new ArrayList<>();  /** Filter chips, params per chip */
        String next;
    }

    /** The home page, or with a continuation token the next part of it. Params
     *  picks a filter chip; chips are read from the first page only, and
     *  {@code next} carries the token for the following part. */
    static HomePage home(Context context, String params, String continuation) throws Exception {
        JSONObject json;
        if (continuation == null) {
            JSONObject body = new JSONObject().put("browseId", "FEmusic_home");
            if (params != null) body.put("params", params);
            json = post(context, "browse", body);
        } else {
            String t = java.net.URLEncoder.encode(continuation, "UTF-8");
            // A continuation is fetched the same way as library pages, with the encoded token as
            // both ctoken and continuation and an empty body.
            json = post(context, "browse?ctoken=" + t + "&continuation=" + t + "&type=next", new JSONObject());
        }
        HomePage page = new HomePage();
        // A first page keeps its shelves under contents and a continuation under
        // continuationContents.
        walk(json.opt(continuation == null ? "contents" : "continuationContents"), page.shelves);
        // Searches the whole answer, so the token comes from whichever section list or section
        // continuation appears first; page.next stays null when that list has no
        // nextContinuationData.
        JSONObject list = find(json, "sectionListRenderer", "sectionListContinuation");
        JSONArray conts = list != null ? list.optJSONArray("continuations") : null;
        JSONObject cont = obj(conts != null ? conts.optJSONObject(0) : null, "nextContinuationData");
        page.next = cont != null ? cont.optString("continuation", null) : null;
        // Chips are read only from the first page; on later parts chipCloud is null and the list
        // stays empty.
        JSONObject chipCloud = continuation == null ? find(json.optJSONObject("contents"), "chipCloudRenderer") : null;
        JSONArray chips = chipCloud != null ? chipCloud.optJSONArray("chips") : null;
        for (int i = 0; chips != null && i < chips.length(); i++) {
            JSONObject chip = obj(chips.optJSONObject(i), "chipCloudChipRenderer");
            JSONObject nav = obj(chip, "navigationEndpoint", "browseEndpoint");
            Item item = new Item();
            item.title = text(chip != null ? chip.opt("text") : null);
            item.params = nav != null ? nav.optString("params", null) : null;
            // A chip without a title or without browse params is skipped, since home() needs the
            // params to show that filter.
            if (item.title != null && item.params != null) page.chips.add(item);
        }
        return page;
    }

    /** The first object anywhere in the tree held under one of the keys. */
    private static JSONObject find(Object node, String... keys) {
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject hit = find(arr.opt(i), keys);
                if (hit != null) return hit;
            }
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            for (String key : keys) {
                if (obj.optJSONObject(key) != null) return obj.optJSONObject(key);
            }
            java.util.Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                JSONObject hit = find(obj.opt(it.next()), keys);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * params is one of FILTERS, with null meaning unfiltered. The shelves come from walk over the
     * answer's contents.
     */
    static List<Shelf> search(Context context, String query, String params) throws Exception {
        List<Shelf> shelves = new ArrayList<>();
        JSONObject body = new JSONObject().put("query", query);
        if (params != null) body.put("params", params);
        walk(post(context, "search", body).opt("contents"), shelves);
        /** Unfiltered results may lead with an official music video; its song goes first. */
        if (params == null) songFirst(shelves);
        return shelves;
    }

    /** When the top shelf leads with an official music video, moves the matching
     *  song (same title, and the same artist when one is known) to its front. */
    static void songFirst(List<Shelf> shelves) {
        // The top shelf is the first one built from a music card shelf that has items.
        Shelf top = null;
        for (Shelf shelf : shelves) {
            if (shelf.top && !shelf.items.isEmpty()) { top = shelf; break; }
        }
        // Nothing moves unless the top shelf's first item is an official music video (OMV).
        if (top == null || !"MUSIC_VIDEO_TYPE_OMV".equals(top.items.get(0).videoType)) return;
        Item omv = top.items.get(0);
        String title = MeeTuneCanvas.normal(omv.title);
        String artist = MeeTuneCanvas.normal(omv.artist);
        for (Shelf shelf : shelves) {
            for (int i = 0; i < shelf.items.size(); i++) {
                Item item = shelf.items.get(i);
                // A candidate must be an ATV audio track whose normalized title passes
                // MeeTuneCanvas.sameTitle against the video's title.
                if (!"MUSIC_VIDEO_TYPE_ATV".equals(item.videoType)
                        || !MeeTuneCanvas.sameTitle(title, MeeTuneCanvas.normal(item.title))) continue;
                // When no artist was linked, the subtitle is used for the artist check.
                String by = MeeTuneCanvas.normal(item.artist != null ? item.artist : item.subtitle);
                // A video whose artist normalizes to empty accepts any candidate by title alone.
                if (!artist.isEmpty() && !MeeTuneCanvas.words(by, artist)) continue;
                // Only the first match moves. It is taken out of whichever shelf held it, which
                // may be the top shelf itself, and put in front of the video.
                shelf.items.remove(i);
                top.items.add(0, item);
                return;
            }
        }
    }

    /** The music video type from the renderer's watch endpoint config, if any. */
    private static String videoType(JSONObject renderer) {
        // find searches the whole renderer, so the first watchEndpointMusicConfig nested anywhere
        // in it decides the type.
        JSONObject config = find(renderer, "watchEndpointMusicConfig");
        return config != null ? config.optString("musicVideoType", null) : null;
    }

    /** Suggestions for typed input: the suggested words, and songs when offered. */
    static Suggestions suggestions(Context context, String input) throws Exception {
        // Word rows come from searchSuggestionRenderer or historySuggestionRenderer. Any other row
        // goes through item(), so the songs shelf can also hold CARD items.
        Suggestions out = new Suggestions();
        JSONObject response = post(context, "music/get_search_suggestions", new JSONObject().put("input", input));
        JSONArray sections = response.optJSONArray("contents");
        for (int s = 0; sections != null && s < sections.length(); s++) {
            Object rows = path(sections.optJSONObject(s), "searchSuggestionsSectionRenderer", "contents");
            for (int i = 0; rows instanceof JSONArray && i < ((JSONArray) rows).length(); i++) {
                JSONObject row = ((JSONArray) rows).optJSONObject(i);
                JSONObject word = first(row, "searchSuggestionRenderer", "historySuggestionRenderer");
                String text = word != null ? text(word.opt("suggestion")) : null;
                if (text != null && !text.isEmpty()) out.words.add(text);
                Item song = word == null ? item(row) : null;
                if (song != null) out.songs.items.add(song);
            }
        }
        return out;
    }

    /** Signed in with MeeTune and holding a cookie store. */
    static boolean signedIn(Context context) {
        // Both conditions are needed: signed() uses this to decide whether to send cookies at all.
        return MeeTune.signedIn(context) && WebSession.getCookieStore() != null;
    }

    /** Saves a playlist to the library, or removes it. */
    static boolean save(Context context, String playlistId, boolean saved) throws Exception {
        // Uses the like endpoints with a playlist target and returns the requested state, not
        // anything read from the answer. A failure throws from post().
        post(context, saved ? "like/like" : "like/removelike",
                new JSONObject().put("target", new JSONObject().put("playlistId", playlistId)));
        return saved;
    }

    /** Deletes one of the user's playlists and forgets its cached page. */
    static void deletePlaylist(Context context, String playlistId) throws Exception {
        post(context, "playlist/delete", new JSONObject().put("playlistId", playlistId));
        // Cache keys begin with the browseId, so this prefix matches every params and sign-in
        // variant of the playlist page. The trailing bar keeps "VLab|" from matching
        // "VLabc|null|true".
        String prefix = "VL" + playlistId + "|";
        // Removing keys while iterating keySet is allowed here because PAGES is a
        // ConcurrentHashMap, whose iterators are weakly consistent.
        for (String key : PAGES.keySet()) if (key.startsWith(prefix)) PAGES.remove(key);
    }

    /** Renames a playlist; any status but success throws. */
    static void renamePlaylist(Context context, String playlistId, String name) throws Exception {
        JSONObject response = post(context, "browse/edit_playlist", new JSONObject()
                .put("playlistId", playlistId)
                .put("actions", new JSONArray().put(new JSONObject()
                        .put("action", "ACTION_SET_PLAYLIST_NAME")
                        .put("playlistName", name))));
        // An answer with no status field counts as success.
        String status = response.optString("status", "STATUS_SUCCEEDED");
        if (!"STATUS_SUCCEEDED".equals(status)) throw new IOException("YouTube Music: " + status);
        String prefix = "VL" + playlistId + "|";
        for (String key : PAGES.keySet()) if (key.startsWith(prefix)) PAGES.remove(key);
    }

    /** The Up Next panel for a video as songs; {@code playlistId}, when given, is
     *  sent along and set on every item. */
    static List<Item> radio(Context context, String videoId, String playlistId) throws Exception {
        // Rows come from panels(), so for each counterpart of a wrapper there is a copy of the
        // primary row that carries the counterpart's videoId but the primary's title and art.
        JSONObject body = new JSONObject().put("videoId", videoId).put("isAudioOnly", true);
        if (playlistId != null) body.put("playlistId", playlistId);
        List<JSONObject> raw = new ArrayList<>();
        panels(post(context, "next", body), raw, 0);
        List<Item> items = new ArrayList<>();
        for (JSONObject r : raw) {
            Item item = new Item();
            item.videoId = r.optString("videoId", null);
            item.title = text(r.opt("title"));
            item.subtitle = text(r.opt("longBylineText"));
            item.art = thumb(r);
            item.playlistId = playlistId;
            links(item, r.opt("longBylineText"));
            // The artist text is set only when links() found an artist or channel link in the
            // byline.
            if (item.artistId != null) item.artist = artists(r.opt("longBylineText"));
            // Rows without a videoId or a title are dropped.
            if (item.videoId != null && item.title != null) items.add(item);
        }
        return items;
    }

    /** Whether the video is liked: the {@code next} answer is scanned for a like
     *  button naming this id within 800 characters, and its status is read. */
    static boolean liked(Context context, String videoId) throws Exception {
        // Scans the serialized answer rather than walking it. Each like button is tested in an
        // 800-character window that begins at its key, and the first window naming this videoId
        // decides the result.
        String dump = post(context, "next", new JSONObject()
                .put("videoId", videoId).put("isAudioOnly", true)).toString();
        int at = dump.indexOf("\"likeButtonRenderer\"");
        while (at >= 0) {
            String window = dump.substring(at, Math.min(dump.length(), at + 800));
            if (window.contains("\"videoId\":\"" + videoId + "\"")) return window.contains("\"likeStatus\":\"LIKE\"");
            at = dump.indexOf("\"likeButtonRenderer\"", at + 1);
        }
        return false;
    }

    /** The official music video's id for this video, or null when there is none. */
    static String musicVideo(Context context, String videoId) throws Exception {
        // When a wrapper pairs this video with a twin, the official member of that pair is
        // returned, which may be the video itself; a pair with no official member gives null.
        // Without a wrapper, only plain panel rows for this id are checked.
        JSONObject response = post(context, "next", new JSONObject()
                .put("videoId", videoId).put("isAudioOnly", true));
        List<JSONObject> wrappers = twins(response, videoId);
        if (!wrappers.isEmpty()) {
            for (JSONObject twin : wrappers) {
                if (official(twin)) {
                    return twin.optString("videoId", null);
                }
            }
            return null;
        }
        List<JSONObject> raw = new ArrayList<>();
        collect(response, "playlistPanelVideoRenderer", raw, 0);
        for (JSONObject r : raw) {
            if (videoId.equals(r.optString("videoId")) && official(r)) return videoId;
        }
        return null;
    }

    /** The song behind a music video — {videoId, duration text} — or null when the
     *  video has no other twin that is not official. */
    static String[] songOf(Context context, String videoId) throws Exception {
        // Returns the first twin that has its own, different id and is not an official video,
        // along with its length text, which may be null.
        for (JSONObject twin : twins(post(context, "next", new JSONObject()
                .put("videoId", videoId).put("isAudioOnly", true)), videoId)) {
            String own = twin.optString("videoId", null);
            if (own != null && !own.equals(videoId) && !official(twin)) {
                return new String[]{own, text(twin.opt("lengthText"))};
            }
        }
        return null;
    }

    /** The primary and counterpart renderers of the first panel wrapper naming this
     *  video, or an empty list. */
    private static List<JSONObject> twins(JSONObject response, String videoId) {
        // The pair lists the primary renderer first and then each counterpart. The first wrapper
        // with any member carrying this videoId is returned whole.
        List<JSONObject> wrappers = new ArrayList<>();
        collect(response, "playlistPanelVideoWrapperRenderer", wrappers, 0);
        for (JSONObject w : wrappers) {
            List<JSONObject> pair = new ArrayList<>();
            JSONObject first = obj(w, "primaryRenderer", "playlistPanelVideoRenderer");
            if (first != null) pair.add(first);
            JSONArray cps = w.optJSONArray("counterpart");
            for (int i = 0; cps != null && i < cps.length(); i++) {
                JSONObject real = obj(cps.optJSONObject(i), "counterpartRenderer", "playlistPanelVideoRenderer");
                if (real != null) pair.add(real);
            }
            for (JSONObject r : pair) {
                if (videoId.equals(r.optString("videoId"))) return pair;
            }
        }
        return new ArrayList<>();
    }

    /** A song whose title matches the name (without a " - " suffix), by one of the
     *  artists when any are given, and within 5 s of the length when both are known. */
    static Item findSong(Context context, String name, List<String> artists, long lengthMs) throws Exception {
        // Drops everything from the first spaced dash, so "Title - Live" becomes "Title"; the
        // search itself uses the first filter of FILTERS.
        String title = name.replaceFirst("\\s+-\\s+.*$", "");
        String want = MeeTuneCanvas.normal(title);
        // Only the first artist goes into the query; with no artists the query is the title
        // followed by a space.
        List<Shelf> shelves = search(context, title + " " + (artists.isEmpty() ? "" : artists.get(0)), FILTERS[1]);
        for (Shelf shelf : shelves) {
            for (Item found : shelf.items) {
                if (found.kind != SONG || found.videoId == null) continue;
                if (!MeeTuneCanvas.sameTitle(want, MeeTuneCanvas.normal(found.title))) continue;
                String by = MeeTuneCanvas.normal(found.artist != null ? found.artist : found.subtitle);
                // With no artists given every result counts as named; otherwise one normalized,
                // non-empty artist must pass MeeTuneCanvas.words against the result's artist or
                // subtitle.
                boolean named = artists.isEmpty();
                for (String artist : artists) {
                    String a = MeeTuneCanvas.normal(artist);
                    named |= !a.isEmpty() && MeeTuneCanvas.words(by, a);
                }
                if (!named) continue;
                // The length comes from the fixed duration column when present, otherwise from a
                // time at the end of the subtitle.
                long theirs = MeeTuneCanvas.durationMs(found.duration != null ? found.duration : lastTime(found.subtitle));
                // The check is skipped when either length is not above zero. For example, 210000
                // ms against 213500 ms differs by 3500 and passes, while 216000 ms differs by 6000
                // and is skipped.
                if (lengthMs > 0 && theirs > 0 && java.lang.Math.abs(theirs - lengthMs) > 5000) continue;
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the time at the very end of the text: "Artist • 3:45" gives "3:45" and "1:02:03 "
     * gives "1:02:03"; text ending in anything else gives null.
     */
    private static String lastTime(String text) {
        if (text == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d+(:\\d{2}){1,2})\\s*$").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Reads only the fixed path under navigationEndpoint.watchEndpoint; a type stored anywhere
     * else is not seen.
     */
    private static boolean official(JSONObject renderer) {
        return "MUSIC_VIDEO_TYPE_OMV".equals(path(renderer,
                "navigationEndpoint", "watchEndpoint", "watchEndpointMusicSupportedConfigs",
                "watchEndpointMusicConfig", "musicVideoType"));
    }

    /**
     * Collects every object held under key anywhere in the tree, in document order, down to depth
     * 40. Once an object holds the key, that match is added and nothing else inside that object is
     * searched.
     */
    private static void collect(Object node, String key, List<JSONObject> out, int depth) {
        if (depth > 40) return;
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            JSONObject hit = obj.optJSONObject(key);
            if (hit != null) { out.add(hit); return; }
            java.util.Iterator<String> it = obj.keys();
            while (it.hasNext()) collect(obj.opt(it.next()), key, out, depth + 1);
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) collect(arr.opt(i), key, out, depth + 1);
        }
    }

    /** Up Next rows: plain panel renderers, and for a wrapper its primary renderer
     *  plus a copy of it per counterpart carrying the counterpart's videoId. */
    private static void panels(Object node, List<JSONObject> out, int depth) {
        // Unlike collect(), a wrapper is expanded: its primary row is added, then a copy of it for
        // each counterpart with the counterpart's id. For example, primary A with counterpart B
        // gives two rows, A and A-with-videoId-B.
        if (depth > 40) return;
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            JSONObject hit = obj.optJSONObject("playlistPanelVideoRenderer");
            if (hit != null) { out.add(hit); return; }
            JSONObject wrapper = obj.optJSONObject("playlistPanelVideoWrapperRenderer");
            if (wrapper != null) {
                JSONObject primary = obj(wrapper, "primaryRenderer", "playlistPanelVideoRenderer");
                if (primary != null) {
                    out.add(primary);
                    JSONArray cps = wrapper.optJSONArray("counterpart");
                    for (int i = 0; cps != null && i < cps.length(); i++) {
                        JSONObject real = obj(cps.optJSONObject(i), "counterpartRenderer", "playlistPanelVideoRenderer");
                        String id = real != null ? real.optString("videoId", null) : null;
                        if (id == null) continue;
                        // The copy is made by reparsing the primary's text, so changing its
                        // videoId leaves the primary row unchanged. A JSONException just skips
                        // that counterpart.
                        try { out.add(new JSONObject(primary.toString()).put("videoId", id)); } catch (JSONException e) { }
                    }
                }
                // A wrapper with no primary renderer adds nothing, and its counterparts are not
                // searched either.
                return;
            }
            java.util.Iterator<String> it = obj.keys();
            while (it.hasNext()) panels(obj.opt(it.next()), out, depth + 1);
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) panels(arr.opt(i), out, depth + 1);
        }
    }

    /**
     * action is appended to "like/", as save() does with like and removelike. The method always
     * returns true after a successful post, and a failed post throws.
     */
    static boolean rate(Context context, String videoId, String action) throws Exception {
        post(context, "like/" + action, new JSONObject()
                .put("target", new JSONObject().put("videoId", videoId)));
        return true;
    }

    /**
     * Mutates body by adding the client context. The client version is "1." plus the eight-digit
     * UTC date plus ".01.00", so it changes at UTC midnight.
     */
    private static JSONObject post(Context context, String endpoint, JSONObject body) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String version = "1." + format.format(new Date()) + ".01.00";
        LocaleManager locale = LocaleManager.instance();
        JSONObject clientJson = new JSONObject()
                .put("clientName", "WEB_REMIX").put("clientVersion", version)
                .put("hl", locale.getLanguage());
        /** The country goes along when it is a two-letter code the API has not rejected. */
        String country = locale.getCountry();
        // Only two capital letters pass, so a lowercase or three-letter country is never sent; a
        // country recorded in sRejectedGl is also left out.
        if (country != null && country.matches("[A-Z]{2}") && !country.equals(sRejectedGl)) clientJson.put("gl", country);
        // body holds clientJson itself rather than a copy, so the gl removal on retry also changes
        // the body that is sent again.
        body.put("context", new JSONObject().put("client", clientJson));
        try {
            return signed(context, request(endpoint, body, version));
        } catch (HttpError e) {
            /** A 400 with gl set: retry once without it, and leave this country out
             *  of every later request. */
            if (e.code != 400 || !clientJson.has("gl")) throw e;
            // Only one country is remembered; a later 400 for a different country replaces it.
            sRejectedGl = country;
            clientJson.remove("gl");
            return signed(context, request(endpoint, body, version));
        }
    }

    /**
     * Appends prettyPrint=false with "&" when the endpoint already carries a query, as the ctoken
     * continuations do, and with "?" otherwise.
     */
    private static Request.Builder request(String endpoint, JSONObject body, String version) {
        return new Request.Builder()
                .url("https://music.youtube.com/youtubei/v1/" + endpoint
                        + (endpoint.contains("?") ? "&" : "?") + "prettyPrint=false")
                .post(RequestBody.create(body.toString(), JSON))
                .header("Origin", ORIGIN).header("X-Origin", ORIGIN)
                .header("Referer", ORIGIN + "/").header("User-Agent", UA)
                .header("X-Youtube-Client-Name", "67")   /** WEB_REMIX */
                .header("X-Youtube-Client-Version", version);
    }

    /** Reports a play to the account's history: asks {@code player} for the
     *  tracking URLs, pings the playback stats URL and hands the watchtime URL to
     *  {@link MeeTuneWatchtime}. Throws when no stats URL comes back. */
    static void addToHistory(Context context, String videoId) throws Exception {
        // The player request returns tracking URLs. A non-numeric signature timestamp makes
        // Long.parseLong throw before any request is sent.
        JSONObject body = new JSONObject().put("videoId", videoId)
                .put("racyCheckOk", true).put("contentCheckOk", true);
        /** The signature timestamp goes along when it is known. */
        String signatureTimestamp = com.dortevo.youtubeapi.app.AppService.instance().getSignatureTimestamp();
        if (signatureTimestamp != null) {
            body.put("playbackContext", new JSONObject().put("contentPlaybackContext",
                    new JSONObject().put("signatureTimestamp", Long.parseLong(signatureTimestamp))));
        }
        JSONObject playback = post(context, "player", body);
        Object url = path(playback, "playbackTracking", "videostatsPlaybackUrl", "baseUrl");
        // The error names the signature timestamp and, when present, the playability status and
        // reason, to show why no stats URL came back.
        if (!(url instanceof String)) {
            JSONObject status = playback.optJSONObject("playabilityStatus");
            throw new IOException("No playback stats URL (sts=" + signatureTimestamp + ", "
                    + (status != null ? status.optString("status") + ": " + status.optString("reason") : "no status") + ")");
        }
        /** One client playback nonce, shared by the stats and watchtime pings */
        StringBuilder cpn = new StringBuilder();
        Random random = new Random();
        // Sixteen characters drawn from the 64-character CPN_CHARS.
        for (int i = 0; i < 16; i++) cpn.append(CPN_CHARS.charAt(random.nextInt(CPN_CHARS.length())));
        // The nonce is appended to the stats URL and also passed to MeeTuneWatchtime, so both
        // pings carry the same value.
        ping(context, url + "&ver=2&c=WEB_REMIX&cpn=" + cpn);
        Object watchtime = path(playback, "playbackTracking", "videostatsWatchtimeUrl", "baseUrl");
        // A missing watchtime URL is not an error; only the stats ping is then sent.
        if (watchtime instanceof String) MeeTuneWatchtime.track(videoId, (String) watchtime, cpn.toString());
    }

    /** Requests a tracking URL, signed in when possible. */
    static void ping(Context context, String url) throws IOException {
        // Goes through signed(), so it carries the same headers and cookie handling as the API
        // calls, and a failing HTTP status throws HttpError.
        signed(context, new Request.Builder().url(url)
                .header("Origin", ORIGIN).header("Referer", ORIGIN + "/").header("User-Agent", UA));
    }

    /** Adds cookie authorization when signed in. Set-Cookie answers are adopted
     *  only while the store still holds the SAPISID the authorization was built
     *  from, so a store changed meanwhile is not overwritten. */
    private static JSONObject signed(Context context, Request.Builder builder) throws IOException {
        // When signed out, or without a cookie store, the request goes out with no cookies and no
        // Set-Cookie answers are kept.
        com.dortevo.youtubeapi.web.CookieStore store = signedIn(context) ? WebSession.getCookieStore() : null;
        if (store == null) return execute(builder.build(), null, null);
        String cookies, auth;
        // Reading the cookies and building the authorization both happen under the store's lock,
        // the same lock execute() takes when it writes cookies, so the two always match.
        synchronized (store) {
            cookies = store.get("https://music.youtube.com/");
            auth = WebSession.authorization(cookies, System.currentTimeMillis() / 1000, ORIGIN);
        }
        // If WebSession.authorization gives null, the request is sent without cookies, and
        // execute() receives no store, so answers do not touch it.
        if (auth != null) {
            builder.header("Cookie", cookies).header("Authorization", auth)
                    .header("X-Goog-AuthUser", String.valueOf(WebSession.getAuthUser()));
        }
        return execute(builder.build(), auth != null ? store : null, auth != null ? sapisid(cookies) : null);
    }

    private static JSONObject execute(Request request,
            com.dortevo.youtubeapi.web.CookieStore store, String sapisid) throws IOException {
        // try-with-resources closes the response on every path, including the HttpError and parse
        // failures.
        try (Response response = CLIENT.newCall(request).execute()) {
            List<String> fresh = store != null ? response.headers("Set-Cookie") : Collections.emptyList();
            if (!fresh.isEmpty() && sapisid != null) synchronized (store) {
                // Fresh cookies are written only if the store's SAPISID is still the one sent with
                // this request; if the store changed in the meantime, the answer's cookies are
                // dropped.
                if (sapisid.equals(sapisid(store.get("https://music.youtube.com/")))) {
                    for (String cookie : fresh) store.put("https://music.youtube.com/", cookie);
                }
            }
            // Checked after cookie adoption, so cookies set by a failing answer are still kept.
            if (!response.isSuccessful()) throw new HttpError(response.code());
            try {
                String text = response.body() != null ? response.body().string() : "";
                // An empty body parses as an empty object, so callers receive {} rather than an
                // error.
                return new JSONObject(text.isEmpty() ? "{}" : text);
            } catch (JSONException e) {
                throw new IOException("Unreadable YouTube Music response");
            }
        }
    }

    /**
     * Returns the SAPISID value from a Cookie header, for example "a=1; SAPISID=xyz; b=2" gives
     * xyz; an empty value or a null header gives null.
     */
    static String sapisid(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith("SAPISID=")) {
                String value = trimmed.substring(8);
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /**
     * Checks an object for carousel, list shelf, item section, grid and card shelf, in that order.
     * The first match builds a shelf and stops the descent there; otherwise every child except
     * header keys is walked.
     */
    private static void walk(Object node, List<Shelf> out) {
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) walk(arr.opt(i), out);
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;

            JSONObject carousel = first(obj, "musicCarouselShelfRenderer", "musicImmersiveCarouselShelfRenderer");
            if (carousel != null) {
                JSONObject head = first(carousel.optJSONObject("header"),
                        "musicCarouselShelfBasicHeaderRenderer", "musicImmersiveCarouselShelfBasicHeaderRenderer");
                Shelf shelf = new Shelf();
                if (head != null) {
                    shelf.title = text(head.opt("title"));
                    // A carousel counts as a dial when its header has both a strapline and a
                    // thumbnail, or when its title is "listen again" or "speed dial", ignoring
                    // case.
                    shelf.dial = head.has("strapline") && head.has("thumbnail")
                            || "listen again".equalsIgnoreCase(shelf.title) || "speed dial".equalsIgnoreCase(shelf.title);
                    JSONObject more = obj(head, "moreContentButton", "buttonRenderer", "navigationEndpoint", "browseEndpoint");
                    if (more != null) {
                        shelf.moreBrowseId = more.optString("browseId", null);
                        shelf.moreParams = more.optString("params", null);
                    }
                }
                items(carousel.optJSONArray("contents"), shelf);
                add(out, shelf);
                return;
            }

            JSONObject list = first(obj, "musicShelfRenderer", "musicPlaylistShelfRenderer");
            if (list != null) {
                Shelf shelf = new Shelf();
                shelf.title = text(list.opt("title"));
                JSONObject more = obj(list, "bottomEndpoint", "browseEndpoint");
                // When there is no bottom endpoint, the "more" target falls back to the link on
                // the title's first run.
                if (more == null) more = obj(firstRunEndpoint(list.opt("title")), "browseEndpoint");
                if (more != null) {
                    shelf.moreBrowseId = more.optString("browseId", null);
                    shelf.moreParams = more.optString("params", null);
                }
                items(list.optJSONArray("contents"), shelf);
                add(out, shelf);
                return;
            }

            JSONObject section = obj.optJSONObject("itemSectionRenderer");
            JSONArray sectionRows = section != null ? section.optJSONArray("contents") : null;
            // A section is taken only when its first row parses as an item; otherwise it is
            // neither added nor searched further.
            if (sectionRows != null && item(sectionRows.optJSONObject(0)) != null) {
                Shelf last = out.isEmpty() ? null : out.get(out.size() - 1);
                /** item sections join the previous shelf while it is untitled and not a top card */
                Shelf shelf = last != null && last.title == null && !last.top ? last : new Shelf();
                items(sectionRows, shelf);
                // A section that was merged into the previous shelf is not added again.
                if (shelf != last) add(out, shelf);
                return;
            }

            JSONObject grid = obj.optJSONObject("gridRenderer");
            if (grid != null) {
                Shelf shelf = new Shelf();
                shelf.title = text(path(grid, "header", "gridHeaderRenderer", "title"));
                items(grid.optJSONArray("items"), shelf);
                add(out, shelf);
                return;
            }

            JSONObject card = obj.optJSONObject("musicCardShelfRenderer");
            if (card != null) {
                Item hero = new Item();
                hero.title = text(card.opt("title"));
                hero.subtitle = text(card.opt("subtitle"));
                hero.art = thumb(obj(card, "thumbnail", "musicThumbnailRenderer"));
                /** the tap target first, then the title's link */
                endpoint(hero, card.optJSONObject("onTap"));
                hero.videoType = videoType(card.optJSONObject("onTap"));
                endpoint(hero, firstRunEndpoint(card.opt("title")));
                // A hero with a video counts as a SONG, otherwise as a CARD.
                hero.kind = hero.videoId != null ? SONG : CARD;
                hero.artist = artists(card.opt("subtitle"));
                links(hero, card.opt("subtitle"));
                hero.explicit = explicit(card.optJSONArray("subtitleBadges"));
                Shelf shelf = new Shelf();
                shelf.top = true;
                shelf.title = text(path(card, "header", "musicCardShelfHeaderBasicRenderer", "title"));
                // The hero goes in only with a title and a target; the card's other rows still
                // form the shelf, and add() drops it when both are empty.
                if (hero.title != null && (hero.videoId != null || hero.browseId != null)) shelf.items.add(hero);
                items(card.optJSONArray("contents"), shelf);
                add(out, shelf);
                return;
            }

            java.util.Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Header renderers are skipped because header() reads them as the page header, not
                // as shelves.
                if (key.endsWith("HeaderRenderer") || "header".equals(key)) continue;
                walk(obj.opt(key), out);
            }
        }
    }

    private static void add(List<Shelf> out, Shelf shelf) {
        // Empty shelves are dropped, so every shelf that walk() returns has at least one item.
        if (!shelf.items.isEmpty()) out.add(shelf);
    }

    /**
     * The video type is read from the whole row, so even a CARD row gets one when a watch config
     * is nested in it.
     */
    private static void items(JSONArray source, Shelf shelf) {
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) {
            Item item = item(source.optJSONObject(i));
            if (item != null) {
                item.videoType = videoType(source.optJSONObject(i));
                shelf.items.add(item);
            }
        }
    }

    /**
     * Reads four row shapes: two-row tiles (CARD), responsive list rows, navigation buttons (MOOD)
     * and multi-row rows. Any other shape returns null.
     */
    private static Item item(JSONObject node) {
        if (node == null) return null;
        Item item = new Item();

        JSONObject tile = node.optJSONObject("musicTwoRowItemRenderer");
        if (tile != null) {
            item.kind = CARD;
            item.title = text(tile.opt("title"));
            item.subtitle = text(tile.opt("subtitle"));
            item.art = thumb(obj(tile, "thumbnailRenderer", "musicThumbnailRenderer"));
            links(item, tile.opt("subtitle"));
            endpoint(item, tile.optJSONObject("navigationEndpoint"));
        } else {
            JSONObject song = node.optJSONObject("musicResponsiveListItemRenderer");
            if (song != null) {
                JSONArray columns = song.optJSONArray("flexColumns");
                StringBuilder subtitle = new StringBuilder();
                for (int i = 0; columns != null && i < columns.length(); i++) {
                    Object content = path(columns.optJSONObject(i), "musicResponsiveListItemFlexColumnRenderer", "text");
                    String value = text(content);
                    // The first flex column gives the title and the first target; later non-empty
                    // columns give links, artist and subtitle.
                    if (i == 0) {
                        item.title = value;
                        endpoint(item, firstRunEndpoint(content));
                    } else if (value != null && !value.isEmpty()) {
                        links(item, content);
                        if (item.artist == null) item.artist = artists(content);
                        // Columns are joined by bullets, for example "Artist • Album".
                        if (subtitle.length() > 0) subtitle.append(" \u2022 ");
                        subtitle.append(value);
                    }
                }
                item.subtitle = subtitle.toString();
                JSONArray fixed = song.optJSONArray("fixedColumns");
                // The first fixed column holds the row's duration text.
                if (fixed != null && fixed.length() > 0) item.duration = text(path(
                        fixed.optJSONObject(0), "musicResponsiveListItemFixedColumnRenderer", "text"));
                item.art = thumb(obj(song, "thumbnail", "musicThumbnailRenderer"));
                item.explicit = explicit(song.optJSONArray("badges"));
                /** Playlist rows may carry the video id in their item data */
                JSONObject metadata = song.optJSONObject("playlistItemData");
                // Filled before the overlay and row endpoints are read, so once set here,
                // endpoint() can no longer replace it or add a browseId.
                if (metadata != null && item.videoId == null) item.videoId = metadata.optString("videoId", null);
                /** The overlay play button's endpoint, then the row's own */
                endpoint(item, obj(song, "overlay", "musicItemThumbnailOverlayRenderer", "content",
                        "musicPlayButtonRenderer", "playNavigationEndpoint"));
                endpoint(item, song.optJSONObject("navigationEndpoint"));
                item.kind = item.videoId != null ? SONG : CARD;
            } else {
                JSONObject nav = node.optJSONObject("musicNavigationButtonRenderer");
                if (nav != null) {
                    item.kind = MOOD;
                    item.title = text(nav.opt("buttonText"));
                    JSONObject solid = nav.optJSONObject("solid");
                    // The color is read as a long and cast to int, which keeps its low 32 bits:
                    // 4294901760 becomes -65536, the same ARGB value.
                    item.color = solid != null ? (int) solid.optLong("leftStripeColor") : 0;
                    endpoint(item, nav.optJSONObject("clickCommand"));
                } else {
                    JSONObject multi = node.optJSONObject("musicMultiRowListItemRenderer");
                    if (multi == null) return null;
                    item.kind = SONG;
                    item.title = text(multi.opt("title"));
                    item.subtitle = text(multi.opt("subtitle"));
                    item.art = thumb(obj(multi, "thumbnail", "musicThumbnailRenderer"));
                    endpoint(item, multi.optJSONObject("onTap"));
                    if (item.videoId == null) item.kind = CARD;
                }
            }
        }

        // && binds tighter than ||: a row is dropped when it has no title, or when it has neither
        // a videoId nor a browseId.
        if (item.title == null || item.videoId == null && item.browseId == null) return null;
        return item;
    }

    /** The first album and the first artist or channel linked from the runs */
    private static void links(Item item, Object content) {
        // A missing pageType becomes the text null through String.valueOf and matches neither
        // test; after the first album and the first artist or channel, later links are ignored.
        JSONArray runs = content instanceof JSONObject ? ((JSONObject) content).optJSONArray("runs") : null;
        for (int i = 0; runs != null && i < runs.length(); i++) {
            JSONObject run = runs.optJSONObject(i);
            JSONObject nav = obj(run, "navigationEndpoint", "browseEndpoint");
            if (nav == null) continue;
            String type = String.valueOf(path(nav, "browseEndpointContextSupportedConfigs",
                    "browseEndpointContextMusicConfig", "pageType"));
            String browse = nav.optString("browseId", null);
            if (type.contains("ALBUM") && item.albumId == null) {
                item.albumId = browse;
                // The album name is taken from the run's own text, so it is empty when the run has
                // none.
                item.album = run.optString("text");
            } else if ((type.contains("ARTIST") || type.contains("USER_CHANNEL")) && item.artistId == null) {
                item.artistId = browse;
            }
        }
    }

    /** The runs' text from the first artist or channel link up to the next bullet
     *  separator, or null when no artist is linked. */
    private static String artists(Object content) {
        // Unlinked runs after the first artist are kept, so runs "A", " & ", "B", " • ", "Album"
        // give "A & B".
        if (!(content instanceof JSONObject)) return null;
        JSONArray runs = ((JSONObject) content).optJSONArray("runs");
        StringBuilder out = new StringBuilder();
        boolean still = false;
        for (int i = 0; runs != null && i < runs.length(); i++) {
            JSONObject run = runs.optJSONObject(i);
            if (run == null) continue;
            String type = String.valueOf(path(run, "navigationEndpoint", "browseEndpoint",
                    "browseEndpointContextSupportedConfigs", "browseEndpointContextMusicConfig", "pageType"));
            if (type.contains("ARTIST") || type.contains("USER_CHANNEL")) still = true;
            if (still) {
                String text = run.optString("text");
                if (text.contains("\u2022")) break;   // a separator ends the artist names
                out.append(text);
            }
        }
        if (out.length() > 0) return out.toString().trim();
        return null;
    }

    /**
     * True when any badge's inline icon type is MUSIC_EXPLICIT_BADGE; null or empty badges give
     * false.
     */
    private static boolean explicit(JSONArray badges) {
        for (int i = 0; badges != null && i < badges.length(); i++) {
            if ("MUSIC_EXPLICIT_BADGE".equals(path(badges.optJSONObject(i),
                    "musicInlineBadgeRenderer", "icon", "iconType"))) return true;
        }
        return false;
    }

    /**
     * Once either videoId or browseId is set, no later endpoint changes the item; a watch endpoint
     * is checked before a browse endpoint held by the same object.
     */
    private static void endpoint(Item item, JSONObject endpoint) {
        if (endpoint == null) return;
        /** The first endpoint seen wins: a watch endpoint sets the video, a browse endpoint the page */
        JSONObject watch = endpoint.optJSONObject("watchEndpoint");
        if (watch != null && item.videoId == null && item.browseId == null) {
            item.videoId = watch.optString("videoId", null);
            item.playlistId = watch.optString("playlistId", null);
            return;
        }
        JSONObject browse = endpoint.optJSONObject("browseEndpoint");
        if (browse != null && item.browseId == null && item.videoId == null) {
            item.browseId = browse.optString("browseId", null);
            item.params = browse.optString("params", null);
            String type = String.valueOf(path(browse, "browseEndpointContextSupportedConfigs",
                    "browseEndpointContextMusicConfig", "pageType"));
            // Artist and user-channel pages mark the item round.
            item.round = type.contains("ARTIST") || type.contains("USER_CHANNEL");
        }
    }

    /**
     * Only the first run's navigation endpoint is returned; links on later runs are ignored.
     */
    private static JSONObject firstRunEndpoint(Object text) {
        if (!(text instanceof JSONObject)) return null;
        JSONArray runs = ((JSONObject) text).optJSONArray("runs");
        JSONObject run = runs != null ? runs.optJSONObject(0) : null;
        return run != null ? run.optJSONObject("navigationEndpoint") : null;
    }

    /** The page header as a shelf holding one item, or null without a titled header. */
    private static Shelf header(JSONObject json) {
        // The strapline and subtitle are joined when both exist, for example "X" and "Y" give "X •
        // Y"; the strapline alone also becomes the artist.
        JSONObject header = findHeader(json, 0);
        if (header == null) return null;
        Item head = new Item();
        head.kind = CARD;
        head.title = text(header.opt("title"));
        String a = text(header.opt("straplineTextOne")), b = text(header.opt("subtitle"));
        head.subtitle = a != null && b != null ? a + " \u2022 " + b : a != null ? a : b;
        head.artist = a;
        String c = text(header.opt("secondSubtitle"));
        head.meta = b != null && c != null ? b + " \u2022 " + c : b != null ? b : c;
        /** The like button's playlistId is the save target and its likeStatus the saved state. */
        JSONObject mediaButton = findKey(json, "likeButtonRenderer", 0);
        if (mediaButton != null) {
            Object pid = path(mediaButton, "target", "playlistId");
            if (pid instanceof String) head.saveId = (String) pid;
            head.saved = "LIKE".equals(mediaButton.optString("likeStatus"));
        }
        Object art = path(header, "thumbnail", "musicThumbnailRenderer");
        // Falls back to the cropped square thumbnail when there is no music thumbnail.
        if (art == null) art = path(header, "thumbnail", "croppedSquareThumbnailRenderer");
        head.art = art instanceof JSONObject ? thumb((JSONObject) art) : null;
        // A header without a title gives no shelf at all, even after the other fields were read.
        if (head.title == null) return null;
        Shelf shelf = new Shelf();
        shelf.header = true;
        shelf.items.add(head);
        return shelf;
    }

    /** Depth-limited search for the first object held under the key */
    private static JSONObject findKey(Object node, String key, int depth) {
        // Unlike find(), this takes one key and stops at depth 30.
        if (depth > 30) return null;
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject hit = findKey(arr.opt(i), key, depth + 1);
                if (hit != null) return hit;
            }
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            JSONObject hit = obj.optJSONObject(key);
            if (hit != null) return hit;
            java.util.Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                JSONObject deep = findKey(obj.opt(it.next()), key, depth + 1);
                if (deep != null) return deep;
            }
        }
        return null;
    }

    /** Depth-limited search for the page header, not looking inside shelves */
    private static JSONObject findHeader(Object node, int depth) {
        // At most 12 levels deep; children are visited in key order and the first titled music
        // header wins.
        if (depth > 12) return null;
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject hit = findHeader(arr.opt(i), depth + 1);
                if (hit != null) return hit;
            }
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            java.util.Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object child = obj.opt(key);
                /** a music...HeaderRenderer with a title */
                if (key.endsWith("HeaderRenderer") && key.startsWith("music")
                        && child instanceof JSONObject && ((JSONObject) child).has("title")) return (JSONObject) child;
                if (key.endsWith("ShelfRenderer")) continue;   // shelves are not searched for the page header
                JSONObject hit = findHeader(child, depth + 1);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The last thumbnail's URL, asked for at 544 px */
    private static String thumb(JSONObject renderer) {
        // Takes either a renderer holding thumbnail.thumbnails or a thumbnails array directly, and
        // uses the last entry of the array.
        Object node = path(renderer, "thumbnail", "thumbnails");
        JSONArray thumbs = node instanceof JSONArray ? (JSONArray) node : null;
        if (thumbs == null && renderer != null) thumbs = renderer.optJSONArray("thumbnails");
        if (thumbs == null || thumbs.length() == 0) return null;
        String url = thumbs.optJSONObject(thumbs.length() - 1).optString("url", null);
        // The URL is asked for at 544 px square through sized().
        return url != null ? sized(url, 544) : null;
    }

    /** Replaces the URL's first =wN-hN size with a square of the given pixels */
    static String sized(String url, int pixels) {
        // Only the first size is replaced: "=w120-h120-l90" becomes "=w544-h544-l90", and a URL
        // without the pattern comes back unchanged.
        return url.replaceFirst("=w\\d+-h\\d+", "=w" + pixels + "-h" + pixels);
    }

    /**
     * Reads simpleText when present, otherwise joins the text of all runs; an empty runs array
     * gives "" rather than null.
     */
    private static String text(Object node) {
        if (!(node instanceof JSONObject)) return null;
        JSONObject obj = (JSONObject) node;
        if (obj.has("simpleText")) return obj.optString("simpleText");
        JSONArray runs = obj.optJSONArray("runs");
        if (runs == null) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < runs.length(); i++) out.append(runs.optJSONObject(i).optString("text"));
        return out.toString();
    }

    /**
     * Only looks at direct children, trying the keys in the order given.
     */
    private static JSONObject first(JSONObject obj, String... keys) {
        if (obj == null) return null;
        for (String key : keys) {
            JSONObject hit = obj.optJSONObject(key);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Like path(), but returns null unless the final value is an object.
     */
    private static JSONObject obj(JSONObject root, String... keys) {
        Object node = path(root, keys);
        return node instanceof JSONObject ? (JSONObject) node : null;
    }

    /**
     * Returns null as soon as a step is not an object or a key is missing; with no keys the root
     * itself comes back.
     */
    private static Object path(JSONObject root, String... keys) {
        Object node = root;
        for (String key : keys) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    private MusicApi() {
    }

    /**
     * Thrown by execute() for a failing status; post() reads the code to retry a 400 without gl.
     */
    static final class HttpError extends IOException {
        final int code;

        HttpError(int code) {
            super("YouTube Music returned HTTP " + code);
            this.code = code;
        }
    }

    /**
     * The desktop browser User-Agent sent by request() and ping().
     */
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
    static final String ORIGIN = "https://music.youtube.com";

    /**
     * 64 characters, so each random.nextInt call picks from all of them evenly.
     */
    private static final String CPN_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared by every call; callTimeout limits a whole call, including reading the body, to 20
     * seconds.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .callTimeout(20, TimeUnit.SECONDS).build();

}
