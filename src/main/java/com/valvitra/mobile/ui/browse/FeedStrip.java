/*
 * Drives a horizontal picker that renders one Item list in one of two ways: as avatar cells inside
 * a one-item inner RecyclerView, or as chip labels handed to a GlassChipTrack. The owner calls
 * show() to swap the data and the mode, and select() to move the highlight. Both store the
 * selected id, notify the shared inner adapter and resync the track. The outer adapter exposes its
 * single row only in avatar mode, while ItemAdapter builds and binds the cells and picks the cell
 * layout from the current mode. Taps and track picks are checked against the selected id before
 * they reach Listener, and long presses go to separate optional callbacks.
 */
package com.valvitra.mobile.ui.browse;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.GlassChipTrack;
import com.valvitra.mobile.ui.common.GlassDrawable;
import com.valvitra.mobile.ui.common.GlassSource;
import com.valvitra.mobile.ui.common.LiveRingView;

import java.util.ArrayList;
import java.util.List;

/** A horizontal selection strip: either an avatar row (an "All" item plus one
 *  avatar per channel), shown as a single item hosting an inner RecyclerView, or
 *  a chip row whose labels are pushed into an external GlassChipTrack.
 *  The owner pushes data in via show(); the strip calls back through Listener when
 *  the user picks an item. */
final class FeedStrip extends RecyclerView.Adapter<FeedStrip.Holder> {
    /**
     * show() forces MODE_NONE whenever the list is null or empty, so both the outer row count and
     * the track's chip list drop to zero.
     */
    static final int MODE_NONE = 0;
    static final int MODE_CHIPS = 1;        // labels rendered by the chip track
    static final int MODE_AVATARS = 2;      // avatar row, first item is "All"

    /**
     * Receives picks from inner-row taps and from track selections; the same interface type is
     * reused for the avatar long-press callback.
     */
    interface Listener {
        void onPicked(Item item);
    }

    /** One selectable item. id is the stable key used for selection.
     *  imageUrl is optional; data is an owner payload (a Video for channel
     *  avatars, null for the "All" item). */
    static final class Item {
        /**
         * Items are matched by id alone, compared with ==, both when checking selection against
         * mSelected and in sameItems() when deciding whether a new list replaces the old one.
         */
        final long id;
        final CharSequence label;
        final String imageUrl;
        final Object data;

        Item(long id, CharSequence label, String imageUrl, Object data) {
            this.id = id;
            this.label = label;
            this.imageUrl = imageUrl;
            this.data = data;
        }
    }

    private final Listener mListener;
    /**
     * One inner adapter instance, so every hosted row and every notify from show() or select() go
     * through the same list.
     */
    private final ItemAdapter mItems = new ItemAdapter();
    private final GlassSource mGlass;
    private GlassChipTrack mTrack;
    private int mMode = MODE_NONE;
    /**
     * Starts at 0, so before any show() or select() an item whose id is 0 counts as selected.
     */
    private long mSelected;
    private Runnable mOnAllLongPressed;
    private Listener mOnAvatarLongPressed;

    FeedStrip(Listener listener, GlassSource glass) {
        mListener = listener;
        mGlass = glass;
    }

    /**
     * Returns the inner adapter itself, so whoever hosts it sees the same list and notifications
     * as the strip.
     */
    RecyclerView.Adapter<?> items() {
        return mItems;
    }

    int mode() {
        return mMode;
    }

