/*
 * Shows one row of filter chips as a RecyclerView adapter whose single item exists only while the
 * row is shown. A chip's position is its filter value, so ALL, VIDEOS, SHORTS and MUSIC match the
 * order of labels(). The view type packs the chip style and the Music flag, so the RecyclerView
 * builds a new holder when either changes. onCreateViewHolder uses it to build either a plain chip
 * row or a GlassChipTrack. Picks store mFilter before calling back, and onBindViewHolder paints
 * the selection from mFilter.
 */
package com.valvitra.mobile.ui.browse;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Glass;
import com.valvitra.mobile.ui.common.GlassChipTrack;
import com.valvitra.mobile.ui.common.GlassDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-cell adapter holding the filter chips (All / Videos / Shorts, plus Music when enabled).
 * The row is drawn either as plain chips or as a {@link GlassChipTrack}, depending on the chip style.
 * Picks are passed straight to {@link Picked}.
 */
class ShortsSegment extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int ALL = 0;
    static final int VIDEOS = 1;
    static final int SHORTS = 2;
    static final int MUSIC = 3;

    interface Picked {
        void onPicked(int filter);
    }

    private final Picked mPicked;
    /**
     * The selected chip index. It survives hiding and showing the row unless show is called with
     * reset.
     */
    private int mFilter = ALL;
    private boolean mShown;
    private boolean mMusic;
    private Context mContext;

    ShortsSegment(Picked picked) {
        mPicked = picked;
    }

    int filter() {
        return mFilter;
    }

    /**
     * Adds, removes or refreshes the single item to match the arguments. A Music change on a row
     * that stays shown triggers a change, and the new view type rebuilds the row with four or
     * three chips. A change in shown inserts or removes the item and returns. A reset on a row
     * that stays shown rebinds it so that ALL is highlighted again.
     */
    void show(boolean shown, boolean reset, boolean music) {
        if (reset) {
            mFilter = ALL;
        }
        if (music != mMusic) {
            mMusic = music;
            if (shown && mShown) {
                notifyItemChanged(0);
            }
        }
        if (shown != mShown) {
            mShown = shown;
            if (shown) {
                notifyItemInserted(0);
                return;
            } else {
                notifyItemRemoved(0);
                return;
            }
        } else if (!shown) {
            // The row is hidden before and after the call, so there is no item to notify.
            return;
        }
        if (reset) {
            notifyItemChanged(0);
        }
    }

    @Override
    public int getItemCount() {
        return mShown ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type encodes the chip style and whether the Music chip is present.
        return Glass.chipStyle(mContext) * 2 + (mMusic ? 1 : 0);
    }

    /**
     * The array order must match ALL, VIDEOS, SHORTS and MUSIC, because chip positions are used
     * directly as filter values.
     */
    private int[] labels() {
        if (mMusic) {
            return new int[]{R.string.mobile_playlist_filter_all, R.string.mobile_playlist_filter_videos,
                                    R.string.mobile_playlist_filter_shorts, R.string.header_music};
        }
        return new int[]{R.string.mobile_playlist_filter_all, R.string.mobile_playlist_filter_videos,
                                R.string.mobile_playlist_filter_shorts};
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        mContext = rv.getContext();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        final FrameLayout holder = new FrameLayout(parent.getContext());
        holder.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.setPadding(Math.round(12 * density), Math.round(4 * density), Math.round(12 * density),
                Math.round(8 * density));
        final int[] labels = labels();
        // Integer division drops the Music bit and leaves only the chip style. The Music choice
        // reaches this method through labels() instead.
        if (viewType / 2 == 0) {
            LinearLayout row = new LinearLayout(parent.getContext());
            for (int i = 0; i < labels.length; i++) {
                final int index = i;
                TextView chip = (TextView) LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mobile_search_chip, row, false);
                chip.setText(labels[i]);
                GlassDrawable.applyPage(chip, null, 0);
                // Keep the unselected background to restore it on bind.
                chip.setTag(chip.getBackground());
                // Rebinding item 0 repaints every chip from the new mFilter before the listener
                // hears of the pick.
                chip.setOnClickListener(v -> {
                    mFilter = index;
                    notifyItemChanged(0);
                    mPicked.onPicked(index);
                });
                row.addView(chip);
            }
            holder.addView(row);
        } else {
            GlassChipTrack track = new GlassChipTrack(parent.getContext());
            track.setGlassSource(null);
            List<String> texts = new ArrayList<>();
            for (int label : labels) {
                texts.add(parent.getContext().getString(label));
            }
            track.setChips(texts);
            // No rebind happens here. mFilter is still stored so that a later bind passes it to
            // setSelected.
            track.setOnPicked(index -> {
                mFilter = index;
                mPicked.onPicked(index);
            });
            holder.addView(track, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.round(44 * density)));
        }
        // The anonymous holder only carries the FrameLayout. onBindViewHolder finds the row or the
        // track as its first child.
        return new RecyclerView.ViewHolder(holder) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type of the first child tells which branch of onCreateViewHolder built this holder.
        View child = ((ViewGroup) holder.itemView).getChildAt(0);
        if (child instanceof GlassChipTrack) {
            ((GlassChipTrack) child).setSelected(mFilter);
            return;
        }
        ViewGroup row = (ViewGroup) child;
        Context context = row.getContext();
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView chip = (TextView) row.getChildAt(i);
            if (i == mFilter) {
                // A fresh pill is made on each bind, with an 18 dp corner radius. Unselected chips
                // get back the background saved in their tag.
                GradientDrawable pill = new GradientDrawable();
                pill.setCornerRadius(18 * context.getResources().getDisplayMetrics().density);
                pill.setColor(GlassDrawable.pickedPill(context));
                chip.setBackground(pill);
            } else {
                chip.setBackground((Drawable) chip.getTag());
            }
            chip.setTextColor(i == mFilter
                    ? GlassDrawable.pickedInk(context)
                    : GlassDrawable.pageInk(context));
        }
    }
}
