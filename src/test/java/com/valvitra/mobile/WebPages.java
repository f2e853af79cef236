/*
 * Stands in for the page loading that Robolectric's WebView leaves out: the page a WebView was last told to load is
 * fetched over HTTP (from the stand-in, stubs/), following redirects as a browser does, with the cookies of
 * Android's CookieManager sent and every Set-Cookie stored back there, and the WebView's client hears the page start
 * and finish. Holds no state.
 */
package com.valvitra.mobile;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public final class WebPages {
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
        client.onPageStarted(view, url, null);
        for (int hop = 0; hop < 10; hop++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            int code = connection.getResponseCode();
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            for (int i = 0; cookies != null && i < cookies.size(); i++) {
                CookieManager.getInstance().setCookie(url, cookies.get(i));
                // Robolectric's CookieManager keeps a cookie for the page's host alone; a phone's sends one with a
                // Domain to every host under it, so it is stored for each such host of the stand-in (music.youtube.com).
                Matcher domain = DOMAIN.matcher(cookies.get(i));
                for (String host : domain.find() ? HOSTS : new String[0]) {
                    if (host.endsWith("." + domain.group(1))) {
                        CookieManager.getInstance().setCookie("https://" + host + "/", cookies.get(i));
                    }
                }
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (code / 100 != 3 || location == null) break;
            url = new URL(new URL(url), location).toString();
        }
        client.onPageFinished(view, url);
    }
}
