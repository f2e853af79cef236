/*
 * Puts a RecyclerView into a multi-select mode: it inflates a bottom bar with close, a live count,
 * a select-all pill and caller-added actions, and it registers itself as an item decoration that
 * paints a pick marker on each selectable row. start() seeds the picked set, pushes the hiding
 * views down and slides the bar in. toggle() and the select-all pill change the set, and refresh()
 * keeps the count, the action states and the markers in step with it. An action click copies the
 * set, calls stop() and then hands the copy to the callback. stop() restores the hidden views and
 * clears everything.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A shared editing model for lists: one toolbar (close, selected count and select-all, followed
 * by the caller's own actions) and a circle marker drawn onto each selectable tile.
 */
public final class ListSelection<T> extends RecyclerView.ItemDecoration {

    /**
     * Adapter between the grid's rows and the caller's model; a null from at() is the only way to
     * keep a row unmarked and unpickable.
     */
    public interface Items<T> {
        /** The row's item, or null when the row is not selectable. */
        T at(RecyclerView.ViewHolder holder);

        /** Every selectable item; only consulted when the toolbar is toggling select-all. */
        List<T> all();
    }

    /**
     * Callback for a bar action; it receives the picked items as a detached list, in insertion
     * order.
     */
    public interface Action<T> {
        void run(List<T> picked);
    }

    /**
     * Row-to-item mapping; consulted on every decoration pass and on every select-all toggle.
     */
    private final Items<T> mItems;
    private final RecyclerView mGrid;
    private final GlassView mBar;
    private final LinearLayout mRow;
    private final TextView mCount;
    /**
     * A LinkedHashSet both drops duplicate picks and keeps pick order, so actions see items in the
     * order they were chosen, with select-all appending in the order all() returns them.
     */
    private final Set<T> mPicked = new LinkedHashSet<>();
    private final List<View> mActions = new ArrayList<>();
    /**
     * Views pushed down while the bar is up; mHiddenWas holds their original translationY at the
     * same index, so the two lists are read in pairs.
     */
    private final List<View> mHidden = new ArrayList<>();
    private final List<Float> mHiddenWas = new ArrayList<>();

    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable mCheck;
    private final int mBox;
    /**
     * Display density, used to turn every dp size here into pixels.
     */
    private final float mDp;
    /**
     * True between start() and stop(); toggle, stop and drawing all check it first.
     */
    private boolean mActive;

    /**
     * The bar is inflated without attaching and is added to root only at the end, after its row is
     * populated. The decoration is registered last, so markers start drawing only once the bar and
     * its fields exist.
     */
    public ListSelection(FrameLayout root, View blurSource, RecyclerView grid, Items<T> items) {
        Context context = root.getContext();
        mGrid = grid;
        mItems = items;
        mDp = context.getResources().getDisplayMetrics().density;
        // Square size for bar buttons and action height; for example, at density 2.75 it is
        // round(121.0) = 121 px.
        mBox = Math.round(44 * mDp);

        mRing.setStyle(Paint.Style.STROKE);
        mRing.setStrokeWidth(2 * mDp);
        mRing.setColor(Color.WHITE);
        mCheck = ContextCompat.getDrawable(context, R.drawable.ic_mobile_check).mutate();
        mCheck.setTint(Color.BLACK);

        // The layout must have a GlassView as its root and contain mobile_playlist_select_row, or
        // the cast or findViewById below fails.
        mBar = (GlassView) LayoutInflater.from(context)
                .inflate(R.layout.mobile_playlist_select_bar, root, false);
        Glass.blur(mBar, blurSource);
        mBar.setVisibility(View.GONE);
        // Stop taps from falling through to the grid behind the bar.
        mBar.setClickable(true);
        // Lifts the bar above the grid's elevation so it draws on top of the tiles.
        mBar.setTranslationZ(12 * mDp);
        mRow = mBar.findViewById(R.id.mobile_playlist_select_row);

        // close.
        int iconColor = ContextCompat.getColor(context, R.color.mobile_color_on_surface);
        ImageButton close = new ImageButton(context);
        close.setImageResource(R.drawable.ic_sheet_close);
        close.setColorFilter(iconColor);
        close.setBackgroundResource(R.drawable.bg_glass_circle);
        close.setContentDescription(context.getString(android.R.string.cancel));
        int pad = Math.round(11 * mDp);
        close.setPadding(pad, pad, pad, pad);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setOnClickListener(v -> stop());
        // Close is the first child of the row, so it always sits ahead of the count, the pill and
        // every action.
        mRow.addView(close, new LinearLayout.LayoutParams(mBox, mBox));

        // count label + select-all pill.
        mCount = new TextView(context);
        mCount.setTextColor(iconColor);
        mCount.setTextSize(15);
        mCount.setSingleLine(true);
        // Shrink the face to fit a long count — but never below 11sp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mCount, 11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        mCount.setEllipsize(TextUtils.TruncateAt.END);
        mCount.setTypeface(AppFont.medium(context));
        mCount.setPadding(Math.round(10 * mDp), 0, Math.round(6 * mDp), 0);
        // Zero width with weight 1 gives the label whatever space is left after the fixed-size
        // buttons, so a long count shrinks and ellipsizes instead of pushing the actions out.
        mRow.addView(mCount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView selectAll = pill(context, context.getString(R.string.mobile_playlist_select_all), iconColor);
        // Select-all is never disabled by refresh(); it works even when nothing is picked.
        selectAll.setOnClickListener(v -> selectAll());
        mRow.addView(selectAll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mBox));

        root.addView(mBar);
        grid.addItemDecoration(this);
    }

