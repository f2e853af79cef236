/*
 * The home feed's data: the Shorts page is read out of a youtubei browse answer (only Shorts kept,
 * the continuation token kept for the next page), a continuation answer pages on, and a channel's
 * RSS feed gives its uploads with ids, dates and views.
 */
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.youtubeapi.service.data.YouTubeMediaItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Builds youtubei and RSS answers by hand and feeds them to the static parsers of
 * YouTubeContentService, so parsing is checked without any server. The helpers write the JSON of a
 * long video, a Shorts shelf item and a continuation item; the first test nests them as a home
 * browse answer does and then parses a continuation answer, and the second parses one Atom feed
 * entry.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeContentServiceTest {
    /**
     * A richItemRenderer long video with fixed owner Chan and channel UCchan, length 1:02:03,
     * 1,234 views and a relative publish time; only id and title vary.
     */
    private static String video(String id, String title) {
        return "{\"richItemRenderer\":{\"content\":{\"videoRenderer\":{\"videoId\":\"" + id + "\",\"title\":{\"runs\":[{\"text\":\""
                + title + "\"}]},\"ownerText\":{\"runs\":[{\"text\":\"Chan\",\"navigationEndpoint\":{\"browseEndpoint\":"
                + "{\"browseId\":\"UCchan\"}}}]},\"lengthText\":{\"simpleText\":\"1:02:03\"},"
                + "\"viewCountText\":{\"simpleText\":\"1,234 views\"},\"publishedTimeText\":{\"simpleText\":\"2 days ago\"}}}}}";
    }

    /**
     * A shortsLockupViewModel whose video id sits in the reelWatchEndpoint, titled S plus the id,
     * with 1.5K views as secondary text.
     */
    private static String shortItem(String id) {
        return "{\"shortsLockupViewModel\":{\"entityId\":\"shorts-shelf-item-" + id + "\",\"onTap\":{\"innertubeCommand\":"
                + "{\"reelWatchEndpoint\":{\"videoId\":\"" + id + "\"}}},\"overlayMetadata\":{\"primaryText\":{\"content\":\"S "
                + id + "\"},\"secondaryText\":{\"content\":\"1.5K views\"}}}}";
    }

    /**
     * The item that ends a page and carries the token for the next one.
     */
    private static String continuation(String token) {
        return "{\"continuationItemRenderer\":{\"continuationEndpoint\":{\"continuationCommand\":{\"token\":\"" + token + "\"}}}}";
    }

    @Test
    public void shortsPageKeepsOnlyShortsAndPagesOn() throws Exception {
        // One long video, a shelf of two Shorts and a continuation, all in the selected tab's
        // grid.
        JSONObject home = new JSONObject("{\"contents\":{\"twoColumnBrowseResultsRenderer\":{\"tabs\":[{\"tabRenderer\":"
                + "{\"selected\":true,\"content\":{\"richGridRenderer\":{\"contents\":[" + video("v1", "Long one") + ","
                + "{\"richSectionRenderer\":{\"content\":{\"richShelfRenderer\":{\"contents\":[{\"richItemRenderer\":{\"content\":"
                + shortItem("s1") + "}},{\"richItemRenderer\":{\"content\":" + shortItem("s2") + "}}]}}}},"
                + continuation("PAGE2") + "]}}}}]}}}");
        // With the last flag true only Shorts are kept, so v1 is dropped and s1 and s2 remain in
        // shelf order.
        MediaGroup first = YouTubeContentService.toGroup(home, null, false, true);
        List<MediaItem> items = first.getMediaItems();
        assertEquals(2, items.size());
        assertEquals("s1", items.get(0).getVideoId());
        assertEquals("S s2", items.get(1).getTitle());
        // 1.5K views reads as 1.5 × 1000 = 1500.
        assertEquals(1500, ((YouTubeMediaItem) items.get(1)).getViewCount());
        assertEquals("PAGE2", first.getNextPageKey());

        JSONObject next = new JSONObject("{\"onResponseReceivedActions\":[{\"appendContinuationItemsAction\":"
                + "{\"continuationItems\":[" + video("v2", "Another") + "]}}]}");
        // A continuation answer with no continuation item, parsed with the Shorts filter off, so
        // its long video is kept.
        MediaGroup second = YouTubeContentService.toGroup(next, null, false, false);
        MediaItem item = second.getMediaItems().get(0);
        assertEquals("v2", item.getVideoId());
        assertEquals("Chan", item.getAuthor());
        assertEquals("UCchan", item.getChannelId());
        // 1:02:03 is 1×3600 + 2×60 + 3 = 3723 s, so 3723000 ms.
        assertEquals(3723000L, item.getDurationMs());
        // The comma in 1,234 is dropped when the count is read.
        assertEquals(1234, ((YouTubeMediaItem) item).getViewCount());
        assertFalse(item.isShorts());
        assertNull("the last page ends the feed", second.getNextPageKey());
    }

    @Test
    public void rssFeedGivesUploads() throws Exception {
        // One Atom entry in the yt and media namespaces; the title holds an escaped ampersand and
        // the statistics element gives 42 views.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Chan</title><entry><id>yt:video:abc</id><yt:videoId>abc</yt:videoId><yt:channelId>UCx</yt:channelId>"
                + "<title>First &amp; best</title><author><name>Chan</name></author><published>2024-05-01T10:00:00+00:00</published>"
                + "<media:group><media:thumbnail url=\"https://i.ytimg.com/vi/abc/hqdefault.jpg\" width=\"480\" height=\"360\"/>"
                + "<media:community><media:statistics views=\"42\"/></media:community></media:group></entry></feed>";
        List<MediaItem> items = YouTubeContentService.parseRss(xml);
        assertEquals(1, items.size());
        MediaItem item = items.get(0);
        assertEquals("abc", item.getVideoId());
        assertEquals("UCx", item.getChannelId());
        // The XML entity is decoded, so the title reads with a plain ampersand.
        assertEquals("First & best", item.getTitle());
        assertEquals("Chan", item.getAuthor());
        // The published timestamp with its +00:00 offset becomes epoch milliseconds.
        assertEquals(1714557600000L, item.getPublishedDate());
        assertEquals(42, ((YouTubeMediaItem) item).getViewCount());
        // The card image comes from the media:thumbnail url.
        assertTrue(item.getCardImageUrl().endsWith("hqdefault.jpg"));
    }
}
