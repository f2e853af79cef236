/*
 * Signs the user into the Spotify web player in a dialog WebView, and later loads the player
 * off-screen to capture its access-token request. It replays that request over OkHttp with the
 * WebView's cookies and caches the resulting bearer token in static fields shared by all callers.
 * The token drives persisted queries posted to one endpoint: playlists() and tracks() page through
 * the library and a playlist, and canvas() searches for a track, matches a hit with pick(), then
 * asks for its Canvas video URL. Query hashes come from code(), which refreshes them from a remote
 * JSON at most every six hours and otherwise uses built-in ones. signIn() must have set the
 * session cookie before any query works, and signOut() clears that cookie and the token.
 */
package com.valvitra.mobile.ui.meetune;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.smartyoutubetv2.tv.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal Spotify web-player client: persisted queries (search, Canvas, library, playlists) run
 * with an access token taken from a signed-in WebView session.
 */
public final class MeeTuneSpotify {
    /**
     * Id that tracks() maps to the Liked Songs query instead of fetchPlaylist; playlists() lists
     * it first.
     */
    static final String LIKED_ID = "liked";

    /**
     * Built-in hash for the canvas operation, passed to code() as its fallback.
     */
    private static final String CANVAS = "575138ab27cd5c1b3e54da54d0a7cc8d85485402de26340c2145f0f6bb5e7a9f";
    /**
     * Every persisted query is posted to this one endpoint; the operation is chosen by
     * operationName and sha256Hash in the body.
     */
    private static final String QUERY = "https://api-partner.spotify.com/pathfinder/v2/query";
    /**
     * Login page loaded by signIn(); its continue parameter is the URL-encoded web player address.
     */
    private static final String SIGN_IN = "https://accounts.spotify.com/login?continue=https%3A%2F%2Fopen.spotify.com%2F";
    // The web player page the session cookie and the token come from.
    private static final String PLAYER = "https://open.spotify.com/";
    // Hosts whose cookies and web storage are cleared on sign-out.
    private static final String[] HOSTS = {
            "https://open.spotify.com", "https://accounts.spotify.com",
            "https://www.spotify.com", "https://spotify.com",
            "https://api-partner.spotify.com"};

    /**
     * JSON mapping operation names to hashes, fetched by code(); only the keys in OPERATIONS are
     * read.
     */
    private static final String CODES = "https://codes.example/assets/spotify/codes.json";
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private static final long CODES_EVERY_MS = 6 * 60 * 60 * 1000L;
    /**
     * Each name is stored as spotify_code_<name> when its fetched value passes isCode().
     */
    private static final String[] OPERATIONS = {"searchDesktop", "canvas", "libraryV3", "fetchPlaylist", "fetchLibraryTracks"};

    // Built-in persisted-query hashes, used when no fetched code is known.
    private static final String LIBRARY = "390c78e5b951029bad359785e69b07b536a509c581cbcd0aded5e5067f187455";
    private static final String PLAYLIST = "21ea11a6ac75a5f3e01fd365d29c18e0a4a8b7dc09f89bbb5d73910190c6acaf";
    /**
     * Fallback for fetchLibraryTracks, which serves Liked Songs.
     */
    private static final String LIKED = "087278b20b743578a6262c2b0b4bcd20d879c503cc359a2285baf083ef944240";
    /**
     * Fallback for searchDesktop, used by canvas().
     */
    private static final String SEARCH = "db61238974d27839a136c9dc02bfdbe3fab7635f21cf85976ebff9a1ee281345";

    // Oldest WebView Chrome major version accepted for sign-in.
    private static final int MIN_WEBVIEW = 80;

    /**
     * Shared by token capture, queries and code fetches; callTimeout bounds each whole call, body
     * reading included, to 15 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS).build();

    /**
     * Cached bearer token, read and written under the class lock in token(), query() and
     * signOut(); null means the next token() call captures a new one.
     */
    private static String sToken;
    /**
     * Expiry in epoch ms; token() stops reusing sToken one minute before it.
     */
    private static long sTokenUntil;
    /**
     * Epoch ms before which token() returns null without trying, set after a failed capture.
     */
    private static long sNoTokenBefore;

