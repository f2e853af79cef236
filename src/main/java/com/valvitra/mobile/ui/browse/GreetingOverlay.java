/*
 * Shows a full-screen veil over the browse screen that fades and scales in with a time-of-day
 * greeting, a quote that differs from the previous one, a card of the past week's usage and a
 * start/stop timer card, followed by shortcut rows. The meeTune flag picks one of two modes: one
 * reads the sleep timer and listening stats, the other the focus timer and watching stats. show()
 * binds fresh data and registers the back callback. Every exit goes through hide(), which
 * unregisters that callback and stops the timer card's re-binding loop. The last quote index is
 * static, so every instance in the process shares it.
 */
package com.valvitra.mobile.ui.browse;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.AppUpdatePresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.FocusTimer;
import com.valvitra.mobile.ui.common.Glass;
import com.valvitra.mobile.ui.common.GlassView;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.common.UsageStats;
import com.valvitra.mobile.ui.playback.SleepTimer;
import com.valvitra.mobile.ui.settings.MobileSettingsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * The greeting overlay: a blurred veil with a greeting, a quote, the usage
 * stats card, a timer card and shortcut rows.
 */
public final class GreetingOverlay {
    /** Sleep timer lengths the label cycles through, in minutes. */
    private static final int[] SLEEP_MINUTES = {15, 30, 45, 60, 90};

    /** Parts of the day, keyed by the hour {@link #period} buckets: 5-12, 12-17, 17-21, night. */
    private static final int[] PERIODS = {
            R.string.mobile_greet_morning,
            R.string.mobile_greet_afternoon,
            R.string.mobile_greet_evening,
            R.string.mobile_greet_night,
    };

    /** The last quote shown, so the next one differs from it. */
    private static int sLastQuote = -1;

    private final ComponentActivity mActivity;
    /**
     * Fixed for the life of the instance; every mode branch below reads it to choose the sleep
     * timer and listening stats over the focus timer and watching stats.
     */
    private final boolean mMeeTune;
    private final View mOverlay;
    /**
     * The view every glass surface samples when blurring; the veil and each card pass it to
     * Glass.blur.
     */
    private final View mBlurTarget;
    private final ViewGroup mContent;
    private final TextView mTitle;
    private final TextView mLine;
    /**
     * Root of the stats card, whose number cells, bars and day labels bindStats rebuilds on every
     * show.
     */
    private final View mStats;
    /**
     * Root of the timer card and also the view the tick is posted on, so removeCallbacks on it
     * cancels any pending tick.
     */
    private final View mTimer;

