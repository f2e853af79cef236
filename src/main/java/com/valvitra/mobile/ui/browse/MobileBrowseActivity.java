/*
 * The home screen. A glass bottom navigation (GlassNavBar in its GlassView, laid out from NavTabs:
 * Home, the two chosen sections, Search and You) picks the page; each page loads its feed from the
 * service layer's ContentService (home, Shorts, subscriptions, search) and shows it as a grid or
 * list of VideoCardAdapter cards, or as HomeRowsAdapter rows when HomeLayout asks for rows. The
 * feed's head holds FeedStrip (the subscriptions' channel avatars) and ShortsSegment (All, Videos,
 * Shorts); FeedStrip also fills the topic chip track of Home, which ChipBar hides on scroll.
 * The loaded feed of the current page, its last MediaGroup (for the next page) and the picked
 * chip and filter live in fields of this activity and are reset on every page switch; a page's
 * load is dropped when another page is picked first. Tapping a card opens it through
 * PlaybackPresenter (a Short seeds the Shorts queue first). You lists the library from NavTabs
 * (sections and the Watch later and Liked playlists) over RgbGlow's lights, and its tab wears the
 * account's photo (AvatarIcon); an opened playlist shows its videos, where a long press starts
 * multi-select (ListSelection). Downloads lists DownloadRegistry's downloads, newest first: a finished
 * one plays from its file, and a long press offers to delete it (DownloadMenu). Shortcut targets parked by SplashActivity are
 * taken in onResume. It hosts the mini player (MobileMiniPlayerController), which takes the shared player when
 * the watch screen is left. Main thread only.
 */
