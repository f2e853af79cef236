/*
 * Reorders a channel's playlist videos by a mode: manual keeps the given order, newest and oldest
 * order by publish time, and popular orders by view count. apply asks value for one sort key per
 * video and sorts a copy, sending videos whose key is -1 to the end. available reports whether any
 * video yields a key for a mode, with manual always counting as available. Keys come from media
 * item fields first, then from parsing the video's subtitle text.
 */
package com.valvitra.mobile.ui.channel;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.data.YouTubeMediaItem;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaylistSort {

    /**
     * Mode codes shared by label, available and apply.
     */
    static final int MANUAL = 0;
    static final int NEWEST = 1;
    static final int OLDEST = 2;
    static final int POPULAR = 3;

    /**
     * Matches text such as "1,234 views" or "12.3K views", where digit groups may be split by a
     * dot, comma, space or no-break space.
     */
    private static final Pattern VIEWS = Pattern.compile(
            "(?i)([0-9]+(?:[.,\\u00a0 ][0-9]+)*)\\s*(k|m|b|lakh|crore)?\\s+views?\\b");
    /**
     * Matches relative ages such as "3 weeks ago".
     */
    private static final Pattern AGE = Pattern.compile(
            "(?i)(\\d+)\\s+(second|minute|hour|day|week|month|year)s?\\s+ago");

    private PlaylistSort() {
    }

    /**
     * Any unrecognised mode gets the manual label.
     */
    static int label(int mode) {
        switch (mode) {
            case NEWEST:
                return R.string.mobile_playlist_sort_newest;
            case OLDEST:
                return R.string.mobile_playlist_sort_oldest;
            case POPULAR:
                return R.string.mobile_playlist_sort_popular;
            case MANUAL:
            default:
                return R.string.mobile_playlist_sort_manual;
        }
    }

    /**
     * An empty list, or one where no video yields a key, leaves only MANUAL available.
     */
    static boolean available(List<Video> videos, int mode) {
        long now = System.currentTimeMillis();
        for (Video video : videos) {
            if (value(video, mode, now) >= 0) return true;
        }
        return mode == MANUAL;
    }

    static List<Video> apply(List<Video> source, int mode) {
        // Sorting a copy leaves the caller's list untouched, and manual mode returns that copy as
        // is.
        List<Video> result = new ArrayList<>(source);
        if (mode == MANUAL) return result;

        long now = System.currentTimeMillis();
        // Each key is computed once rather than on every comparison, and a single now keeps all
        // relative ages measured from the same instant.
        Map<Video, Long> values = new HashMap<>();
        for (Video video : source) {
            values.put(video, value(video, mode, now));
        }
        // Videos without a usable value are moved to the end and keep their
        // original relative order.
        Collections.sort(result, (a, b) -> {
            long va = values.get(a);
            long vb = values.get(b);
            // A negative key ranks after any valid key and two negative keys tie, so the stable
            // Collections.sort keeps their order.
            if (va < 0 || vb < 0) return va < 0 ? (vb < 0 ? 0 : 1) : -1;
            // OLDEST sorts ascending; NEWEST and POPULAR sort descending.
            return mode == OLDEST ? Long.compare(va, vb)
                    : Long.compare(vb, va);
        });
        return result;
    }

    /**
     * Returns a view count or epoch milliseconds, or -1 when no key can be found.
     */
    private static long value(Video video, int mode, long now) {
        if (mode == POPULAR) {
            if (video.mediaItem instanceof YouTubeMediaItem) {
                int views = ((YouTubeMediaItem) video.mediaItem).getViewCount();
                // A view count of zero is treated as unknown and falls through to the text.
                if (views > 0) return views;
            }
            CharSequence raw = video.getSecondTitleFull();
            Matcher match = VIEWS.matcher(raw == null ? "" : raw);
            if (!match.find()) return -1;
            String number = match.group(1).replace("\u00a0", "").replace(" ", "");
            String unit = match.group(2);
            double multiplier = unit == null ? 1d
                    : unit.equalsIgnoreCase("k") ? 1_000d
                    : unit.equalsIgnoreCase("m") ? 1_000_000d
                    : unit.equalsIgnoreCase("b") ? 1_000_000_000d
                    : unit.equalsIgnoreCase("lakh") ? 100_000d
                    : 10_000_000d;
            // When an abbreviation is present, the separator exists only to
            // separate an integer from its decimal part (e.g. 12.3K). Without
            // one, separators are treated as digit grouping.
            String normalized = unit == null ? number.replace(",", "").replace(".", "")
                    : number.replace(',', '.');
            // For example, "1,234 views" becomes 1234, "12,3K views" becomes 12.3 × 1000 = 12300,
            // and "1.2 lakh views" becomes 120000. Text such as "1,234.5K" normalises to
            // "1.234.5", which fails to parse and gives -1.
            try {
                return Math.round(Double.parseDouble(normalized) * multiplier);
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }

        long published = video.mediaItem != null
                ? video.mediaItem.getPublishedDate() : -1;
        // For example, 1700000000 is below 1e11, so it is multiplied by 1000.
        if (published > 0) {
            // Values below 1e11 are treated as epoch seconds.
            return published < 100_000_000_000L ? published * 1_000L : published;
        }

        // When there is no production date, the subtitle is parsed instead.
        String text = video.mediaItem != null
                ? video.mediaItem.getProductionDate() : null;
        if (text == null) {
            CharSequence second = video.getSecondTitleFull();
            text = second != null ? second.toString() : "";
        }
        Matcher relative = AGE.matcher(text);
        if (relative.find()) {
            String unit = relative.group(2).toLowerCase(Locale.US);
            // A month counts as 30.4375 days and a year as 365.25 days. For example, "2 days ago"
            // gives now − 2 × 86400 × 1000.
            long seconds = unit.equals("second") ? 1
                    : unit.equals("minute") ? 60
                    : unit.equals("hour") ? 3_600
                    : unit.equals("day") ? 86_400
                    : unit.equals("week") ? 604_800
                    : unit.equals("month") ? 2_629_800
                    : 31_557_600;
            try {
                // A digit run too long for a long throws here and yields -1.
                long count = Long.parseLong(relative.group(1));
                // The result is clamped at 0, so very old relative ages still give a valid key.
                return Math.max(0, now - count * seconds * 1_000);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        // These are tried in order, strictly and in English. The index check rejects any match
        // that leaves trailing text unparsed.
        String[] patterns = {"yyyy-MM-dd", "MMM d, yyyy", "d MMM yyyy", "d MMMM yyyy"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(text, position);
            if (parsed != null && position.getIndex() == text.length()) {
                return parsed.getTime();
            }
        }
        return -1;
    }
}
