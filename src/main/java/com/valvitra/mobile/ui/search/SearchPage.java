/*
 * Drives the home screen's search page: the search bar with its glowing field (GlowEditText) and
 * the filters button, which opens SearchFiltersDialog. open() shows the bar, focuses the field
 * and plays the Siri glow; the IME search action or search() hands the query and the filter flags
 * (SearchFiltersDialog's OR-ed ints) to the Listener. The last query and flags are kept here, so a changed filter re-runs the
 * same query. Owned by one activity and used on the main thread.
 */
package com.valvitra.mobile.ui.search;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public final class SearchPage {
    public interface Listener {
        void onSearch(String query, int options);
    }

    private final Activity mActivity;
    private final View mBar;
    private final EditText mField;
    private final Listener mListener;
    private String mQuery;
    private int mOptions;

    public SearchPage(Activity activity, View bar, EditText field, View filters, Listener listener) {
        mActivity = activity;
        mBar = bar;
        mField = field;
        mListener = listener;
        field.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
            search(v.getText().toString(), mOptions);
            return true;
        });
        // New filters re-run the current query, or wait for the next one.
        filters.setOnClickListener(v -> SearchFiltersDialog.show(mActivity, mOptions, options -> {
            mOptions = options;
            if (mQuery != null) search(mQuery, options);
        }));
    }

    public boolean isOpen() {
        return mBar.getVisibility() == View.VISIBLE;
    }

    public void open() {
        if (isOpen()) return;
        mBar.setVisibility(View.VISIBLE);
        mField.requestFocus();
        SiriGlow.play(mActivity);
    }

    public void close() {
        mBar.setVisibility(View.GONE);
        mField.clearFocus();
    }

    public String query() {
        return mQuery;
    }

    public int options() {
        return mOptions;
    }

    /**
     * Runs a search: a blank query is ignored, the field shows the query, and the listener gets
     * the query with the flags.
     */
    public void search(String query, int options) {
        if (query == null || query.trim().isEmpty()) return;
        mQuery = query.trim();
        mOptions = options;
        if (!mQuery.contentEquals(mField.getText())) {
            mField.setText(mQuery);
        }
        mListener.onSearch(mQuery, mOptions);
    }
}
