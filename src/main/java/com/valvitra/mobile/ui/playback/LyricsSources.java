/*
 * Fetches lyrics from several web providers and turns each reply into a Lyrics object. Each
 * provider method takes a Query and builds its requests through the shared get helpers. Where a
 * search returns several hits, it keeps the one whose artist and title match and whose duration is
 * nearest. It then parses the reply format (JSON lines, TTML, LRC, QRC or scraped HTML) and passes
 * the result through enough(), so a caller gets either at least four lines or null. identify()
 * looks up an ISRC and duration that can go into a Query. The shared state is a cached bearer
 * token and a long-timeout client that is built on first use.
 */
package com.valvitra.mobile.ui.playback;

import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lyric providers and their parsers. Each source returns a {@link Lyrics} or {@code null}.
 */
final class LyricsSources {

    /** How long identify() waits for the lrc.red search. */
    private static final long IDENTIFY_MS = 2500L;
    /** Kugou results matching within this many seconds of the track count as the same recording. */
    private static final int KUGOU_SLACK_S = 8;

    /** ISRC and duration of a recording found by identify(). */
    static final class Recording {
        final String isrc;
        final int seconds;
        Recording(String isrc, int seconds) {
            this.isrc = isrc;
            this.seconds = seconds;
        }
    }

    /** What a source is asked for: title, artist, length in seconds (0 if unknown) and ISRC. */
    static final class Query {
        final String title;
        final String artist;
        final int seconds;
        final String isrc;
        Query(String title, String artist, int seconds, String isrc) {
            this.title = title;
            this.artist = artist;
            this.seconds = seconds;
            this.isrc = isrc;
        }
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LyricsSources() {}

