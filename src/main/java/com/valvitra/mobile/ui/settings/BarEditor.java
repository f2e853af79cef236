/*
 * Lets the user arrange the app's top and bottom navigation bars inside a settings page. The flat
 * id list mItems drives the list rows, and syncPreview redraws the two preview pills from it after
 * every change. Drags run through ItemTouchHelper: the Drag callback asks move to accept or reject
 * each step, and when the drag ends clearView calls save, which writes the layout to NavTabs. Taps
 * on a tile open a choice row through the page listener instead, and the Cast and Bell rows toggle
 * their HomeBar flags directly. Home shares the id 0 with VIEW_HEADER, and -1 marks an empty tab
 * slot.
 */
package com.valvitra.mobile.ui.settings;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.browse.NavTabs;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.HomeBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bar editor: a live preview of the top and bottom bars above a drag list of their items.
 */
final class BarEditor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Ids of the fixed list rows (negative) and the two view types. */
    private static final int TOP_HEADER = -100;
    private static final int BOTTOM_HEADER = -101;
    private static final int SEARCH = -102;
    private static final int YOU = -103;
    private static final int CAST = -104;
    private static final int BELL = -105;
    private static final int VIEW_HEADER = 0;
    private static final int VIEW_TILE = 1;

    private ItemTouchHelper mTouchHelper;
    private final Context mContext;
    private final SettingsAdapter.Listener mPage;
    private final LinearLayout mPreviewTop;
    private final LinearLayout mPreviewBottom;
    /** The flat list: fixed rows plus current tiles, in screen order. */
    private final List<Integer> mItems = new ArrayList<>();

    /**
     * Builds the list as: top header, Cast, Bell, Search if it sits on top, bottom header, Home,
     * the two stored tabs, You. For example, with Search at the bottom and a stored position of 5,
     * the index is clamped to 2, so the bottom part reads Home, t0, t1, Search, You.
     */
    private BarEditor(Context context, SettingsAdapter.Listener page, LinearLayout top, LinearLayout bottom) {
        mContext = context;
        mPage = page;
        mPreviewTop = top;
        mPreviewBottom = bottom;
        boolean onTop = NavTabs.searchOnTop(context);
        List<Integer> tabs = new ArrayList<>();
        tabs.add(NavTabs.get(context, 0));
        tabs.add(NavTabs.get(context, 1));
        if (!onTop) {
            // The tab list holds two entries at this point, so add accepts indexes 0 to 2 only;
            // the clamp keeps an out-of-range stored position from throwing.
            tabs.add(Math.max(0, Math.min(2, NavTabs.searchPosition(context))), SEARCH);
        }
        mItems.add(TOP_HEADER);
        mItems.add(CAST);
        mItems.add(BELL);
        if (onTop) {
            mItems.add(SEARCH);
        }
        mItems.add(BOTTOM_HEADER);
        mItems.add(VIEW_HEADER); // Home (fixed position, not draggable)
        mItems.addAll(tabs);
        mItems.add(YOU);
        syncPreview();
    }

    /** The settings row hosting the editor. */
    static SettingsRow row(Context context) {
        return SettingsRow.custom(context.getString(R.string.mobile_settings_tabs_bottom_bar), BarEditor::create);
    }

    /**
     * Builds the preview tile with both pills above a non-scrolling RecyclerView, so the list
     * sizes to its content inside the page. The touch helper is created after the adapter exists
     * because the Drag callback is an inner class of the editor.
     */
    private static View create(ViewGroup parent, SettingsAdapter.Listener page) {
        Context ctx = parent.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        // One tile holding both preview pills: the top bar at the top-end corner, the bottom bar
        // centred at the bottom.
        FrameLayout bars = new FrameLayout(ctx);
        bars.setBackgroundResource(R.drawable.bg_bar_tile);
        LinearLayout.LayoutParams barsP = new LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 148));
        int inset = ctx.getResources().getDimensionPixelSize(R.dimen.mobile_settings_row_inset);
        barsP.setMargins(inset, dp(ctx, 8), inset, 0);
        root.addView(bars, barsP);

        LinearLayout top = pill(ctx);
        bars.addView(top, new FrameLayout.LayoutParams(WRAP_CONTENT, dp(ctx, 40), Gravity.TOP | Gravity.END));
        LinearLayout bottom = pill(ctx);
        bars.addView(bottom, new FrameLayout.LayoutParams(WRAP_CONTENT, dp(ctx, 48), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        ((FrameLayout.LayoutParams) top.getLayoutParams()).setMargins(0, dp(ctx, 12), dp(ctx, 12), 0);
        ((FrameLayout.LayoutParams) bottom.getLayoutParams()).bottomMargin = dp(ctx, 14);

        RecyclerView list = new RecyclerView(ctx);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        list.setNestedScrollingEnabled(false);
        list.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // Let dragged tiles draw outside the list's bounds.
        list.setClipChildren(false);
        root.setClipChildren(false);
        BarEditor editor = new BarEditor(ctx, page, top, bottom);
        list.setAdapter(editor);
        editor.mTouchHelper = new ItemTouchHelper(editor.new Drag());
        editor.mTouchHelper.attachToRecyclerView(list);
        root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return root;
    }

    /**
     * Home's id equals VIEW_HEADER, but only the two negative header ids get the header layout, so
     * Home binds as a tile.
     */
    @Override
    public int getItemViewType(int position) {
        int id = mItems.get(position);
        return id == TOP_HEADER || id == BOTTOM_HEADER ? VIEW_HEADER : VIEW_TILE;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layout = viewType == VIEW_HEADER ? R.layout.item_mobile_settings_header : R.layout.item_mobile_bar_tile;
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
        };
    }

    /**
     * Holders are recycled across ids, so every branch sets the grip listener, click listener and
     * clickable state itself. Otherwise a recycled view could keep a handler bound to another row.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int id = mItems.get(position);
        View v = holder.itemView;
        if (id == TOP_HEADER || id == BOTTOM_HEADER) {
            ((TextView) v).setText(id == TOP_HEADER ? R.string.mobile_settings_bar_top : R.string.mobile_settings_tabs_bottom_bar);
            return;
        }
        boolean immovable = id == VIEW_HEADER || id == YOU;
        ((ImageView) v.findViewById(R.id.bar_tile_icon)).setImageResource(icon(id));
        ((TextView) v.findViewById(R.id.bar_tile_title)).setText(title(id));
        ((TextView) v.findViewById(R.id.bar_tile_summary)).setText(summary(id));
        ImageView grip = v.findViewById(R.id.bar_tile_grip);
        grip.setVisibility(id == CAST || id == BELL ? View.GONE : View.VISIBLE);
        if (id == CAST || id == BELL) {
            // Hidden Cast or Bell rows are dimmed rather than removed, so they can be tapped to
            // show again.
            v.setAlpha(shown(id) ? 1f : 0.6f);
            grip.setOnTouchListener(null);
            v.setOnClickListener(click -> {
                Context ctx = mContext;
                if (id == CAST) {
                    HomeBar.setCastShown(ctx, !HomeBar.castShown(ctx));
                } else {
                    HomeBar.setBellShown(ctx, !HomeBar.bellShown(ctx));
                }
                Haptics.click(click);
                // The position is read at click time because drags may have moved the row since it
                // was bound.
                notifyItemChanged(holder.getBindingAdapterPosition());
                syncPreview();
            });
            v.setClickable(true);
            return;
        }
        grip.setImageResource(immovable ? R.drawable.ic_bar_lock : R.drawable.ic_bar_drag);
        // Empty slots and a removed Home are dimmed the same way as hidden Cast and Bell.
        v.setAlpha(id == -1 || (id == VIEW_HEADER && !NavTabs.showHome(mContext)) ? 0.6f : 1f);
        if (id == VIEW_HEADER) {
            grip.setOnTouchListener(null);
            // Home cannot be dragged, but a tap opens its shown/removed choice.
            v.setOnClickListener(click -> pick(holder.getBindingAdapterPosition()));
            v.setClickable(true);
            return;
        }
        // The grip starts a drag as soon as it is touched.
        grip.setOnTouchListener(immovable ? null : (g, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mTouchHelper.startDrag(holder);
            }
            return false;
        });
        v.setOnClickListener(immovable ? null : click -> pick(holder.getBindingAdapterPosition()));
        v.setClickable(!immovable);
    }

    /**
     * Opens a choice row for the tapped tile: Search picks its bar side, Home picks shown or
     * removed, and any other tile picks the section for its tab slot.
     */
    private void pick(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        Context ctx = mContext;
        // The current tabs and search index are read once here, so the Search choice rewrites the
        // layout with these values and changes only the side.
        int t0 = NavTabs.get(ctx, 0);
        int t1 = NavTabs.get(ctx, 1);
        int pos = NavTabs.searchPosition(ctx);
        if (mItems.get(position) == SEARCH) {
            mPage.onRowClicked(SettingsRow.choice(ctx.getString(R.string.mobile_settings_search_place))
                    .option(ctx.getString(R.string.mobile_settings_search_place_bottom), false)
                    .option(ctx.getString(R.string.mobile_settings_search_place_top), true)
                    .bind(() -> NavTabs.searchOnTop(ctx), on -> NavTabs.setLayout(ctx, t0, t1, pos, on)));
            return;
        }
        if (mItems.get(position) == VIEW_HEADER) {
            mPage.onRowClicked(SettingsRow.choice(ctx.getString(R.string.header_home))
                    .option(ctx.getString(R.string.mobile_settings_bar_home_shown), true)
                    .option(ctx.getString(R.string.mobile_settings_bar_home_removed),
                            ctx.getString(R.string.mobile_settings_bar_home_removed_desc), false)
                    .bind(() -> NavTabs.showHome(ctx), show -> NavTabs.setShowHome(ctx, show)));
            return;
        }
        // count only tile slots before this one
        int count = 0;
        for (int i = mItems.indexOf(VIEW_HEADER) + 1; i < position; i++) {
            if (mItems.get(i) != SEARCH) {
                count++;
            }
        }
        int slot = count;
        SettingsRow.Choice choice = SettingsRow.choice(ctx.getString(R.string.mobile_settings_bar_tab));
        for (int section : NavTabs.CHOICES) {
            choice.option(ctx.getString(sectionTitle(section)), section);
        }
        // The -1 option empties the slot; it is stored as-is and enables no section.
        choice.option(ctx.getString(R.string.mobile_settings_tabs_none), -1);
        mPage.onRowClicked(choice.bind(() -> NavTabs.get(ctx, slot), (SettingsRow.Pick<Integer>) picked -> {
            NavTabs.set(ctx, slot, picked);
            if (picked != -1) {
                BrowsePresenter.instance(ctx).enableSection(picked, true);
            }
        }));
    }

    /**
     * Accepts or rejects one drag step and applies it to mItems. Only Search may cross between the
     * bars. Other tiles move only strictly between Home and You, so the bottom bar always keeps
     * exactly two tab entries.
     */
    private boolean move(int from, int to) {
        int fromId = mItems.get(from);
        int bottomHeader = mItems.indexOf(BOTTOM_HEADER);
        // Search jumps between the bars; other tiles stay between Home and You.
        int home = mItems.indexOf(VIEW_HEADER);
        int you = mItems.indexOf(YOU);
        // Search dragged up onto Home or above is placed at the bottom header's index. It is
        // removed from below that index, so it lands just before the header and becomes the last
        // top-bar item.
        if (fromId == SEARCH && from > home && to <= home) {
            to = bottomHeader;
        } else if (fromId == SEARCH && from < bottomHeader && to >= bottomHeader) {
            // Removing Search from above Home shifts Home down by one. For example, with Search at
            // 3 and Home at 5, Home moves to 4 and Search is inserted at 5, right after it.
            to = home; // lands right after Home
        } else if (from < bottomHeader || to <= home || to >= you) {
            return false;
        }
        mItems.add(to, mItems.remove(from));
        // The adjusted target is reported, so the adapter animates to where the item really went.
        notifyItemMoved(from, to);
        syncPreview();
        return true;
    }

    /**
     * Writes the arranged layout to NavTabs. For example, Home, t0, Search, t1, You stores tabs t0
     * and t1 with search index 1.
     */
    private void save() {
        boolean onTop = mItems.indexOf(SEARCH) < mItems.indexOf(BOTTOM_HEADER);
        List<Integer> tabs = new ArrayList<>();
        // When Search sits on top it is not found between Home and You, so the stored bottom
        // position is kept for a later move back.
        int searchIndex = NavTabs.searchPosition(mContext);
        int home = mItems.indexOf(VIEW_HEADER);
        for (int i = home + 1; i < mItems.indexOf(YOU); i++) {
            if (mItems.get(i) == SEARCH) {
                searchIndex = tabs.size();
            } else {
                tabs.add(mItems.get(i));
            }
        }
        // This relies on move keeping exactly two non-Search entries between Home and You.
        NavTabs.setLayout(mContext, tabs.get(0), tabs.get(1), searchIndex, onTop);
        // Sections placed on the bar are enabled.
        for (int tab : tabs) {
            if (tab != -1) {
                BrowsePresenter.instance(mContext).enableSection(tab, true);
            }
        }
        // The Search row's summary depends on which side of the bottom header it sits, so that row
        // is rebound after saving.
        notifyItemChanged(mItems.indexOf(SEARCH)); // the Search row's summary
    }

    /**
     * Splits the visible ids into the two pills by their position relative to the bottom header.
     * Headers, empty slots, a removed Home and hidden Cast or Bell are left out.
     */
    private void syncPreview() {
        List<Integer> top = new ArrayList<>();
        List<Integer> bottom = new ArrayList<>();
        int bottomHeader = mItems.indexOf(BOTTOM_HEADER);
        for (int i = 0; i < mItems.size(); i++) {
            int id = mItems.get(i);
            if (id == TOP_HEADER || id == BOTTOM_HEADER || id == -1
                    || (id == VIEW_HEADER && !NavTabs.showHome(mContext))
                    || ((id == CAST || id == BELL) && !shown(id))) {
                continue;
            }
            (i < bottomHeader ? top : bottom).add(id);
        }
        sync(mPreviewTop, top);
        sync(mPreviewBottom, bottom);
    }

    /** FLIP onto the bar: surviving tiles slide to their spot, strangers pop in. */
    private void sync(LinearLayout bar, List<Integer> ids) {
        Map<Integer, Integer> oldLeft = new HashMap<>();
        Map<Integer, View> old = new HashMap<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            oldLeft.put((Integer) child.getTag(), child.getLeft() + Math.round(child.getTranslationX()));
            old.put((Integer) child.getTag(), child);
        }
        // This is checked before the views are removed. A pill that has never been laid out has no
        // meaningful old positions.
        boolean laidOut = bar.isLaidOut();
        bar.removeAllViews();
        for (int id : ids) {
            View child = old.get(id);
            if (child == null) {
                child = previewIcon(id);
            }
            bar.addView(child);
        }
        if (!laidOut) {
            return; // not laid out yet: no old positions to animate from
        }
        bar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the offsets are applied on the first frame
                // after the new layout only.
                bar.getViewTreeObserver().removeOnPreDrawListener(this);
                for (int i = 0; i < bar.getChildCount(); i++) {
                    View child = bar.getChildAt(i);
                    Integer from = oldLeft.get((Integer) child.getTag());
                    child.animate().cancel();
                    if (from == null) {
                        child.setScaleX(0f);
                        child.setScaleY(0f);
                        child.animate().scaleX(1f).scaleY(1f).setDuration(320)
                                .setInterpolator(new OvershootInterpolator(2.5f)).start();
                    } else {
                        // The new left is known here because the pre-draw pass runs after layout.
                        // Offsetting by old minus new puts the icon back where it was, and the
                        // animation slides it home.
                        child.setTranslationX(from - child.getLeft());
                        child.animate().translationX(0f).setDuration(280)
                                .setInterpolator(new OvershootInterpolator(1.4f)).start();
                    }
                }
                // Returning true lets this frame draw with the offsets already applied.
                return true;
            }
        });
    }

    /**
     * The tag set here is the key sync uses to match views between updates.
     */
    private ImageView previewIcon(int id) {
        ImageView icon = new ImageView(mContext);
        icon.setTag(id);
        icon.setImageResource(icon(id));
        icon.setImageTintList(androidx.core.content.ContextCompat.getColorStateList(mContext, R.color.mobile_color_on_surface));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = dp(mContext, 9);
        icon.setPadding(pad, pad, pad, pad);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(mContext, 44), MATCH_PARENT));
        return icon;
    }

    private static LinearLayout pill(Context ctx) {
        LinearLayout pill = new LinearLayout(ctx);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(ctx, 6), 0, dp(ctx, 6), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(ctx, 24));
        bg.setColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.mobile_color_card));
        bg.setStroke(dp(ctx, 1), androidx.core.content.ContextCompat.getColor(ctx, R.color.mobile_color_divider));
        pill.setBackground(bg);
        return pill;
    }

    /**
     * Only meaningful for CAST and BELL; any other id reads the bell flag.
     */
    private boolean shown(int id) {
        return id == CAST ? HomeBar.castShown(mContext) : HomeBar.bellShown(mContext);
    }

    /**
     * Ids with no case, including -1, get the add icon.
     */
    private static int icon(int id) {
        switch (id) {
            case VIEW_HEADER:
                return R.drawable.ic_nav_home;
            case YOU:
                return R.drawable.ic_nav_you;
            case CAST:
                return R.drawable.ic_mobile_cast;
            case BELL:
                return R.drawable.ic_menu_bell;
            case SEARCH:
                return R.drawable.ic_mobile_search;
            case 3:
                return R.drawable.ic_nav_history;
            case 4:
                return R.drawable.ic_nav_subscriptions;
            case 200:
                return R.drawable.ic_nav_downloads;
            case 14:
                return R.drawable.ic_nav_hyped;
            case 15:
                return R.drawable.ic_nav_shorts;
            default:
                return R.drawable.ic_mobile_add;
        }
    }

    /**
     * Ids not handled above are treated as section ids and titled through sectionTitle.
     */
    private CharSequence title(int id) {
        if (id == -1) {
            return mContext.getString(R.string.mobile_settings_bar_empty);
        }
        if (id == VIEW_HEADER) {
            return mContext.getString(R.string.header_home);
        }
        switch (id) {
            case YOU:
                return mContext.getString(R.string.mobile_nav_you);
            case CAST:
                return mContext.getString(R.string.mobile_settings_home_cast);
            case BELL:
                return mContext.getString(R.string.mobile_settings_home_bell);
            case SEARCH:
                return mContext.getString(R.string.mobile_search_button);
            default:
                return mContext.getString(sectionTitle(id));
        }
    }

    private CharSequence summary(int id) {
        if (id == -1) {
            return mContext.getString(R.string.mobile_settings_bar_empty_summary);
        }
        if (id == VIEW_HEADER) {
            return mContext.getString(NavTabs.showHome(mContext) ? R.string.mobile_settings_bar_home_summary
                    : R.string.mobile_settings_bar_home_removed);
        }
        if (id == YOU) {
            return mContext.getString(R.string.mobile_settings_bar_last);
        }
        if (id == CAST || id == BELL) {
            return mContext.getString(shown(id) ? R.string.mobile_settings_bar_shown : R.string.mobile_settings_bar_hidden);
        }
        if (id == SEARCH) {
            return mContext.getString(mItems.indexOf(SEARCH) < mItems.indexOf(BOTTOM_HEADER)
                    ? R.string.mobile_settings_bar_search_down : R.string.mobile_settings_bar_search_up);
        }
        return mContext.getString(R.string.mobile_settings_bar_tab_summary);
    }

    /**
     * Any section id without its own case falls to the history title.
     */
    private static int sectionTitle(int section) {
        switch (section) {
            case 4:
                return R.string.header_subscriptions;
            case 14:
                return R.string.header_trending;
            case 15:
                return R.string.header_shorts;
            case 200:
                return R.string.header_downloads;
            default:
                return R.string.header_history;
        }
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, 9 dp becomes 24.75 and
     * rounds to 25 px.
     */
    private static int dp(Context ctx, int value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Drag rules: headers, Home and You cannot be lifted, and swiping is off. Whether a step is
     * kept is decided by move, and the result is saved once, when the drag ends.
     */
    private final class Drag extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
            int position = holder.getBindingAdapterPosition();
            // A holder whose adapter position is pending gets no movement flags, which avoids
            // indexing mItems with NO_POSITION.
            if (position == RecyclerView.NO_POSITION) {
                return 0;
            }
            int id = mItems.get(position);
            boolean locked = id == TOP_HEADER || id == BOTTOM_HEADER
                    || id == VIEW_HEADER || id == YOU;
            return makeMovementFlags(locked ? 0 : ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder source,
                              @NonNull RecyclerView.ViewHolder target) {
            // Returning false for a rejected step tells ItemTouchHelper the swap did not happen,
            // so it keeps looking for another target.
            boolean moved = move(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            if (moved) {
                Haptics.tick(rv);
            }
            return moved;
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (holder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                Haptics.longPress(holder.itemView);
                holder.itemView.animate().scaleX(1.05f).scaleY(1.05f)
                        .translationZ(dp(mContext, 14)).setDuration(160)
                        .setInterpolator(new OvershootInterpolator(2f)).start();
                ((ImageView) holder.itemView.findViewById(R.id.bar_tile_grip))
                        .setColorFilter(androidx.core.content.ContextCompat.getColor(mContext, R.color.mobile_color_primary));
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            Haptics.click(holder.itemView);
            holder.itemView.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(260)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
            ((ImageView) holder.itemView.findViewById(R.id.bar_tile_grip)).clearColorFilter();
            save();
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
    }
}
