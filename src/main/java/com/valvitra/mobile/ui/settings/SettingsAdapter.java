/*
 * Shows a page's SettingsRow list in a RecyclerView. Headers and notes inflate their own layouts;
 * switch, choice and action rows share item_mobile_settings_row and are bound from the row's
 * suppliers each time they come on screen; custom rows get a fresh view from their factory inside
 * a plain frame. Switch rows flip and store their value here; every other tap goes to the
 * Listener, the page, which opens choices and runs actions. The rows list is replaced as a whole
 * by setRows when the page rebuilds. View types 1, 2, 3 and 8 are the rows SettingsCards draws a
 * card behind.
 */
package com.valvitra.mobile.ui.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;

import java.util.ArrayList;
import java.util.List;

final class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Receives taps on rows that the adapter does not handle itself. */
    interface Listener {
        void onRowClicked(SettingsRow row);
    }

    /**
     * Lets TalkBack announce a whole row as one switch, checked as the row's settings_row_switch
     * is.
     */
    static final class SwitchRole extends View.AccessibilityDelegate {
        static final SwitchRole INSTANCE = new SwitchRole();

        private SwitchRole() {
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(Switch.class.getName());
            info.setCheckable(true);
            View widget = host.findViewById(R.id.settings_row_switch);
            if (widget instanceof CompoundButton) {
                info.setChecked(((CompoundButton) widget).isChecked());
            }
        }
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TOGGLE = 1;
    private static final int TYPE_CHOICE = 2;
    private static final int TYPE_ACTION = 3;
    private static final int TYPE_NOTE = 4;
    /** A standard row given its own view by a row builder; carded like the others. */
    private static final int TYPE_DRESSED = 8;
    /** A free-standing custom block (an editor, a card of its own); not carded. */
    private static final int TYPE_BLOCK = 9;

    /** Alpha of a row whose enabledWhen reads false. */
    private static final float DISABLED_ALPHA = 0.4f;

    private final Listener mListener;
    private List<SettingsRow> mRows;

    SettingsAdapter(List<SettingsRow> rows, Listener listener) {
        mRows = new ArrayList<>(rows);
        mListener = listener;
    }

    /** Shows a new set of rows, as a rebuilt page. */
    void setRows(List<SettingsRow> rows) {
        mRows = new ArrayList<>(rows);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public int getItemViewType(int position) {
        SettingsRow row = mRows.get(position);
        if (row.custom != null) {
            return row.kind() == SettingsRow.KIND_CUSTOM ? TYPE_BLOCK : TYPE_DRESSED;
        }
        switch (row.kind()) {
            case SettingsRow.KIND_HEADER: return TYPE_HEADER;
            case SettingsRow.KIND_NOTE: return TYPE_NOTE;
            case SettingsRow.KIND_TOGGLE: return TYPE_TOGGLE;
            case SettingsRow.KIND_CHOICE: return TYPE_CHOICE;
            default: return TYPE_ACTION;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (type == TYPE_HEADER) {
            view = inflater.inflate(R.layout.item_mobile_settings_header, parent, false);
        } else if (type == TYPE_NOTE) {
            view = inflater.inflate(R.layout.item_mobile_settings_note, parent, false);
        } else if (type == TYPE_DRESSED || type == TYPE_BLOCK) {
            view = new FrameLayout(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            view = inflater.inflate(R.layout.item_mobile_settings_row, parent, false);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SettingsRow row = mRows.get(position);
        View view = holder.itemView;
        int type = holder.getItemViewType();
        if (type == TYPE_HEADER || type == TYPE_NOTE) {
            ((TextView) view).setText(row.title);
            return;
        }
        view.setAlpha(row.isEnabled() ? 1f : DISABLED_ALPHA);
        if (type == TYPE_DRESSED || type == TYPE_BLOCK) {
            // A new view each time: a recycled frame must not show another row's view.
            FrameLayout frame = (FrameLayout) view;
            frame.removeAllViews();
            frame.addView(row.custom.create(frame, mListener));
            return;
        }

        ImageView icon = view.findViewById(R.id.settings_row_icon);
        if (row.icon() != 0) {
            icon.setImageResource(row.icon());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.settings_row_title)).setText(row.title);
        CharSequence summary = row.summaryText();
        TextView summaryView = view.findViewById(R.id.settings_row_summary);
        summaryView.setText(summary);
        summaryView.setVisibility(summary != null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.settings_row_chevron).setVisibility(View.GONE);
        CompoundButton widget = view.findViewById(R.id.settings_row_switch);
        boolean isToggle = type == TYPE_TOGGLE;
        widget.setVisibility(isToggle ? View.VISIBLE : View.GONE);
        if (isToggle) {
            widget.setChecked(row.checked != null && row.checked.getAsBoolean());
        }
        view.setContentDescription(row.title + (summary != null ? ", " + summary : ""));
        view.setAccessibilityDelegate(isToggle ? SwitchRole.INSTANCE : null);
        view.setOnClickListener(v -> {
            if (!row.isEnabled()) return;
            Haptics.click(v);
            if (!isToggle) {
                mListener.onRowClicked(row);
                return;
            }
            if (row.checked == null || row.toggle == null) return;
            boolean next = !row.checked.getAsBoolean();
            widget.setChecked(next);
            row.toggle.set(next);
            if (row.restart && mListener instanceof SettingsPageFragment) {
                ((SettingsPageFragment) mListener).offerRestart();
            }
            // Other standard rows may read what the switch stored (enabledWhen, summaries);
            // custom rows keep their views.
            for (int i = 0; i < mRows.size(); i++) {
                if (mRows.get(i) != row && mRows.get(i).custom == null) notifyItemChanged(i);
            }
        });
    }
}
