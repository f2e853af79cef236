/*
 * Replaces the default add animation with a delayed, staggered fade and scale from 0.82 to full
 * size with overshoot. Each added holder is tracked in mPopping from animateAdd until finishPop,
 * and that list also drives isRunning and the two forced-end overrides. Removing from the list is
 * the single point where dispatchAddFinished fires, so it fires once per add.
 */
package com.valvitra.mobile.ui.common;

import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Staggered pop-in for added items: each new card fades and scales in with a slight overshoot,
 * delayed by its position so the first few cards appear one after another.
 */
public final class PopInItemAnimator extends DefaultItemAnimator {
    /** Per-tile pop duration and the delay added per position. */
    private static final long POP_MS = 360;
    private static final long STAGGER_MS = 45;

    private final List<RecyclerView.ViewHolder> mPopping = new ArrayList<>();

    public PopInItemAnimator() {
        // No crossfade on item changes.
        setSupportsChangeAnimations(false);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        view.animate().cancel();
        view.setAlpha(0f);
        view.setScaleX(0.82f);
        view.setScaleY(0.82f);
        mPopping.add(holder);

        dispatchAddStarting(holder);
        // Layout positions above 6 share the same delay. If the move duration is 250 ms, position
        // 3 starts at 125 + 3 × 45 = 260 ms.
        int rank = Math.max(0, Math.min(6, holder.getLayoutPosition()));
        // Start after half the move duration, staggered by position (capped at 6).
        long startDelay = (getMoveDuration() / 2) + rank * STAGGER_MS;
        view.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(startDelay)
                .setDuration(POP_MS)
                .setInterpolator(new OvershootInterpolator(1.6f))
                .withEndAction(() -> finishPop(holder))
                .start();
        // False tells RecyclerView that nothing waits for runPendingAnimations, because this
        // animation was already started here.
        return false;
    }

    private void finishPop(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        // The holder may already have been finished by a forced end. The remove result keeps
        // dispatchAddFinished from firing a second time.
        if (mPopping.remove(holder)) {
            dispatchAddFinished(holder);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        if (mPopping.contains(item)) {
            // A cancelled ViewPropertyAnimator does not run its withEndAction, so finishPop is
            // called directly to restore the view and report the finish.
            item.itemView.animate().cancel();
            finishPop(item);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        // Iterates over a copy because finishPop removes each holder from mPopping.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPopping)) {
            holder.itemView.animate().cancel();
            finishPop(holder);
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !mPopping.isEmpty() || super.isRunning();
    }
}
