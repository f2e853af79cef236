/*
 * Switches the MeeTune player screen between the art view and a page drawn over it, and keeps the
 * controls column, the lyric line and the queue list in step with that mode. setMode is the hub:
 * it changes visibilities, backgrounds, the back callback and the queue search state, runs the
 * animations, then reapplies paddings through padPageTop and padPage and posts followLyrics to run
 * after layout. refreshQueue builds the queue page's rows from the playlist queue and the up-next
 * or related list, and every queue edit writes back to Playlist or MeeTune before rebuilding.
 * showExtras, setBare, setFocus and lineLayout together decide which extra rows show and how tall
 * the line row and its text are, and several of them post work to run later because they read
 * laid-out sizes.
 */
package com.valvitra.mobile.ui.playback;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.meetune.MeeTune;
import com.valvitra.mobile.ui.meetune.games.GamesPage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drives the MeeTune player skin: the art, the lyrics/queue/games page over it and the
 * controls column below.
 */
public final class MeeTunePlayerSkin {
    private final View mRoot;
    private final Controls mControls;
    private final ImageView mArt;
    private final View mPage;
    private final View mControlsColumn;
    private final View mTitleRow;
    private final View mLineRow;
    private final TextView mLine;
    private final ScrollView mLyricsScroll;
    private final LinearLayout mLyricLines;
    private final ImageView mHeadMore;
    private final ImageView mLyricsButton;
    /**
     * Kept so setMode can restore this background when the lyrics page closes.
     */
    private Drawable mLyricsButtonBg;
    private GradientDrawable mLyricsOn;
    private final View mQueuePage;
    private final View mQueueClose;
    private final RecyclerView mQueueList;
    private final EditText mQueueSearch;
    /**
     * Rows the queue adapter reads; refreshQueue replaces them all at once and commitQueueOrder
     * reads them back in their displayed order.
     */
    private final List<QueueRow> mQueueRows = new ArrayList<>();
    /**
     * Signature of the rows last given to the adapter; null makes the next refreshQueue reload it.
     */
    private String mQueueKey;
    private GamesPage mGamesPage;
    /**
     * Running bottom-padding animation of the games page and the value it heads to, so padPage can
     * tell whether a new target needs a restart.
     */
    private ValueAnimator mGamesPad;
    private int mGamesPadTo;
    private final boolean mGlacier;
    // Back while the games are open goes back from the games
    private final androidx.activity.OnBackPressedCallback mGamesBack =
            new androidx.activity.OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() { backFromGames(); }
            };
    // 0 shows the art; any other mode shows the page over it (2 share, 3 queue, 4 games)
    private int mMode = 0;
    /**
     * setMode puts this and mTouchedAt back to these start values on every mode change, before it
     * posts followLyrics.
     */
    private int mSung = -2;
    private boolean mBestPartReady;
    private long mTouchedAt = -4000;
    private boolean mLand;
    private boolean mFocus;
    /**
     * Last state applied by setBare; setFocus clears it to make setBare measure again.
     */
    private boolean mBare;
    private Video mVideo;

    /**
     * kind is the row type as refreshQueue builds it: 0 a header whose string resource is label, 1
     * a header with no label, 2 the playing video, 3 a queued video, 4 an up-next video, 5 a
     * related video.
     */
    private static final class QueueRow {
        final int kind;
        final Video video;
        final int label;

        QueueRow(int kind, Video video, int label) { this.kind = kind; this.video = video; this.label = label; }
    }

    private void padPageTop() {
        // Adding the close button's translation makes the page follow that button as it moves; at
        // density 2 in the queue with a translation of -10, pad = round(92 - 10) = 82.
        int visible = (mMode == 3 || mMode == 4) ? 46 : mGlacier ? 60 : 36;
        int pad = Math.round(visible * mRoot.getResources().getDisplayMetrics().density
                + mQueueClose.getTranslationY());
        // Padding is set only when it changed, so repeat calls don't request a layout.
        if (mPage.getPaddingTop() != pad) mPage.setPadding(0, pad, 0, mPage.getPaddingBottom());
    }

    private void setMode(int mode) {
        if (mode == mMode) return;
        int previous = mMode;
        boolean overlay = mode == 3 || mode == 4;
        boolean wasOverlay = previous == 3 || previous == 4;
        // Focus is dropped when moving between the art and a page or between an overlay and a
        // non-overlay page; moving between two non-overlay page modes keeps it.
        if ((mode != 0) != (previous != 0) || overlay != wasOverlay) setFocus(false);
        mMode = mode;
        // Bare is always cleared here; for the art view, the posted showExtras may set it again
        // once the column is laid out.
        setBare(false);
        if (mode == 0) mControlsColumn.post(this::showExtras);
        View bar = mRoot.findViewById(R.id.meetune_player_best_part);
        // The best-part bar shows only on the art view once it is ready, and blurIn runs only when
        // the bar was hidden, so it doesn't replay.
        if (mode == 0 && mBestPartReady) {
            if (bar.getVisibility() != View.VISIBLE) {
                bar.setVisibility(View.VISIBLE);
                blurIn(bar);
            }
        } else bar.setVisibility(pillAway());
        mGamesBack.setEnabled(mode == 4);
        // Leaving the games closes the game that was running; the back callback above is live only
        // in mode 4.
        if (previous == 4) mGamesPage.closeGame();
        boolean pageShown = mode != 0;
        // The art and page crossfade only when the page's visibility flips, not between two page
        // modes.
        if (pageShown != (previous != 0)) {
            fade(mArt, !pageShown);
            fade(mPage, pageShown);
            mTitleRow.setVisibility(pageShown ? View.GONE : View.VISIBLE);
            mRoot.findViewById(R.id.meetune_player_format_space).setVisibility(pageShown
                    ? View.GONE : mLand ? View.GONE : View.INVISIBLE);
        }
        // The lyrics button shows its "on" background while the lyrics page is up
        int lyricsPad = mLyricsButton.getPaddingLeft();
        mLyricsButton.setBackground(pageShown && !overlay ? mLyricsOn != null ? mLyricsOn
                : ContextCompat.getDrawable(mRoot.getContext(), R.drawable.meetune_lyrics_on)
                : mLyricsButtonBg);
        // setBackground can replace the padding with the drawable's own, so the left padding read
        // beforehand is put back on all four sides.
        mLyricsButton.setPadding(lyricsPad, lyricsPad, lyricsPad, lyricsPad);
        // Page content is swapped only when entering or leaving an overlay or when coming from the
        // art; between two non-overlay page modes the lyrics stay as they are.
        if (overlay || wasOverlay || previous == 0) {
            mLyricsScroll.setVisibility(overlay ? View.GONE : View.VISIBLE);
            mQueuePage.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
            if (mGamesPage != null) mGamesPage.setVisibility(mode == 4 ? View.VISIBLE : View.GONE);
            mRoot.findViewById(R.id.meetune_player_handle)
                    .setVisibility(overlay ? View.GONE : View.VISIBLE);
            mQueueClose.setVisibility(overlay ? View.VISIBLE : View.GONE);
            updateCloseLabel();
            setFocus(mode == 3);
            compactTransport(mode == 3);
            // Clearing the key forces the adapter to reload even if the rows match the last time
            // the queue was shown.
            if (mode == 3) {
                mQueueKey = null;
                refreshQueue();
                mQueueList.scrollToPosition(0);
            } else if (mQueueSearch.length() > 0 || mQueueSearch.hasFocus()) {
                mQueueSearch.setText(null);
                mQueueSearch.clearFocus();
                InputMethodManager imm = (InputMethodManager)
                        mRoot.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(mQueueSearch.getWindowToken(), 0);
            }
            if (pageShown) Motion.frostIn(mode == 4 ? mGamesPage
                    : mode == 3 ? mQueuePage : mLyricsScroll);
            // Runs after the close button's visibility is set, since the top padding depends on
            // the mode and on that button's translation.
            padPageTop();
        }
        mLineRow.setVisibility(lineRowVisibility(mode));
        boolean share = mode == 2;
        mHeadMore.setImageResource(share ? R.drawable.ic_watch_share : R.drawable.ic_meetune_more);
        mHeadMore.setContentDescription(mRoot.getContext().getString(
                share ? R.string.meetune_share : R.string.meetune_more));
        // Sharing slides the controls out until another mode brings them back
        mControlsColumn.animate().cancel();
        // A clickable column takes the touches that land on it while a page is up.
        mControlsColumn.setClickable(pageShown);
        if (share) {
            // Cancelling at the start of this block also stops a pending end action from hiding
            // the column after a later mode has shown it again.
            mControlsColumn.animate().alpha(0f)
                    .translationY(mRoot.getResources().getDisplayMetrics().density * 48)
                    .setDuration(220L).setInterpolator(Motion.STANDARD)
                    .withEndAction(() -> mControlsColumn.setVisibility(View.INVISIBLE)).start();
        } else {
            mControlsColumn.setVisibility(View.VISIBLE);
            mControlsColumn.animate().alpha(1f).translationY(0f)
                    .setDuration(260L).setInterpolator(Motion.STANDARD).start();
        }
        padPage();
        mSung = -2; mTouchedAt = -4000;
        // Posted so followLyrics reads the position after the new layout has been applied.
        mRoot.post(() -> followLyrics(mControls.position()));
    }

    private void refreshQueue() {
        // With no current video id there is nothing to list, and the old rows stay.
        if (mVideo == null || mVideo.videoId == null) return;
        // The filter is lowercased with Locale.ROOT, the same way matches lowercases titles and
        // authors.
        String filter = mQueueSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<QueueRow> rows = new ArrayList<>();
        rows.add(new QueueRow(0, null, R.string.mobile_watch_queue_now_playing));
        rows.add(new QueueRow(2, mVideo, 0));
        List<QueueRow> queued = new ArrayList<>();
        List<Video> order = Playlist.instance().getAllAfterCurrent();
        if (order != null) for (Video v : order) {
            // Only entries marked fromQueue are listed, and the playing video is left out even if
            // it sits in the queue.
            if (v.fromQueue && !mVideo.videoId.equals(v.videoId) && matches(v, filter))
                queued.add(new QueueRow(3, v, 0));
        }
        if (!queued.isEmpty()) {
            rows.add(new QueueRow(0, null, R.string.meetune_queue_playing_next));
            rows.addAll(queued);
        }
        // Falls back to the related videos when there is no up-next list
        List<Video> ups = MeeTune.upNext(mVideo);
        int upKind = 4;
        if (ups.isEmpty()) { ups = mControls.related(); upKind = 5; }
        List<QueueRow> tail = new ArrayList<>();
        for (Video v : ups) {
            if (v.videoId != null && !mVideo.videoId.equals(v.videoId) && matches(v, filter))
                tail.add(new QueueRow(upKind, v, 0));
        }
        // The section header stays for an empty list when there is no search, but a search that
        // matches nothing here hides the whole section.
        if (!tail.isEmpty() || filter.isEmpty()) {
            rows.add(new QueueRow(1, null, 0));
            rows.addAll(tail);
        }
        // The adapter is only reloaded when the filter or the rows changed
        StringBuilder key = new StringBuilder(filter);
        // The key is the filter followed by each row's kind and video id; with filter "ab", the
        // now-playing header and current video "x" it starts "ab|0|2x".
        for (QueueRow row : rows) key.append('|').append(row.kind)
                .append(row.video != null ? row.video.videoId : "");
        if (key.toString().equals(mQueueKey)) return;
        mQueueKey = key.toString();
        mQueueRows.clear();
        mQueueRows.addAll(rows);
        mQueue.notifyDataSetChanged();
    }

    private static boolean matches(Video video, String filter) {
        // An empty filter matches every video; otherwise the title or the author must contain it,
        // case-insensitively, and a null field never matches.
        if (filter.isEmpty()) return true;
        String title = video.getTitle();
        String author = video.getAuthor();
        return title != null && title.toLowerCase(Locale.ROOT).contains(filter)
                || author != null && author.toLowerCase(Locale.ROOT).contains(filter);
    }

    private void removeFromQueue(QueueRow row) {
        // Header rows carry no video and do nothing.
        if (row.video == null) return;
        // The playing row isn't removed from a list; it skips to the next video and does not
        // refresh here.
        if (row.kind == 2) {
            mControls.next();
            return;
        }
        // Related rows (kind 5) change nothing and only trigger a refresh.
        if (row.kind == 3) Playlist.instance().remove(row.video);
        else if (row.kind == 4) MeeTune.dropUpNext(row.video.videoId);
        refreshQueue();
    }

    private void commitQueueOrder(int kind) {
        List<Video> videos = new ArrayList<>();
        // Collects the videos of the given kind in the order the list shows them.
        for (QueueRow row : mQueueRows) if (row.kind == kind) videos.add(row.video);
        if (kind == 3) {
            Playlist playlist = Playlist.instance();
            // Walks from the last row to the first, so the first displayed row is the last one
            // passed to Playlist.next.
            for (int i = videos.size() - 1; i >= 0; i--) playlist.next(videos.get(i));
        } else if (kind == 4) {
            List<String> ids = new ArrayList<>();
            for (Video video : videos) ids.add(video.videoId);
            MeeTune.reorderUpNext(ids);
        }
        // Clearing the key forces a reload even when the rebuilt rows have the same signature.
        mQueueKey = null;
        refreshQueue();
    }

    private static Drawable rowBackground(Context ctx) {
        TypedValue value = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to its drawable resource.
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return ContextCompat.getDrawable(ctx, value.resourceId);
    }

    /** Shows the volume and format rows the settings allow, unless the focus view hides them. */
    private void showExtras() {
        Context ctx = mRoot.getContext();
        boolean vol = MeeTune.playerVolume(ctx);
        boolean info = MeeTune.playerFormat(ctx);
        // Focus has nothing to hide when both rows are off, so it is dropped; setFocus(false)
        // calls back here with mFocus false, so this branch runs once.
        if (mFocus && !vol && !info) { setFocus(false); return; }
        mRoot.findViewById(R.id.meetune_player_volume_row).setVisibility(mFocus || !vol ? View.GONE : View.VISIBLE);
        // The format row is also hidden in landscape, and the focus toggle shows only in portrait
        // when at least one row is enabled.
        mRoot.findViewById(R.id.meetune_player_info).setVisibility(mFocus || mLand || !info ? View.GONE : View.VISIBLE);
        mRoot.findViewById(R.id.meetune_player_focus).setVisibility(mLand || !vol && !info ? View.GONE : View.VISIBLE);
        // With no extra rows the line takes the room they would have had
        setBare(!vol && !info && !mLand && mMode == 0);
        commentsChanged();
    }

    /** Shows the enabled player buttons and dims the comments button while there are no comments. */
    void commentsChanged() {
        Context ctx = mRoot.getContext();
        // BUTTONS[i] is paired by index with MeeTune.PLAYER_BUTTONS[i], so both arrays must keep
        // the same order; the setting controls each button's grandparent view.
        for (int i = 0; i < BUTTONS.length; i++) {
            boolean on = MeeTune.playerButton(ctx, MeeTune.PLAYER_BUTTONS[i]);
            ((View) mRoot.findViewById(BUTTONS[i]).getParent().getParent())
                    .setVisibility(on ? View.VISIBLE : View.GONE);
        }
        View comments = mRoot.findViewById(R.id.meetune_player_comments);
        boolean has = mControls.hasComments();
        // With no comments the button is disabled and its parent fades to 40% rather than being
        // hidden.
        comments.setEnabled(has);
        ((View) comments.getParent()).animate().alpha(has ? 1f : 0.4f).setDuration(200L).start();
    }

    private void setBare(boolean bare) {
        if (bare == mBare) return;
        // Not laid out yet: retry once the column has a width
        if (bare && mControlsColumn.getWidth() == 0) {
            // showExtras works out again whether bare applies, so the retry uses the settings
            // current at that time.
            mControlsColumn.post(this::showExtras);
            return;
        }
        mBare = bare;
        View bestPart = mRoot.findViewById(R.id.meetune_player_best_part);
        if (bestPart.getVisibility() != View.VISIBLE) bestPart.setVisibility(pillAway());
        // Measures the column as it would be with the extra rows shown and keeps that height
        int anchorH = -2;
        // The rows are shown, measured at the column's exact width with unbounded height, and
        // hidden again in the same pass, so the hidden rows only affect the measured height.
        if (bare) {
            View vol = mRoot.findViewById(R.id.meetune_player_volume_row);
            View info = mRoot.findViewById(R.id.meetune_player_info);
            View focus = mRoot.findViewById(R.id.meetune_player_focus);
            vol.setVisibility(View.VISIBLE); info.setVisibility(View.VISIBLE); focus.setVisibility(View.VISIBLE);
            mControlsColumn.measure(View.MeasureSpec.makeMeasureSpec(mControlsColumn.getWidth(),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            anchorH = mControlsColumn.getMeasuredHeight();
            vol.setVisibility(View.GONE); info.setVisibility(View.GONE); focus.setVisibility(View.GONE);
        }
        // anchorH of -2 is WRAP_CONTENT, so leaving bare lets the column size to its content
        // again.
        lineLayout(bare, anchorH);
    }

    private void setFocus(boolean focus) {
        if (focus == mFocus) return;
        mFocus = focus;
        // Starting the transition before the changes lets the visibility and size changes below
        // animate together over 360 ms.
        TransitionManager.beginDelayedTransition((ViewGroup) mRoot,
                new AutoTransition().setOrdering(TransitionSet.ORDERING_TOGETHER)
                        .setDuration(360L).setInterpolator(Motion.STANDARD));
        showExtras();
        mRoot.findViewById(R.id.meetune_player_focus).animate()
                .rotation(focus ? 180f : 0f).setDuration(360L).setInterpolator(Motion.STANDARD).start();
        // Only the art view resizes the line; on a page only the rows and the toggle's rotation
        // change.
        if (mMode != 0) return;
        View bestPart = mRoot.findViewById(R.id.meetune_player_best_part);
        if (bestPart.getVisibility() != View.VISIBLE) bestPart.setVisibility(pillAway());
        // The old text size is read before lineLayout changes it, to drive the scale animation
        // below.
        float was = mLine.getTextSize();
        // Focus fills the line row up to the column's current height; leaving focus while bare
        // clears mBare so setBare(true) measures again instead of returning early.
        if (focus || !mBare) lineLayout(focus, focus ? mControlsColumn.getHeight() : -2);
        else { mBare = false; setBare(true); }
        // Scales the line from its old text size to the new one, pivoting on its start edge
        float to = mLine.getTextSize();
        // If the text grows from 28px to 52px, ratio is about 0.54, so the line starts at its old
        // visual size and scales up to 1.
        float ratio = was / to;
        boolean rtl = mLine.getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
        // The pivot is the start edge: the left in left-to-right text, the right in right-to-left.
        mLine.setPivotX(rtl ? mLine.getWidth() : 0f);
        mLine.setPivotY(0f);
        android.animation.ObjectAnimator.ofPropertyValuesHolder(mLine,
                PropertyValuesHolder.ofFloat(View.SCALE_X, ratio, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, ratio, 1f))
                .setDuration(360L).start();
    }

    /** Sizes the controls column and the line: filled lets the line row take the spare height. */
    private void lineLayout(boolean filled, int anchorHeight) {
        ViewGroup.LayoutParams cp = mControlsColumn.getLayoutParams();
        // anchorHeight is a pixel height or -2 for WRAP_CONTENT.
        cp.height = anchorHeight;
        mControlsColumn.setLayoutParams(cp);
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mLineRow.getLayoutParams();
        // Height 0 with weight 1 makes the line row take the column's spare height inside its
        // LinearLayout.
        p.height = filled ? 0 : -2;
        p.weight = filled ? 1f : 0f;
        mLineRow.setLayoutParams(p);
        float was = mLine.getTextSize();
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
                mRoot.getResources().getDisplayMetrics());
        DisplayMetrics m = mRoot.getResources().getDisplayMetrics();
        float target = filled ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26f, m)
                : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, m);
        // Filled: shrink the text, down to 14sp, until three lines fit the room left
        if (filled) {
            // Despite the name, this is the height of three lines per pixel of text size, measured
            // at the current size. For example, a 33px line at 28px text gives 99/28 ≈ 3.54; with
            // 150px of room the text becomes 42.4px, between the 26sp cap (52px at scale 2) and
            // the 14sp floor (28px).
            float heightPerSp = mLine.getLineHeight() * 3f / was;
            target = Math.max(min, Math.min(target, lineRoom(anchorHeight) / heightPerSp));
        }
        mLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
        // Filled allows three lines and otherwise two, matching the room worked out above.
        mLine.setMaxLines(filled ? 3 : 2);
        sizePlain();
    }

    /** The height left for the line row once the column's padding and other visible children are taken. */
    private int lineRoom(int anchorHeight) {
        // Uses each child's last laid-out height, so in setBare's call the extra rows are GONE
        // again and their measured space counts as room for the line.
        int room = anchorHeight - mControlsColumn.getPaddingTop() - mControlsColumn.getPaddingBottom();
        for (int i = 0; i < ((ViewGroup) mControlsColumn).getChildCount(); i++) {
            View child = ((ViewGroup) mControlsColumn).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            // The line row subtracts only its margins, since its own height is what this finds.
            room -= child == mLineRow
                    ? p.topMargin + p.bottomMargin
                    : child.getVisibility() == View.GONE ? 0 : child.getHeight() + p.topMargin + p.bottomMargin;
        }
        return room;
    }

    private void padPage() {
        int parked = mControlsColumn.getPaddingBottom();
        // settle is the column's height above its bottom padding, and is 0 in share mode or
        // landscape. At height 400, padding 40 and density 2, pad = 360 + 56 = 416 for the list
        // bottoms.
        int settle = mMode == 2 || mLand ? 0 : mControlsColumn.getHeight() - parked;
        int pad = settle + Math.round(mRoot.getResources().getDisplayMetrics().density * 28);
        // The column height is read now, before the post, and is the games' target.
        final int settled = mControlsColumn.getHeight();
        mPage.post(() -> {
            // The games clear the whole controls column; landscape clears the system bars
            int target = mLand ? bars().bottom : mMode == 4 ? settled : parked;
            ValueAnimator pad2 = mGamesPad;
            boolean chasing = pad2 != null && pad2.isRunning();
            // Nothing restarts while an animation already heads to this target or the padding is
            // already there; a run toward another target is cancelled first.
            if ((!chasing || mGamesPadTo != target) && mPage.getPaddingBottom() != target) {
                if (chasing) mGamesPad.cancel();
                // The padding animates only while the games page is on screen; otherwise it jumps
                // straight to the target.
                if (mMode == 4 && mPage.isShown()) {
                    mGamesPadTo = target;
                    (mGamesPad = ValueAnimator.ofInt(mPage.getPaddingBottom(), target)
                            .setDuration(360L)).setInterpolator(Motion.STANDARD);
                    mGamesPad.addUpdateListener(anim -> mPage.setPadding(0, mPage.getPaddingTop(),
                            0, (int) anim.getAnimatedValue()));
                    mGamesPad.start();
                } else {
                    mPage.setPadding(0, mPage.getPaddingTop(), 0, target);
                }
            }
            // The queue list and lyric lines share one bottom padding, set only when it differs.
            if (mQueueList.getPaddingBottom() != pad)
                mQueueList.setPadding(0, mQueueList.getPaddingTop(), 0, pad);
            if (mLyricLines.getPaddingBottom() != pad)
                mLyricLines.setPadding(mLyricLines.getPaddingLeft(), mLyricLines.getPaddingTop(),
                        mLyricLines.getPaddingRight(), pad);
        });
    }
}
