/*
 * Renders a list of community posts, each showing the author header, the post text with links and
 * a read-more toggle, like and reply counts, and at most one attachment: images, a single video or
 * a poll. Like state and reply text are kept per post id in adapter-level maps that override the
 * server values. setLiked and setReplies write to those maps and notify with the LIKE payload, so
 * only the counts are rebound, with a pop animation on a new like. Holder.bind fills a whole row.
 * Recycling cancels image loads and empties the attachment container. Taps are passed to the three
 * consumers given to the constructor.
 */
package com.valvitra.mobile.ui.channel;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.dortevo.mediaserviceinterfaces.data.CommunityPost;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.browse.HomeLayout;
import com.valvitra.mobile.ui.browse.VideoCardAdapter;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.ChannelAvatars;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class CommunityPostAdapter extends ListAdapter<CommunityPost, CommunityPostAdapter.Holder> {
    /**
     * Payload marker for a counts-only rebind; it is used for both like and reply updates.
     */
    private static final String LIKE = "like";

    private final Consumer<CommunityPost.TextRun> mOpenLink;
    private final Consumer<CommunityPost> mOpenComments;
    private final Consumer<CommunityPost> mLike;
    /**
     * Ids of expanded posts. They live in the adapter rather than the holder, so the expanded
     * state survives recycling and rebinding.
     */
    private final Set<String> mExpanded = new HashSet<>();
    /**
     * Local like overrides by post id. A missing entry means the server's post.liked value
     * applies.
     */
    private final Map<String, Boolean> mLiked = new HashMap<>();
    /**
     * Local reply-count text by post id. It wins over post.replyCountText even when the stored
     * value is null.
     */
    private final Map<String, String> mReplies = new HashMap<>();

    CommunityPostAdapter(Consumer<CommunityPost.TextRun> openLink, Consumer<CommunityPost> openComments,
                         Consumer<CommunityPost> like) {
        super(new DiffUtil.ItemCallback<CommunityPost>() {
            @Override
            public boolean areItemsTheSame(CommunityPost oldItem, CommunityPost newItem) {
                // Posts count as the same item when their ids match, so a refreshed list keeps
                // each row's position and animations.
                return oldItem.id.equals(newItem.id);
            }

            @Override
            public boolean areContentsTheSame(CommunityPost oldItem, CommunityPost newItem) {
                // Contents are equal only for the very same instance, so any newly built post
                // object triggers a full rebind.
                return oldItem == newItem;
            }
        });

        mOpenLink = openLink;
        mOpenComments = openComments;
        mLike = like;
    }

    boolean isLiked(CommunityPost post) {
        Boolean local = mLiked.get(post.id);
        return local != null ? local : post.liked;
    }

    void setLiked(CommunityPost post, boolean liked) {
        mLiked.put(post.id, liked);
        // If the post is not in the current list, only the map changes, and the next bind of that
        // id picks the value up.
        int i = getCurrentList().indexOf(post);
        if (i >= 0) notifyItemChanged(i, LIKE);
    }

    void setReplies(CommunityPost post, String text) {
        mReplies.put(post.id, text);
        int i = getCurrentList().indexOf(post);
        // Sends the same LIKE payload, because bindCounts refreshes the reply text as well.
        if (i >= 0) notifyItemChanged(i, LIKE);
    }

    /**
     * The server count text is kept unless the local like state differs from the server's. For
     * example, server "12" with a local like gives "13", and server "1" with a local unlike gives
     * 0, which is shown as "". Text that is not a plain integer is returned unchanged.
     */
    private String likeCount(CommunityPost post) {
        boolean liked = isLiked(post);
        String source = post.likeCountText;
        // Adjust a plain numeric count locally when the like state differs from the server's
        if (liked != post.liked) {
            // An empty count means zero; -1 marks text that cannot be adjusted.
            int count = TextUtils.isEmpty(source) ? 0 : Helpers.isInteger(source) ? Integer.parseInt(source) : -1;
            if (count >= 0) {
                // Clamped so an unlike never shows a negative count.
                int next = Math.max(0, count + (liked ? 1 : -1));
                source = next > 0 ? String.valueOf(next) : "";
            }
        }
        return source;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mobile_community_post, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position, List<Object> payloads) {
        // The partial path is taken only while the holder still shows that exact instance.
        // Otherwise super falls back to the full onBindViewHolder(holder, position).
        if (payloads.contains(LIKE) && holder.bound == getItem(position)) {
            holder.bindCounts(holder.bound, true);
            return;
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onViewRecycled(Holder holder) {
        // Clearing bound makes a pending read-more check and the read-more click do nothing for a
        // recycled row.
        holder.bound = null;
        Glide.with(holder.avatar.getContext().getApplicationContext()).clear(holder.avatar);
        holder.clearAttachment();
        super.onViewRecycled(holder);
    }

    final class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView author;
        final TextView time;
        final TextView text;
        final TextView more;
        final TextView likes;
        final TextView replies;
        final LinearLayout attachment;
        final RecyclerView videoList;
        final VideoCardAdapter videoAdapter;
        /**
         * The post this row currently shows; null once the row is recycled.
         */
        CommunityPost bound;

        Holder(View view) {
            super(view);
            avatar = view.findViewById(R.id.mobile_post_avatar);
            author = view.findViewById(R.id.mobile_post_author);
            time = view.findViewById(R.id.mobile_post_time);
            text = view.findViewById(R.id.mobile_post_text);
            more = view.findViewById(R.id.mobile_post_read_more);
            likes = view.findViewById(R.id.mobile_post_likes);
            replies = view.findViewById(R.id.mobile_post_replies);
            attachment = view.findViewById(R.id.mobile_post_attachment);
            // Needed so the ClickableSpans built by linkedText receive taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());

            Context context = view.getContext();
            // Each holder builds its own nested list and adapter once and reuses them for every
            // video attachment it shows.
            videoAdapter = new VideoCardAdapter(video -> PlaybackPresenter.instance(context).openVideo(video))
                    .setListRows(HomeLayout.isVideoList(context, "channels"));
            videoList = new RecyclerView(context);
            videoList.setLayoutManager(new LinearLayoutManager(context));
            // The nested list does not take part in nested scrolling.
            videoList.setNestedScrollingEnabled(false);
            videoList.setAdapter(videoAdapter);

            more.setOnClickListener(v -> {
                if (bound == null) return;
                // Toggles the id: add returns false when the id is already present, and then it is
                // removed.
                if (!mExpanded.add(bound.id)) mExpanded.remove(bound.id);
                bindText(bound);
            });
        }

        void bind(CommunityPost post) {
            bound = post;
            author.setText(post.author);
            time.setText(post.timeText);
            Glide.with(avatar).load(post.avatarUrl).circleCrop()
                    .placeholder(ChannelAvatars.placeholder(post.author))
                    .transition(ChannelAvatars.FADE).into(avatar);
            // Tapping the avatar or the name sends a TextRun that carries only the author text and
            // the channel id.
            View.OnClickListener open = v -> mOpenLink.accept(new CommunityPost.TextRun(post.author, null, null, post.authorChannelId));
            // The listener is cleared when there is no channel id, so a recycled row never keeps a
            // stale handler.
            avatar.setOnClickListener(post.authorChannelId != null ? open : null);
            author.setOnClickListener(post.authorChannelId != null ? open : null);
            bindText(post);
            bindCounts(post, false);
            // The tap only reports the post. The icon and count change only after setLiked is
            // called.
            likes.setOnClickListener(v -> mLike.accept(post));
            replies.setVisibility(post.commentsParams == null ? View.GONE : View.VISIBLE);
            replies.setOnClickListener(v -> mOpenComments.accept(post));
            // The whole card opens the comments only when the post has comment parameters.
            itemView.setOnClickListener(post.commentsParams != null ? v -> mOpenComments.accept(post) : null);
            bindAttachment(post.attachment);
        }

        /**
         * The view tag stores the liked state last drawn in this row, so the pop plays only on a
         * change from not-liked to liked during a payload update, never on a full bind.
         */
        void bindCounts(CommunityPost post, boolean animated) {
            boolean liked = isLiked(post);
            String count = likeCount(post);
            // Boolean.TRUE.equals treats the null tag of a fresh view as not liked.
            boolean wasLiked = Boolean.TRUE.equals(likes.getTag());
            likes.setTag(liked);
            likes.setText(count);
            likes.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    liked ? R.drawable.ic_watch_thumb_up : R.drawable.ic_watch_thumb_up_outline, 0, 0, 0);
            likes.setContentDescription(TextUtils.isEmpty(count)
                    ? itemView.getContext().getString(R.string.mobile_posts_like)
                    : itemView.getContext().getString(R.string.mobile_posts_likes, count));
            String reply = mReplies.containsKey(post.id) ? mReplies.get(post.id) : post.replyCountText;
            replies.setText(reply);
            // The reply text is passed into the string resource as a format argument.
            replies.setContentDescription(itemView.getContext().getString(R.string.mobile_posts_replies, reply));
            if (animated && liked && !wasLiked) pop(likes);
        }

        private void pop(View view) {
            // Cancels any running pop and resets the start pose, so quick repeated likes restart
            // the animation cleanly.
            view.animate().cancel();
            view.setScaleX(0.85F);
            view.setScaleY(0.85F);
            view.setRotation(-12);
            view.animate().scaleX(1).scaleY(1).rotation(0).setDuration(420)
                    .setInterpolator(new OvershootInterpolator(4)).start();
        }

        void bindText(CommunityPost post) {
            boolean expanded = mExpanded.contains(post.id);
            text.setText(linkedText(post));
            // Posts with no text hide the text view entirely.
            text.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
            // Collapsed posts show at most six lines with an ending ellipsis.
            text.setMaxLines(expanded ? Integer.MAX_VALUE : 6);
            text.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
            more.setText(expanded ? R.string.mobile_comments_show_less : R.string.mobile_comments_read_more);
            // While collapsed, "read more" stays hidden until the layout check below shows the
            // text is cut.
            more.setVisibility(expanded ? View.VISIBLE : View.GONE);
            // Show "read more" only once layout reveals the text is actually truncated
            text.post(() -> {
                // Skipped if the row was rebound to another post, or the layout is not ready,
                // before the runnable ran.
                if (bound != post || text.getLayout() == null) return;
                int last = text.getLayout().getLineCount() - 1;
                // When collapsed, the line count is capped at six, so the ellipsis count on the
                // last line decides whether the text is cut.
                boolean cut = last >= 0 && (last >= 6 || text.getLayout().getEllipsisCount(last) > 0);
                // An expanded post always shows the "show less" toggle.
                more.setVisibility(!mExpanded.contains(post.id) && !cut ? View.GONE : View.VISIBLE);
            });
        }

        void clearAttachment() {
            // Image loads are cancelled before the views are detached, so a finishing load cannot
            // draw into a discarded view.
            clearImages(attachment);
            attachment.removeAllViews();
            // An empty list clears any video left from the previous post bound to this row.
            videoAdapter.submitList(Collections.emptyList());
        }

        /**
         * Images take priority over a video, and a video over a poll. Only one kind is ever shown.
         */
        void bindAttachment(CommunityPost.Attachment value) {
            clearAttachment();
            attachment.setVisibility(value == null ? View.GONE : View.VISIBLE);
            if (value == null) return;
            Context context = attachment.getContext();
            if (value.images != null && !value.images.isEmpty()) {
                if (value.images.size() == 1) {
                    CommunityPost.Image image = value.images.get(0);
                    ConstraintLayout row = new ConstraintLayout(context);
                    MaterialCardView card = imageCard(image);
                    ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                            ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
                    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    // The aspect ratio comes from the image size, with each side at least 1 to
                    // avoid a zero. A 1080x1350 image gives "1080:1350", and the card fills the
                    // width with its height set by that ratio.
                    params.dimensionRatio = Math.max(1, image.width) + ":" + Math.max(1, image.height);
                    row.addView(card, params);
                    attachment.addView(row, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    return;
                }
                HorizontalScrollView scroller = new HorizontalScrollView(context);
                scroller.setHorizontalScrollBarEnabled(false);
                LinearLayout row = new LinearLayout(context);
                scroller.addView(row);
                for (CommunityPost.Image image : value.images) {
                    MaterialCardView card = imageCard(image);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            dp(240), Math.max(1, Math.round(dp(240) * ((float) Math.max(1, image.height) / Math.max(1, image.width)))));
                    params.setMarginEnd(dp(8));
                    row.addView(card, params);
                }
                // Once the scroller's width is known, each card is resized to 85% of it so the
                // next card peeks in. A 1000px width gives 850px, and a 400x300 image then gets
                // 638px height. The unchanged-width check stops the resize from looping on its own
                // layout passes.
                scroller.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    int width = right - left;
                    if (width == oldRight - oldLeft) return;
                    int size = Math.max(1, Math.round(width * 0.85F));
                    for (int i = 0; i < row.getChildCount(); i++) {
                        // Relies on the row's children being in the same order as value.images.
                        CommunityPost.Image image = value.images.get(i);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                size, Math.max(1, Math.round(size * ((float) Math.max(1, image.height) / Math.max(1, image.width)))));
                        params.setMarginEnd(dp(8));
                        row.getChildAt(i).setLayoutParams(params);
                    }
                });
                attachment.addView(scroller, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                TextView caption = label(context.getResources().getQuantityString(R.plurals.mobile_posts_images,
                        value.images.size(), value.images.size()), true);
                attachment.addView(caption);
            } else if (value.video != null) {
                CommunityPost.AttachedVideo source = value.video;
                // Builds a Video for the shared card adapter from the attachment fields. The
                // author also serves as the second title line.
                Video video = Video.from(source.id);
                video.title = source.title;
                video.cardImageUrl = source.thumbnailUrl;
                video.badge = source.lengthText;
                video.author = source.author;
                video.secondTitle = source.author;
                // The holder's single nested list is reused; clearAttachment removed it from any
                // earlier parent.
                attachment.addView(videoList, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                videoAdapter.submitList(Collections.singletonList(video));
            } else if (value.poll != null) {
                // Each poll choice is drawn as an outlined card with no click listener.
                for (String choice : value.poll.choices) {
                    MaterialCardView card = new MaterialCardView(context);
                    card.setRadius(dp(8));
                    card.setCardElevation(0);
                    card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.mobile_color_surface));
                    card.setStrokeWidth(dp(1));
                    card.setStrokeColor(ContextCompat.getColor(context, R.color.mobile_color_divider));
                    TextView option = label(choice, false);
                    option.setPadding(dp(12), dp(12), dp(12), dp(12));
                    card.addView(option);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.bottomMargin = dp(8);
                    attachment.addView(card, params);
                }
                // The total-votes caption is added only when the server supplied one.
                if (value.poll.totalVotesText != null) attachment.addView(label(value.poll.totalVotesText, true));
            }
        }

        /**
         * The card's placeholder colour shows until the image arrives. The image is fitted inside
         * the card without cropping.
         */
        private MaterialCardView imageCard(CommunityPost.Image image) {
            Context context = attachment.getContext();
            MaterialCardView card = new MaterialCardView(context);
            card.setRadius(context.getResources().getDimension(R.dimen.mobile_card_corner_radius));
            card.setCardElevation(0);
            card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.mobile_color_placeholder));
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setContentDescription(context.getString(R.string.mobile_posts_image));
            card.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(view).load(image.url).fitCenter().into(view);
            return card;
        }

        /**
         * Secondary labels are captions at 12sp in the secondary colour; primary labels are 14sp.
         */
        private TextView label(String value, boolean secondary) {
            TextView view = new TextView(attachment.getContext());
            view.setText(value);
            view.setTextSize(secondary ? 12 : 14);
            view.setTypeface(AppFont.regular(view.getContext()));
            view.setTextColor(ContextCompat.getColor(view.getContext(), secondary
                    ? R.color.mobile_color_on_surface_secondary : R.color.mobile_color_on_surface));
            view.setPadding(0, dp(6), 0, dp(2));
            return view;
        }

        private int dp(int value) {
            // Converts dp to pixels with rounding; at a density of 2.75, dp(8) is 22px.
            return Math.round(value * itemView.getResources().getDisplayMetrics().density);
        }

        private void clearImages(View view) {
            // Walks the whole view tree, because the images sit inside cards, rows and scrollers.
            if (view instanceof ImageView) Glide.with(view.getContext().getApplicationContext()).clear((ImageView) view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) clearImages(group.getChildAt(i));
            }
        }
    }

    /**
     * Builds the post text in two passes. First, bare web URLs are auto-linked. Then the explicit
     * links from the text runs are placed over them. Every link sends a TextRun to mOpenLink.
     */
    private SpannableStringBuilder linkedText(CommunityPost post) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (CommunityPost.TextRun run : post.text) builder.append(run.text);
        // The URLSpans added by Linkify are swapped for ClickableSpans, so taps go through
        // mOpenLink instead of the span's default view intent.
        LinkifyCompat.addLinks(builder, Linkify.WEB_URLS);
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            CommunityPost.TextRun run = new CommunityPost.TextRun(
                    builder.subSequence(start, end).toString(), span.getURL(), null, null);
            builder.removeSpan(span);
            builder.setSpan(link(run), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Explicit run links take precedence over auto-detected ones
        int offset = 0;
        for (CommunityPost.TextRun run : post.text) {
            // Offsets match the first loop because the runs are walked in the same order they were
            // appended.
            int start = offset;
            int end = start + run.text.length();
            offset = end;
            // Empty runs and runs with no url, video id or channel id get no span.
            if (end <= start || (run.url == null && run.videoId == null && run.channelId == null)) continue;
            ClickableSpan[] old = builder.getSpans(start, end, ClickableSpan.class);
            // Any clickable span overlapping the run is removed, including an auto-detected one
            // that extends past it.
            for (ClickableSpan span : old) builder.removeSpan(span);
            builder.setSpan(link(run), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    private ClickableSpan link(CommunityPost.TextRun run) {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                mOpenLink.accept(run);
            }
        };
    }
}
