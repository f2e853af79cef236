/*
 * Hands out the app's one general-purpose OkHttpClient (downloads of subtitles, song files and
 * the like), so every caller shares its connection pool. Built on first use; thread-safe.
 */
package com.dortevo.sharedutils.okhttp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class OkHttpManager {
    private static volatile OkHttpManager sInstance;
    private final OkHttpClient mClient;

    private OkHttpManager() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
    }

    public static OkHttpManager instance() {
        if (sInstance == null) {
            synchronized (OkHttpManager.class) {
                if (sInstance == null) {
                    sInstance = new OkHttpManager();
                }
            }
        }
        return sInstance;
    }

    public OkHttpClient getClient() {
        return mClient;
    }
}
