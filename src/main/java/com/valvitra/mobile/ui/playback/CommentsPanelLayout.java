/*
 * The panel that slides up over the lower part of a screen and shows one sheet at a time: the
 * comments, or on the watch screen the transcript, lyrics or chat tab. Views the layout puts
 * inside it (the watch screen's tab row) stay above the sheet. Its state is the open flag and the
 * sheet shown; one listener hears it open and close, and back closes it while it is open.
 */
package com.valvitra.mobile.ui.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.valvitra.mobile.ui.common.Motion;

import java.util.function.Consumer;

public class CommentsPanelLayout extends LinearLayout {
    private View mSheet;
    private boolean mOpen;
    private Consumer<Boolean> mOnShown;
    private final OnBackPressedCallback mBack = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            close();
        }
    };

    public CommentsPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true); // touches on the panel don't reach the screen under it
        setVisibility(GONE);
    }

    /** The sheet shown, whose views the panel's cards bind. */
    public View getSheet() {
        return mSheet;
    }

    /** Shows {@code sheet} under the panel's own views in place of the sheet before, which detaches. */
    public void setSheet(View sheet) {
        if (sheet == mSheet) {
            return;
        }
        if (mSheet != null) {
            removeView(mSheet);
        }
        if (sheet.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheet.getParent()).removeView(sheet);
        }
        mSheet = sheet;
        addView(sheet, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setOnShownListener(Consumer<Boolean> listener) {
        mOnShown = listener;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void open() {
        if (mOpen) {
            return;
        }
        mOpen = true;
        // Added on each opening, so it comes before the screen's own back handling.
        if (getContext() instanceof ComponentActivity) {
            ((ComponentActivity) getContext()).getOnBackPressedDispatcher().addCallback(mBack);
        }
        animate().cancel();
        setTranslationY(getHeight());
        setVisibility(VISIBLE);
        animate().translationY(0).setDuration(250).setInterpolator(Motion.STANDARD_DECELERATE).start();
        if (mOnShown != null) {
            mOnShown.accept(true);
        }
    }

    public void close() {
        if (!mOpen) {
            return;
        }
        mOpen = false;
        mBack.remove();
        animate().cancel();
        animate().translationY(getHeight()).setDuration(200).setInterpolator(Motion.STANDARD)
                .withEndAction(() -> setVisibility(GONE)).start();
        if (mOnShown != null) {
            mOnShown.accept(false);
        }
    }
}
