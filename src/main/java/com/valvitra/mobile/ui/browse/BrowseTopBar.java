/*
 * Drives the browse screen's top bar from one state, a sub-screen flag plus an optional page
 * title, which show() stores and applies to the back button, brand mark, title and the mark's
 * insets. The constructor looks up the views, renders the mark through syncMark(), which replays
 * the stored state, and then wires the brand glass card. A tap on the card reads the back button's
 * visibility, which only show() sets, to choose between going back and opening MeeTune. A long
 * press shows the greeting overlay.
 */
package com.valvitra.mobile.ui.browse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.AppIcon;
import com.valvitra.mobile.ui.common.BrandLabel;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.meetune.MeeTune;

/**
 * The Browse top app bar: a back button on sub-screens, the app-icon brand mark on Browse,
 * and a title that shows either the sub-screen's name or the brand label.
 *
 * <p>Back and mark swap visibility, so switching between a sub-screen and Browse only swaps
 * BACK &#x2194; MARK. This class owns the back-and-glass wiring and the brand mark's padding
 * and margin.
 */
final class BrowseTopBar {

    private final TextView mTitle;
    private final View mBack;
    private final View mMark;

    // The current target, retained so a mark re-render re-resolves the label.
    private boolean mSubScreen;
    private CharSequence mSubTitle;

    /**
     * The three view fields are assigned before syncMark() because show() reads them. At that
     * point the stored state is still false/null, so the bar starts in the Browse layout.
     */
    BrowseTopBar(Activity browse, Runnable onBack) {
        mTitle = browse.findViewById(R.id.mobile_title_bar);
        mBack = browse.findViewById(R.id.mobile_title_back);
        mMark = browse.findViewById(R.id.mobile_brand_mark);
        syncMark(browse);

        mBack.setOnClickListener(v -> onBack.run());
        // Tap pops sub-screens, otherwise (on Browse) nudges and opens the MeeTune screen.
        browse.findViewById(R.id.mobile_brand_glass).setOnClickListener(v -> {
            // The back button's visibility stands in for the sub-screen flag, so the tap follows
            // whatever the last show() call set.
            if (mBack.getVisibility() == View.VISIBLE) {
                onBack.run();
                return;
            }
            Motion.nudge(v);
            MeeTune.open(browse);
        });
        // Until the switch is used or the hint closed, a hint under the brand points at MeeTune.
        if (MeeTune.homeHint(browse)) {
            MeeTune.showSwitchHint(browse, browse.findViewById(R.id.mobile_switch_hint),
                    browse.findViewById(R.id.mobile_brand_glass), browse.findViewById(R.id.mobile_blur_target),
                    R.id.mobile_switch_hint_close, () -> MeeTune.open(browse), () -> MeeTune.closeHomeHint(browse));
        }

        // Long-press the brand card to show the greeting overlay.
        GreetingOverlay greetingOverlay = new GreetingOverlay((ComponentActivity) browse,
                browse.findViewById(R.id.mobile_greet_overlay),
                browse.findViewById(R.id.mobile_blur_target),
                false, null);
        browse.findViewById(R.id.mobile_brand_glass).setOnLongClickListener(v -> {
            greetingOverlay.show();
            // Returning true consumes the long press, so the tap handler does not also run when
            // the finger lifts.
            return true;
        });
    }

    /**
     * Re-render the brand mark icon, then re-apply the current bar state so the label and
     * insets are resolved again.
     */
    void syncMark(Activity browse) {
        // The cast requires the layout to declare the mark view as an ImageView.
        AppIcon.show((ImageView) mMark, true);
        show(mSubScreen, mSubTitle);
    }

    /**
     * Update the top bar:
     *  - sub-screen: back button shown, mark hidden, title shows the page title if one is given;
     *  - Browse: mark shown, back hidden, title shows the brand label when the brand name is
     *    enabled, otherwise the title is gone.
     */
    void show(boolean subTitled, CharSequence pageTitle) {
        mSubScreen = subTitled;
        mSubTitle = pageTitle;
        mBack.setVisibility(subTitled ? View.VISIBLE : View.GONE);
        mMark.setVisibility(subTitled ? View.GONE : View.VISIBLE);
        // A null or empty page title falls through to the brand label even on a sub-screen. For
        // example, show(true, "") leaves the back button shown with the brand label visible as the
        // title.
        if (subTitled && pageTitle != null && pageTitle.length() > 0) {
            BrandLabel.fit(mTitle, "", null);
            // setText runs after fit(), so the page title is the text left in the view.
            mTitle.setText(pageTitle);
        } else {
            BrandLabel.fit(mTitle, NavTabs.brandLabel(mTitle.getContext()), "meetube");
        }
        // Title shows on a sub-screen, and on Browse when the brand name is enabled.
        boolean showTitle = subTitled || NavTabs.showBrandName(mTitle.getContext());
        mTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        // Mark container inset: 14dp/16dp when the title shows, 11dp on both sides otherwise.
        float density = mMark.getResources().getDisplayMetrics().density;
        View markParent = (View) mMark.getParent();
        // With density 2.75, the padding works out to round(38.5)=39 px and 44 px when the title
        // shows, and round(30.25)=30 px on both sides when it does not.
        markParent.setPaddingRelative(
                Math.round((showTitle ? 14 : 11) * density), 0,
                Math.round((showTitle ? 16 : 11) * density), 0);
        // The mark's gap to the title applies only when the title shows.
        ViewGroup.MarginLayoutParams markLp = (ViewGroup.MarginLayoutParams) mMark.getLayoutParams();
        markLp.setMarginEnd(showTitle ? Math.round(8 * density) : 0);
        // The layout params are set back on the view so the changed margin takes effect.
        mMark.setLayoutParams(markLp);
    }
}
