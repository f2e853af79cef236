/*
 * Shows a short message at the bottom of the screen that a context belongs to: a Material
 * snackbar over the activity's content, with an optional action, or a toast when the context has
 * no activity on screen or the activity's theme can't draw a snackbar (e.g. a see-through
 * picker). Stateless; each call builds its own bar.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/** The app's snackbar: one call from any context, action optional. */
public final class MobileSnackbar {
    /** Length of a bar without an action. */
    private static final int SHORT_MS = 2750;
    /** Length of a bar with an action, long enough to reach the button. */
    private static final int ACTION_MS = 5000;

    private MobileSnackbar() {}

    public static void show(Context context, int textRes) {
        show(context, context.getString(textRes));
    }

    public static void show(Context context, CharSequence text) {
        show(context, text, null, null, SHORT_MS);
    }

    public static void show(Context context, String text, String action, Runnable onAction) {
        show(context, text, action, onAction, ACTION_MS);
    }

    /**
     * With no live activity behind the context the text shows as a toast and the action is
     * dropped.
     */
    public static void show(Context context, CharSequence text, String action, Runnable onAction, int ms) {
        Activity activity = activity(context);
        View root = activity != null && !activity.isFinishing() && material(activity)
                ? activity.findViewById(android.R.id.content) : null;
        if (root == null) {
            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            return;
        }
        Snackbar bar = Snackbar.make(root, text, Snackbar.LENGTH_SHORT).setDuration(ms);
        if (action != null && onAction != null) bar.setAction(action, v -> onAction.run());
        bar.show();
    }

    /** Whether the activity's theme carries the Material colours a snackbar is drawn with. */
    private static boolean material(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[]{com.google.android.material.R.attr.colorOnSurface});
        try {
            return a.hasValue(0);
        } finally {
            a.recycle();
        }
    }

    /** The activity a context wraps, or null. */
    static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
