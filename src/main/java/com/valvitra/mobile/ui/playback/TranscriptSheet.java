/*
 * Builds a timestamped transcript card for a timed-text track. pick chooses the track, and bind
 * fetches and parses its fmt=json3 form on Lyrics.POOL, then hands the Lines to show on the main
 * thread. show wires the adapter, a follow tick that highlights and scrolls to the spoken line and
 * word, search, copy actions and, when a dual-caption target is set, batch translation, per-line
 * replay and word cards. State lives in one-element arrays captured by lambdas (alive, live, loop,
 * armed, handsOff), so the release Runnables can stop loops and background results after detach.
 * create mounts the card in a modal sheet and bindPanel mounts it in the side panel.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transcript panel: lists the timestamped lines of the picked timed-text track, follows playback,
 * seeks on tap, and carries a search box and a copy-all button.
 */
final class TranscriptSheet {
    /**
     * The follow loop's period: how often show's tick polls the playback position to move the line
     * and word highlight and the auto-scroll.
     */
    private static final long TICK_MS = 100;
    /**
     * The replay loop's tick.
     */
    private static final long REPLAY_TICK_MS = 40;
    /**
     * How long after a touch the list is not scrolled automatically.
     */
    private static final long HANDS_OFF_MS = 4000;

    /**
     * Not instantiable; every entry point is static.
     */
    private TranscriptSheet() {}

    /**
     * Picks the track to show: the device language (manual preferred over auto-captions), then
     * English, then any manual track, and the auto-captions only when nothing else stands.
     * Translated (tlang) and timing-optimized tracks are skipped.
     */
    static MediaSubtitle pick(List<MediaSubtitle> subs) {
        // A null list gives no track, and null entries are skipped by the loop below.
        if (subs == null) {
            return null;
        }
        // Language matching is by prefix of the code, so a device language "de" matches tracks
        // coded "de" or "de-DE".
        String lang = Locale.getDefault().getLanguage();
        MediaSubtitle self = null, english = null, manual = null, asr = null;
        for (MediaSubtitle s : subs) {
            String url = s != null ? s.getBaseUrl() : null;
            if (url == null || url.contains("tlang=") || url.contains("variant=timing-optimized")) {
                continue;
            }
            String lg = s.getLanguageCode() != null ? s.getLanguageCode() : "";
            boolean isAsr = "asr".equals(s.getType());
            // Example: tracks [de asr, de manual, de asr] in that order; the first sets self, the
            // manual one replaces it because self is asr, and the later asr cannot replace a
            // manual pick. Among manual matches, the first in the list wins.
            if ((lg.equals(lang) || lg.startsWith(lang + "-")) && (self == null || (!isAsr && "asr".equals(self.getType())))) {
                self = s;
            }
            // Only manual English tracks qualify here; an English asr track is reachable only
            // through self or the final asr fallback.
            if (!isAsr && english == null && lg.startsWith("en")) {
                english = s;
            }
            if (!isAsr && manual == null) {
                manual = s;
            }
            // The first asr track of any language is kept as the last resort.
            if (isAsr && asr == null) {
                asr = s;
            }
        }
        if (self != null) {
            return self;
        }
        if (english != null) {
            return english;
        }
        // Null when the list is empty or every entry was skipped.
        return manual != null ? manual : asr;
    }

    /**
     * The parsed lines written out as "[timestamp] text" lines. Fetches over the network, so it
     * must run off the main thread.
     */
    static String timedText(MediaSubtitle s) throws Exception {
        // Any existing fmt parameter is rewritten in place, keeping its ? or &. For example
        // "...?v=1&fmt=srv3&lang=en" becomes "...?v=1&fmt=json3&lang=en". With no fmt parameter at
        // all, "&fmt=json3" is appended.
        String url = s.getBaseUrl().replaceAll("([?&])fmt=[^&]*", "$1fmt=json3");
        if (!url.contains("fmt=json3")) {
            url += "&fmt=json3";
        }
        // Exceptions from the fetch or from parse are not caught here and reach the caller.
        List<Line> lines = parse(Lyrics.body(new Request.Builder().url(url).build()));
        StringBuilder out = new StringBuilder();
        for (Line line : lines) {
            // Each line comes out like "[1:05] hello world". Translations are not included, unlike
            // the copy-all button.
            out.append('[').append(line.time).append("] ").append(line.text).append('\n');
        }
        return out.toString();
    }

