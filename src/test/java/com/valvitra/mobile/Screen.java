/*
 * Looks on screen for what a person would read, for the tests: the TextView that shows a given text, searched through
 * a view tree. Holds no state.
 */
package com.valvitra.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class Screen {
    private Screen() {}

    /** The first TextView under view that shows exactly text, or null. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
