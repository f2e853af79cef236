/*
 * Sends comment text to two web translation endpoints and returns the result in the device
 * language, and also decides whether a comment looks foreign and picks the language tag and
 * display name to target. Callers get the tag from targetLanguage, may check isForeign, then call
 * translate or word. Both call fetch, which brings either endpoint's reply into one array shape
 * that sentences and word read, and post, which does the HTTP exchange. The only shared state is
 * the backoff timestamp, read and written by whatever threads call fetch. openApp is a separate
 * route that hands the text to an installed app instead.
 */
package com.valvitra.mobile.ui.playback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.icu.util.ULocale;
import android.os.Build;
import android.util.Log;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextLanguage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Translates comment text into the user's language. The text is sent in a POST body.
// The gtx endpoint is tried first; a 429 from it backs it off for 10 minutes, and any
// failure falls through to the dict-chrome-ex endpoint.
final class CommentTranslator {

    /**
     * Only static members, so no instance is ever made.
     */
    private CommentTranslator() {
    }

    // Time until which the gtx endpoint is skipped after a 429.
    private static volatile long sBlockedUntil;

    // Returns null when the detected source language already is the target language.
    static String translate(String text, String targetLanguage) throws IOException {
        JSONArray data = fetch(text, targetLanguage, "");
        // Index 2 of the normalized reply holds the detected source language, compared without
        // regard to case. An empty code from the fallback never matches, so a translation is still
        // returned.
        if (targetLanguage.equalsIgnoreCase(data.optString(2))) return null;
        return sentences(data);
    }

    // The sentence, then a second slot: up to 3 dictionary entries, one per line, each
    // followed by up to 4 alternate renderings separated by commas.
    // Returns null when the detected source language already is the target language.
    static String[] word(String text, String targetLanguage) throws IOException {
        JSONArray data = fetch(text, targetLanguage, "&dt=bd"); // dictionary entries
        if (targetLanguage.equalsIgnoreCase(data.optString(2))) return null;
        StringBuilder word = new StringBuilder();
        JSONArray parts = data.optJSONArray(1);
        // Each dictionary part is read as [heading, [alternates...]]. For example, [["noun",
        // ["dog", "hound"]]] gives the line "noun: dog, hound". Parts with no alternates are
        // skipped, and a newline only separates entries that were written.
        for (int i = 0; parts != null && i < parts.length() && i < 3; i++) {
            JSONArray part = parts.optJSONArray(i);
            JSONArray alts = part == null ? null : part.optJSONArray(1);
            if (alts == null || alts.length() == 0) continue;
            if (word.length() > 0) word.append('\n');
            word.append(part.optString(0)).append(": ");
            for (int k = 0; k < alts.length() && k < 4; k++) {
                word.append(k > 0 ? ", " : "").append(alts.optString(k));
            }
        }
        // When the fallback answered, slot 1 is null, so the second element is an empty string.
        return new String[]{sentences(data), word.toString()};
    }

