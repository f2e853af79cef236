/*
 * Builds the channel's About bottom sheet as a vertical column of text views inside a
 * NestedScrollView. The column holds the title, then the description, link and info sections, and
 * each section is added only when it has content. Small helpers make the text views, add optional
 * section headers, attach link handling and convert dp to pixels.
 */
package com.valvitra.mobile.ui.channel;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.ChannelLinks;
import com.valvitra.mobile.ui.common.Haptics;

/**
 * The channel's About panel, shown in a bottom sheet: the description, the channel's
 * links and extra info lines. Links are made clickable and passed through
 * {@link ChannelLinks}.
 */
final class ChannelAboutSheet {

    private ChannelAboutSheet() {
    }

    static void show(Activity activity, String channelTitle, ChannelHeader.About about) {
        BottomSheetDialog dialog = Haptics.watch(new BottomSheetDialog(activity));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 20);
        root.setPadding(pad, dp(activity, 12), pad, dp(activity, 24));

        TextView title = text(activity, channelTitle, 18, true, R.color.mobile_color_on_surface);
        root.addView(title);

        if (!TextUtils.isEmpty(about.description)) {
            header(activity, root, about.descriptionLabel);
            // Linkify adds URL spans for plain web addresses in the description.
            // ChannelLinks.apply then receives the text with those spans already in place.
            SpannableString body = new SpannableString(about.description);
            Linkify.addLinks(body, Linkify.WEB_URLS);
            ChannelLinks.apply(body);
            root.addView(linked(text(activity, body, 14, false,
                            R.color.mobile_color_on_surface)));
        }

        if (!about.links.isEmpty()) {
            header(activity, root, about.linksLabel);
            // Each entry: title, shown text, target url.
            for (String[] link : about.links) {
                // link[0] is shown as a title line. link[1] is the visible text and link[2] the
                // target, so the whole visible text becomes one URL span.
                root.addView(text(activity, link[0], 14, false,
                        R.color.mobile_color_on_surface));
                SpannableString url = new SpannableString(link[1]);
                url.setSpan(new URLSpan(link[2]), 0, url.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ChannelLinks.apply(url);
                // Without the movement method set by linked, the spans would be drawn but would
                // not react to taps.
                TextView urlView = linked(text(activity, url, 14, false,
                        R.color.mobile_color_link));
                urlView.setPadding(0, 0, 0, dp(activity, 10));
                root.addView(urlView);
            }
        }

        if (!about.info.isEmpty()) {
            header(activity, root, about.infoLabel);
            for (String line : about.info) {
                TextView row = text(activity, line, 14, false,
                        R.color.mobile_color_on_surface_secondary);
                // Info lines are made selectable rather than linked, so their text can be selected
                // and copied.
                row.setTextIsSelectable(true);
                row.setPadding(0, 0, 0, dp(activity, 6));
                root.addView(row);
            }
        }

        // The scroll view lets a long description or link list exceed the sheet height.
        NestedScrollView scroll = new NestedScrollView(activity);
        scroll.addView(root);
        dialog.setContentView(scroll);
        dialog.show();
    }

    private static void header(Activity activity, LinearLayout root, String label) {
        // A missing label leaves the section without a header, but the caller still adds its
        // content.
        if (TextUtils.isEmpty(label)) {
            return;
        }
        TextView header = text(activity, label, 16, true, R.color.mobile_color_on_surface);
        header.setPadding(0, dp(activity, 20), 0, dp(activity, 8));
        root.addView(header);
    }

    private static TextView text(Activity activity, CharSequence value, int sp, boolean bold,
            int colorRes) {
        TextView view = new TextView(activity);
        view.setText(value);
        // setTextSize with one argument takes scaled pixels, so the sizes follow the user's font
        // scale.
        view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(activity, colorRes));
        // Every view gets the link color, so any span inside an ordinary row is drawn in it too.
        view.setLinkTextColor(ContextCompat.getColor(activity, R.color.mobile_color_link));
        if (bold) {
            view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        }
        return view;
    }

    private static TextView linked(TextView view) {
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    private static int dp(Activity activity, int value) {
        // Example: 20 dp at density 2.75 gives 55 px after rounding.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
