/*
 * Stands in for the page loading that Robolectric's WebView leaves out: the page a WebView was last told to load is
 * fetched over HTTP (from the stand-in, stubs/), following redirects as a browser does, with the cookies of
 * Android's CookieManager sent and every Set-Cookie stored back there (one for a whole domain also for the hosts of
 * that domain the load goes on to, and for each stand-in host under it), and the WebView's client hears the page
 * start and finish on the main thread.
 * The resources the page names in its markup (script, link and img addresses; no script runs) go to the client's
 * shouldInterceptRequest first, and are fetched when it lets them through. Unshown, a shadow of WebView, loads so a
 * page that the app loads in a WebView it never shows (in no view tree), on a thread of its own as a phone's
 * WebView does. Holds no state.
 */
package com.valvitra.mobile;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public final class WebPages {
    /** An address that a script, link or img tag of the page names. */
    private static final Pattern RESOURCE = Pattern.compile("<(?:script|link|img)\\b[^>]*?\\b(?:src|href)=\"([^\"]+)\"");
    private static final Pattern DOMAIN = Pattern.compile("(?i);\\s*Domain=\\.?([^;\\s]+)");
    private static final String[] HOSTS = hosts();

    private WebPages() {}

    /** The host names that stubs/hosts points at the stand-in. */
    private static String[] hosts() {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/hosts")), StandardCharsets.UTF_8)
                    .replaceAll("#[^\\n]*", "").replaceAll("127\\.0\\.0\\.1", "").trim().split("\\s+");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the WebView's last URL; the client's onPageFinished gets the URL the redirects ended on. */
    public static void load(WebView view) throws IOException {
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        String first = url;
        onMain(() -> client.onPageStarted(view, first, null));
        List<String[]> domainCookies = new ArrayList<>();
        String page = "";
        for (int hop = 0; hop < 10; hop++) {
            HttpURLConnection connection = open(url, domainCookies);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code == 200 && String.valueOf(connection.getContentType()).startsWith("text/html")) {
                page = read(connection.getInputStream());
            }
            connection.disconnect();
            if (code / 100 != 3 || location == null) break;
            url = new URL(new URL(url), location).toString();
        }
        Matcher resource = RESOURCE.matcher(page);
        while (resource.find()) {
            String address = new URL(new URL(url), resource.group(1)).toString();
            if (client.shouldInterceptRequest(view, request(address, url)) == null) {
                open(address, domainCookies).disconnect();
            }
        }
        String last = url;
        onMain(() -> client.onPageFinished(view, last));
    }

    /**
     * A GET of the address with the cookies it has (the domain cookies of this load stored for its host first), its
     * Set-Cookie headers stored; a domain cookie is kept in domainCookies as {domain, cookie}.
     */
    private static HttpURLConnection open(String url, List<String[]> domainCookies) throws IOException {
        String host = new URL(url).getHost();
        for (String[] cookie : domainCookies) {
            if (host.endsWith(cookie[0])) CookieManager.getInstance().setCookie(url, cookie[1]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        for (int i = 0; cookies != null && i < cookies.size(); i++) {
            CookieManager.getInstance().setCookie(url, cookies.get(i));
            Matcher domain = Pattern.compile("(?i);\\s*Domain=\\.?([^;]+)").matcher(cookies.get(i));
            if (domain.find()) domainCookies.add(new String[] {domain.group(1).trim(), cookies.get(i)});
            // Robolectric's CookieManager keeps a cookie for the page's host alone; a phone's sends one with a
            // Domain to every host under it, so it is stored for each such host of the stand-in (music.youtube.com).
            Matcher under = DOMAIN.matcher(cookies.get(i));
            for (String stub : under.find() ? HOSTS : new String[0]) {
                if (stub.endsWith("." + under.group(1))) {
                    CookieManager.getInstance().setCookie("https://" + stub + "/", cookies.get(i));
                }
            }
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The request a page makes for one of its resources. */
    private static WebResourceRequest request(String address, String page) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(address); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() {
                return Map.of("Referer", page, "Accept", "*/*");
            }
        };
    }

    private static void onMain(Runnable callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            new Handler(Looper.getMainLooper()).post(callback);
        }
    }

    /** Robolectric's WebView, but one in no view tree loads the page it is told to load, on a thread of its own. */
    @Implements(WebView.class)
    public static class Unshown extends ShadowWebView {
        @RealObject
        private WebView mView;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (mView.getParent() == null) {
                new Thread(() -> {
                    try {
                        load(mView);
                    } catch (IOException ignored) {
                        // a page that does not load stays blank, as on a phone
                    }
                }, "WebPage").start();
            }
        }
    }
}
