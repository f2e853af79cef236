/*
 * Makes the HTTP client that media bytes are fetched with (stream ranges, subtitle files, song
 * downloads) from the app's shared client, so both share one connection pool. Stream hosts answer
 * only the client that asked for the stream's URL: a request that carries no User-Agent of its own
 * is sent with the User-Agent of the client named in the URL's "c" parameter (the mobile web one
 * when there is none). Reads get a longer timeout, as a range of a long stream can be slow. Keeps
 * no state.
 */
package com.valvitra.mobile.player;

import com.dortevo.youtubeapi.common.helpers.AppClient;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class MediaHttpClient {
    private MediaHttpClient() {
    }

    public static OkHttpClient create(OkHttpClient base) {
        return base.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    if (request.header("User-Agent") != null) {
                        return chain.proceed(request);
                    }
                    return chain.proceed(request.newBuilder()
                            .header("User-Agent", userAgent(request.url().queryParameter("c"))).build());
                })
                .build();
    }

    /** The User-Agent of the named client; MWEB's for an unknown name or none. */
    public static String userAgent(String clientName) {
        for (AppClient client : AppClient.values()) {
            if (client.getClientName().equals(clientName)) {
                return client.getUserAgent();
            }
        }
        return AppClient.MWEB.getUserAgent();
    }
}
