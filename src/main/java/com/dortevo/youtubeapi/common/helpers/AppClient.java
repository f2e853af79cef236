/*
 * The youtubei clients the app speaks as: the name and version sent in the request context and in
 * the X-Youtube-Client-* headers, the client's numeric id, and the User-Agent of that client.
 * Constants only; nothing changes at run time.
 */
package com.dortevo.youtubeapi.common.helpers;

public enum AppClient {
    WEB("WEB", 1, "2.20251015.01.00",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36"),
    MWEB("MWEB", 2, "2.20251015.01.00",
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Mobile Safari/537.36"),
    TV("TVHTML5", 7, "7.20251015.10.00",
            "Mozilla/5.0 (Linux; Tizen 7.0) AppleWebKit/537.36 (KHTML, like Gecko) 85.0.4183.93/7.0 TV Safari/537.36"),
    /** Its player answers carry plain stream URLs (no signature to decipher). */
    ANDROID_VR("ANDROID_VR", 28, "1.62.27",
            "com.google.android.apps.youtube.vr.oculus/1.62.27 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip");

    private final String mClientName;
    private final int mClientId;
    private final String mClientVersion;
    private final String mUserAgent;

    AppClient(String clientName, int clientId, String clientVersion, String userAgent) {
        mClientName = clientName;
        mClientId = clientId;
        mClientVersion = clientVersion;
        mUserAgent = userAgent;
    }

    public String getClientName() {
        return mClientName;
    }

    /** Sent as X-Youtube-Client-Name. */
    public int getClientId() {
        return mClientId;
    }

    public String getClientVersion() {
        return mClientVersion;
    }

    public String getUserAgent() {
        return mUserAgent;
    }
}
