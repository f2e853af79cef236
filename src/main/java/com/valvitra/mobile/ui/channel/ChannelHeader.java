/*
 * Loads YouTube channel data through the InnerTube API and turns the JSON into small value objects
 * for the channel screen: the header, the About panel, Shorts view counts and handle-to-id
 * resolution. Every request runs on one shared background thread, and results are posted to the
 * main looper. Both caches are written only inside those main-thread posts. Parsing uses three
 * null-tolerant helpers: a fixed-key walk, a depth-first key search and a text reader. A missing
 * node therefore yields null fields rather than exceptions.
 */
package com.valvitra.mobile.ui.channel;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortevo.googlecommon.common.locale.LocaleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** YouTube InnerTube header for a channel: banner, avatar, @handle and stats, fetched with the MWEB client. */
final class ChannelHeader {
    /**
     * Fields stay null when the response lacks them; liveVideoId and liveBadge are either both set
     * or both null.
     */
    static final class Info {
        String bannerUrl, avatarUrl, title, handle, stats, description, aboutToken, liveVideoId, liveBadge;
    }

    interface Callback { void onInfo(Info info); }

    /**
     * A single thread runs every request one at a time, which also means the lazy creation of
     * sHttp inside call never races.
     */
    private static final ExecutorService sFetcher = Executors.newSingleThreadExecutor();
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    /**
     * Created on the first call and reused by every later request.
     */
    private static OkHttpClient sHttp;
    /**
     * The true access-order flag makes get refresh an entry, so removeEldestEntry evicts the least
     * recently used channel; for example, adding a 21st channel drops the one read longest ago.
     */
    private static final Map<String, Info> sCache =
            new LinkedHashMap<String, Info>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Info> eldest) {
                    return size() > 20;
                }
            };
    /**
     * Unbounded, and it holds only ids that passed the UC check in resolveHandle.
     */
    private static final Map<String, String> sHandles = new HashMap<>();

    private ChannelHeader() {}

    /**
     * On a cache hit the callback runs at once on the caller's thread. On a miss it runs later on
     * the main thread after the result is cached. When loading or parsing fails, the callback is
     * never called.
     */
    static void fetch(String channelId, Callback cb) {
        Info cached = sCache.get(channelId);
        if (cached != null) {
            cb.onInfo(cached);
            return;
        }
        sFetcher.execute(() -> {
            Info info = load(channelId);
            if (info == null) return;
            sMain.post(() -> {
                sCache.put(channelId, info);
                cb.onInfo(info);
            });
        });
    }

    /** The channel About panel (description, custom links, receipts), fetched on demand. */
    static final class About {
        String description, descriptionLabel, linksLabel, infoLabel; // null labels = section absent
        final List<String[]> links = new ArrayList<>();              // {title, host, target}
        final List<String> info = new ArrayList<>();
    }

    /**
     * Unlike fetch, this always calls back, passing null on failure. A failed request gives
     * parseAbout a null tree, and find then returns null for it.
     */
    static void fetchAbout(String aboutToken, AboutCallback cb) {
        sFetcher.execute(() -> {
            About about;
            try {
                about = parseAbout(call("browse", new JSONObject().put("continuation", aboutToken)));
            } catch (JSONException e) {
                about = null;
            }
            final About result = about;
            sMain.post(() -> cb.onAbout(result));
        });
    }

    /**
     * The view model is searched for anywhere in the tree, so its nesting depth may vary. Label
     * fields stay null when their text is blank.
     */
    static About parseAbout(JSONObject json) {
        JSONObject m = find(json, "aboutChannelViewModel");
        if (m == null) return null;
        About about = new About();
        about.description = m.optString("description", "").trim();
        about.descriptionLabel = text(m.optJSONObject("descriptionLabel"));
        about.linksLabel = text(m.optJSONObject("customLinksLabel"));
        about.infoLabel = text(m.optJSONObject("additionalInfoLabel"));
        JSONArray links = m.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            // path and text accept null, so a non-object entry simply yields a null host and is
            // skipped.
            JSONObject link = path(links.optJSONObject(i), "channelExternalLinkViewModel");
            String host = text(path(link, "link"));
            if (host == null) continue;
            JSONObject urlEndpoint = find(path(link, "link"), "urlEndpoint");
            String url = urlEndpoint != null ? urlEndpoint.optString("url", "") : "";
            String target = url.isEmpty() ? null : Uri.parse(url).getQueryParameter("q");
            if (target == null) target = url.isEmpty() ? "https://" + host : url;
            String title = text(path(link, "title"));
            // Each entry is a {title, host, target} triple, and the title defaults to the host
            // when absent.
            about.links.add(new String[]{title != null ? title : host, host, target});
        }
        String displayUrl = m.optString("displayCanonicalChannelUrl", "");
        String[] receipts = {
                displayUrl.isEmpty()
                        ? m.optString("canonicalChannelUrl", "").replaceFirst("^https?://(www\\.)?", "")
                        : displayUrl,
                m.optString("subscriberCountText"), m.optString("videoCountText"),
                m.optString("viewCountText"),
                text(m.optJSONObject("joinedDateText")), m.optString("country")};
        // Order is kept, and blank receipts are skipped.
        for (String receipt : receipts) {
            if (receipt != null && !receipt.trim().isEmpty()) about.info.add(receipt.trim());
        }
        return about;
    }

    interface AboutCallback { void onAbout(About about); }

    /** Depth-first search for the first object stored under the given key. */
    private static JSONObject find(Object node, String key) {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            if (obj.optJSONObject(key) != null) return obj.optJSONObject(key);
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                JSONObject hit = find(obj.opt(it.next()), key);
                if (hit != null) return hit;
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject hit = find(arr.opt(i), key);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    interface ViewsCallback { void onViews(Map<String, String> viewsByVideoId); }

    /** Browse params selecting a channel's Shorts tab. */
    private static final String SHORTS_TAB_PARAMS = "EgZzaG9ydHPyBgUKA5oBAA==";

    /**
     * No callback is made when the request fails or finds no Shorts.
     */
    static void fetchShortsViews(String channelId, ViewsCallback cb) {
        sFetcher.execute(() -> {
            Map<String, String> views = new HashMap<>();
            JSONObject json = browse(channelId, SHORTS_TAB_PARAMS);
            if (json != null) collectShortsViews(json, views);
            if (views.isEmpty()) return;
            sMain.post(() -> cb.onViews(views));
        });
    }

    /** Collects videoId → views text from every shortsLockupViewModel in the tree. */
    private static void collectShortsViews(Object node, Map<String, String> views) {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            JSONObject lockup = obj.optJSONObject("shortsLockupViewModel");
            if (lockup != null) {
                JSONObject cmd = path(lockup, "onTap", "innertubeCommand", "reelWatchEndpoint");
                String viewsText = text(path(lockup, "overlayMetadata", "secondaryText"));
                if (cmd != null && viewsText != null) views.put(cmd.optString("videoId"), viewsText);
            }
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                collectShortsViews(obj.opt(it.next()), views);
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) collectShortsViews(arr.opt(i), views);
        }
    }

    /** Resolves a channel handle to its UC… channel id via navigation/resolve_url. */
    static void resolveHandle(String handle, IdCallback cb) {
        String cached = sHandles.get(handle);
        if (cached != null) {
            cb.onId(cached);
            return;
        }
        sFetcher.execute(() -> {
            JSONObject json = null;
            try {
                json = call("navigation/resolve_url",
                        new JSONObject().put("url", "https://www.youtube.com/" + handle));
            } catch (JSONException ignored) {}
            JSONObject endpoint = path(json, "endpoint", "browseEndpoint");
            String id = endpoint != null ? endpoint.optString("browseId") : "";
            if (!id.startsWith("UC")) return;
            sMain.post(() -> {
                sHandles.put(handle, id);
                cb.onId(id);
            });
        });
    }

    interface IdCallback { void onId(String channelId); }

    /**
     * Plain browse without params returns the channel's default page, whose header parse reads.
     */
    private static Info load(String channelId) {
        JSONObject json = browse(channelId, null);
        return json != null ? parse(json) : null;
    }

    /**
     * params, when given, selects a tab such as Shorts; a JSONException while building the body
     * yields null, the same as a failed request.
     */
    private static JSONObject browse(String browseId, String params) {
        try {
            JSONObject body = new JSONObject().put("browseId", browseId);
            if (params != null) body.put("params", params);
            return call("browse", body);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Any failure returns null: I/O errors, timeouts after 15 seconds, non-2xx replies and
     * unparsable bodies. The context is put into the caller's body object. Its hl value makes
     * labels and counts arrive in the app's language.
     */
    private static JSONObject call(String endpoint, JSONObject body) {
        try {
            if (sHttp == null) {
                sHttp = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();
            }
            // MWEB client context with the app's UI language
            body.put("context", new JSONObject().put("client", new JSONObject()
                    .put("clientName", "MWEB")
                    .put("clientVersion", "2.20251015.01.00")
                    .put("hl", LocaleManager.instance().getLanguage())));
            Request req = new Request.Builder()
                    .url("https://www.youtube.com/youtubei/v1/" + endpoint + "?prettyPrint=false")
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                    .build();
            // try-with-resources closes the response, including its body, on every path.
            try (Response resp = sHttp.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) return null;
                return new JSONObject(resp.body().string());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A header without a title returns null, so fetch neither caches nor reports it.
     */
    static Info parse(JSONObject json) {
        JSONObject m = path(json, "header", "pageHeaderRenderer", "content", "pageHeaderViewModel");
        if (m == null) return null;
        Info info = new Info();
        info.title = text(path(m, "title", "dynamicTextViewModel", "text"));
        info.avatarUrl = largest(path(m, "image", "decoratedAvatarViewModel",
                "avatar", "avatarViewModel", "image"), 0); // 0 = take the last source
        // Live channels: avatar badged "LIVE" + a watchEndpoint in the avatar's rendererContext
        JSONObject decorated = path(m, "image", "decoratedAvatarViewModel");
        // Both the badge text and the watch videoId must be non-empty. Otherwise the check below
        // clears both fields, so a channel is never half live.
        info.liveBadge = decorated != null && path(decorated, "liveData") != null
                ? path(decorated, "liveData").optString("liveBadgeText", "").trim() : "";
        JSONObject watch = path(decorated, "rendererContext", "commandContext",
                "onTap", "innertubeCommand", "watchEndpoint");
        info.liveVideoId = watch != null ? watch.optString("videoId", "") : "";
        if (info.liveBadge.isEmpty() || info.liveVideoId.isEmpty()) {
            info.liveVideoId = info.liveBadge = null;
        }
        // Banners take the first source at least 1080 wide, so phones avoid the largest image.
        info.bannerUrl = largest(path(m, "banner", "imageBannerViewModel", "image"), 1080);
        info.description = text(path(m, "description", "descriptionPreviewViewModel",
                "description"));
        // The About continuation token is searched only inside the description node; an empty
        // token counts as absent.
        JSONObject aboutCmd = find(path(m, "description"), "continuationCommand");
        info.aboutToken = aboutCmd != null && !aboutCmd.optString("token").isEmpty()
                ? aboutCmd.optString("token") : null;

        List<String> stats = new ArrayList<>();
        // The first part that starts with @ becomes the handle, and any later @ part goes into
        // stats. For example, ["@x", "1.2M subscribers", "300 videos"] gives the handle "@x" and
        // the stats "1.2M subscribers • 300 videos".
        JSONArray rows = path(m, "metadata", "contentMetadataViewModel") != null
                ? path(m, "metadata", "contentMetadataViewModel").optJSONArray("metadataRows")
                : null;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray parts = rows.optJSONObject(i) != null
                    ? rows.optJSONObject(i).optJSONArray("metadataParts") : null;
            for (int j = 0; parts != null && j < parts.length(); j++) {
                String s = parts.optJSONObject(j) != null
                        ? text(parts.optJSONObject(j).optJSONObject("text")) : null;
                if (s == null) continue;
                if (s.startsWith("@") && info.handle == null) info.handle = s;
                else stats.add(s);
            }
        }
        info.stats = stats.isEmpty() ? null : TextUtils.join(" • ", stats);
        return info.title != null ? info : null;
    }

    /**
     * Follows keys one object at a time and returns null as soon as a step is missing or not an
     * object, or when obj is null. With no keys it returns obj itself.
     */
    private static JSONObject path(JSONObject obj, String... keys) {
        for (String key : keys) {
            if (obj == null) return null;
            obj = obj.optJSONObject(key);
        }
        return obj;
    }

    /**
     * Reads the trimmed content string, mapping a null node, a missing key or blank text to null.
     */
    private static String text(JSONObject node) {
        String s = node != null ? node.optString("content", "").trim() : "";
        return s.isEmpty() ? null : s;
    }

    /** First source at least minWidth wide, else the last source; 0 = always the last source. */
    private static String largest(JSONObject image, int minWidth) {
        JSONArray sources = image != null ? image.optJSONArray("sources") : null;
        if (sources == null || sources.length() == 0) return null;
        JSONObject best = sources.optJSONObject(sources.length() - 1);
        for (int i = 0; minWidth > 0 && i < sources.length(); i++) {
            JSONObject s = sources.optJSONObject(i);
            if (s != null && s.optInt("width") >= minWidth) { best = s; break; }
        }
        String url = best != null ? best.optString("url", "") : "";
        if (url.startsWith("//")) return "https:" + url;
        return url.startsWith("http") ? url : null;
    }
}
