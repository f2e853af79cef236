/*
 * The full-page state of a list screen that has nothing to show: a message for why (the list is
 * empty, there is no connection, or the load failed) under the layout's icon, and a retry button.
 * It drives the views of the included mobile_page_load_state layout; each screen owns its own
 * instance.
 */
package com.valvitra.mobile.ui.channel;

import android.view.View;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.tv.R;

final class PageLoadState {
    private final View mRoot;

    /** root is the mobile_page_load_state view; retry runs when the button is tapped. */
    PageLoadState(View root, Runnable retry) {
        mRoot = root;
        mRoot.findViewById(R.id.mobile_page_load_state_action).setOnClickListener(v -> retry.run());
    }

    void hide() {
        mRoot.setVisibility(View.GONE);
    }

    /** reason 0: nothing to show; 1: no connection; 2: the load failed. Only failures offer a retry. */
    void show(int reason) {
        ((TextView) mRoot.findViewById(R.id.mobile_page_load_state_message)).setText(
                reason == 0 ? R.string.mobile_page_load_empty
                        : reason == 1 ? R.string.mobile_empty_no_connection : R.string.mobile_page_load_error);
        mRoot.findViewById(R.id.mobile_page_load_state_action).setVisibility(reason == 0 ? View.GONE : View.VISIBLE);
        mRoot.setVisibility(View.VISIBLE);
    }
}