    /**
     * No instances; every member is static.
     */
    private MeeTuneSpotify() {}

    /**
     * Returns a cached or freshly captured token, or null. Being synchronized, concurrent callers
     * wait for one capture instead of each loading a page, and the lock is held for up to 30 s. It
     * must not run on the main thread: it posts work to the main looper and then blocks on the
     * latch, so from that thread the page would never be created before the 30 s wait ends.
     */
    private static synchronized String token(Context context) throws InterruptedException {
        long now = System.currentTimeMillis();
        // Example: a token expiring at T is reused until T − 60,000 ms, so a query never starts
        // with a token in its last minute.
        if (sToken != null && now < sTokenUntil - 60_000) {
            return sToken;
        }
        // A recent failed attempt is not repeated before sNoTokenBefore.
        if (now < sNoTokenBefore) {
            return null;
        }
        String[] carried = new String[2]; // [token, expiry in ms]
        // Counted down once, by the page's interceptor after carry() has filled carried, so await
        // returns as soon as the token is known.
        CountDownLatch done = new CountDownLatch(1);
        // The WebView has to be created on the main thread.
        final WebView[] holder = new WebView[1];
        Handler main = new Handler(Looper.getMainLooper());
        // Both posts go to the same main-looper handler and run in order, so the destroy step
        // below always sees holder after it was filled.
        main.post(() -> holder[0] = hiddenPage(context, carried, done));
        // False after 30 s without an intercepted token request.
        boolean answered = done.await(30, TimeUnit.SECONDS);
        // The page is torn down whether or not a token came, since it serves only the one request.
        main.post(() -> {
            // Stop and destroy the hidden page.
            if (holder[0] != null) {
                holder[0].stopLoading();
                holder[0].destroy();
            }
        });
        // A token request that was seen but gave no usable token also counts as failure.
        if (!answered || carried[0] == null) {
            // Failure is remembered for ten minutes so each call doesn't wait thirty seconds again.
            sNoTokenBefore = now + 10 * 60_000;
            return null;
        }
        sToken = carried[0];
        // The expiry comes from the response when it lies in the future; otherwise the token is
        // taken as good for 30 minutes.
        sTokenUntil = carried[1] != null ? Long.parseLong(carried[1]) : now + 30 * 60_000L;
        return sToken;
    }

