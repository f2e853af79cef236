/*
 * The feeds behind the home screen and the background workers: the subscriptions feed and the
 * subscribed channels (signed-in youtubei browse of FEsubscriptions / FEchannels through
 * WebSession), channel RSS feeds (www.youtube.com/feeds/videos.xml), a playlist's or channel's
 * videos and the Shorts found on the home feed (browse, signed when a session exists, else
 * anonymous), each page continued by its token. Stateless singleton: every call asks YouTube.
 */
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.youtubeapi.browse.v2.BrowseApiHelper;
import com.dortevo.youtubeapi.browse.v2.BrowseParser;
import com.dortevo.youtubeapi.common.helpers.ApiHelper;
import com.dortevo.youtubeapi.common.helpers.AppClient;
import com.dortevo.youtubeapi.service.data.YouTubeMediaGroup;
import com.dortevo.youtubeapi.service.data.YouTubeMediaItem;
import com.dortevo.youtubeapi.web.WebSession;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import io.reactivex.rxjava3.core.Observable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public final class YouTubeContentService implements ContentService {
    private static final YouTubeContentService sInstance = new YouTubeContentService();
    private static final String YT_NS = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    /** Pages of subscribed channels read at most, so a huge list can't loop forever. */
    private static final int MAX_CHANNEL_PAGES = 30;

    private YouTubeContentService() {
    }

    public static YouTubeContentService instance() {
        return sInstance;
    }

    @Override
    public MediaGroup getSubscriptions() {
        return browse("FEsubscriptions", null, true, false);
    }

    @Override
    public MediaGroup getRssFeed(String... channelIds) {
        List<MediaItem> items = new ArrayList<>();
        IOException failure = null;
        int loaded = 0;
        for (String channelId : channelIds) {
            try {
                String xml = ApiHelper.get(ApiHelper.ORIGIN + "/feeds/videos.xml?channel_id="
                        + URLEncoder.encode(channelId, "UTF-8"), AppClient.WEB);
                items.addAll(parseRss(xml));
                loaded++;
            } catch (IOException e) {
                failure = e;
            }
        }
        // One dead channel must not hide the others; only a feed where nothing loaded fails.
        if (loaded == 0 && failure != null) {
            throw new UncheckedIOException(failure);
        }
        items.sort((a, b) -> Long.compare(b.getPublishedDate(), a.getPublishedDate()));
        return new YouTubeMediaGroup(null, items, null, false, false);
    }

    @Override
    public MediaGroup getGroup(MediaItem item) {
        if (item.getPlaylistId() != null) {
            String playlistId = item.getPlaylistId();
            return browse(playlistId.startsWith("VL") ? playlistId : "VL" + playlistId, null, WebSession.isSignedIn(), false);
        }
        if (item.getChannelId() != null) {
            return browse(item.getChannelId(), item.getParams() != null ? item.getParams()
                    : BrowseApiHelper.getChannelTabParams(BrowseApiHelper.TAB_VIDEOS), WebSession.isSignedIn(), false);
        }
        throw new IllegalArgumentException("The item names no playlist or channel");
    }

    /**
     * The Shorts of the home feed; later pages come from continueGroupObserve.
     */
    @Override
    public Observable<MediaGroup> getShortsObserve() {
        return RxHelper.fromCallable(() -> browse("FEwhat_to_watch", null, WebSession.isSignedIn(), true));
    }

    @Override
    public Observable<MediaGroup> continueGroupObserve(MediaGroup group) {
        return RxHelper.fromCallable(() -> {
            String key = group != null ? group.getNextPageKey() : null;
            if (key == null) {
                return null;
            }
            boolean signed = group instanceof YouTubeMediaGroup ? ((YouTubeMediaGroup) group).isSigned() : WebSession.isSignedIn();
            boolean shortsOnly = group instanceof YouTubeMediaGroup && ((YouTubeMediaGroup) group).isShortsOnly();
            return toGroup(post(BrowseApiHelper.getContinuationQuery(AppClient.WEB, key), signed), group.getTitle(), signed, shortsOnly);
        });
    }

    @Override
    public Observable<MediaGroup> getSubscribedChannelsByNameObserve() {
        return RxHelper.fromCallable(() -> {
            List<MediaItem> channels = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            YouTubeMediaGroup page = browse("FEchannels", null, true, false);
            for (int i = 0; page != null && i < MAX_CHANNEL_PAGES; i++) {
                for (MediaItem item : page.getMediaItems()) {
                    if (item.getVideoId() == null && item.getChannelId() != null && ids.add(item.getChannelId())) {
                        channels.add(item);
                    }
                }
                page = page.getNextPageKey() == null ? null : toGroup(post(BrowseApiHelper.getContinuationQuery(
                        AppClient.WEB, page.getNextPageKey()), true), null, true, false);
            }
            channels.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
                    a.getTitle() != null ? a.getTitle() : "", b.getTitle() != null ? b.getTitle() : ""));
            return new YouTubeMediaGroup(null, channels, null, true, false);
        });
    }

    private YouTubeMediaGroup browse(String browseId, String params, boolean signed, boolean shortsOnly) {
        return toGroup(post(BrowseApiHelper.getBrowseQuery(AppClient.WEB, browseId, params), signed), null, signed, shortsOnly);
    }

    /**
     * Signed requests go through WebSession (which throws NOT_SIGNED_IN without a session); the
     * others are anonymous.
     */
    private static JSONObject post(String query, boolean signed) {
        try {
            return signed ? WebSession.post("browse", new JSONObject(query)) : ApiHelper.post(AppClient.WEB, "browse", query);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static YouTubeMediaGroup toGroup(JSONObject answer, String title, boolean signed, boolean shortsOnly) {
        BrowseParser parser = BrowseParser.parse(answer);
        List<MediaItem> items = parser.getItems();
        if (shortsOnly) {
            List<MediaItem> shorts = new ArrayList<>();
            for (MediaItem item : items) {
                if (item.isShorts() && item.getVideoId() != null) {
                    shorts.add(item);
                }
            }
            items = shorts;
        }
        return new YouTubeMediaGroup(title != null ? title : parser.getTitle(), items, parser.getNextPageKey(), signed, shortsOnly);
    }

    /**
     * The entries of a channel's Atom feed, in feed order.
     */
    static List<MediaItem> parseRss(String xml) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("Unreadable channel feed", e);
        }
        NodeList entries = document.getElementsByTagNameNS(ATOM_NS, "entry");
        if (entries.getLength() == 0) {
            return Collections.emptyList();
        }
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            YouTubeMediaItem item = new YouTubeMediaItem();
            item.setVideoId(childText(entry, YT_NS, "videoId"));
            item.setChannelId(childText(entry, YT_NS, "channelId"));
            item.setTitle(childText(entry, ATOM_NS, "title"));
            Element author = first(entry, ATOM_NS, "author");
            item.setAuthor(author != null ? childText(author, ATOM_NS, "name") : null);
            String published = childText(entry, ATOM_NS, "published");
            item.setProductionDate(published);
            if (published != null) {
                try {
                    item.setPublishedDate(OffsetDateTime.parse(published).toInstant().toEpochMilli());
                } catch (RuntimeException e) {
                    // an unreadable date leaves 0: the entry sorts last
                }
            }
            Element thumbnail = first(entry, MEDIA_NS, "thumbnail");
            item.setCardImageUrl(thumbnail != null ? thumbnail.getAttribute("url") : null);
            Element statistics = first(entry, MEDIA_NS, "statistics");
            if (statistics != null && !statistics.getAttribute("views").isEmpty()) {
                try {
                    item.setViewCount(Integer.parseInt(statistics.getAttribute("views")));
                } catch (NumberFormatException e) {
                    item.setViewCount(Integer.MAX_VALUE);
                }
            }
            items.add(item);
        }
        return items;
    }

    private static Element first(Element parent, String namespace, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static String childText(Element parent, String namespace, String name) {
        Element element = first(parent, namespace, name);
        return element != null ? element.getTextContent().trim() : null;
    }
}
