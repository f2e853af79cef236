/*
 * Turns a flat video list into vertical rows, each one a horizontal strip of cards fed by its own
 * VideoCardAdapter. submit() groups consecutive videos by group title, gives every shorts shelf a
 * row of its own, and counts feed items per row so cardsThrough() can map a row back to a position
 * in the flat list. Row holders build their title and strip in code. Every strip draws card
 * holders from one shared pool, which is why each bind resets the card width.
 */
package com.valvitra.mobile.ui.browse;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the feed as horizontal rows. Each row is a titled carousel built from consecutive videos of
 * the same group; a shorts shelf gets a row of its own. The rows are rebuilt on every submit.
 */
final class HomeRowsAdapter extends RecyclerView.Adapter<HomeRowsAdapter.RowHolder> {

    /**
     * Passed to every row's card adapter, so all cards report to the same listeners.
     */
    private final VideoCardAdapter.OnVideoClickListener mClick;
    private final VideoCardAdapter.OnVideoLongClickListener mLongClick;
    /** All rows share one pool for their card holders. */
    private final RecyclerView.RecycledViewPool mCardPool = new RecyclerView.RecycledViewPool();
    /**
     * Replaced whole by submit(), never edited in place.
     */
    private List<Row> mRows = new ArrayList<>();

    /** A fixed card width for the cards in a row. */
    private static final int CARD_WIDTH_DP = 280;

    HomeRowsAdapter(VideoCardAdapter.OnVideoClickListener click,
                    VideoCardAdapter.OnVideoLongClickListener longClick) {
        mClick = click;
        mLongClick = longClick;
        // Ids come from getItemId, built from position and title.
        setHasStableIds(true);
    }

    void submit(List<Video> videos) {
        List<Row> rows = new ArrayList<>();
        Row row = null;
        // For example, groups A, A, shelf B, A give rows A with 2 videos, B with the shelf's
        // videos and feedCards 1, then A with 1, because the shelf resets row and the later A
        // starts fresh.
        for (Video v : videos) {
            String title = v.getGroupTitle();
            // A shorts shelf is one feed item, so it gets a row of its own holding its videos.
            if (v.shortsShelf != null) {
                Row shelf = new Row(title);
                shelf.videos.addAll(v.shortsShelf);
                shelf.feedCards = 1;
                rows.add(shelf);
                row = null;
                continue;
            }
            // TextUtils.equals treats two null titles as equal, so consecutive untitled videos
            // share one row.
            if (row == null || !TextUtils.equals(row.title, title)) {
                row = new Row(title);
                rows.add(row);
            }
            row.videos.add(v);
            row.feedCards++;
        }
        mRows = rows;
        // Notifies for the whole list because every Row is new.
        notifyDataSetChanged();
    }

    /** Index of the last feed item (video or shelf) in rows 0..row. */
    int cardsThrough(int row) {
        int n = 0;
        // With feedCards 2, 1, 1, cardsThrough(1) sums 3 and returns 2, the flat index of the
        // shelf; a row past the end sums all rows, and a negative row or no rows gives -1.
        for (int i = 0; i <= row && i < mRows.size(); i++) n += mRows.get(i).feedCards;
        return n - 1;
    }

    @Override public int getItemCount() { return mRows.size(); }

    @Override public long getItemId(int position) {
        Row row = mRows.get(position);
        // Position 2 with a null title gives 62; the same title at another position gets a
        // different id.
        return 31L * position + (row.title == null ? 0 : row.title.hashCode());
    }

    @Override public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(parent.getContext());
    }

    @Override public void onBindViewHolder(RowHolder holder, int position) {
        Row row = mRows.get(position);
        holder.title.setText(row.title);
        // A null or empty title hides the header, so the strip sits at the top of the row.
        holder.title.setVisibility(TextUtils.isEmpty(row.title) ? View.GONE : View.VISIBLE);
        // Passes a new list on each bind rather than the row's own list.
        holder.cards.submitList(new ArrayList<>(row.videos));
    }

    /**
     * An inner class, so each holder reaches the adapter's listeners and shared pool.
     */
    final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final VideoCardAdapter cards;

        RowHolder(Context context) {
            super(new android.widget.LinearLayout(context));
            android.widget.LinearLayout root = (android.widget.LinearLayout) itemView;
            root.setOrientation(android.widget.LinearLayout.VERTICAL);
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            float density = context.getResources().getDisplayMetrics().density;
            int pad = Math.round(8 * density);
            // 8dp above and 4dp below each row.
            root.setPadding(0, pad, 0, Math.round(4 * density));

            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTextColor(ContextCompat.getColor(context, R.color.mobile_color_on_surface));
            title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(Math.round(16 * density), 0, Math.round(16 * density),
                    Math.round(4 * density));
            root.addView(title);

            int fixedWidth = Math.round(CARD_WIDTH_DP * density);
            int shortWidth = Math.round(156 * density);
            cards = new VideoCardAdapter(mClick, mLongClick) {
                @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    RecyclerView.ViewHolder h = super.onCreateViewHolder(parent, viewType);
                    ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
                    // New card holders start at the standard width; the bind below sets the final
                    // one.
                    lp.width = fixedWidth;
                    h.itemView.setLayoutParams(lp);
                    return h;
                }
                @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
                    super.onBindViewHolder(h, position);
                    // Set on every bind because a pooled holder keeps the width its last row gave
                    // it; isShort positions get 156dp, all others 280dp.
                    h.itemView.getLayoutParams().width = isShort(position) ? shortWidth : fixedWidth;
                }
            }.strip();

            RecyclerView strip = new RecyclerView(context);
            strip.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            // Card holders move between rows through this one pool.
            strip.setRecycledViewPool(mCardPool);
            // Keeps the horizontal strip out of nested scrolling with the outer vertical list.
            strip.setNestedScrollingEnabled(false);
            // The 8dp side padding insets the first and last cards, while cards can still scroll
            // into the padding.
            strip.setClipToPadding(false);
            strip.setPadding(Math.round(8 * density), 0, Math.round(8 * density), 0);
            strip.setAdapter(cards);
            root.addView(strip, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private static final class Row {
        final String title;
        final List<Video> videos = new ArrayList<>();
        /** Feed items this row came from: a shelf counts as one. */
        int feedCards;
        Row(String title) { this.title = title; }
    }
}
