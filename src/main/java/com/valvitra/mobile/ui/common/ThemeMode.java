/*
 * Tells whether a context shows the light look: its configuration is not in night mode.
 * Stateless; the answer follows whatever night mode the context's configuration carries.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.content.res.Configuration;

/** Light or dark, as the context's configuration says. */
public final class ThemeMode {
    private ThemeMode() {}

    public static boolean isLight(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES;
    }
}
