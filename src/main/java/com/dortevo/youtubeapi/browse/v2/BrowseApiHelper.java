/*
 * Builds the bodies of youtubei "browse" requests: a channel tab (posts, videos, shorts), a page
 * by browse id (a feed or a playlist), and a continuation page. Tab params are the protobuf the web
 * client sends: field 2 holds the tab name. Stateless.
 */
package com.dortevo.youtubeapi.browse.v2;

import com.dortevo.youtubeapi.common.helpers.AppClient;
import com.dortevo.youtubeapi.common.helpers.PostDataHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class BrowseApiHelper {
    public static final String TAB_POSTS = "community";
    public static final String TAB_VIDEOS = "videos";

    private BrowseApiHelper() {
    }

    public static String getChannelCommunityQuery(AppClient client, String channelId) {
        return getChannelTabQuery(client, channelId, TAB_POSTS);
    }

    public static String getChannelTabQuery(AppClient client, String channelId, String tab) {
        return getBrowseQuery(client, channelId, getChannelTabParams(tab));
    }

    public static String getBrowseQuery(AppClient client, String browseId, String params) {
        try {
            JSONObject body = new JSONObject().put("browseId", browseId);
            if (params != null) {
                body.put("params", params);
            }
            return PostDataHelper.createQuery(client, body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getContinuationQuery(AppClient client, String continuation) {
        try {
            return PostDataHelper.createQuery(client, new JSONObject().put("continuation", continuation));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Field 2 (tab name) followed by field 110 {1 {9 {}}}, URL-safe base64 like the web client's.
     */
    public static String getChannelTabParams(String tab) {
        byte[] name = tab.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x12);
        out.write(name.length);
        out.write(name, 0, name.length);
        out.write(new byte[] {(byte) 0xf2, 0x06, 0x04, 0x0a, 0x02, 0x4a, 0x00}, 0, 7);
        return Base64.getUrlEncoder().encodeToString(out.toByteArray());
    }
}
