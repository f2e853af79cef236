/*
 * Shows a bottom sheet listing the given channels sorted by title, with each row drawn as a
 * channel card. Tapping a card dismisses the sheet and opens that channel. The list is copied and
 * sorted once per call, and an inline adapter reads that sorted copy by position.
 */
package com.valvitra.mobile.ui.browse;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * The subscriptions page's "All channels" sheet — one alphabetical list of the given channels.
 * <p>
 * Rows use the channel cards ({@link VideoCardAdapter.ChannelViewHolder}); a tap closes the sheet
 * and opens the channel through {@link MediaServiceManager#chooseChannelPresenter}.
 */
final class SubsChannelsSheet {

    private SubsChannelsSheet() {
    }

    static void show(Activity activity, List<Video> channels) {
        BottomSheetDialog dialog = Haptics.watch(new BottomSheetDialog(activity));
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(activity);
        title.setText(R.string.mobile_subs_all_channels);
        title.setTextColor(ContextCompat.getColor(activity, R.color.mobile_color_on_surface));
        title.setTextSize(16f);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setPadding(Math.round(20 * density), Math.round(12 * density),
                Math.round(20 * density), Math.round(4 * density));
        root.addView(title);

        // Sorting a copy leaves the caller's list in its own order.
        List<Video> sorted = new ArrayList<>(channels);
        // PRIMARY strength also ignores accent differences. Titles that differ only by case or
        // accents compare equal and keep their input order, since List.sort is stable.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY); // case-insensitive
        // String.valueOf turns a null title into the text "null", so the collator never receives
        // null.
        sorted.sort((a, b) -> collator.compare(String.valueOf(a.getTitle()), String.valueOf(b.getTitle())));

        // The sheet is dismissed first, so it is already closing when the channel screen opens.
        VideoCardAdapter.OnVideoClickListener click = video -> {
            dialog.dismiss();
            MediaServiceManager.chooseChannelPresenter(activity, video);
        };

        RecyclerView.Adapter<VideoCardAdapter.ChannelViewHolder> adapter =
                new RecyclerView.Adapter<VideoCardAdapter.ChannelViewHolder>() {
            @Override
            public VideoCardAdapter.ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(activity)
                        .inflate(R.layout.item_mobile_channel_card, parent, false);
                return new VideoCardAdapter.ChannelViewHolder(v, click);
            }

            @Override
            public void onBindViewHolder(VideoCardAdapter.ChannelViewHolder holder, int position) {
                // Binding from the sorted copy makes positions follow alphabetical order, not the
                // input order.
                holder.bind(sorted.get(position), null);
            }

            @Override
            public int getItemCount() {
                return sorted.size();
            }
        };

        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        // The list gets a fixed height of 85% of the screen, for example 1700 px on a 2000 px tall
        // display, and scrolls inside the sheet.
        root.addView(rv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.85f)));

        dialog.setContentView(root);
        // Opening expanded with the collapsed state skipped shows the full list at once. Dragging
        // down then hides the sheet instead of stopping at a collapsed height.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.show();
    }
}