    /** Glass pill used for the bar's text actions. */
    private TextView pill(Context context, String text, int color) {
        TextView pill = new TextView(context);
        pill.setText(text);
        pill.setTextColor(color);
        pill.setTextSize(14);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(Math.round(12 * mDp), 0, Math.round(12 * mDp), 0);
        pill.setBackgroundResource(R.drawable.bg_glass_pill);
        pill.setForeground(ContextCompat.getDrawable(context, R.drawable.glass_press_pill));
        return pill;
    }

    /** A bar action. A primary action is a filled white button; the others are glass pills. */
    public ListSelection<T> action(int textRes, int iconRes, boolean primary, Action<T> action) {
        // Actions are appended after the select-all pill in call order, so register them before
        // the bar is shown.
        Context context = mGrid.getContext();
        View button;
        if (primary) {
            MaterialButton fill = new MaterialButton(context);
            fill.setText(textRes);
            if (iconRes != 0) {
                fill.setIconResource(iconRes);
                fill.setIconTint(ColorStateList.valueOf(Color.BLACK));
            }
            fill.setTextColor(Color.BLACK);
            fill.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            fill.setCornerRadius(mBox / 2);
            fill.setInsetTop(0);
            fill.setInsetBottom(0);
            fill.setAllCaps(false);
            button = fill;
        } else {
            int iconColor = ContextCompat.getColor(context, R.color.mobile_color_on_surface);
            button = pill(context, context.getString(textRes), iconColor);
        }
        // The click is ignored when nothing is picked, as a guard alongside the disabled state set
        // by refresh().
        button.setOnClickListener(v -> {
            if (!mPicked.isEmpty()) {
                // The copy is taken before stop(), because stop() clears mPicked; the callback
                // would otherwise get an empty list.
                List<T> picked = new ArrayList<>(mPicked);
                stop();
                action.run(picked);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, mBox);
        lp.setMarginStart(Math.round(6 * mDp));
        mRow.addView(button, lp);
        // Tracked so refresh() can enable or dim this button with the pick count.
        mActions.add(button);
        return this;
    }

    /** Views to move off-screen while selecting. */
    public ListSelection<T> hiding(View... views) {
        // Nulls are skipped, so optional views can be passed directly.
        for (View view : views) {
            if (view != null) {
                mHidden.add(view);
            }
        }
        return this;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Calling this again while already active re-seeds the picks. The mHiddenWas check keeps the
     * hidden views from being pushed another 300dp and keeps their first saved positions from
     * being overwritten.
     */
    public void start(List<T> seed) {
        mActive = true;
        mPicked.clear();
        mPicked.addAll(seed);
        if (mHiddenWas.isEmpty()) {
            mHiddenWas.clear();
            for (View hidden : mHidden) {
                mHiddenWas.add(hidden.getTranslationY());
                // Each view moves 300dp below where it was, for example 600 px at density 2;
                // stop() puts back the saved value rather than subtracting.
                hidden.setTranslationY(hidden.getTranslationY() + 300 * mDp);
            }
        }
        mBar.setVisibility(View.VISIBLE);
        // The bar starts its own height plus 40dp below its resting place and slides up over 220
        // ms. If it has not been laid out yet its height is 0, so it starts just 40dp low.
        mBar.setTranslationY(mBar.getHeight() + 40 * mDp);
        mBar.animate().translationY(0).setDuration(220).start();
        refresh();
    }

    /**
     * Safe to call twice: the second call returns at the guard. The bar disappears at once, with
     * no exit animation.
     */
    public void stop() {
        if (!mActive) {
            return;
        }
        mActive = false;
        mPicked.clear();
        mBar.setVisibility(View.GONE);
        // Restores by index over the shorter of the two lists, so views added via hiding() after
        // start() are left where they are.
        for (int i = 0; i < mHidden.size() && i < mHiddenWas.size(); i++) {
            mHidden.get(i).setTranslationY(mHiddenWas.get(i));
        }
        mHiddenWas.clear();
        // Redraws with mActive false, so onDrawOver paints nothing and the markers disappear.
        mGrid.invalidateItemDecorations();
    }

    /** @return whether the toggle was consumed — false when select mode is off. */
    public boolean toggle(T item) {
        // Returns false when inactive, letting the caller treat the tap as a normal click.
        if (!mActive) {
            return false;
        }
        // remove() reports whether the item was present, so one call both detects and undoes a
        // pick; otherwise the item is added.
        if (!mPicked.remove(item)) {
            mPicked.add(item);
        }
        Haptics.tick(mGrid);
        refresh();
        return true;
    }

    private void selectAll() {
        List<T> all = mItems.all();
        // Acts as a toggle: if every item is already picked (this includes an empty all()), those
        // items are removed; otherwise the missing ones are added. Picks outside all() are kept
        // either way.
        if (mPicked.containsAll(all)) {
            mPicked.removeAll(all);
        } else {
            mPicked.addAll(all);
        }
        refresh();
    }

    private void refresh() {
        // The count is formatted into the mobile_playlist_selected string, so with three picks the
        // string gets 3.
        mCount.setText(mGrid.getContext().getString(R.string.mobile_playlist_selected, mPicked.size()));
        for (View action : mActions) {
            // With no picks, actions are both disabled and dimmed to half alpha; any pick restores
            // full opacity.
            action.setEnabled(!mPicked.isEmpty());
            action.setAlpha(mPicked.isEmpty() ? 0.5f : 1f);
        }
        // Forces onDrawOver to run again so markers match the new set.
        mGrid.invalidateItemDecorations();
    }

    /** Marker on every selectable cell, filled with a check when the cell is picked. */
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Drawn after the children, so markers sit on top of tile content; nothing is drawn
        // outside select mode.
        if (!mActive) {
            return;
        }
        // The circle has a 13dp radius and its centre sits 10dp plus the radius in from the
        // child's top-left. At density 2 that gives r = 26 px and a centre 46 px in on each axis.
        final float r = 13 * mDp;
        final float cx = 10 * mDp + r;
        final float cy = 10 * mDp + r;
        // Only attached children are visited, so the cost follows visible rows, not the adapter
        // size.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Rows that map to null, such as headers, get no marker.
            T item = mItems.at(parent.getChildViewHolder(child));
            if (item == null) {
                continue;
            }
            boolean picked = mPicked.contains(item);
            // Adding the child's translation keeps the marker on a tile while it is animating.
            float x = child.getLeft() + child.getTranslationX() + cx;
            float y = child.getTop() + child.getTranslationY() + cy;
            // Picked rows get a solid white disc and unpicked ones a translucent dark disc; both
            // get the same white ring.
            mFill.setColor(picked ? Color.WHITE : 0x66000000);
            canvas.drawCircle(x, y, r, mFill);
            canvas.drawCircle(x, y, r, mRing);
            if (picked) {
                // The check fills a square 0.7 of the radius on each side of the centre; with r =
                // 26 px, half = round(18.2) = 18, so the square is 36 px.
                int half = Math.round(r * 0.7f);
                mCheck.setBounds(Math.round(x) - half, Math.round(y) - half,
                        Math.round(x) + half, Math.round(y) + half);
                mCheck.draw(canvas);
            }
        }
    }
}
