/*
 * Maps a like/dislike panel to rating codes and works out the count text to show right after a
 * tap, with no state kept. likeCount rewrites only plain numeric counts, rating folds two flags
 * into one of the three states, and tapFor turns a gap between the server and local verdicts into
 * a single tap code.
 */
package com.valvitra.mobile.ui.playback;

import java.util.regex.Pattern;

/**
 * The like/dislike rating and its optimistic counter display as pure data
 * mapping: text in, text out.
 */
final class RatingUndo {

    /** The panel's three vote states. */
    static final int NONE = 0;
    static final int LIKE = 1;
    static final int DISLIKE = 2;

    /** Ceiling for bounded count parsing. */
    private static final int MAX_COUNT_DIGITS = 15;
    /** Digits-and-separators text the bump may rewrite. A letter means a unit suffix ("1.2K"). */
    private static final Pattern PLAIN_COUNT = Pattern.compile("\\d{1,"
            + MAX_COUNT_DIGITS + "}(?:[,.'\\s\u00a0\u202f]\\d{3})*");

    private RatingUndo() {
    }

    /**
     * The optimistic count for the current tap: a ±1 bump of a plain
     * digits-and-separators count, regrouped with its first separator.
     *
     * @return the bumped count, or {@code fresh} verbatim when nothing changed,
     *         the text is not a plain count, or the bump would go negative.
     */
    static CharSequence likeCount(CharSequence fresh, boolean wasLiked, boolean isLiked) {
        // A null text, an unchanged vote or a count with a unit suffix falls through and is
        // returned as given.
        if (fresh != null && isLiked != wasLiked && PLAIN_COUNT.matcher(fresh).matches()) {
            String text = fresh.toString();
            String digits = text.replaceAll("\\D", "");
            // The pattern caps only the leading group, so grouped text can hold more than 15
            // digits; such text is left unchanged.
            if (digits.length() <= MAX_COUNT_DIGITS) {
                // When isLiked is true the count goes up by one, otherwise down: "1,234" with
                // isLiked false gives 1233.
                long value = Long.parseLong(digits) + (isLiked ? 1 : -1);
                if (value >= 0) {
                    StringBuilder result = new StringBuilder(Long.toString(value));
                    String separators = text.replaceAll("\\d", "");
                    // Repeat the first separator char at every thousands boundary.
                    for (int i = result.length() - 3; i > 0 && !separators.isEmpty(); i -= 3) {
                        result.insert(i, separators.charAt(0));
                    }
                    fresh = result.toString();
                }
            }
        }
        return fresh;
    }

    /** Panel-to-controller rating mapping. */
    static int rating(boolean like, boolean dislike) {
        // Like wins when both flags are set.
        return like ? LIKE : (dislike ? DISLIKE : NONE);
    }

    /**
     * The tap that moves the rating from {@code serverVerdict} to
     * {@code localVerdict}: 0 when they already agree, otherwise {@code like}
     * or {@code dislike}.
     */
    static int tapFor(int serverVerdict, int localVerdict, int like, int dislike) {
        if (serverVerdict == localVerdict) {
            return 0;
        }
        // && binds tighter than ||. A local LIKE taps like and a local DISLIKE taps dislike; a
        // local NONE repeats the server's own vote, so a server LIKE taps like and a server
        // DISLIKE taps dislike.
        if (localVerdict == LIKE || localVerdict != DISLIKE && serverVerdict == LIKE) {
            return like;
        }
        return dislike;
    }
}
