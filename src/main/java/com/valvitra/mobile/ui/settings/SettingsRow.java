/*
 * One row of a settings page: a header, a note, a switch, a choice among options, an action, or a
 * custom view. The static factories build each kind; the row keeps suppliers rather than values,
 * so the adapter reads the stored setting each time it binds the row, and a page rebuild shows
 * what changed. The public fields are what the adapter and the custom row builders (Tiles) read;
 * asCustom copies a row so a builder can give it its own view while keeping its state and
 * callbacks. Rows are built and read on the main thread only.
 */
package com.valvitra.mobile.ui.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class SettingsRow {

    /** Stores a switch's new state. */
    interface Toggle {
        void set(boolean on);
    }

    /** What tapping an action row does, given the page it sits on. */
    interface Action {
        void run(SettingsPageFragment page);
    }

    /** Builds a custom row's view; called each time the adapter shows the row. */
    interface Factory {
        View create(ViewGroup parent, SettingsAdapter.Listener listener);
    }

    /** Stores the value of the option picked in a choice. */
    interface Pick<T> {
        void pick(T value);
    }

    /** One option of a choice: what it shows and the value it stores. */
    static final class Option {
        final CharSequence label;
        @Nullable final CharSequence description;
        /** A picture for the option, or 0; only the pictured pickers read it. */
        @DrawableRes final int icon;
        final Object value;

        private Option(CharSequence label, @Nullable CharSequence description, @DrawableRes int icon,
                       Object value) {
            this.label = label;
            this.description = description;
            this.icon = icon;
            this.value = value;
        }
    }

    /** Collects a choice's options, then binds it to the stored value with bind(). */
    static final class Choice {
        private final SettingsRow mRow;

        private Choice(SettingsRow row) {
            mRow = row;
        }

        Choice option(String label, Object value) {
            return option(label, null, value);
        }

        Choice option(String label, @Nullable String description, Object value) {
            mRow.options.add(new Option(label, description, 0, value));
            return this;
        }

        /** An option pictured by a drawable, for the pickers that show the option's own art (Tiles.ICON). */
        Choice option(String label, @DrawableRes int icon, Object value) {
            mRow.options.add(new Option(label, null, icon, value));
            return this;
        }

        /**
         * The row, which shows the option whose value equals current's and stores a picked
         * option's value through pick.
         */
        @SuppressWarnings("unchecked")
        <T> SettingsRow bind(Supplier<T> current, Pick<T> pick) {
            mRow.mCurrent = current;
            mRow.pick = (Pick<Object>) (Pick<?>) pick;
            return mRow;
        }
    }

    static final int KIND_HEADER = 0;
    static final int KIND_NOTE = 1;
    static final int KIND_TOGGLE = 2;
    static final int KIND_CHOICE = 3;
    static final int KIND_ACTION = 4;
    static final int KIND_CUSTOM = 5;

    final CharSequence title;
    /** Reads a switch row's state; null on other rows. */
    @Nullable BooleanSupplier checked;
    /** Stores a switch row's state; null on other rows. */
    @Nullable Toggle toggle;
    /** The summary shows only on demand, behind an info icon. */
    boolean hint;
    /** A change takes effect only after the app restarts, so the page offers one. */
    boolean restart;
    /** Builds the row's own view; null for the standard kinds. */
    @Nullable Factory custom;
    /** A choice row's options, in display order. */
    final List<Option> options;
    /** Stores a choice row's pick; null on other rows. */
    @Nullable Pick<Object> pick;

    private final int mKind;
    @DrawableRes private final int mIcon;
    @Nullable private final Supplier<? extends CharSequence> mSummary;
    @Nullable private final Action mAction;
    @Nullable private Supplier<?> mCurrent;
    @Nullable private BooleanSupplier mEnabled;

    private SettingsRow(int kind, CharSequence title, @DrawableRes int icon,
                        @Nullable Supplier<? extends CharSequence> summary, @Nullable Action action) {
        this(kind, title, icon, summary, action, new ArrayList<>());
    }

    private SettingsRow(int kind, CharSequence title, @DrawableRes int icon,
                        @Nullable Supplier<? extends CharSequence> summary, @Nullable Action action,
                        List<Option> options) {
        mKind = kind;
        this.title = title;
        mIcon = icon;
        mSummary = summary;
        mAction = action;
        this.options = options;
    }

    static SettingsRow toggle(String title, @Nullable String summary, BooleanSupplier checked,
                              Toggle set) {
        SettingsRow row = new SettingsRow(KIND_TOGGLE, title, 0, () -> summary, null);
        row.checked = checked;
        row.toggle = set;
        return row;
    }

    static Choice choice(String title) {
        return new Choice(new SettingsRow(KIND_CHOICE, title, 0, null, null));
    }

    static SettingsRow action(@DrawableRes int icon, String title,
                              Supplier<? extends CharSequence> summary, Action action) {
        return new SettingsRow(KIND_ACTION, title, icon, summary, action);
    }

    static SettingsRow action(String title, String summary, Action action) {
        return action(0, title, () -> summary, action);
    }

    static SettingsRow header(String title) {
        return new SettingsRow(KIND_HEADER, title, 0, null, null);
    }

    static SettingsRow note(String text) {
        return new SettingsRow(KIND_NOTE, text, 0, null, null);
    }

    static SettingsRow custom(String title, Factory factory) {
        SettingsRow row = new SettingsRow(KIND_CUSTOM, title, 0, null, null);
        row.custom = factory;
        return row;
    }

    /** Greys the row out and ignores taps while enabled reads false; the stored value stays. */
    SettingsRow enabledWhen(BooleanSupplier enabled) {
        mEnabled = enabled;
        return this;
    }

    /**
     * A copy with the same kind, state and callbacks, for a builder that sets its own custom
     * view; the options list is shared, so both copies show the same choice.
     */
    SettingsRow asCustom() {
        SettingsRow copy = new SettingsRow(mKind, title, mIcon, mSummary, mAction, options);
        copy.checked = checked;
        copy.toggle = toggle;
        copy.hint = hint;
        copy.restart = restart;
        copy.custom = custom;
        copy.pick = pick;
        copy.mCurrent = mCurrent;
        copy.mEnabled = mEnabled;
        return copy;
    }

    /** The summary line: the supplier's text, or a choice's current option; null for none. */
    @Nullable
    CharSequence summaryText() {
        CharSequence text = mSummary != null ? mSummary.get() : null;
        if (text == null && mKind == KIND_CHOICE) {
            int index = currentIndex();
            text = index >= 0 ? options.get(index).label : null;
        }
        return text == null || text.length() == 0 ? null : text;
    }

    /** The index of the option holding the stored value, or -1 when none does. */
    int currentIndex() {
        if (mCurrent == null) return -1;
        Object current = mCurrent.get();
        for (int i = 0; i < options.size(); i++) {
            if (Objects.equals(options.get(i).value, current)) return i;
        }
        return -1;
    }

    int kind() {
        return mKind;
    }

    @DrawableRes
    int icon() {
        return mIcon;
    }

    @Nullable
    Action action() {
        return mAction;
    }

    boolean isEnabled() {
        return mEnabled == null || mEnabled.getAsBoolean();
    }
}
