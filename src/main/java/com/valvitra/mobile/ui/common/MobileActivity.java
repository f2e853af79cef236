/*
 * Base of the app's screens. Before any view is made it wraps the context in the saved app
 * language and layers the theme chain (loader, accent, YouTube mode, font) over the screen's
 * theme; it lays the window out edge to edge and pads the content for the system bars as the
 * subclass hooks ask. State is per screen: the back handler and the original paddings and margins
 * that underBars adds the insets to.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dortevo.sharedutils.locale.LocaleContextWrapper;
import com.dortevo.sharedutils.locale.LocaleUpdater;
import com.dortevo.smartyoutubetv2.tv.R;

/** A screen of the phone app. */
public abstract class MobileActivity extends AppCompatActivity {
    /** underBars modes: leave the view alone. */
    private static final int NONE = 0;
    /** Add the bar's inset to the view's padding (lists scroll under the bar). */
    private static final int PADDING = 1;
    /** Add the bar's inset to the view's margin (the view moves clear of the bar). */
    private static final int MARGIN = 2;
    /** Add the inset to the padding and grow the view by it (a bar drawn under the system bar). */
    private static final int EXTEND = 3;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrap(base, LocaleUpdater.getSavedLocale(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, so restored fragments and every inflated view see the overlays.
        Loader.applyTo(this, getTheme());
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(ThemeMode.isLight(this));
        View content = findViewById(android.R.id.content);
        int left = content.getPaddingLeft(), top = content.getPaddingTop();
        int right = content.getPaddingRight(), bottom = content.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            boolean inset = shouldInsetContentForSystemBars();
            v.setPadding(left + (inset ? bars.left : 0),
                    top + (inset && !drawsUnderStatusBar() ? bars.top : 0),
                    right + (inset ? bars.right : 0),
                    bottom + (inset && shouldInsetContentForNavigationBar() ? bars.bottom : 0));
            return insets;
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Screens on the back stack slide back out; the others just fade.
        if (isBackStackScreen()) overridePendingTransition(R.anim.mobile_screen_back_in, R.anim.mobile_screen_back_out);
    }

    /** True when the content runs up under the status bar; the screen then insets its own bar. */
    protected boolean drawsUnderStatusBar() {
        return false;
    }

    /** False when the content runs down under the navigation bar. */
    protected boolean shouldInsetContentForNavigationBar() {
        return true;
    }

    /** False for a full-bleed screen that pads its bars itself: no system bar inset at all. */
    protected boolean shouldInsetContentForSystemBars() {
        return true;
    }

    /** Whether this screen is one step of the back stack (and slides back out when closed). */
    protected boolean isBackStackScreen() {
        return true;
    }

    /** Runs onBack instead of the default when back is pressed, while this screen lives. */
    protected void registerBackHandler(Runnable onBack) {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack.run();
            }
        });
    }

    /**
     * Clears a view of the system bars: top for the status bar, bottom for the navigation bar,
     * each 0 (leave), 1 (pad), 2 (margin) or 3 (pad and grow). The view's own values are kept,
     * so repeated insets never add up. A null view is skipped.
     */
    protected void underBars(View view, int top, int bottom) {
        if (view == null || (top == NONE && bottom == NONE)) return;
        int padTop = view.getPaddingTop(), padBottom = view.getPaddingBottom();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int height = params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        int marginTop = 0, marginBottom = 0;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            marginTop = ((ViewGroup.MarginLayoutParams) params).topMargin;
            marginBottom = ((ViewGroup.MarginLayoutParams) params).bottomMargin;
        }
        final int mt = marginTop, mb = marginBottom;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
            Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            int t = status.top, b = nav.bottom;
            v.setPadding(v.getPaddingLeft(), padTop + (top == PADDING || top == EXTEND ? t : 0),
                    v.getPaddingRight(), padBottom + (bottom == PADDING || bottom == EXTEND ? b : 0));
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null) {
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                    m.topMargin = mt + (top == MARGIN ? t : 0);
                    m.bottomMargin = mb + (bottom == MARGIN ? b : 0);
                }
                if (height > 0) {
                    lp.height = height + (top == EXTEND ? t : 0) + (bottom == EXTEND ? b : 0);
                }
                v.setLayoutParams(lp);
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
