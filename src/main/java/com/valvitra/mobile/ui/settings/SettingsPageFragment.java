/*
 * Shows one settings page, named by a key in its arguments, as a card-grouped list of rows. The
 * rows come from the hosting activity (a Pages), which is asked again on every rebuild, so each
 * row reads the stored values anew. The fragment is the rows' listener: it opens a choice's
 * options in a sheet and runs action rows with itself as their page. Dialogs the rows open are
 * registered through showDialog and closed with the page's view. The key travels in the
 * arguments, so a recreated activity shows the same page.
 */
package com.valvitra.mobile.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import java.util.ArrayList;
import java.util.List;

public class SettingsPageFragment extends Fragment implements SettingsAdapter.Listener {

    /** The activity hosting the pages: gives the rows of a page key (null for the first page). */
    interface Pages {
        List<SettingsRow> rows(@Nullable String page);
    }

    private static final String ARG_PAGE = "page";

    @Nullable private SettingsAdapter mAdapter;
    private final List<Dialog> mDialogs = new ArrayList<>();

    static SettingsPageFragment of(@Nullable String page) {
        SettingsPageFragment fragment = new SettingsPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.addItemDecoration(new SettingsCards(context));
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, Math.round(24 * context.getResources().getDisplayMetrics().density));
        mAdapter = new SettingsAdapter(rows(), this);
        list.setAdapter(mAdapter);
        return list;
    }

    @Override
    public void onDestroyView() {
        // The page is going away: its dialogs close without their dismiss callbacks, which would
        // rebuild or recreate a page that no longer shows.
        for (Dialog dialog : mDialogs) {
            if (dialog.isShowing()) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        }
        mDialogs.clear();
        mAdapter = null;
        super.onDestroyView();
    }

    /** Rebuilds the page's rows, so each shows the stored values again. */
    void rebuild() {
        if (mAdapter != null && isAdded()) mAdapter.setRows(rows());
    }

    /** Offers to restart the app, for changes read only at start. */
    void offerRestart() {
        if (!isAdded()) return;
        Context app = requireContext().getApplicationContext();
        MobileSnackbar.show(requireActivity(), getString(R.string.mobile_settings_restart_needed),
                getString(R.string.mobile_settings_restart), () -> Utils.restartTheAppAsStored(app));
    }

    /** Keeps a dialog the caller shows, to close it with the page. */
    void showDialog(Dialog dialog) {
        mDialogs.removeIf(shown -> !shown.isShowing() && shown != dialog);
        if (!mDialogs.contains(dialog)) mDialogs.add(dialog);
    }

    @Override
    public void onRowClicked(SettingsRow row) {
        if (!isAdded() || !row.isEnabled()) return;
        if (row.action() != null) {
            row.action().run(this);
        } else if (row.pick != null && !row.options.isEmpty()) {
            choose(row);
        }
    }

    /** A sheet listing the choice's options; a pick other than the current one is stored. */
    private void choose(SettingsRow row) {
        Context context = requireContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        BottomSheetDialog sheet = Haptics.watch(new BottomSheetDialog(context));
        View root = inflater.inflate(R.layout.sheet_mobile_speed, null);
        ((TextView) root.findViewById(R.id.speed_sheet_title)).setText(row.title);
        root.findViewById(R.id.speed_sheet_more).setVisibility(View.GONE);
        ViewGroup list = root.findViewById(R.id.speed_sheet_list);
        int current = row.currentIndex();
        for (int i = 0; i < row.options.size(); i++) {
            SettingsRow.Option option = row.options.get(i);
            View item = inflater.inflate(R.layout.item_mobile_settings_choice, list, false);
            ((RadioButton) item.findViewById(R.id.settings_choice_radio)).setChecked(i == current);
            ((TextView) item.findViewById(R.id.settings_choice_label)).setText(option.label);
            TextView description = item.findViewById(R.id.settings_choice_description);
            description.setText(option.description);
            description.setVisibility(option.description != null ? View.VISIBLE : View.GONE);
            item.findViewById(R.id.settings_choice_icon).setVisibility(View.GONE);
            boolean picked = i == current;
            item.setOnClickListener(v -> {
                Haptics.click(v);
                sheet.dismiss();
                if (picked || row.pick == null) return;
                row.pick.pick(option.value);
                rebuild();
                if (row.restart) offerRestart();
            });
            list.addView(item);
        }
        sheet.setContentView(root);
        sheet.getBehavior().setSkipCollapsed(true);
        showDialog(sheet);
        sheet.show();
    }

    private List<SettingsRow> rows() {
        String page = getArguments() != null ? getArguments().getString(ARG_PAGE) : null;
        return ((Pages) requireActivity()).rows(page);
    }
}
