/*
 * Builds the lyrics view for the playing song, hosted either in a dimless bottom sheet or swapped
 * into the song-page panel. Both entry points lead to bind, which starts Lyrics.fetch and, once a
 * song arrives, renders it with show and arms the provider chooser. Synced lyrics start a follow
 * loop posted on the lines container that re-colors rows and scrolls, and it ends when the host
 * hides or the rows are rebuilt. Lambdas share state through one-element arrays (alive flag, stop
 * runnable, chooser), and a single release, run on detach or by the caller, tears it all down.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.meetune.MeeTune;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Shows the lyrics of the playing song, either in a bottom sheet or in the song-page panel:
 * synced lines are highlighted and followed as the position moves; otherwise the whole text
 * is shown with title and source. A provider chip opens a chooser between the providers.
 */
final class LyricsSheet {
    /// How long after a touch on the lyrics the follow leaves the scroll position alone.
    private static final long HANDS_OFF_MS = 4000;

    /// Synced lines light up this much before their timestamp.
    private static final long LEAD_MS = 300;

    /// Delay between two runs of the follow loop.
    private static final long TICK_MS = 200;

    /// Shortest delay between two runs while words are highlighted.
    private static final long WORD_MIN_MS = 40;

    /**
     * Only static helpers; never instantiated.
     */
    private LyricsSheet() { }

    /// Builds the lyrics bottom sheet. With a {@code panel} the sheet fills the space under it
    /// and leaves the video free; without one it is not cancelled by touches outside.
    static BottomSheetDialog create(Activity activity,
            String title, String artist, String album, View panel,
            LongSupplier position, Consumer<BottomSheetDialog> present, Predicate<Boolean> missed) {
        var sheet = Haptics.watch(new BottomSheetDialog(activity));
        var view = LayoutInflater.from(activity).inflate(R.layout.sheet_mobile_lyrics, null);
        sheet.setContentView(view);
        var window = sheet.getWindow();
        // A zero dim amount leaves whatever is behind the sheet undimmed.
        if (window != null) window.setDimAmount(0);
        if (panel != null) {
            DescriptionSheet.fillUnder(sheet, view, panel);
            if (window != null) leaveVideoFree(window, panel);
        } else sheet.setCanceledOnTouchOutside(false);
        // The release that bind returns is not kept here; it still runs when the sheet's body
        // detaches from its window.
        bind(activity, view, sheet::dismiss, sheet::isShowing,
                title, artist, album, position, present, missed);
        return sheet;
    }

    /**
     * Shows the lyrics in the song-page panel: the panel's body is swapped for
     * {@code mobile_lyrics_body} at the same position and with the same layout params.
     * Returns a release.
     */
    static Runnable bindPanel(Activity activity, CommentsPanelLayout panel,
            String title, String artist, String album, LongSupplier position,
            Consumer<BottomSheetDialog> present, Predicate<Boolean> missed) {
        var sheet = (ViewGroup) panel.getSheet();
        var body = sheet.findViewById(R.id.lyrics_sheet_body);
        // The index must be read before removeView, because a removed child is no longer found and
        // indexOfChild would then return -1.
        var index = sheet.indexOfChild(body);
        var params = body.getLayoutParams();
        sheet.removeView(body);
        // Inflated with the sheet as parent for correct params, but not attached, so that addView
        // can put it in the old slot with the old params.
        sheet.addView(LayoutInflater.from(panel.getContext())
                .inflate(R.layout.mobile_lyrics_body, sheet, false), index, params);
        // Views are then looked up from the whole panel, and the panel's own close and open state
        // stand in for the dialog's dismiss and isShowing.
        return bind(activity, panel, panel::close, panel::isOpen,
                title, artist, album, position, present, missed);
    }

