/*
 * Reads the items and the next-page token out of a youtubei browse answer (a first page or a
 * continuation). It walks the whole JSON tree in order and turns each video, Short, playlist or
 * channel renderer it meets into a YouTubeMediaItem, without looking inside a renderer it has
 * taken; the last continuation token met is the next page. Stateless.
 */
package com.dortevo.youtubeapi.browse.v2;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.youtubeapi.service.data.YouTubeMediaItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Instances are built only by parse, which fills the three fields once; after it returns, the
 * getters just hand them out.
 */
public final class BrowseParser {
    /**
     * Items in the order walk meets their renderers; getItems returns this same list rather than a
     * copy.
     */
    private final List<MediaItem> mItems = new ArrayList<>();
    /**
     * Null until a continuation token is met; each later token overwrites the earlier one, so the
     * last one walked wins.
     */
    private String mNextPageKey;
    /**
     * Null when the answer has no header or findTitle finds no title in it.
     */
    private String mTitle;

    private BrowseParser() {
    }

    /**
     * The header title is read before the walk, and then walk goes over the whole answer, header
     * included, so a renderer inside the header is collected as an item too. A missing header only
     * leaves the title null.
     */
    public static BrowseParser parse(JSONObject answer) {
        BrowseParser parser = new BrowseParser();
        JSONObject header = answer.optJSONObject("header");
        if (header != null) {
            parser.mTitle = findTitle(header);
        }
        parser.walk(answer);
        return parser;
    }

    public List<MediaItem> getItems() {
        return mItems;
    }

