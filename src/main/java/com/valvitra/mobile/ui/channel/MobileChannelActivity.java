/*
 * The channel page, the screen ChannelPresenter opens for ChannelView: ChannelHeader's header
 * (banner, avatar, name, @handle, stats and the live badge, which plays the stream), the
 * description that opens the About sheet, and tabs with the channel's videos, Shorts (with their
 * view counts) and playlists, read through ContentService page by page, and its posts, which open
 * MobileChannelPostsActivity. A playlist tapped on the Playlists tab opens in place, its cover
 * blurred behind its header (PlaylistBackdrop) and its videos in the order picked with
 * PlaylistSort; back closes it. A @handle is resolved to its UC id first. State is per screen: the
 * channel, the tab or playlist shown and its cards; a generation count drops the answers of a page
 * no longer shown.
 */
package com.valvitra.mobile.ui.channel;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.common.utils.LoadFailure;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.browse.v2.BrowseApiHelper;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.valvitra.mobile.ui.browse.HomeLayout;
import com.valvitra.mobile.ui.browse.VideoCardAdapter;
import com.valvitra.mobile.ui.common.ChannelAvatars;
import com.valvitra.mobile.ui.common.MobileActivity;
import com.valvitra.mobile.ui.common.MobileGrid;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobileChannelActivity extends MobileActivity implements ChannelView {
    /** The tabs that list cards, by index, as browse tab names; their buttons follow in TAB_IDS. */
    private static final String[] TABS = {BrowseApiHelper.TAB_VIDEOS, "shorts", "playlists"};
    private static final int[] TAB_IDS = {R.id.mobile_channel_tab_videos, R.id.mobile_channel_tab_shorts,
            R.id.mobile_channel_tab_playlists};
    private static final int SHORTS = 1;
    /** The orders the sort chip steps through. */
    private static final int[] SORTS = {PlaylistSort.MANUAL, PlaylistSort.NEWEST, PlaylistSort.OLDEST,
            PlaylistSort.POPULAR};

    private String mChannelId;
    private ChannelHeader.Info mInfo;
    private int mTab;
    /** The playlist open in place of the tabs, or null. */
    private Video mPlaylist;
    private int mSort = PlaylistSort.MANUAL;
    /** The cards loaded so far, in the service's order. */
    private final List<Video> mVideos = new ArrayList<>();
    private MediaGroup mLastGroup;
    private boolean mLoading;
    private int mGeneration;

    private RecyclerView mList;
    private GridLayoutManager mLayout;
    private final Header mHeader = new Header();
    private VideoCardAdapter mCards;
    private LoadMoreFailureAdapter mFooter;
    private PageLoadState mState;
    private PlaylistBackdrop mBackdrop;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_channel);
        registerBackHandler(this::back);
        findViewById(R.id.mobile_channel_back).setOnClickListener(v -> back());
        mList = findViewById(R.id.mobile_channel_list);
        underBars(findViewById(R.id.mobile_channel_bar), 3, 0);
        underBars(mList, 1, 1);
        mProgress = findViewById(R.id.mobile_channel_progress);
        mState = new PageLoadState(findViewById(R.id.mobile_page_load_state), () -> load(true));
        mBackdrop = new PlaylistBackdrop(findViewById(R.id.mobile_channel_backdrop),
                findViewById(R.id.mobile_channel_backdrop_image));
        mCards = new VideoCardAdapter(this::open).setListRows(HomeLayout.isVideoList(this, "channels"));
        mFooter = new LoadMoreFailureAdapter(() -> load(false));
        // Two spans per column: a Short takes one, any other card a whole column, the header and
        // the footer the whole width.
        mLayout = new GridLayoutManager(this, 2 * MobileGrid.computeSpanCount(this));
        mLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int card = position - 1;
                if (card < 0 || card >= mCards.getItemCount()) return mLayout.getSpanCount();
                return mCards.isShort(card) ? 1 : 2;
            }
        });
        mList.setLayoutManager(mLayout);
        mList.setAdapter(new ConcatAdapter(mHeader, mCards, mFooter));
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                followHeader(dy);
                if (!mLoading && !mFooter.isFailed()
                        && mLayout.findLastVisibleItemPosition() >= mLayout.getItemCount() - 4) {
                    load(false);
                }
            }
        });
        startFrom(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Another channel tapped while this page is in the back stack comes here.
        setIntent(intent);
        mInfo = null;
        mTab = 0;
        mPlaylist = null;
        mBackdrop.clear();
        startFrom(intent);
    }

    private void startFrom(Intent intent) {
        String id = intent.getStringExtra(EXTRA_CHANNEL_ID);
        if (id != null && id.startsWith("@")) {
            ChannelHeader.resolveHandle(id, this::start);
        } else {
            start(id);
        }
    }

    private void start(String channelId) {
        if (isDestroyed()) return;
        mChannelId = channelId;
        if (TextUtils.isEmpty(channelId)) {
            mState.show(2);
            return;
        }
        ChannelHeader.fetch(channelId, info -> {
            if (isDestroyed() || !channelId.equals(mChannelId)) return;
            mInfo = info;
            ((TextView) findViewById(R.id.mobile_channel_bar_title)).setText(info.title);
            mHeader.notifyItemChanged(0);
        });
        load(true);
    }

    /** Back closes an open playlist (the Playlists tab shows again), else the page. */
    private void back() {
        if (mPlaylist == null) {
            finish();
            return;
        }
        mPlaylist = null;
        mBackdrop.clear();
        load(true);
    }

    private void pickTab(int tab) {
        if (tab == mTab) return;
        mTab = tab;
        load(true);
    }

    /** A video plays, a playlist opens in place, a channel opens its own page. */
    private void open(Video video) {
        if (video.hasVideo()) {
            PlaybackPresenter.instance(this).openVideo(video);
        } else if (video.playlistId != null) {
            mPlaylist = video;
            mSort = PlaylistSort.MANUAL;
            mBackdrop.setCover(video.cardImageUrl);
            load(true);
        } else {
            MediaServiceManager.chooseChannelPresenter(this, video);
        }
    }

    /** The next order that some video of the playlist can be sorted by. */
    private void nextSort() {
        int at = 0;
        while (SORTS[at] != mSort) at++;
        for (int step = 1; step <= SORTS.length; step++) {
            int mode = SORTS[(at + step) % SORTS.length];
            if (PlaylistSort.available(mVideos, mode)) {
                mSort = mode;
                break;
            }
        }
        show();
    }

    /**
     * A fresh load replaces the cards with the first page of the tab or playlist; otherwise the
     * next page is added, when there is one and nothing is loading.
     */
    private void load(boolean fresh) {
        if (mChannelId == null || !fresh && (mLoading || mLastGroup == null || mLastGroup.getNextPageKey() == null)) {
            return;
        }
        int generation = fresh ? ++mGeneration : mGeneration;
        ContentService service = YouTubeServiceManager.instance().getContentService();
        Observable<MediaGroup> source;
        if (fresh) {
            mLastGroup = null;
            mVideos.clear();
            show();
            Video page = mPlaylist;
            if (page == null) {
                page = new Video();
                page.channelId = mChannelId;
                page.playlistParams = BrowseApiHelper.getChannelTabParams(TABS[mTab]);
            }
            Video shown = page;
            source = RxHelper.fromCallable(() -> service.getGroup(shown.toMediaItem()));
        } else {
            source = service.continueGroupObserve(mLastGroup);
        }
        mLoading = true;
        mFooter.setFailed(false);
        mState.hide();
        mProgress.setVisibility(fresh ? View.VISIBLE : View.GONE);
        RxHelper.execute(source, group -> runOnUiThread(() -> {
            if (generation != mGeneration || isDestroyed()) return;
            mLastGroup = group;
            mVideos.addAll(VideoGroup.from(group).getVideos());
            if (mPlaylist == null && mTab == SHORTS) {
                ChannelHeader.fetchShortsViews(mChannelId, views -> showViews(generation, views));
            }
            show();
        }), error -> runOnUiThread(() -> {
            if (generation != mGeneration || isDestroyed()) return;
            loaded();
            if (mVideos.isEmpty()) {
                mState.show(LoadFailure.classify(this, error));
            } else {
                mFooter.setFailed(true);
            }
        }), () -> runOnUiThread(() -> {
            if (generation != mGeneration || isDestroyed()) return;
            loaded();
            if (mVideos.isEmpty()) mState.show(0);
        }));
    }

    private void loaded() {
        mLoading = false;
        mProgress.setVisibility(View.GONE);
    }

    /** Shorts cards show their view counts as their second line. */
    private void showViews(int generation, Map<String, String> views) {
        if (generation != mGeneration || isDestroyed()) return;
        for (Video video : mVideos) {
            if (views.containsKey(video.videoId)) video.secondTitle = views.get(video.videoId);
        }
        show();
    }

    /** Shows the header and the cards, a playlist's in the picked order. */
    private void show() {
        mCards.submitList(mPlaylist != null ? PlaylistSort.apply(mVideos, mSort) : mVideos);
        mHeader.notifyItemChanged(0);
        mList.post(() -> followHeader(0));
    }

    /** Keeps the playlist's blurred cover behind its header as the list moves by dy. */
    private void followHeader(int dy) {
        mBackdrop.follow(mLayout.findViewByPosition(0), mList.getPaddingTop(), dy, mPlaylist != null);
    }

    private void openAbout() {
        ChannelHeader.Info info = mInfo;
        if (info == null || info.aboutToken == null) return;
        ChannelHeader.fetchAbout(info.aboutToken, about -> {
            if (isDestroyed()) return;
            if (about != null) {
                ChannelAboutSheet.show(this, info.title, about);
            } else {
                MobileSnackbar.show(this, R.string.mobile_page_load_error);
            }
        });
    }

    private void bindChannel(View view) {
        ChannelHeader.Info info = mInfo;
        ((TextView) view.findViewById(R.id.mobile_channel_title)).setText(info != null ? info.title : null);
        ((TextView) view.findViewById(R.id.mobile_channel_handle)).setText(info != null ? info.handle : null);
        ((TextView) view.findViewById(R.id.mobile_channel_stats)).setText(info != null ? info.stats : null);
        ImageView banner = view.findViewById(R.id.mobile_channel_banner);
        ImageView avatar = view.findViewById(R.id.mobile_channel_avatar);
        if (info != null) {
            Glide.with(this).load(info.bannerUrl).centerCrop().into(banner);
            Glide.with(this).load(info.avatarUrl).circleCrop()
                    .placeholder(ChannelAvatars.placeholder(info.title)).into(avatar);
        }
        TextView live = view.findViewById(R.id.mobile_channel_live);
        live.setVisibility(info != null && info.liveBadge != null ? View.VISIBLE : View.GONE);
        if (info != null && info.liveBadge != null) {
            live.setText(info.liveBadge);
            live.setOnClickListener(v -> PlaybackPresenter.instance(this).openVideo(info.liveVideoId));
        }
        TextView about = view.findViewById(R.id.mobile_channel_about);
        about.setVisibility(info != null && info.aboutToken != null ? View.VISIBLE : View.GONE);
        about.setText(info != null && !TextUtils.isEmpty(info.description) ? info.description
                : getString(R.string.mobile_channel_about));
        about.setOnClickListener(v -> openAbout());
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = view.findViewById(TAB_IDS[i]);
            tab.setBackgroundResource(i == mTab ? R.drawable.bg_glass_pill : 0);
            int picked = i;
            tab.setOnClickListener(v -> pickTab(picked));
        }
        // The posts have a screen of their own.
        view.findViewById(R.id.mobile_channel_tab_posts).setOnClickListener(v ->
                MobileChannelPostsActivity.open(this, mChannelId, info != null ? info.title : null));
    }

    private void bindPlaylist(View view) {
        Glide.with(this).load(mPlaylist.cardImageUrl).centerCrop()
                .into((ImageView) view.findViewById(R.id.mobile_playlist_art));
        ((TextView) view.findViewById(R.id.mobile_playlist_title)).setText(mPlaylist.getTitle());
        TextView sort = view.findViewById(R.id.mobile_playlist_sort);
        sort.setText(getString(R.string.mobile_channel_sort, getString(PlaylistSort.label(mSort))));
        sort.setOnClickListener(v -> nextSort());
    }

    /** The list's first row: the channel's header, or the open playlist's. */
    private final class Header extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return mPlaylist != null ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(viewType == 1
                    ? R.layout.item_mobile_playlist_header : R.layout.item_mobile_channel_header,
                    parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (mPlaylist != null) {
                bindPlaylist(holder.itemView);
            } else {
                bindChannel(holder.itemView);
            }
        }
    }
}
