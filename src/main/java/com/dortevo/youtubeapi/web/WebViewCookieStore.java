/*
 * The web session's cookies kept where the sign-in WebView puts them: Android's CookieManager.
 * Signing in on the YouTube web page fills it; WebSession reads the Cookie header from it for each
 * request and writes back every Set-Cookie. CookieManager is process-wide and thread-safe, so
 * this store holds no state of its own.
 */
package com.dortevo.youtubeapi.web;

import android.webkit.CookieManager;

public final class WebViewCookieStore implements CookieStore {
    @Override
    public String get(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        return cookies == null || cookies.isEmpty() ? null : cookies;
    }

    @Override
    public void put(String url, String setCookie) {
        CookieManager manager = CookieManager.getInstance();
        manager.setCookie(url, setCookie);
        manager.flush();
    }
}