    /**
     * The modal transcript sheet.
     */
    static BottomSheetDialog create(Activity host, MediaSubtitle track, View anchor, Playback playback,
                                    boolean resumable) {
        BottomSheetDialog dialog = Haptics.watch(new BottomSheetDialog(host));
        View root = LayoutInflater.from(host).inflate(R.layout.sheet_mobile_transcript, null);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // No scrim over the video.
            window.setDimAmount(0f);
        }
        // With an anchor, sizing is handed to DescriptionSheet.fillUnder. Without one, an outside
        // tap no longer cancels the sheet.
        if (anchor != null) {
            DescriptionSheet.fillUnder(dialog, root, anchor);
        } else {
            dialog.setCanceledOnTouchOutside(false);
        }
        if (window != null && anchor != null) {
            LyricsSheet.leaveVideoFree(window, anchor);
        }
        // The close button dismisses the dialog, and isShowing feeds the liveness check. bind's
        // returned release is not kept here; the card relies on the detach hook that bind
        // registers.
        bind(root, dialog::dismiss, dialog::isShowing, track, playback, resumable);
        return dialog;
    }

    /**
     * The same card mounted into the side panel, in place of its transcript body.
     */
    static Runnable bindPanel(CommentsPanelLayout panel, MediaSubtitle track, Playback playback, boolean resumable) {
        // The panel's transcript_sheet_body placeholder is swapped for a freshly inflated
        // mobile_transcript_body at the same child index with the same layout params, so the
        // panel's layout order is kept. The sheet must contain that id, or getLayoutParams below
        // fails on null.
        ViewGroup sheet = (ViewGroup) panel.getSheet();
        View frame = sheet.findViewById(R.id.transcript_sheet_body);
        int index = sheet.indexOfChild(frame);
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        sheet.removeView(frame);
        sheet.addView(LayoutInflater.from(panel.getContext()).inflate(R.layout.mobile_transcript_body, sheet, false),
                index, params);
        // The release is returned so the panel's owner can stop the card itself as well as through
        // the detach hook.
        return bind(panel, panel::close, panel::isOpen, track, playback, resumable);
    }

    /**
     * Binds fetch, follow, search and copy to an already inflated card, and returns its release.
     */
    private static Runnable bind(View root, Runnable close, BooleanSupplier live, MediaSubtitle track,
                                 Playback playback, boolean resumable) {
        // alive turns false exactly once, at release, and every async callback checks it so a late
        // fetch cannot wire a released card. open adds the host's own state (dialog showing or
        // panel open) for the follow tick.
        boolean[] alive = {true};
        BooleanSupplier open = () -> alive[0] && live.getAsBoolean();
        // Holds show's release once the lines have landed. It is null before that, so a release
        // that comes earlier has nothing to stop, and the alive check in the posted callback keeps
        // show from ever running.
        Runnable[] yield = {null};
        View close_ = root.findViewById(R.id.transcript_sheet_close);
        EditText search = root.findViewById(R.id.transcript_sheet_search);
        close_.setOnClickListener(v -> close.run());
        // Released once, when the body is detached.
        Runnable onDetach = LyricsSheet.releaseOnDetach(root.findViewById(R.id.transcript_sheet_body), () -> {
            // This guard makes the release idempotent, since both the detach hook and the returned
            // handle can call it.
            if (!alive[0]) {
                return;
            }
            alive[0] = false;
            Runnable r = yield[0];
            if (r != null) {
                r.run();
            }
            close_.setOnClickListener(null);
            // The soft keyboard is hidden only when the search box had focus, so it does not stay
            // up after the card goes.
            if (search.hasFocus()) {
                search.clearFocus();
                InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
            }
        });
        // The label starts hidden on one line and is shown only if some text is built below.
        TextView language = root.findViewById(R.id.transcript_sheet_language);
        language.setMaxLines(1);
        language.setText(null);
        language.setVisibility(View.GONE);
        // Asterisks are stripped from the track name, so "English*" shows as "English"; an empty
        // name leaves lang empty.
        String lang = TextUtils.isEmpty(track.getName()) ? "" : track.getName().replace("*", "").trim();
        if (resumable) {
            // For a resumable card the label reads as the mobile_lyrics_none string, then " · "
            // and the track name when there is one, and may take two lines.
            lang = root.getContext().getString(R.string.mobile_lyrics_none) + (lang.isEmpty() ? "" : " \u00b7 " + lang);
            language.setMaxLines(2);
        }
        // The dual-caption translation target; empty when off.
        String target = DualCaptions.language(root.getContext());
        // The arrow is added only to a non-empty label. For example, with target "de" on an
        // English device the label reads "English → German", the target named in the default
        // locale.
        if (!lang.isEmpty() && !target.isEmpty()) {
            lang = lang + " \u2192 " + new Locale(target).getDisplayLanguage();
        }
        if (!lang.isEmpty()) {
            language.setText(lang);
            language.setVisibility(View.VISIBLE);
        }

        // Handler on the main looper, so the parse result is applied on the UI thread.
        Handler ui = new Handler(Looper.getMainLooper());
        // Same fmt rewrite as in timedText.
        String url = track.getBaseUrl().replaceAll("([?&])fmt=[^&]*", "$1fmt=json3");
        if (!url.contains("fmt=json3")) {
            url += "&fmt=json3";
        }
        final String json3 = url;
        // Fetch and parse run off the main thread. Any exception leaves lines null, which show
        // reports as failed, distinct from an empty list, which means the track had no text.
        Lyrics.POOL.execute(() -> {
            List<Line> lines = null;
            try {
                lines = parse(Lyrics.body(new Request.Builder().url(json3).build()));
            } catch (Exception e) {
                Log.w("Transcript", "fetch failed: " + e);
            }
            List<Line> result = lines;
            // Nothing is wired once the card was released before the result arrived, and show's
            // release is stored for the detach hook.
            ui.post(() -> {
                if (!alive[0]) {
                    return;
                }
                yield[0] = show(root, result, playback, open);
            });
        });
        return onDetach;
    }

    /**
     * Wires the loaded lines to the panel. Returns the release that stops the follow loop, the
     * replay loop, the translation scan and the listeners of this load.
     */
    private static Runnable show(View root, List<Line> lines, Playback playback, BooleanSupplier open) {
        // The loading indicator is hidden in both outcomes.
        root.findViewById(R.id.transcript_sheet_loading).setVisibility(View.GONE);
        if (lines == null || lines.isEmpty()) {
            TextView empty = root.findViewById(R.id.transcript_sheet_empty);
            // Null means the fetch or parse failed, and empty means no lines. Nothing was started,
            // so the release is a no-op.
            empty.setText(lines == null ? R.string.mobile_transcript_failed : R.string.mobile_transcript_none);
            empty.setVisibility(View.VISIBLE);
            return () -> {};
        }
        RecyclerView list = root.findViewById(R.id.transcript_sheet_list);
        Context ctx = list.getContext();
        LinearLayoutManager manager = new LinearLayoutManager(ctx);
        list.setLayoutManager(manager);

        // An empty target turns learning mode off: no replay buttons, no word taps and no
        // translation batches.
        String target = DualCaptions.language(root.getContext());
        // The line replay loop.
        long[] loop = {-1, -1}; // [start, end)
        boolean[] armed = {false}; // the position has been inside the window at least once
        // The loop runs through self-posts every REPLAY_TICK_MS while loop[1] >= 0. Writing -1
        // into loop[1] is the stop signal that every exit path uses.
        Runnable replay = new Runnable() {
            @Override
            public void run() {
                if (loop[1] < 0 || !list.isAttachedToWindow()) {
                    return;
                }
                // Example: the window is [10000, 12500). A position of 9600 arms the loop, since
                // it is within 500 ms before the start, while 9400 keeps waiting. Before arming, a
                // paused player is not taken as the end, so a seek that briefly pauses does not
                // kill the loop. Once armed, the loop pauses at 12440 or later, within one 40 ms
                // tick of the end.
                long now = playback.positionMs();
                if (!armed[0]) {
                    // Wait until the seek has landed inside the window.
                    armed[0] = now >= loop[0] - 500 && now < loop[1];
                } else if (!playback.playing()) {
                    // Paused elsewhere: the loop ends.
                    loop[1] = -1;
                    return;
                } else if (now >= loop[1] - 60) {
                    // Pause just short of the line's end.
                    playback.play(false);
                    loop[1] = -1;
                    return;
                }
                // Reposting is the only thing that keeps the loop going, so removeCallbacks in
                // yieldLoop stops it outright.
                list.postDelayed(this, REPLAY_TICK_MS);
            }
        };
        // Stops a running replay loop.
        Runnable yieldLoop = () -> {
            // Clearing loop[1] also makes an already queued run return at once.
            loop[1] = -1;
            list.removeCallbacks(replay);
        };
        boolean learn = !target.isEmpty();
        Adapter adapter = new Adapter(lines, learn,
                line -> {
                    // Any running replay is cancelled first, so it cannot pause playback at a
                    // different line's end after the seek.
                    yieldLoop.run();
                    playback.seek(line.startMs);
                },
                line -> {
                    yieldLoop.run();
                    // The window is the line's [startMs, endMs), with endMs already clamped by
                    // parse. The loop is disarmed until the seek lands, then playback starts and
                    // polling begins.
                    loop[0] = line.startMs;
                    loop[1] = line.endMs;
                    armed[0] = false;
                    playback.seek(line.startMs);
                    playback.play(true);
                    list.postDelayed(replay, REPLAY_TICK_MS);
                },
                (anchor, line, word, sx, sy) -> {
                    // The word card pauses playback itself, so a running replay is stopped before
                    // it opens.
                    yieldLoop.run();
                    wordCard(anchor, line, word, sx, sy, target, playback);
                });
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);

        // A separate flag for the translation worker, cleared first by the release so that no
        // further batch is requested or applied.
        boolean[] live = {true};
        // Translation order starts from the playhead as it stands when the lines load.
        long start = playback.positionMs();
        translate(lines, adapter, start, target, live);

        // The copy button appears only once there are lines to copy.
        root.findViewById(R.id.transcript_sheet_copy).setVisibility(View.VISIBLE);
        View copy = root.findViewById(R.id.transcript_sheet_copy);
        copy.setOnClickListener(v -> {
            // Each line is written as "0:05  text" with two spaces, and its translation, when
            // present, goes on the next line. trim drops the final newline.
            StringBuilder all = new StringBuilder();
            for (Line line : lines) {
                all.append(line.time).append("  ").append(line.text).append('\n');
                if (line.translation != null) {
                    all.append(line.translation).append('\n');
                }
            }
            copy(v.getContext(), all.toString().trim(), R.string.mobile_transcript_copied);
        });

        EditText search = root.findViewById(R.id.transcript_sheet_search);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {}

            @Override
            public void afterTextChanged(Editable s) {
                // After filtering, positions refer to the shown list, so the list jumps back to
                // the top.
                adapter.filter(s.toString());
                list.scrollToPosition(0);
            }
        };
        search.addTextChangedListener(watcher);

        // Starting at -HANDS_OFF_MS makes the elapsed check pass from the first tick, so
        // auto-scroll is allowed before any touch.
        long[] handsOff = {-HANDS_OFF_MS};
        list.setOnTouchListener((v, event) -> {
            // Any touch event except a cancel, including moves, restarts the hands-off window.
            // Returning false leaves scrolling and clicks to the list.
            if (event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                handsOff[0] = SystemClock.uptimeMillis();
            }
            return false;
        });
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // Returning without a repost ends the follow loop for good once the card is closed
                // or detached.
                if (!open.getAsBoolean() || !list.isAttachedToWindow()) {
                    return;
                }
                long now = playback.positionMs();
                // said runs before word because word reads mSaid, and a line change resets mWord
                // so that the new line's first word counts as a change.
                int at = adapter.said(now);
                // Repaint the current word in place when it changes.
                if (adapter.word(now) && at >= 0) {
                    // The visible row's text is restyled directly through paint instead of
                    // rebinding the whole row.
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(at);
                    if (holder instanceof Adapter.Holder) {
                        adapter.paint((Adapter.Holder) holder);
                    }
                }
                // Auto-scroll needs a current line in the shown list, no touch in the last
                // HANDS_OFF_MS and an empty search box.
                if (at >= 0
                        && SystemClock.uptimeMillis() - handsOff[0] > HANDS_OFF_MS
                        && TextUtils.isEmpty(search.getText())) {
                    // The scroller puts the row's top a quarter of the way down. With a box of
                    // 0..800 the target is 200, so a row at 600 gets dt = -400.
                    LinearSmoothScroller scroller = new LinearSmoothScroller(list.getContext()) {
                        @Override
                        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snap) {
                            return (boxStart + (boxEnd - boxStart) / 4) - viewStart; // a quarter from the top
                        }

                        @Override
                        protected int getVerticalSnapPreference() {
                            return SNAP_TO_START;
                        }
                    };
                    // Don't start a new scroll while one is still running.
                    View row = manager.findViewByPosition(at);
                    // slack is how far the row sits below the quarter line. A positive value needs
                    // scrolling direction 1, so near either end of the list, where the row cannot
                    // reach the quarter line, no scroll is started.
                    int slack = row != null ? row.getTop() - list.getHeight() / 4 : 0;
                    if (!manager.isSmoothScrolling()
                            && (row == null || list.canScrollVertically(slack > 0 ? 1 : -1))) {
                        // A row that is not laid out is jumped to directly, with its top a quarter
                        // of the height down.
                        if (row == null) {
                            manager.scrollToPositionWithOffset(at, list.getHeight() / 4);
                        } else if (Math.abs(row.getTop() - list.getHeight() / 4) > row.getHeight()) {
                            scroller.setTargetPosition(at);
                            manager.startSmoothScroll(scroller);
                        }
                    }
                }
                // Reposts while the card is open; the release removes it with removeCallbacks.
                list.postDelayed(this, TICK_MS);
            }
        };
        // The first tick is posted so that it runs after the list's first layout.
        list.post(tick);
        // live is cleared first so that in-flight translation posts are dropped, then the replay
        // loop, tick, scroll and listeners are stopped or detached.
        return () -> {
            live[0] = false;
            yieldLoop.run();
            copy.setOnClickListener(null);
            list.removeCallbacks(tick);
            list.stopScroll();
            list.setOnTouchListener(null);
            search.removeTextChangedListener(watcher);
        };
    }

    /**
     * Translates the lines in batches of 40: from the batch around the playhead forward, then the
     * batches before it.
     */
    private static void translate(List<Line> lines, Adapter adapter, long now, String target, boolean[] live) {
        // No translation target means no work.
        if (target.isEmpty()) {
            return;
        }
        // cursor ends at the last line starting at or before now, or 0 when none has started.
        int cursor = 0;
        while (cursor + 1 < lines.size() && lines.get(cursor + 1).startMs <= now) {
            cursor++;
        }
        final int batch = 40;
        // Example: cursor 93 gives nearest 80. With 200 lines the batches run 80, 120, 160, then
        // 0, 40.
        final int nearest = cursor - cursor % batch;
        Handler ui = new Handler(Looper.getMainLooper());
        Lyrics.POOL.execute(() -> {
            List<Integer> starts = new ArrayList<>();
            for (int i = nearest; i < lines.size(); i += batch) {
                starts.add(i);
            }
            for (int i = 0; i < nearest; i += batch) {
                starts.add(i);
            }
            for (int i : starts) {
                // live is checked before each request, so a release stops the worker after at most
                // one more request.
                if (!live[0]) {
                    return;
                }
                List<String> texts = new ArrayList<>();
                // The last batch may be short; with 95 lines the batch at 80 covers indices 80 to
                // 94.
                for (Line line : lines.subList(i, Math.min(lines.size(), i + batch))) {
                    texts.add(line.text);
                }
                final String[] out;
                try {
                    out = DualCaptions.translateBatch(texts, target);
                    // A null result or an exception abandons all remaining batches.
                    if (out == null) {
                        return;
                    }
                } catch (Exception e) {
                    Log.w("Transcript", "translate failed: " + e);
                    return;
                }
                final int at = i;
                // Results go back to the main thread with their offset in the full list, and live
                // is checked again there.
                ui.post(() -> {
                    if (live[0]) {
                        adapter.setTranslations(at, out);
                    }
                });
            }
        });
    }

    private static void copy(Context ctx, String text, int toastRes) {
        // Without a clipboard service nothing is copied and no message is shown.
        ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clip != null) {
            clip.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.mobile_transcript), text));
            // Android 13+ confirms the copy with its own overlay.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                MobileSnackbar.show(ctx, toastRes);
            }
        }
    }

    /**
     * Events without a segs array are skipped, and the rest become one Line each, kept in event
     * order.
     */
    private static List<Line> parse(String json) throws Exception {
        JSONArray events = new JSONObject(json).optJSONArray("events");
        List<Line> out = new ArrayList<>();
        if (events == null) {
            return out;
        }
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            JSONArray segs = event != null ? event.optJSONArray("segs") : null;
            if (segs == null) {
                continue;
            }
            // optLong yields 0 when tStartMs or dDurationMs is missing.
            long to = event.optLong("tStartMs");
            long dur = event.optLong("dDurationMs");
            StringBuilder text = new StringBuilder();
            List<Integer> wordAt = new ArrayList<>();
            List<Long> wordMs = new ArrayList<>();
            for (int j = 0; j < segs.length(); j++) {
                JSONObject seg = segs.optJSONObject(j);
                // Newlines and whitespace runs inside a segment collapse to single spaces, and
                // empty segments are dropped so they do not take a word slot.
                String utf8 = seg != null ? seg.optString("utf8").replace('\n', ' ').replaceAll("\\s+", " ").trim() : "";
                if (utf8.isEmpty()) {
                    continue;
                }
                // Segments are joined with one space, and each segment's start offset and absolute
                // time are recorded. Segs "hello" at offset 0 and "world" at offset 400 on an
                // event at 1000 give "hello world", wordAt [0, 6] and wordMs [1000, 1400].
                if (text.length() > 0) {
                    text.append(' ');
                }
                wordAt.add(text.length());
                wordMs.add(to + seg.optLong("tOffsetMs"));
                text.append(utf8);
            }
            if (text.length() > 0) {
                int[] starts = new int[wordAt.size()];
                long[] times = new long[wordMs.size()];
                for (int j = 0; j < starts.length; j++) {
                    starts[j] = wordAt.get(j);
                    times[j] = wordMs.get(j);
                }
                // A missing or zero duration leaves the end open (Long.MAX_VALUE) until the clamps
                // below.
                out.add(new Line(to, dur > 0 ? to + dur : Long.MAX_VALUE, text.toString(), starts, times));
            }
        }
        for (int i = 0; i + 1 < out.size(); i++) {
            out.get(i).endMs = Math.min(out.get(i).endMs, out.get(i + 1).startMs);
        }
        // A still open-ended last line is given five seconds.
        if (!out.isEmpty() && out.get(out.size() - 1).endMs == Long.MAX_VALUE) {
            out.get(out.size() - 1).endMs = out.get(out.size() - 1).startMs + 5000;
        }
        return out;
    }

    /**
     * Truncates to whole seconds: 65000 gives "1:05" and 3725000 gives "1:02:05".
     */
    private static String time(long ms) {
        long total = ms / 1000;
        if (total >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
        }
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    /**
     * The player controls the transcript needs.
     */
    interface Playback {
        /**
         * Polled on the main thread by the follow and replay loops.
         */
        long positionMs();

        /**
         * 0 while unknown.
         */
        default long durationMs() {
            return 0;
        }

        boolean playing();

        /**
         * false pauses and true plays; the replay loop and word card use both.
         */
        void play(boolean on);

        void seek(long ms);
    }

    /**
     * A tap on a word in a row.
     */
    private interface OnWord {
        /**
         * x and y are the touch point in the text view's own coordinates, as recorded from its
         * MotionEvent.
         */
        void tapped(TextView text, Line line, String word, float x, float y);
    }

    /**
     * A popup card with the tapped word's translation. Playback pauses while it shows and resumes
     * on dismiss if it was playing.
     */
    private static void wordCard(TextView anchor, Line line, String word, float x, float y,
                                 String target, Playback playback) {
        Context ctx = anchor.getContext();
        // Whether playback was running is captured before pausing, so dismissing resumes only what
        // this card paused.
        boolean resume = playback.playing();
        playback.play(false);
        float dp = ctx.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * dp);
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(pad, Math.round(12 * dp), pad, Math.round(14 * dp));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(ContextCompat.getColor(ctx, R.color.mobile_color_menu_surface));
        panel.setCornerRadius(16 * dp);
        panel.setStroke(Math.max(1, Math.round(dp)), ContextCompat.getColor(ctx, R.color.mobile_color_divider));
        card.setBackground(panel);
        int onSurface = ContextCompat.getColor(ctx, R.color.mobile_color_on_surface);
        int secondary = ContextCompat.getColor(ctx, R.color.mobile_color_on_surface_secondary);
        TextView head = cardText(card, word, 20, onSurface, 0);
        head.setTypeface(head.getTypeface(), Typeface.BOLD);
        // The "…" hint is a placeholder until the lookup below answers.
        TextView hint = cardText(card, "…", 17, ContextCompat.getColor(ctx, R.color.mobile_color_link), 2);
        TextView alt = cardText(card, null, 13, secondary, 6);
        alt.setVisibility(View.GONE);
        // The context block shows the whole line, plus its translation when one has arrived.
        cardText(card, line.translation != null ? line.text + "\n" + line.translation : line.text, 13, secondary, 10)
                .setLineSpacing(0, 1.1f);
        int screen = ctx.getResources().getDisplayMetrics().widthPixels;
        // 300 dp capped by the screen minus padding. At density 3 on a 1080 px screen, pad is 48,
        // so the width is min(900, 984) = 900.
        int width = Math.min(Math.round(300 * dp), screen - pad * 2);
        PopupWindow pop = new PopupWindow(card, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setOutsideTouchable(true);
        pop.setElevation(8 * dp);
        pop.setOnDismissListener(() -> {
            if (resume) {
                playback.play(true);
            }
        });

        // The card is measured before showing so that its height can decide whether it fits above
        // the word.
        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // The card is centred on the tap and clamped to half a pad from either edge. With screen
        // 1080, width 900 and pad 48, left stays within 24..156, so a tap at 100 gives 24.
        int left = Math.max(pad / 2, Math.min(screen - width - pad / 2, loc[0] + Math.round(x) - width / 2));
        // base sits 14 dp above the touch point. The card goes 8 dp above that unless its top
        // would fall within 48 dp of the screen top.
        int base = loc[1] + Math.round(y) - Math.round(14 * dp);
        int top = base - card.getMeasuredHeight() - Math.round(8 * dp);
        if (top < Math.round(48 * dp)) {
            top = base + Math.round(36 * dp); // below the line instead
        }
        pop.showAtLocation(anchor, Gravity.TOP | Gravity.START, left, top);

        Handler ui = new Handler(Looper.getMainLooper());
        // The lookup runs off the main thread. On failure it both tries the translator app and
        // shows the failure text; if the app opens, the popup is dismissed and the later update is
        // skipped by the isShowing check.
        Lyrics.POOL.execute(() -> {
            String[] lex;
            try {
                lex = CommentTranslator.word(word, target);
            } catch (Exception e) {
                Log.w("Transcript", "word translate failed: " + e);
                // Fall back to the translator app if it can take the word.
                ui.post(() -> {
                    if (pop.isShowing() && CommentTranslator.openApp(ctx, word)) {
                        pop.dismiss();
                    }
                });
                lex = new String[]{ctx.getString(R.string.mobile_transcript_word_failed), ""};
            }
            String[] result = lex;
            ui.post(() -> {
                if (!pop.isShowing()) {
                    return;
                }
                // A null result hides the hint. Otherwise the first entry becomes the hint and a
                // non-empty second entry is shown as the alternative line.
                if (result == null) {
                    hint.setVisibility(View.GONE);
                } else {
                    hint.setText(result[0]);
                    if (!result[1].isEmpty()) {
                        alt.setText(result[1]);
                        alt.setVisibility(View.VISIBLE);
                    }
                }
            });
        });
    }

    /**
     * Appends a full-width text view with an sp size and a dp top margin, and returns it so
     * callers can restyle or update it.
     */
    private static TextView cardText(ViewGroup card, CharSequence text, int sp, int color, int topDp) {
        TextView view = new TextView(card.getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Math.round(topDp * card.getResources().getDisplayMetrics().density);
        card.addView(view, params);
        return view;
    }

    /**
     * The word under the given point of a text view, or null when the point is off the text.
     */
    private static String wordAt(TextView view, float x, float y) {
        Layout layout = view.getLayout();
        // No layout exists before the first layout pass, so no word is found.
        if (layout == null) {
            return null;
        }
        // Padding is subtracted to turn view coordinates into layout coordinates.
        int row = layout.getLineForVertical(Math.round(y) - view.getTotalPaddingTop());
        float px = x - view.getTotalPaddingLeft();
        if (px < layout.getLineLeft(row) || px > layout.getLineRight(row)) {
            return null; // the whitespace past the text is not the word behind it
        }
        CharSequence text = view.getText();
        // The offset is expanded both ways over word characters. In "don't stop", an offset of 5
        // (just after the t) walks back to 0 and stops at the space, giving "don't".
        int at = Math.min(layout.getOffsetForHorizontal(row, px), text.length());
        int from = at, to = at;
        while (from > 0 && isWordChar(text.charAt(from - 1))) {
            from--;
        }
        while (to < text.length() && isWordChar(text.charAt(to))) {
            to++;
        }
        // Null when the offset sits between two non-word characters, such as on punctuation.
        return to > from ? text.subSequence(from, to).toString() : null;
    }

    /**
     * Letters, digits, both apostrophe marks and the hyphen belong to a word.
     */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '\'' || c == '\u2019' || c == '-';
    }

    /**
     * One timed transcript line.
     */
    static final class Line {
        final long startMs;
        /**
         * Not final because parse clamps it after construction.
         */
        long endMs;
        final String text;
        /**
         * Preformatted once with time(), for the row, the copy text and timedText.
         */
        final String time;
        /**
         * The offsets in {@link #text} where each segment starts, with the playback times of
         * those segments.
         */
        final int[] wordAt;
        /**
         * Parallel to wordAt, with the same length and index.
         */
        final long[] wordMs;
        /**
         * Null until its batch arrives; written on the main thread by setTranslations.
         */
        String translation;

        Line(long startMs, long endMs, String text, int[] wordAt, long[] wordMs) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
            this.time = TranscriptSheet.time(startMs);
            this.wordAt = wordAt;
            this.wordMs = wordMs;
        }
    }

    /**
     * mAll is the parsed list in start order. mShown is either the same instance or a filtered
     * copy, and setTranslations relies on that identity. mSaid is the current line object and
     * mWord its current segment index.
     */
    private static final class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        private final List<Line> mAll;
        private final Consumer<Line> mOnTap;
        private final Consumer<Line> mOnReplay;
        private final OnWord mOnWord;
        private final boolean mLearning;
        private List<Line> mShown;
        private Line mSaid;
        private int mWord = -1;

        Adapter(List<Line> lines, boolean learning, Consumer<Line> onTap, Consumer<Line> onReplay, OnWord onWord) {
            mAll = lines;
            mShown = lines;
            mLearning = learning;
            mOnTap = onTap;
            mOnReplay = onReplay;
            mOnWord = onWord;
        }

        void filter(String query) {
            // A case-insensitive substring match on the text or the translation. A blank query
            // restores mAll itself.
            String q = query.trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty()) {
                mShown = mAll;
            } else {
                mShown = new ArrayList<>();
                for (Line line : mAll) {
                    if (line.text.toLowerCase(Locale.ROOT).contains(q)
                            || (line.translation != null && line.translation.toLowerCase(Locale.ROOT).contains(q))) {
                        mShown.add(line);
                    }
                }
            }
            notifyDataSetChanged();
        }

        void setTranslations(int start, String[] translations) {
            // Entries past the end of mAll are ignored.
            for (int i = 0; i < translations.length && start + i < mAll.size(); i++) {
                mAll.get(start + i).translation = translations[i];
            }
            // Positions only match while the unfiltered list is shown.
            if (mShown == mAll) {
                // Example: start 80, 40 translations and 95 lines refresh 15 rows.
                notifyItemRangeChanged(start, Math.min(translations.length, mAll.size() - start));
            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * Updates the line the playback time falls on and returns its index in the shown list
         * (-1 when none is said yet, or it is filtered out).
         */
        int said(long now) {
            // The scan stops at the first line starting after now, so it relies on mAll being in
            // start order. In a gap the previous line stays current, and before the first line
            // there is none.
            Line found = null;
            for (Line line : mAll) {
                if (line.startMs > now) {
                    break;
                }
                found = line;
            }
            // When the line object changes, the old and new rows are rebound, and mWord resets so
            // word() reports a change.
            if (found != mSaid) {
                int was = mShown.indexOf(mSaid);
                mSaid = found;
                mWord = -1;
                if (was >= 0) {
                    notifyItemChanged(was);
                }
                int at = mShown.indexOf(found);
                if (at >= 0) {
                    notifyItemChanged(at);
                }
            }
            // Also -1 when the current line is filtered out of the shown list.
            return found != null ? mShown.indexOf(found) : -1;
        }

        /**
         * Updates the word being said in the current line; returns whether it changed.
         */
        boolean word(long now) {
            int word = -1;
            // Only multi-segment lines get a word highlight, and only before the line's end. With
            // wordMs [1000, 1400, 1900] at now 1500 the word is 1.
            if (mSaid != null && mSaid.wordMs.length > 1 && now < mSaid.endMs) {
                for (int i = 0; i < mSaid.wordMs.length && mSaid.wordMs[i] <= now; i++) {
                    word = i;
                }
            }
            boolean changed = word != mWord;
            mWord = word;
            return changed;
        }

        /**
         * Sets a row's text, highlighting the word being said when the row is the current line.
         */
        void paint(Holder holder) {
            Line line = holder.line;
            if (line == null || line != mSaid || mWord < 0) {
                holder.text.setText(line != null ? line.text : null);
                return;
            }
            // The highlight stops before the joining space. In "hello world", mWord 0 spans 0..5.
            int start = line.wordAt[mWord];
            int end = mWord + 1 < line.wordAt.length ? line.wordAt[mWord + 1] - 1 : line.text.length();
            SpannableString spanned = new SpannableString(line.text);
            spanned.setSpan(new ForegroundColorSpan(
                            ContextCompat.getColor(holder.itemView.getContext(), R.color.mobile_color_link)),
                    start, end, 0);
            spanned.setSpan(new UnderlineSpan(), start, end, 0);
            holder.text.setText(spanned);
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mobile_transcript_row, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // holder.line is set before paint because paint reads it.
            Line line = mShown.get(position);
            boolean current = line == mSaid;
            holder.line = line;
            holder.time.setText(line.time);
            paint(holder);
            // The current line uses the primary color and the others the secondary one; the
            // translation follows the text's color.
            holder.text.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    current ? R.color.mobile_color_on_surface : R.color.mobile_color_on_surface_secondary));
            holder.itemView.setSelected(current);
            holder.translation.setText(line.translation);
            holder.translation.setVisibility(line.translation != null ? View.VISIBLE : View.GONE);
            holder.translation.setTextColor(holder.text.getCurrentTextColor());
            holder.itemView.setOnClickListener(v -> mOnTap.accept(line));
            // A long press copies the line, with its translation when present.
            View.OnLongClickListener copy_ = v -> {
                Context ctx = v.getContext();
                copy(ctx, line.translation != null ? line.text + "\n" + line.translation : line.text,
                        R.string.mobile_transcript_line_copied);
                return true;
            };
            holder.itemView.setOnLongClickListener(copy_);
            // The replay button exists only in learning mode.
            holder.replay.setVisibility(mLearning ? View.VISIBLE : View.GONE);
            holder.replay.setOnClickListener(mLearning ? v -> mOnReplay.accept(line) : null);
            // Recycled holders keep their listeners, so they are set or cleared on every bind.
            if (mLearning) {
                // The touch listener records the last touch point for the click that follows, and
                // returns false so the click still fires.
                float[] at = new float[2];
                holder.text.setOnTouchListener((v, event) -> {
                    at[0] = event.getX();
                    at[1] = event.getY();
                    return false;
                });
                holder.text.setOnClickListener(v -> {
                    String word = wordAt(holder.text, at[0], at[1]);
                    if (word != null) {
                        mOnWord.tapped(holder.text, line, word, at[0], at[1]);
                    } else {
                        mOnTap.accept(line); // off a word the row seeks
                    }
                });
                holder.text.setOnLongClickListener(copy_);
            } else {
                holder.text.setOnTouchListener(null);
                holder.text.setOnClickListener(null);
                holder.text.setOnLongClickListener(null);
                // Setting a click listener makes the view clickable, so it is turned off
                // explicitly; the non-clickable text then leaves taps to the row.
                holder.text.setClickable(false);
                holder.text.setLongClickable(false);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shown list, so filtering changes the positions.
            return mShown.size();
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final TextView time;
            final TextView text;
            final TextView translation;
            final View replay;
            /** Null while unbound. */
            Line line;

            Holder(View view) {
                super(view);
                time = view.findViewById(R.id.transcript_row_time);
                text = view.findViewById(R.id.transcript_row_text);
                translation = view.findViewById(R.id.transcript_row_translation);
                replay = view.findViewById(R.id.transcript_row_replay);
            }
        }
    }
}
