/*
 * Shows the signed-in account's notification inbox, or a locally stored history of watched
 * uploads, as one list with date headers. In inbox mode, load posts an inbox request, or a
 * continuation token, to WebSession on a single background thread. walk and item turn the JSON
 * response into Item rows. withUploads merges the stored uploads in by time, and the Adapter
 * filters rows by the picked chip and inserts headers. A generation counter is raised on each load
 * and on destroy, so only the newest request's result reaches the UI. In history mode, and in
 * inbox mode while signed out, rows come only from NotifyHistory, swiped rows are deleted, and a
 * Clear button empties the whole history.
 */
package com.valvitra.mobile.ui.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.utils.LoadFailure;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.web.WebSession;
import com.dortevo.youtubeapi.web.WebSessionException;
import com.valvitra.mobile.notify.NotifyHistory;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.channel.MobileChannelPostsActivity;
import com.valvitra.mobile.ui.common.Glass;
import com.valvitra.mobile.ui.common.GlassDrawable;
import com.valvitra.mobile.ui.common.GlassSource;
import com.valvitra.mobile.ui.common.GlassView;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileActivity;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.RefreshFeedback;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;
import com.valvitra.mobile.ui.playback.MobileMiniPlayerController;
import com.valvitra.mobile.ui.signin.MobileWebSignInActivity;
import com.valvitra.mobile.ui.signin.WebSignInSheet;
import com.valvitra.mobile.ui.signin.WebSignInState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mobile Notifications — the notification inbox: Comments / Mentions chips, grouped rows, fetched through {@link WebSession}. */
public class MobileNotificationsActivity extends MobileActivity implements MiniPlayerBridge.MiniHost {

    /**
     * Boolean intent extra set by historyIntent; onCreate reads it into mHistory, which picks
     * history mode over inbox mode.
     */
    private static final String EXTRA_HISTORY = "history";
    /**
     * Filter values double as chip indexes: CHIPS[i] labels the chip that sets mFilter to i.
     */
    private static final int ALL = 0;
    private static final int COMMENTS = 1;
    private static final int MENTIONS = 2;
    private static final int[] CHIPS = {
            R.string.mobile_notifications_all,
            R.string.mobile_notifications_comments,
            R.string.mobile_notifications_mentions};
    /**
     * Pulls the day count out of a relative time, so group can tell "3 days ago" (this week) from
     * "12 days ago" (older).
     */
    private static final Pattern DAYS = Pattern.compile("(\\d+)\\s*day");
    /**
     * Only the first number and unit in the text are read, and only the English singular stem is
     * needed, because "hours" also contains "hour".
     */
    private static final Pattern AGO = Pattern.compile("(\\d+)\\s*(second|minute|hour|day|week|month|year)");
    /**
     * Matches a /post/<id> path at the start of a navigation URL; group 1 is the post id.
     */
    private static final Pattern POST_URL = Pattern.compile("^/post/([\\w-]+)");
    /**
     * Group 1 is the channel id, "UC" plus 22 characters; group 2 is the post id after lb=. Both
     * the community and posts paths are accepted.
     */
    private static final Pattern COMMUNITY_URL = Pattern.compile("^/channel/(UC[\\w-]{22})/(?:community|posts)\\?lb=([\\w-]+)");
    private static final Pattern CHANNEL_ID = Pattern.compile("UC[\\w-]{22}");
    private static final int[] GROUPS = {
            R.string.mobile_notifications_today,
            R.string.mobile_notifications_week,
            R.string.mobile_notifications_older};
    /**
     * WebSession path that every inbox page request is posted to, both the first page and each
     * continuation.
     */
    private static final String ENDPOINT = "notification/get_notification_menu";

    private RecyclerView mList;
    private ProgressBar mProgress;
    private View mState;
    private SwipeRefreshLayout mSwipe;
    private LinearLayout mChips;
    /**
     * Index into CHIPS; Adapter.rebuild filters mItems by it without refetching anything.
     */
    private int mFilter = ALL;
    private MobileMiniPlayerController mMiniPlayer;
    /**
     * Every row loaded so far, in display order, before filtering and headers. Only the UI thread
     * changes it.
     */
    private final List<Item> mItems = new ArrayList<>();
    /**
     * Continuation token for the next inbox page. Null means there is no further page, and the
     * scroll listener will not page.
     */
    private String mNext;
    /**
     * True while a request is in flight. It stops the scroll listener from starting a second page
     * load and keeps rebuild from showing the empty message too early.
     */
    private boolean mLoading;
    /**
     * Bumped by every load and by onDestroy. A worker result is applied only if its captured value
     * still equals this, so a late reply from an older request is dropped.
     */
    private int mGeneration;
    /**
     * A single thread, so page requests run one at a time in the order they were submitted.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final Adapter mAdapter = new Adapter();
    /**
     * Set once in onCreate from EXTRA_HISTORY and never changed afterwards.
     */
    private boolean mHistory;
    /**
     * Watched uploads not yet merged into the list, newest first. loaded refills it on each reset,
     * and withUploads takes entries from its front.
     */
    private final List<Item> mUploads = new ArrayList<>();
    /**
     * Registered as a field initializer, so it exists before the activity starts, as the result
     * API requires. Any result from the sign-in screen, including a cancel, reloads from scratch.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> mWebSignIn =
            registerForActivityResult(
                    new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    result -> load(true));

    /** Opens the notification inbox. */
    public static void open(Context context) {
        context.startActivity(new Intent(context, MobileNotificationsActivity.class));
    }

