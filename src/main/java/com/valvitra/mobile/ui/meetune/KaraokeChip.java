/*
 * A pill-shaped chip that mirrors global karaoke and slowed-audio state. While attached, it
 * registers one Runnable with both MeeTuneKaraoke and MeeTuneSlowed and refreshes on every change.
 * refresh shows the tappable slowed mode when slowed is active and karaoke is off. Otherwise it
 * shows the mic, or a spinner while preparing, and is visible only while karaoke is on.
 * contentWidth reports the width the pill needs for its current content.
 */
package com.valvitra.mobile.ui.meetune;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.dortevo.smartyoutubetv2.tv.R;

/** The mic chip, which also turns into the slowed-audio chip while slowed is
 *  on and karaoke is not. It listens only while attached to a window. */
public final class KaraokeChip extends LinearLayout {
    /**
     * One instance is kept so the same reference is added and later removed; a new method
     * reference each time would be a different object.
     */
    private final Runnable listener = this::refresh;
    private TextView label;
    private ImageView mic;
    private View progress;

    public KaraokeChip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        label = findViewById(R.id.karaoke_chip_text);
        mic = findViewById(R.id.karaoke_chip_mic);
        progress = findViewById(R.id.karaoke_chip_progress);
        // One tint for the whole pill, taken from the label's text colour.
        int content = label.getCurrentTextColor();
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(MeeTuneAdapter.dp(getContext(), 22));
        pill.setColor(ColorUtils.setAlphaComponent(content, 46));
        pill.setStroke(1, ColorUtils.setAlphaComponent(content, 89));
        setBackground(pill);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MeeTuneKaraoke.addStateListener(listener);
        MeeTuneSlowed.addListener(listener);
        // Refreshing right after registering picks up any change made while the chip was detached.
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both listeners are removed, so a detached chip is no longer refreshed by either source.
        MeeTuneKaraoke.removeStateListener(listener);
        MeeTuneSlowed.removeListener(listener);
        super.onDetachedFromWindow();
    }

    private void refresh() {
        // Karaoke keeps priority over slowed audio.
        if (!MeeTuneKaraoke.isOn() && MeeTuneSlowed.isActive(getContext())) {
            mic.setImageResource(R.drawable.ic_mobile_tune);
            mic.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            label.setText(MeeTuneSlowed.label(getContext()));
            setVisibility(View.VISIBLE);
            // Tapping opens the slowed sheet on the hosting activity.
            setOnClickListener(view -> {
                Context context = getContext();
                // The view's context may be a wrapper, so it is unwrapped until an Activity is
                // found; when none is found, the tap does nothing.
                while (context instanceof ContextWrapper
                        && !(context instanceof Activity))
                    context = ((ContextWrapper) context).getBaseContext();
                if (context instanceof Activity)
                    MeeTuneSongMenu.slowedSheet((Activity) context);
            });
            return;
        }
        // setOnClickListener made the chip clickable in slowed mode, so both the listener and
        // clickability are cleared here.
        setOnClickListener(null);
        setClickable(false);
        boolean preparing = MeeTuneKaraoke.isPreparing();
        mic.setImageResource(R.drawable.ic_mobile_mic);
        mic.setVisibility(preparing ? View.GONE : View.VISIBLE);
        progress.setVisibility(preparing ? View.VISIBLE : View.GONE);
        label.setText(preparing ? R.string.meetune_karaoke_preparing
                : R.string.meetune_karaoke);
        // The icon and text are set either way, but the chip is hidden unless karaoke is on, so
        // preparing alone does not show it.
        setVisibility(MeeTuneKaraoke.isOn() ? View.VISIBLE : View.GONE);
    }

    /** What the pill really needs on screen, in px — read after measure(). */
    int contentWidth() {
        // The spinner stands in for the mic while preparing.
        View ring = progress.getVisibility() == View.VISIBLE ? progress : mic;
        LayoutParams text = (LayoutParams) label.getLayoutParams();
        // Sums the horizontal padding, the visible icon's layout width, the label's start margin
        // and the measured text width rounded up.
        return getPaddingLeft() + getPaddingRight()
                + ring.getLayoutParams().width + text.getMarginStart()
                + (int) Math.ceil(label.getPaint().measureText(
                label.getText().toString()));
    }
}
