/*
 * A video's or a post's comments in a CommentsPanelLayout: the count, a row that opens the writer,
 * and the comments in the order the CommentsService gives them, page after page as the list nears
 * its end. A comment's replies unfold under it; a foreign comment offers its translation through
 * CommentTranslator; a time in a comment, or a link to a video, goes to the Host. Signed in, a new
 * comment or reply is posted through the service and shown at once; signed out, the writer asks
 * for the web sign-in first. In place of the comments it can show a live video's chat
 * (openChat): its messages as they come from the LiveChatService, the writer sending to it, a
 * refused message's error text in a snackbar. Its state (the source, the rows, the next page's
 * key, the draft and the running requests, the chat's stream among them) lives on the main
 * thread; setSource and release drop the requests.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dortevo.mediaserviceinterfaces.CommentsService;
import com.dortevo.mediaserviceinterfaces.data.ChatItem;
import com.dortevo.mediaserviceinterfaces.data.CommentItem;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.chat.YouTubeLiveChatService;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.signin.MobileWebSignInActivity;
import com.valvitra.mobile.ui.signin.WebSignInSheet;
import com.valvitra.mobile.ui.signin.WebSignInState;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommentsPanel {
    /** What the comments hand on to the screen that shows them. */
    public interface Host {
        void onCommentTimestamp(long ms);

        void onCommentVideoLink(String videoId);

        /** A comment was posted: the new count's text. */
        void onCommentsCountChanged(String countText);

        void onCommentsPanelShown(boolean shown);
    }

    /** A time like 1:23 or 1:02:03 standing alone. */
    private static final Pattern TIME = Pattern.compile("(?<![\\d:])(?:\\d{1,2}:)?\\d{1,2}:\\d{2}(?![\\d:])");
    /** A link to a video; group 1 is its id. */
    private static final Pattern VIDEO = Pattern.compile(
            "(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:\\S*&)?v=|shorts/|live/)|youtu\\.be/)([\\w-]{11})");
    /** The next page is asked for when the last row shown is this close to the end. */
    private static final int PAGE_AHEAD = 3;

    private final Activity mActivity;
    private final CommentsPanelLayout mPanel;
    private final Host mHost;
    private final View mSheet;
    private final TextView mTitle;
    private final TextView mCount;
    private final TextView mSubtitle;
    private final TextView mAdd;
    private final RecyclerView mList;
    private final View mSpinner;
    private final TextView mEmpty;
    private final List<Row> mRows = new ArrayList<>();
    private final Adapter mAdapter = new Adapter();
    private final CompositeDisposable mRequests = new CompositeDisposable();
    private boolean mReadOnly;
    private String mId;
    private String mKey;
    private String mNext;
    private String mCountText;
    private String mDraft;
    private boolean mLoaded;
    private boolean mBusy;
    /** The live video whose chat shows in place of the comments; null for the comments. */
    private String mChat;

    public CommentsPanel(Activity activity, View panel, Host host) {
        mActivity = activity;
        mPanel = (CommentsPanelLayout) panel;
        mHost = host;
        mSheet = LayoutInflater.from(activity).inflate(R.layout.mobile_comments_sheet, mPanel, false);
        mTitle = mSheet.findViewById(R.id.comments_panel_title);
        mCount = mSheet.findViewById(R.id.comments_panel_count);
        mSubtitle = mSheet.findViewById(R.id.comments_panel_subtitle);
        mAdd = mSheet.findViewById(R.id.comments_panel_add);
        mSpinner = mSheet.findViewById(R.id.comments_panel_loading);
        mEmpty = mSheet.findViewById(R.id.comments_panel_empty);
        mList = mSheet.findViewById(R.id.comments_panel_list);
        mList.setLayoutManager(new LinearLayoutManager(activity));
        mList.setAdapter(mAdapter);
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                int last = ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
                if (mLoaded && mNext != null && last >= mRows.size() - PAGE_AHEAD) {
                    load(mNext);
                }
            }
        });
        mSheet.findViewById(R.id.comments_panel_close).setOnClickListener(v -> mPanel.close());
        mAdd.setOnClickListener(v -> compose(null));
        mPanel.setOnShownListener(host::onCommentsPanelShown);
    }

    /** Shows the comments only: no writer and no replying. */
    public void setReadOnly() {
        mReadOnly = true;
        mAdd.setVisibility(View.GONE);
    }

    /**
     * The comments to show: {@code key} is the service's first key for {@code id}; {@code title},
     * when given, heads the panel; {@code countText} is the count as the source shows it.
     */
    public void setSource(String id, String key, String title, String countText) {
        mCountText = countText;
        mCount.setText(countText);
        mSubtitle.setText(title);
        mSubtitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (TextUtils.equals(id, mId) && TextUtils.equals(key, mKey)) {
            return; // the same comments: they stay as they are
        }
        mRequests.clear();
        mId = id;
        mKey = key;
        mNext = null;
        mDraft = null;
        mLoaded = false;
        mBusy = false;
        mRows.clear();
        mAdapter.notifyDataSetChanged();
        showState(0);
        if (mPanel.isOpen() && mPanel.getSheet() == mSheet) {
            load(key);
        }
    }

    /** Brings the comments into the panel and opens it; the first page loads on the first opening. */
    public void open() {
        mPanel.setSheet(mSheet);
        mPanel.open();
        if (!mLoaded) {
            load(mKey);
        }
    }

    /**
     * Shows the live chat of {@code videoId} in place of the comments and opens the panel: its
     * messages as they come, the writer sending to it. The returned close ends the chat's stream
     * and gives the comments back.
     */
    public Runnable openChat(String videoId) {
        String id = mId, key = mKey, count = mCountText, title = mSubtitle.getText().toString();
        setSource(videoId, null, title, count);
        mChat = videoId;
        mTitle.setText(R.string.mobile_live_chat_entry);
        mAdd.setText(R.string.mobile_live_chat_add);
        open();
        // Not interrupted when disposed: the chat's loop ends by itself after its wait.
        mRequests.add(Observable.fromCallable(() -> chat().getChatKey(videoId)).flatMap(chat()::openLiveChatObserve)
                .subscribeOn(Schedulers.from(Lyrics.POOL, false)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::said, error -> showState(mRows.isEmpty() ? R.string.mobile_live_chat_failed : 0)));
        return () -> {
            mChat = null;
            mTitle.setText(R.string.mobile_comments_title);
            mAdd.setText(R.string.mobile_comments_add);
            setSource(id, key, title, count);
        };
    }

    public void release() {
        mRequests.dispose();
        mPanel.setOnShownListener(null);
    }

    private static CommentsService service() {
        return YouTubeServiceManager.instance().getCommentsService();
    }

    private static YouTubeLiveChatService chat() {
        return (YouTubeLiveChatService) YouTubeServiceManager.instance().getLiveChatService();
    }

    private <T> void request(Observable<T> call, Consumer<T> done, Consumer<Throwable> failed) {
        mRequests.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(done, failed));
    }

    /** The first page, or the next one after the rows shown. */
    private void load(String key) {
        if (mBusy || key == null) {
            return;
        }
        mBusy = true;
        showState(0);
        request(service().getCommentsObserve(key), group -> {
            mBusy = false;
            mLoaded = true;
            mNext = group.getNextCommentsKey();
            int from = mRows.size();
            for (CommentItem item : group.getComments()) {
                mRows.add(new Row(item, false));
            }
            mAdapter.notifyItemRangeInserted(from, mRows.size() - from);
            showState(mRows.isEmpty() ? R.string.mobile_comments_none : 0);
        }, error -> {
            mBusy = false;
            showState(mRows.isEmpty() ? R.string.mobile_comments_failed : 0);
        });
    }

    /** The spinner while the first page loads; else the message given (0 for none). */
    private void showState(int message) {
        mSpinner.setVisibility(mBusy && mRows.isEmpty() ? View.VISIBLE : View.GONE);
        mEmpty.setVisibility(message != 0 ? View.VISIBLE : View.GONE);
        if (message != 0) {
            mEmpty.setText(message);
        }
    }

    /** The next page of a comment's replies, under it and the replies already shown. */
    private void loadReplies(Row parent) {
        String key = parent.repliesKey;
        parent.repliesKey = null; // asked once; the page's own next key comes back with it
        mAdapter.notifyItemChanged(mRows.indexOf(parent));
        request(service().getCommentsObserve(key), group -> {
            parent.repliesKey = group.getNextCommentsKey();
            int at = afterReplies(parent);
            if (at < 0) {
                return;
            }
            for (CommentItem item : group.getComments()) {
                mRows.add(at++, new Row(item, true));
                mAdapter.notifyItemInserted(at - 1);
            }
            mAdapter.notifyItemChanged(mRows.indexOf(parent));
        }, error -> {
            parent.repliesKey = key;
            mAdapter.notifyItemChanged(mRows.indexOf(parent));
        });
    }

    /** The index just after {@code parent}'s replies, or -1 when it's gone. */
    private int afterReplies(Row parent) {
        int at = mRows.indexOf(parent);
        if (at < 0) {
            return -1;
        }
        do {
            at++;
        } while (at < mRows.size() && mRows.get(at).reply);
        return at;
    }

    /** Opens the writer for a new comment, or for a reply to {@code parent}; signed out, the sign-in first. */
    private void compose(Row parent) {
        if (!WebSignInState.isSignedIn(mActivity)) {
            WebSignInSheet.show(mActivity, () -> mActivity.startActivity(new Intent(mActivity, MobileWebSignInActivity.class)));
            return;
        }
        String hint = parent == null ? mAdd.getText().toString()
                : mActivity.getString(R.string.mobile_comments_reply_hint, parent.item.getAuthorName());
        new CommentComposer(mActivity, hint, parent == null ? mDraft : null, null,
                parent == null ? null : parent.item.getMessage(), new CommentComposer.Callback() {
            @Override
            public void onSend(CommentComposer composer, String text) {
                composer.finish();
                send(parent, text);
            }

            @Override
            public void onClosed(CommentComposer composer, String text) {
                if (parent == null && text != null) {
                    mDraft = text;
                }
            }
        }).show();
    }

    private void send(Row parent, String text) {
        if (mChat != null) {
            request(chat().sendLiveChatMessageObserve("https://www.youtube.com/live_chat?v=" + mChat, text, null), result -> {
                if (result.isSuccess()) {
                    mDraft = null;
                    said(result.getItem());
                } else {
                    MobileSnackbar.show(mActivity, mActivity.getString(R.string.mobile_comments_send_failed, result.getError()));
                }
            }, error -> MobileSnackbar.show(mActivity,
                    mActivity.getString(R.string.mobile_comments_send_failed, error.getMessage())));
            return;
        }
        Observable<CommentItem> call = parent == null ? service().sendCommentObserve(mKey, text)
                : service().sendReplyObserve(parent.item.getId(), text);
        request(call, item -> {
            if (parent == null) {
                mDraft = null;
                mRows.add(0, new Row(item, false));
                mAdapter.notifyItemInserted(0);
                mList.scrollToPosition(0);
            } else {
                int at = afterReplies(parent);
                if (at >= 0) {
                    mRows.add(at, new Row(item, true));
                    mAdapter.notifyItemInserted(at);
                }
            }
            showState(0);
            if (mCountText != null) {
                // One more comment: a plain count goes up by one, "1.2K" stays as it is.
                mCountText = RatingUndo.likeCount(mCountText, false, true).toString();
                mCount.setText(mCountText);
                mHost.onCommentsCountChanged(mCountText);
            }
        }, error -> MobileSnackbar.show(mActivity,
                mActivity.getString(R.string.mobile_comments_send_failed, error.getMessage())));
    }

    /** A chat message at the end of the list, unless it shows already (one sent from here comes back with the chat). */
    private void said(ChatItem message) {
        if (mRows.stream().anyMatch(row -> TextUtils.equals(row.item.getId(), message.getId()))) {
            return;
        }
        mRows.add(new Row(new ChatLine(message), false));
        mAdapter.notifyItemInserted(mRows.size() - 1);
        mList.scrollToPosition(mRows.size() - 1);
        showState(0);
    }

    /** Asks for a comment's translation into the device's language. */
    private void translate(Row row) {
        String text = row.item.getMessage();
        String target = CommentTranslator.targetLanguage(mActivity);
        row.foreign = false; // the offer goes while the translation is on its way
        mAdapter.notifyItemChanged(mRows.indexOf(row));
        Lyrics.POOL.execute(() -> {
            String translation;
            boolean failed = false;
            try {
                translation = CommentTranslator.translate(text, target);
            } catch (Exception e) {
                translation = null;
                failed = true;
            }
            String result = translation;
            boolean retry = failed;
            mList.post(() -> {
                row.translation = result;
                if (retry) {
                    row.foreign = true; // a failed request brings the offer back to try again
                }
                int at = mRows.indexOf(row);
                if (at >= 0) {
                    mAdapter.notifyItemChanged(at);
                }
            });
        });
    }

    /** The comment's text, with its times seeking and its video links opening through the host. */
    private CharSequence linked(String text) {
        SpannableString out = new SpannableString(text);
        Matcher time = TIME.matcher(text);
        while (time.find()) {
            long seconds = 0;
            for (String part : time.group().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part);
            }
            long ms = seconds * 1000;
            link(out, time.start(), time.end(), () -> mHost.onCommentTimestamp(ms));
        }
        Matcher video = VIDEO.matcher(text);
        while (video.find()) {
            String id = video.group(1);
            link(out, video.start(), video.end(), () -> mHost.onCommentVideoLink(id));
        }
        return out;
    }

    private void link(SpannableString text, int start, int end, Runnable action) {
        int color = ContextCompat.getColor(mActivity, R.color.mobile_color_link);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.run();
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(color);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** One comment or reply as shown. */
    private static final class Row {
        final CommentItem item;
        final boolean reply;
        /** The key of its replies' next page; null once none are left to ask for. */
        String repliesKey;
        String translation;
        /** Whether it offers a translation; worked out when first shown. */
        Boolean foreign;

        Row(CommentItem item, boolean reply) {
            this.item = item;
            this.reply = reply;
            repliesKey = reply ? null : item.getNestedCommentsKey();
        }
    }

    /** A chat message as a comment's row shows it: its author and text. */
    private static final class ChatLine implements CommentItem {
        private final ChatItem mMessage;

        ChatLine(ChatItem message) {
            mMessage = message;
        }

        @Override public String getId() { return mMessage.getId(); }
        @Override public String getMessage() { return mMessage.getMessage(); }
        @Override public String getAuthorName() { return mMessage.getAuthorName(); }
        @Override public String getAuthorPhoto() { return null; }
        @Override public String getPublishedDate() { return null; }
        @Override public String getLikeCount() { return null; }
        @Override public String getReplyCount() { return null; }
        @Override public String getNestedCommentsKey() { return null; }
        @Override public boolean isLiked() { return false; }
        @Override public boolean isEmpty() { return false; }
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mobile_comment, parent, false));
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Row row = mRows.get(position);
            CommentItem item = row.item;
            String message = item.getMessage() != null ? item.getMessage() : "";
            float dp = mActivity.getResources().getDisplayMetrics().density;
            holder.itemView.setPaddingRelative(Math.round((row.reply ? 56 : 16) * dp), holder.itemView.getPaddingTop(),
                    holder.itemView.getPaddingEnd(), holder.itemView.getPaddingBottom());
            Glide.with(holder.avatar).load(item.getAuthorPhoto()).circleCrop()
                    .placeholder(R.drawable.ic_watch_channel_placeholder).into(holder.avatar);
            String author = item.getAuthorName() != null ? item.getAuthorName() : "";
            holder.author.setText(item.getPublishedDate() != null ? author + " \u00b7 " + item.getPublishedDate() : author);
            holder.text.setText(linked(message));
            show(holder.likes, item.getLikeCount());
            holder.translation.setText(row.translation);
            holder.translation.setVisibility(row.translation != null ? View.VISIBLE : View.GONE);
            if (row.foreign == null) {
                row.foreign = CommentTranslator.isForeign(mActivity, message);
            }
            show(holder.translate, row.foreign && row.translation == null ? mActivity.getString(
                    R.string.mobile_comments_translate, CommentTranslator.targetName(mActivity)) : null);
            holder.translate.setOnClickListener(v -> translate(row));
            holder.reply.setVisibility(mReadOnly || row.reply || mChat != null ? View.GONE : View.VISIBLE);
            holder.reply.setOnClickListener(v -> compose(row));
            boolean more = position + 1 < mRows.size() && mRows.get(position + 1).reply;
            show(holder.replies, row.repliesKey == null ? null
                    : more ? mActivity.getString(R.string.mobile_comments_more_replies) : item.getReplyCount());
            holder.replies.setOnClickListener(v -> loadReplies(row));
        }

        private void show(TextView view, String text) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView author;
        final TextView text;
        final TextView translation;
        final TextView likes;
        final TextView reply;
        final TextView translate;
        final TextView replies;

        Holder(View view) {
            super(view);
            avatar = view.findViewById(R.id.comment_avatar);
            author = view.findViewById(R.id.comment_author);
            text = view.findViewById(R.id.comment_text);
            text.setMovementMethod(LinkMovementMethod.getInstance());
            translation = view.findViewById(R.id.comment_translation);
            likes = view.findViewById(R.id.comment_likes);
            reply = view.findViewById(R.id.comment_reply);
            translate = view.findViewById(R.id.comment_translate);
            replies = view.findViewById(R.id.comment_replies);
        }
    }
}
