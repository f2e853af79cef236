/*
 * A channel's community posts: the first page of a youtubei browse answer gives its posts with
 * their like actions and the token of the next page; the continuation answer for that token (the
 * request built by BrowseApiHelper) gives the next posts and ends the paging.
 */
package com.dortevo.youtubeapi.community;

import com.dortevo.mediaserviceinterfaces.data.CommunityPost;
import com.dortevo.mediaserviceinterfaces.data.CommunityPostPage;
import com.dortevo.youtubeapi.browse.v2.BrowseApiHelper;
import com.dortevo.youtubeapi.common.helpers.AppClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CommunityPostsTest {
    /**
     * Builds one post thread with a fixed author (browseId UCchan), 12 votes and an untoggled like
     * button whose action is LIKE- plus id, so each assertion below traces to one field here; id
     * and text are spliced in unescaped and must not contain quotes.
     */
    private static String post(String id, String text) {
        return "{\"backstagePostThreadRenderer\":{\"post\":{\"backstagePostRenderer\":{\"postId\":\"" + id + "\","
                + "\"authorText\":{\"runs\":[{\"text\":\"Chan\",\"navigationEndpoint\":{\"browseEndpoint\":{\"browseId\":\"UCchan\"}}}]},"
                + "\"contentText\":{\"runs\":[{\"text\":\"" + text + "\"}]},\"voteCount\":{\"simpleText\":\"12\"},"
                + "\"actionButtons\":{\"commentActionButtonsRenderer\":{\"likeButton\":{\"toggleButtonRenderer\":{\"isToggled\":false,"
                + "\"defaultServiceEndpoint\":{\"performCommentActionEndpoint\":{\"action\":\"LIKE-" + id + "\"}}}}}}}}}}";
    }

    @Test
    public void postsPageThenContinuation() throws Exception {
        String query = BrowseApiHelper.getChannelCommunityQuery(AppClient.WEB, "UCchan");
        JSONObject request = new JSONObject(query);
        assertEquals("UCchan", request.getString("browseId"));
        // params is compared as an exact string, so any change in how the helper builds it fails
        // here.
        assertEquals("Egljb21tdW5pdHnyBgQKAkoA", request.getString("params"));
        assertEquals("WEB", request.getJSONObject("context").getJSONObject("client").getString("clientName"));

        // First page shape: the selected tab's sectionListRenderer holds an itemSectionRenderer
        // with one post followed by a continuationItemRenderer; the parser must not count that
        // item as a post, hence size 1, and must take its token TOK2.
        CommunityPostPage first = CommunityPostParser.INSTANCE.parse(new JSONObject(
                "{\"contents\":{\"twoColumnBrowseResultsRenderer\":{\"tabs\":[{\"tabRenderer\":{\"selected\":true,\"content\":"
                + "{\"sectionListRenderer\":{\"contents\":[{\"itemSectionRenderer\":{\"contents\":[" + post("p1", "Hello") + ","
                + "{\"continuationItemRenderer\":{\"continuationEndpoint\":{\"continuationCommand\":{\"token\":\"TOK2\"}}}}]}}]}}}}]}}}"));
        assertEquals(1, first.posts.size());
        CommunityPost p1 = first.posts.get(0);
        assertEquals("Hello", p1.text.get(0).text);
        // The id comes from the author run's browseEndpoint, not from its visible text Chan.
        assertEquals("UCchan", p1.authorChannelId);
        // likeAction is the like button's performCommentActionEndpoint action, and liked mirrors
        // its isToggled false.
        assertEquals("LIKE-p1", p1.likeAction);
        assertFalse(p1.liked);
        assertEquals("TOK2", first.nextPageToken);

        // The continuation request carries the first page's token unchanged, which links the two
        // pages.
        assertEquals("TOK2", new JSONObject(BrowseApiHelper.getContinuationQuery(AppClient.WEB, first.nextPageToken))
                .getString("continuation"));
        // Continuation answers have a different root, appendContinuationItemsAction under
        // onResponseReceivedEndpoints, and this one has no continuationItemRenderer, so no token
        // follows.
        CommunityPostPage second = CommunityPostParser.INSTANCE.parse(new JSONObject(
                "{\"onResponseReceivedEndpoints\":[{\"appendContinuationItemsAction\":{\"continuationItems\":["
                + post("p2", "Later") + "]}}]}"));
        assertEquals("p2", second.posts.get(0).id);
        // A null nextPageToken is how the parsed page marks the end of paging.
        assertNull(second.nextPageToken);
    }
}
