/*
 * Draws rounded card backgrounds behind runs of adjacent carded rows in a RecyclerView and clips
 * the end rows of each run to match. During layout, getItemOffsets gives each carded row its side
 * margin and padding, and sets or clears the row's outline clipping. Before the children draw,
 * onDraw walks the visible children, groups consecutive carded rows, and draws one card per group.
 * Both passes use carded() on the row and its adapter neighbours, so the padding added in the
 * offsets is exactly the space the drawn card extends into. The card style is checked on every
 * draw, and the card is rebuilt when it changes.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvitra.mobile.ui.common.AccentCard;

/**
 * Draws grouped-card backgrounds for the settings list: each run of adjacent
 * carded rows gets one rounded {@link AccentCard} drawn behind it, inset by a
 * side margin and padded above the first and below the last row of the run.
 *
 * <p>The first and last row of a run are clipped to an outline that is rounded
 * only on the run's outer edge, so their contents follow the card's corners.
 * Rows in the middle of a run are not clipped.
 */
final class SettingsCards extends RecyclerView.ItemDecoration {

    private final Context mContext;
    /**
     * Replaced together with mStyle in onDraw whenever AccentCard.style reports a different value.
     */
    private AccentCard mCard;
    private int mStyle;
    /**
     * Used both as the left and right item offset and as the card's horizontal inset, so the
     * card's edges line up with the row contents.
     */
    private final int mMargin;
    private final int mPad;
    private final float mRowCorner;
    /**
     * Reused for every card drawn, so onDraw allocates no rectangle per frame.
     */
    private final Rect mBox = new Rect();

    SettingsCards(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mContext = context;
        mCard = new AccentCard(context);
        mStyle = AccentCard.style(context);
        // At density 2.0 this gives a margin of 28px, padding of 12px and a row corner of 40f.
        mMargin = Math.round(14 * density);
        mPad = Math.round(6 * density);
        mRowCorner = 20 * density;
    }

    private static boolean carded(RecyclerView.Adapter<?> adapter, int position) {
        // Positions outside the adapter count as not carded. This covers NO_POSITION (-1) and the
        // neighbours of the first and last items, so rows at either end of the list get padding.
        if (position < 0 || position >= adapter.getItemCount()) return false;
        int type = adapter.getItemViewType(position);
        // Only these row view types sit on a card.
        return type == 1
                || type == 2
                || type == 3
                || type == 8;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        if (adapter == null || !carded(adapter, position)) {
            // Recycled rows must not keep a previous binding's clipping.
            view.setClipToOutline(false);
            return;
        }

        // For a run of three carded rows, the first gets top padding only, the middle gets none,
        // and the last gets bottom padding only. A lone carded row gets padding on both sides.
        boolean above = carded(adapter, position - 1);
        boolean below = carded(adapter, position + 1);
        outRect.set(mMargin, above ? 0 : mPad, mMargin, below ? 0 : mPad);

        if (above && below) {
            // Middle row: flat corners, no clipping work.
            view.setClipToOutline(false);
            return;
        }

        // First/last row of a run: round the outline only on the run's outer
        // edge. On the side where the run continues, the outline is extended
        // past the view by the corner radius so those corners stay square.
        final boolean hideTop = !above, hideBottom = !below;
        // A new provider is created on each offset pass and captures this row's hideTop and
        // hideBottom. For a last row 100px high with a 40f corner, the rect spans from -40 to 100,
        // so its top corners fall outside the view and only the bottom corners round.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                int grow = Math.round(mRowCorner);
                outline.setRoundRect(0, hideTop ? 0 : -grow,
                        v.getWidth(), v.getHeight() + (hideBottom ? 0 : grow),
                        mRowCorner);
            }
        });
        view.setClipToOutline(true);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent,
                       @NonNull RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter == null) return;
        // Compared on every frame, so a style change shows up on the next redraw without
        // rebuilding the decoration.
        if (mStyle != AccentCard.style(mContext)) {
            mStyle = AccentCard.style(mContext);
            mCard = new AccentCard(mContext);
        }

        // Runs are built from the children currently on screen. A run that
        // continues past the top or bottom edge gets a card extended well
        // beyond that edge.
        int height = parent.getHeight();
        // This sentinel marks that no run is open. It is set back after each card is drawn.
        final int none = Integer.MIN_VALUE;
        int start = none;
        int lastIndex = parent.getChildCount() - 1;
        for (int i = 0; i <= lastIndex; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!carded(adapter, position)) continue;
            // Translation is added so the card follows rows while item animations move them.
            int translationY = Math.round(child.getTranslationY());
            // A run starts on this row: above the padding, or far above the
            // screen when the run continues off-screen upwards.
            if (start == none) {
                start = carded(adapter, position - 1) ? -height
                        : child.getTop() + translationY - mPad;
            }
            // The run ends here when the next row isn't carded or this is the
            // last visible child.
            boolean ends = !carded(adapter, position + 1) || i == lastIndex;
            if (!ends) continue;
            // Extending to twice the parent height keeps the card's bottom corners off screen when
            // the run continues below the last visible child.
            int end = carded(adapter, position + 1) ? height + height
                    : child.getBottom() + translationY + mPad;
            mBox.set(mMargin, start, parent.getWidth() - mMargin, end);
            mCard.setBounds(mBox);
            mCard.draw(canvas);
            start = none;
        }
    }
}
