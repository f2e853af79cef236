/*
 * Downloads, verifies, installs, loads and deletes one ONNX model archive for the karaoke feature,
 * keeping file, network and session-closing work on one background thread. download() claims the
 * downloading flag, streams the archive into the cache while hashing it, unpacks only the expected
 * file names into a staging directory and renames that directory onto the versioned install
 * directory once an "ok" marker exists inside it. state() derives its answer from the ABI, that
 * flag, the runtime classes and the marker, and listeners hear about changes on the main thread.
 * enable() loads the model through a reflective ONNX Runtime adapter and hands its callbacks to
 * MeeTuneKaraoke; delete() removes the marker first, so a partly deleted directory never reads as
 * installed.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A validated per-architecture Karaoke package. Storage, transport, checksum verification, engine
 * loading and deletion stay here; audio processing stays in {@link MeeTuneKaraoke}.
 */
public final class KaraokePack {
    public enum State { UNSUPPORTED, NOT_DOWNLOADED, DOWNLOADING, READY }

    private static final String TAG = "KaraokePack";
    /**
     * Names the install subdirectory as well as the staging and partial-archive files; install()
     * deletes every other directory beside the new one, so installs of any other version are
     * removed on the next install.
     */
    private static final String VERSION = "1";
    private static final String RELEASE =
        "https://assets.example/joytube/assets/karaoke-1/karaoke-";

    private static final String RUNTIME = "runtime";
    private static final String MODEL = "model";
    private static final String MDX = "karaoke.onnx";

    /**
     * The model goes under files/karaoke/model/1; fetch() checks the archive against this exact
     * byte count and SHA-256, and unpack() requires each listed file name exactly once.
     */
    private static final Asset BEST = new Asset(MODEL, "model-best", 27603570L,
        "e7ba5e255d166c64ecffa22315ba80503619fe1b9e10280e874c9e5fce8a6cee", MDX,
        "BEST-LICENSE.txt", "UVR_MDXNET_3_9662.LICENSE");
    /**
     * Set by the first prepareStorage call and never cleared, so storage cleanup is queued at most
     * once per process.
     */
    private static final AtomicBoolean migrationQueued = new AtomicBoolean();
    /**
     * Set only by download's compareAndSet and cleared only in its finally block; state() reports
     * DOWNLOADING while it is set.
     */
    private static final AtomicBoolean downloading = new AtomicBoolean();
    /**
     * Written on the worker thread and read by the UI, hence volatile.
     */
    private static volatile int percent;
    /**
     * Copy-on-write lets the main thread iterate while other threads add or remove listeners.
     */
    private static final CopyOnWriteArrayList<Runnable> listeners =
        new CopyOnWriteArrayList<>();
    // One worker keeps download, deletion and model work off the UI thread.
    static final Executor WORKER = Executors.newSingleThreadExecutor(
        task -> new Thread(task, TAG));

    private KaraokePack() {}

    /**
     * Delete legacy and stale Karaoke directories once per process.
     */
    static void prepareStorage(final Context context) {
        // Only the first caller queues the cleanup; later callers return at once, even before that
        // cleanup has run.
        if (!migrationQueued.compareAndSet(false, true)) return;
        final Context application = context.getApplicationContext();
        WORKER.execute(() -> {
            final File root = new File(application.getFilesDir(), "karaoke");
            // These names sit directly under files/karaoke, unlike the current layout of
            // files/karaoke/<kind>/1.
            final String[] staleRoots = new String[] { VERSION, VERSION + ".tmp", "fast", "best" };
            for (final String name : staleRoots) cleanUp(new File(root, name));
            cleanUp(new File(application.getCacheDir(), "karaoke-" + VERSION + ".zip.part"));
            for (final String kind : new String[] { RUNTIME, MODEL }) {
                final File installed = directory(application, kind);
                // A leftover staging directory means an install was interrupted.
                cleanUp(new File(installed.getParentFile(), VERSION + ".tmp"));
                // An install directory without its "ok" marker is incomplete and is removed.
                if (!installed(application, kind)) cleanUp(installed);
            }
            // The runtime directory is not used by the one-file package; remove it.
            cleanUp(directory(application, RUNTIME).getParentFile());
        });
    }