    /** Back hides the greeting; registered only while it shows. */
    private final OnBackPressedCallback mBack = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            hide();
        }
    };

    /**
     * Builds the card stack once, in this order inside mContent: stats card, timer card, then
     * shortcut rows. In meeTune mode it adds a single settings row that runs meeTuneSettings, and
     * returns before the long-press editor and the other shortcuts are wired. No data is bound
     * here; show() does that.
     */
    public GreetingOverlay(ComponentActivity activity, View overlay, View featuredBlurTarget, boolean meeTune,
            Runnable meeTuneSettings) {
        mActivity = activity;
        mMeeTune = meeTune;
        mOverlay = overlay;
        mBlurTarget = featuredBlurTarget;
        mContent = overlay.findViewById(R.id.mobile_greet_content);
        mTitle = overlay.findViewById(R.id.mobile_greet_title);
        mLine = overlay.findViewById(R.id.mobile_greet_line);
        // Make the dim area under the cards blur
        Glass.blur(overlay, featuredBlurTarget);
        overlay.setOnClickListener(v -> hide());

        View stats = LayoutInflater.from(activity).inflate(R.layout.item_mobile_greet_stats, mContent, false);
        mStats = stats;
        mContent.addView(stats);
        // frost casts to GlassView, so the inflated stats layout's root must be one.
        frost(stats);
        ((TextView) stats.findViewById(R.id.stats_hero_label))
                .setText(meeTune ? R.string.meetune_stats_hero_label : R.string.mobile_stats_hero_label);

        LayoutInflater inflater = LayoutInflater.from(activity);

        View timer = inflater.inflate(R.layout.item_mobile_greet_focus, mContent, false);
        mTimer = timer;
        mContent.addView(timer);
        frost(timer);
        timer.findViewById(R.id.focus_label).setOnClickListener(this::pickMinutes);
        timer.findViewById(R.id.focus_toggle).setOnClickListener(this::toggleTimer);
        if (meeTune) {
            // Wraps its content, but no narrower than the layout's width
            timer.setMinimumWidth(timer.getLayoutParams().width);
            // Must follow the read above: once overwritten, getLayoutParams().width no longer
            // holds the layout's declared width.
            timer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            addOption(mContent, R.drawable.ic_mobile_settings, R.string.meetune_settings, meeTuneSettings);
            return;
        }
        timer.findViewById(R.id.focus_label).setOnLongClickListener(v -> {
            // While the focus timer runs, returning false leaves the long press unconsumed, so it
            // falls through to the tap handler, which also ignores a running timer.
            if (FocusTimer.remainingMs() >= 0) return false;
            askMinutes();
            return true;
        });

        addOption(mContent, R.drawable.ic_mobile_settings, R.string.header_settings,
                () -> open(null));
        addOption(mContent, R.drawable.ic_settings_customize, R.string.mobile_settings_customize,
                () -> open("customize"));
        // When in-app updates are disabled, the row opens the settings about page instead of
        // starting the update check.
        addOption(mContent, R.drawable.ic_mobile_update, R.string.check_for_updates, () -> {
            if (AppUpdatePresenter.isInAppUpdatesDisabled())
                open("about");
            else
                AppUpdatePresenter.instance(mActivity).start(true);
        });
    }

    /**
     * Adds one shortcut row with a start-side icon. A tap hides the overlay first and then runs
     * the action, so the veil is already fading when the action opens another screen.
     */
    private void addOption(ViewGroup parent, int icon, int label, Runnable action) {
        View row = LayoutInflater.from(mActivity).inflate(R.layout.item_mobile_greet_option, parent, false);
        TextView text = row.findViewById(R.id.mobile_greet_option_label);
        text.setText(label);
        text.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        frost(row);
        row.setOnClickListener(v -> {
            hide();
            action.run();
        });
        parent.addView(row);
    }

    /** The shared frost: every card blurs what shows behind it. */
    private void frost(View card) {
        GlassView glass = (GlassView) card;
        // Every card gets the same 28f radius, so they all look alike.
        glass.setBlur(28f);
        Glass.blur(card, mBlurTarget);
    }

    /** Settings straight on the page the row points at, home when it points nowhere. */
    private void open(String page) {
        // Passes the page key straight to MobileSettingsActivity.intent; this class only uses
        // null, "customize" and "about".
        mActivity.startActivity(MobileSettingsActivity.intent(mActivity, page));
    }

    /**
     * Everything is rebound on each show, so the greeting, quote, stats and timer reflect the
     * moment of opening, not the moment of construction.
     */
    public void show() {
        // Example: at 21:30 HOUR_OF_DAY is 21, period returns 3 and the night greeting shows.
        int period = period(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        mTitle.setText(PERIODS[period]);

        String[] quotes = mActivity.getResources().getStringArray(R.array.mobile_greet_quotes);
        // Storing the result feeds the next show, so two shows in a row get different quotes
        // whenever the array holds two or more.
        sLastQuote = nextQuote(quotes.length, sLastQuote, new Random());
        mLine.setText(quotes[sLastQuote]);
        bindStats();
        bindTimer();

        // Removing before adding keeps the callback registered only once, even when show runs
        // twice without a hide in between.
        mBack.remove();
        mActivity.getOnBackPressedDispatcher().addCallback(mBack);

        // Cancels any running fade or scale first, so a hide still fading out does not run against
        // the fade-in below.
        mOverlay.animate().cancel();
        mContent.animate().cancel();
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.setAlpha(0f);
        mOverlay.animate().alpha(1f).setDuration(250)
                .setInterpolator(Motion.EMPHASIZED_DECELERATE).start();
        // Content starts at 92% and grows to full size over the same 250 ms as the fade.
        mContent.setScaleX(0.92f);
        mContent.setScaleY(0.92f);
        mContent.animate().scaleX(1f).scaleY(1f).setDuration(250)
                .setInterpolator(Motion.EMPHASIZED_DECELERATE).start();
    }

    /**
     * Can be called when already hidden: the back callback and any pending tick are dropped first,
     * and only the fade-out is skipped.
     */
    private void hide() {
        mBack.remove();
        // Left pending, the tick is the one thing that still reaches into the hidden view
        mTimer.removeCallbacks(mTimerTick);
        if (mOverlay.getVisibility() != View.VISIBLE) return;
        mOverlay.animate().cancel();
        // GONE is set only after alpha reaches 0, so the 200 ms fade stays visible.
        mOverlay.animate().alpha(0f).setDuration(200)
                .setInterpolator(Motion.EMPHASIZED_ACCELERATE)
                .withEndAction(() -> mOverlay.setVisibility(View.GONE))
                .start();
    }

    /** Type a custom focus length in minutes. */
    private void askMinutes() {
        float density = mActivity.getResources().getDisplayMetrics().density;
        EditText input = new EditText(mActivity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Three digits cap the entry at 999.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        input.setHint(R.string.mobile_focus_custom_hint);
        input.setText(String.valueOf(FocusTimer.minutes()));
        input.setSelectAllOnFocus(true);
        FrameLayout box = new FrameLayout(mActivity);
        // 24dp side padding and 8dp top padding, converted with the display density; at a density
        // of 2 that is 48px and 16px.
        int pad = Math.round(24 * density);
        box.setPadding(pad, Math.round(8 * density), pad, 0);
        box.addView(input);

        AlertDialog dialog = FocusTimer.frosted(new MaterialAlertDialogBuilder(mActivity,
                R.style.MobileAlertDialog)
                .setTitle(R.string.mobile_focus_custom_title)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    int value;
                    try {
                        // An empty field fails to parse, and the dialog then closes without
                        // changing anything.
                        value = Integer.parseInt(input.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // The typed value goes through unchanged; bindTimer then repaints the idle
                    // label with whatever length FocusTimer now reports.
                    FocusTimer.setMinutes(value);
                    bindTimer();
                })
                .setNegativeButton(android.R.string.cancel, null));
        // Focus and the visible soft-input mode are set once the dialog window exists, which is
        // why this waits for the show callback.
        dialog.setOnShowListener(d -> {
            input.requestFocus();
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        });
        dialog.show();
    }

    /** The length the timer would start with: the sleep timer's or the focus timer's. */
    private int pickedMinutes() {
        if (mMeeTune) {
            return SleepTimer.lastMinutes();
        }
        return FocusTimer.minutes();
    }

    /**
     * A negative remaining time means idle. In meeTune mode, an end-of-video sleep timer has no
     * countdown but still counts as running.
     */
    private boolean timerRunning() {
        if (mMeeTune) {
            return SleepTimer.remainingMs() >= 0 || SleepTimer.isEndOfVideo();
        }
        return FocusTimer.remainingMs() >= 0;
    }

    /** Cycle the picked length; nothing else to change while it is counting. */
    private void pickMinutes(View view) {
        if (timerRunning()) return;
        Haptics.tick(view);
        if (mMeeTune) {
            // Next sleep length above the current one, wrapping to the first
            int current = pickedMinutes();
            // Starts at the first entry so that running off the end wraps: 30 gives 45, 90 finds
            // nothing larger and gives 15, and an off-list 20 gives 30.
            int next = SLEEP_MINUTES[0];
            for (int minutes : SLEEP_MINUTES) {
                if (minutes > current) {
                    next = minutes;
                    break;
                }
            }
            SleepTimer.setLastMinutes(next);
        } else {
            // The focus timer cycles its own presets.
            FocusTimer.nextMinutes();
        }
        bindTimer();
    }

    /**
     * Stops a running timer and keeps the overlay open with a refreshed card. Otherwise it starts
     * one with the picked length, hides the overlay and reports the length in a snackbar.
     */
    private void toggleTimer(View view) {
        Motion.nudge(view);
        if (timerRunning()) {
            if (mMeeTune) {
                // set(0) is how the sleep timer is switched off here; the focus timer has its own
                // stop.
                SleepTimer.set(0);
                MobileSnackbar.show(mActivity, R.string.mobile_sleep_toast_off);
            } else {
                FocusTimer.stop();
            }
            bindTimer();
            return;
        }
        // Read before starting, so the message names the length that was picked.
        int minutes = pickedMinutes();
        String message;
        if (mMeeTune) {
            SleepTimer.set(minutes);
            message = mActivity.getString(R.string.mobile_sleep_toast_minutes, mActivity.getResources()
                    .getQuantityString(R.plurals.mobile_settings_minutes, minutes, minutes));
        } else {
            FocusTimer.start();
            // Focus mode reports a bare number, while the sleep message goes through the minutes
            // plural.
            message = mActivity.getString(R.string.mobile_focus_started, minutes);
        }
        hide();
        MobileSnackbar.show(mActivity, message);
    }

    /** Paint the current editor / running state into the timer card. */
    private void bindTimer() {
        // Drops any pending tick first, so at most one is ever queued, whichever path reached
        // bindTimer.
        mTimer.removeCallbacks(mTimerTick);
        long left = mMeeTune ? SleepTimer.remainingMs() : FocusTimer.remainingMs();
        boolean endOfSong = mMeeTune && SleepTimer.isEndOfVideo();
        boolean running = left >= 0 || endOfSong;
        TextView label = mTimer.findViewById(R.id.focus_label);
        ImageButton toggle = mTimer.findViewById(R.id.focus_toggle);
        if (running) {
            String time = endOfSong ? mActivity.getString(R.string.meetune_sleep_end_of_song)
                    : String.format(Locale.getDefault(), "%d:%02d",
                            left / 60000, (left / 1000) % 60);
            label.setText(mActivity.getString(mMeeTune ? R.string.meetune_sleep_running
                    : R.string.mobile_focus_running, time));
            // Only as often as the label can show a new digit
            mTimer.postDelayed(mTimerTick, left > 0 ? left % 1000 + 1 : 500);
        } else {
            // The idle branch posts no tick, so the loop ends on the first bind after the timer
            // stops.
            label.setText(mActivity.getString(mMeeTune ? R.string.meetune_sleep_idle : R.string.mobile_focus_idle,
                    pickedMinutes()));
        }
        toggle.setImageResource(running ? R.drawable.ic_mobile_focus_stop : R.drawable.ic_player_play);
        toggle.setContentDescription(mActivity.getString(
                running ? R.string.mobile_focus_stop : R.string.mobile_focus_start));
    }

    // Re-binds the timer card on each tick while it counts
    private final Runnable mTimerTick = this::bindTimer;

    /** Screen time of {@code daysAgo}; 0 is today, 6 the oldest day shown. */
    private long screenMs(int daysAgo) {
        if (mMeeTune) {
            return UsageStats.meeTuneMs(daysAgo);
        }
        return UsageStats.appMs(daysAgo);
    }

    /** Listening or watching time of {@code daysAgo}. */
    private long playbackMs(int daysAgo) {
        if (mMeeTune) {
            return UsageStats.listenMs(daysAgo);
        }
        return UsageStats.watchMs(daysAgo);
    }

    /** Songs or videos played on {@code daysAgo}. */
    private long itemCount(int daysAgo) {
        if (mMeeTune) {
            return UsageStats.songs(daysAgo);
        }
        return UsageStats.videos(daysAgo);
    }

    /** Paint the stats card over the trailing week: today's numbers on top. */
    private void bindStats() {
        Context ctx = mActivity;

        float density = ctx.getResources().getDisplayMetrics().density;

        // Screen time per day, today first
        long[] days = new long[7];
        long week = 0;
        // Starts at 1 rather than 0, so the bar-height division below never divides by zero when
        // the whole week is empty.
        long busiest = 1;
        for (int ago = 0; ago < days.length; ago++) {
            // Index is days ago: days[0] is today, days[6] six days back.
            days[ago] = screenMs(ago);
            week += days[ago];
            busiest = Math.max(busiest, days[ago]);
        }

        ((TextView) mStats.findViewById(R.id.stats_hero))
                .setText(UsageStats.duration(days[0]));

        ViewGroup numbers = mStats.findViewById(R.id.stats_numbers);
        // Cleared first because bindStats runs on every show and would otherwise stack another set
        // of cells.
        numbers.removeAllViews();
        number(numbers, UsageStats.duration(playbackMs(0)),
                mMeeTune ? R.string.meetune_stats_listened : R.string.mobile_stats_watched);
        number(numbers, String.valueOf(itemCount(0)),
                mMeeTune ? R.string.meetune_filter_songs : R.string.mobile_stats_videos);
        // Averages over all seven days, quiet ones included: 7 h in a week with one active day
        // still averages 1 h.
        number(numbers, UsageStats.duration(week / 7), R.string.mobile_stats_avg);

        ((TextView) mStats.findViewById(R.id.stats_week_title)).setText(
                ctx.getString(R.string.mobile_stats_week_title, UsageStats.duration(week)));

        // One accent colour for every bar; only the alpha set in selectDay marks the picked day.
        int accent = MaterialColors.getColor(mStats, androidx.appcompat.R.attr.colorPrimary);
        ViewGroup bars = mStats.findViewById(R.id.stats_bars);
        ViewGroup labels = mStats.findViewById(R.id.stats_days);
        bars.removeAllViews();
        labels.removeAllViews();

        // Oldest to newest, left to right, one column per day
        for (int ago = 6; ago >= 0; ago--) {
            FrameLayout column = new FrameLayout(ctx);

            View bar = new View(ctx);
            GradientDrawable fill = new GradientDrawable();
            fill.setCornerRadius(6 * density);
            fill.setColor(accent);
            bar.setBackground(fill);
            // Height scales against the busiest day over 72dp: with 2 h today and a busiest day of
            // 4 h, the bar is 36dp.
            FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    // Even the quiet days show a bar: nobody should read an
                    // absent bar as lost data
                    Math.max(Math.round(4 * density),
                            Math.round(72 * density * days[ago] / busiest)),
                    Gravity.BOTTOM);
            int gap = Math.round(4 * density);
            column.addView(bar, size);

            // Zero width with weight 1 splits the row into seven equal lanes, and the 4dp margins
            // on both sides leave 8dp between bars.
            LinearLayout.LayoutParams lane = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lane.setMarginStart(gap);
            lane.setMarginEnd(gap);

            // Touch the day to read its own numbers under the bars
            int day = ago;
            column.setOnClickListener(v -> {
                Haptics.tick(v);
                selectDay(day);
            });

            bars.addView(column, lane);

            TextView letter = new TextView(ctx);
            letter.setText(UsageStats.weekday(ago));
            letter.setGravity(Gravity.CENTER);
            letter.setTextSize(11);
            // Labels use the same zero-width, weight-1 lanes as the bars, so each letter sits
            // under its bar.
            labels.addView(letter, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        // -1 highlights today but leaves the tap hint in the footer, since no day has been picked
        // yet.
        selectDay(-1);
    }

    /** Highlights the picked day (today when none is picked) and shows its numbers in the footer. */
    private void selectDay(int ago) {
        Context ctx = mActivity;
        ViewGroup bars = mStats.findViewById(R.id.stats_bars);
        ViewGroup labels = mStats.findViewById(R.id.stats_days);
        int picked = ago < 0 ? 0 : ago;

        for (int i = 0; i < bars.getChildCount(); i++) {
            // Columns were added oldest first, so child i is 6 - i days ago: child 6 is today,
            // child 0 six days back.
            boolean chosen = 6 - i == picked;
            ((ViewGroup) bars.getChildAt(i)).getChildAt(0).animate()
                    .alpha(chosen ? 1f : 0.4f).setDuration(250).start();
            ((TextView) labels.getChildAt(i)).setTextColor(ContextCompat.getColor(ctx,
                    chosen ? R.color.mobile_color_on_surface
                            : R.color.mobile_color_on_surface_secondary));
        }

        TextView detail = mStats.findViewById(R.id.stats_footer);
        // Without a pick the footer keeps the hint; day numbers appear only after a tap.
        if (ago < 0) {
            detail.setText(R.string.mobile_stats_tap);
            return;
        }
        Calendar day = Calendar.getInstance();
        // Counts back whole days from now in the default time zone, so ago 1 yields yesterday's
        // date.
        day.add(Calendar.DAY_OF_YEAR, -ago);
        // Today gets its own word; other days show a short weekday, day and month in the device
        // locale.
        String name = ago == 0 ? ctx.getString(R.string.mobile_stats_today)
                : new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(day.getTime());
        detail.setText(ctx.getString(mMeeTune ? R.string.meetune_stats_day : R.string.mobile_stats_day, name,
                UsageStats.duration(screenMs(ago)),
                UsageStats.duration(playbackMs(ago)),
                String.valueOf(itemCount(ago))));
    }

    /**
     * Appends one centred figure-over-caption cell; zero width with weight 1 shares the row
     * equally among the cells added.
     */
    private void number(ViewGroup row, String value, int label) {
        LinearLayout cell = new LinearLayout(mActivity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView figure = new TextView(mActivity);
        figure.setText(value);
        figure.setTextSize(20);
        // Keeps the current typeface family and only switches it to bold.
        figure.setTypeface(figure.getTypeface(), Typeface.BOLD);
        figure.setTextColor(ContextCompat.getColor(mActivity, R.color.mobile_color_on_surface));

        TextView caption = new TextView(mActivity);
        caption.setText(label);
        caption.setTextSize(12);
        caption.setTextColor(ContextCompat.getColor(mActivity,
                R.color.mobile_color_on_surface_secondary));

        figure.setGravity(Gravity.CENTER);
        caption.setGravity(Gravity.CENTER);
        cell.addView(figure);
        cell.addView(caption);
        row.addView(cell, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** A quote other than the one just shown; the rest are equally likely. */
    static int nextQuote(int count, int last, Random random) {
        // With a single quote, index 0 is returned.
        if (count < 2) return 0;
        // Picks among count - 1 slots and shifts picks at or above the last index up by one,
        // skipping it: with 5 quotes and last 2, picks 0 to 3 map to 0, 1, 3, 4.
        int pick = random.nextInt(count - 1);
        // A negative last (nothing shown yet) leaves the pick unshifted.
        return pick >= last && last >= 0 ? pick + 1 : pick;
    }

    /**
     * Buckets are half-open and the result indexes PERIODS: 5 to 11 gives 0, 12 to 16 gives 1, 17
     * to 20 gives 2, and 21 through 4 wrap to 3. So hour 12 is already afternoon and hour 4 is
     * still night.
     */
    static int period(int hour) {
        if (hour >= 5 && hour < 12) return 0;
        if (hour >= 12 && hour < 17) return 1;
        if (hour >= 17 && hour < 21) return 2;
        return 3;
    }
}
