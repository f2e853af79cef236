/*
 * Drives the home screen's search page: the search bar with its glowing field (GlowEditText) and
 * the filters button. open() shows the bar, focuses the field and plays the Siri glow; the IME
 * search action or search() hands the query and the filter flags (SearchFiltersDialog's OR-ed
 * ints) to the Listener. The last query and flags are kept here, so a changed filter re-runs the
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

    /** Filter flags the search service reads (see SearchFiltersDialog's rows). */
    public static final int TYPE_VIDEOS = 0x00000100;
    public static final int TYPE_SHORTS = 0x08000000;
    public static final int TYPE_CHANNELS = 0x00000200;
    public static final int SORT_POPULARITY = 0x00020000;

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
        // The filters dialog (SearchFiltersDialog) is wired here once the glass pills it draws
        // with are in the build; until then the flags come through search().
        filters.setVisibility(View.GONE);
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
