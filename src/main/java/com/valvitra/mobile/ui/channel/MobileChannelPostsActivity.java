/*
 * Shows a channel's community posts as a paged, infinitely scrolling list built from intent
 * extras. load() fetches the first page, or the page for the saved continuation token, through
 * CommunityService. loaded() merges each page into the adapter, and failed() picks how an error is
 * shown. A generation counter, bumped on every load and in onDestroy, makes late callbacks from
 * replaced or disposed requests do nothing. An optional target post is searched for across up to
 * ten further pages, then scrolled to and flashed. Comments open in a bottom panel, and likes are
 * applied at once and reverted if the request fails.
 */
package com.valvitra.mobile.ui.channel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.color.MaterialColors;
import com.dortevo.mediaserviceinterfaces.CommunityService;
import com.dortevo.mediaserviceinterfaces.data.CommunityPost;
import com.dortevo.mediaserviceinterfaces.data.CommunityPostPage;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.utils.LoadFailure;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.common.Glass;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileActivity;
import com.valvitra.mobile.ui.common.MobileGrid;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.RefreshFeedback;
import com.valvitra.mobile.ui.playback.CommentsPanel;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;
import com.valvitra.mobile.ui.playback.MobileMiniPlayerController;
import com.valvitra.mobile.ui.signin.MobileWebSignInActivity;
import com.valvitra.mobile.ui.signin.WebSignInSheet;
import com.valvitra.mobile.ui.signin.WebSignInState;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A channel's community posts as a paged list. Video links open playback, channel links open the
 * channel, other links open in the browser, and the comment button opens a bottom comments panel.
 */
public class MobileChannelPostsActivity extends MobileActivity implements MiniPlayerBridge.MiniHost {

    /**
     * Intent extra keys written by open() and read back in onCreate() and loaded().
     */
    private static final String CHANNEL_ID = "posts_channel_id";
    private static final String CHANNEL_NAME = "posts_channel_name";
    private static final String POST_ID = "post_id";

    private RecyclerView mList;
    private LinearLayoutManager mLayout;
    private CommunityPostAdapter mAdapter;
    private LoadMoreFailureAdapter mFooter;
    private SwipeRefreshLayout mSwipe;
    private ProgressBar mProgress;
    private PageLoadState mState;
    private MobileMiniPlayerController mMiniPlayer;
    private CommunityService mService;
    private CommentsPanel mComments;
    private CommunityPost mCommentsPost;

    private String mChannelId;
    private String mTargetPost;
    /**
     * Number of extra pages loaded while searching for mTargetPost; showTarget() gives up once it
     * passes 10. It is never reset, so the limit covers the activity's whole life.
     */
    private int mTargetPages;
    /**
     * Continuation token for the next page; null means no more pages, either because the service
     * sent none or because loaded() found a repeated token.
     */
    private String mNext;
    /**
     * Tokens already fetched since the last fresh load, so a page that points back to an earlier
     * token ends paging instead of looping.
     */
    private final Set<String> mLoadedTokens = new HashSet<>();
    private Disposable mRequest;
    /**
     * Captured by each request and compared in its callbacks, so only the newest request, and none
     * after onDestroy, can touch the UI.
     */
    private int mGeneration;
    /**
     * Set when a request starts and cleared only after the adapter commits the new list, or on
     * failure; it keeps scroll events from starting overlapping page loads.
     */
    private boolean mLoading;

    public static void open(Context context, String channelId, String channelName) {
        open(context, channelId, channelName, null);
    }

    /**
     * A null postId means there is no target post, so showTarget() returns at once.
     */
    public static void open(Context context, String channelId, String channelName, String postId) {
        context.startActivity(new Intent(context, MobileChannelPostsActivity.class)
                .putExtra(CHANNEL_ID, channelId)
                .putExtra(CHANNEL_NAME, channelName)
                .putExtra(POST_ID, postId));
    }

