/*
 * Provides static helpers for an info icon that reveals a row's summary on demand. attach
 * reparents a summary into a row with the icon built by icon(). bind runs on every (re)bind: it
 * resets any leftover animation state and applies the open state read from sOpen. toggle is the
 * icon's click handler: it flips the key in sOpen and animates the icon, glow and summary height.
 * In-flight animators are stored as view tags (settings_row_summary for the height,
 * settings_row_icon for the glow), so a later bind or toggle can cancel them before touching the
 * same properties.
 */
package com.valvitra.mobile.ui.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;

import java.util.HashSet;
import java.util.Set;

/**
 * The info hint: a tappable icon on settings rows whose summary text is shown
 * only on demand. Tapping toggles the summary open or closed; the open state is
 * kept per row key in a static set, so rebound rows stay expanded.
 *
 * <p>Tapping the icon spins it, scales it, tints it with the accent color and
 * plays a radial glow behind it, while the summary animates its height and
 * fades in or out.
 */
final class SettingsHint {

    /**
     * Has no instances; every member is static.
     */
    private SettingsHint() {
    }

    /**
     * A key present here means that row's hint is open. The set lives as long as the class is
     * loaded, and rows sharing a key share one open state.
     */
    private static final Set<String> sOpen = new HashSet<>();

