/*
 * Whether the user chose server-driven (SABR) streaming over plain DASH streams. A source built
 * for SABR keeps its own buffer, so the players that can only play DASH (home previews) skip a
 * video then, and the song pre-cache leaves caching to it. The choice is one switch in the app's
 * player preferences (off unless the settings turned it on); read at each call.
 */
package com.valvitra.mobile.player;

import android.content.Context;

public final class SabrSourcePreference {
    private static final String PREFS = "meetube_player";
    private static final String KEY = "sabr_preferred";

    private SabrSourcePreference() {
    }

    public static boolean isPreferred(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY, false);
    }
}