    /** Replace the strip's contents. mode picks the rendering (avatar row vs
     *  chip track); a null or empty list hides the strip. The item list is only
     *  replaced when mode or item ids changed. selected is the item id to
     *  highlight. */
    void show(int mode, List<Item> items, long selected) {
        // Read before mMode changes, so the outer single row can be inserted or removed to match
        // the new count.
        boolean hadItems = getItemCount() > 0;
        // Computed against the old mode and list, so a mode change always forces replacement. Only
        // ids are compared, so an incoming list with the same ids but new labels or image URLs
        // keeps the previous Item objects.
        boolean sameItems = mode == mMode && sameItems(items);
        int oldMode = mMode;
        // Example: show(MODE_CHIPS, emptyList, 5) stores MODE_NONE, clears the inner list, and the
        // outer getItemCount() falls to 0.
        mMode = (items == null || items.isEmpty()) ? MODE_NONE : mode;
        if (oldMode != mMode) {
            // Drop the old rows before rebinding under the new view type.
            mItems.mList = new ArrayList<>();
            mItems.notifyDataSetChanged();
        }
        mSelected = selected;
        if (!sameItems) {
            // The incoming list is copied, so later changes to the caller's list do not reach the
            // strip.
            mItems.mList = items != null ? new ArrayList<>(items) : new ArrayList<>();
        }
        // Needed even when the items are unchanged, because the highlighted id may have moved.
        mItems.notifyDataSetChanged();
        boolean hasItems = getItemCount() > 0;
        // Example: going from avatars (1 row) to chips (0 rows) gives hadItems true and hasItems
        // false, so row 0 is removed. Going from avatars to avatars with new ids keeps the count
        // at 1, and only the inner list refreshes.
        if (hadItems && !hasItems) {
            notifyItemRemoved(0);
        } else if (!hadItems && hasItems) {
            notifyItemInserted(0);
        }
        syncTrack();
    }

    /**
     * The track must be non-null because a pick listener is installed on it at once. It is then
     * filled with the current state, so a track attached after show() still matches.
     */
    void setTrack(GlassChipTrack track) {
        mTrack = track;
        mTrack.setOnPicked(position -> {
            // Positions beyond the list and re-picks of the selected chip are dropped. A reported
            // pick does not change mSelected; the highlight moves only when the owner calls
            // select() or show().
            if (position < mItems.mList.size()
                    && mItems.mList.get(position).id != mSelected) {
                mListener.onPicked(mItems.mList.get(position));
            }
        });
        syncTrack();
    }

    /** Push the chip labels + selection into the externally-owned track (only in
     *  chip mode; otherwise the track is cleared). */
    private void syncTrack() {
        // Without a track, chip data stays only in the inner list until setTrack() is called.
        if (mTrack == null) return;
        List<CharSequence> chips = new ArrayList<>();
        // Stays -1 when no chip's id equals mSelected. Outside chip mode an empty list and -1 are
        // pushed, which clears the track.
        int selectedIndex = -1;
        if (mMode == MODE_CHIPS) {
            for (int i = 0; i < mItems.mList.size(); i++) {
                chips.add(mItems.mList.get(i).label);
                if (mItems.mList.get(i).id == mSelected) {
                    selectedIndex = i;
                }
            }
        }
        mTrack.setChips(chips);
        mTrack.setSelected(selectedIndex);
    }

    /** Long-press on the "All" item of the avatar row. */
    void setOnAllLongPressed(Runnable listener) {
        mOnAllLongPressed = listener;
    }

    /** Long-press on a channel avatar of the avatar row. */
    void setOnAvatarLongPressed(Listener listener) {
        mOnAvatarLongPressed = listener;
    }

    /** Set the highlighted item without replacing the items. */
    void select(long selected) {
        // The id is not checked against the list. An unknown id highlights nothing, and in the
        // avatar row it dims every cell, the All item included, because the first item is not
        // selected.
        mSelected = selected;
        mItems.notifyDataSetChanged();
        syncTrack();
    }

    long selected() {
        return mSelected;
    }

