/*
 * Process-wide facts about the YouTube web app that requests need: the visitor id (asked of
 * youtubei "visitor_id" once) and the signature timestamp of the current player script (read
 * from iframe_api and the player's base.js once). Both are cached in volatile fields after the
 * first success; a failed lookup returns null and is tried again on the next call.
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
    private volatile String mVisitorData;
    private volatile String mSignatureTimestamp;

    private AppService() {
    }

    public static AppService instance() {
        return sInstance;
    }

    public String getVisitorData() {
        if (mVisitorData == null) {
            try {
                JSONObject json = ApiHelper.post(AppClient.WEB, "visitor_id", PostDataHelper.createQuery(AppClient.WEB, new JSONObject()));
                JSONObject context = json.optJSONObject("responseContext");
                String visitor = context != null ? context.optString("visitorData", null) : null;
                if (visitor != null && !visitor.isEmpty()) {
                    mVisitorData = visitor;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return mVisitorData;
    }

    public String getSignatureTimestamp() {
        if (mSignatureTimestamp == null) {
            try {
                String api = ApiHelper.get(ApiHelper.ORIGIN + "/iframe_api", AppClient.WEB).replace("\\/", "/");
                Matcher player = PLAYER_ID.matcher(api);
                if (!player.find()) {
                    return null;
                }
                String script = ApiHelper.get(ApiHelper.ORIGIN + "/s/player/" + player.group(1)
                        + "/player_ias.vflset/en_US/base.js", AppClient.WEB);
                Matcher timestamp = SIGNATURE_TIMESTAMP.matcher(script);
                if (timestamp.find()) {
                    mSignatureTimestamp = timestamp.group(1);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return mSignatureTimestamp;
    }
}
