/*
 * Keeps the signed-in web accounts as a JSON array in a private preferences file and pushes the
 * chosen account slot into WebSession. accounts() is the only reader: the name and photo queries
 * and isSignedIn all go through it, and it falls back to the flat "signed_in" and "account_name"
 * keys when the array yields nothing. save() rewrites the whole array and drops those flat keys.
 * clearCookies touches only the cookie store, never the preferences.
 */
package com.valvitra.mobile.ui.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.youtubeapi.web.CookieStore;
import com.dortevo.youtubeapi.web.WebSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebSignInState {
    private WebSignInState() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("youtube_web_signin", Context.MODE_PRIVATE);
    }

    public static List<Account> accounts(Context c) {
        SharedPreferences p = prefs(c);
        List<Account> out = new ArrayList<>();
        try {
            // A malformed entry throws and ends the loop, but the entries parsed before it are
            // kept; a missing "photo" becomes null.
            JSONArray a = new JSONArray(p.getString("accounts", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new Account(o.getInt("slot"), o.getString("name"), o.has("photo") ? o.getString("photo") : null));
            }
        } catch (Exception ignored) {}
        // The flat keys are used only when the array gave no accounts, and they always map to slot
        // 0, with "" when no name is stored.
        if (out.isEmpty() && p.getBoolean("signed_in", false)) {
            out.add(new Account(0, p.getString("account_name", ""), null));
        }
        return out;
    }

    public static boolean isSignedIn(Context c) {
        return !accounts(c).isEmpty();
    }

    public static int selectedSlot(Context c) {
        return prefs(c).getInt("selected_slot", 0);
    }

    public static String accountName(Context c) {
        int slot = selectedSlot(c);
        // Returns the first account whose slot matches; if the selected slot is 2 but only slot 0
        // is stored, the result is "".
        for (Account a : accounts(c)) if (a.slot == slot) return a.name;
        return "";
    }

    public static String accountPhoto(Context c) {
        int slot = selectedSlot(c);
        for (Account a : accounts(c)) if (a.slot == slot) return a.photo;
        return null;
    }

    public static void select(Context c, int slot) {
        // apply() writes in the background, while the session switch below takes effect at once.
        prefs(c).edit().putInt("selected_slot", slot).apply();
        WebSession.setAuthUser(slot);
    }

    /** Re-applies the persisted account slot to the shared web session. */
    public static void restore(Context c) {
        WebSession.setAuthUser(selectedSlot(c));
    }

    static void signedIn(Context c, int slot, String name, String photo) {
        save(c, slot, name, photo);
        select(c, slot); // apply the account's slot to the live web session
    }

    static void save(Context c, int slot, String name, String photo) {
        JSONArray a = new JSONArray();
        boolean found = false;
        // The array is rebuilt from accounts(), so a flat-key account becomes a slot 0 entry here.
        // Order is kept: with slots [0,1], saving slot 1 replaces it in place, and saving slot 3
        // appends it.
        for (Account ac : accounts(c)) {
            boolean same = ac.slot == slot;
            found |= same;
            a.put(same ? json(slot, name, photo) : json(ac.slot, ac.name, ac.photo));
        }
        if (!found) a.put(json(slot, name, photo));
        prefs(c).edit()
                .remove("signed_in")
                .remove("account_name")
                .putString("accounts", a.toString())
                .apply();
    }

    private static JSONObject json(int slot, String name, String photo) {
        try {
            JSONObject o = new JSONObject().put("slot", slot).put("name", name);
            return photo != null ? o.put("photo", photo) : o;
        } catch (Exception e) {
            // JSONObject.put declares a checked JSONException, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Clears the stored accounts and resets the web session to the first slot. */
    public static void clear(Context c) {
        // This also removes "selected_slot", so selectedSlot reads 0 afterwards, matching the
        // session reset below.
        prefs(c).edit().clear().apply();
        WebSession.setAuthUser(0);
    }

    /** Expires the cookies stored for the Google and YouTube hosts. */
    public static void clearCookies() {
        CookieStore store = WebSession.getCookieStore();
        if (store == null) return;
        synchronized (store) {
            for (String domain : new String[]{"google.com", "youtube.com"}) {
                String[] hosts = domain.equals("google.com")
                        ? new String[]{domain, "www.google.com", "accounts.google.com"}
                        : new String[]{domain, "www.youtube.com", "m.youtube.com", "music.youtube.com"};
                for (String host : hosts) {
                    String url = "https://" + host + "/";
                    String cookie = store.get(url);
                    if (cookie == null) continue;
                    // The stored value is a header like "a=1; b=2"; parts with no '=' or an empty
                    // name (eq < 1) are skipped.
                    for (String part : cookie.split(";")) {
                        int eq = part.indexOf('=');
                        if (eq < 1) continue;
                        String name = part.substring(0, eq).trim();
                        String expired = name + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/; Secure";
                        store.put(url, expired);
                        // Cookies with the __Host- prefix may not carry a Domain attribute, so
                        // only the host-only expiry is written. Other names are also expired for
                        // the exact host and for the dotted parent domain, because the cookie may
                        // have been set under any of these.
                        if (!name.startsWith("__Host-")) {
                            store.put(url, expired + "; Domain=" + host);
                            store.put(url, expired + "; Domain=." + domain);
                        }
                    }
                }
            }
        }
    }

    /**
     * Immutable account record; photo may be null.
     */
    public static final class Account {
        public final int slot;
        public final String name;
        public final String photo;

        Account(int slot, String name, String photo) {
            this.slot = slot;
            this.name = name;
            this.photo = photo;
        }
    }
}