    /** Identify the recording via lrc.red search: its ISRC and duration, or null. */
    static Recording identify(String title, String artist, int seconds) {
        // The search runs on the shared Lyrics.POOL so that the wait below can be bounded. Any
        // JSON or network failure inside the task surfaces as an exception from future.get().
        Future<Recording> future = Lyrics.POOL.submit(() -> {
            JSONArray hits = new JSONObject(get("https://lrc.red/search.json?q="
                    + enc(title + " " + firstArtist(artist)))).optJSONArray("hits");
            Recording found = null;
            double best = Double.MAX_VALUE;
            // A missing "hits" array leaves found as null. When seconds is 0 every diff is 0, so
            // the first hit that matches wins, because a later 0 is not less than best.
            for (int i = 0; hits != null && i < hits.length(); i++) {
                JSONObject hit = hits.optJSONObject(i);
                // A null hit maps to an empty ISRC, so the isEmpty test skips it before hit is
                // dereferenced.
                String candidate = hit != null ? hit.optString("isrc") : "";
                if (candidate.isEmpty()
                        || !Lyrics.sameArtist(hit.optString("artist"), artist)
                        || !sameTitle(hit.optString("title"), title)) continue;
                double duration = hit.optDouble("duration", 0);
                // For example, a track of 212 s with hits of 215 s and 210 s keeps the 210 s hit,
                // since its diff of 2 beats 3.
                double diff = seconds > 0 ? Math.abs(duration - seconds) : 0;
                if (diff < best) {
                    // The stored duration is the hit's own duration, rounded to whole seconds, not
                    // the requested length.
                    found = new Recording(candidate, (int) Math.round(duration));
                    best = diff;
                }
            }
            return found;
        });
        try {
            // The call blocks for at most 2.5 s. A timeout, an interrupt or a failure inside the
            // task all fall through to the catch.
            return future.get(IDENTIFY_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Cancelling with interrupt stops a search that is still running from holding a pool
            // thread after the caller has moved on.
            future.cancel(true);
            return null;
        }
    }

    /** Lastwave — line timings, sometimes with word timings. */
    static Lyrics lastwave(Query q) throws Exception {
        // The ISRC and duration are added only when known, so an unidentified track is still
        // searchable by title and first artist.
        return enough(parseLastwave(get("https://clashgram.org/v1/lyrics?title=" + enc(q.title)
                + "&artist=" + enc(firstArtist(q.artist)) + duration("&duration=", q)
                + (q.isrc != null ? "&isrc=" + enc(q.isrc) : "")), q));
    }

    static Lyrics parseLastwave(String content, Query q) throws Exception {
        JSONObject data = new JSONObject(content);
        JSONArray arr = data.optJSONArray("lines");
        List<String> lines = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        List<Long> ends = new ArrayList<>();
        List<Lyrics.Word[]> words = new ArrayList<>();
        // Starts true and is ANDed per line, so a single main line without a "start" key turns off
        // line timing for the whole result.
        boolean timed = true;
        boolean anyWords = false;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject line = arr.getJSONObject(i);
            String text = line.optString("text").trim();
            // Blank lines are dropped before any list grows, which keeps lines, times, ends and
            // words index-aligned.
            if (text.isEmpty()) continue;
            // A background line is glued onto the previous main line in parentheses and adds no
            // entry of its own. If no main line exists yet, it is kept as an ordinary line.
            if (line.optBoolean("isBg") && !lines.isEmpty()) {
                int last = lines.size() - 1;
                String prefix = lines.get(last) + " ";
                String joined = prefix
                        + (text.startsWith("(") ? text : "(" + text + ")");
                lines.set(last, joined);
                Lyrics.Word[] tail = words(line, joined, prefix.length());
                Lyrics.Word[] head = words.get(last);
                // The words are merged only when both the main line and the background part placed
                // all of their words. Otherwise the main line's word array stays as it was.
                if (head != null && tail != null) {
                    Lyrics.Word[] merged = Arrays.copyOf(head, head.length + tail.length);
                    System.arraycopy(tail, 0, merged, head.length, tail.length);
                    words.set(last, merged);
                }
                continue;
            }
            // Only main lines reach this point, so background lines never affect whether the
            // lyrics are timed.
            timed &= line.has("start");
            lines.add(text);
            // optLong yields 0 for a missing key, and the timed flag above keeps such zeros from
            // being used.
            times.add(line.optLong("start"));
            ends.add(line.optLong("end"));
            Lyrics.Word[] word = words(line, text, 0);
            words.add(word);
            anyWords |= word != null;
        }
        // Line timings only count when the reported duration is within 5 s of the track.
        long durationS = data.optLong("durationMs") / 1000L;
        // For example, a durationMs of 215400 gives 215 s. Against a 212 s track the diff of 3 is
        // within 5, so the timings are kept. An unknown length on either side skips the check.
        timed = timed && (q.seconds <= 0 || durationS <= 0
                || Math.abs(durationS - q.seconds) <= 5L);
        Lyrics result = new Lyrics(q.title, q.artist, lines,
                timed ? toArray(times) : null, "Lastwave");
        // The flag is set only when timings were kept and both lengths were known and agreed.
        result.sameLength = timed && q.seconds > 0 && durationS > 0;
        if (timed) {
            // A gap of 3 s or more after a line's end marks an instrumental break.
            List<Long> breaks = new ArrayList<>();
            for (int i = 0; i + 1 < times.size(); i++) {
                // For example, line i ending at 10000 ms and line i+1 starting at 13500 ms leaves
                // a 3500 ms gap, so 10000 is recorded as a break. Lines whose end is not after
                // their start are ignored.
                if (ends.get(i) > times.get(i)
                        && times.get(i + 1) - ends.get(i) >= 3000L) {
                    breaks.add(ends.get(i));
                }
            }
            result.breaks = toArray(breaks);
            // Word timings are attached only to timed lyrics, and only if at least one line had
            // them. Lines without words stay null in the array.
            if (anyWords) result.words = words.toArray(new Lyrics.Word[0][]);
        }
        return result;
    }

