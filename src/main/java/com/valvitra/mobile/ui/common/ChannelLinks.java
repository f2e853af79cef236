/*
 * Scans spannable text for channel URLs and bare handles, and puts over each match a clickable
 * span that opens that channel. Any URL span overlapping a match is removed, so the tap goes to
 * the channel screen. The link target is the UC id when one is present and otherwise the
 * "@handle".
 */
package com.valvitra.mobile.ui.common;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes channel mentions in text clickable: youtube.com/@handle and
 * youtube.com/channel/UC… links as well as bare @handles open the channel.
 */
public final class ChannelLinks {
    private static final Pattern LINK = Pattern.compile(
            // youtube.com/@handle or youtube.com/channel/UC…
            "(?:https?://)?(?:www\\.|m\\.)?youtube\\.com/(@[\\w.-]+|channel/(UC[\\w-]{22}))"
                    // bare @handle, not preceded by a word char, '@', '.' or '/'
                    // (so e-mail addresses and paths are skipped)
                    + "|(?<![\\w@./])(@[\\w-][\\w.-]{1,29})");

    private ChannelLinks() {}

    public static void apply(Spannable text) {
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            // Group 2 is checked first, so a channel URL yields the bare "UC…" id rather than
            // "channel/UC…".
            String target = m.group(2) != null ? m.group(2)
                    : m.group(1) != null ? m.group(1) : m.group(3);
            // trailing dots are sentence punctuation, not part of the handle
            int end = m.end();
            // In "see @foo." the target becomes "@foo" and the span stops before the dot.
            while (target.endsWith(".")) {
                target = target.substring(0, target.length() - 1);
                end--;
            }
            // replace any URL span over the match with the channel link
            URLSpan[] owned = text.getSpans(m.start(), end, URLSpan.class);
            // getSpans returns every URL span that overlaps the trimmed range, including ones that
            // reach past it, and all of them are dropped.
            for (URLSpan u : owned) {
                text.removeSpan(u);
            }
            final String channel = target;
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ChannelPresenter.instance(widget.getContext()).openChannel(channel);
                }
            }, m.start(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
