/*
 * Sends youtubei requests without a session: POSTs a JSON body to
 * https://www.youtube.com/youtubei/v1/<endpoint> with the client's headers and returns the parsed
 * answer, and GETs plain text (feeds, player scripts). Non-2xx answers throw IOException. The
 * visitor id an answer carries is handed to AppService. Goes through RetrofitOkHttpHelper's shared
 * client; keeps no state.
 */
package com.dortevo.youtubeapi.common.helpers;

import com.dortevo.googlecommon.common.helpers.RetrofitOkHttpHelper;
import com.dortevo.youtubeapi.app.AppService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApiHelper {
    public static final String ORIGIN = "https://www.youtube.com";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private ApiHelper() {
    }

    /**
     * The query is the complete JSON body, sent as UTF-8 JSON; prettyPrint=false and the client's
     * id, version and user agent headers go with every call.
     */
    public static JSONObject post(AppClient client, String endpoint, String query) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(ORIGIN + "/youtubei/v1/" + endpoint + "?prettyPrint=false")
                .post(RequestBody.create(query, JSON))
                .header("X-Youtube-Client-Name", String.valueOf(client.getClientId()))
                .header("X-Youtube-Client-Version", client.getClientVersion())
                .header("User-Agent", client.getUserAgent());
        // Origin and Referer are added only for the two web clients.
        if (client == AppClient.WEB || client == AppClient.MWEB) {
            builder.header("Origin", ORIGIN).header("Referer", ORIGIN + "/");
        }
        String text = execute(builder.build());
        try {
            JSONObject answer = new JSONObject(text);
            JSONObject context = answer.optJSONObject("responseContext");
            // Each answer with a responseContext passes its visitorData, possibly null, to
            // AppService before it is returned.
            if (context != null) {
                AppService.instance().learnVisitorData(context.optString("visitorData", null));
            }
            return answer;
        } catch (JSONException e) {
            throw new IOException("Unreadable answer from " + endpoint, e);
        }
    }

    /**
     * Sends only the client's User-Agent header and returns the body as text.
     */
    public static String get(String url, AppClient client) throws IOException {
        return execute(new Request.Builder().url(url).header("User-Agent", client.getUserAgent()).build());
    }

    private static String execute(Request request) throws IOException {
        // try-with-resources closes the response on every path, so the body is read before it
        // closes; a non-2xx code throws with the status and the request path.
        try (Response response = RetrofitOkHttpHelper.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + request.url().encodedPath());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty answer from " + request.url().encodedPath());
            }
            return body.string();
        }
    }
}