    /** Loads the web player off-screen to catch its token request. */
    private static WebView hiddenPage(Context context, String[] carried, CountDownLatch done) {
        // The application context keeps the off-screen page from holding an Activity.
        WebView page = new WebView(context.getApplicationContext());
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        // An off-screen page never gets a user gesture, so no media plays in it.
        page.getSettings().setMediaPlaybackRequiresUserGesture(true);
        // The user agent is rewritten by agent(), as in signIn().
        page.getSettings().setUserAgentString(agent(page.getSettings().getUserAgentString()));
        // shouldInterceptRequest runs on a WebView background thread, not the main thread, so
        // carry() can make its blocking HTTP call here.
        page.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // getHost() can be null, e.g. for data: URLs; such requests get an empty host and
                // are blocked below.
                String host = request.getUrl().getHost() != null ? request.getUrl().getHost() : "";
                // Suffix match on the host, so subdomains such as open.spotify.com pass.
                if (!host.endsWith("spotify.com") && !host.endsWith("scdn.co") && !host.endsWith("spotifycdn.com")) {
                    // Everything outside Spotify's hosts is blocked.
                    return empty();
                }
                if (!isTokenRequest(request)) {
                    // Other Spotify requests load normally.
                    return null;
                }
                // Only the first token request is replayed; any later one is just answered empty.
                if (done.getCount() > 0) {
                    carry(request, carried);
                    done.countDown();
                }
                // The page's own token request is answered with an empty 204 whether or not it was
                // replayed.
                return empty();
            }
        });
        page.loadUrl(PLAYER);
        return page;
    }

    /** Replays the call the page just made — with its headers and its cookies. */
    private static void carry(WebResourceRequest intercepted, String[] carried) {
        // The replay goes to the same URL, query string included, that the page asked for.
        String url = intercepted.getUrl().toString();
        Request.Builder request = new Request.Builder().url(url);
        // Copy the page's headers except Accept-Encoding (left to OkHttp) and Cookie (set below).
        for (Map.Entry<String, String> header : intercepted.getRequestHeaders().entrySet()) {
            // With no Accept-Encoding set by hand, OkHttp adds gzip itself and decompresses
            // transparently; a copied header would leave the body compressed.
            if (!header.getKey().equalsIgnoreCase("Accept-Encoding")
                    && !header.getKey().equalsIgnoreCase("Cookie")) {
                request.header(header.getKey(), header.getValue());
            }
        }
        // Cookies come from CookieManager.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            request.header("Cookie", cookies);
        }
        // Blocking call on the interceptor's thread, bounded by CLIENT's 15 s timeout within
        // token()'s 30 s wait.
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return;
            }
            // A parse failure or a missing field leaves carried untouched; the catch below takes
            // any exception.
            JSONObject json = new JSONObject(response.body().string());
            // An anonymous token is of no use here.
            if (json.optBoolean("isAnonymous")) {
                return;
            }
            String token = json.optString("accessToken");
            if (token.isEmpty()) {
                return;
            }
            carried[0] = token;
            // optLong gives 0 when the field is absent, which fails the future check, so token()
            // falls back to 30 minutes.
            long expiry = json.optLong("accessTokenExpirationTimestampMs");
            if (expiry > System.currentTimeMillis()) {
                carried[1] = String.valueOf(expiry);
            }
        } catch (Exception ignored) {
            // carried[0] stays null; token() treats that as no session.
        }
    }

    /**
     * One row as read by tracks(): title, artist names in the order given, and length in ms, 0
     * when unknown.
     */
    static final class Track {
        final String title;
        final List<String> artists = new ArrayList<>();
        long durationMs;

        Track(String title) {
            this.title = title;
        }
    }

    /** A playlist entry: id, name and track count. */
    static final class Playlist {
        /**
         * id is the part after the last colon of a spotify:playlist: uri, or LIKED_ID.
         */
        final String id, name;
        /**
         * Track count as reported, 0 when the field is absent.
         */
        final int count;

        Playlist(String id, String name, int count) {
            this.id = id;
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Lists Liked Songs, then the user's playlists, paging libraryV3 50 at a time. It throws
     * IOException without a session or when any query fails. Paging stops at offset 2,000, at an
     * empty page, or when the next offset reaches totalCount. Example: totalCount 120 reads
     * offsets 0, 50 and 100, and the check after 100 (150 ≥ 120) ends the loop.
     */
    static List<Playlist> playlists(Context context) throws Exception {
        String token = needToken(context);
        List<Playlist> out = new ArrayList<>();

        // Liked Songs first, if it has any tracks.
        JSONObject liked = obj(query(token, "fetchLibraryTracks", code(context, "fetchLibraryTracks", LIKED),
                new JSONObject().put("offset", 0).put("limit", 1)), "me", "library", "tracks");
        // A limit of 1 is enough, since only totalCount is read, not the items.
        if (liked != null && liked.optInt("totalCount") > 0) {
            out.add(new Playlist(LIKED_ID, "Liked Songs", liked.optInt("totalCount")));
        }

        for (int offset = 0; offset < 2_000; offset += 50) {
            JSONObject library = obj(query(token, "libraryV3", code(context, "libraryV3", LIBRARY), new JSONObject()
                            .put("filters", new JSONArray().put("Playlists"))
                            .put("order", JSONObject.NULL).put("textFilter", "")
                            .put("features", new JSONArray().put("LIKED_SONGS").put("YOUR_EPISODES_V2")
                                    .put("PRERELEASES").put("EVENTS"))
                            .put("limit", 50).put("offset", offset)
                            .put("flatten", true).put("expandedFolders", new JSONArray())
                            .put("folderUri", JSONObject.NULL).put("includeFoldersWhenFlattening", false)),
                    "me", "libraryV3");
            JSONArray items = library != null ? library.optJSONArray("items") : null;
            // A null library also breaks here, so the totalCount check below never sees null.
            if (items == null || items.length() == 0) {
                break;
            }
            for (int i = 0; i < items.length(); i++) {
                // obj() returns null for a null argument, so a missing entry leads to the continue
                // below.
                JSONObject item = obj(items.optJSONObject(i), "item");
                JSONObject data = obj(item, "data");
                if (item == null || data == null) {
                    continue;
                }
                // The item's _uri is preferred and data.uri is the fallback; entries whose uri is
                // not a playlist, such as folders, are skipped.
                String uri = item.optString("_uri", data.optString("uri"));
                if (uri.startsWith("spotify:playlist:")) {
                    // Example: spotify:playlist:abc gives the id abc.
                    String id = uri.substring(uri.lastIndexOf(':') + 1);
                    // The name falls back to the id when missing.
                    out.add(new Playlist(id, data.optString("name", id), data.optInt("count")));
                }
            }
            // library is non-null here, since a null one broke out above.
            if (offset + 50 >= library.optInt("totalCount")) {
                break;
            }
        }
        return out;
    }

    /** Every track in the playlist, or in Liked Songs for {@link #LIKED_ID}, in order. */
    static List<Track> tracks(Context context, String playlistId) throws Exception {
        // Pages 100 at a time up to offset 10,000, using fetchLibraryTracks for LIKED_ID and
        // fetchPlaylist otherwise; the rows sit under me.library.tracks or playlistV2.content
        // respectively. It throws without a session or when a query fails.
        String token = needToken(context);
        boolean liked = LIKED_ID.equals(playlistId);
        List<Track> out = new ArrayList<>();
        // Example: totalCount 250 reads offsets 0, 100 and 200; after 200, 300 ≥ 250 ends the
        // loop.
        for (int offset = 0; offset < 10_000; offset += 100) {
            JSONObject page = liked
                    ? obj(query(token, "fetchLibraryTracks", code(context, "fetchLibraryTracks", LIKED),
                            new JSONObject().put("offset", offset).put("limit", 100)),
                            "me", "library", "tracks")
                    : obj(query(token, "fetchPlaylist", code(context, "fetchPlaylist", PLAYLIST), new JSONObject()
                            .put("uri", "spotify:playlist:" + playlistId).put("offset", offset)
                            .put("limit", 100).put("enableWatchFeedEntrypoint", true)),
                            "playlistV2", "content");
            JSONArray items = page != null ? page.optJSONArray("items") : null;
            if (items == null || items.length() == 0) {
                break;
            }
            for (int i = 0; i < items.length(); i++) {
                // fetchLibraryTracks nests the track under "track", fetchPlaylist under "itemV2".
                JSONObject data = obj(items.optJSONObject(i), liked ? "track" : "itemV2", "data");
                // Rows without a name are dropped.
                if (data == null || data.optString("name").isEmpty()) {
                    continue;
                }
                // Non-track items are skipped; items without a uri are kept.
                String uri = data.optString("uri", "");
                // Example: an item with a spotify:episode: uri is skipped.
                if (!uri.isEmpty() && !uri.startsWith("spotify:track:")) {
                    continue;
                }
                Track track = new Track(data.optString("name"));
                // Artists with an empty or missing profile name are left out, so the list may be
                // empty.
                JSONObject artists = obj(data, "artists");
                JSONArray list = artists != null ? artists.optJSONArray("items") : null;
                for (int j = 0; list != null && j < list.length(); j++) {
                    JSONObject profile = obj(list.optJSONObject(j), "profile");
                    if (profile != null && !profile.optString("name").isEmpty()) {
                        track.artists.add(profile.optString("name"));
                    }
                }
                // The length is under "duration" or "trackDuration".
                JSONObject duration = obj(data, "duration") != null
                        ? obj(data, "duration") : obj(data, "trackDuration");
                // 0 when neither field is present.
                track.durationMs = duration != null ? duration.optLong("totalMilliseconds") : 0;
                out.add(track);
            }
            // page is non-null here, since a null page broke out above. A missing totalCount reads
            // as 0, which ends paging after the first page.
            int total = page.optInt("totalCount");
            if (offset + 100 >= total) {
                break;
            }
        }
        return out;
    }

    /**
     * Requires both the sp_dc cookie and a token. signedIn() is checked first, so no hidden page
     * is loaded without a session. It throws IOException otherwise, which playlists() and tracks()
     * pass on to their callers.
     */
    private static String needToken(Context context) throws Exception {
        String token = signedIn() ? token(context) : null;
        if (token == null) {
            throw new IOException("no Spotify session");
        }
        return token;
    }

    /** Follows a path of nested objects; null if any step is missing. */
    private static JSONObject obj(JSONObject json, String... path) {
        // Example: obj(x, "me", "library") returns x.me.library, or null when x, me or library is
        // missing or not an object; with no keys it returns json itself.
        for (String key : path) {
            if (json == null) {
                return null;
            }
            json = json.optJSONObject(key);
        }
        return json;
    }

    /**
     * Posts a persisted query: only the hash and the variables are sent, so a hash the server
     * doesn't know comes back as errors. It returns the data object, or an empty object when both
     * data and errors are absent, and it throws IOException on an HTTP failure or on errors
     * without data.
     */
    private static JSONObject query(String token, String operation, String hash, JSONObject variables) throws Exception {
        JSONObject body = new JSONObject()
                .put("variables", variables)
                .put("operationName", operation)
                .put("extensions", new JSONObject().put("persistedQuery", new JSONObject()
                        .put("version", 1).put("sha256Hash", hash)));
        Request request = new Request.Builder().url(QUERY)
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8")))
                .header("Authorization", "Bearer " + token)
                // Headers the web player sends as well.
                .header("app-platform", "WebPlayer")
                .header("Origin", "https://open.spotify.com")
                .header("Referer", "https://open.spotify.com/")
                .header("Accept", "application/json")
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // A 401 drops the cached token so the next token() call captures a new one; this
            // caller still gets the exception below.
            if (response.code() == 401) {
                synchronized (MeeTuneSpotify.class) {
                    sToken = null;
                }
            }
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Spotify HTTP " + response.code());
            }
            JSONObject json = new JSONObject(response.body().string());
            JSONObject data = json.optJSONObject("data");
            JSONArray errors = json.optJSONArray("errors");
            // Errors that come with data are ignored, so partial results pass.
            if (data == null && errors != null) {
                throw new IOException("Spotify " + operation + ": " + errors);
            }
            return data != null ? data : new JSONObject();
        }
    }

    /**
     * True when the WebView cookie jar holds a non-empty sp_dc cookie for the web player.
     * CookieManager.getInstance() can throw when no WebView is available, and that counts as
     * signed out.
     */
    public static boolean signedIn() {
        try {
            String cookies = CookieManager.getInstance().getCookie(PLAYER);
            if (cookies == null) {
                return false;
            }
            for (String cookie : cookies.split(";")) {
                // The sp_dc cookie marks a signed-in session.
                if (cookie.trim().startsWith("sp_dc=") && cookie.trim().length() > 6) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Shows the login page full-screen in a dialog and runs onDone once the dialog is dismissed,
     * signed in or not, or after the WebView update prompt. It must be called on the main thread,
     * since it creates a WebView and a Dialog.
     */
    public static void signIn(Activity activity, Runnable onDone) {
        WebView page = new WebView(activity);
        // 0 when the agent has no Chrome/ token, and such an agent is let through.
        int version = chromeVersion(page.getSettings().getUserAgentString());
        if (version > 0 && version < MIN_WEBVIEW) {
            // Too old a WebView: offer an update instead of the sign-in page.
            page.destroy();
            askWebViewUpdate(activity, version, onDone);
            return;
        }

        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.getSettings().setUserAgentString(agent(page.getSettings().getUserAgentString()));
        // Cookies go to the shared CookieManager, where signedIn() and carry() later read them.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(page, true);
        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Only page errors are logged.
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.w("MeeTuneSpotify", "sign-in page: " + message.message()
                            + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
                }
                // false lets WebView handle the message as usual.
                return false;
            }
        });
        page.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The sign-in page's token request is answered empty.
                if (isTokenRequest(request)) {
                    return empty();
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Signed in once the sp_dc cookie is set.
                if (signedIn() && dialog.isShowing()) {
                    // Persist the session cookie before closing.
                    CookieManager.getInstance().flush();
                    // Dismissal fires the listener below, which destroys the page and runs onDone.
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(page);
        // Runs on every dismissal, whether from onPageFinished or from the user closing the
        // dialog.
        dialog.setOnDismissListener(d -> {
            page.destroy();
            onDone.run();
        });
        dialog.show();
        // The page starts loading only after the dialog is shown.
        page.loadUrl(SIGN_IN);
    }

    /** The web player's access-token endpoint. */
    private static boolean isTokenRequest(WebResourceRequest request) {
        // Exact match on scheme, host and path; the query string is ignored, so any parameters on
        // /api/token still match.
        Uri url = request.getUrl();
        return "https".equals(url.getScheme())
                && "open.spotify.com".equals(url.getHost())
                && "/api/token".equals(url.getPath());
    }

    /**
     * A new stream on every call, since a response stream is read only once.
     */
    private static WebResourceResponse empty() {
        // An empty 204 answer for blocked requests.
        return new WebResourceResponse("text/plain", "utf-8", 204, "No Content",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Example: an agent with "Chrome/79.0.3945.136" gives 79, below MIN_WEBVIEW; no match gives 0.
     */
    private static int chromeVersion(String userAgent) {
        Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(userAgent != null ? userAgent : "");
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static void askWebViewUpdate(Activity activity, int version, Runnable onDone) {
        // Point to the store page of the WebView package in use.
        String pkg = Build.VERSION.SDK_INT >= 26 && WebView.getCurrentWebViewPackage() != null
                ? WebView.getCurrentWebViewPackage().packageName : "com.google.android.webview";
        new MaterialAlertDialogBuilder(activity, R.style.MobileAlertDialog)
                .setTitle(R.string.meetune_spotify)
                .setMessage(activity.getString(R.string.meetune_spotify_old_webview, version))
                .setPositiveButton(R.string.meetune_spotify_update_webview, (dialog, which) -> {
                    // A market: link needs a store app; without one startActivity throws
                    // ActivityNotFoundException, a RuntimeException, and the web store page opens
                    // instead.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + pkg)));
                    } catch (RuntimeException noPlayStore) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                        } catch (RuntimeException noBrowser) {
                            // With no browser either, nothing opens.
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> onDone.run())
                .show();
    }

    /** Forgets the token and clears the Spotify cookies and web storage. */
    public static void signOut() {
        // Only the token is dropped; with sp_dc gone, needToken() and canvas() stop before token()
        // is called.
        synchronized (MeeTuneSpotify.class) {
            sToken = null;
        }
        CookieManager jar = CookieManager.getInstance();
        for (String host : HOSTS) {
            String cookies = jar.getCookie(host);
            if (cookies == null) {
                continue;
            }
            for (String cookie : cookies.split(";")) {
                // The name is the text before the first '=' of each name=value pair.
                String name = cookie.split("=", 2)[0].trim();
                if (name.isEmpty()) {
                    continue;
                }
                // Expire each cookie both for the host and for .spotify.com.
                jar.setCookie(host, name + "=; Max-Age=0; Path=/");
                jar.setCookie(host, name + "=; Max-Age=0; Path=/; Domain=.spotify.com");
            }
            // Clears localStorage and the other web storage of that origin.
            WebStorage.getInstance().deleteOrigin(host);
        }
        // Writes the expired cookies out so the sign-out persists.
        jar.flush();
    }

    /** The Canvas video URL of a track — {@code null} when it has none or it can't be found. */
    static String canvas(Context context, String title, String artist, long durationMs) {
        // Never throws: a missing session, token or match and any exception all give null, and all
        // but the first are logged.
        if (!signedIn()) {
            return null;
        }
        try {
            String token = token(context);
            if (token == null) {
                Log.w("MeeTuneSpotify", "canvas: no token from the web player");
                return null;
            }
            // The search term is the title and the artist joined by a space; up to 10 hits go to
            // pick().
            JSONObject search = query(token, "searchDesktop", code(context, "searchDesktop", SEARCH),
                    new JSONObject()
                            .put("searchTerm", title + " " + artist)
                            .put("offset", 0).put("limit", 10).put("numberOfTopResults", 5)
                            .put("includeAudiobooks", false)
                            .put("includeArtistHasConcertsField", false)
                            .put("includePreReleases", false)
                            .put("includeLocalConcertsField", false)
                            .put("includeAuthors", false));
            // Null when no hit matches title, artist and length.
            String trackUri = pick(search, title, artist, durationMs);
            if (trackUri == null) {
                Log.w("MeeTuneSpotify", "canvas: no matching track for " + title + " / " + artist);
                return null;
            }
            JSONObject data = query(token, "canvas", code(context, "canvas", CANVAS),
                    new JSONObject().put("trackUri", trackUri));
            // The canvas sits under trackUnion.canvas.
            JSONObject canvas = data.optJSONObject("trackUnion") != null
                    ? data.optJSONObject("trackUnion").optJSONObject("canvas") : null;
            // Only video canvases are used.
            if (canvas == null || !canvas.optString("type").startsWith("VIDEO")) {
                Log.w("MeeTuneSpotify", "canvas: none for " + trackUri
                        + (canvas != null ? " type=" + canvas.optString("type") : ""));
                return null;
            }
            String url = canvas.optString("url");
            // Only https URLs on Spotify's CDNs are accepted.
            Uri parsed = Uri.parse(url);
            String host = parsed.getHost() != null ? parsed.getHost().toLowerCase(Locale.ROOT) : "";
            // The leading dot in the suffixes means the bare scdn.co host is refused while its
            // subdomains pass; http URLs are refused too.
            if (!"https".equals(parsed.getScheme())
                    || !(host.endsWith(".scdn.co") || host.endsWith(".spotifycdn.com"))) {
                Log.w("MeeTuneSpotify", "canvas: refused host " + host);
                return null;
            }
            return url;
        } catch (Exception e) {
            Log.w("MeeTuneSpotify", "canvas failed: " + e);
            return null;
        }
    }

    /** The uri of the first search hit whose title, artist and length (within 3 s) match. */
    static String pick(JSONObject search, String title, String artist, long durationMs) {
        // Reads searchV2.tracksV2.items; a missing level gives no items and a null result.
        JSONObject tracks = search.optJSONObject("searchV2") != null
                ? search.optJSONObject("searchV2").optJSONObject("tracksV2") : null;
        JSONArray items = tracks != null ? tracks.optJSONArray("items") : null;
        // Both sides pass through MeeTuneCanvas.normal before they are compared.
        String wantTitle = MeeTuneCanvas.normal(title);
        String wantArtist = MeeTuneCanvas.normal(artist);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i) != null ? items.optJSONObject(i).optJSONObject("item") : null;
            JSONObject data = item != null ? item.optJSONObject("data") : null;
            if (data == null || !data.optString("uri").startsWith("spotify:track:")) {
                continue;
            }
            if (!MeeTuneCanvas.sameTitle(wantTitle, MeeTuneCanvas.normal(data.optString("name")))) {
                continue;
            }
            JSONObject artists = data.optJSONObject("artists");
            JSONArray names = artists != null ? artists.optJSONArray("items") : null;
            boolean artistMatches = false;
            for (int j = 0; names != null && j < names.length(); j++) {
                JSONObject profile = names.optJSONObject(j) != null ? names.optJSONObject(j).optJSONObject("profile") : null;
                String candidate = MeeTuneCanvas.normal(profile != null ? profile.optString("name") : null);
                // An artist matches when MeeTuneCanvas.words holds in either direction between the
                // wanted artist and any listed one.
                artistMatches |= !candidate.isEmpty()
                        && (MeeTuneCanvas.words(wantArtist, candidate) || MeeTuneCanvas.words(candidate, wantArtist));
            }
            if (!artistMatches) {
                continue;
            }
            // The length is under "duration" or "trackDuration".
            String field = data.optJSONObject("duration") != null ? "duration" : "trackDuration";
            long foundMs = data.optJSONObject(field) != null
                    ? data.optJSONObject(field).optLong("totalMilliseconds") : 0;
            // An unknown length on either side is not held against a hit.
            if (durationMs <= 0 || foundMs <= 0 || Math.abs(foundMs - durationMs) <= 3_000) {
                return data.optString("uri");
            }
        }
        return null;
    }

    /** Drops the WebView "wv" marker and the Version/ token from the user agent. */
    private static String agent(String desktopAgent) {
        // Example: "(Linux; Android 10; wv) … Version/4.0 Chrome/…" becomes "(Linux; Android 10) …
        // Chrome/…", the space before Version removed too.
        return desktopAgent
                .replaceAll(";\\s*wv\\)", ")")
                .replaceAll("\\s*Version/\\d+(\\.\\d+)*", "");
    }

    /**
     * The persisted-query hash for an operation: fetched codes, refreshed every six hours, else the
     * built-in fallback.
     */
    private static String code(Context context, String operation, String fallback) {
        // The stamp and the codes live in MeeTune.prefs under spotify_codes_at and
        // spotify_code_<name>.
        SharedPreferences prefs = MeeTune.prefs(context);
        long now = System.currentTimeMillis();
        long checked = prefs.getLong("spotify_codes_at", 0);
        // checked > now catches a clock set back, which would otherwise hold off the refresh. The
        // fetch blocks the calling thread, like the queries that follow.
        if (now - checked > CODES_EVERY_MS || checked > now) {
            // Stamped first so a failed fetch isn't retried before the next interval.
            prefs.edit().putLong("spotify_codes_at", now).apply();
            try (Response response = CLIENT.newCall(new Request.Builder().url(CODES).build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    SharedPreferences.Editor out = prefs.edit();
                    JSONObject json = new JSONObject(response.body().string());
                    for (String name : OPERATIONS) {
                        // A missing name gives a value isCode() rejects, so the stored code for
                        // that operation stays.
                        String value = json.optString(name).toLowerCase(Locale.ROOT);
                        if (isCode(value)) {
                            out.putString("spotify_code_" + name, value);
                        }
                    }
                    out.apply();
                }
            } catch (Exception ignored) {
                // The last known codes stay.
            }
        }
        String value = prefs.getString("spotify_code_" + operation, null);
        // The stored value is checked again, so a malformed entry also falls back.
        return isCode(value) ? value : fallback;
    }

    // Only 64 lowercase hex digits count as a hash.
    static boolean isCode(String value) {
        // Exactly 64 characters, the length of a SHA-256 hex digest; uppercase is rejected, which
        // is why code() lowercases fetched values.
        return value != null && value.matches("[0-9a-f]{64}");
    }
}