    /** Per-word timings, or null when any word can't be placed on the line exactly. */
    private static Lyrics.Word[] words(JSONObject line, String text, int at) {
        JSONArray arr = line.optJSONArray("words");
        List<Lyrics.Word> words = new ArrayList<>();
        // Words are located left to right: each search starts where the previous word ended, so
        // repeated words map to successive occurrences.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject word = arr.optJSONObject(i);
            String chunk = word != null ? word.optString("text").trim() : "";
            if (chunk.isEmpty()) continue;
            // For example, on "hello world", "hello" is found at 0 and moves the cursor to 5, then
            // "world" is found at 6 and spans 6 to 11.
            int index = text.indexOf(chunk, at);
            // A single word that cannot be found, or that has no start time, rejects the whole
            // line's word timing rather than leaving gaps.
            if (index < 0 || !word.has("start")) return null;
            at = index + chunk.length();
            // A missing end is stored as -1, which the second pass below treats as having no
            // length.
            words.add(new Lyrics.Word(word.optLong("start"), word.optLong("end", -1), index, at));
        }
        // A word without a real length runs until the next word starts, or to the line's end.
        for (int i = 0; i < words.size(); i++) {
            Lyrics.Word word = words.get(i);
            if (word.end <= word.at) {
                // The end comes from the next word's start time, or for the last word from the
                // line's "end", falling back to the word's own start when the line has none.
                long end = i + 1 < words.size() ? words.get(i + 1).at : line.optLong("end", word.at);
                words.set(i, new Lyrics.Word(word.at, end, word.from, word.to));
            }
        }
        // A line with no usable words returns null, the same as a failed placement.
        return words.isEmpty() ? null : words.toArray(new Lyrics.Word[0]);
    }

    /** lrc.red — TTML by ISRC. */
    static Lyrics lrcRed(Query q) throws Exception {
        // This source can only be queried by ISRC, so an unidentified track is skipped without a
        // request.
        if (q.isrc == null) return null;
        return enough(Lyrics.parseTtml(get("https://lrc.red/s/" + q.isrc + ".ttml"),
                q.title, q.artist, "lrc.red"));
    }

    /** BiniLyrics — results carry TTML URLs. */
    static Lyrics biniLyrics(Query q) throws Exception {
        JSONArray results = new JSONObject(get("https://lyrics-api.binimum.org/?track=" + enc(q.title)
                + "&artist=" + enc(q.artist) + duration("&duration=", q))).optJSONArray("results");
        // Only the first result is used; its lyricsUrl is fetched as raw TTML.
        JSONObject first = results != null ? results.optJSONObject(0) : null;
        String url = first != null ? first.optString("lyricsUrl") : "";
        if (url.isEmpty()) return null;
        return enough(Lyrics.parseTtml(get(url), q.title, q.artist, "BiniLyrics"));
    }

    /** BetterLyrics — TTML. */
    static Lyrics betterLyrics(Query q) throws Exception {
        String ttml = new JSONObject(get("https://lyrics-api.boidu.dev/getLyrics" + betterParams(q)))
                .optString("ttml");
        // An empty or missing "ttml" field means no lyrics and produces no parse.
        return ttml.isEmpty() ? null : enough(Lyrics.parseTtml(ttml, q.title, q.artist, "BetterLyrics"));
    }

    /** BetterLyrics' QQ Music endpoint — QRC, with leading credit lines dropped. */
    static Lyrics betterLyricsPortato(Query q) throws Exception {
        String qrc = new JSONObject(get("https://lyrics-api.boidu.dev/qq/getLyrics" + betterParams(q)))
                .optString("lyrics");
        // QRC lines carry a leading credit block that is stripped before the four-line minimum is
        // checked.
        return qrc.isEmpty() ? null : enough(dropCredits(
                parseQrc(qrc, q.title, q.artist, "QQ Music")));
    }

    private static String betterParams(Query q) throws IOException {
        return "?s=" + enc(q.title) + "&a=" + enc(q.artist) + duration("&d=", q);
    }

    /**
     * Cached web player token shared by all threads. It is volatile so that a reset from the
     * search path is seen by appleToken().
     */
    private static volatile String sAppleToken;

