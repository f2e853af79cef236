/*
 * Shows a list of Video cards in a RecyclerView: video cards (a thumbnail over a title and a meta
 * line), list rows (the thumbnail beside the text, after setListRows(true)), tall Shorts cards and
 * channel rows for channel items. The list is replaced whole by submitList and read by position;
 * clicks and long clicks go to the listeners given at construction. strip() marks an adapter
 * whose cards sit in a horizontal strip, so it never uses list rows. Used on the main thread.
 */
package com.valvitra.mobile.ui.browse;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.ShortsFilter;

import java.util.ArrayList;
import java.util.List;

public class VideoCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnVideoClickListener {
        void onVideoClick(Video video);
    }

    public interface OnVideoLongClickListener {
        void onVideoLongClick(Video video);
    }

    private static final int TYPE_CARD = 0;
    private static final int TYPE_SHORT = 1;
    private static final int TYPE_ROW = 2;
    private static final int TYPE_CHANNEL = 3;

    private final OnVideoClickListener mClick;
    private final OnVideoLongClickListener mLongClick;
    private List<Video> mVideos = new ArrayList<>();
    private boolean mListRows;
    private boolean mStrip;

    public VideoCardAdapter(OnVideoClickListener click) {
        this(click, null);
    }

    public VideoCardAdapter(OnVideoClickListener click, OnVideoLongClickListener longClick) {
        mClick = click;
        mLongClick = longClick;
    }

    /**
     * Videos as list rows (thumbnail beside the text) instead of cards; Shorts and channels keep
     * their own layouts.
     */
    public VideoCardAdapter setListRows(boolean listRows) {
        if (mListRows != listRows) {
            mListRows = listRows;
            notifyDataSetChanged();
        }
        return this;
    }

    /**
     * Marks the cards as sitting in a horizontal strip: always cards, never list rows.
     */
    public VideoCardAdapter strip() {
        mStrip = true;
        return this;
    }

    public void submitList(List<Video> videos) {
        mVideos = videos != null ? new ArrayList<>(videos) : new ArrayList<>();
        notifyDataSetChanged();
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    public boolean isShort(int position) {
        return position >= 0 && position < mVideos.size() && ShortsFilter.isShort(mVideos.get(position));
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    @Override
    public int getItemViewType(int position) {
        Video video = mVideos.get(position);
        if (!video.hasVideo() && video.channelId != null && video.playlistId == null) {
            return TYPE_CHANNEL;
        }
        if (isShort(position)) {
            return TYPE_SHORT;
        }
        return mListRows && !mStrip ? TYPE_ROW : TYPE_CARD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_CHANNEL) {
            return new ChannelViewHolder(inflater.inflate(R.layout.item_mobile_channel_card, parent, false), mClick);
        }
        View view = inflater.inflate(viewType == TYPE_ROW ? R.layout.item_mobile_video_row
                : R.layout.item_mobile_video_card, parent, false);
        if (viewType == TYPE_SHORT) {
            // A Short's thumbnail stands upright.
            View frame = view.findViewById(R.id.video_thumbnail_frame);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) frame.getLayoutParams();
            lp.dimensionRatio = "9:16";
            frame.setLayoutParams(lp);
        }
        return new VideoViewHolder(view, mClick, mLongClick);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Video video = mVideos.get(position);
        if (holder instanceof ChannelViewHolder) {
            ((ChannelViewHolder) holder).bind(video, null);
        } else {
            ((VideoViewHolder) holder).bind(video);
        }
    }

    private static void loadImage(ImageView view, String url) {
        if (url == null) {
            Glide.with(view).clear(view);
            view.setImageResource(R.drawable.mobile_card_placeholder);
            return;
        }
        Glide.with(view).load(url).placeholder(R.drawable.mobile_card_placeholder).into(view);
    }

    /**
     * A video card or list row: thumbnail with its corner badge, title and meta line.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        private final View mFrame;
        private final ImageView mThumbnail;
        private final TextView mBadge;
        private final TextView mTitle;
        private final TextView mMeta;
        private Video mVideo;

        VideoViewHolder(View view, OnVideoClickListener click, OnVideoLongClickListener longClick) {
            super(view);
            mFrame = view.findViewById(R.id.video_thumbnail_frame);
            mThumbnail = view.findViewById(R.id.video_thumbnail);
            mBadge = view.findViewById(R.id.video_badge);
            mTitle = view.findViewById(R.id.video_title);
            mMeta = view.findViewById(R.id.video_meta);
            view.setOnClickListener(v -> {
                if (mVideo != null && click != null) click.onVideoClick(mVideo);
            });
            if (longClick != null) {
                view.setOnLongClickListener(v -> {
                    if (mVideo == null) return false;
                    longClick.onVideoLongClick(mVideo);
                    return true;
                });
            }
        }

        void bind(Video video) {
            mVideo = video;
            mTitle.setText(video.getTitle());
            CharSequence meta = video.getSecondTitleFull();
            mMeta.setText(meta);
            mMeta.setVisibility(TextUtils.isEmpty(meta) ? View.GONE : View.VISIBLE);
            mBadge.setText(video.badge);
            mBadge.setVisibility(TextUtils.isEmpty(video.badge) ? View.GONE : View.VISIBLE);
            loadImage(mThumbnail, video.cardImageUrl);
        }

        public Video video() {
            return mVideo;
        }

        public TextView badge() {
            return mBadge;
        }

        public View thumbnailFrame() {
            return mFrame;
        }
    }

    /**
     * A channel row: avatar and name, and a meta line when the layout has one.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mAvatar;
        private final TextView mTitle;
        private final TextView mMeta;
        private Video mVideo;

        public ChannelViewHolder(View view, OnVideoClickListener click) {
            super(view);
            mAvatar = view.findViewById(R.id.video_thumbnail);
            mTitle = view.findViewById(R.id.video_title);
            mMeta = view.findViewById(R.id.video_meta);
            view.setOnClickListener(v -> {
                if (mVideo != null && click != null) click.onVideoClick(mVideo);
            });
        }

        /**
         * Shows the channel; meta replaces the line under the name, or null for the video's own.
         */
        public void bind(Video video, CharSequence meta) {
            mVideo = video;
            mTitle.setText(video.getTitle() != null ? video.getTitle() : video.getAuthor());
            if (mMeta != null) {
                CharSequence line = meta != null ? meta : video.secondTitle;
                mMeta.setText(line);
                mMeta.setVisibility(TextUtils.isEmpty(line) ? View.GONE : View.VISIBLE);
            }
            loadImage(mAvatar, video.cardImageUrl);
        }
    }
}
