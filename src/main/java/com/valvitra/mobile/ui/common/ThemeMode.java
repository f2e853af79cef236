/*
 * Tells whether a context shows the light look: its theme says so (isLightTheme), as the app's colours are
 * dark ones. Stateless; the answer follows whatever theme the context carries.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.util.TypedValue;

import com.dortevo.smartyoutubetv2.tv.R;

/** Light or dark, as the context's theme says. */
public final class ThemeMode {
    private ThemeMode() {}

    public static boolean isLight(Context context) {
        TypedValue light = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.isLightTheme, light, true) && light.data != 0;
    }
}