    public String getNextPageKey() {
        return mNextPageKey;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Depth-first walk: an array is visited element by element in index order, a JSONObject key by
     * key, and any other value (string, number, boolean, JSON null) ends the branch. Each key
     * whose value is an object is dispatched by name: a recognised item renderer becomes at most
     * one item and is not descended into, so nothing nested inside it is collected; a continuation
     * renderer only updates mNextPageKey; any other key is walked further.
     */
    private void walk(Object node) {
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                walk(array.opt(i));
            }
            return;
        }
        if (!(node instanceof JSONObject)) {
            return;
        }
        JSONObject object = (JSONObject) node;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            // Arrays are not renderers themselves, so only their contents are searched; plain
            // values fall through walk and end there.
            if (!(value instanceof JSONObject)) {
                walk(value);
                continue;
            }
            JSONObject renderer = (JSONObject) value;
            YouTubeMediaItem item = null;
            switch (key) {
                case "videoRenderer":
                case "gridVideoRenderer":
                case "compactVideoRenderer":
                case "playlistVideoRenderer":
                    item = video(renderer);
                    break;
                // video() sets the Shorts flag from the thumbnail overlay, which a reel item may
                // lack; setting it afterwards forces it to true for this key.
                case "reelItemRenderer":
                    item = video(renderer);
                    item.setShorts(true);
                    break;
                case "shortsLockupViewModel":
                    item = shortsLockup(renderer);
                    break;
                case "lockupViewModel":
                    item = lockup(renderer);
                    break;
                case "channelRenderer":
                case "gridChannelRenderer":
                    item = channel(renderer);
                    break;
                case "playlistRenderer":
                case "gridPlaylistRenderer":
                    item = playlist(renderer);
                    break;
                // A continuation renderer without a readable token is skipped, so it never erases
                // a token already found.
                case "continuationItemRenderer":
                    String token = token(renderer);
                    if (token != null) {
                        mNextPageKey = token;
                    }
                    continue;
                // The value is taken only when the key exists; optString then yields its string
                // form, which may be empty.
                case "nextContinuationData":
                    if (renderer.has("continuation")) {
                        mNextPageKey = renderer.optString("continuation");
                    }
                    continue;
                // Any other key is treated as a container and searched further.
                default:
                    walk(renderer);
                    continue;
            }
            // Null comes from lockup, channel or playlist when the renderer lacks its id or has an
            // unhandled content type.
            if (item != null) {
                mItems.add(item);
            }
        }
    }

    /**
     * Fills a video item from the classic renderer shapes; a field whose source key is absent is
     * left null, set to -1 by number, or not set at all.
     */
    private static YouTubeMediaItem video(JSONObject renderer) {
        YouTubeMediaItem item = new YouTubeMediaItem();
        item.setVideoId(str(renderer, "videoId"));
        String title = text(renderer.opt("title"));
        // A missing or blank title falls back to the headline text.
        item.setTitle(title != null ? title : text(renderer.opt("headline")));
        // The first of the three bylines present wins; its text is the author, and the browse id
        // of its first run that has one is the channel.
        JSONObject byline = first(renderer, "ownerText", "shortBylineText", "longBylineText");
        if (byline != null) {
            item.setAuthor(text(byline));
            item.setChannelId(browseId(byline));
        }
        item.setCardImageUrl(thumbnail(renderer.optJSONObject("thumbnail")));
        String published = text(renderer.opt("publishedTimeText"));
        item.setProductionDate(published);
        // number gives -1 when the text is missing or has no digits, which the videoInfo loop
        // below reads as still unknown.
        item.setViewCount(number(text(renderer.opt("viewCountText"))));
        // A playlist's rows give the views and the age only as the parts of one videoInfo line.
        JSONArray info = renderer.optJSONObject("videoInfo") != null
                ? renderer.optJSONObject("videoInfo").optJSONArray("runs") : null;
        // Only fills gaps: a run containing "view" sets the count just while it is still at most
        // 0, and a run containing "ago" sets the date just while it is null; e.g. runs "1.2K
        // views", " • ", "3 days ago" give 1200 and "3 days ago".
        for (int i = 0; info != null && i < info.length(); i++) {
            String part = info.optJSONObject(i) != null ? str(info.optJSONObject(i), "text") : null;
            if (part != null && part.contains("view") && item.getViewCount() <= 0) {
                item.setViewCount(number(part));
            } else if (part != null && part.contains("ago") && item.getProductionDate() == null) {
                item.setProductionDate(part);
            }
        }
        // The text form wins over lengthSeconds; e.g. "4:05" gives 245000 ms, and lengthSeconds
        // 245 gives the same.
        String length = text(renderer.opt("lengthText"));
        if (length != null) {
            item.setDurationMs(durationMs(length));
        } else if (renderer.has("lengthSeconds")) {
            item.setDurationMs(renderer.optLong("lengthSeconds") * 1000);
        }
        JSONObject upcoming = renderer.optJSONObject("upcomingEventData");
        // startTime is read as seconds and turned into milliseconds; a missing startTime gives 0.
        if (upcoming != null) {
            item.setUpcoming(true);
            item.setPublishedDate(upcoming.optLong("startTime") * 1000);
        }
        // Live is set from either a LIVE_NOW badge or a LIVE time-status overlay.
        item.setLive(hasStyle(renderer.optJSONArray("badges"), "metadataBadgeRenderer", "BADGE_STYLE_TYPE_LIVE_NOW")
                || hasStyle(renderer.optJSONArray("thumbnailOverlays"), "thumbnailOverlayTimeStatusRenderer", "LIVE"));
        // This assignment overwrites any earlier Shorts flag, so a caller must set it afterwards
        // when the renderer kind already implies a Short.
        item.setShorts(hasStyle(renderer.optJSONArray("thumbnailOverlays"), "thumbnailOverlayTimeStatusRenderer", "SHORTS"));
        // The UPCOMING overlay only ever adds the flag and never clears one set from
        // upcomingEventData.
        if (hasStyle(renderer.optJSONArray("thumbnailOverlays"), "thumbnailOverlayTimeStatusRenderer", "UPCOMING")) {
            item.setUpcoming(true);
        }
        return item;
    }

    /**
     * The id comes from the tap command's reel endpoint, else from entityId with its shelf prefix
     * cut off; e.g. entityId "shorts-shelf-item-abc" gives "abc". Title and views come from the
     * overlay texts, the image from the first thumbnail source, and the item is always marked as a
     * Short.
     */
    private static YouTubeMediaItem shortsLockup(JSONObject model) {
        YouTubeMediaItem item = new YouTubeMediaItem();
        JSONObject reel = path(model, "onTap", "innertubeCommand", "reelWatchEndpoint");
        item.setVideoId(reel != null ? str(reel, "videoId") : null);
        if (item.getVideoId() == null) {
            String entity = str(model, "entityId");
            item.setVideoId(entity != null ? entity.replace("shorts-shelf-item-", "") : null);
        }
        JSONObject overlay = model.optJSONObject("overlayMetadata");
        if (overlay != null) {
            JSONObject primary = overlay.optJSONObject("primaryText");
            JSONObject secondary = overlay.optJSONObject("secondaryText");
            item.setTitle(primary != null ? str(primary, "content") : null);
            item.setViewCount(number(secondary != null ? str(secondary, "content") : null));
        }
        JSONArray sources = model.optJSONObject("thumbnail") != null
                ? model.optJSONObject("thumbnail").optJSONArray("sources") : null;
        // The first source is taken here, unlike thumbnail(), which takes the last entry.
        if (sources != null && sources.length() > 0) {
            item.setCardImageUrl(str(sources.optJSONObject(0), "url"));
        }
        item.setShorts(true);
        return item;
    }

    /**
     * A missing contentId, or a content type naming neither a playlist nor a video, yields null so
     * walk adds nothing.
     */
    private static YouTubeMediaItem lockup(JSONObject model) {
        // optString gives an empty string when contentType is missing, so both contains checks
        // below fail and null is returned.
        String type = model.optString("contentType");
        String id = str(model, "contentId");
        if (id == null) {
            return null;
        }
        YouTubeMediaItem item = new YouTubeMediaItem();
        // PLAYLIST is checked first, so a type naming both is read as a playlist.
        if (type.contains("PLAYLIST")) {
            item.setPlaylistId(id);
        } else if (type.contains("VIDEO")) {
            item.setVideoId(id);
        } else {
            return null;
        }
        JSONObject metadata = path(model, "metadata", "lockupMetadataViewModel");
        if (metadata != null) {
            JSONObject title = metadata.optJSONObject("title");
            item.setTitle(title != null ? str(title, "content") : null);
            JSONArray rows = path(metadata, "metadata", "contentMetadataViewModel") != null
                    ? path(metadata, "metadata", "contentMetadataViewModel").optJSONArray("metadataRows") : null;
            // The very first part of the first row is always taken as the author; later parts
            // containing "view" or "ago" become count and date, a later match overwriting an
            // earlier one, and other parts are ignored.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONArray parts = rows.optJSONObject(i) != null ? rows.optJSONObject(i).optJSONArray("metadataParts") : null;
                for (int j = 0; parts != null && j < parts.length(); j++) {
                    JSONObject text = parts.optJSONObject(j) != null ? parts.optJSONObject(j).optJSONObject("text") : null;
                    String content = text != null ? str(text, "content") : null;
                    if (content == null) {
                        continue;
                    }
                    if (i == 0 && j == 0) {
                        item.setAuthor(content);
                    } else if (content.contains("view")) {
                        item.setViewCount(number(content));
                    } else if (content.contains("ago")) {
                        item.setProductionDate(content);
                    }
                }
            }
        }
        return item;
    }

    /**
     * A channel item needs channelId; its title is also stored as the author.
     */
    private static YouTubeMediaItem channel(JSONObject renderer) {
        String channelId = str(renderer, "channelId");
        if (channelId == null) {
            return null;
        }
        YouTubeMediaItem item = new YouTubeMediaItem();
        item.setChannelId(channelId);
        item.setTitle(text(renderer.opt("title")));
        item.setAuthor(item.getTitle());
        item.setCardImageUrl(thumbnail(renderer.optJSONObject("thumbnail")));
        return item;
    }

    /**
     * An array of thumbnail sets, when present, wins: its first set is used and thumbnail() then
     * picks that set's last image; otherwise the single thumbnail object is used.
     */
    private static YouTubeMediaItem playlist(JSONObject renderer) {
        String playlistId = str(renderer, "playlistId");
        if (playlistId == null) {
            return null;
        }
        YouTubeMediaItem item = new YouTubeMediaItem();
        item.setPlaylistId(playlistId);
        item.setTitle(text(renderer.opt("title")));
        JSONObject byline = first(renderer, "shortBylineText", "longBylineText");
        if (byline != null) {
            item.setAuthor(text(byline));
        }
        JSONArray thumbnails = renderer.optJSONArray("thumbnails");
        item.setCardImageUrl(thumbnail(thumbnails != null ? thumbnails.optJSONObject(0) : renderer.optJSONObject("thumbnail")));
        return item;
    }

    /**
     * The token is looked for under continuationEndpoint first and then under a button's command;
     * null when neither path exists.
     */
    private static String token(JSONObject renderer) {
        JSONObject command = path(renderer, "continuationEndpoint", "continuationCommand");
        if (command == null) {
            command = path(renderer, "button", "buttonRenderer", "command", "continuationCommand");
        }
        return command != null ? str(command, "token") : null;
    }

    /**
     * Tries each header renderer in key order: its title text wins, else the page header view
     * model's dynamic title. The first renderer with either path decides, even when that path's
     * content is empty, in which case null is returned.
     */
    private static String findTitle(JSONObject header) {
        Iterator<String> keys = header.keys();
        while (keys.hasNext()) {
            JSONObject renderer = header.optJSONObject(keys.next());
            if (renderer != null) {
                String title = text(renderer.opt("title"));
                if (title != null) {
                    return title;
                }
                JSONObject pageTitle = path(renderer, "content", "pageHeaderViewModel", "title", "dynamicTextViewModel", "text");
                if (pageTitle != null) {
                    return str(pageTitle, "content");
                }
            }
        }
        return null;
    }

    /**
     * "12:34" or "1:02:03" in ms; 0 when unreadable.
     */
    static long durationMs(String length) {
        // Parts are read left to right, each multiplying the total so far by 60; e.g. "1:02:03"
        // gives (1*60+2)*60+3 = 3723 s = 3723000 ms. Any part that is not a whole number,
        // including an empty one, makes the whole result 0.
        long seconds = 0;
        for (String part : length.trim().split(":")) {
            try {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return seconds * 1000;
    }

    /**
     * The digits of a count text ("1,234 views" gives 1234); -1 when there are none. Abbreviated
     * counts ("1.2K views") are read as their multiple.
     */
    static int number(String text) {
        if (text == null) {
            return -1;
        }
        // Only an uppercase K, M or B right after the number (spaces allowed) and followed by a
        // word boundary counts as a suffix; e.g. "1.2K views" gives 1.2*1000 = 1200, and "3B" is
        // capped at Integer.MAX_VALUE.
        java.util.regex.Matcher short_ = java.util.regex.Pattern.compile("([\\d.]+)\\s*([KMB])\\b").matcher(text);
        if (short_.find()) {
            double value = Double.parseDouble(short_.group(1));
            double scale = "K".equals(short_.group(2)) ? 1e3 : "M".equals(short_.group(2)) ? 1e6 : 1e9;
            return (int) Math.min(Integer.MAX_VALUE, value * scale);
        }
        // Without a suffix every non-digit is dropped, so "1,234 views" becomes "1234"; separators
        // and decimal points are lost alike.
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            // A text with no digits reads as 0 only when it starts with "no " in any case, e.g.
            // "No views"; otherwise -1 means unknown.
            return text.toLowerCase().startsWith("no ") ? 0 : -1;
        }
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            // A digit run too long for an int is clamped to Integer.MAX_VALUE rather than failing.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * True when any element wraps the named renderer with exactly this style; a null array gives
     * false.
     */
    private static boolean hasStyle(JSONArray array, String rendererName, String style) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject renderer = array.optJSONObject(i) != null ? array.optJSONObject(i).optJSONObject(rendererName) : null;
            if (renderer != null && style.equals(renderer.optString("style"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of the first name, in the order given, that holds an object; null when
     * none does.
     */
    private static JSONObject first(JSONObject object, String... names) {
        for (String name : names) {
            JSONObject value = object.optJSONObject(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the browseId of the first run that has a browse endpoint, which is null if that
     * endpoint lacks the field.
     */
    private static String browseId(JSONObject text) {
        JSONArray runs = text.optJSONArray("runs");
        for (int i = 0; runs != null && i < runs.length(); i++) {
            JSONObject endpoint = path(runs.optJSONObject(i), "navigationEndpoint", "browseEndpoint");
            if (endpoint != null) {
                return str(endpoint, "browseId");
            }
        }
        return null;
    }

    /**
     * The last (largest) thumbnail's URL, made absolute.
     */
    public static String thumbnail(JSONObject thumbnail) {
        // A URL starting with "//" gets "https:" in front, any other URL is returned as is; a
        // missing object or empty list gives null.
        JSONArray thumbnails = thumbnail != null ? thumbnail.optJSONArray("thumbnails") : null;
        if (thumbnails == null || thumbnails.length() == 0) {
            return null;
        }
        String url = str(thumbnails.optJSONObject(thumbnails.length() - 1), "url");
        return url != null && url.startsWith("//") ? "https:" + url : url;
    }

    /**
     * A plain string, a simpleText object or the joined runs; null when blank.
     */
    public static String text(Object value) {
        // A plain string is returned untrimmed; only blank ones become null.
        if (value instanceof String) {
            return ((String) value).trim().isEmpty() ? null : (String) value;
        }
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject object = (JSONObject) value;
        // Precedence: simpleText, then the runs joined with no separator, then a content field
        // when there are no runs; runs that are not objects are skipped.
        String simple = str(object, "simpleText");
        if (simple != null) {
            return simple;
        }
        JSONArray runs = object.optJSONArray("runs");
        if (runs == null) {
            return str(object, "content");
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.optJSONObject(i);
            if (run != null) {
                result.append(run.optString("text"));
            }
        }
        return result.toString().trim().isEmpty() ? null : result.toString();
    }

    /**
     * Follows the names one object at a time; a missing or non-object step gives null, and with no
     * names the object itself is returned.
     */
    public static JSONObject path(JSONObject object, String... names) {
        JSONObject current = object;
        for (String name : names) {
            if (current == null) {
                return null;
            }
            current = current.optJSONObject(name);
        }
        return current;
    }

    public static String str(JSONObject object, String name) {
        // Missing keys, JSON null and empty strings all come back as null; optString turns a
        // number or boolean value into its text form.
        if (object == null || !object.has(name) || object.isNull(name)) {
            return null;
        }
        String value = object.optString(name);
        return value.isEmpty() ? null : value;
    }
}
