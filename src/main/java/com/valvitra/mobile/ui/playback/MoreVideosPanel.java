/*
 * Runs a horizontally scrolling row of video cards that is dragged up over the player by changing
 * only its translationY, where 0 is fully open and the panel's height puts it fully below its
 * resting place. Every drag must start with begin, which makes the panel visible and records the
 * starting offset. After that, drag follows the finger relative to that offset and release settles
 * the panel open or closed. Tapping a card closes the panel before the caller's listener hears of
 * the click.
 */
package com.valvitra.mobile.ui.playback;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.browse.VideoCardAdapter;
import com.valvitra.mobile.ui.common.Motion;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal row of more videos that slides up from the bottom of the
 * player. It follows the finger while dragged and opens or collapses on
 * release.
 *
 * All motion is translationY: nothing here changes layout size.
 */
final class MoreVideosPanel {
    /** Number of cards that fit across the longer side of the screen. */
    private static final float CARDS_ACROSS = 4.5f;
    /** A release faster than this always settles the way it was thrown. */
    private static final float FLICK_DP = 600f;

    /** The panel root; its top edge is the boundary to the feed. */
    private final View mPanel;
    private final RecyclerView mList;
    private final VideoCardAdapter mAdapter;
    /**
     * Flick threshold converted from dp to pixels; at a density of 2.75 it is 1650.
     */
    private final float mFlickPx;
    /** translationY when the current drag started. */
    private float mDragFrom;

    MoreVideosPanel(View panel, VideoCardAdapter.OnVideoClickListener listener) {
        mPanel = panel;
        mList = panel.findViewById(R.id.mobile_more_videos_list);
        DisplayMetrics metrics = panel.getResources().getDisplayMetrics();
        mFlickPx = FLICK_DP * metrics.density;
        // The longer screen side is used so cards keep the same width in both orientations; a 2400
        // px side gives round(2400 / 4.5) = 533 px per card.
        int across = Math.max(metrics.widthPixels, metrics.heightPixels);
        int cardWidth = Math.round(across / CARDS_ACROSS);

        mAdapter = new VideoCardAdapter(video -> {
            close();
            listener.onVideoClick(video);
        }) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
                // Overrides the width from the card layout so about four and a half cards fit
                // across; the title is then recolored white and the meta line partly transparent
                // white.
                holder.itemView.getLayoutParams().width = cardWidth;
                TextView title = holder.itemView.findViewById(R.id.video_title);
                TextView meta = holder.itemView.findViewById(R.id.video_meta);
                if (title != null) {
                    title.setTextColor(Color.WHITE);
                }
                if (meta != null) {
                    meta.setTextColor(0xB3FFFFFF);
                }
                return holder;
            }
        };

        mList.setLayoutManager(new LinearLayoutManager(panel.getContext(), RecyclerView.HORIZONTAL, false));
        mList.setAdapter(mAdapter);
    }

    boolean isShown() {
        return mPanel.getVisibility() == View.VISIBLE;
    }

    void setVideos(List<Video> videos) {
        // A fresh copy, so later changes to the caller's list do not reach the adapter.
        mAdapter.submitList(new ArrayList<>(videos));
    }

    /**
     * Gets the panel on screen so it can be dragged; when hidden it starts
     * just below its resting place, scrolled back to the first card.
     *
     * @return false when there is nothing to show, so the drag should not start.
     */
    boolean begin() {
        if (!isShown()) {
            // With no cards there is nothing to show, and with a zero height the panel cannot be
            // placed below its resting place.
            if (mAdapter.getItemCount() == 0 || mPanel.getHeight() == 0) {
                return false;
            }
            mList.scrollToPosition(0);
            mPanel.setTranslationY(mPanel.getHeight());
            mPanel.setVisibility(View.VISIBLE);
        }
        // Stops any running settle, so a close's end action does not hide the panel mid-drag, and
        // the drag starts from wherever that animation had reached.
        mPanel.animate().cancel();
        mDragFrom = mPanel.getTranslationY();
        return true;
    }

    /** Follows the drag: clamped between fully open and off screen. */
    void drag(float fingerDy) {
        // The offset is relative to mDragFrom, so begin must have run first.
        mPanel.setTranslationY(Math.max(0, Math.min(mPanel.getHeight(), mDragFrom + fingerDy)));
    }

    /** Decides where the panel lands from where it is and how fast it was thrown. */
    void release(float fingerDy, float velocityY) {
        drag(fingerDy);
        // A slow release goes by position: with a height of 300, a translation of 140 is above the
        // midpoint of 150 and opens, while 160 closes. A fast release opens only when its velocity
        // is negative, which is upward.
        boolean open = Math.abs(velocityY) > mFlickPx ?
                velocityY < 0 :
                mPanel.getTranslationY() < mPanel.getHeight() / 2f;
        settle(open);
    }

    void open() {
        settle(true);
    }

    void close() {
        if (isShown()) {
            settle(false);
        }
    }

    /** Hides without animation. */
    void hide() {
        mPanel.animate().cancel();
        // INVISIBLE rather than GONE keeps the panel laid out, so its height stays known for the
        // next begin.
        mPanel.setVisibility(View.INVISIBLE);
    }

    private void settle(boolean open) {
        mPanel.animate().cancel();
        mPanel.animate()
                .translationY(open ? 0 : mPanel.getHeight())
                .setDuration(open ? 250 : 200)
                .setInterpolator(Motion.STANDARD_DECELERATE)
                .withEndAction(open ? null : () -> mPanel.setVisibility(View.INVISIBLE))
                .start();
    }
}