    /**
     * Joins the first string of every segment in slot 0 and trims the whole. Segments that are not
     * arrays are skipped, and a missing slot 0 is an IOException.
     */
    private static String sentences(JSONArray data) throws IOException {
        JSONArray segments = data.optJSONArray(0);
        if (segments == null) throw new IOException("translate: no sentences");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < segments.length(); i++) {
            JSONArray segment = segments.optJSONArray(i);
            if (segment != null) out.append(segment.optString(0));
        }
        return out.toString().trim();
    }

    /**
     * A separate subtype lets fetch tell a 429 apart from other failures and start the backoff.
     */
    private static final class Blocked extends IOException {
        Blocked() {
            super("translate: HTTP 429");
        }
    }

    /**
     * Tries gtx while the clock is at or past sBlockedUntil, and otherwise goes straight to the
     * fallback. A gtx failure is only logged, so only fallback errors reach the caller.
     * extraParams is added only to the gtx URL.
     */
    private static JSONArray fetch(String text, String targetLanguage, String extraParams)
            throws IOException {
        // Try the gtx endpoint unless we're in a rate-limit backoff window.
        if (System.currentTimeMillis() >= sBlockedUntil) {
            try {
                String url = "https://translate.googleapis.com/translate_a/single?client=gtx"
                        + "&sl=auto&dt=t" + extraParams + "&tl=" + targetLanguage;
                return new JSONArray(post(url, text));
            } catch (Blocked e) {
                Log.w("CommentTranslator", "gtx 429, the dictionary endpoint for 10 min");
                // 10 * 60 * 1000 = 600000 ms, so gtx is skipped for the next ten minutes.
                sBlockedUntil = System.currentTimeMillis() + 10 * 60 * 1000L;
            } catch (IOException | JSONException e) {
                Log.w("CommentTranslator", "gtx failed, the dictionary endpoint: " + e);
            }
        }

        // Fallback. It returns the translation and the detected source language, but no
        // dictionary entries.
        JSONArray data;
        try {
            data = new JSONArray(post("https://clients5.google.com/translate_a/t"
                    + "?client=dict-chrome-ex&sl=auto&tl=" + targetLanguage, text));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        JSONArray first = data.optJSONArray(0);
        // The fallback reply is read either as [[translation, language], ...] or as [translation,
        // ...]. In the second form the source language is left empty.
        String translation = first != null ? first.optString(0) : data.optString(0);
        String sourceLanguage = first != null ? first.optString(1) : "";

        // Shaped like the gtx response, so callers don't need to care which endpoint answered.
        JSONArray sentence = new JSONArray().put(translation).put(text);
        // Builds [[[translation, text]], null, language], the same slots that sentences, translate
        // and word read from a gtx reply.
        return new JSONArray().put(new JSONArray().put(sentence))
                .put(JSONObject.NULL) // "dt=bd" field; the fallback can't fill it
                .put(sourceLanguage);
    }

    /**
     * The text goes URL-encoded in a form body as q=…, so it never appears in the URL. Both
     * timeouts are 10 s. The connection is always disconnected, even when a status check throws.
     */
    private static String post(String url, String text) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) "
                    + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("q=" + URLEncoder.encode(text, "UTF-8"))
                        .getBytes(StandardCharsets.UTF_8));
            }
            // A 429 is checked before the general non-200 check so that it raises Blocked rather
            // than a plain IOException.
            if (conn.getResponseCode() == 429) throw new Blocked();
            if (conn.getResponseCode() != 200) {
                throw new IOException("translate: HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
            }
            // The body is decoded only after it has all been read, so a multibyte character split
            // across two 8192-byte reads stays whole.
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    // Hands the text to the Google Translate app. False means the app isn't installed.
    static boolean openApp(Context context, String text) {
        try {
            // setPackage makes the intent go only to that app. EXTRA_PROCESS_TEXT_READONLY tells
            // it that no edited text is expected back.
            context.startActivity(new Intent(Intent.ACTION_PROCESS_TEXT)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                    .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                    .setPackage("com.google.android.apps.translate"));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // Whether the text seems to be in a language other than the device's. Text without
    // letters never is; where no language detection is available, it is presumed to be.
    static boolean isForeign(Context context, String text) {
        // Text made only of digits, punctuation or emoji has no letters, so it is never offered
        // for translation.
        if (text.codePoints().noneMatch(Character::isLetter)) return false;
        // TextClassificationManager.detectLanguage needs API 29.
        if (Build.VERSION.SDK_INT < 29) return true;
        TextClassificationManager manager = context.getSystemService(TextClassificationManager.class);
        if (manager == null) return true;
        TextLanguage language = manager.getTextClassifier()
                .detectLanguage(new TextLanguage.Request.Builder(text).build());
        if (language.getLocaleHypothesisCount() == 0) return false;
        ULocale best = language.getLocale(0);
        String system = context.getResources().getConfiguration()
                .getLocales().get(0).getLanguage();
        // The top hypothesis must have confidence of at least 0.5. Both codes pass through Locale
        // so they are normalized the same way before they are compared. For example, detected "fr"
        // on an "en" device gives true.
        return language.getConfidenceScore(best) >= 0.5f
                && !new Locale(best.getLanguage()).getLanguage().equals(new Locale(system).getLanguage());
    }

    // The device language's name, in that language.
    static String targetName(Context context) {
        Locale system = context.getResources().getConfiguration().getLocales().get(0);
        // For example, a de-DE device gives "Deutsch".
        return system.getDisplayLanguage(system);
    }

    // The device language as a tag for the endpoints. Chinese is mapped to zh-TW for
    // Taiwan, Hong Kong and the Hant script, and to zh-CN otherwise.
    static String targetLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage();
        // Java reports Indonesian under its obsolete code "in".
        if ("in".equals(language)) return "id";
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            // zh-HK and zh-Hant-MO give zh-TW, while zh-SG and plain zh give zh-CN.
            return "TW".equals(country) || "HK".equals(country)
                    || "Hant".equals(locale.getScript()) ? "zh-TW" : "zh-CN";
        }
        return language;
    }
}