    /** Intent that opens the watched-upload history. */
    public static Intent historyIntent(Context context) {
        // The extra switches onCreate into history mode: no chips and no account button,
        // swipe-to-delete rows, and a Clear button.
        return new Intent(context, MobileNotificationsActivity.class).putExtra(EXTRA_HISTORY, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_notifications);

        // Registers this screen with ViewManager, with MobileBrowseActivity as the second class
        // passed.
        ViewManager.instance(this).register(MobileNotificationsActivity.class,
                MobileNotificationsActivity.class, MobileBrowseActivity.class);
        // Back simply finishes. The back button in the bar routes through the dispatcher, so it
        // goes through this same handler.
        registerBackHandler(this::finish);
        findViewById(R.id.mobile_notif_back)
                .setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        mChips = findViewById(R.id.mobile_notif_chips);
        mList = findViewById(R.id.mobile_notif_list);
        mSwipe = findViewById(R.id.mobile_notif_swipe);
        mProgress = findViewById(R.id.mobile_notif_progress);
        mState = findViewById(R.id.mobile_page_load_state);

        // Replace the state panel's stock icon with a blurred glass backdrop.
        findViewById(R.id.mobile_page_load_state_icon).setVisibility(View.GONE);
        View stateBackdrop = getLayoutInflater()
                .inflate(R.layout.mobile_notif_state_icon, (ViewGroup) mState, false);
        ((ViewGroup) mState).addView(stateBackdrop, 0);
        Glass.blur((GlassView) stateBackdrop, findViewById(R.id.mobile_notif_source));
        LinearLayoutManager layout = new LinearLayoutManager(this);
        mList.setLayoutManager(layout);
        mList.setAdapter(mAdapter);
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recycler, int dx, int dy) {
                // Pages ahead of the end. With 20 rows, reaching visible position 16 (20 - 4)
                // starts the next page. mLoading and a null mNext keep this to one request at a
                // time and none after the last page.
                if (!mLoading && mNext != null
                        && layout.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 4) {
                    load(false);
                }
            }
        });
        // Pull-to-refresh always resets, so it refetches from the first page even while a page
        // load is running. The higher generation makes the older result be dropped.
        mSwipe.setOnRefreshListener(() -> {
            RefreshFeedback.play(mSwipe);
            load(true);
        });
        // The mode must be known before load(true) below, because load branches on mHistory.
        mHistory = getIntent().getBooleanExtra(EXTRA_HISTORY, false);
        if (mHistory) {
            setupHistory();
        } else {
            setupChips();
            findViewById(R.id.mobile_notif_history).setVisibility(View.GONE);
            findViewById(R.id.mobile_notif_account)
                    .setOnClickListener(v -> pickAccount());
            showAccount();
        }
        Glass.blur((GlassView) findViewById(R.id.mobile_notif_bar), findViewById(R.id.mobile_notif_source));
        underBars(findViewById(R.id.mobile_notif_bar), 3, 0);
        underBars(mList, 1, 1);
        underBars(findViewById(R.id.mobile_notif_chip_track), 2, 0);
        underBars(findViewById(R.id.mobile_notif_chips_scroll), 2, 0);
        underBars(findViewById(R.id.mobile_mini_player), 0, 2);
        // Sets where the refresh spinner stops, 160dp converted to pixels; at a density of 2.75
        // that is 440 px.
        mSwipe.setProgressViewEndTarget(false, Math.round(
                getResources().getDisplayMetrics().density * 160.0F));
        mMiniPlayer = new MobileMiniPlayerController(this);
        // First load happens only after mHistory, the chips and the adapter are all set up.
        load(true);
    }

    /**
     * Builds the All / Comments / Mentions chips in one of two styles. If Glass.chipStyle returns
     * 1, a GlassChipTrack gets the labels and calls pickFilter itself, and mChips stays empty, so
     * paintPills then has nothing to paint. Otherwise one TextView is inflated per chip into
     * mChips.
     */
    private void setupChips() {
        GlassSource source = findViewById(R.id.mobile_notif_source);
        com.valvitra.mobile.ui.common.GlassChipTrack tabs =
                findViewById(R.id.mobile_notif_chip_track);
        if (Glass.chipStyle(this) == Glass.CHIPS_SEGMENT) {
            List<String> labels = new ArrayList<>();
            for (int chip : CHIPS) labels.add(getString(chip));
            tabs.setGlassSource(source);
            tabs.setChips(labels);
            tabs.setOnPicked(this::pickFilter);
            tabs.setSelected(mFilter);
            tabs.setVisibility(View.VISIBLE);
            return;
        }
        // The loop index i becomes the filter value, so chip order must match ALL, COMMENTS and
        // MENTIONS.
        for (int i = 0; i < CHIPS.length; i++) {
            TextView chip = (TextView) getLayoutInflater()
                    .inflate(R.layout.mobile_search_chip, mChips, false);
            chip.setText(CHIPS[i]);
            GlassDrawable.applyPage(chip, source, 0);
            // Keep the page background so un-picking can restore it.
            chip.setTag(R.id.mobile_notif_chips, chip.getBackground());
            final int filter = i;
            chip.setOnClickListener(v -> pickFilter(filter));
            mChips.addView(chip);
        }
        findViewById(R.id.mobile_notif_chips_scroll).setVisibility(View.VISIBLE);
        // Paints the initial selection, mFilter = ALL, once every chip has its saved background
        // tag.
        paintPills();
    }

    /** Shows the signed-in account's photo, or the default avatar when signed out. */
    private void showAccount() {
        // Signed out passes a null photo, which makes loadAvatar show the default avatar.
        String photo = WebSignInState.isSignedIn(this)
                ? WebSignInState.accountPhoto(this) : null;
        WebSignInSheet.loadAvatar(this, findViewById(R.id.mobile_notif_account), photo);
    }

    /**
     * Signed out goes straight to the sign-in screen. Signed in opens the account sheet. Picking
     * an account refreshes the avatar and reloads the inbox for it; adding an account launches the
     * sign-in flow, whose result then reloads.
     */
    private void pickAccount() {
        if (!WebSignInState.isSignedIn(this)) {
            mWebSignIn.launch(new Intent(this, MobileWebSignInActivity.class));
            return;
        }
        WebSignInSheet.pickAccount(this, () -> {
            showAccount();
            load(true);
        }, () -> mWebSignIn.launch(WebSignInSheet.addAccountIntent(this)),
                R.string.mobile_notifications_account_note);
    }

    /** Watched-upload history: account control hidden, rows swipeable, Clear button. */
    private void setupHistory() {
        ((TextView) findViewById(R.id.mobile_notif_title))
                .setText(R.string.mobile_notifications_history);
        findViewById(R.id.mobile_notif_history).setVisibility(View.GONE);
        findViewById(R.id.mobile_notif_account).setVisibility(View.GONE);
        View clear = findViewById(R.id.mobile_notif_clear);
        clear.setVisibility(View.VISIBLE);
        clear.setOnClickListener(v -> {
            // An empty list has nothing to clear, so no dialog appears.
            if (mItems.isEmpty()) return;
            // Confirm before clearing the whole history.
            Haptics.watch(new com.google.android.material.dialog.MaterialAlertDialogBuilder(
                            this, R.style.MobileAlertDialog)
                    .setMessage(R.string.mobile_notifications_history_clear_confirm)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.mobile_notifications_history_clear, (dialog, which) -> {
                        // Clears the stored history, then rebuilds the list from it through load,
                        // which now shows the history-empty message.
                        NotifyHistory.clear(this);
                        load(true);
                    }).show());
        });
        // No chips: the list owns the space they gave up.
        float density = getResources().getDisplayMetrics().density;
        // Bar height 76dp and list top padding 56dp, in pixels; at a density of 3 that is 228 px
        // and 168 px.
        findViewById(R.id.mobile_notif_bar).getLayoutParams().height = Math.round(76 * density);
        mList.setPadding(mList.getPaddingLeft(), Math.round(56 * density),
                mList.getPaddingRight(), mList.getPaddingBottom());
        // Swiping a row removes that upload from history; header rows cannot be swiped.
        new androidx.recyclerview.widget.ItemTouchHelper(
                new androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(
                        0, androidx.recyclerview.widget.ItemTouchHelper.LEFT
                                | androidx.recyclerview.widget.ItemTouchHelper.RIGHT) {
                    // Only row view type 1, an Item, can be swiped. Returning 0 turns swiping off
                    // for anything else.
                    @Override
                    public int getSwipeDirs(RecyclerView recycler,
                                            RecyclerView.ViewHolder viewHolder) {
                        // viewType is 0 for the date header, 1 for an item row.
                        return viewHolder.getItemViewType() == 1
                                ? super.getSwipeDirs(recycler, viewHolder) : 0;
                    }

                    @Override
                    public boolean onMove(RecyclerView recycler,
                            RecyclerView.ViewHolder from,
                            RecyclerView.ViewHolder to) {
                        // Rows cannot be dragged; only swiping is enabled.
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        // row returns null for a position no longer in the list, such as
                        // NO_POSITION, so the instanceof check below also covers a stale holder.
                        Object row = mAdapter.row(viewHolder.getBindingAdapterPosition());
                        if (!(row instanceof Item)) return;
                        NotifyHistory.remove(MobileNotificationsActivity.this,
                                ((Item) row).videoId);
                        // Item has no equals override, so this removes that exact object. rebuild
                        // then drops its row from the adapter.
                        mItems.remove(row);
                        mAdapter.rebuild();
                        MobileSnackbar.show(MobileNotificationsActivity.this,
                                R.string.mobile_notifications_history_deleted);
                    }
                }).attachToRecyclerView(mList);
    }

    /**
     * Replaces the list with the stored history. mNext is set to null because history has no
     * paging; mLoading is cleared here because load set it before branching.
     */
    private void loadHistory() {
        mLoading = false;
        mNext = null;
        mSwipe.setRefreshing(false);
        mItems.clear();
        mItems.addAll(uploads());
        mAdapter.rebuild();
    }

    /** The watched-upload history as rows, headed "channel: title". */
    private List<Item> uploads() {
        List<Item> out = new ArrayList<>();
        // Each NotifyHistory entry becomes an Item whose at field holds its watch time. A non-zero
        // at makes rebuild group by time and makes the row hide its avatar.
        for (NotifyHistory.Entry e : NotifyHistory.all(this)) {
            Item item = new Item();
            // An empty channel name gives the title alone, with no "channel: " prefix.
            item.text = e.channel.isEmpty() ? e.title : e.channel + ": " + e.title;
            // A localized relative time, counted in whole minutes at the smallest. It is only
            // shown; grouping and sorting use at.
            item.time = DateUtils.getRelativeTimeSpanString(
                    e.at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            item.thumb = "https://i.ytimg.com/vi/" + e.videoId + "/mqdefault.jpg";
            item.videoId = e.videoId;
            item.at = e.at;
            out.add(item);
        }
        // Newest first.
        out.sort((x, y) -> Long.compare(y.at, x.at));
        return out;
    }

    /**
     * Merges watched uploads (newest first) into a page of inbox rows: each
     * upload goes ahead of the first inbox row whose relative time is not
     * newer than it. On the last page the remaining uploads are appended.
     */
    private List<Item> withUploads(List<Item> inbox, boolean last) {
        // Each inbox row's parsed time becomes the bound. Every pending upload at or after that
        // bound is emitted ahead of the row. Example: rows "2 hours ago" and "3 days ago", uploads
        // 1 hour, 1 day and 10 days old. The 1-hour upload goes before row one and the 1-day
        // upload before row two. The 10-day one waits in mUploads for a later page, or is appended
        // when last is true.
        long now = System.currentTimeMillis();
        List<Item> out = new ArrayList<>();
        long bound = now;
        for (Item item : inbox) {
            long ms = ago(item.time, now);
            // A time ago cannot parse (-1) keeps the previous row's bound, so that row is treated
            // as being as new as the row before it.
            if (ms >= 0) bound = ms;
            // This relies on mUploads being newest first, as uploads sorts it; once the front
            // entry is older than the bound, so is everything after it.
            while (!mUploads.isEmpty() && mUploads.get(0).at >= bound) {
                out.add(mUploads.remove(0));
            }
            out.add(item);
        }
        // Uploads older than every inbox row would never be placed otherwise, so the final page
        // takes all that remain.
        if (last) {
            out.addAll(mUploads);
            mUploads.clear();
        }
        return out;
    }

    /** Relative time -> epoch millis, English relative times only; -1 if unknown. */
    static long ago(String relative, long now) {
        // "just now" maps to now itself. Text with no number-and-unit match gives -1, as does
        // null.
        if (relative == null) return -1;
        String t = relative.toLowerCase(java.util.Locale.ROOT);
        if (t.contains("just now")) return now;
        Matcher m = AGO.matcher(t);
        if (!m.find()) return -1;
        // Only the first match is used. "1 hour 5 minutes ago" reads as 1 hour.
        long n = Long.parseLong(m.group(1));
        long unit;
        switch (m.group(2)) {
            case "second": unit = 1_000L; break;
            case "minute": unit = 60_000L; break;
            case "hour": unit = 3_600_000L; break;
            case "day": unit = 86_400_000L; break;
            case "week": unit = 604_800_000L; break;
            // Months count as 30 days and years, the default case, as 365 days. So "2 months ago"
            // is now - 5,184,000,000 ms.
            case "month": unit = 2_592_000_000L; break;
            default: unit = 31_536_000_000L;
        }
        // Example: "3 hours ago" with now = 10,000,000,000 gives 10,000,000,000 - 3 × 3,600,000 =
        // 9,989,200,000.
        return now - n * unit;
    }

    /**
     * Filtering only rebuilds rows from mItems already loaded; nothing is refetched. The scroll
     * jumps to the top because the old position is meaningless in the filtered list.
     */
    private void pickFilter(int filter) {
        mFilter = filter;
        paintPills();
        mAdapter.rebuild();
        mList.scrollToPosition(0);
    }

    /** Picked chip gets the picked pill; the others get their page background back. */
    private void paintPills() {
        // Non-empty only in the TextView chip style; the child index equals the filter value.
        for (int i = 0; i < mChips.getChildCount(); i++) {
            TextView chip = (TextView) mChips.getChildAt(i);
            boolean picked = i == mFilter;
            if (picked) {
                // A new pill is built each time. The corner radius is 18dp, e.g. 54 px at a
                // density of 3.
                GradientDrawable pill = new GradientDrawable();
                pill.setCornerRadius(getResources().getDisplayMetrics().density * 18.0F);
                pill.setColor(GlassDrawable.pickedPill(this));
                chip.setBackground(pill);
            } else {
                // Restores the page background saved as a tag in setupChips.
                chip.setBackground((android.graphics.drawable.Drawable) chip.getTag(R.id.mobile_notif_chips));
            }
            chip.setTextColor(picked ? GlassDrawable.pickedInk(this) : GlassDrawable.pageInk(this));
        }
    }

    /**
     * Loads the first page when reset is true, or the next page otherwise. It picks history, the
     * signed-out view or a network fetch, and dispatches the network work to mWorker.
     */
    private void load(final boolean reset) {
        // A next-page request while one is running, or after the last page, does nothing. A reset
        // always proceeds.
        if (!reset && (mLoading || mNext == null)) return;
        // Raised even for the history and signed-out paths, which never reach the worker, so any
        // network reply still pending from before is dropped.
        final int generation = ++mGeneration;
        mLoading = true;
        mState.setVisibility(View.GONE);
        if (mHistory) {
            loadHistory();
            return;
        }
        if (!WebSignInState.isSignedIn(this)) {
            // Signed out: show the watched-upload history if there is any,
            // otherwise offer sign-in.
            mLoading = false;
            mSwipe.setRefreshing(false);
            if (!NotifyHistory.all(this).isEmpty()) {
                mNext = null;
                mItems.clear();
                mItems.addAll(uploads());
                mAdapter.rebuild();
                return;
            }
            mItems.clear();
            mAdapter.rebuild();
            showMessage(R.string.mobile_notifications_signin, R.string.mobile_web_signin_google,
                    () -> mWebSignIn.launch(new Intent(this, MobileWebSignInActivity.class)));
            return;
        }
        // The center spinner appears only when there is nothing on screen and the swipe spinner is
        // not already showing.
        if (reset && mItems.isEmpty() && !mSwipe.isRefreshing()) {
            mProgress.setVisibility(View.VISIBLE);
        }
        // Read on the UI thread before the worker runs, so a later change to mNext cannot affect
        // this request.
        final String token = reset ? null : mNext;
        mWorker.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // The first page asks for the inbox by request type. Later pages send only the
                // continuation token.
                if (token == null) {
                    body.put("notificationsMenuRequestType",
                            "NOTIFICATIONS_MENU_REQUEST_TYPE_INBOX");
                } else {
                    body.put("ctoken", token);
                }
                JSONObject response = WebSession.post(ENDPOINT, body);
                List<Item> items = new ArrayList<>();
                String[] next = {null};
                walk(response, items, next);
                // The result is applied on the UI thread, and only if no newer load or onDestroy
                // has bumped mGeneration and the activity is still alive.
                runOnUiThread(() -> {
                    if (generation == mGeneration && !isDestroyed()) loaded(reset, items, next[0]);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation == mGeneration && !isDestroyed()) failed(reset, e);
                });
            }
        });
    }

    /**
     * Applies one fetched page. A reset replaces the rows and re-reads the stored uploads; a later
     * page appends.
     */
    private void loaded(boolean reset, List<Item> items, String next) {
        mLoading = false;
        mProgress.setVisibility(View.GONE);
        mSwipe.setRefreshing(false);
        // mUploads is refilled only on a reset, so uploads already placed on earlier pages are not
        // added twice.
        if (reset) {
            mItems.clear();
            // Re-read the watched uploads on every refresh.
            mUploads.clear();
            mUploads.addAll(uploads());
        }
        // An empty page ends paging.
        if (items.isEmpty()) next = null;
        // No further token means this is the last page, so withUploads appends whatever uploads
        // are still pending.
        mNext = next;
        mItems.addAll(withUploads(items, next == null));
        // rebuild shows the empty message only when the filtered rows are empty; mLoading was
        // already cleared above.
        mAdapter.rebuild();
    }

    /**
     * Handles a failed request. On a reset, or with no rows yet, it shows a sign-in or error
     * panel; otherwise it leaves the loaded rows in place.
     */
    private void failed(boolean reset, Exception e) {
        mLoading = false;
        mProgress.setVisibility(View.GONE);
        mSwipe.setRefreshing(false);
        // NOT_SIGNED_IN offers sign-in. Otherwise LoadFailure.classify returning 1 selects the
        // no-connection text over the generic error, and the action retries with a reset.
        if (reset || mItems.isEmpty()) {
            if (e instanceof WebSessionException
                    && ((WebSessionException) e).getKind() == WebSessionException.Kind.NOT_SIGNED_IN) {
                showMessage(R.string.mobile_notifications_signin, R.string.mobile_web_signin_google,
                        () -> mWebSignIn.launch(new Intent(this, MobileWebSignInActivity.class)));
                return;
            }
            showMessage(LoadFailure.classify(this, e) == LoadFailure.NO_CONNECTION
                    ? R.string.mobile_empty_no_connection
                    : R.string.mobile_page_load_error, 0, () -> load(true));
            return;
        }
        // A failed next page keeps the rows already shown and clears the token, so scrolling stops
        // paging until a refresh.
        mNext = null;
    }

    /**
     * A message of 0 is never passed; an action of 0 keeps the button's current text. The button
     * runs onAction but is hidden in history mode.
     */
    private void showMessage(int message, int action, Runnable onAction) {
        ((TextView) findViewById(R.id.mobile_page_load_state_message)).setText(message);
        TextView act = findViewById(R.id.mobile_page_load_state_action);
        // History mode shows no action button.
        act.setVisibility(mHistory ? View.GONE : View.VISIBLE);
        if (action != 0) act.setText(action);
        act.setOnClickListener(v -> onAction.run());
        mState.setVisibility(View.VISIBLE);
    }

    // Walks the whole response tree, collecting notificationRenderer nodes
    // and the first ctoken found.
    private static void walk(Object node, List<Item> out, String[] next) {
        // Depth-first over arrays and objects; strings and numbers end the walk.
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) walk(a.opt(i), out, next);
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            // A node holding a notificationRenderer is converted and not searched further, so
            // nothing nested inside it becomes a row.
            JSONObject renderer = o.optJSONObject("notificationRenderer");
            if (renderer != null) {
                Item item = item(renderer);
                if (item != null) out.add(item);
                return;
            }
            // Only the first ctoken found in traversal order is kept; later ones are ignored.
            if (o.has("ctoken") && next[0] == null) next[0] = o.optString("ctoken", null);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) walk(o.opt(keys.next()), out, next);
        }
    }

    /**
     * Converts one renderer into an Item, or returns null when it has no shortMessage. It fills in
     * the video id, or else the channel and post ids for a post, plus the comment, mention and
     * unread flags that the chips and the dot use.
     */
    private static Item item(JSONObject renderer) {
        Item item = new Item();
        item.text = text(renderer.opt("shortMessage"));
        if (item.text == null) return null;
        item.time = text(renderer.opt("sentTimeText"));
        item.avatar = image(renderer.optJSONObject("thumbnail"));
        item.thumb = image(renderer.optJSONObject("videoThumbnail"));
        // A missing "read" field counts as read, so the unread dot shows only when read is
        // explicitly false.
        item.unread = !renderer.optBoolean("read", true);
        JSONObject endpoint = renderer.optJSONObject("navigationEndpoint");
        String url = "";
        if (endpoint != null) {
            JSONObject watch = endpoint.optJSONObject("watchEndpoint");
            // Short-video notifications use reelWatchEndpoint; both forms give a videoId.
            if (watch == null) watch = endpoint.optJSONObject("reelWatchEndpoint");
            if (watch != null) item.videoId = watch.optString("videoId", null);
            // getCommentsFromInboxCommand marks a comment notification.
            JSONObject inbox = endpoint.optJSONObject("getCommentsFromInboxCommand");
            if (inbox != null) {
                item.comment = true;
                // Rows without a watchEndpoint name the video here instead.
                if (item.videoId == null) {
                    item.videoId = inbox.optString("videoId", null);
                }
                // Or a post: its channel and post id open MobileChannelPostsActivity.
                if (item.videoId == null) {
                    item.postChannelId = inbox.optString("externalChannelId", null);
                    item.postId = inbox.optString("postId", null);
                }
            }
            JSONObject meta = endpoint.optJSONObject("commandMetadata");
            JSONObject web = meta == null ? null : meta.optJSONObject("webCommandMetadata");
            if (web != null && web.has("url")) url = web.optString("url", "");
        }
        // Mention and comment detection read the English message text. In other languages only the
        // endpoint and URL checks can mark a row as a comment.
        String lower = item.text.toLowerCase(java.util.Locale.ROOT);
        // "mentioned you" is the English inbox text; "@you" a fallback.
        item.mention = lower.contains("mentioned you") || lower.contains("@you");
        // A mention always counts as a comment, so a mention also appears under the Comments chip.
        item.comment = item.comment || item.mention
                || url.contains("lc=") || lower.contains("comment") || lower.contains("replied");
        // Only rows that still open nothing try to read a post reference from the URL and the
        // browse params.
        if (item.videoId == null && item.postChannelId == null) {
            JSONObject browse = endpoint == null ? null
                    : endpoint.optJSONObject("browseEndpoint");
            String[] post = post(url, browse == null ? null : browse.optString("params", null));
            if (post != null) {
                item.postChannelId = post[0];
                item.postId = post[1];
            }
        }
        return item;
    }

    /**
     * Channel id + post id, or null. Parses a
     * /channel/&lt;id&gt;/community?lb=&lt;postId&gt; (or /posts?lb=) URL, or a
     * /post/&lt;postId&gt; URL whose channel id is found in the base64-decoded
     * browse params.
     */
    static String[] post(String url, String params) {
        // Returns {channelId, postId}. The community form needs nothing but the URL; the /post/
        // form also needs params.
        if (url == null) return null;
        Matcher m = COMMUNITY_URL.matcher(url);
        // Example: "/channel/UC<22 chars>/posts?lb=abc" gives {"UC<22 chars>", "abc"}.
        if (m.find()) return new String[] {m.group(1), m.group(2)};
        Matcher post = POST_URL.matcher(url);
        if (post.find() && params != null) {
            try {
                // params are URL-decoded, then decoded as URL-safe base64. The bytes are read as
                // ISO-8859-1 so that each byte maps to one character and CHANNEL_ID can search
                // them.
                byte[] raw = android.util.Base64.decode(
                        java.net.URLDecoder.decode(params, "UTF-8"), android.util.Base64.URL_SAFE);
                // The channel id is embedded in the decoded params.
                Matcher channel = CHANNEL_ID.matcher(
                        new String(raw, java.nio.charset.StandardCharsets.ISO_8859_1));
                if (channel.find()) return new String[] {channel.group(), post.group(1)};
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * simpleText wins if present; otherwise the text of every run is joined. An object with
     * neither gives null, which makes item drop the row.
     */
    private static String text(Object node) {
        if (!(node instanceof JSONObject)) return null;
        JSONObject o = (JSONObject) node;
        if (o.has("simpleText")) return o.optString("simpleText");
        JSONArray runs = o.optJSONArray("runs");
        if (runs == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.optJSONObject(i);
            // A run without a text field adds an empty string rather than failing.
            if (run != null) sb.append(run.optString("text"));
        }
        return sb.toString();
    }

    /**
     * Takes the url of the last entry in thumbnails; a missing or empty list gives null and hides
     * the image.
     */
    private static String image(JSONObject thumbnail) {
        JSONArray list = thumbnail == null ? null : thumbnail.optJSONArray("thumbnails");
        if (list == null || list.length() == 0) return null;
        String url = list.optJSONObject(list.length() - 1).optString("url", null);
        // A protocol-relative "//host/..." URL gets "https:" in front so it can be loaded.
        return url != null && url.startsWith("//") ? "https:" + url : url;
    }

    /**
     * Header group for rows with a real timestamp: under 24 hours is 0 (today), under 7 days is 1
     * (this week), otherwise 2 (older).
     */
    private static int groupOf(long at) {
        long age = System.currentTimeMillis() - at;
        if (age < 86_400_000L) return 0;
        if (age < 604_800_000L) return 1;
        return 2;
    }

    /**
     * Header group from English relative text. Seconds, minutes, hours and "just now" are 0. "N
     * days" is 1 below 7 and 2 otherwise, so "2 days ago" gives 1 and "10 days ago" gives 2.
     * Weeks, months and years are 2; anything else is -1, with no header.
     */
    private static int group(String time) {
        if (time == null) return -1;
        String t = time.toLowerCase(java.util.Locale.ROOT);
        if (t.contains("second") || t.contains("minute") || t.contains("hour") || t.contains("just now")) return 0;
        Matcher m = DAYS.matcher(t);
        if (m.find()) return Integer.parseInt(m.group(1)) < 7 ? 1 : 2;
        if (t.contains("week") || t.contains("month") || t.contains("year")) return 2;
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so this screen is the current mini-player host; onDestroy
        // unregisters it.
        MiniPlayerBridge.registerMiniHost(this);
        if (mMiniPlayer != null) {
            mMiniPlayer.sync(false);
        }
        // Refresh the account avatar.
        if (!mHistory) showAccount();
    }

    @Override
    protected void onPause() {
        // The mini player is told first, before the base class pauses.
        if (mMiniPlayer != null) mMiniPlayer.onHostPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMiniPlayer != null) mMiniPlayer.onHostStop();
    }

    @Override
    protected void onDestroy() {
        // Raising the generation makes any worker callback still queued fail its check.
        // shutdownNow interrupts the running request and drops queued ones.
        mGeneration++;
        mWorker.shutdownNow();
        MiniPlayerBridge.unregisterMiniHost(this);
        super.onDestroy();
    }

    @Override
    public boolean prepareMiniPlayerForHandoff(Runnable openFullscreen) {
        return mMiniPlayer != null && mMiniPlayer.prepareForHandoff(openFullscreen);
    }

    @Override
    public void syncMiniCard() {
        if (mMiniPlayer != null) mMiniPlayer.sync(false);
    }

    @Override
    public Class<?> getMiniHostViewClass() {
        return MobileNotificationsActivity.class;
    }

    @Override
    protected boolean drawsUnderStatusBar() {
        return true;
    }

    @Override
    public int getMiniCardBottomOffsetPx() {
        return 0;
    }

    @Override
    protected boolean shouldInsetContentForNavigationBar() {
        return false;
    }

    /**
     * Flattens mItems into display rows: string-resource Integers for date headers and Item
     * objects for notifications, filtered by mFilter.
     */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Object> mRows = new ArrayList<>();

        /**
         * Positions out of range, including NO_POSITION, give null instead of throwing.
         */
        Object row(int position) {
            return position >= 0 && position < mRows.size() ? mRows.get(position) : null;
        }

        /**
         * Rebuilds every row from mItems and refreshes the whole list. It also shows the
         * empty-state message when nothing passes the filter and no load is pending.
         */
        void rebuild() {
            mRows.clear();
            // -2 matches no group, so the first row that has a group always gets a header.
            int current = -2;
            for (Item item : mItems) {
                if (mFilter == COMMENTS && !item.comment) continue;
                if (mFilter == MENTIONS && !item.mention) continue;
                // No date headers in history mode; rows whose time can't be
                // classified get no header either.
                int group = mHistory ? -1
                        : item.at > 0 ? groupOf(item.at) : group(item.time);
                // A header is added only when the group changes. current also takes -1 from rows
                // with no group, so the next grouped row after one gets a header again.
                if (group >= 0 && group != current) mRows.add(GROUPS[group]);
                mRows.add(item);
                current = group;
            }
            notifyDataSetChanged();
            // While a load is running, an empty list shows no message; loaded or loadHistory calls
            // rebuild again afterwards.
            if (mRows.isEmpty() && !mLoading) {
                showMessage(mHistory ? R.string.mobile_notifications_history_empty
                        : R.string.mobile_notifications_empty,
                        0, () -> load(true));
                return;
            }
            if (!mRows.isEmpty()) mState.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 1 for an Item and 0 for a header; the swipe callback and onCreateViewHolder rely on
            // these values.
            return mRows.get(position) instanceof Item ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_mobile_notification, parent, false)) {};
            }
            // Headers are plain TextViews built in code: 16dp side padding, 14dp above and 6dp
            // below, bold 17sp text.
            TextView header = new TextView(parent.getContext());
            float density = parent.getResources().getDisplayMetrics().density;
            int pad = (int) (16 * density);
            header.setPadding(pad, (int) (14 * density), pad, (int) (6 * density));
            header.setTextSize(17);
            header.setTypeface(header.getTypeface(), android.graphics.Typeface.BOLD);
            header.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.mobile_color_on_surface));
            return new RecyclerView.ViewHolder(header) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = mRows.get(position);
            // Header rows hold a string resource id, so the Integer is unboxed and set as text.
            if (!(row instanceof Item)) {
                ((TextView) holder.itemView).setText((int) row);
                return;
            }
            final Item item = (Item) row;
            View itemView = holder.itemView;
            TextView text = itemView.findViewById(R.id.notif_text);
            text.setText(item.text);
            ((TextView) itemView.findViewById(R.id.notif_time)).setText(item.time);
            itemView.findViewById(R.id.notif_dot).setVisibility(
                    item.unread ? View.VISIBLE : View.INVISIBLE);
            ImageView avatar = itemView.findViewById(R.id.notif_avatar);
            // Watched uploads carry no channel logo and show none.
            avatar.setVisibility(mHistory || item.at > 0 ? View.GONE : View.VISIBLE);
            // Glide is still called when the avatar is hidden or null; the placeholder covers a
            // missing URL.
            Glide.with(avatar).load(item.avatar).circleCrop()
                    .placeholder(R.drawable.bg_notification_avatar).into(avatar);
            ImageView thumb = itemView.findViewById(R.id.notif_thumb);
            thumb.setVisibility(item.thumb == null ? View.GONE : View.VISIBLE);
            int radius = Math.round(10 * itemView.getResources().getDisplayMetrics().density);
            if (item.thumb != null) {
                Glide.with(thumb).load(item.thumb)
                        .transform(new CenterCrop(), new RoundedCorners(radius)).into(thumb);
            }
            // Rows with nothing to open get no click listener.
            itemView.setOnClickListener(item.videoId == null && item.postChannelId == null
                    ? null : v -> {
                // Marks the row read only in this list, then rebinds it to hide the dot.
                item.unread = false;
                notifyItemChanged(holder.getBindingAdapterPosition());
                // A video id takes precedence; otherwise the post's channel and post ids open the
                // posts screen.
                if (item.videoId != null) {
                    PlaybackPresenter.instance(MobileNotificationsActivity.this).openVideo(item.videoId);
                } else {
                    MobileChannelPostsActivity.open(MobileNotificationsActivity.this,
                            item.postChannelId, null, item.postId);
                }
            });
        }
    }

    /**
     * One list row, from either an inbox notification or a stored upload; at tells them apart.
     */
    static final class Item {
        String text;
        String time;
        String avatar;
        String thumb;
        String videoId;
        // For post notifications without a video.
        String postChannelId;
        String postId;
        long at; // epoch millis, watched uploads only (drives date groups)
        /**
         * Set by item and read by the Comments and Mentions filters; upload rows leave both false,
         * so they appear only under All.
         */
        boolean comment;
        boolean mention;
        boolean unread;
    }
}
