/*
 * The search the home screen runs: a query with the Shorts type filter (the filters dialog's flag)
 * reaches the stand-in as search params and gives only the Shorts that match the query; without
 * the filter the same query gives its videos too.
 */
package com.dortevo.youtubeapi.service;

import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.youtubeapi.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchObserveTest {
    private static final int TYPE_SHORTS = 0x08000000;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    @Test
    public void queryWithShortsFilterGivesOnlyMatchingShorts() {
        YouTubeContentService service = YouTubeContentService.instance();
        MediaGroup shorts = service.getSearchObserve("kitchen", TYPE_SHORTS).blockingFirst();
        assertFalse(shorts.getMediaItems().isEmpty());
        for (MediaItem item : shorts.getMediaItems()) {
            assertTrue(item.getVideoId() + " is a Short", item.isShorts());
            assertTrue(item.getVideoId() + " is Kitchen Lab's", item.getVideoId().startsWith("kl"));
        }
        boolean anyLong = false;
        for (MediaItem item : service.getSearchObserve("kitchen", 0).blockingFirst().getMediaItems()) {
            anyLong |= item.getVideoId() != null && !item.isShorts();
        }
        assertTrue("without the filter videos come too", anyLong);
    }
}