    /**
     * Wires the lyrics views under {@code root} to the song fetch and the provider chooser.
     * Returns a release that also runs when the body detaches.
     */
    private static Runnable bind(Activity activity, View root,
            Runnable close, BooleanSupplier showing,
            String title, String artist, String album, LongSupplier position,
            Consumer<BottomSheetDialog> present, Predicate<Boolean> missed) {
        // Cleared on release; callbacks arriving afterwards do nothing.
        var alive = new boolean[]{true};
        // True only while not released and while the host still reports itself showing; the missed
        // callbacks are guarded by it.
        var current = new BooleanSupplier() {
            @Override public boolean getAsBoolean() { return alive[0] && showing.getAsBoolean(); }   };
        // One-element arrays let the lambdas below replace the follow stopper and the chooser
        // after they are created.
        var stop = new Runnable[1];
        var chooser = new Chooser[1];
        var close_ = root.findViewById(R.id.lyrics_sheet_close);
        var chip = root.findViewById(R.id.lyrics_sheet_provider);
        close_.setOnClickListener(v -> close.run());
        // The chip stays hidden and inert until a song arrives, so it can't be tapped before
        // chooser[0] is set.
        chip.setVisibility(View.GONE);
        chip.setOnClickListener(null);
        // The alive check makes the release idempotent, so a detach followed by an explicit call
        // runs the teardown only once.
        var release = releaseOnDetach(root.findViewById(R.id.lyrics_sheet_body), () -> {
            if (!alive[0]) return;
            alive[0] = false;
            if (stop[0] != null) stop[0].run();
            if (chooser[0] != null) chooser[0].close();
            close_.setOnClickListener(null); chip.setOnClickListener(null);     });
        // Missing artist or album are passed as empty strings.
        Lyrics.fetch(title, artist == null ? "" : artist, album == null ? "" : album, song -> {
            if (!alive[0]) return;
            // The spinner is hidden on both the found and not-found paths.
            root.findViewById(R.id.lyrics_sheet_loading).setVisibility(View.GONE);
            if (song == null) {
                // The caller may take over when nothing was found; otherwise show the empty state.
                if (missed != null && current.getAsBoolean() && missed.test(true)) close.run();
                else root.findViewById(R.id.lyrics_sheet_empty).setVisibility(View.VISIBLE);
                return;
            }
            // Each render first stops the previous follow loop, so only one tick runs per body
            // even after provider switches.
            var show = (Runnable) () -> {
                if (!alive[0]) return;
                if (stop[0] != null) stop[0].run();
                stop[0] = LyricsSheet.show(root, song, position, current);   };
            // The transcript row is offered only when the caller handles it.
            var miss = missed == null ? null
                    : (Runnable) () -> {
                        if (current.getAsBoolean() && missed.test(false)) close.run();   };
            // One chooser per fetched song; it calls show again after a provider switch and miss
            // for the transcript row.
            chooser[0] = new Chooser(activity, song, present, show, miss);
            chip.setVisibility(View.VISIBLE);
            chip.setOnClickListener(v -> chooser[0].open());
            // First render of the provider the song currently shows.
            show.run();
        });
        return release;
    }

