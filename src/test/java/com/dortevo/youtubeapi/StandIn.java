/*
 * Test access to the stand-in for YouTube's servers (stubs/): makes sure it listens on
 * 127.0.0.1:443 (starting it with stubs/start when it does not) and reads its data files, so tests
 * pick real ids from the data rather than repeating them. Tests that need it are skipped when it
 * can't be started.
 */
package com.dortevo.youtubeapi;

import com.dortevo.youtubeapi.web.CookieStore;
import com.dortevo.youtubeapi.web.WebSession;

import org.json.JSONObject;
import org.junit.Assume;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class StandIn {
    private StandIn() {
    }

    public static void ensureRunning() throws Exception {
        if (!listening()) {
            File start = new File("stubs/start");
            Assume.assumeTrue("stubs/start is missing", start.canExecute());
            Process process = new ProcessBuilder(start.getAbsolutePath()).inheritIO().start();
            process.waitFor(40, TimeUnit.SECONDS);
        }
        Assume.assumeTrue("the stand-in does not listen on 127.0.0.1:443", listening());
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/data/" + name + ".json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Signs WebSession in as the stand-in's account: any SAPISID cookie it can verify will do.
     */
    public static void signIn() {
        Map<String, String> cookies = new ConcurrentHashMap<>();
        cookies.put("SAPISID", "standin-test-sapisid");
        WebSession.setCookieStore(new CookieStore() {
            @Override
            public String get(String url) {
                StringBuilder header = new StringBuilder();
                for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                    header.append(header.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
                }
                return header.toString();
            }

            @Override
            public void put(String url, String setCookie) {
                String pair = setCookie.split(";", 2)[0];
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
        });
    }

    public static void signOut() {
        WebSession.setCookieStore(null);
    }
}
