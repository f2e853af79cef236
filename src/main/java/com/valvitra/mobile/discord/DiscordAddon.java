/*
 * Downloads, installs and removes the Discord add-on dex, and stores the Discord token and
 * presence settings in private preferences. download() hands the work to the single WORKER thread,
 * where fetch() streams the file into the cache and checks its size and SHA-256; only then is it
 * moved into private files and made read-only. entry() checks size and hash again before any
 * add-on class is used, and call() invokes add-on methods by reflection. The token is AES-GCM
 * encrypted with a Keystore key and is read back by token(). Sign-in, sign-out and setting changes
 * call into DiscordPresence so the live presence picks up the new state.
 */
package com.valvitra.mobile.discord;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.dortevo.smartyoutubetv2.tv.R;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Download, install and configuration for the Discord Rich Presence add-on.
 *
 * <p>The dex is downloaded on explicit request, checked against a pinned size and SHA-256 and kept
 * read-only in private storage. The Discord token is encrypted with an Android Keystore key.</p>
 */
public final class DiscordAddon {
    private static final String TAG = "DiscordAddon";
    private static final String URL =
            "https://addons.example/meetube/releases/download/discord-status-addon-v1/discord-presence-1.dex";
    /**
     * Compared numerically through BigInteger in fetch() and verified(), so case and leading zeros
     * in the hex text do not matter.
     */
    private static final String SHA256 = "2b010dd28467188bbee8bc47468b46fca37c8f046478ca597b426a05814b969f";
    /**
     * Exact expected byte length; installed() treats any other length, including 0 for a missing
     * file, as not installed.
     */
    public static final long SIZE = 18_988L;
    private static final String PREFS = "discord";
    private static final String TOKEN = "token";
    private static final String NAME = "name";
    private static final String VIDEOS = "videos";
    private static final String MUSIC = "music";
    private static final String KEY_ALIAS = "meetube_discord";
    private static final String ENTRY = "io.yash.meetube.discord.Presence";
    /**
     * A single thread means downloads and anything else queued here run one at a time, in
     * submission order.
     */
    public static final Executor WORKER =
            Executors.newSingleThreadExecutor(task -> new Thread(task, TAG));
    /**
     * Guards against overlapping downloads; every exit path of the worker task resets it.
     */
    private static final AtomicBoolean sDownloading = new AtomicBoolean();
    private static Class<?> sEntry;

    private DiscordAddon() {
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "discord/discord-presence-1.dex");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean installed(Context context) {
        // Checks only the length; the hash is checked later in entry() through verified().
        return file(context).length() == SIZE;
    }

    public static boolean downloading() {
        return sDownloading.get();
    }

