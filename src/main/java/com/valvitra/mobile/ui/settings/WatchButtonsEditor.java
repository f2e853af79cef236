/*
 * Keeps a list of button ids as draggable rows whose order is stored under one WatchLook key. A
 * factory builds a RecyclerView for a custom SettingsRow and puts this adapter in it. It attaches
 * an ItemTouchHelper driven by the inner Drag callback and ties a preference listener to the
 * view's attach state. Each move reorders mItems in place and saves it through WatchLook.setOrder.
 * Changes to the same key made elsewhere come back through sync, which reloads the list. With
 * toggles on, a row click also flips that button's shown flag.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.playback.WatchLook;

import java.util.List;

/**
 * Reusable drag-to-reorder list of action buttons, backed by a
 * {@link WatchLook} order preference. Used for the watch screen buttons
 * and the Shorts action buttons, each with its own key and button set.
 */
final class WatchButtonsEditor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    /**
     * Preference key whose stored order this list edits; sync ignores changes to any other key.
     */
    private final String mKey;
    /**
     * True for the Shorts columns: each row shows its switch, and a row click flips that button's
     * shown flag.
     */
    private final boolean mToggles;
    /**
     * Full button set passed to WatchLook.order every time the order is loaded, both at
     * construction and in sync.
     */
    private final String[] mButtons;
    /**
     * Button ids in display order; onMove and sync change this list in place, and it is the list
     * setOrder saves.
     */
    private final List<String> mItems;
    private final ItemTouchHelper mTouchHelper = new ItemTouchHelper(new Drag());
    // Kept as a field: SharedPreferences holds its listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener mSync = this::sync;

    private WatchButtonsEditor(Context context, String key, String[] buttons, boolean toggles) {
        mContext = context;
        mKey = key;
        mToggles = toggles;
        mButtons = buttons;
        mItems = WatchLook.order(context, key, buttons);
    }

    // Reloads the list when the order key is changed elsewhere.
    private void sync(SharedPreferences prefs, String key) {
        // Called both by SharedPreferences and directly on attach. It reloads only for the
        // matching key and replaces the contents in place, so adapter positions keep reading the
        // same list object. Nothing is rebound when the stored order already equals the shown one.
        if (mKey.equals(key)) {
            List<String> order = WatchLook.order(mContext, mKey, mButtons);
            if (!order.equals(mItems)) {
                mItems.clear();
                mItems.addAll(order);
                notifyDataSetChanged();
            }
        }
    }

    /** Main watch-screen button order, without visibility switches. */
    static SettingsRow row(Context context) {
        return row(context, R.string.mobile_settings_watch_buttons_order, "watch_button_order",
                WatchLook.WATCH_BUTTONS, false);
    }

    /** One Shorts action column, with a per-item visibility switch. */
    static SettingsRow shortsRow(Context context, int titleRes, String key, String[] buttons) {
        return row(context, titleRes, key, buttons, true);
    }

    /**
     * Shared builder: each time SettingsRow inflates the row it creates a new RecyclerView and a
     * new editor, so every view has its own item list and listener.
     */
    private static SettingsRow row(Context context, int titleRes, String key,
                                   String[] buttons, boolean toggles) {
        return SettingsRow.custom(context.getString(titleRes), (parent, inflater) -> {
            RecyclerView list = new RecyclerView(parent.getContext());
            list.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setLayoutManager(new LinearLayoutManager(parent.getContext()));
            // Wrap-content height with nested scrolling off makes the list lay out all its rows
            // inside the enclosing settings screen rather than scroll on its own.
            list.setNestedScrollingEnabled(false);
            list.setOverScrollMode(View.OVER_SCROLL_NEVER);
            WatchButtonsEditor editor = new WatchButtonsEditor(parent.getContext(),
                    key, buttons, toggles);
            list.setAdapter(editor);
            editor.mTouchHelper.attachToRecyclerView(list);
            // Listen for preference changes only while the list is attached.
            SharedPreferences prefs = parent.getContext()
                    .getSharedPreferences("meetube_ui", Context.MODE_PRIVATE);
            list.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    prefs.registerOnSharedPreferenceChangeListener(editor.mSync);
                    // Runs sync once by hand so an order changed while the view was detached shows
                    // up, since the unregistered listener received no change event.
                    editor.mSync.onSharedPreferenceChanged(prefs, key);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Unregistering on detach stops prefs from calling into a list that is off
                    // screen; a later reattach registers again and resyncs.
                    prefs.unregisterOnSharedPreferenceChangeListener(editor.mSync);
                }
            });
            return list;
        });
    }

    /**
     * Maps a button id to its label. The combined like id gets both the like and dislike labels
     * joined by " / ", and any id not listed here gets the download label.
     */
    private String title(String id) {
        switch (id) {
            case "mobile_watch_like":
                return mContext.getString(R.string.mobile_watch_like) + " / "
                        + mContext.getString(R.string.mobile_watch_dislike);
            case "mobile_watch_save":
                return mContext.getString(R.string.mobile_watch_save);
            case "mobile_watch_share":
                return mContext.getString(R.string.mobile_watch_share);
            case "mobile_watch_ask":
                return mContext.getString(R.string.mobile_ask);
            case "mobile_watch_music":
                return mContext.getString(R.string.mobile_lyrics);
            case "mobile_shorts_save":
                return mContext.getString(R.string.mobile_watch_save);
            case "mobile_shorts_like":
                return mContext.getString(R.string.mobile_watch_like);
            case "mobile_shorts_dislike":
                return mContext.getString(R.string.mobile_watch_dislike);
            case "mobile_shorts_share":
                return mContext.getString(R.string.mobile_watch_share);
            case "mobile_shorts_comments":
                return mContext.getString(R.string.mobile_comments_title);
            case "mobile_shorts_more":
                return mContext.getString(R.string.mobile_menu_more);
            case "mobile_shorts_mute":
                return mContext.getString(R.string.mobile_shorts_mute);
            case "mobile_shorts_search":
                return mContext.getString(R.string.mobile_search_button);
            default:
                return mContext.getString(R.string.dialog_download);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mobile_you_section_editor, parent, false);
        // Every holder of this adapter shares the same mToggles, so the visibility set once at
        // creation stays correct when rows are recycled.
        view.findViewById(R.id.settings_row_switch).setVisibility(mToggles ? View.VISIBLE : View.GONE);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String text = title(mItems.get(position));
        ((TextView) holder.itemView.findViewById(R.id.settings_row_title)).setText(text);
        holder.itemView.setContentDescription(text);

        if (mToggles) {
            String id = mItems.get(position);
            CompoundButton toggle = holder.itemView.findViewById(R.id.settings_row_switch);
            toggle.setChecked(WatchLook.isShown(mContext, id));
            // Announce the whole row as a switch, like the settings rows.
            holder.itemView.setAccessibilityDelegate(SettingsAdapter.SwitchRole.INSTANCE);
            // A click writes the negation of the stored flag and then reads the flag back into the
            // switch, so the switch shows the stored value rather than just the tap.
            holder.itemView.setOnClickListener(v -> {
                WatchLook.setShown(mContext, id, !WatchLook.isShown(mContext, id));
                toggle.setChecked(WatchLook.isShown(mContext, id));
            });
        }

        // Only the grip starts a drag.
        holder.itemView.findViewById(R.id.you_section_grip).setOnTouchListener((v, event) -> {
            // Returning true consumes every grip touch, so grip taps never reach the row's click
            // listener. A drag starts only on ACTION_DOWN and only for a holder still bound to an
            // adapter position.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mTouchHelper.startDrag(holder);
            }
            return true;
        });
    }

    private final class Drag extends ItemTouchHelper.SimpleCallback {
        Drag() {
            // Vertical drags only; the zero swipe flags turn swiping off, which is why onSwiped is
            // empty.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView list, RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
            int from = source.getBindingAdapterPosition();
            int to = target.getBindingAdapterPosition();
            // Returning false tells ItemTouchHelper that no move took place.
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || from == to) {
                return false;
            }
            // Remove-then-insert shifts the items in between: moving 0 to 2 in [a, b, c] gives [b,
            // c, a], which matches notifyItemMoved(0, 2).
            mItems.add(to, mItems.remove(from));
            notifyItemMoved(from, to);
            // Persist the new order on every move.
            Haptics.tick(list);
            WatchLook.setOrder(mContext, mKey, mItems);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }
    }
}
