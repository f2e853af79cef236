/*
 * Records its children into a RenderNode on API 31+ and draws that node, so the latest recording
 * stays in the node for a GlassView to sample. With sampling off the node is no longer re-recorded
 * and keeps its last frame while the children draw directly.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The content a {@link GlassView} samples. On API 31+ its children are recorded into a
 * {@link RenderNode}, which is then drawn to the canvas; below that, or with sampling off, it
 * draws as a plain {@link FrameLayout}.
 */
public class GlassSource extends FrameLayout {
    static final boolean HARDWARE = Build.VERSION.SDK_INT >= 31;

    /**
     * Exists only on API 31+; null elsewhere, which dispatchDraw treats as drawing directly.
     */
    final RenderNode node = HARDWARE ? new RenderNode("MeeTube glass source") : null;

    /** Whether children are recorded into {@link #node}. */
    boolean sampling = true;

    public GlassSource(Context ctx) {
        super(ctx);
    }

    public GlassSource(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /** Freeze ({@code false}) or thaw the backdrop — see {@link #sampling}. */
    public void setSampling(boolean on) {
        // Invalidates only on a real change, so repeated calls cause no extra redraw.
        if (sampling != on) {
            sampling = on;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draw directly when there is no node, sampling is off, battery saver is on, or the
        // canvas is software (a RenderNode needs a hardware canvas).
        if (node == null || !sampling || BatterySaver.lite() || !canvas.isHardwareAccelerated()) {
            super.dispatchDraw(canvas);
            return;
        }
        // Each hardware frame re-records the children into a node the size of this view.
        node.setPosition(0, 0, getWidth(), getHeight());
        super.dispatchDraw(node.beginRecording());
        node.endRecording();
        canvas.drawRenderNode(node);
    }
}
