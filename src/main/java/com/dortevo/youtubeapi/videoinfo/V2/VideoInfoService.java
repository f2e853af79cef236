/*
 * Asks youtubei "player" for a video's streams, trying clients ("routes") in order of preference.
 * A route whose streams would not play can be marked forbidden: anchorRouteToVideo names the video
 * that failed, and markCurrentPlaybackRouteForbidden then bans the route that served it, so the
 * next lookup moves on to the next route. The route served per video and the banned routes are
 * shared process-wide (synchronized); when every route is banned, the bans are lifted.
 */
package com.dortevo.youtubeapi.videoinfo.V2;

import com.dortevo.youtubeapi.common.helpers.ApiHelper;
import com.dortevo.youtubeapi.common.helpers.AppClient;
import com.dortevo.youtubeapi.common.helpers.PostDataHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class VideoInfoService {
    private static final VideoInfoService sInstance = new VideoInfoService();
    /** Preferred first: ANDROID_VR answers with plain stream URLs. */
    private static final AppClient[] ROUTES = {AppClient.ANDROID_VR, AppClient.TV, AppClient.WEB};
    private final Set<AppClient> mForbidden = EnumSet.noneOf(AppClient.class);
    private final Map<String, AppClient> mServedBy = new HashMap<>();
    private String mAnchorVideoId;

    private VideoInfoService() {
    }

    public static VideoInfoService instance() {
        return sInstance;
    }

    /**
     * The player answer for the video from the first allowed route, and the route that gave it.
     * A route whose answer is not playable for a client reason is skipped in favour of the next.
     */
    public JSONObject getVideoInfo(String videoId) throws IOException {
        IOException failure = null;
        JSONObject last = null;
        for (AppClient route : allowedRoutes()) {
            try {
                JSONObject body = new JSONObject().put("videoId", videoId)
                        .put("contentCheckOk", true).put("racyCheckOk", true);
                JSONObject answer = ApiHelper.post(route, "player", PostDataHelper.createQuery(route, body));
                last = answer;
                synchronized (this) {
                    mServedBy.put(videoId, route);
                }
                JSONObject status = answer.optJSONObject("playabilityStatus");
                String state = status != null ? status.optString("status") : "";
                // Only an answer with streams ends the search; errors tied to the video itself
                // (private, removed) are the same on every route.
                if (answer.has("streamingData") || "ERROR".equals(state) || "LOGIN_REQUIRED".equals(state)) {
                    return answer;
                }
            } catch (IOException e) {
                failure = e;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (last != null) {
            return last;
        }
        throw failure != null ? failure : new IOException("No route to the player");
    }

    public synchronized void anchorRouteToVideo(String videoId) {
        mAnchorVideoId = videoId;
    }

    /**
     * Bans the route that served the anchored video; without an anchor, the route in front.
     */
    public synchronized void markCurrentPlaybackRouteForbidden() {
        AppClient route = mAnchorVideoId != null ? mServedBy.get(mAnchorVideoId) : null;
        if (route == null) {
            route = allowedRoutes()[0];
        }
        mForbidden.add(route);
        if (mForbidden.size() >= ROUTES.length) {
            mForbidden.clear();
        }
    }

    /**
     * The route that served the video last, or null.
     */
    public synchronized AppClient getRoute(String videoId) {
        return mServedBy.get(videoId);
    }

    private synchronized AppClient[] allowedRoutes() {
        return java.util.Arrays.stream(ROUTES).filter(route -> !mForbidden.contains(route)).toArray(AppClient[]::new);
    }
}