    /**
     * Every state query passes through here, which is what triggers the one-time storage cleanup.
     * The ABI is taken from the last path component of nativeLibraryDir.
     */
    public static String abi(final Context context) {
        prepareStorage(context);
        final String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        return nativeDir == null ? null : mapAbi(new File(nativeDir).getName());
    }

    /** Map Android's install-lib directory to the single native runtime asset architecture. */
    static String mapAbi(final String previewPlatform) {
        // For example, a directory named "arm64" maps to "arm64-v8a". Any name other than "arm64"
        // or "x86_64", such as "arm", gives null, which state() reports as UNSUPPORTED.
        if ("arm64".equals(previewPlatform)) return "arm64-v8a";
        return "x86_64".equals(previewPlatform) ? "x86_64" : null;
    }

    private static File directory(final Context context, final String kind) {
        // For MODEL this is files/karaoke/model/1.
        return new File(new File(context.getFilesDir(), "karaoke/" + kind), VERSION);
    }

    private static boolean installed(final Context context, final String kind) {
        // install() creates "ok" only after every file is unpacked, so the marker's presence means
        // the directory is complete.
        return new File(directory(context, kind), "ok").isFile();
    }

    /**
     * Probe the ONNX Runtime class without initialising it, so its absence remains a normal
     * not-downloaded state.
     */
    static boolean runtimeReady(final Context context) {
        try {
            // Passing false loads the class without running its static initialisers; a
            // LinkageError is treated the same as an absent class.
            Class.forName("ai.onnxruntime.OrtEnvironment", false, KaraokePack.class.getClassLoader());
            return true;
        } catch (final ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    static State state(final Context context) {
        // The checks run in order: an unsupported device is never reported as downloading, and
        // READY needs both the runtime classes and the model marker.
        if (abi(context) == null) return State.UNSUPPORTED;
        if (downloading.get()) return State.DOWNLOADING;
        if (runtimeReady(context) && installed(context, MODEL)) return State.READY;
        return State.NOT_DOWNLOADED;
    }

    public static int percent() {
        // download() resets this to 0, and it keeps its last value after the download ends.
        return percent;
    }

    static void addListener(final Runnable listener) {
        // addIfAbsent keeps a listener that is registered twice from being called twice.
        listeners.addIfAbsent(listener);
    }

    static void removeListener(final Runnable listener) {
        listeners.remove(listener);
    }

    static void notifyListeners() {
        // Every call that gets past this check posts a task, so listeners always run on the main
        // thread, whatever thread caused the change.
        if (listeners.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (final Runnable listener : listeners) listener.run();
        });
    }

    private static void progress(final long read, final long size) {
        // Integer percent: 13,801,785 bytes of 27,603,570 gives 1,380,178,500 / 27,603,570 = 50.
        // Notifying only when the whole percent changes posts about 101 updates rather than one
        // per 64 KiB read.
        final int next = (int) (read * 100L / size);
        if (percent != next) {
            percent = next;
            notifyListeners();
        }
    }

    /**
     * Download and install the model unless it is already installed. It does not enable playback.
     * Calls are ignored while another download is active.
     */
    static boolean download(final Context context, final Consumer<Boolean> finished) {
        // While a download is active this returns false and never calls finished.
        if (!downloading.compareAndSet(false, true)) return false;
        // The reset and notification happen before the worker starts, so the UI shows DOWNLOADING
        // at 0 percent at once.
        percent = 0;
        notifyListeners();
        final Context application = context.getApplicationContext();
        // Created here so that finished is always delivered on the main thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            boolean ready = false;
            try {
                // The checks are repeated on the worker; if either fails, ready stays false and
                // nothing is fetched.
                if (abi(application) != null && runtimeReady(application)) {
                    // An existing install skips the network and still reports success.
                    if (!installed(application, MODEL)) {
                        install(application, BEST, read -> progress(read, BEST.size));
                    }
                    ready = true;
                }
            } catch (final Exception e) {
                Log.e(TAG, "Could not install Karaoke", e);
            } finally {
                // The flag is cleared before notifying, so listeners see the new state, and
                // finished is posted after those updates.
                downloading.set(false);
                notifyListeners();
                final boolean result = ready;
                mainThread.post(() -> finished.accept(result));
            }
        });
        return true;
    }

    private static void install(
            final Context context, final Asset asset, final LongConsumer progress) throws Exception {
        // Target, staging directory and partial archive are, for example, files/karaoke/model/1,
        // files/karaoke/model/1.tmp and cache/karaoke-1.zip.part.
        final File target = directory(context, asset.directory);
        final File parent = target.getParentFile();
        final File staging = new File(parent, VERSION + ".tmp");
        final File archive = new File(context.getCacheDir(), "karaoke-" + VERSION + ".zip.part");
        boolean complete = false;
        try {
            // remove() throws on failure, unlike cleanUp(), so a leftover that cannot be deleted
            // aborts the install.
            remove(staging);
            remove(target);
            if (!staging.mkdirs()) throw new IOException("Could not create " + staging);
            fetch(asset, archive, progress);
            unpack(archive, staging, asset.files);

            // Keep only the version being published.
            final File[] children = parent.listFiles();
            if (children == null) throw new IOException("Could not list " + parent);
            // Every sibling directory except staging is deleted, which drops other versions; the
            // target was already removed above.
            for (final File child : children) {
                if (child.isDirectory() && !staging.equals(child)) remove(child);
            }
            remove(archive);
            // The marker is created inside staging, so the rename publishes the files and the
            // marker together.
            if (!new File(staging, "ok").createNewFile()) {
                throw new IOException("Could not mark " + target + " ready");
            }
            if (!staging.renameTo(target)) throw new IOException("Could not publish " + target);
            complete = true;
        } finally {
            // After any exception, cleanUp() removes all three paths while only logging its own
            // failures, so the original exception still reaches download().
            if (!complete) {
                cleanUp(archive);
                cleanUp(staging);
                cleanUp(target);
            }
        }
    }

    private static void fetch(
            final Asset asset, final File archive, final LongConsumer progress) throws Exception {
        // The asset size is both a streaming upper bound and the exact length required afterwards.
        final long maximum = asset.size;
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        final HttpURLConnection connection = (HttpURLConnection) new URL(RELEASE + asset.name
            + ".zip").openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            // Each timeout is 20 seconds and applies to the connect and to each individual read.
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(20_000);
            final int code = connection.getResponseCode();
            // Any status other than 200 aborts, including partial-content responses.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (
                    final InputStream source = connection.getInputStream();
                    final FileOutputStream output = new FileOutputStream(archive)) {
                final byte[] buffer = new byte[1 << 16];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    total += read;
                    // The check runs before writing, so an oversized response stops within one
                    // buffer; install() then deletes the partial file.
                    if (total > maximum) throw new IOException("Karaoke archive is too large");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    progress.accept(total);
                }
            }
        } finally {
            connection.disconnect();
        }
        // Both sides are compared as non-negative numbers, so letter case in the hex string does
        // not matter. The exact size check also catches a stream that ends early.
        if (total != maximum || !new BigInteger(asset.hash, 16).equals(
                new BigInteger(1, digest.digest()))) {
            throw new IOException("Karaoke archive size or SHA-256 mismatch");
        }
    }

    /**
     * Accept only plain file names without path separators or parent references.
     */
    static boolean safeEntryName(final String name) {
        // For example, "karaoke.onnx" passes, while "../x", "dir/x" and "dir\\x" fail, as does any
        // name containing two consecutive dots.
        return !name.isEmpty()
            && !name.equals(".")
            && !name.contains("..")
            && name.indexOf('/') < 0
            && name.indexOf('\\') < 0;
    }

    private static void unpack(final File archive, final File directory, final String[] expected)
            throws IOException {
        // Each entry must remove its own name from this set, so unknown or repeated names fail at
        // the check below.
        final Set<String> missing = new HashSet<>(Arrays.asList(expected));
        try (ZipInputStream input = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(archive)))) {
            ZipEntry entry;
            final byte[] buffer = new byte[1 << 16];
            while ((entry = input.getNextEntry()) != null) {
                final String name = entry.getName();
                if (entry.isDirectory() || !safeEntryName(name) || !missing.remove(name)) {
                    throw new IOException("Unexpected entry: " + name);
                }
                // Entries are written flat into the staging directory; read() returns -1 at the
                // end of the current entry, not the end of the archive.
                try (FileOutputStream output = new FileOutputStream(new File(directory, name))) {
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
            }
        }
        // Catches expected files that never appeared in the archive.
        if (!missing.isEmpty()) throw new IOException("Missing Karaoke files: " + missing);
    }

    private static void remove(final File target) throws IOException {
        // Deletes children depth-first before the directory itself; a path that does not exist is
        // a no-op.
        if (target.isDirectory()) {
            final File[] children = target.listFiles();
            if (children == null) throw new IOException("Could not list " + target);
            for (final File child : children) remove(child);
        }
        if (target.exists() && !target.delete()) throw new IOException("Could not delete " + target);
    }

    /**
     * Returns false and logs, rather than throwing, for best-effort cleanup paths.
     */
    private static boolean cleanUp(final File target) {
        try {
            remove(target);
            return true;
        } catch (final IOException e) {
            Log.e(TAG, "Karaoke cleanup failed", e);
            return false;
        }
    }

    /** Load a validated installed model and then enable it; never starts a download. */
    static synchronized boolean enable(final Context context) {
        // Synchronized together with delete(), so a load and a deletion never interleave.
        if (!load(context)) return false;
        MeeTuneKaraoke.setOn(true);
        return true;
    }

    private static boolean load(final Context context) {
        // Returns false during a download or when the marker or runtime is absent.
        if (state(context) != State.READY) return false;
        // A model that is already loaded is reused, so no second native session is created.
        if (MeeTuneKaraoke.isLoaded()) return true;
        try {
            final OrtSession session = new OrtSession(
                KaraokePack.class.getClassLoader(), new File(directory(context, MODEL), MDX));
            // MeeTuneKaraoke receives the run function and a closer that queues the native release
            // onto the worker rather than the caller's thread.
            MeeTuneKaraoke.modelLoaded(session::run, () -> WORKER.execute(() -> close(session)));
            return true;
        } catch (final Exception | LinkageError e) {
            Log.e(TAG, "Could not load Karaoke", e);
            return false;
        }
    }

    /** Delete the installed model. */
    static synchronized boolean delete(final Context context) {
        final File model = directory(context, MODEL);
        // The marker goes first; if it cannot be deleted, nothing else happens and the model stays
        // READY. Once it is gone, state() no longer reports READY, so load() refuses the files.
        if (!cleanUp(new File(model, "ok"))) return false;
        // Detaches the model from MeeTuneKaraoke before its files are deleted.
        MeeTuneKaraoke.removeModel();
        // Deletes files/karaoke/model as a whole, including any other version directories.
        final boolean installedDeleted = cleanUp(model.getParentFile());
        notifyListeners();
        return installedDeleted;
    }

    private static void close(final OrtSession session) {
        if (session == null) return;
        try {
            session.close();
        } catch (final Exception | LinkageError e) {
            Log.e(TAG, "Could not close Karaoke", e);
        }
    }

    /** A tiny reflective ONNX Runtime session adapter. */
    private static final class OrtSession {
        /**
         * The reflective methods are resolved once in the constructor, so run() only invokes them.
         */
        private final Object env;
        private final AutoCloseable options;
        private final Method createTensor;
        private final Method run;
        private final Method getOutput;
        private final Method getFloatBuffer;
        private final Method closeSession;
        /**
         * close() sets this to null, which makes later run() calls throw.
         */
        private Object session;
        /**
         * A direct native-order buffer reused across calls while the input length stays the same.
         */
        private FloatBuffer inputBuffer;

        OrtSession(final ClassLoader loader, final File file) throws Exception {
            final Class<?> environment = loader.loadClass("ai.onnxruntime.OrtEnvironment");
            final Class<?> sessionClass = loader.loadClass("ai.onnxruntime.OrtSession");
            final Class<?> optionsClass = loader.loadClass("ai.onnxruntime.OrtSession$SessionOptions");
            final Class<?> tensor = loader.loadClass("ai.onnxruntime.OnnxTensor");
            final Class<?> result = loader.loadClass("ai.onnxruntime.OrtSession$Result");
            createTensor = tensor.getMethod("createTensor", environment, FloatBuffer.class, long[].class);
            run = sessionClass.getMethod("run", Map.class);
            getOutput = result.getMethod("get", int.class);
            getFloatBuffer = tensor.getMethod("getFloatBuffer");
            closeSession = sessionClass.getMethod("close");
            // getEnvironment returns the shared runtime environment that every tensor and session
            // here uses.
            env = environment.getMethod("getEnvironment").invoke(null);
            options = (AutoCloseable) optionsClass.getConstructor().newInstance();
            try {
                // Sets four intra-operator threads for inference.
                optionsClass.getMethod("setIntraOpNumThreads", int.class).invoke(options, 4);
                this.session = environment.getMethod("createSession", String.class, optionsClass)
                    .invoke(env, file.getAbsolutePath(), options);
            } catch (final Exception | LinkageError e) {
                options.close();
                throw e;
            }
        }

        synchronized float[] run(final float[] input, final int frames) throws Exception {
            if (session == null) throw new IllegalStateException("Karaoke session closed");
            // The tensor shape is [1, 4, 2048, frames]; with 256 frames that is 2,097,152 floats,
            // or 8 MiB of direct memory.
            if (inputBuffer == null || inputBuffer.capacity() != input.length) {
                inputBuffer = ByteBuffer.allocateDirect(input.length * Float.BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            }
            ((Buffer) inputBuffer).clear();
            ((Buffer) inputBuffer.put(input)).flip();
            // The tensor and the result are closed by try-with-resources even when inference
            // fails.
            try (final AutoCloseable tensor = (AutoCloseable) createTensor.invoke(
                    null, env, inputBuffer, new long[] { 1, 4, 2048, frames })) {
                try (final AutoCloseable results = (AutoCloseable)
                        run.invoke(session, Collections.singletonMap("input", tensor))) {
                    final FloatBuffer output = (FloatBuffer) getFloatBuffer.invoke(
                        getOutput.invoke(results, 0));
                    // The output is copied to a heap array because its buffer belongs to the
                    // result, which is closed on return.
                    final float[] spectrum = new float[output.remaining()];
                    output.get(spectrum);
                    return spectrum;
                }
            }
        }

        synchronized void close() throws Exception {
            try {
                // The options are closed and the session reference dropped even if closing the
                // session throws.
                closeSession.invoke(session);
            } finally {
                session = null;
                options.close();
            }
        }
    }

    /** A fixed, integrity-checked downloadable package. */
    private static final class Asset {
        /**
         * The directory holds the kind name under files/karaoke, and files lists the exact archive
         * entries that unpack() requires.
         */
        final String directory;
        final String name;
        final long size;
        final String hash;
        final String[] files;

        Asset(final String directory, final String name, final long size, final String hash,
                final String... files) {
            this.directory = directory;
            this.name = name;
            this.size = size;
            this.hash = hash;
            this.files = files;
        }
    }
}