    /** PaxSenix — finds the song in Apple Music's catalog search, then fetches its TTML from PaxSenix. */
    static Lyrics paxSenix(Query q) throws Exception {
        // Fetching the token can take two page downloads the first time; after that the cached
        // value is reused.
        String token = appleToken();
        Request request = new Request.Builder()
                .url("https://amp-api.music.apple.com/v1/catalog/us/search?term="
                        + enc(q.title + " " + firstArtist(q.artist)) + "&types=songs&limit=10&l=en-US")
                .header("User-Agent", "Joytube (https://joytube.example/)")
                .header("Authorization", "Bearer " + token)
                .header("Origin", "https://music.apple.com")
                .header("Referer", "https://music.apple.com/")
                .build();
        JSONObject search;
        try {
            search = new JSONObject(Lyrics.body(request));
        } catch (IOException e) {
            // A failed search may mean the token has expired, so it is cleared and the next call
            // to appleToken() scrapes a new one.
            sAppleToken = null; // fetch a new token on the next call
            throw e;
        }
        JSONObject songs = search.optJSONObject("results");
        songs = songs != null ? songs.optJSONObject("songs") : null;
        JSONArray hits = songs != null ? songs.optJSONArray("data") : null;
        String id = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; hits != null && i < hits.length(); i++) {
            JSONObject hit = hits.optJSONObject(i);
            JSONObject attributes = hit != null ? hit.optJSONObject("attributes") : null;
            if (attributes == null
                    || !Lyrics.sameArtist(attributes.optString("artistName"), q.artist)
                    || !sameTitle(attributes.optString("name"), q.title)) continue;
            // The catalog gives milliseconds, which are divided as doubles so fractional seconds
            // count in the comparison.
            double diff = q.seconds > 0
                    ? Math.abs(attributes.optLong("durationInMillis") / 1000.0 - q.seconds) : 0;
            if (diff < best) {
                best = diff;
                id = hit.optString("id");
            }
        }
        // When no hit passed the artist and title checks, nothing further is fetched.
        if (id == null || id.isEmpty()) return null;
        // The second request goes to a different service, keyed by the catalog song id found
        // above.
        String ttml = new JSONObject(get("https://lyrics.paxsenix.org/apple-music/lyrics?id="
                + enc(id) + "&ttml=true")).optString("content");
        return ttml.isEmpty() ? null : enough(Lyrics.parseTtml(ttml, q.title, q.artist, "PaxSenix"));
    }

    /**
     * Matches the path of the web player's main script bundle inside the HTML page.
     */
    private static final Pattern APPLE_SCRIPT = Pattern.compile("/assets/index~[^\"]+\\.js");
    /**
     * Matches the shape of a JSON Web Token: three dot-separated base64url parts, the first two
     * starting with an encoded JSON brace.
     */
    private static final Pattern JWT = Pattern.compile("eyJ[\\w-]+\\.eyJ[\\w-]+\\.[\\w-]+");

    /** The web player's bearer token, read from its script bundle and cached. */
    private static synchronized String appleToken() throws IOException {
        if (sAppleToken == null) {
            // The page is requested as HTML so that the script path can be found in it.
            Matcher script = APPLE_SCRIPT.matcher(get("https://music.apple.com/us/new", "text/html"));
            if (!script.find()) throw new IOException("no Apple script");
            // The script bundle is large, so it is fetched through slowClient() with a 20 s call
            // timeout instead of the default client.
            Matcher jwt = JWT.matcher(Lyrics.body(new Request.Builder()
                    .url("https://music.apple.com" + script.group())
                    .header("User-Agent", "Joytube (https://joytube.example/)").build(), slowClient()));
            if (!jwt.find()) throw new IOException("no Apple token");
            // The first JWT-shaped string in the bundle is taken as the token.
            sAppleToken = jwt.group();
        }
        return sAppleToken;
    }

    /** LyricsPlus instances, tried in order. */
    private static final String[] LYRICS_PLUS = {
        "https://lyricsplus.binimum.org", "https://lyricsplus.prjktla.my.id",
        "https://lyricsplus.atomix.one", "https://lyricsplus.prjktla.workers.dev",
        "https://lyricsplus-seven.vercel.app", "https://lyrics-plus-backend.vercel.app"
    };

    /** LyricsPlus — the first instance that answers is used. */
    static Lyrics lyricsPlus(Query q) throws Exception {
        // The same query path is sent to every host in LYRICS_PLUS.
        String path = "/v2/lyrics/get?title=" + enc(q.title) + "&artist=" + enc(q.artist)
                + duration("&duration=", q) + (q.isrc != null ? "&isrc=" + enc(q.isrc) : "");
        for (String host : LYRICS_PLUS) {
            JSONObject data;
            try {
                // Both a network error and a reply that is not JSON count as a failed instance.
                data = new JSONObject(get(host + path));
            } catch (Exception ignored) {
                // This instance failed; try the next.
                continue;
            }
            // A reply that parses ends the loop here, and its result goes through enough() without
            // any other host being tried.
            String type = data.optString("type");
            JSONArray arr = data.optJSONArray("lyrics");
            List<String> lines = new ArrayList<>();
            List<Long> times = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject entry = arr.optJSONObject(i);
                if (entry == null) continue;
                StringBuilder main = new StringBuilder();
                StringBuilder background = new StringBuilder();
                JSONArray syllables = entry.optJSONArray("syllabus");
                // Syllables flagged as background are collected apart from the main text and
                // appended after it in parentheses.
                for (int w = 0; syllables != null && w < syllables.length(); w++) {
                    JSONObject syllable = syllables.optJSONObject(w);
                    if (syllable == null) continue;
                    (syllable.optBoolean("isBackground") ? background : main)
                            .append(syllable.optString("text"));
                }
                // Entries without syllables fall back to the entry's plain "text" field.
                String text = main.length() > 0 ? main.toString() : entry.optString("text");
                String bg = background.toString().trim();
                if (!bg.isEmpty()) {
                    bg = bg.startsWith("(") ? bg : "(" + bg + ")";
                    text = text.trim() + " " + bg;
                }
                // Lines that end up empty are skipped, so lines and times stay the same length.
                if (text.trim().isEmpty()) continue;
                lines.add(text.trim());
                times.add(entry.optLong("time"));
            }
            // Timings are used only for the Word, Line and Syllable types; any other type is
            // treated as plain text.
            boolean timed = "Word".equalsIgnoreCase(type) || "Line".equalsIgnoreCase(type)
                    || "Syllable".equalsIgnoreCase(type);
            return enough(new Lyrics(q.title, q.artist, lines,
                    timed ? toArray(times) : null, "LyricsPlus"));
        }
        return null;
    }

    /** Unison — TTML or LRC, with a plain-text fallback. */
    static Lyrics unison(Query q) throws Exception {
        JSONObject response = new JSONObject(get("https://unison.boidu.dev/lyrics?song=" + enc(q.title)
                + "&artist=" + enc(q.artist) + duration("&duration=", q)));
        // Data is read only when the reply reports success, so a failed reply returns null through
        // the empty-content check.
        JSONObject data = response.optBoolean("success") ? response.optJSONObject("data") : null;
        String content = data != null ? data.optString("lyrics") : "";
        if (content.isEmpty()) return null;
        Lyrics lyrics = "ttml".equalsIgnoreCase(data.optString("format"))
                ? Lyrics.parseTtml(content, q.title, q.artist, "Unison")
                : Lyrics.parseLrc(content, q.title, q.artist, "Unison");
        // If neither parser found any lines, the raw text is split into plain, untimed lines
        // instead.
        return enough(lyrics.lines.isEmpty() ? plain(content, q, "Unison") : lyrics);
    }

    /**
     * Matches a bracketed part in either round or square brackets, together with the whitespace
     * before it, so "Song (Live)" reduces to "Song".
     */
    private static final Pattern BRACKETS = Pattern.compile("\\s*[(\\[][^)\\]]*[)\\]]");

    /** Kugou — search, pick a candidate, download base64 LRC. */
    static Lyrics kuGou(Query q) throws Exception {
        // Search on title and first artist with bracketed parts removed.
        String keyword = BRACKETS.matcher(q.title).replaceAll("").trim() + " - "
                + BRACKETS.matcher(firstArtist(q.artist)).replaceAll("").trim();
        JSONObject searchData = new JSONObject(get("https://mobileservice.kugou.com/api/v3/search/song"
                + "?version=9108&plat=0&pagesize=8&showtype=0&keyword=" + enc(keyword))).optJSONObject("data");
        JSONArray songs = searchData != null ? searchData.optJSONArray("info") : null;
        String hash = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; songs != null && i < songs.length(); i++) {
            JSONObject song = songs.optJSONObject(i);
            if (song == null || song.optString("hash").isEmpty()) continue;
            // A hit with no duration reads as 0 and so is only accepted when the track length is
            // unknown.
            int diff = q.seconds > 0 ? Math.abs(song.optInt("duration") - q.seconds) : 0;
            // For example, a 212 s track accepts a 219 s hit (diff 7) but rejects a 221 s hit
            // (diff 9). With an unknown length every diff is 0, so the first hit with a hash wins.
            if (diff <= KUGOU_SLACK_S && diff < best) {
                best = diff;
                hash = song.optString("hash");
            }
        }
        if (hash == null) return null;
        JSONArray candidates = new JSONObject(get("https://lyrics.kugou.com/search?ver=1&man=yes&client=pc"
                + "&hash=" + enc(hash))).optJSONArray("candidates");
        // Only the first lyric candidate is downloaded, using its id and accesskey.
        JSONObject candidate = candidates != null ? candidates.optJSONObject(0) : null;
        if (candidate == null) return null;
        String b64 = new JSONObject(get("https://lyrics.kugou.com/download?fmt=lrc&charset=utf8&client=pc&ver=1"
                + "&id=" + enc(candidate.optString("id")) + "&accesskey=" + enc(candidate.optString("accesskey"))))
                .optString("content");
        if (b64.isEmpty()) return null;
        // The downloaded content is base64 text. It is decoded as UTF-8, and any byte-order mark
        // is removed so the first LRC tag parses.
        String lrc = new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8).replace("\ufeff", "");
        return enough(dropCredits(Lyrics.parseLrc(lrc, q.title, q.artist, "KuGou")));
    }

    /** Genius — plain text, no timings. */
    static Lyrics genius(Query q) throws Exception {
        JSONObject root = new JSONObject(get("https://genius.com/api/search/multi?q="
                + enc(firstArtist(q.artist) + " " + q.title), "text/html,application/json"));
        JSONObject response = root.optJSONObject("response");
        JSONArray sections = response != null ? response.optJSONArray("sections") : null;
        // Only sections of type "song" are searched. The first hit that matches on artist and
        // title, and that has a page URL, is scraped and returned.
        for (int s = 0; sections != null && s < sections.length(); s++) {
            JSONObject section = sections.optJSONObject(s);
            JSONArray hits = section != null && "song".equals(section.optString("type"))
                    ? section.optJSONArray("hits") : null;
            for (int h = 0; hits != null && h < hits.length(); h++) {
                JSONObject hit = hits.optJSONObject(h);
                JSONObject result = hit != null ? hit.optJSONObject("result") : null;
                if (result == null || !Lyrics.sameArtist(result.optString("artist_names"), q.artist)
                        || !sameTitle(result.optString("title"), q.title) || result.optString("url").isEmpty()) continue;
                List<String> lines = geniusLines(get(result.optString("url"), "text/html"));
                return enough(new Lyrics(q.title, q.artist, lines, null, "Genius"));
            }
        }
        return null;
    }

    /**
     * Handles hex and decimal numeric references plus the five XML entities and nbsp; any other
     * named entity is left as it stands.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos|nbsp);");
    /**
     * Matches a line that is only a bracketed header such as "[Chorus]".
     */
    private static final Pattern SECTION = Pattern.compile("^\\[[^\\]]*]$");

    /**
     * Every lyrics container in the page is read in order, and all their lines are appended to one
     * list.
     */
    static List<String> geniusLines(String html) {
        List<String> lines = new ArrayList<>();
        final String marker = "data-lyrics-container=\"true\"";
        int at = 0, next;
        while ((next = html.indexOf(marker, at)) >= 0) {
            // The marker is an attribute, so the div that opens it is the nearest "<div" before
            // it.
            int open = html.lastIndexOf("<div", next);
            int stop = divEnd(html, open);
            at = stop;
            // The cursor has already moved, but a container without a matching close ends the scan
            // here.
            if (open < 0 || stop < 0) break;
            // The body runs from just after the opening tag's '>' to just before the closing
            // "</div>".
            String body = html.substring(html.indexOf('>', next) + 1, stop - "</div>".length());
            // Splice out the divs flagged as excluded from selection, matched by nesting depth.
            int excluded;
            // Each removal changes the body, so the search restarts from the beginning until no
            // flagged div is left.
            while ((excluded = body.indexOf("data-exclude-from-selection=\"true\"")) >= 0) {
                int from = body.lastIndexOf("<div", excluded);
                int to = divEnd(body, from);
                if (from < 0 || to < 0) break;
                body = body.substring(0, from) + body.substring(to);
            }
            // Line breaks become newlines first, then every other tag is stripped, and entities
            // are decoded after the tags are gone.
            body = body.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", "");
            for (String part : unescape(body).split("\n")) {
                String line = part.trim();
                boolean blank = line.isEmpty();
                // Section headers are dropped. A blank line is kept only after a non-blank one, so
                // runs of blanks become one and leading blanks vanish.
                if (SECTION.matcher(line).matches()
                        || blank && (lines.isEmpty() || lines.get(lines.size() - 1).isEmpty())) continue;
                lines.add(line);
            }
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) lines.remove(lines.size() - 1);
        return lines;
    }

    /** Index just past the {@code </div>} that closes the div opening at {@code at}, or -1. */
    private static int divEnd(String html, int at) {
        // A missing opening div (-1) is passed straight through as -1.
        if (at < 0) return -1;
        int depth = 0;
        // Walks tag by tag, counting opens and closes. For example, "<div><div></div></div>" from
        // 0 goes to depth 1, then 2, then 1, then 0, and returns 22.
        for (int i = at;;) {
            int open = html.indexOf("<div", i);
            int close = html.indexOf("</div", i);
            if (close < 0) return -1;
            if (open >= 0 && open < close) {
                depth++;
                i = open + 4;
            } else {
                depth--;
                // The scan resumes just past the closing tag's '>'.
                i = html.indexOf('>', close) + 1;
                if (depth == 0) return i;
                // indexOf returned -1, so no '>' follows this close and the markup is cut off.
                if (i == 0) return -1;
            }
        }
    }

    static String unescape(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String entity = m.group(1), to;
            switch (entity) {
                case "amp": to = "&"; break;
                case "lt": to = "<"; break;
                case "gt": to = ">"; break;
                case "quot": to = "\""; break;
                case "apos": to = "'"; break;
                case "nbsp": to = " "; break;
                default:
                    // Numeric forms are read as hex after "#x" or as decimal after "#", so "&#65;"
                    // gives code 65, which is "A". Character.toChars also handles code points
                    // above the BMP.
                    int code = entity.startsWith("#x")
                            ? Integer.parseInt(entity.substring(2), 16)
                            : Integer.parseInt(entity.substring(1));
                    to = new String(Character.toChars(code));
            }
            // quoteReplacement keeps '$' and '\' in the decoded text from being read as group
            // references.
            m.appendReplacement(out, Matcher.quoteReplacement(to));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Matches a QRC line header of start and duration in milliseconds and keeps only the start.
     */
    private static final Pattern QRC_LINE = Pattern.compile("^\\[(\\d+),\\d+](.*)$");
    /**
     * Matches the per-word timing tags, which are removed to leave the plain line text.
     */
    private static final Pattern QRC_WORD = Pattern.compile("\\(\\d+,\\d+\\)");
    private static final Pattern QRC_CONTENT = Pattern.compile("LyricContent=\"([^\"]*)\"");

    static Lyrics parseQrc(String qrc, String title, String artist, String source) {
        Matcher content = QRC_CONTENT.matcher(qrc);
        // XML-wrapped replies keep their lyrics in an escaped LyricContent attribute; a bare reply
        // is parsed as it is.
        String body = content.find() ? unescape(content.group(1)) : qrc;
        List<String> lines = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (String raw : body.split("\n")) {
            Matcher m = QRC_LINE.matcher(raw.trim());
            if (!m.matches()) continue;
            // For example, "[1000,2500]Hel(1000,300)lo(1300,400)" yields the text "Hello" at 1000
            // ms.
            String text = QRC_WORD.matcher(m.group(2)).replaceAll("").trim();
            if (text.isEmpty()) continue;
            lines.add(text);
            times.add(Long.parseLong(m.group(1)));
        }
        return new Lyrics(title, artist, lines, toArray(times), source);
    }

    /**
     * Matches a credit label at the start of a line, optionally followed by "by", then an ASCII or
     * full-width colon; case is ignored.
     */
    private static final Pattern CREDIT = Pattern.compile("(?i)^(?:lyrics|lyricist|written|composed|composer|music|produced|producer|arranged|arranger|mixed|mastered)(?:\\s+by)?\\s*[:\uff1a]");

    /** Drops leading credit lines (at most 8): lines with a full-width colon, a credit label,
     *  or a "title - artist" header. */
    static Lyrics dropCredits(Lyrics lyrics) {
        String title = Lyrics.letters(lyrics.title);
        int cut = 0;
        // Stops at the first line that is not a credit, so only a leading block is removed, capped
        // at eight lines.
        while (cut < lyrics.lines.size() && cut < 8) {
            String line = lyrics.lines.get(cut);
            boolean credit = line.indexOf('\uff1a') >= 0 // full-width colon
                    || CREDIT.matcher(line).find()
                    || (line.contains(" - ") && !title.isEmpty()
                        && Lyrics.letters(line).contains(title));
            if (!credit) break;
            cut++;
        }
        if (cut == 0) return lyrics;
        long[] times = lyrics.times;
        // A trimmed copy is built. Times are sliced by the same count so they stay aligned with
        // the lines, and the breaks are carried over as they were.
        Lyrics trimmed = new Lyrics(lyrics.title, lyrics.artist,
                new ArrayList<>(lyrics.lines.subList(cut, lyrics.lines.size())),
                times == null ? null : Arrays.copyOfRange(times, cut, times.length), lyrics.source);
        trimmed.breaks = lyrics.breaks;
        return trimmed;
    }

    /** Titles match when, after cleanup, one contains the other. */
    static boolean sameTitle(String candidate, String want) {
        // Only the candidate title is cleaned; the requested one is just reduced with letters().
        // Either string being empty after that counts as no match.
        String given = Lyrics.letters(Lyrics.cleanTitle(candidate, ""));
        String ask = Lyrics.letters(want);
        return !given.isEmpty() && !ask.isEmpty()
                && (given.contains(ask) || ask.contains(given));
    }

    /** A flat provider reply: one line per output line, in listed order. */
    private static Lyrics plain(String text, Query q, String source) {
        List<String> lines = new ArrayList<>();
        // Each line is trimmed, but blank lines are kept, so stanza gaps survive.
        for (String line : text.trim().split("\n")) lines.add(line.trim());
        return new Lyrics(q.title, q.artist, lines, null, source);
    }

    private static Lyrics enough(Lyrics lyrics) {
        // Fewer than four lines, or a null result, both count as nothing found, so sparse replies
        // never reach the caller.
        return lyrics != null && lyrics.lines.size() >= 4 ? lyrics : null;
    }

    private static long[] toArray(List<Long> list) {
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    private static String firstArtist(String artist) {
        // Only the first artist from a multi-artist string is used, as split by Lyrics.ARTISTS.
        return Lyrics.ARTISTS.split(artist)[0].trim();
    }

    private static String duration(String prefix, Query q) {
        // An unknown length (0) adds no parameter at all.
        return q.seconds > 0 ? prefix + q.seconds : "";
    }

    private static String enc(String s) throws IOException {
        // Form encoding in UTF-8, which turns spaces into '+', as query strings expect.
        return URLEncoder.encode(s, "UTF-8");
    }

    static String get(String url) throws IOException {
        return get(url, "application/json");
    }

    /**
     * Every plain request carries the same User-Agent; only the Accept header differs, so HTML
     * pages can be asked for.
     */
    private static String get(String url, String accept) throws IOException {
        return Lyrics.body(new Request.Builder()
                .url(url)
                .header("User-Agent", "Joytube (https://joytube.example/)")
                .header("Accept", accept)
                .build());
    }

    private static OkHttpClient sSlowClient;

    /**
     * Derived from the shared client so it keeps that client's other settings, and created once on
     * first use under the class lock.
     */
    private static synchronized OkHttpClient slowClient() {
        if (sSlowClient == null) {
            sSlowClient = Lyrics.client().newBuilder().callTimeout(20, TimeUnit.SECONDS).build();
        }
        return sSlowClient;
    }
}
