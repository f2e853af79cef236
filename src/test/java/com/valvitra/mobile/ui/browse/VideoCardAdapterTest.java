/*
 * VideoCardAdapter's job: a video becomes a card showing its title, meta line and length badge, a
 * Short gets the upright card, and a tap hands the card's video to the click listener.
 */
package com.valvitra.mobile.ui.browse;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Robolectric supplies working Android views, so the adapter inflates its real card layouts and no
 * device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCardAdapterTest {
    @Test
    public void cardShowsTheVideoAndReportsTaps() {
        // The two items differ on purpose: the first sets all three texts that are checked below,
        // and the second sets only the Shorts flag, so the view type of each position decides
        // which card is created.
        Video video = Video.from("abc");
        video.title = "A title";
        video.secondTitle = "Chan • 2 days ago";
        video.badge = "3:05";
        Video reel = Video.from("s1");
        reel.isShorts = true;
        List<Video> tapped = new ArrayList<>();
        // The method reference adds each reported video to the list, so a tap is checked both by
        // how many videos arrive and by which one.
        VideoCardAdapter adapter = new VideoCardAdapter(tapped::add);
        adapter.submitList(Arrays.asList(video, reel));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // Creating and binding the holder by hand, with no RecyclerView around it, tests the
        // adapter's own two calls without any layout pass.
        RecyclerView.ViewHolder card = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(card, 0);
        assertEquals("A title", ((TextView) card.itemView.findViewById(R.id.video_title)).getText().toString());
        assertEquals("Chan • 2 days ago", ((TextView) card.itemView.findViewById(R.id.video_meta)).getText().toString());
        // The badge is reached through the holder's accessor, while title and meta are looked up
        // by view id.
        assertEquals("3:05", ((VideoCardAdapter.VideoViewHolder) card).badge().getText().toString());
        // performClick calls the listener on this thread, so the list is filled before the next
        // line; assertSame requires the bound instance itself, not an equal copy.
        card.itemView.performClick();
        assertEquals(1, tapped.size());
        assertSame(video, tapped.get(0));

        // This holder is created but never bound, so the upright shape must come from the view
        // type alone.
        RecyclerView.ViewHolder upright = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)
                ((VideoCardAdapter.VideoViewHolder) upright).thumbnailFrame().getLayoutParams();
        // A ConstraintLayout ratio is width to height, so "9:16" makes the thumbnail frame taller
        // than it is wide.
        assertEquals("9:16", lp.dimensionRatio);
    }
}