package com.valvitra.mobile.ui.browse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.mediaserviceinterfaces.ContentService;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;
import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.BrowseView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.valvitra.mobile.downloads.DownloadItem;
import com.valvitra.mobile.downloads.DownloadMenu;
import com.valvitra.mobile.downloads.DownloadOptions;
import com.valvitra.mobile.downloads.DownloadRegistry;
import com.valvitra.mobile.joytube.JoytubeOnboarding;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.ui.common.AppIcon;
import com.valvitra.mobile.ui.common.AppShortcuts;
import com.valvitra.mobile.ui.common.AvatarIcon;
import com.valvitra.mobile.ui.common.ChannelAvatars;
import com.valvitra.mobile.ui.common.GlassChipTrack;
import com.valvitra.mobile.ui.common.GlassNavBar;
import com.valvitra.mobile.ui.common.GlassSource;
import com.valvitra.mobile.ui.common.GlassView;
import com.valvitra.mobile.ui.common.HomeBar;
import com.valvitra.mobile.ui.common.LaunchSplash;
import com.valvitra.mobile.ui.common.ListSelection;
import com.valvitra.mobile.ui.common.LiveRingView;
import com.valvitra.mobile.ui.common.MissingTitles;
import com.valvitra.mobile.ui.common.MobileActivity;
import com.valvitra.mobile.ui.common.MobileGrid;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.NavHider;
import com.valvitra.mobile.ui.common.NavLens;
import com.valvitra.mobile.ui.common.PopInItemAnimator;
import com.valvitra.mobile.ui.common.RefreshFeedback;
import com.valvitra.mobile.ui.common.ShortsFeedTail;
import com.valvitra.mobile.ui.common.ShortsFilter;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.playback.MiniPip;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;
import com.valvitra.mobile.ui.playback.MobileMiniPlayerController;
import com.valvitra.mobile.ui.search.SearchPage;
import com.valvitra.mobile.ui.signin.WebSignInState;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MobileBrowseActivity extends MobileActivity implements BrowseView, MiniPlayerBridge.MiniHost {
    private static final String TAG = "MobileBrowseActivity";
    /** Nav item ids: sections are SECTION + section id (Home is section 0). */
    static final int SECTION = 1000000;
    static final int HOME = SECTION;
    static final int SEARCH = 2000000;
    static final int YOU = 2000001;
    /** Section ids the slots may hold (NavTabs.CHOICES). */
    static final int SHORTS = 15;
    static final int SUBSCRIPTIONS = 4;
    static final int DOWNLOADS = 200;
    static final int HISTORY = 3;
    static final int TRENDING = 14;

    /** How close to the end of the feed the next page is asked for. */
    private static final int PAGE_AHEAD = 4;

    private BottomNavigationView mNav;
    private GlassNavBar mNavBar;
    private NavHider mNavHider;
    private RecyclerView mGrid;
    private GridLayoutManager mGridLayout;
    private SwipeRefreshLayout mRefresh;
    private TextView mMessage;
    private BrowseTopBar mTopBar;
    private HomePreview mPreview;
    private VideoCardAdapter mCards;
    private HomeRowsAdapter mRows;
    private ConcatAdapter mCardsFeed;
    private ConcatAdapter mRowsFeed;
    private ChipBar mChipBar;
    private FeedStrip mStrip;
    private ShortsSegment mSegment;
    private SearchPage mSearch;
    private MobileMiniPlayerController mMiniPlayer;

    private int mPage = HOME;
    private final List<Video> mFeed = new ArrayList<>();
    private MediaGroup mLastGroup;
    private boolean mLoading;
    /** Generation of the current page; a load that finishes under another one is dropped. */
    private int mGeneration;
    /** The picked topic chip or avatar (a channel id), or null for All. */
    private String mChip;
    private int mFilter = ShortsSegment.ALL;
    /** The subscribed channels of the avatar strip. */
    private List<Video> mChannels = new ArrayList<>();
    /** The playlist opened from You, or null. */
    private Video mPlaylist;
    /** You's section entries and the section id each opens. */
    private final Map<Video, Integer> mLibrarySections = new LinkedHashMap<>();
    /** The Downloads page's cards and the download each stands for. */
    private final Map<Video, DownloadItem> mDownloads = new LinkedHashMap<>();
    private ListSelection<Video> mSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_browse);
        ViewManager.instance(this).register(BrowseView.class, MobileBrowseActivity.class, null);
        BrowsePresenter.instance(this).setView(this);
        registerBackHandler(this::back);

        mTopBar = new BrowseTopBar(this, this::back);
        mMessage = findViewById(R.id.mobile_browse_message);

        View bell = findViewById(R.id.mobile_browse_bell);
        bell.setVisibility(HomeBar.bellShown(this) ? View.VISIBLE : View.GONE);
        bell.setOnClickListener(v -> openNotifications());
        View searchTop = findViewById(R.id.mobile_browse_search_top);
        searchTop.setVisibility(NavTabs.searchOnTop(this) ? View.VISIBLE : View.GONE);
        searchTop.setOnClickListener(v -> showPage(SEARCH));

        mSearch = new SearchPage(this, findViewById(R.id.mobile_search_bar),
                (EditText) findViewById(R.id.mobile_search_field),
                findViewById(R.id.mobile_search_filters_button), this::search);

        GlassChipTrack track = findViewById(R.id.mobile_browse_chip_track);
        GlassSource source = findViewById(R.id.mobile_blur_target);
        track.setGlassSource(source);
        mChipBar = new ChipBar(track, findViewById(R.id.mobile_browse_chips_arrow));
        mStrip = new FeedStrip(this::pickStrip, source);
        mStrip.setTrack(track);
        mStrip.setOnAllLongPressed(() -> SubsChannelsSheet.show(this, mChannels));
        mStrip.setOnAvatarLongPressed(item -> openChannelOf((Video) item.data));
        mSegment = new ShortsSegment(this::pickFilter);

        setUpFeed();
        setUpNav();

        AppIcon.syncTask(this);
        LaunchSplash.play(this);
        JoytubeOnboarding.maybeShow(this);

        int landing = NavTabs.landingSectionId(this);
        mPage = landing == NavTabs.NONE ? YOU : SECTION + landing;
        mNavBar.select(mPage);
        showPage(mPage);
        mPreview = HomePreview.attach(mGrid,
                () -> mPage == HOME ? HomePreview.mode(this) : HomePreview.feedMode(this),
                () -> getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                        && mGrid.getAdapter() == mCardsFeed);
        mMiniPlayer = new MobileMiniPlayerController(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in the app: players left behind by an audio exit close, a floating one comes forward.
        MiniPip.expandFloating(this);
        openShortcut(AppShortcuts.take());
        mPreview.schedule();
        // Christmas hangs its snow and garland here, and takes them down once turned off.
        JoytubeXmas.decorate(this, () -> false);
        showAccount();
        MiniPlayerBridge.registerMiniHost(this);
        mMiniPlayer.sync(false);
    }

    @Override
    protected void onPause() {
        mPreview.stop();
        mMiniPlayer.onHostPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMiniPlayer.onHostStop();
    }

    @Override
    protected void onDestroy() {
        // Answers still on their way are dropped.
        mGeneration++;
        BrowsePresenter.instance(this).setView(null);
        mPreview.release();
        MiniPlayerBridge.unregisterMiniHost(this);
        super.onDestroy();
    }

    @Override
    public boolean prepareMiniPlayerForHandoff(Runnable onReady) {
        return mMiniPlayer.prepareForHandoff(onReady);
    }

    @Override
    public void syncMiniCard() {
        mMiniPlayer.sync(false);
    }

    @Override
    public Class<?> getMiniHostViewClass() {
        return MobileBrowseActivity.class;
    }

    /** The card sits above the glass navigation. */
    @Override
    public int getMiniCardBottomOffsetPx() {
        View glass = findViewById(R.id.mobile_nav_glass);
        return glass.getHeight() + ((ViewGroup.MarginLayoutParams) glass.getLayoutParams()).bottomMargin;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A drag across the nav bar belongs to the bar.
        if (mNavBar != null && mNavBar.onTouch(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }

    private void setUpFeed() {
        mGrid = findViewById(R.id.mobile_browse_grid);
        mRefresh = findViewById(R.id.mobile_browse_refresh);
        mCards = new VideoCardAdapter(this::open, this::longPress);
        mRows = new HomeRowsAdapter(this::open, this::openChannelOf);
        mCardsFeed = new ConcatAdapter(mStrip, mSegment, mCards);
        mRowsFeed = new ConcatAdapter(mStrip, mSegment, mRows);
        // Two spans per column: a Short takes one, any other card a whole column.
        mGridLayout = new GridLayoutManager(this, 2 * MobileGrid.computeSpanCount(this));
        mGridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int card = position - mStrip.getItemCount() - mSegment.getItemCount();
                if (mGrid.getAdapter() != mCardsFeed || card < 0) return mGridLayout.getSpanCount();
                return mCards.isShort(card) ? 1 : 2;
            }
        });
        mGrid.setItemAnimator(new PopInItemAnimator());
        mSelection = new ListSelection<>((FrameLayout) findViewById(R.id.mobile_browse_root),
                findViewById(R.id.mobile_blur_target), mGrid, new ListSelection.Items<Video>() {
            @Override
            public Video at(RecyclerView.ViewHolder holder) {
                return mPlaylist != null && holder instanceof VideoCardAdapter.VideoViewHolder
                        ? ((VideoCardAdapter.VideoViewHolder) holder).video() : null;
            }

            @Override
            public List<Video> all() {
                return mPlaylist != null ? new ArrayList<>(mCards.getVideos()) : new ArrayList<>();
            }
        }).action(R.string.home_play_selected, R.drawable.ic_player_play, true, this::playAll)
                .hiding(findViewById(R.id.mobile_nav_glass));
        // The feed starts under the top bar, chips and filter, whatever rows they show.
        findViewById(R.id.mobile_browse_top).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int top = b - t;
            if (mGrid.getPaddingTop() == top) return;
            mGrid.setPadding(mGrid.getPaddingLeft(), top, mGrid.getPaddingRight(), mGrid.getPaddingBottom());
            // A feed still at its head stays there, under the bar's new edge.
            RecyclerView.LayoutManager lm = mGrid.getLayoutManager();
            if (lm instanceof LinearLayoutManager && ((LinearLayoutManager) lm).findFirstVisibleItemPosition() <= 0) {
                mGrid.scrollToPosition(0);
            }
            int distance = Math.round(64 * getResources().getDisplayMetrics().density);
            mRefresh.setProgressViewOffset(false, top, top + distance);
        });
        mGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                mChipBar.onScrolled(dy, false);
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (lm instanceof LinearLayoutManager && dy > 0
                        && ((LinearLayoutManager) lm).findLastVisibleItemPosition()
                        >= recyclerView.getAdapter().getItemCount() - PAGE_AHEAD) {
                    loadMore();
                }
            }
        });
        mRefresh.setOnRefreshListener(() -> {
            RefreshFeedback.play(mGrid);
            load();
        });
    }

    private void setUpNav() {
        mNav = findViewById(R.id.mobile_nav);
        GlassView glass = findViewById(R.id.mobile_nav_glass);
        glass.setSource(findViewById(R.id.mobile_blur_target));
        buildNav();
        mNavBar = new GlassNavBar(this, glass, mNav, new NavLens(), new GlassNavBar.Listener() {
            @Override
            public void onChosen(int itemId) {
                showPage(itemId);
            }

            @Override
            public void onReselected(int itemId) {
                // Reselecting a page scrolls it to the top, or reloads it when already there.
                if (mGrid.canScrollVertically(-1)) mGrid.smoothScrollToPosition(0);
                else if (itemId != SEARCH) load();
            }
        });
        if (!NavHider.isFixed(this, false)) {
            mNavHider = new NavHider(glass);
            mGrid.addOnScrollListener(mNavHider);
        }
        // The top bar slides away on scroll too, unless it is pinned.
        if (!NavTabs.topBarAlwaysShown(this)) {
            mGrid.addOnScrollListener(new NavHider(findViewById(R.id.mobile_browse_top), true));
        }
    }

    /**
     * The nav items from NavTabs: Home, the two chosen sections that are switched on, Search at its
     * position unless it sits on top, and You last.
     */
    private void buildNav() {
        Menu menu = mNav.getMenu();
        menu.clear();
        List<int[]> sections = new ArrayList<>();
        if (NavTabs.showHome(this)) sections.add(new int[] {HOME, R.string.home_tab_home, R.drawable.ic_nav_home});
        for (int slot : new int[] {NavTabs.FIRST, NavTabs.SECOND}) {
            int id = NavTabs.get(this, slot);
            if (id == NavTabs.NONE || id == SHORTS && !NavTabs.shortsNav(this)
                    || !BrowsePresenter.instance(this).isSectionEnabled(id)) continue;
            sections.add(new int[] {SECTION + id, sectionTitle(id), sectionIcon(id)});
        }
        if (!NavTabs.searchOnTop(this)) {
            int at = Math.max(0, Math.min(sections.size(), NavTabs.searchPosition(this)));
            sections.add(at, new int[] {SEARCH, R.string.title_search, R.drawable.ic_mobile_search});
        }
        sections.add(new int[] {YOU, R.string.mobile_nav_you, R.drawable.ic_nav_you});
        for (int i = 0; i < sections.size(); i++) {
            int[] s = sections.get(i);
            menu.add(Menu.NONE, s[0], i, s[1]).setIcon(s[2]);
        }
    }

    /**
     * You wears the signed-in account's photo (AvatarIcon, ringed in the tab's checked colour while
     * You is picked), its plain icon when signed out.
     */
    private void showAccount() {
        String photo = WebSignInState.isSignedIn(this) ? WebSignInState.accountPhoto(this) : null;
        if (photo == null) {
            mNav.getMenu().findItem(YOU).setIcon(R.drawable.ic_nav_you);
            return;
        }
        Glide.with(this).asBitmap().load(photo).circleCrop().into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                MenuItem you = mNav.getMenu().findItem(YOU);
                if (you != null) you.setIcon(new AvatarIcon(getResources(), bitmap));
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /** The sections' set or order changed (BrowsePresenter): the nav is built again. */
    @Override
    public void updateSections() {
        buildNav();
        mNavBar.syncLabels();
        if (mNav.getMenu().findItem(mPage) != null) {
            mNavBar.select(mPage);
        }
    }

    private static int sectionTitle(int id) {
        switch (id) {
            case SHORTS: return R.string.header_shorts;
            case SUBSCRIPTIONS: return R.string.header_subscriptions;
            case DOWNLOADS: return R.string.home_tab_downloads;
            case HISTORY: return R.string.home_tab_history;
            default: return R.string.home_tab_trending;
        }
    }

    private static int sectionIcon(int id) {
        switch (id) {
            case SHORTS: return R.drawable.ic_nav_shorts;
            case SUBSCRIPTIONS: return R.drawable.ic_nav_subscriptions;
            case DOWNLOADS: return R.drawable.home_ic_downloads;
            case HISTORY: return R.drawable.home_ic_history;
            default: return R.drawable.home_ic_trending;
        }
    }

    /**
     * Switches to a page: the top bar, chips, filter and search bar for it, then its first load.
     */
    void showPage(int page) {
        // Whatever the last page still loads is dropped.
        mGeneration++;
        mLoading = false;
        mLastGroup = null;
        mRefresh.setRefreshing(false);
        mPage = page;
        mPlaylist = null;
        mSelection.stop();
        // You's glow shows through the top bar, up into the status bar's band.
        findViewById(R.id.mobile_browse_glow).setVisibility(page == YOU ? View.VISIBLE : View.GONE);
        findViewById(R.id.mobile_browse_top).getBackground().mutate().setAlpha(page == YOU ? 0 : 255);
        if (mNav.getSelectedItemId() != page && mNav.getMenu().findItem(page) != null) {
            mNavBar.select(page);
        }
        mChip = null;
        mFilter = ShortsSegment.ALL;
        boolean search = page == SEARCH;
        int landing = NavTabs.landingSectionId(this);
        boolean sub = page != HOME && page != (landing == NavTabs.NONE ? YOU : SECTION + landing);
        mTopBar.show(sub, sub ? pageTitle(page) : null);
        if (search) mSearch.open();
        else mSearch.close();
        boolean lists = page == HOME || page == SECTION + SUBSCRIPTIONS || search;
        mSegment.show(lists, true, false);
        mChipBar.setActive(false);
        mStrip.show(FeedStrip.MODE_NONE, null, 0);
        layoutFeed();
        mFeed.clear();
        show();
        if (search && mSearch.query() == null) {
            setMessage(getString(R.string.home_search_prompt));
            return;
        }
        load();
    }

    private CharSequence pageTitle(int page) {
        if (page == SEARCH) return getString(R.string.title_search);
        if (page == YOU) return getString(R.string.mobile_nav_you);
        return getString(sectionTitle(page - SECTION));
    }

    /** Grid, list or rows for the current page, from HomeLayout. */
    private void layoutFeed() {
        boolean rows = mPage == HOME && HomeLayout.isRows(this);
        mCards.setListRows(HomeLayout.isVideoList(this, pageId(mPage)));
        if (rows && mGrid.getAdapter() != mRowsFeed) {
            mGrid.setLayoutManager(new LinearLayoutManager(this));
            mGrid.setAdapter(mRowsFeed);
        } else if (!rows && mGrid.getAdapter() != mCardsFeed) {
            mGrid.setLayoutManager(mGridLayout);
            mGrid.setAdapter(mCardsFeed);
        }
    }

    private static String pageId(int page) {
        if (page == SEARCH) return HomeLayout.PAGE_SEARCH;
        if (page == SECTION + SUBSCRIPTIONS) return HomeLayout.PAGE_SUBSCRIPTIONS;
        if (page == YOU) return HomeLayout.PAGE_LIBRARY;
        return HomeLayout.PAGE_HOME;
    }

    /** The first page of the current page's feed, or null when the service offers none. */
    private Observable<MediaGroup> firstPage() {
        ContentService service = YouTubeServiceManager.instance().getContentService();
        switch (mPage) {
            case HOME: return service.getHomeObserve();
            case SECTION + SHORTS: return service.getShortsObserve();
            case SECTION + SUBSCRIPTIONS: return RxHelper.fromCallable(service::getSubscriptions);
            case SEARCH: return service.getSearchObserve(mSearch.query(), mSearch.options());
            case YOU:
                Video playlist = mPlaylist;
                return playlist != null ? RxHelper.fromCallable(() -> service.getGroup(playlist.toMediaItem())) : null;
            default: return null;
        }
    }

    /** (Re)loads the current page from its first page. */
    void load() {
        // A load in flight is left to finish (cutting it short interrupts its network thread);
        // its answer is dropped by the generation check.
        int generation = ++mGeneration;
        Observable<MediaGroup> first = firstPage();
        if (first == null) {
            mRefresh.setRefreshing(false);
            mFeed.clear();
            if (mPage == YOU) mFeed.addAll(library());
            if (mPage == SECTION + DOWNLOADS) mFeed.addAll(downloads());
            show();
            return;
        }
        mLoading = true;
        mRefresh.setRefreshing(true);
        RxHelper.execute(first,
                group -> runOnUiThread(() -> {
                    if (generation != mGeneration) return;
                    mFeed.clear();
                    append(group);
                    mGrid.scrollToPosition(0);
                    if (mPage == SECTION + SUBSCRIPTIONS) loadChannels(generation);
                }),
                error -> runOnUiThread(() -> {
                    if (generation != mGeneration) return;
                    Log.w(TAG, "Page load failed: " + error);
                    mLoading = false;
                    mRefresh.setRefreshing(false);
                    mFeed.clear();
                    show();
                    setMessage(getString(mPage == SECTION + SUBSCRIPTIONS
                            ? R.string.home_sign_in_needed : R.string.home_load_failed));
                }),
                () -> runOnUiThread(() -> {
                    if (generation != mGeneration) return;
                    mLoading = false;
                    mRefresh.setRefreshing(false);
                    show();
                }));
    }

    /** The next page of the current feed, when there is one and no load is running. */
    private void loadMore() {
        if (mLoading || mLastGroup == null || mLastGroup.getNextPageKey() == null) return;
        int generation = mGeneration;
        mLoading = true;
        ContentService service = YouTubeServiceManager.instance().getContentService();
        RxHelper.execute(service.continueGroupObserve(mLastGroup),
                group -> runOnUiThread(() -> {
                    if (generation == mGeneration) append(group);
                }),
                error -> runOnUiThread(() -> {
                    if (generation == mGeneration) mLoading = false;
                }),
                () -> runOnUiThread(() -> {
                    if (generation == mGeneration) mLoading = false;
                }));
    }

    private void append(MediaGroup group) {
        mLastGroup = group;
        List<Video> videos = VideoGroup.from(group).getVideos();
        for (Video video : videos) {
            // A channel streaming now gets the live ring on its avatar.
            if (video.isLive && video.channelId != null) LiveRingView.markLive(video.channelId);
            if (TextUtils.isEmpty(video.getTitle())) {
                MissingTitles.fill(video, () -> mGrid.getAdapter().notifyDataSetChanged());
            }
        }
        mFeed.addAll(videos);
        buildChips();
        show();
    }

    /** Shows the feed after the picked chip and filter. */
    private void show() {
        List<Video> shown = new ArrayList<>();
        for (Video video : mFeed) {
            if (mChip != null && !mChip.equals(video.channelId)) continue;
            boolean isShort = ShortsFilter.isShort(video);
            if (mFilter == ShortsSegment.VIDEOS && isShort || mFilter == ShortsSegment.SHORTS && !isShort) continue;
            shown.add(video);
        }
        if (mGrid.getAdapter() == mRowsFeed) mRows.submit(HomeLayout.isShortsShelf(this) ? shelved(shown) : shown);
        else mCards.submitList(shown);
        setMessage(shown.isEmpty() && !mLoading ? getString(mPage == SEARCH && mSearch.query() != null
                ? R.string.home_no_results : R.string.home_empty) : null);
    }

    /**
     * The rows' feed with its Shorts gathered on one shelf card, where the first of them stood
     * (HomeRowsAdapter gives a shelf a row of its own).
     */
    private static List<Video> shelved(List<Video> videos) {
        List<Video> feed = new ArrayList<>();
        Video shelf = null;
        for (Video video : videos) {
            if (!ShortsFilter.isShort(video)) {
                feed.add(video);
                continue;
            }
            if (shelf == null) {
                shelf = new Video();
                shelf.shortsShelf = new ArrayList<>();
                feed.add(shelf);
            }
            shelf.shortsShelf.add(video);
        }
        return feed;
    }

    private void setMessage(CharSequence message) {
        mMessage.setText(message);
        mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    /** A pick in the All/Videos/Shorts filter (ShortsSegment). */
    void pickFilter(int filter) {
        mFilter = filter;
        show();
    }

    /**
     * Topic chips of Home: All, then the channels of the loaded feed in feed order, pushed through
     * FeedStrip into the chip track. Rebuilt when a page arrives, keeping the picked chip.
     */
    private void buildChips() {
        if (mPage != HOME || !HomeBar.chipsShown(this)) return;
        mChipBar.setActive(true);
        Map<String, Video> channels = new LinkedHashMap<>();
        for (Video video : mFeed) {
            if (video.channelId != null && video.getAuthor() != null && !channels.containsKey(video.channelId)) {
                Video channel = new Video();
                channel.channelId = video.channelId;
                channel.title = video.getAuthor();
                channels.put(video.channelId, channel);
            }
        }
        mStrip.show(FeedStrip.MODE_CHIPS, items(channels.values()), stripId(mChip));
    }

    /** The subscribed channels as the avatar strip of Subscriptions. */
    private void loadChannels(int generation) {
        ContentService service = YouTubeServiceManager.instance().getContentService();
        RxHelper.execute(service.getSubscribedChannelsByNameObserve(),
                group -> runOnUiThread(() -> {
                    if (generation != mGeneration) return;
                    mChannels = VideoGroup.from(group).getVideos();
                    for (Video channel : mChannels) {
                        if (channel.cardImageUrl != null) {
                            ChannelAvatars.put(this, channel.channelId, channel.getTitle(), channel.cardImageUrl);
                        }
                    }
                    mStrip.show(FeedStrip.MODE_AVATARS, items(mChannels), stripId(mChip));
                }),
                error -> { });
    }

    /** All (id 0, no data) and one item per channel, keyed by its channel id. */
    private List<FeedStrip.Item> items(Iterable<Video> channels) {
        List<FeedStrip.Item> items = new ArrayList<>();
        items.add(new FeedStrip.Item(0, getString(R.string.home_chip_all), null, null));
        for (Video channel : channels) {
            items.add(new FeedStrip.Item(stripId(channel.channelId), channel.getTitle(), channel.cardImageUrl, channel));
        }
        return items;
    }

    private static long stripId(String channelId) {
        return channelId == null ? 0 : channelId.hashCode() & 0xffffffffL | 1L << 32;
    }

    /** A pick in the chip track or the avatar strip: that channel's videos, or all for All. */
    void pickStrip(FeedStrip.Item item) {
        mChip = item.data == null ? null : ((Video) item.data).channelId;
        mStrip.select(item.id);
        show();
        mGrid.scrollToPosition(0);
    }

    private void search(String query, int options) {
        if (mPage != SEARCH) showPage(SEARCH);
        mFeed.clear();
        load();
    }

    /**
     * You's entries in NavTabs' library order: Subscriptions and Downloads open their pages, Watch
     * later and Liked videos their playlists; entries switched off are left out.
     */
    private List<Video> library() {
        mLibrarySections.clear();
        List<Video> entries = new ArrayList<>();
        for (String ref : NavTabs.libraryOrder(this)) {
            if (!NavTabs.showLibraryPlaylist(this, ref)) continue;
            Video entry = new Video();
            if (ref.equals("WL") || ref.equals("LL")) {
                entry.playlistId = ref;
                entry.title = getString(ref.equals("WL") ? R.string.home_library_watch_later : R.string.home_library_liked);
            } else if (ref.equals(String.valueOf(SUBSCRIPTIONS)) || ref.equals(String.valueOf(DOWNLOADS))) {
                entry.title = getString(sectionTitle(Integer.parseInt(ref)));
                mLibrarySections.put(entry, Integer.parseInt(ref));
            } else {
                continue;
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * The registry's downloads, newest first, as cards: title, channel and the download's size, or its
     * progress while it runs; a finished one plays from its file.
     */
    private List<Video> downloads() {
        mDownloads.clear();
        List<Video> cards = new ArrayList<>();
        for (DownloadItem item : DownloadRegistry.instance(this).itemsNewestFirst()) {
            Video card = Video.from(item.videoId);
            card.title = item.title;
            card.author = item.author;
            card.cardImageUrl = item.thumbPath != null ? item.thumbPath : item.thumbUrl;
            String state = item.isFailed() ? getString(R.string.meetune_download_failed) : item.isDone()
                    ? DownloadOptions.formatBytes(item.totalBytes)
                    : getString(R.string.meetune_downloading, Math.max(0, item.progressPercent()));
            card.secondTitle = item.author != null ? item.author + " • " + state : state;
            card.localUri = item.isDone() ? item.outputUri : null;
            mDownloads.put(card, item);
            cards.add(card);
        }
        return cards;
    }

    /** A download's menu, as a song's: Delete download removes it with its file and parts. */
    private void downloadMenu(DownloadItem item) {
        new MaterialAlertDialogBuilder(this, R.style.MobileAlertDialog)
                .setTitle(item.title)
                .setItems(new CharSequence[] {getString(R.string.mobile_download_delete)}, (dialog, which) -> {
                    DownloadMenu.delete(this, item);
                    MobileSnackbar.show(this, R.string.meetune_download_deleted);
                    load();
                })
                .show();
    }

    /** Opens a playlist of You as a page of its own. */
    private void openPlaylist(Video playlist) {
        mPlaylist = playlist;
        mTopBar.show(true, playlist.getTitle());
        mFeed.clear();
        show();
        load();
    }

    /** Plays the picked videos of a playlist in their order. */
    private void playAll(List<Video> picked) {
        if (picked.isEmpty()) return;
        Playlist queue = Playlist.instance();
        queue.clear();
        queue.addAll(picked);
        PlaybackPresenter.instance(this).openVideo(picked.get(0));
    }

    /** A long press: multi-select on a playlist, a download's menu on Downloads, else the card's channel. */
    private void longPress(Video video) {
        DownloadItem download = mPage == SECTION + DOWNLOADS ? mDownloads.get(video) : null;
        if (download != null) {
            downloadMenu(download);
            return;
        }
        if (mPlaylist != null && video.hasVideo()) {
            if (!mSelection.toggle(video)) mSelection.start(java.util.Collections.singletonList(video));
            return;
        }
        openChannelOf(video);
    }

    /** A card tap: a Short seeds the Shorts queue from the feed, a channel opens, a video plays. */
    private void open(Video video) {
        if (mSelection.toggle(video)) return;
        if (mPage == YOU && mPlaylist == null) {
            Integer section = mLibrarySections.get(video);
            if (section != null) showPage(SECTION + section);
            else if (video.playlistId != null) openPlaylist(video);
            return;
        }
        if (video.hasNestedItems()) {
            MediaServiceManager.chooseChannelPresenter(this, video);
            return;
        }
        if (ShortsFilter.isShort(video)) {
            List<Video> shorts = new ArrayList<>();
            for (Video v : mFeed) {
                if (ShortsFilter.isShort(v) && v.hasVideo()) shorts.add(v);
            }
            ShortsFilter.queueAround(shorts, video);
            ShortsFeedTail.arm();
            ShortsFeedTail.extend();
        }
        mPreview.continueInto(video);
        PlaybackPresenter.instance(this).openVideo(video);
    }

    private void openChannelOf(Video video) {
        if (video.channelId != null) MediaServiceManager.chooseChannelPresenter(this, video);
    }

    private void openNotifications() {
        try {
            startActivity(new Intent().setClassName(this,
                    "com.valvitra.mobile.ui.notifications.MobileNotificationsActivity"));
        } catch (ActivityNotFoundException e) {
            // The notifications screen is not installed in this build.
        }
    }

    /** Acts on a shortcut target parked by SplashActivity (AppShortcuts). */
    private void openShortcut(String target) {
        if (target == null) return;
        switch (target) {
            case AppShortcuts.SEARCH:
            case AppShortcuts.VOICE:
                showPage(SEARCH);
                break;
            case AppShortcuts.SHORTS:
                showPage(SECTION + SHORTS);
                break;
            case AppShortcuts.SUBSCRIPTIONS:
                showPage(SECTION + SUBSCRIPTIONS);
                break;
            case AppShortcuts.HOME:
                showPage(HOME);
                break;
            case AppShortcuts.MEETUNE:
                MeeTune.openFromShortcut(this);
                break;
            case AppShortcuts.MEETUNE_RESUME:
                MeeTune.openFromShortcut(this);
                MeeTune.resume(this);
                break;
            default:
                break;
        }
    }

    /** Back: a sub-page returns to the landing page, the landing page leaves the app. */
    private void back() {
        if (mSelection.isActive()) {
            mSelection.stop();
            return;
        }
        if (mPlaylist != null) {
            showPage(YOU);
            return;
        }
        int landing = NavTabs.landingSectionId(this);
        int home = landing == NavTabs.NONE ? YOU : SECTION + landing;
        if (mPage != home) showPage(home);
        else finish();
    }
}