    /**
     * Runs {@code release} when {@code root} detaches from its window, or when the returned
     * runnable is called, which also removes the detach listener.
     */
    static Runnable releaseOnDetach(View root, Runnable release) {
        // The listener removes itself before releasing, so a later reattach and detach won't
        // release again.
        var listener = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            @Override public void onViewDetachedFromWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                release.run();
            }
        };
        root.addOnAttachStateChangeListener(listener);
        // Removing the listener first keeps a later detach from calling release a second time.
        return () -> {
            root.removeOnAttachStateChangeListener(listener);
            release.run();
        };
    }

    /// Sets the alpha of the sheet's decor view, if there is one.
    static void setMorphAlpha(BottomSheetDialog sheet, float alpha) {
        var window = sheet != null ? sheet.getWindow() : null;
        // peekDecorView does not create the decor, so an unshown sheet is left alone.
        var decor = window != null ? window.peekDecorView() : null;
        if (decor != null) decor.setAlpha(alpha);
    }

    /**
     * Keeps the dimless lyrics sheet clear of the video: {@code FLAG_NOT_TOUCH_MODAL} lets taps
     * outside reach the windows below, the container's insets handler is replaced with one that
     * consumes nothing, and the window is pinned to the bottom with the height of the strip
     * below {@code panel}.
     */
    static void leaveVideoFree(Window window, View panel) {
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        var container = window.findViewById(com.google.android.material.R.id.container);
        if (container != null) ViewCompat.setOnApplyWindowInsetsListener(container, (v, i) -> i);

        var decor = window.getDecorView();
        // Scratch for the screen locations below.
        var at = new int[2];
        // The listener stays registered and re-checks before every draw, so later layout changes
        // are fitted too.
        decor.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (decor.getHeight() == 0) return true;  // Not measured yet
            decor.getLocationOnScreen(at);
            var bottom = at[1] + decor.getHeight();
            panel.getLocationOnScreen(at);
            // Window height is the screen distance from the panel's bottom edge to the decor's
            // bottom, e.g. decor at 0 with height 2000 and panel at 0 with height 700 gives 1300.
            var height = bottom - (at[1] + panel.getHeight());
            // A height equal to the decor's means the window already has that size, so drawing
            // goes ahead unchanged.
            if (height <= 0 || height == decor.getHeight()) return true;
            var attrs = window.getAttributes();
            attrs.gravity = Gravity.BOTTOM;
            attrs.height = height;
            window.setAttributes(attrs);
            return false;   // Skip the draw the resize invalidates
        });
    }

    /**
     * Renders the provider in song.shown into root and returns a runnable that stops following;
     * plain lyrics give a no-op stopper.
     */
    private static Runnable show(View root, Lyrics.Song song, LongSupplier position,
            BooleanSupplier showing) {
        var lyrics = song.lyrics(song.shown);
        ((TextView) root.findViewById(R.id.lyrics_sheet_provider_name))
                .setText(Lyrics.PROVIDERS[song.shown]);
        root.findViewById(R.id.lyrics_sheet_provider).setContentDescription(
                root.getContext().getString(R.string.mobile_lyrics_provider_description, Lyrics.PROVIDERS[song.shown]));

        var scroll = (NestedScrollView) root.findViewById(R.id.lyrics_sheet_scroll);
        scroll.setVisibility(View.VISIBLE);
        // Starts each render at the top, so switching provider doesn't keep the old scroll offset.
        scroll.scrollTo(0, 0);

        ((TextView) root.findViewById(R.id.lyrics_sheet_song)).setText(lyrics.title);
        ((TextView) root.findViewById(R.id.lyrics_sheet_artist)).setText(lyrics.artist);
        ((TextView) root.findViewById(R.id.lyrics_sheet_source))
                .setText(root.getContext().getString(R.string.mobile_lyrics_source, lyrics.source));

        var lines = (LinearLayout) root.findViewById(R.id.lyrics_sheet_lines);
        lines.removeAllViews();
        // The tag marks which lyrics the rows belong to; a running tick compares it by identity
        // and ends once the rows are rebuilt.
        lines.setTag(lyrics.times);
        if (lyrics.times == null) {
            // Unsynced text is one selectable TextView of all lines joined by newlines.
            var text = line(lines, String.join("\n", lyrics.lines), 16, R.color.mobile_color_on_surface);
            text.setLineSpacing(0, 1.3f);
            text.setTextIsSelectable(true);
            lines.addView(text);
            return () -> { };   // Nothing to follow
        }
        for (var l : lyrics.lines) {
            var row = line(lines, l, 22, R.color.mobile_color_on_surface_secondary);
            row.setTypeface(AppFont.bold(row.getContext()));
            // The 14 dp gap is converted to pixels, e.g. density 2.75 gives 38.5, rounded to 39
            // px.
            row.setPadding(0, 0, 0, Math.round(root.getResources().getDisplayMetrics().density * 14));
            lines.addView(row);
        }

        return follow(scroll, lines, lyrics, position, showing);
    }

    /** Re-colors lines as the position crosses their timestamps and scrolls to the active one. */
    private static Runnable follow(NestedScrollView scroll, LinearLayout lines,
            Lyrics lyrics, LongSupplier position, BooleanSupplier showing) {
        var times = lyrics.times;
        // Word highlighting is used only when MeeTune.wordLyrics is on for this context.
        var words = MeeTune.wordLyrics(scroll.getContext());
        var past = ContextCompat.getColor(scroll.getContext(), R.color.mobile_color_on_surface_secondary);
        var accent = ContextCompat.getColor(scroll.getContext(), R.color.mobile_color_on_surface);
        // Time of the last touch on the lyrics; auto-scroll waits HANDS_OFF_MS after it.
        var handsOffUntil = new long[]{-HANDS_OFF_MS};
        scroll.setOnTouchListener((v, e) -> {
            // Any action except cancel restarts the wait, so a drag keeps pushing it back.
            if (e.getActionMasked() != MotionEvent.ACTION_CANCEL)
                handsOffUntil[0] = SystemClock.uptimeMillis();
            return false;   // Let the scroll view handle the touch as usual
        });
        var tick = new Runnable() {
            // Index of the highlighted row, or -1 before the first timestamp.
            private int mCurrent = -1;

            @Override public void run() {
                // Returning without reposting ends the loop for good, both when the host hides and
                // when show rebuilt the rows.
                if (!showing.getAsBoolean() || lines.getTag() != times) return;
                var now = position.getAsLong();
                var at = now + LEAD_MS;
                var active = -1;
                while (active + 1 < times.length && times[active + 1] <= at) active++;
                if (active != mCurrent) {
                    if (mCurrent >= 0) {
                        ((TextView) lines.getChildAt(mCurrent)).setTextColor(past);
                        // Drop the word highlighting from the line left behind.
                        if (words && lyrics.words != null) ((TextView) lines.getChildAt(mCurrent)).setText(lyrics.lines.get(mCurrent));
                    }
                    mCurrent = active;
                    if (active >= 0) {
                        var view = (TextView) lines.getChildAt(active);
                        // With word spans the row's base color is the past color, and the sung
                        // spans carry the accent.
                        view.setTextColor(words && lyrics.sung(active, now, accent) != null ? past : accent);
                        if (SystemClock.uptimeMillis() - handsOffUntil[0] > HANDS_OFF_MS) {
                            // Puts the active row a third of the way down, e.g. lines top 100, row
                            // top 900 and scroll height 1500 give 500; negative targets clamp to
                            // 0.
                            var y = lines.getTop() + view.getTop() - scroll.getHeight() / 3;
                            scroll.smoothScrollTo(0, Math.max(0, y));
                        }
                    }
                }
                // Word spans are rebuilt every tick, not only when the active row changes.
                var sung = words ? lyrics.sung(active, now, accent) : null;
                if (sung != null) ((TextView) lines.getChildAt(active)).setText(sung);
                // Wake up for the next word when it comes sooner than a tick.
                var next = words ? lyrics.nextWordIn(active, now) : -1L;
                // Next word in 10 ms waits 40, in 150 waits 150, in 1000 or none (-1) waits
                // TICK_MS.
                lines.postDelayed(this, next >= 0 ? Math.max(WORD_MIN_MS, Math.min(TICK_MS, next)) : TICK_MS);
            }        };
        // Posted rather than run, so the first check happens after the new rows are laid out.
        lines.post(tick);
        return () -> {
            // Stops the pending tick and stops the touch listener from moving the hands-off time.
            lines.removeCallbacks(tick);
            scroll.setOnTouchListener(null);
        };
    }

    /**
     * Builds one unattached lyrics row in the given sp size and color resource.
     */
    private static TextView line(View parent, CharSequence text, int sp, int color) {
        var line = new TextView(parent.getContext());
        line.setText(text);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        line.setTextColor(ContextCompat.getColor(parent.getContext(), color));
        return line;
    }

    /**
     * The sheet listing the lyrics providers: found ones switch at once, unasked ones are
     * fetched first, not-found ones are shown disabled. It reuses the player's quality sheet
     * layout with checkable rows.
     */
    private static final class Chooser {
        private final Activity mActivity;
        private final Lyrics.Song mSong;
        private final Consumer<BottomSheetDialog> mShowSheet;
        private final Runnable mShowLyrics;
        private final Runnable mShowTranscript;
        /**
         * Per provider, whether a fetch started by this chooser is still running; prevents a
         * second fetch for the same provider.
         */
        private final boolean[] mAsking = new boolean[Lyrics.PROVIDERS.length];
        /**
         * Provider to switch to when its fetch succeeds, or -1 when no pick is pending.
         */
        private int mWanted = -1;
        /**
         * mList and mRows are non-null only while the list is up.
         */
        private BottomSheetDialog mList;
        private LinearLayout mRows;

        Chooser(Activity activity, Lyrics.Song song, Consumer<BottomSheetDialog> show,
                Runnable lyrics, Runnable transcript) {
            mActivity = activity; mSong = song; mShowSheet = show;
            mShowLyrics = lyrics; mShowTranscript = transcript;
        }

        /// Opens the provider list unless it is already up.
        void open() {
            if (mList != null) return;
            var sheet = Haptics.watch(new BottomSheetDialog(mActivity));
            var root = LayoutInflater.from(mActivity).inflate(R.layout.sheet_mobile_quality, null);
            sheet.setContentView(root);
            ((TextView) root.findViewById(R.id.quality_sheet_quality_title))
                    .setText(R.string.mobile_lyrics_provider_choose);
            mRows = root.findViewById(R.id.quality_sheet_quality_list);
            mList = sheet;
            // Clearing both lets open build a new list later and turns fill into a no-op for
            // fetches ending after dismissal.
            sheet.setOnDismissListener(d -> { mList = null; mRows = null; });
            fill();
            // The caller decides how the list sheet is shown.
            mShowSheet.accept(sheet);
        }

        /// Dismisses the list and forgets any pending pick.
        void close() {
            // Dropping the pending pick keeps a fetch that ends later from switching providers.
            mWanted = -1;
            if (mList != null) mList.dismiss();
        }

        private void fill() {
            if (mRows == null) return;   // The list may be gone while a fetch was running
            mRows.removeAllViews();
            var subtitle = androidx.core.content.ContextCompat.getColor(mActivity,
                    R.color.mobile_color_on_surface_secondary);
            for (var i = 0; i < Lyrics.PROVIDERS.length; i++) {
                var current = i == mSong.shown;
                var missed = mSong.asked(i) && mSong.lyrics(i) == null;
                // Status order: current wins, then not found, found, fetching, and not fetched.
                var status = current ? R.string.mobile_lyrics_provider_current
                        : missed ? R.string.mobile_lyrics_provider_not_found
                        : mSong.asked(i) ? R.string.mobile_lyrics_provider_found
                        : mAsking[i] ? R.string.mobile_lyrics_provider_fetching
                        : R.string.mobile_lyrics_provider_not_fetched;
                var row = row(Lyrics.PROVIDERS[i], mActivity.getString(status), subtitle, current);
                final var choice = i;
                row.setOnClickListener(v -> pick(choice));
                // Only rows that can change the lyrics react to taps.
                row.setEnabled(!current && !missed);
                row.setAlpha(missed ? 0.5f : 1f);   // Dim providers that found nothing
                mRows.addView(row);
            }
            // Row that switches to the transcript instead.
            if (mShowTranscript != null) {
                var row = row(mActivity.getString(R.string.mobile_transcript),
                        mActivity.getString(R.string.mobile_transcript_follow), subtitle, false);
                row.setOnClickListener(v -> {
                    if (mList != null) mList.dismiss();
                    mShowTranscript.run();
                });
                mRows.addView(row);
            }
        }

        private View row(String name, String hint, int subtitle, boolean checked) {
            // Two-line caption: the name, then the hint at 87% size in the subtitle color.
            var caption = new SpannableStringBuilder(name).append('\n');
            var start = caption.length();
            caption.append(hint);
            caption.setSpan(new RelativeSizeSpan(0.87f), start, caption.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            caption.setSpan(new ForegroundColorSpan(subtitle), start, caption.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            var view = LayoutInflater.from(mActivity)
                    .inflate(R.layout.item_mobile_quality_row, mRows, false);
            ((TextView) view.findViewById(R.id.quality_row_label)).setText(caption);
            view.findViewById(R.id.quality_row_check).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            return view;
        }

        private void pick(int i) {
            // A provider already asked and enabled has lyrics, so it is shown at once.
            if (mSong.asked(i)) { switchTo(i); return; }
            // A later pick replaces an earlier pending one, so only the last-picked provider
            // switches when its fetch ends.
            mWanted = i;
            if (!mAsking[i]) {
                mAsking[i] = true;
                Lyrics.fetch(mSong, i, lyrics -> {
                    mAsking[i] = false;
                    // Switches only if this provider is still the one waited on; otherwise the
                    // rows are refreshed to show the new status.
                    if (lyrics != null && mWanted == i) { switchTo(i); return; }
                    fill();   // Not found, or another provider is the one waited on
                });
            }
            // Runs even when a fetch was already running, so the row reads fetching right away.
            fill();   // Show the fetching status
        }

        private void switchTo(int i) {
            mWanted = -1;
            // The song is told to show provider i; the rerun of show then reads song.shown and
            // stops the old follow loop before rendering.
            mSong.show(i);
            mShowLyrics.run();
            if (mList != null) mList.dismiss();
        }
    }
}
