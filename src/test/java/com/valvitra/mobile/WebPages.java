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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class WebPages {
    private WebPages() {}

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
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (code / 100 != 3 || location == null) break;
            url = new URL(new URL(url), location).toString();
        }
        client.onPageFinished(view, url);
    }
}