    public static void download(Context context, Consumer<Boolean> result) {
        // With the extras flag off, the callback fires at once on the calling thread, with no
        // background work.
        if (!context.getResources().getBoolean(R.bool.show_upstream_extras)) {
            result.accept(false);
            return;
        }
        // A second request while one is running returns without ever invoking its callback.
        if (!sDownloading.compareAndSet(false, true)) {
            return;
        }
        // Only the application context is captured, so the background task does not hold on to an
        // activity.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            File dest = file(app);
            // The partial file lives in the cache, so the published path only ever receives a file
            // that passed the checks.
            File temp = new File(app.getCacheDir(), "discord-presence-1.dex.part");
            try {
                fetch(temp);
                File folder = dest.getParentFile();
                if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
                    throw new IOException("no folder");
                }
                // Clears any previous copy, which was left read-only, before the rename publishes
                // the new file.
                dest.delete();
                if (!temp.renameTo(dest) || !dest.setReadOnly()) {
                    throw new IOException("could not publish");
                }
            } catch (Exception e) {
                Log.e(TAG, "download failed", e);
                temp.delete();
                sDownloading.set(false);
                // The result is always posted to the main thread, whether or not it succeeded.
                new Handler(Looper.getMainLooper()).post(() -> result.accept(false));
                return;
            } catch (Throwable e) {
                // Errors that are not Exceptions still reset the flag and report failure before
                // they are rethrown.
                sDownloading.set(false);
                new Handler(Looper.getMainLooper()).post(() -> result.accept(false));
                throw e;
            }
            sDownloading.set(false);
            new Handler(Looper.getMainLooper()).post(() -> result.accept(true));
        });
    }

    private static void fetch(File temp) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(20_000);
            // Only a 200 response is accepted, checked after any redirects have been followed.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long length = 0;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    length += n;
                    // Aborts as soon as the running count passes SIZE, so an oversized body is
                    // never fully written; for example, 18,988 bytes arrive as 16,384 plus 2,604
                    // and pass this check.
                    if (length > SIZE) {
                        throw new IOException("add-on too large");
                    }
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                }
            }
            BigInteger expected = new BigInteger(SHA256, 16);
            BigInteger actual = new BigInteger(1, digest.digest());
            // A short body passes the loop, so the exact length is checked here together with the
            // digest.
            if (length != SIZE || !expected.equals(actual)) {
                throw new IOException("add-on size or SHA-256 mismatch");
            }
        } finally {
            connection.disconnect();
        }
    }

    public static void remove(Context context) {
        // Signs out first, while the add-on is still on disk for the logout call.
        signOut(context);
        File dex = file(context);
        // Undoes the read-only flag set when the file was published.
        dex.setWritable(true);
        dex.delete();
    }

    /** Returns the add-on entry class; null means the main app must fall back to no Discord behavior. */
    static synchronized Class<?> entry(Context context) {
        if (sEntry != null) {
            return sEntry;
        }
        File dex = file(context);
        try {
            // The size check and a fresh SHA-256 of the stored file must both pass on every lookup
            // that is not already cached.
            if (!installed(context) || !verified(dex)) {
                return null;
            }
            sEntry = new DexClassLoader(dex.getPath(), context.getCodeCacheDir().getPath(), null,
                    DiscordAddon.class.getClassLoader()).loadClass(ENTRY);
            return sEntry;
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "could not load the add-on", e);
            return sEntry;
        }
    }

    private static boolean verified(File dex) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(dex)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        return new BigInteger(SHA256, 16).equals(new BigInteger(1, digest.digest()));
    }

    /** Calls a string-based entry point supplied by the discord-presence-1 add-on. */
    public static String call(Context context, String name, Object... args) {
        Class<?> entry = entry(context);
        if (entry == null) {
            return null;
        }
        try {
            // Every parameter is typed as String, so the add-on method must take exactly
            // args.length String parameters.
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Object result = entry.getMethod(name, types).invoke(null, args);
            // A non-String return value is reported as null, just like a failure.
            return result instanceof String ? (String) result : null;
        } catch (Exception | LinkageError e) {
            Log.e(TAG, name + " failed", e);
            return null;
        }
    }

    // === Token storage =======================================================================

    public static boolean signedIn(Context context) {
        return prefs(context).contains(TOKEN);
    }

    public static String userName(Context context) {
        return prefs(context).getString(NAME, null);
    }

    public static void signIn(Context context, String token) {
        try {
            // If encryption throws, neither the token nor the name is stored, but the presence is
            // still restarted below.
            prefs(context).edit().putString(TOKEN, encrypt(token)).apply();
            // The display name comes from the add-on and is null whenever the add-on cannot be
            // called.
            prefs(context).edit().putString(NAME, call(context, "userName", token)).apply();
        } catch (Exception e) {
            Log.e(TAG, "could not store the token", e);
        }
        DiscordPresence.restart();
    }

    public static void signOut(Context context) {
        // Read before the preferences are cleared, so the add-on logout can still receive the
        // token.
        String token = token(context);
        prefs(context).edit().remove(TOKEN).remove(NAME).apply();
        DiscordPresence.restart();
        if (token != null) {
            call(context, "logout", token);
        }
    }

    static String token(Context context) {
        String packed = prefs(context).getString(TOKEN, null);
        if (packed == null) {
            return null;
        }
        try {
            // The stored value is the 12-byte IV followed by the ciphertext and its 128-bit tag;
            // for example, a 40-byte token is stored as 12 + 40 + 16 = 68 bytes before Base64.
            byte[] bytes = Base64.decode(packed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "could not read the token", e);
            // An unreadable token, such as one whose Keystore key is gone or whose data is
            // corrupt, is dropped, so signedIn() then returns false.
            prefs(context).edit().remove(TOKEN).remove(NAME).apply();
            return null;
        }
    }

    private static String encrypt(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The IV comes from the Keystore cipher; token() reads the first 12 bytes as the IV, so it
        // relies on this IV being 12 bytes long.
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Reuses the AES key under KEY_ALIAS, or creates a 256-bit GCM, no-padding key on first use.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    // === Settings ============================================================================

    public static boolean videos(Context context) {
        // Video presence is on by default until it is changed explicitly.
        return prefs(context).getBoolean(VIDEOS, true);
    }

    public static void setVideos(Context context, boolean value) {
        prefs(context).edit().putBoolean(VIDEOS, value).apply();
        // Rebuilds the pending activity so a toggle takes effect on the current playback.
        DiscordPresence.refresh();
    }

    public static boolean music(Context context) {
        return prefs(context).getBoolean(MUSIC, true);
    }

    public static void setMusic(Context context, boolean value) {
        prefs(context).edit().putBoolean(MUSIC, value).apply();
        DiscordPresence.refresh();
    }
}
