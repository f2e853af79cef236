/*
 * One song's lyrics (lines, optional line start times, word timings and instrumental breaks) and
 * the lyrics lookup around it. fetch(videoId, title, artist) identifies the recording, then asks
 * the providers of LyricsSources in PROVIDERS order on the shared POOL and keeps every answer in a
 * Song; the first timed answer is shown, else the first plain one. Songs are kept per video in a
 * small process-wide cache (synchronized), and requests for a video already being looked up wait
 * for that lookup. Every callback arrives on the main thread; a Song is only changed there once it
 * has been handed out. Also holds the helpers the other network features share: POOL, the HTTP
 * client and body(), and findAll() for InnerTube JSON.
 */
package com.valvitra.mobile.ui.playback;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class Lyrics {
    private static final String TAG = "Lyrics";

    /** Background threads for lyrics and the other small network jobs of the watch screen. */
    static final ExecutorService POOL = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job, "lyrics");
        thread.setDaemon(true);
        return thread;
    });

    /** Provider names, in the order they are asked; the index is the provider number. */
    static final String[] PROVIDERS = {"Lastwave", "lrc.red", "BetterLyrics", "BiniLyrics",
            "LyricsPlus", "PaxSenix", "Unison", "QQ Music", "KuGou", "Genius"};

    private interface Source {
        Lyrics find(LyricsSources.Query query) throws Exception;
    }

    /** The fetcher of each entry of PROVIDERS. */
    private static final Source[] SOURCES = {LyricsSources::lastwave, LyricsSources::lrcRed,
            LyricsSources::betterLyrics, LyricsSources::biniLyrics, LyricsSources::lyricsPlus,
            LyricsSources::paxSenix, LyricsSources::unison, LyricsSources::betterLyricsPortato,
            LyricsSources::kuGou, LyricsSources::genius};

    /** Splits a list of artists: commas, ampersands, " / ", " x ", feat., ft., with, vs. */
    static final Pattern ARTISTS = Pattern.compile(
            "(?i)\\s*(?:[,&;\u3001]|\\s(?:x|/|feat\\.?|ft\\.?|featuring|with|vs\\.?)\\s)\\s*");

    /** A bracketed part of a video title that only describes the upload. */
    private static final Pattern NOISE = Pattern.compile("(?i)\\s*[(\\[\u3010][^)\\]\u3011]*"
            + "(?:official|video|audio|lyric|visuali[sz]er|\\bm/?v\\b|\\bhd\\b|\\bhq\\b|\\b4k\\b|feat|\\bft\\.)"
            + "[^)\\]\u3011]*[)\\]\u3011]");
    /** A featured-artist tail outside brackets. */
    private static final Pattern FEAT = Pattern.compile("(?i)\\s+(?:feat\\.?|ft\\.?|featuring)\\s.*$");
    /** Channel name parts that are not the artist's name. */
    private static final Pattern CHANNEL = Pattern.compile("(?i)\\s*-\\s*topic$|vevo$|\\s+official$");

    /** An instrumental gap of at least this long after a line counts as a break. */
    private static final long BREAK_MS = 3000;
    private static final int CACHE_SIZE = 32;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Finished lookups by video; the least recently used goes when there are too many. */
    private static final Map<String, Song> sSongs = new LinkedHashMap<String, Song>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Song> eldest) {
            return size() > CACHE_SIZE;
        }
    };
    /** Callbacks waiting for a lookup that is running, by video. */
    private static final Map<String, List<Consumer<Song>>> sWaiting = new HashMap<>();
    private static OkHttpClient sClient;

    /** A word (or syllable) of a line: its time span and its characters in the line's text. */
    static final class Word {
        final long at;
        final long end;
        final int from;
        final int to;

        Word(long at, long end, int from, int to) {
            this.at = at;
            this.end = end;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * One song's lookup: what was asked, and each provider's answer. {@code shown} is the
     * provider whose lyrics are on screen; lyrics(i) is null while provider i wasn't asked or
     * found nothing.
     */
    static final class Song {
        int shown = -1;
        private final LyricsSources.Query mQuery;
        private final Lyrics[] mFound = new Lyrics[PROVIDERS.length];
        private final boolean[] mAsked = new boolean[PROVIDERS.length];
        /** Set when a provider could not be reached, so a miss is not cached. */
        private boolean mFailed;

        Song(LyricsSources.Query query) {
            mQuery = query;
        }

        Lyrics lyrics(int provider) {
            return provider >= 0 ? mFound[provider] : null;
        }

        boolean asked(int provider) {
            return mAsked[provider];
        }

        void show(int provider) {
            shown = provider;
        }
    }

    final String title;
    final String artist;
    final List<String> lines;
    /** Start of each line in ms, or null for plain lyrics. */
    final long[] times;
    final String source;
    /** Times at which an instrumental break starts, or null. */
    long[] breaks;
    /** Per line the timed words, or null; a line without word timings is null. */
    Word[][] words;
    /** True when the timings were made for a recording of the same length as this one. */
    boolean sameLength;

    Lyrics(String title, String artist, List<String> lines, long[] times, String source) {
        this.title = title;
        this.artist = artist;
        this.lines = lines;
        this.times = times;
        this.source = source;
    }

    /**
     * The line's text with the words already sung at {@code now} in {@code color}, or null when
     * the line has no word timings.
     */
    CharSequence sung(int line, long now, int color) {
        Word[] words = wordsOf(line);
        if (words == null) return null;
        SpannableString text = new SpannableString(lines.get(line));
        for (Word word : words) {
            int to = Math.min(word.to, text.length());
            if (word.at <= now && word.from < to) {
                text.setSpan(new ForegroundColorSpan(color), word.from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /** Milliseconds until the line's next word starts, or -1 when no word of it is still to come. */
    long nextWordIn(int line, long now) {
        Word[] words = wordsOf(line);
        long next = -1;
        for (int i = 0; words != null && i < words.length; i++) {
            long in = words[i].at - now;
            if (in > 0 && (next < 0 || in < next)) next = in;
        }
        return next;
    }

    private Word[] wordsOf(int line) {
        return words != null && line >= 0 && line < words.length && line < lines.size() ? words[line] : null;
    }

    /**
     * Looks up the lyrics of a video's song and hands the Song to {@code result} on the main
     * thread, or null when no provider has any. Answers are cached per video id.
     */
    static void fetch(String videoId, String title, String artist, Consumer<Song> result) {
        String name = CHANNEL.matcher(artist.trim()).replaceAll("");
        String song = cleanTitle(title, name);
        String key = videoId != null && !videoId.isEmpty() ? videoId : song + '\n' + name;
        synchronized (sSongs) {
            Song cached = sSongs.get(key);
            if (cached != null) {
                MAIN.post(() -> result.accept(cached.shown >= 0 ? cached : null));
                return;
            }
            List<Consumer<Song>> waiting = sWaiting.get(key);
            if (waiting != null) {
                waiting.add(result);
                return;
            }
            sWaiting.put(key, new ArrayList<>(Collections.singletonList(result)));
        }
        POOL.execute(() -> {
            Song found = lookUp(song, name);
            MAIN.post(() -> {
                List<Consumer<Song>> waiting;
                synchronized (sSongs) {
                    waiting = sWaiting.remove(key);
                    // A miss is kept only when every provider answered.
                    if (!found.mFailed || found.shown >= 0) sSongs.put(key, found);
                }
                for (Consumer<Song> each : waiting) each.accept(found.shown >= 0 ? found : null);
            });
        });
    }

    /** Asks one provider for the song and hands its lyrics (or null) to {@code result} on the main thread. */
    static void fetch(Song song, int provider, Consumer<Lyrics> result) {
        POOL.execute(() -> {
            Lyrics found = null;
            boolean answered = true;
            try {
                found = SOURCES[provider].find(song.mQuery);
            } catch (IOException e) {
                // Not reached: the provider stays unasked, so it can be tried again.
                answered = false;
                Log.w(TAG, PROVIDERS[provider] + ": " + e);
            } catch (Exception e) {
                Log.w(TAG, PROVIDERS[provider] + ": " + e);
            }
            Lyrics lyrics = found;
            boolean asked = answered;
            MAIN.post(() -> {
                if (asked) {
                    song.mAsked[provider] = true;
                    song.mFound[provider] = lyrics;
                }
                result.accept(lyrics);
            });
        });
    }

    /** Identifies the recording, then asks the providers in order until one has timed lyrics. */
    private static Song lookUp(String title, String artist) {
        LyricsSources.Recording recording = LyricsSources.identify(title, artist, 0);
        Song song = new Song(new LyricsSources.Query(title, artist,
                recording != null ? recording.seconds : 0, recording != null ? recording.isrc : null));
        int plain = -1;
        for (int i = 0; i < SOURCES.length; i++) {
            Lyrics found = null;
            try {
                found = SOURCES[i].find(song.mQuery);
            } catch (IOException e) {
                song.mFailed = true;
                Log.w(TAG, PROVIDERS[i] + ": " + e);
                continue;
            } catch (Exception e) {
                // An answer that doesn't parse counts as nothing found.
                Log.w(TAG, PROVIDERS[i] + ": " + e);
            }
            song.mAsked[i] = true;
            song.mFound[i] = found;
            if (found != null && found.times != null) {
                song.shown = i;
                return song;
            }
            if (found != null && plain < 0) plain = i;
        }
        song.shown = plain;
        return song;
    }

    /** The app's shared HTTP client, with 10 s to connect and 15 s for a whole call. */
    static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = MusicLink.client().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    static String body(Request request) throws IOException {
        return body(request, client());
    }

    /** The response body as text; a status other than 2xx throws. */
    static String body(Request request, OkHttpClient client) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + request.url().host());
            }
            return body.string();
        }
    }

    /** Adds every object stored under {@code key} anywhere in the tree to {@code out}, depth first. */
    static void findAll(JSONObject node, String key, List<JSONObject> out) {
        for (Iterator<String> names = node.keys(); names.hasNext(); ) {
            String name = names.next();
            Object value = node.opt(name);
            if (name.equals(key) && value instanceof JSONObject) out.add((JSONObject) value);
            findIn(value, key, out);
        }
    }

    private static void findIn(Object value, String key, List<JSONObject> out) {
        if (value instanceof JSONObject) {
            findAll((JSONObject) value, key, out);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) findIn(array.opt(i), key, out);
        }
    }

    /** True when one of the artists in {@code a} is one in {@code b}; an unknown side matches anything. */
    static boolean sameArtist(String a, String b) {
        if (letters(a).isEmpty() || letters(b).isEmpty()) return true;
        for (String one : ARTISTS.split(a)) {
            String x = letters(one);
            if (x.isEmpty()) continue;
            for (String other : ARTISTS.split(b)) {
                String y = letters(other);
                if (!y.isEmpty() && (x.contains(y) || y.contains(x))) return true;
            }
        }
        return false;
    }

    /** Only the letters and digits, lower case and without accents: "Beyoncé!" gives "beyonce". */
    static String letters(String s) {
        if (s == null) return "";
        String plain = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(plain.length());
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (Character.isLetterOrDigit(c)) out.append(c);
        }
        return out.toString();
    }

    /**
     * The song title in a video title: drops upload notes such as "(Official Video)", featured
     * artists, anything after " | ", and an "Artist - " prefix naming {@code artist}.
     */
    static String cleanTitle(String title, String artist) {
        String clean = title.split(" \\| ")[0];
        clean = FEAT.matcher(NOISE.matcher(clean).replaceAll("")).replaceAll("").trim();
        int dash = clean.indexOf(" - ");
        if (dash > 0 && !letters(artist).isEmpty() && sameArtist(clean.substring(0, dash), artist)) {
            clean = clean.substring(dash + 3).trim();
        }
        return clean.isEmpty() ? title.trim() : clean;
    }

    /** A line time tag: [mm:ss], [mm:ss.xx] or [mm:ss.xxx]. */
    private static final Pattern LRC_TIME = Pattern.compile("\\[(\\d+):(\\d{1,2}(?:[.:]\\d{1,3})?)]");
    /** A word time tag of enhanced LRC: <mm:ss.xx>. */
    private static final Pattern LRC_WORD = Pattern.compile("<(\\d+):(\\d{1,2}(?:[.:]\\d{1,3})?)>");
    private static final Pattern LRC_OFFSET = Pattern.compile("(?i)^\\[offset:\\s*([+-]?\\d+)\\s*]");

    /**
     * Parses LRC: lines with one or more [mm:ss.xx] tags, optional <mm:ss.xx> word tags and an
     * [offset:ms] tag. Lines without a time tag (metadata, plain text) are skipped, so plain text
     * gives no lines. Blank timed lines are dropped; one followed by a gap of 3 s or more marks a
     * break.
     */
    static Lyrics parseLrc(String lrc, String title, String artist, String source) {
        long offset = 0;
        List<Object[]> entries = new ArrayList<>();   // {Long time, String text, Word[] words}
        for (String raw : lrc.split("\r?\n|\r")) {
            String line = raw.trim();
            Matcher shift = LRC_OFFSET.matcher(line);
            if (shift.find()) {
                offset = Long.parseLong(shift.group(1).replace("+", ""));
                continue;
            }
            Matcher tag = LRC_TIME.matcher(line);
            List<Long> starts = new ArrayList<>();
            int end = 0;
            while (tag.find(end) && tag.start() == end) {
                starts.add(clock(tag.group(1), tag.group(2)));
                end = tag.end();
            }
            if (starts.isEmpty()) continue;
            // Word tags are only kept on a line sung once: a repeated line can't share them.
            Object[] text = lrcWords(line.substring(end), starts.size() == 1);
            for (long start : starts) entries.add(new Object[]{start, text[0], text[1]});
        }
        entries.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));

        List<String> lines = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        List<Word[]> words = new ArrayList<>();
        List<Long> breaks = new ArrayList<>();
        boolean anyWords = false;
        for (int i = 0; i < entries.size(); i++) {
            long at = Math.max(0, (Long) entries.get(i)[0] - offset);
            String text = (String) entries.get(i)[1];
            if (text.isEmpty()) {
                long next = i + 1 < entries.size() ? (Long) entries.get(i + 1)[0] - offset : -1;
                if (!lines.isEmpty() && next - at >= BREAK_MS) breaks.add(at);
                continue;
            }
            Word[] timed = (Word[]) entries.get(i)[2];
            if (timed != null) {
                // A last word without a closing tag lasts until the next line starts.
                long next = i + 1 < entries.size() ? (Long) entries.get(i + 1)[0] - offset : -1;
                for (int w = 0; w < timed.length; w++) {
                    Word word = timed[w];
                    long stop = word.end >= 0 ? word.end - offset : Math.max(next, word.at - offset);
                    timed[w] = new Word(word.at - offset, stop, word.from, word.to);
                }
                anyWords = true;
            }
            lines.add(text);
            times.add(at);
            words.add(timed);
        }
        Lyrics lyrics = new Lyrics(title, artist, lines, toArray(times), source);
        lyrics.breaks = toArray(breaks);
        if (anyWords) lyrics.words = words.toArray(new Word[0][]);
        return lyrics;
    }

    /** The text of an LRC line without its word tags, and its words (null without tags). */
    private static Object[] lrcWords(String line, boolean keep) {
        Matcher tag = LRC_WORD.matcher(line);
        StringBuilder text = new StringBuilder();
        List<long[]> marks = new ArrayList<>();   // {time, index in text}
        int at = 0;
        while (tag.find()) {
            text.append(line, at, tag.start());
            marks.add(new long[]{clock(tag.group(1), tag.group(2)), text.length()});
            at = tag.end();
        }
        text.append(line.substring(at));
        String plain = text.toString();
        int lead = plain.length() - plain.replaceAll("^\\s+", "").length();
        String trimmed = plain.trim();
        List<Word> words = new ArrayList<>();
        for (int i = 0; keep && i < marks.size(); i++) {
            int from = (int) marks.get(i)[1];
            int to = i + 1 < marks.size() ? (int) marks.get(i + 1)[1] : plain.length();
            while (from < to && Character.isWhitespace(plain.charAt(from))) from++;
            while (to > from && Character.isWhitespace(plain.charAt(to - 1))) to--;
            if (from == to) continue;
            long end = i + 1 < marks.size() ? marks.get(i + 1)[0] : -1;
            words.add(new Word(marks.get(i)[0], end, from - lead, to - lead));
        }
        return new Object[]{trimmed, words.isEmpty() ? null : words.toArray(new Word[0])};
    }

    private static long clock(String minutes, String seconds) {
        return Long.parseLong(minutes) * 60000L
                + Math.round(Double.parseDouble(seconds.replace(':', '.')) * 1000);
    }

    /**
     * Parses TTML: each {@code <p begin end>} is a line, each timed {@code <span>} in it a word
     * (background-vocal spans included). Lines are timed only when every line has a start; a gap
     * of 3 s or more after a line's end marks a break.
     */
    static Lyrics parseTtml(String ttml, String title, String artist, String source)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(new StringReader(ttml));
        List<String> lines = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        List<Long> ends = new ArrayList<>();
        List<Word[]> words = new ArrayList<>();
        boolean timed = true;
        boolean anyWords = false;
        StringBuilder text = null;            // The open line's text, null outside a <p>
        List<Word> lineWords = new ArrayList<>();
        Deque<long[]> spans = new ArrayDeque<>();   // {begin, end, text index, words so far}
        long begin = -1, end = -1;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG
                    ? parser.getName().substring(parser.getName().indexOf(':') + 1) : "";
            if (event == XmlPullParser.START_TAG && name.equals("p")) {
                text = new StringBuilder();
                lineWords.clear();
                spans.clear();
                begin = time(parser.getAttributeValue(null, "begin"));
                end = time(parser.getAttributeValue(null, "end"));
            } else if (text == null) {
                continue;
            } else if (event == XmlPullParser.START_TAG && name.equals("span")) {
                spans.push(new long[]{time(parser.getAttributeValue(null, "begin")),
                        time(parser.getAttributeValue(null, "end")), text.length(), lineWords.size()});
            } else if (event == XmlPullParser.START_TAG && name.equals("br")) {
                append(text, " ");
            } else if (event == XmlPullParser.TEXT) {
                append(text, parser.getText());
            } else if (event == XmlPullParser.END_TAG && name.equals("span") && !spans.isEmpty()) {
                long[] span = spans.pop();
                int from = (int) span[2], to = text.length();
                while (from < to && text.charAt(from) == ' ') from++;
                while (to > from && text.charAt(to - 1) == ' ') to--;
                // A timed span around timed spans (a background part) adds no word of its own.
                if (span[0] >= 0 && from < to && lineWords.size() == span[3]) {
                    lineWords.add(new Word(span[0], Math.max(span[0], span[1]), from, to));
                }
            } else if (event == XmlPullParser.END_TAG && name.equals("p")) {
                String line = text.toString().trim();
                text = null;
                if (line.isEmpty()) continue;
                Word[] timedWords = lineWords.isEmpty() ? null : lineWords.toArray(new Word[0]);
                long start = begin >= 0 ? begin : timedWords != null ? timedWords[0].at : -1;
                timed &= start >= 0;
                lines.add(line);
                times.add(start);
                ends.add(end >= 0 ? end : timedWords != null ? timedWords[timedWords.length - 1].end : -1);
                words.add(timedWords);
                anyWords |= timedWords != null;
            }
        }
        Lyrics lyrics = new Lyrics(title, artist, lines, timed ? toArray(times) : null, source);
        if (timed) {
            List<Long> breaks = new ArrayList<>();
            for (int i = 0; i + 1 < times.size(); i++) {
                if (ends.get(i) > times.get(i) && times.get(i + 1) - ends.get(i) >= BREAK_MS) breaks.add(ends.get(i));
            }
            lyrics.breaks = toArray(breaks);
            if (anyWords) lyrics.words = words.toArray(new Word[0][]);
        }
        return lyrics;
    }

    /** Appends text with runs of white space as one space and no space at the start of a line. */
    private static void append(StringBuilder line, String chunk) {
        String flat = chunk.replaceAll("\\s+", " ");
        if (flat.startsWith(" ") && (line.length() == 0 || line.charAt(line.length() - 1) == ' ')) {
            flat = flat.substring(1);
        }
        line.append(flat);
    }

    /** A TTML clock value ("1:02.5", "00:01:02.500", "62.5s", "62500ms") in ms, or -1. */
    private static long time(String value) {
        if (value == null || value.trim().isEmpty()) return -1;
        String s = value.trim();
        try {
            if (s.endsWith("ms")) return Math.round(Double.parseDouble(s.substring(0, s.length() - 2)));
            if (s.endsWith("s")) s = s.substring(0, s.length() - 1);
            double seconds = 0;
            for (String part : s.split(":")) seconds = seconds * 60 + Double.parseDouble(part);
            return Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long[] toArray(List<Long> list) {
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }
}