    @Override
    protected boolean drawsUnderStatusBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_channel_posts);

        ViewManager.instance(this).register(MobileChannelPostsActivity.class,
                MobileChannelPostsActivity.class, MobileBrowseActivity.class);
        registerBackHandler(this::finish);

        mChannelId = getIntent().getStringExtra(CHANNEL_ID);
        mTargetPost = getIntent().getStringExtra(POST_ID);
        String channelName = getIntent().getStringExtra(CHANNEL_NAME);
        // Without a channel name, fall back to the generic channels title.
        ((TextView) findViewById(R.id.mobile_posts_title)).setText(getString(R.string.mobile_posts_title,
                channelName != null ? channelName : getString(R.string.header_channels)));
        findViewById(R.id.mobile_posts_back).setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        mService = YouTubeServiceManager.instance().getCommunityService();

        mList = findViewById(R.id.mobile_posts_list);
        mSwipe = findViewById(R.id.mobile_posts_swipe);
        mProgress = findViewById(R.id.mobile_posts_progress);
        mState = new PageLoadState(findViewById(R.id.mobile_page_load_state), () -> load(true));
        mFooter = new LoadMoreFailureAdapter(() -> load(false));
        mAdapter = new CommunityPostAdapter(this::openLink, this::openComments, this::like);
        Glass.blur(findViewById(R.id.mobile_posts_bar), findViewById(R.id.mobile_posts_source));
        underBars(findViewById(R.id.mobile_posts_bar), 3, 0);
        underBars(mList, 1, 0);
        underBars(findViewById(R.id.mobile_posts_comments_area), 2, 0);
        // The pull-to-refresh spinner stops 120dp down, converted to pixels; at density 3 that is
        // 360px.
        mSwipe.setProgressViewEndTarget(false, Math.round(120 * getResources().getDisplayMetrics().density));

        // Timestamps are ignored because no video is playing here. Video links in comments start
        // playback, and count changes update the card of the post whose comments are open.
        mComments = new CommentsPanel(this, findViewById(R.id.mobile_comments_panel),
                new CommentsPanel.Host() {
                    @Override
                    public void onCommentTimestamp(long ms) {
                    }

                    @Override
                    public void onCommentVideoLink(String videoId) {
                        PlaybackPresenter.instance(MobileChannelPostsActivity.this).openVideo(videoId);
                    }

                    @Override
                    public void onCommentsCountChanged(String countText) {
                        if (mCommentsPost != null) {
                            mAdapter.setReplies(mCommentsPost, countText);
                        }
                    }

                    @Override
                    public void onCommentsPanelShown(boolean shown) {
                    }
                });
        mComments.setReadOnly();

        mLayout = new LinearLayoutManager(this);
        mList.setLayoutManager(mLayout);
        mList.setAdapter(new ConcatAdapter(mAdapter, mFooter));
        // Side padding keeps the posts in one centered column about the width of a grid cell.
        mList.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                         oldRight, oldBottom) -> {
            int spans = MobileGrid.computeSpanCount(this);
            int cell = getResources().getDimensionPixelSize(R.dimen.mobile_card_spacing);
            // Leaves a column one grid cell wide plus card spacing on each side; with width 1080
            // and 3 spans, (1080 - 360) / 2 = 360 plus spacing. With 1 span the padding is only
            // the spacing.
            int pad = (right - left - (right - left) / spans) / 2 + cell;
            // setPadding requests a new layout, which would run this listener again, so padding is
            // only set when it differs.
            if (mList.getPaddingLeft() != pad) {
                mList.setPadding(pad, mList.getPaddingTop(), pad, mList.getPaddingBottom());
            }
        });
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                maybeLoadMore();
            }
        });
        mSwipe.setOnRefreshListener(() -> {
            RefreshFeedback.play(mSwipe);
            load(true);
        });

        mMiniPlayer = new MobileMiniPlayerController(this);
        load(true);
    }

    /**
     * A fresh load always runs and replaces the list from page one, disposing any request in
     * flight. A load-more call is dropped while a request is running or when there is no next
     * token.
     */
    private void load(boolean fresh) {
        if (!fresh && (mLoading || mNext == null)) {
            return;
        }
        if (mRequest != null) {
            mRequest.dispose();
        }
        // Captured for the callbacks below; any later load or onDestroy makes this request's
        // results stale.
        int generation = ++mGeneration;
        String token = fresh ? null : mNext;
        mLoading = true;
        mFooter.setFailed(false);
        mState.hide();
        mList.setVisibility(View.VISIBLE);
        // When the swipe indicator already shows progress, the centre spinner stays hidden so only
        // one indicator appears.
        mProgress.setVisibility(mSwipe.isRefreshing() ? View.GONE : View.VISIBLE);
        if (mChannelId == null || mChannelId.isEmpty()) {
            // No channel to load posts from.
            failed(fresh, 2);
            return;
        }
        Observable<CommunityPostPage> source = fresh
                ? mService.getChannelPostsObserve(mChannelId)
                : mService.continueChannelPostsObserve(token);
        // Results come back off the UI thread and are reposted to it, then dropped if a newer load
        // started or the activity is gone.
        mRequest = RxHelper.execute(source, page -> runOnUiThread(() -> {
            if (generation == mGeneration && !isDestroyed()) {
                loaded(fresh, token, page);
            }
        }), error -> runOnUiThread(() -> {
            if (generation == mGeneration && !isDestroyed()) {
                failed(fresh, LoadFailure.classify(this, error));
            }
        }));
    }

    /**
     * Clears the progress indicators, may retitle the header, updates paging state, and appends
     * the page's new posts. The rest runs in the submitList() callback, after the list is
     * committed.
     */
    private void loaded(boolean fresh, String sourceToken, CommunityPostPage page) {
        // Re-read here so the submitList() callback can tell whether another load started before
        // the diff finished.
        int generation = mGeneration;
        mProgress.setVisibility(View.GONE);
        mSwipe.setRefreshing(false);
        // When the title is missing, a handle or the generic one, show the first post's author.
        String headerName = getIntent().getStringExtra(CHANNEL_NAME);
        if (fresh && !page.posts.isEmpty() && (headerName == null || headerName.startsWith("@")
                || headerName.equals(getString(R.string.header_channels)))) {
            String author = page.posts.get(0).author;
            if (author != null) {
                ((TextView) findViewById(R.id.mobile_posts_title)).setText(
                        getString(R.string.mobile_posts_title, author));
            }
        }
        if (fresh) {
            mLoadedTokens.clear();
        }
        if (sourceToken != null) {
            mLoadedTokens.add(sourceToken);
        }
        // Paging ends when the next token was already fetched; for example, after pages from
        // tokens A and B, a page whose next token is A sets mNext to null.
        mNext = mLoadedTokens.contains(page.nextPageToken) ? null : page.nextPageToken;

        // Posts are deduplicated by id against the current list and within the page, so a post
        // repeated across pages appears once, keeping its first position.
        ArrayList<CommunityPost> submitted = fresh ? new ArrayList<>()
                : new ArrayList<>(mAdapter.getCurrentList());
        Set<String> seen = new HashSet<>();
        for (CommunityPost post : submitted) {
            seen.add(post.id);
        }
        for (CommunityPost post : page.posts) {
            if (seen.add(post.id)) {
                submitted.add(post);
            }
        }
        // mLoading is cleared only after the diff is applied, so scroll callbacks during the diff
        // cannot start another page on top of this one.
        mAdapter.submitList(submitted, () -> {
            if (generation == mGeneration && !isDestroyed()) {
                mLoading = false;
                // The empty state shows only when nothing was loaded and there are no more pages;
                // an empty page that still has a token keeps loading through maybeLoadMore().
                if (submitted.isEmpty() && mNext == null) {
                    showState(0);
                }
                showTarget(submitted);
                // Keep filling the viewport when the first page does not naturally scroll; the
                // scroll listener alone would stall here on a non-scrollable short list.
                mList.post(this::maybeLoadMore);
            }
        });
    }

    /**
     * A failed load-more shows the footer retry row. A failed fresh load with no posts shows the
     * full-page state, and one with posts keeps them and shows a snackbar. Reason 1 selects the
     * no-connection message.
     */
    private void failed(boolean fresh, int reason) {
        mLoading = false;
        mProgress.setVisibility(View.GONE);
        mSwipe.setRefreshing(false);
        if (!fresh) {
            mFooter.setFailed(true);
        } else if (mAdapter.getItemCount() == 0) {
            showState(reason);
        } else {
            MobileSnackbar.show(this, reason == 1
                    ? R.string.mobile_empty_no_connection : R.string.mobile_refresh_error);
        }
    }

    /**
     * Hides the list and shows the page state; reason 0 gets the posts-specific empty message in
     * place of the generic one.
     */
    private void showState(int reason) {
        mList.setVisibility(View.GONE);
        mState.show(reason);
        if (reason == 0) {
            ((TextView) findViewById(R.id.mobile_page_load_state_message))
                    .setText(R.string.mobile_posts_empty);
        }
    }

    /**
     * Loads the next page once the last visible row is within four rows of the end; with 20 posts,
     * showing index 16 triggers it. A failed footer blocks automatic retries until the user taps
     * retry.
     */
    private void maybeLoadMore() {
        if (!mLoading && mNext != null && !mFooter.isFailed()
                && mLayout.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 4) {
            load(false);
        }
    }

    /**
     * Runs after every committed page. If the target post is present it scrolls there once and
     * flashes its card. Otherwise it loads one more page, up to 10, then stops searching.
     */
    private void showTarget(List<CommunityPost> posts) {
        if (mTargetPost == null) {
            return;
        }
        for (int i = 0; i < posts.size(); i++) {
            if (mTargetPost.equals(posts.get(i).id)) {
                mTargetPost = null;
                mLayout.scrollToPositionWithOffset(i, 0);
                int position = i;
                // The view holder exists only after the scroll's layout pass, so the lookup is
                // posted; if the row is still not bound, nothing flashes.
                mList.post(() -> {
                    RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        flash(holder.itemView);
                    }
                });
                return;
            }
        }
        if (mNext != null && ++mTargetPages <= 10) {
            load(false);
        } else {
            mTargetPost = null;
        }
    }

    /**
     * Covers the card with the theme's primary colour at alpha 70 of 255, fades it to 0 over
     * 1400ms after a 250ms delay, then restores the card's earlier foreground.
     */
    private static void flash(View card) {
        Drawable previous = card.getForeground();
        ColorDrawable wash = new ColorDrawable(MaterialColors.getColor(card, androidx.appcompat.R.attr.colorPrimary));
        card.setForeground(wash);
        ObjectAnimator fade = ObjectAnimator.ofInt(wash, "alpha", 70, 0);
        fade.setStartDelay(250);
        fade.setDuration(1400);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                card.setForeground(previous);
            }
        });
        fade.start();
    }

    /**
     * Posts without comment params cannot show comments, so the tap is ignored. The post is
     * remembered so count updates from the panel reach its card.
     */
    private void openComments(CommunityPost post) {
        if (post.commentsParams == null) {
            return;
        }
        mCommentsPost = post;
        mComments.setSource(post.id, "post:detail:" + post.commentsParams, null, post.replyCountText);
        mComments.open();
    }

    /**
     * Declared as a field initializer so it is registered before the activity starts, as
     * registerForActivityResult requires; a successful sign-in reloads the feed from page one.
     */
    private final ActivityResultLauncher<Intent> mWebSignIn = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    load(true);
                }
            });

    private void like(CommunityPost post) {
        // Liking needs a web sign-in; a successful sign-in reloads the feed.
        if (!WebSignInState.isSignedIn(this)) {
            WebSignInSheet.show(this, () -> mWebSignIn.launch(new Intent(this, MobileWebSignInActivity.class)));
            return;
        }
        // The like state is toggled in the adapter before the request, and success needs no
        // further action. On error the old state is restored and a snackbar is shown.
        boolean liked = mAdapter.isLiked(post);
        String action = liked ? post.unlikeAction : post.likeAction;
        if (action == null) {
            MobileSnackbar.show(this, R.string.mobile_posts_like_failed);
            return;
        }
        Haptics.click(getWindow().getDecorView());
        mAdapter.setLiked(post, !liked);
        RxHelper.execute(mService.postActionObserve(action), ignored -> {},
                error -> runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        mAdapter.setLiked(post, liked);
                        MobileSnackbar.show(this, R.string.mobile_posts_like_failed);
                    }
                }));
    }

    /**
     * Chooses the destination in order: an explicit video id, then a channel id starting with "UC"
     * or "@", then the URL, which is parsed for YouTube video, channel or redirect forms before
     * falling back to an external browser.
     */
    private void openLink(CommunityPost.TextRun run) {
        if (run.videoId != null) {
            PlaybackPresenter.instance(this).openVideo(run.videoId);
            return;
        }
        if (run.channelId != null && (run.channelId.startsWith("UC") || run.channelId.startsWith("@"))) {
            ChannelPresenter.instance(this).openChannel(run.channelId);
            return;
        }
        if (run.url == null) {
            return;
        }
        // Protocol-relative and path-only URLs are made absolute first; otherwise they parse
        // without a host and none of the youtube.com checks below would match.
        String raw = run.url.startsWith("//") ? "https:" + run.url
                : run.url.startsWith("/") ? "https://www.youtube.com" + run.url : run.url;
        Uri uri = Uri.parse(raw);
        String host = uri.getHost();
        boolean youtube = "youtube.com".equals(host)
                || host != null && host.endsWith(".youtube.com");
        if (youtube && "/redirect".equals(uri.getPath()) && uri.getQueryParameter("q") != null) {
            // YouTube wraps outbound links in a redirect page; classify the target, not the wrapper.
            openLink(new CommunityPost.TextRun(run.text, uri.getQueryParameter("q"), null, null));
            return;
        }
        // On YouTube hosts the id comes from the "v" query parameter; on youtu.be it is the last
        // path segment, so youtu.be/abc gives "abc".
        String videoId = youtube ? uri.getQueryParameter("v") : youtube || "youtu.be".equals(host) ? uri.getLastPathSegment() : null;
        // Paths such as /shorts/xyz, /live/xyz or /embed/xyz yield "xyz" as the video id.
        if (videoId == null && youtube && uri.getPathSegments().size() >= 2
                && ("shorts".equals(uri.getPathSegments().get(0)) || "live".equals(uri.getPathSegments().get(0))
                || "embed".equals(uri.getPathSegments().get(0)))) {
            videoId = uri.getPathSegments().get(1);
        }
        if (videoId != null) {
            PlaybackPresenter.instance(this).openVideo(videoId);
        } else if (youtube && uri.getPathSegments().size() >= 2 && "channel".equals(uri.getPathSegments().get(0))) {
            ChannelPresenter.instance(this).openChannel(uri.getPathSegments().get(1));
        } else if (youtube && !uri.getPathSegments().isEmpty()
                && uri.getPathSegments().get(0).startsWith("@")) {
            ChannelPresenter.instance(this).openChannel(uri.getPathSegments().get(0));
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the mini player host and refreshes the mini card each time it
        // becomes visible.
        MiniPlayerBridge.registerMiniHost(this);
        if (mMiniPlayer != null) {
            mMiniPlayer.sync(false);
        }
    }

    @Override
    protected void onPause() {
        if (mMiniPlayer != null) {
            mMiniPlayer.onHostPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMiniPlayer != null) {
            mMiniPlayer.onHostStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes any pending load or submitList callback do nothing, even
        // one already queued on the UI thread.
        mGeneration++;
        if (mRequest != null) {
            mRequest.dispose();
        }
        if (mComments != null) {
            mComments.release();
        }
        MiniPlayerBridge.unregisterMiniHost(this);
        super.onDestroy();
    }

    @Override
    public boolean prepareMiniPlayerForHandoff(Runnable onReady) {
        // Returns false when there is no controller, so a handoff is never reported ready without
        // one.
        return mMiniPlayer != null && mMiniPlayer.prepareForHandoff(onReady);
    }

    @Override
    public void syncMiniCard() {
        if (mMiniPlayer != null) {
            mMiniPlayer.sync(false);
        }
    }

    @Override
    public Class<?> getMiniHostViewClass() {
        return MobileChannelPostsActivity.class;
    }

    @Override
    public int getMiniCardBottomOffsetPx() {
        return 0;
    }
}