    /**
     * A null list always counts as different. Order matters: the same ids in a different order
     * count as a change.
     */
    private boolean sameItems(List<Item> items) {
        if (items == null || items.size() != mItems.mList.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id != mItems.mList.get(i).id) return false;
        }
        return true;
    }

    @Override
    public int getItemCount() {
        // Only the avatar row is shown here, as one item whose view is the inner
        // RecyclerView; chip mode renders through the track instead.
        return mMode == MODE_AVATARS ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every outer row shares one view type, the strip's resource id, which is also set as the
        // inner row's view id.
        return R.id.mobile_feed_strip;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A horizontal inner row as tall as its cells. clipToPadding false lets the first and last
        // cells scroll through the 16dp start and 8dp end padding.
        RecyclerView row = new RecyclerView(parent.getContext());
        row.setId(R.id.mobile_feed_strip);
        row.setLayoutManager(new LinearLayoutManager(
                parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dp(parent.getContext(), 12);
        row.setPadding(dp(parent.getContext(), 16), dp(parent.getContext(), 4),
                dp(parent.getContext(), 8), dp(parent.getContext(), 8));
        row.setClipToPadding(false);
        // No item animations and no nested scrolling for the inner row.
        row.setItemAnimator(null);
        row.setNestedScrollingEnabled(false);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RecyclerView row = (RecyclerView) holder.itemView;
        // Attach the shared item adapter once.
        if (row.getAdapter() != mItems) {
            row.setAdapter(mItems);
        }
    }

    private final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<Item> mList = new ArrayList<>();

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every cell reports the current mode, which is why show() empties the list before a
            // mode switch; otherwise old cells would be rebound under the wrong layout.
            return mMode;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view;
            // Every other view type, MODE_NONE included, gets the chip layout.
            if (viewType == MODE_AVATARS) {
                // Avatar over a single-line name.
                LinearLayout cell = new LinearLayout(context);
                view = cell;
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setLayoutParams(new RecyclerView.LayoutParams(
                        dp(context, 72), ViewGroup.LayoutParams.WRAP_CONTENT));
                cell.setPadding(0, dp(context, 4), 0, 0);

                // The avatar and the live ring are siblings in a frame, the ring
                // overlaying the avatar at the same size.
                ImageView avatar = new ImageView(context);
                // Fixed ids let onBindViewHolder find the avatar, the ring and the label with
                // findViewById. The chip also uses text1, so binding shares one label lookup.
                avatar.setId(android.R.id.icon);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout mark = new FrameLayout(context);
                mark.addView(avatar, new FrameLayout.LayoutParams(
                        dp(context, 56), dp(context, 56)));
                LiveRingView live = new LiveRingView(context, null);
                live.setId(android.R.id.icon2);
                live.setVisibility(View.GONE);
                mark.addView(live, new FrameLayout.LayoutParams(
                        dp(context, 56), dp(context, 56)));
                cell.addView(mark,
                        new LinearLayout.LayoutParams(dp(context, 56), dp(context, 56)));

                TextView label = new TextView(context);
                label.setId(android.R.id.text1);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                labelLp.topMargin = dp(context, 6);
                labelLp.leftMargin = dp(context, 2);
                labelLp.rightMargin = dp(context, 2);
                cell.addView(label, labelLp);
            } else {
                // Pill chip on the glass page background with a 4dp lift.
                TextView chip = new TextView(context);
                view = chip;
                chip.setId(android.R.id.text1);
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                chip.setGravity(Gravity.CENTER);
                chip.setMinHeight(dp(context, 34));
                chip.setPadding(dp(context, 14), 0, dp(context, 14), 0);
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 36));
                lp.rightMargin = dp(context, 8);
                chip.setLayoutParams(lp);
                chip.setElevation(dp(context, 4));
                GlassDrawable.applyPage(view, mGlass, 0);
                // Stash the page pill as the chip's unselected background.
                chip.setTag(R.id.mobile_feed_strip, chip.getBackground());
            }
            view.setClickable(true);
            view.setFocusable(true);
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Item item = mList.get(position);
            Context context = holder.itemView.getContext();
            boolean selected = item.id == mSelected;
            TextView label = holder.itemView.findViewById(android.R.id.text1);
            label.setText(item.label);

            if (mMode == MODE_AVATARS) {
                // Dim every avatar other than the selected one, unless the first
                // ("All") item is selected.
                boolean browsing = mSelected != mList.get(0).id && !selected;
                holder.itemView.setAlpha(browsing ? 0.45f : 1f);
                label.setTextColor(ContextCompat.getColor(context, selected
                        ? R.color.mobile_color_on_surface : R.color.mobile_color_on_surface_secondary));
                ImageView avatar = holder.itemView.findViewById(android.R.id.icon);
                // Channel photo, or the subscriptions glyph on a round tile for
                // items without an image.
                if (item.imageUrl != null) {
                    // Clearing the background and image first removes a glyph tile left on a
                    // recycled cell before Glide shows its placeholder.
                    avatar.setBackground(null);
                    avatar.setImageDrawable(null);
                    Glide.with(context).load(item.imageUrl).circleCrop()
                            .placeholder(R.drawable.ic_watch_channel_placeholder)
                            .error(R.drawable.ic_watch_channel_placeholder)
                            .into(avatar);
                } else {
                    // Cancels any pending photo load into this recycled view, so it cannot later
                    // overwrite the glyph.
                    Glide.with(context).clear(avatar);
                    GradientDrawable tile = new GradientDrawable();
                    tile.setShape(GradientDrawable.OVAL);
                    tile.setColor(ContextCompat.getColor(context, R.color.mobile_color_pill));
                    avatar.setBackground(tile);
                    avatar.setScaleType(ImageView.ScaleType.CENTER);
                    avatar.setImageResource(R.drawable.ic_nav_subscriptions_outline);
                    avatar.setColorFilter(ContextCompat.getColor(context,
                            R.color.mobile_color_on_surface));
                }
                // Undo the glyph styling a recycled cell may still carry.
                if (item.imageUrl != null) {
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.clearColorFilter();
                }
                // Only items carrying a Video can show the live ring.
                LiveRingView ring = holder.itemView.findViewById(android.R.id.icon2);
                // The live flag is true only when data is a Video whose channelId
                // LiveRingView.isLive reports; the All item and any other payload pass false.
                LiveRingView.bind(ring, avatar,
                        item.data instanceof Video
                                && LiveRingView.isLive(((Video) item.data).channelId), 0);
            } else {
                // Selected chips get a freshly built picked pill (18dp corners);
                // unselected ones return to the stored page pill.
                if (selected) {
                    // Built on every bind, so the picked colour is read again from
                    // GlassDrawable.pickedPill each time.
                    GradientDrawable pill = new GradientDrawable();
                    pill.setCornerRadius(dp(context, 18));
                    pill.setColor(GlassDrawable.pickedPill(context));
                    label.setBackground(pill);
                } else {
                    Drawable basePill = (Drawable)
                            label.getTag(R.id.mobile_feed_strip);
                    label.setBackground(basePill);
                }
                label.setTextColor(selected ? GlassDrawable.pickedInk(context)
                        : GlassDrawable.pageInk(context));
            }

            // A tap on the current selection is ignored, except on a channel
            // avatar carrying data, which is delivered again.
            holder.itemView.setOnClickListener(v -> {
                // mSelected is read when the tap happens, not when the cell was bound. As with
                // track picks, a delivered tap leaves the selection to the owner.
                if (item.id == mSelected && (mMode != MODE_AVATARS || item.data == null)) {
                    return;
                }
                mListener.onPicked(item);
            });

            // Long press is only wired in the avatar row: on the "All" item
            // (no data) or on a channel avatar, when a callback is set.
            boolean longPressAll = mMode == MODE_AVATARS && item.data == null && mOnAllLongPressed != null;
            boolean longPressAvatar = mMode == MODE_AVATARS && item.data != null && mOnAvatarLongPressed != null;
            // Passing null here, together with setLongClickable(false), removes a listener left by
            // a recycled avatar cell.
            holder.itemView.setOnLongClickListener(longPressAll || longPressAvatar ? v -> {
                if (longPressAll) {
                    mOnAllLongPressed.run();
                } else {
                    mOnAvatarLongPressed.onPicked(item);
                }
                return true;
            } : null);
            holder.itemView.setLongClickable(longPressAll || longPressAvatar);
        }
    }

    /**
     * Plain holder; the outer itemView is always the inner RecyclerView, which onBindViewHolder
     * casts it back to.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        Holder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private static int dp(Context context, int dp) {
        // Rounds to the nearest pixel: at density 2.75, 56dp becomes 154px and 18dp becomes 49.5,
        // rounded to 50px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
