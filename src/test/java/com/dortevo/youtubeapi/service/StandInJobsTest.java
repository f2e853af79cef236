/*
 * The service layer's jobs run through the app's own code against the stand-in server: the home
 * feed's Shorts and its next pages, the signed-in subscriptions feed and subscribed channels,
 * a channel's videos as a group, channel RSS feeds merged newest first, web sign-in through the WebView's cookies, a video's format info with its DASH manifest and
 * storyboard, the playback fix that moves to another client, a channel's community posts paged by
 * continuation and liked, a post's comments read and written, and sending a live chat message
 * that then shows in the chat.
 */
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.CommunityService;
import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.ChatItem;
import com.dortevo.mediaserviceinterfaces.data.CommentGroup;
import com.dortevo.mediaserviceinterfaces.data.CommentItem;
import com.dortevo.mediaserviceinterfaces.data.CommunityPost;
import com.dortevo.mediaserviceinterfaces.data.CommunityPostPage;
import com.dortevo.mediaserviceinterfaces.data.LiveChatMessageResult;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.mediaserviceinterfaces.data.MediaItemStoryboard;
import com.dortevo.youtubeapi.StandIn;
import com.dortevo.youtubeapi.chat.LiveChatMessageSender;
import com.dortevo.youtubeapi.chat.YouTubeLiveChatService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs each service job end to end against the StandIn server and takes what it expects from that
 * server's own data sets (videos, account, posts, comments) through StandIn.data, so the checks
 * follow whatever the data holds. The server is started once for the class and every test ends
 * signed out, so a test that needs the account calls StandIn.signIn itself and cannot inherit a
 * session. Paged reads follow next-page keys or tokens under a page cap, so a feed that never ends
 * fails an assertion instead of hanging. Likes and comments persist while the server runs, so
 * writes are checked against the state read first or with texts made unique by System.nanoTime.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInJobsTest {
    /**
     * Runs once before any test of the class, because every service call below is answered by the
     * StandIn server.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    /**
     * Runs after every test, passed or failed, so a signIn made by one test never leaves the next
     * reading as the signed-in account; tests that need the account sign in again themselves.
     */
    @After
    public void signOut() {
        StandIn.signOut();
    }

    /**
     * The StandIn video list; the tests read an id and a channel from each entry, and a title and
     * the short and live flags where present.
     */
    private static JSONArray videos() throws Exception {
        return StandIn.data("videos").getJSONArray("videos");
    }

    @Test
    public void homeShortsPageAndNextPages() throws Exception {
        // Ids of the entries flagged short; optBoolean treats a missing flag as false, so
        // unflagged videos count as long ones.
        Set<String> shorts = new HashSet<>();
        JSONArray all = videos();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optBoolean("short")) {
                shorts.add(all.getJSONObject(i).getString("id"));
            }
        }
        ContentService service = YouTubeServiceManager.instance().getContentService();
        MediaGroup page = service.getShortsObserve().blockingFirst();
        // The first page must be non-empty and hold only ids from that set, so a long video
        // leaking into the Shorts feed fails here.
        assertFalse(page.getMediaItems().isEmpty());
        for (MediaItem item : page.getMediaItems()) {
            assertTrue(item.getVideoId() + " is a Short", shorts.contains(item.getVideoId()));
        }
        int pages = 1;
        // Follows continuation keys until the feed returns none; the cap of 20 pages stops a feed
        // that never ends, which then fails the null check. Example: three pages end with pages ==
        // 3 and a null key, passing both assertions.
        while (page.getNextPageKey() != null && pages < 20) {
            page = service.continueGroupObserve(page).blockingFirst();
            pages++;
        }
        assertTrue("the feed has more than one page", pages > 1);
        assertEquals("the feed ends", null, page.getNextPageKey());
    }

    @Test
    public void subscriptionsFeedAndChannels() throws Exception {
        // The ids of the channels the StandIn account subscribes to, compared against each feed
        // item's channel.
        JSONArray subs = StandIn.data("account").getJSONArray("subscriptions");
        Set<String> subscribed = new HashSet<>();
        for (int i = 0; i < subs.length(); i++) {
            subscribed.add(subs.getString(i));
        }
        // Maps each video id to its channel so a feed item, known only by id, can be traced to its
        // channel; an id absent from the data maps to null and fails the containment check.
        java.util.Map<String, String> channelOf = new java.util.HashMap<>();
        JSONArray all = videos();
        for (int i = 0; i < all.length(); i++) {
            channelOf.put(all.getJSONObject(i).getString("id"), all.getJSONObject(i).getString("channel"));
        }
        // The subscriptions feed needs the account, so the sign-in comes before the content
        // service call.
        StandIn.signIn();
        ContentService service = YouTubeServiceManager.instance().getContentService();
        MediaGroup feed = service.getSubscriptions();
        assertFalse(feed.getMediaItems().isEmpty());
        for (MediaItem item : feed.getMediaItems()) {
            assertTrue(item.getVideoId() + " is from a subscribed channel",
                    subscribed.contains(channelOf.get(item.getVideoId())));
        }
        List<MediaItem> channels = service.getSubscribedChannelsByNameObserve().blockingFirst().getMediaItems();
        // Exactly one entry per subscribed channel.
        assertEquals(subscribed.size(), channels.size());
        // Each title must not sort after the next one ignoring case, which checks the list is
        // ordered by name; zero or one channel passes trivially.
        for (int i = 1; i < channels.size(); i++) {
            assertTrue(channels.get(i - 1).getTitle().compareToIgnoreCase(channels.get(i).getTitle()) <= 0);
        }
    }

    @Test
    public void channelGroupHoldsTheChannelsVideos() throws Exception {
        // The item carries only the first video's channel id, and getGroup is expected to return
        // that channel's videos from it.
        String channel = videos().getJSONObject(0).getString("channel");
        com.dortevo.youtubeapi.service.data.YouTubeMediaItem item = new com.dortevo.youtubeapi.service.data.YouTubeMediaItem();
        item.setChannelId(channel);
        MediaGroup group = YouTubeServiceManager.instance().getContentService().getGroup(item);
        assertFalse(group.getMediaItems().isEmpty());
        for (MediaItem video : group.getMediaItems()) {
            // Every returned video must carry the same channel id; the video id is the failure
            // message, naming the stray one.
            assertEquals(video.getVideoId(), channel, video.getChannelId());
        }
    }

    @Test
    public void channelRssFeedsMergedNewestFirst() throws Exception {
        JSONArray all = videos();
        // Picks the first video's channel, then the first different channel in data order, and
        // records the titles of all videos of both; these titles are the full expected content of
        // the merged feed.
        String first = all.getJSONObject(0).getString("channel");
        String second = null;
        java.util.Map<String, String> titles = new java.util.HashMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject video = all.getJSONObject(i);
            if (second == null && !first.equals(video.getString("channel"))) {
                second = video.getString("channel");
            }
        }
        for (int i = 0; i < all.length(); i++) {
            JSONObject video = all.getJSONObject(i);
            if (first.equals(video.getString("channel")) || video.getString("channel").equals(second)) {
                titles.put(video.getString("id"), video.getString("title"));
            }
        }
        // A channel that has no feed must not hide the others.
        MediaGroup feed = YouTubeServiceManager.instance().getContentService()
                .getRssFeed(first, "UC_no_such_channel_standin", second);
        List<MediaItem> items = feed.getMediaItems();
        Set<String> seen = new HashSet<>();
        // Each item must keep its data title, have a positive publish time and a thumbnail URL
        // containing its id, and be no newer than the item before it.
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            seen.add(item.getVideoId());
            assertEquals(titles.get(item.getVideoId()), item.getTitle());
            assertTrue(item.getVideoId() + " has a date", item.getPublishedDate() > 0);
            assertTrue(item.getCardImageUrl().contains(item.getVideoId()));
            if (i > 0) {
                assertTrue("newest first", items.get(i - 1).getPublishedDate() >= item.getPublishedDate());
            }
        }
        // Equal id sets plus equal sizes mean every video of the two channels appears exactly once
        // and nothing else appears.
        assertEquals(titles.keySet(), seen);
        assertEquals(titles.size(), items.size());
    }

    @Test
    public void webSignInCookiesSignTheSession() throws Exception {
        // What the sign-in page leaves in the WebView's cookie jar is what signs the requests.
        com.dortevo.youtubeapi.web.WebSession.setCookieStore(new com.dortevo.youtubeapi.web.WebViewCookieStore());
        // Checked before the cookie is written, so the signed state that follows is tied to the
        // cookie in the WebView's jar.
        assertFalse(YouTubeSignInService.instance().isSigned());
        // A SAPISID cookie on the YouTube origin, as the sign-in page would leave it; with the
        // store now reading the WebView jar, isSigned and the subscriptions request pick it up.
        android.webkit.CookieManager.getInstance()
                .setCookie("https://www.youtube.com/", "SAPISID=from-the-web-page; Secure");
        assertTrue(YouTubeSignInService.instance().isSigned());
        assertFalse(YouTubeServiceManager.instance().getContentService().getSubscriptions().getMediaItems().isEmpty());
        // Empties the jar so the cookie does not outlive this test.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void formatInfoManifestAndStoryboard() throws Exception {
        String videoId = videos().getJSONObject(0).getString("id");
        // The format info must be for the requested video, playable and with adaptive streams,
        // before its manifest is read.
        MediaItemFormatInfo info = YouTubeMediaItemService.instance().getFormatInfoObserve(videoId).blockingFirst();
        assertEquals(videoId, info.getVideoId());
        assertFalse(info.isUnplayable());
        assertFalse(info.getAdaptiveFormats().isEmpty());
        ByteArrayOutputStream mpd = new ByteArrayOutputStream();
        // The manifest stream is read fully and decoded as UTF-8 so it can be searched as text.
        info.createMpdStream().transferTo(mpd);
        String manifest = mpd.toString(StandardCharsets.UTF_8.name());
        // The manifest must name the first adaptive stream as a Representation by its itag, tying
        // the XML to the parsed formats.
        assertTrue(manifest.contains("<Representation id=\"" + info.getAdaptiveFormats().get(0).getITag() + "\""));
        MediaItemStoryboard board = YouTubeMediaItemService.instance().getStoryboardObserve(videoId).blockingFirst();
        // Storyboard sheet URLs sit under the video's own folder on the storyboard host, and the
        // grid has at least one column.
        assertTrue(board.getGroupUrl(0).startsWith("https://i.ytimg.com/sb/" + videoId + "/"));
        assertTrue(board.getGroupSize().getColCount() > 0);
    }

    @Test
    public void noPlaybackFixMovesToTheNextRoute() throws Exception {
        String videoId = videos().getJSONObject(1).getString("id");
        YouTubeServiceManager manager = YouTubeServiceManager.instance();
        List<String> routes = new ArrayList<>();
        // Four rounds: each records the client that served the format info, then does what the
        // player does on a failed stream, so the next round shows where the fix moved the route.
        for (int i = 0; i < 4; i++) {
            routes.add(YouTubeMediaItemService.instance().getFormatInfo(videoId).getClientInfo().getClientName());
            // What the player does when a stream would not play.
            com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService.instance().anchorRouteToVideo(videoId);
            com.dortevo.youtubeapi.videoinfo.V2.VideoInfoService.instance().markCurrentPlaybackRouteForbidden();
            manager.applyNoPlaybackFix();
        }
        // Each failure moves on to another client; once every client failed, the first is tried again.
        assertEquals(java.util.Arrays.asList("ANDROID_VR", "TVHTML5", "WEB", "ANDROID_VR"), routes);
    }

    @Test
    public void communityPostsPagedAndLiked() throws Exception {
        // The ids of every post of the first post's channel, in data order, are what paging must
        // deliver.
        JSONArray posts = StandIn.data("posts").getJSONArray("posts");
        String channelId = posts.getJSONObject(0).getString("channel");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            if (channelId.equals(posts.getJSONObject(i).getString("channel"))) {
                expected.add(posts.getJSONObject(i).getString("id"));
            }
        }
        CommunityService service = YouTubeServiceManager.instance().getCommunityService();
        CommunityPostPage page = service.getChannelPostsObserve(channelId).blockingFirst();
        List<String> seen = new ArrayList<>();
        for (CommunityPost post : page.posts) {
            seen.add(post.id);
        }
        // The first page must carry a token, so the test always crosses at least one continuation.
        assertNotNull("the first page has a next page", page.nextPageToken);
        // Pages on until the token runs out; stopping once more ids than expected were seen ends a
        // loop that repeats posts, which the size check then reports.
        while (page.nextPageToken != null && seen.size() <= expected.size()) {
            page = service.continueChannelPostsObserve(page.nextPageToken).blockingFirst();
            for (CommunityPost post : page.posts) {
                seen.add(post.id);
            }
        }
        // Same id set and same count: each post shows once, none missing or repeated.
        assertEquals(new HashSet<>(expected), new HashSet<>(seen));
        assertEquals(expected.size(), seen.size());

        StandIn.signIn();
        // The stand-in keeps likes while it runs, so the like is toggled both ways from whatever it is.
        CommunityPost first = service.getChannelPostsObserve(channelId).blockingFirst().posts.get(0);
        // Uses the action matching the current state, unlike when liked and like when not, then
        // rereads the first page to see the new state.
        service.postActionObserve(first.liked ? first.unlikeAction : first.likeAction).blockingSubscribe();
        CommunityPost toggled = service.getChannelPostsObserve(channelId).blockingFirst().posts.get(0);
        assertEquals(!first.liked, toggled.liked);
        // The second toggle puts the post back, so the server ends the test in the state it began
        // with.
        service.postActionObserve(toggled.liked ? toggled.unlikeAction : toggled.likeAction).blockingSubscribe();
        assertEquals(first.liked, service.getChannelPostsObserve(channelId).blockingFirst().posts.get(0).liked);
    }

    @Test
    public void postCommentsReadAndWritten() throws Exception {
        // Comment data is keyed by target id; the first post with an entry there is the one read.
        JSONObject byTarget = StandIn.data("comments").getJSONObject("comments");
        JSONArray posts = StandIn.data("posts").getJSONArray("posts");
        String postId = null;
        for (int i = 0; i < posts.length() && postId == null; i++) {
            if (byTarget.has(posts.getJSONObject(i).getString("id"))) {
                postId = posts.getJSONObject(i).getString("id");
            }
        }
        // Without such a post the test is skipped rather than failed.
        org.junit.Assume.assumeTrue("the data has a post with comments", postId != null);
        String channelId = null;
        // The channel owning that post, needed to list its posts through the service.
        for (int i = 0; i < posts.length(); i++) {
            if (postId.equals(posts.getJSONObject(i).getString("id"))) {
                channelId = posts.getJSONObject(i).getString("channel");
            }
        }
        CommunityPost post = null;
        CommunityService service = YouTubeServiceManager.instance().getCommunityService();
        CommunityPostPage page = service.getChannelPostsObserve(channelId).blockingFirst();
        // Walks the channel's post pages until the post shows, since its commentsParams build the
        // comments key.
        while (post == null) {
            for (CommunityPost p : page.posts) {
                if (p.id.equals(postId)) {
                    post = p;
                }
            }
            if (post == null) {
                page = service.continueChannelPostsObserve(page.nextPageToken).blockingFirst();
            }
        }
        StandIn.signIn();
        // Comment reads and writes both go through this key, the prefix followed by the post's
        // commentsParams.
        String key = "post:detail:" + post.commentsParams;
        // The stand-in keeps comments while it runs, so the texts are looked for on every page.
        assertTrue(allComments(key).contains(byTarget.getJSONArray(postId).getJSONObject(0).getString("text")));
        // nanoTime makes the text unique, so a comment left by an earlier run cannot satisfy the
        // check.
        String text = "A comment from the test " + System.nanoTime();
        // createPostComment returns the created comment, whose message must be exactly the sent
        // text.
        assertEquals(text, YouTubeCommunityService.INSTANCE.createPostComment(key, text).getMessage());
        boolean shown = allComments(key).contains(text);
        assertTrue("the new comment shows on the next read", shown);
    }

    /**
     * Collects the messages of every comment page by following each group's next key until it is
     * null, at most 30 pages so an endless chain still ends. Example: two pages, the second
     * without a next key, give both pages' texts after two rounds.
     */
    private static Set<String> allComments(String key) {
        Set<String> texts = new HashSet<>();
        for (int pages = 0; key != null && pages < 30; pages++) {
            CommentGroup group = YouTubeCommunityService.INSTANCE.getPostComments(key);
            for (CommentItem item : group.getComments()) {
                texts.add(item.getMessage());
            }
            key = group.getNextCommentsKey();
        }
        return texts;
    }

    @Test
    public void liveChatMessageIsSent() throws Exception {
        JSONArray all = videos();
        JSONObject live = null;
        // The first video flagged live in the data; without one the test is skipped.
        for (int i = 0; i < all.length() && live == null; i++) {
            if (all.getJSONObject(i).optBoolean("live")) {
                live = all.getJSONObject(i);
            }
        }
        org.junit.Assume.assumeTrue("the data has a live video", live != null);
        StandIn.signIn();
        String text = "Hello from the test " + System.nanoTime();
        // The message is sent for that video and its channel; a failed result puts its error text
        // into the assertion message.
        LiveChatMessageResult result = LiveChatMessageSender.send(live.getString("id"), live.getString("channel"), text);
        assertTrue(result.getError(), result.isSuccess());
        assertEquals(text, result.getItem().getMessage());

        // The message then shows in the chat as read through the live chat service.
        YouTubeLiveChatService chat = (YouTubeLiveChatService) YouTubeServiceManager.instance().getLiveChatService();
        // The chat key for the video must exist before the chat can be opened.
        String key = chat.getChatKey(live.getString("id"));
        assertNotNull(key);
        // Waits up to 30 seconds for a chat item carrying the sent text and fails with a timeout
        // otherwise; its author must be the account's own name.
        ChatItem read = chat.openLiveChatObserve(key).filter(item -> text.equals(item.getMessage()))
                .timeout(30, TimeUnit.SECONDS).blockingFirst();
        assertEquals(StandIn.data("account").getJSONObject("me").getString("name"), read.getAuthorName());
    }
}
