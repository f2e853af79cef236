/*
 * The video's description in a bottom sheet docked under the player (its title, views and date,
 * and the text with its links and times), and fillUnder, which docks any of the watch screen's
 * sheets there: the sheet takes the height from the dock's bottom edge to the screen's bottom and
 * opens at full height. Stateless: each call builds its own sheet.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;

import java.util.function.LongConsumer;

final class DescriptionSheet {
    private DescriptionSheet() {
    }

    /** Shows the description under {@code dock}; a tapped time seeks through {@code seek}. */
    static BottomSheetDialog show(Activity activity, CharSequence title, CharSequence meta, String description,
                                  View dock, LongConsumer seek) {
        BottomSheetDialog dialog = Haptics.watch(new BottomSheetDialog(activity));
        View view = LayoutInflater.from(activity).inflate(R.layout.sheet_mobile_description, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(0);
        }
        fillUnder(dialog, view, dock);
        if (window != null) {
            LyricsSheet.leaveVideoFree(window, dock);
        }
        ((TextView) view.findViewById(R.id.description_sheet_title)).setText(title);
        ((TextView) view.findViewById(R.id.description_sheet_meta)).setText(meta);
        TextView text = view.findViewById(R.id.description_sheet_text);
        // Web addresses become links and times seek, as in an answer of the chat.
        text.setAutoLinkMask(Linkify.WEB_URLS);
        text.setTextIsSelectable(true);
        text.setText(AskSheet.render(description == null ? "" : description,
                ContextCompat.getColor(activity, R.color.mobile_color_link),
                ContextCompat.getColor(activity, R.color.mobile_color_on_surface),
                Math.round(10 * activity.getResources().getDisplayMetrics().density), seek));
        view.findViewById(R.id.description_sheet_close).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        return dialog;
    }

    /** Sizes the sheet's content to the strip under {@code dock} and opens it at that height. */
    static void fillUnder(BottomSheetDialog dialog, View content, View dock) {
        int[] at = new int[2];
        dock.getLocationOnScreen(at);
        int height = dock.getRootView().getHeight() - at[1] - dock.getHeight();
        if (height <= 0) {
            return; // the dock isn't laid out: the sheet keeps its own height
        }
        ViewGroup.LayoutParams params = content.getLayoutParams();
        params.height = height;
        content.setLayoutParams(params);
        BottomSheetBehavior<?> behavior = dialog.getBehavior();
        behavior.setPeekHeight(height);
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
