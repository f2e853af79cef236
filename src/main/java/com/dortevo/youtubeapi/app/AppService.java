/*
 * Process-wide facts about the YouTube web app that requests need: the visitor id (learnt from any
 * youtubei answer, else asked of youtubei "visitor_id") and the signature timestamp of the current
 * player script (read from iframe_api and the player's base.js). Both are cached in volatile fields
 * after the first success; after a failed lookup, null is returned without asking again for
 * RETRY_AFTER_MS, so a server without the answer does not cost every request a second call.
 */
package com.dortevo.youtubeapi.app;

import com.dortevo.youtubeapi.common.helpers.ApiHelper;
import com.dortevo.youtubeapi.common.helpers.AppClient;
import com.dortevo.youtubeapi.common.helpers.PostDataHelper;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppService {
    private static final AppService sInstance = new AppService();
    private static final Pattern PLAYER_ID = Pattern.compile("/s/player/([0-9a-zA-Z_-]+)/");
    private static final Pattern SIGNATURE_TIMESTAMP = Pattern.compile("(?:signatureTimestamp|sts)\\s*:\\s*(\\d+)");
    private static final long RETRY_AFTER_MS = 5 * 60 * 1000;
    private volatile String mVisitorData;
    private volatile String mSignatureTimestamp;
    private volatile long mVisitorFailedAt;
    private volatile long mTimestampFailedAt;

    private AppService() {
    }

    public static AppService instance() {
        return sInstance;
    }

    public String getVisitorData() {
        if (mVisitorData == null && !recent(mVisitorFailedAt)) {
            try {
                JSONObject json = ApiHelper.post(AppClient.WEB, "visitor_id", PostDataHelper.createQuery(AppClient.WEB, new JSONObject()));
                JSONObject context = json.optJSONObject("responseContext");
                String visitor = context != null ? context.optString("visitorData", null) : null;
                learnVisitorData(visitor);
            } catch (Exception e) {
                // tried again after RETRY_AFTER_MS
            }
            if (mVisitorData == null) {
                mVisitorFailedAt = System.currentTimeMillis();
            }
        }
        return mVisitorData;
    }

    /**
     * Keeps the first visitor id an answer carries (responseContext.visitorData).
     */
    public void learnVisitorData(String visitorData) {
        if (mVisitorData == null && visitorData != null && !visitorData.isEmpty()) {
            mVisitorData = visitorData;
        }
    }

    public String getSignatureTimestamp() {
        if (mSignatureTimestamp == null && !recent(mTimestampFailedAt)) {
            try {
                String api = ApiHelper.get(ApiHelper.ORIGIN + "/iframe_api", AppClient.WEB).replace("\\/", "/");
                Matcher player = PLAYER_ID.matcher(api);
                if (!player.find()) {
                    throw new IllegalStateException("No player script named in iframe_api");
                }
                String script = ApiHelper.get(ApiHelper.ORIGIN + "/s/player/" + player.group(1)
                        + "/player_ias.vflset/en_US/base.js", AppClient.WEB);
                Matcher timestamp = SIGNATURE_TIMESTAMP.matcher(script);
                if (timestamp.find()) {
                    mSignatureTimestamp = timestamp.group(1);
                }
            } catch (Exception e) {
                // tried again after RETRY_AFTER_MS
            }
            if (mSignatureTimestamp == null) {
                mTimestampFailedAt = System.currentTimeMillis();
            }
        }
        return mSignatureTimestamp;
    }

    private static boolean recent(long failedAt) {
        return failedAt != 0 && System.currentTimeMillis() - failedAt < RETRY_AFTER_MS;
    }
}