    /**
     * Wraps the summary in a horizontal row with a trailing info icon and
     * returns that icon.
     */
    static ImageView attach(TextView summary) {
        Context context = summary.getContext();
        // The summary must already have a ViewGroup parent; otherwise the cast or the indexOfChild
        // call throws.
        ViewGroup parent = (ViewGroup) summary.getParent();
        // The index is recorded before removal so the new row takes the summary's exact place
        // among its siblings.
        int index = parent.indexOfChild(summary);
        parent.removeView(summary);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 lets the summary take the leftover width and pushes the icon to the row's end.
        row.addView(summary, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // icon() always sets LinearLayout.LayoutParams, which the cast on the next line relies on.
        ImageView icon = icon(context);
        ((LinearLayout.LayoutParams) icon.getLayoutParams())
                .setMarginStart(dp(context, 4));
        row.addView(icon);

        parent.addView(row, index, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return icon;
    }

    /**
     * Creates the hidden 26dp info icon.
     */
    static ImageView icon(Context context) {
        ImageView information = new ImageView(context);
        information.setImageResource(R.drawable.ic_settings_info);
        information.setContentDescription(context.getString(R.string.settings_what_this_does));
        // The 5dp padding on each side of the 26dp box leaves 16dp for the drawable itself.
        int iconPad = dp(context, 5);
        information.setPadding(iconPad, iconPad, iconPad, iconPad);
        // Stays hidden until bind decides whether this row has a hint.
        information.setVisibility(View.GONE);
        information.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 26), dp(context, 26)));
        return information;
    }

    /**
     * Binds an {@link #icon} and its summary for a row key. The icon shows only
     * when the row has a hint and there is text; with a hint, the summary shows
     * only while the key is in the open set.
     */
    static void bind(ImageView information, TextView summary, CharSequence text, boolean hasHint, String key) {
        // With hasHint false and text present, the summary always shows and the icon stays hidden.
        // With hasHint true, text present and the key not in sOpen, the icon shows and the summary
        // is gone. With empty or null text, both are hidden.
        boolean has = text != null && text.length() > 0;
        boolean hint = hasHint && has;
        boolean expand = hint && sOpen.contains(key);
        // Stop any running expand/collapse before rebinding.
        cancel(summary);
        summary.animate().cancel();
        ViewGroup.LayoutParams lp = summary.getLayoutParams();
        // A cancelled height animation leaves a fixed pixel height, which would clip the rebound
        // text, so the height is restored to wrap content here.
        if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            summary.setLayoutParams(lp);
        }
        // Clears alpha and translation left behind by an interrupted fade.
        summary.setAlpha(1f);
        summary.setTranslationY(0f);
        if (has) summary.setText(text);
        summary.setVisibility(has && (!hint || expand) ? View.VISIBLE : View.GONE);

        information.setVisibility(hint ? View.VISIBLE : View.GONE);
        information.animate().cancel();
        information.setRotation(0f);
        // Matches the scale toggle leaves the icon at, so a rebound open row looks the same as one
        // just opened.
        information.setScaleX(expand ? 1.15f : 1f);
        information.setScaleY(expand ? 1.15f : 1f);
        tint(information, expand);
        // Passing play as false clears the glow without animating.
        glow(information, expand, false);
        // Rows without a hint get a null listener, so a recycled icon drops the previous row's
        // toggle.
        information.setOnClickListener(hint
                ? (v -> toggle(information, summary, key)) : null);
    }

    private static void tint(ImageView information, boolean expand) {
        Context context = information.getContext();
        int base = ContextCompat.getColor(context, R.color.mobile_color_on_surface_secondary);
        information.setImageTintList(ColorStateList.valueOf(expand
                ? ContextCompat.getColor(context, R.color.mobile_color_primary) : base));
    }

    /**
     * The tap glow: a radial accent gradient behind the icon, created once and
     * reused. When played, its alpha rises to full and then fades back out;
     * otherwise it is cleared.
     */
    static void glow(ImageView information, boolean expand, boolean play) {
        Context context = information.getContext();
        GradientDrawable glow;
        // The glow is built on the first call and reused afterwards from the view's background.
        if (information.getBackground() instanceof GradientDrawable) {
            glow = (GradientDrawable) information.getBackground();
        } else {
            // The alpha byte is masked off so each gradient stop can OR in its own alpha over the
            // same accent RGB.
            int accent = ContextCompat.getColor(context, R.color.mobile_color_primary) & 0xFFFFFF;
            float density = context.getResources().getDisplayMetrics().density;
            glow = new GradientDrawable();
            glow.setShape(GradientDrawable.OVAL);
            // Radial gradient from the center, sized to half the 26dp icon.
            glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            glow.setGradientRadius(13 * density);
            // Fades from translucent accent to fully transparent at the edge.
            glow.setColors(new int[]{
                    0x66000000 | accent, 0x2E000000 | accent, accent});
            glow.setAlpha(0);
            information.setBackground(glow);
        }
        // Stop a glow that is still running.
        Object prior = information.getTag(R.id.settings_row_icon);
        // Cancelling leaves the glow's alpha where it stopped. A new bloom starts from that value,
        // so a rapid second tap does not jump.
        if (prior instanceof ValueAnimator) ((ValueAnimator) prior).cancel();
        if (!play) {
            glow.setAlpha(0);
            return;
        }
        // Three values make one pass from the current alpha up to 255 and back down to 0 within
        // the 620ms.
        ValueAnimator bloom = ValueAnimator.ofInt(glow.getAlpha(), 255, 0);
        bloom.setDuration(620);
        bloom.setInterpolator(new DecelerateInterpolator());
        bloom.addUpdateListener(animation ->
                glow.setAlpha((Integer) animation.getAnimatedValue()));
        information.setTag(R.id.settings_row_icon, bloom);
        bloom.start();
    }

    /**
     * Does nothing when the tag is absent or not a ValueAnimator.
     */
    private static void cancel(View summary) {
        Object animator = summary.getTag(R.id.settings_row_summary);
        if (animator instanceof ValueAnimator) ((ValueAnimator) animator).cancel();
    }

    private static void toggle(ImageView information, TextView summary, String key) {
        // remove returns true when the key was open, so expand becomes false. A closed key is
        // added back, so expand is true.
        boolean expand = !sOpen.remove(key);
        if (expand) sOpen.add(key);

        Context context = information.getContext();
        Haptics.click(information);
        // One full turn, resting enlarged while the hint is open.
        information.animate()
                .rotationBy(expand ? 360f : -360f)
                .scaleX(expand ? 1.15f : 1f)
                .scaleY(expand ? 1.15f : 1f)
                .setDuration(480)
                .setInterpolator(new OvershootInterpolator(1.6f))
                .start();
        tint(information, expand);
        glow(information, expand, true);

        // Cancelling first lets the new animator start from the height the summary is showing
        // right now.
        cancel(summary);
        // The summary's natural height at the row's width.
        summary.measure(View.MeasureSpec.makeMeasureSpec(
                        ((View) summary.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The summary is measured at its parent's width with no height limit. The parent must
        // already be laid out for this width to be meaningful.
        int shown = summary.getMeasuredHeight();
        // For closing an open 60px summary, hidden is 60 and the target is 0. For reopening one
        // caught at 25px mid-close, hidden is 25 and the target is the measured height.
        int hidden = summary.getVisibility() == View.VISIBLE ? summary.getHeight() : 0;
        ViewGroup.LayoutParams layout = summary.getLayoutParams();
        // The height is pinned to the start value before the view is made visible, so it never
        // flashes at full height for a frame.
        layout.height = hidden;
        summary.setLayoutParams(layout);
        summary.setVisibility(View.VISIBLE);

        // Opening: the text fades in and slides down from above while the
        // height grows. Closing: the text fades out and slides up, then the
        // height collapses.
        if (expand) {
            summary.setAlpha(0f);
            summary.setTranslationY(-dp(context, 10));
            summary.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(90)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            summary.animate().alpha(0f).translationY(-dp(context, 6))
                    .setStartDelay(0).setDuration(140).start();
        }
        // Runs from the start height to the measured height when opening, or to 0 when closing.
        ValueAnimator height = ValueAnimator.ofInt(hidden, expand ? shown : 0);
        // Tagged so a rebind can cancel it.
        summary.setTag(R.id.settings_row_summary, height);
        height.setDuration(300);
        if (!expand) height.setStartDelay(100); // text first, then the panel folds
        height.setInterpolator(new DecelerateInterpolator(1.6f));
        // Each frame writes the value into the same LayoutParams object and reapplies it, which
        // triggers a relayout.
        height.addUpdateListener(animation -> {
            layout.height = (int) animation.getAnimatedValue();
            summary.setLayoutParams(layout);
        });
        height.addListener(new AnimatorListenerAdapter() {
            // onAnimationEnd also fires after a cancel, so this flag tells a finished run apart
            // from one interrupted by bind or another toggle.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The tag is cleared in both cases, so later cancel calls find no stale animator.
                summary.setTag(R.id.settings_row_summary, null);
                // After a cancel, whoever cancelled owns the height, so nothing is reset here.
                if (cancelled) return;
                // Settled: back to wrap content.
                layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                summary.setLayoutParams(layout);
                // A finished close hides the view and resets its slide offset. Alpha stays at 0
                // until the next bind or open sets it.
                if (!expand) {
                    summary.setVisibility(View.GONE);
                    summary.setTranslationY(0f);
                }
            }
        });
        height.start();
    }

    private static int dp(Context context, float value) {
        // Rounds to the nearest pixel. For example, 4dp at density 2.625 is 10.5, which rounds to
        // 11.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
