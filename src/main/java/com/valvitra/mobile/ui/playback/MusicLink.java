/*
 * The HTTP pieces shared by the watch screen's features that post JSON to web APIs (Most Replayed,
 * hype points, Ask): the JSON media type of their request bodies and the client they call with,
 * which is the app's shared OkHttpClient, so all of them use its one connection pool. Callers that
 * need other timeouts derive a client from it. No state of its own.
 */
package com.valvitra.mobile.ui.playback;

import com.dortevo.sharedutils.okhttp.OkHttpManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public final class MusicLink {
    /** The type of a JSON request body. */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private MusicLink() {
    }

    public static OkHttpClient client() {
        return OkHttpManager.instance().getClient();
    }
}
