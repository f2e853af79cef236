/*
 * Holds the OkHttpClient that the API layer sends its youtubei requests through. It keeps no
 * cookies of its own (signed requests carry their Cookie header themselves); derived clients share
 * its pool. Built on first use; thread-safe.
 */
package com.dortevo.googlecommon.common.helpers;

import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public final class RetrofitOkHttpHelper {
    private static volatile OkHttpClient sClient;

    private RetrofitOkHttpHelper() {
    }

    public static OkHttpClient getClient() {
        if (sClient == null) {
            synchronized (RetrofitOkHttpHelper.class) {
                if (sClient == null) {
                    sClient = new OkHttpClient.Builder()
                            .cookieJar(CookieJar.NO_COOKIES)
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .callTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return sClient;
    }
}
