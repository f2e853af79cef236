/*
 * Builds youtubei request bodies: a "context.client" object for the given client (name, version,
 * hl and gl from LocaleManager) joined with the request's own fields. Stateless.
 */
package com.dortevo.youtubeapi.common.helpers;

import com.dortevo.googlecommon.common.locale.LocaleManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class PostDataHelper {
    private PostDataHelper() {
    }

    /**
     * The TV client's body around a JSON members fragment such as {@code "continuation":"abc"}.
     */
    public static String createQueryTV(String fragment) {
        return createQuery(AppClient.TV, fragment);
    }

    public static String createQuery(AppClient client, String fragment) {
        try {
            JSONObject body = fragment == null || fragment.trim().isEmpty()
                    ? new JSONObject() : new JSONObject("{" + fragment + "}");
            return createQuery(client, body);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad query fragment: " + fragment, e);
        }
    }

    /**
     * Puts the client's context into the body (replacing any) and returns the body's JSON text.
     */
    public static String createQuery(AppClient client, JSONObject body) {
        try {
            body.put("context", createContext(client));
            return body.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject createContext(AppClient client) throws JSONException {
        LocaleManager locale = LocaleManager.instance();
        JSONObject clientJson = new JSONObject()
                .put("clientName", client.getClientName())
                .put("clientVersion", client.getClientVersion());
        String language = locale.getLanguage();
        clientJson.put("hl", language != null ? language : "en");
        String country = locale.getCountry();
        if (country != null && country.matches("[A-Z]{2}")) {
            clientJson.put("gl", country);
        }
        if (client == AppClient.ANDROID_VR) {
            clientJson.put("androidSdkVersion", 32).put("osName", "Android").put("osVersion", "12L");
        }
        return new JSONObject().put("client", clientJson);
    }
}
