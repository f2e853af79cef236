/*
 * Builds a draggable list of switch rows that edits either the Explore sections held by
 * SidebarService or the Library playlist tiles held by NavTabs, chosen by the library flag. The
 * constructor collects ids into mItems and a SettingsRow per id into mRows. Each row's checked
 * supplier and toggle setter read and write that item's visibility. Drag reorders mItems while
 * moving and calls save once when a drag ends, and Explore toggles also call save. save either
 * writes the order back into the stored library order or passes it to SidebarService and asks
 * BrowsePresenter to update sections.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.service.SidebarService;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.browse.NavTabs;
import com.valvitra.mobile.ui.common.Haptics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Order and visibility editor for either the You Explore sections
 * ({@link SidebarService}) or the You Library playlist tiles, including the
 * WL/LL entries. {@code library} selects which.
 */
final class YouSectionEditor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final boolean mLibrary;
    /**
     * Item ids as strings, either "WL", "LL" or a section id number; each has a row in mRows under
     * the same id.
     */
    private final List<String> mItems = new ArrayList<>();
    /**
     * onBindViewHolder reads title, checked and toggle from here, so every id in mItems must also
     * be a key in this map.
     */
    private final Map<String, SettingsRow> mRows = new HashMap<>();
    private final ItemTouchHelper mTouchHelper = new ItemTouchHelper(new Drag());

    private YouSectionEditor(Context context, boolean library) {
        mContext = context;
        mLibrary = library;
        SidebarService sidebar = SidebarService.instance(context);
        // Maps each sidebar section key to its section id. Library ids are matched against the
        // values, and the key supplies the title through AppPages.sectionTitle.
        Map<Integer, Integer> sections = sidebar.getDefaultSections();
        List<String> library_ = NavTabs.libraryOrder(context);

        if (library) {
            // Library mode follows the stored library order as it is. WL and LL get their own
            // switches. Any other id must parse as an integer and is listed only if some section
            // has it as its value.
            for (String id : library_) {
                if ("WL".equals(id) || "LL".equals(id)) {
                    add(id, SettingsRow.toggle(context.getString(
                            "WL".equals(id) ? R.string.mobile_you_watch_later : R.string.mobile_you_liked_videos),
                            null, () -> NavTabs.showLibraryPlaylist(context, id),
                            on -> NavTabs.setShowLibraryPlaylist(context, id, on)));
                    continue;
                }
                int library_title = Integer.parseInt(id);
                for (Map.Entry<Integer, Integer> section : sections.entrySet()) {
                    // Comparing an Integer with an int unboxes the map value, so this compares
                    // numbers, not references.
                    if (section.getValue() == library_title) {
                        addSection(sidebar, section.getKey(), library_title);
                        break;
                    }
                }
            }
            return;
        }

        // Explore mode lists every section except the ones already in the library order and a
        // fixed set of section ids that never appear here.
        for (Map.Entry<Integer, Integer> section : sections.entrySet()) {
            int section_id = section.getValue();
            if (library_.contains(String.valueOf(section_id)) || section_id == 11
                || section_id == 15 || section_id == 12
                || section_id == 0 || section_id == 3) {
                continue;
            }
            addSection(sidebar, section.getKey(), section_id);
        }
        // Sort the items by the stored section order.
        List<Integer> titles = new ArrayList<>();
        for (String item : mItems) {
            titles.add(Integer.parseInt(item));
        }
        List<Integer> order = sidebar.getSectionOrder(titles);
        // Ids missing from the stored order get indexOf -1 and sort ahead of the rest.
        // Collections.sort is stable, so those ids keep their relative order from mItems.
        Collections.sort(mItems, (a, b) -> Integer.compare(order.indexOf(Integer.parseInt(a)),
                order.indexOf(Integer.parseInt(b))));
    }

    /**
     * A settings row that embeds the list from {@link #create}. {@code library}
     * selects which order this edits: the Explore sections or the Library
     * playlist tiles.
     */
    static SettingsRow row(Context context, boolean library) {
        return SettingsRow.custom(context.getString(library ? R.string.mobile_you_library : R.string.mobile_you_explore),
                (parent, inflater) -> create(parent, library));
    }

    /**
     * Same wiring as the watch button list: a new editor for each created view and wrap-content
     * height with nested scrolling off. clipChildren is false so a lifted row's scale-up and
     * elevation are not clipped at the list bounds.
     */
    private static View create(ViewGroup parent, boolean library) {
        Context context = parent.getContext();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(context));
        list.setNestedScrollingEnabled(false);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setClipChildren(false);
        YouSectionEditor editor = new YouSectionEditor(context, library);
        list.setAdapter(editor);
        editor.mTouchHelper.attachToRecyclerView(list);
        return list;
    }

    private void addSection(SidebarService sidebar, int page_title, int section_id) {
        // The switch reads isSectionPinned and writes through BrowsePresenter.enableSection, both
        // keyed by the same section id that becomes the item id.
        add(String.valueOf(section_id), SettingsRow.toggle(mContext.getString(AppPages.sectionTitle(page_title)),
                null, () -> sidebar.isSectionPinned(section_id),
                enabled -> BrowsePresenter.instance(mContext).enableSection(section_id, enabled)));
    }

    private void add(String id, SettingsRow row) {
        mItems.add(id);
        mRows.put(id, row);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mobile_you_section_editor, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingsRow row = mRows.get(mItems.get(position));
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.settings_row_title)).setText(row.title);
        SwitchMaterial toggle = view.findViewById(R.id.settings_row_switch);
        toggle.setChecked(row.checked.getAsBoolean());
        view.setContentDescription(row.title);
        view.setAccessibilityDelegate(SettingsAdapter.SwitchRole.INSTANCE);
        // A click writes the negation of the current value, then reads it back into the switch.
        // Library toggles rely only on the row's own setter, since their order does not change
        // here.
        view.setOnClickListener(v -> {
            row.toggle.set(!row.checked.getAsBoolean());
            toggle.setChecked(row.checked.getAsBoolean());
            // Explore changes are saved right after a toggle.
            if (!mLibrary) save();
        });
        // Touching the grip starts a drag at once, and isLongPressDragEnabled also lets a long
        // press anywhere on the row start one. Consuming grip touches keeps them from toggling the
        // row.
        view.findViewById(R.id.you_section_grip).setOnTouchListener((row_view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mTouchHelper.startDrag(holder);
            }
            return true;
        });
    }

    private void save() {
        if (mLibrary) {
            // Write the edited order back into the stored order's slots of
            // the listed items.
            List<String> current = NavTabs.libraryOrder(mContext);
            // Example: stored order [A, X, B, C] with listed [A, B, C] dragged to [C, A, B] fills
            // slots 0, 2 and 3 in turn, giving [C, X, A, B]. X, an id with no matching section,
            // keeps its slot.
            for (int i = 0, j = 0; i < current.size(); i++) {
                if (mItems.contains(current.get(i))) {
                    current.set(i, mItems.get(j++));
                }
            }
            NavTabs.setLibraryOrder(mContext, current);
        } else {
            SidebarService sidebar = SidebarService.instance(mContext);
            // Only the listed Explore ids are passed, in their current display order.
            List<Integer> sections = new ArrayList<>();
            for (String item : mItems) {
                sections.add(Integer.parseInt(item));
            }
            sidebar.setSectionOrder(sections);
            BrowsePresenter.instance(mContext).updateSections();
        }
    }

    private final class Drag extends ItemTouchHelper.Callback {
        /**
         * Set by any successful move during the current drag and cleared in clearView, so one drag
         * saves once however many slots it crosses.
         */
        private boolean mMoved;

        @Override
        public int getMovementFlags(RecyclerView list, RecyclerView.ViewHolder holder) {
            // A holder with no adapter position gets no drag direction, so ItemTouchHelper cannot
            // pick up a row that is not bound.
            return makeMovementFlags(holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION
                            ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
        }

        @Override
        public boolean onMove(RecyclerView list, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int from = source.getBindingAdapterPosition();
            int to = target.getBindingAdapterPosition();
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || from == to) return false;
            // Same remove-then-insert as the watch button list: moving 2 to 0 in [a, b, c] gives
            // [c, a, b].
            mItems.add(to, mItems.remove(from));
            notifyItemMoved(from, to);
            mMoved = true;
            Haptics.tick(list);
            return true;
        }

        // Lifts the grabbed row; clearView settles it back.
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            // ItemTouchHelper also calls this with a null holder when the interaction ends, so
            // only the start of a drag lifts the row.
            if (holder == null || actionState != ItemTouchHelper.ACTION_STATE_DRAG) return;
            Haptics.longPress(holder.itemView);
            // Elevation is 14 dp converted to pixels by the display density, for example 42 px at
            // density 3. The grip takes the primary colour while held.
            holder.itemView.animate().scaleX(1.05f).scaleY(1.05f)
                    .translationZ(mContext.getResources().getDisplayMetrics().density * 14f)
                    .setDuration(160).setInterpolator(new OvershootInterpolator(2f)).start();
            ((ImageView) holder.itemView.findViewById(R.id.you_section_grip))
                    .setColorFilter(ContextCompat.getColor(mContext, R.color.mobile_color_primary));
        }

        @Override
        public void clearView(RecyclerView list, RecyclerView.ViewHolder holder) {
            super.clearView(list, holder);
            Haptics.click(holder.itemView);
            // Resets scale, elevation and grip tint after every interaction, whether or not
            // anything moved.
            holder.itemView.animate().scaleX(1f).scaleY(1f).translationZ(0).setDuration(260)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
            ((ImageView) holder.itemView.findViewById(R.id.you_section_grip)).clearColorFilter();
            // Persist once per finished drag, not on every move.
            if (mMoved) {
                mMoved = false;
                save();
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }
    }
}
