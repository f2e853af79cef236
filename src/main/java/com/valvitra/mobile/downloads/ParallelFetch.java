/*
 * Downloads one file of known length by splitting it into fixed-size chunks and fetching them as
 * concurrent HTTP range requests, each written at its own offset in a preallocated part file.
 * `run` loads or creates the chunk journal, queues the unfinished chunks, then `coordinate` starts
 * up to `Throttle.level` workers and wakes on a timer or on notifications to report progress.
 * Workers pull indexes from `mPending`, fetch and `commit` them, and on failure requeue the index
 * so it is tried again. All shared counters, the queue, the live calls and the first fatal error
 * are guarded by `mLock`. `stopWorkers` always runs at the end so no worker outlives `run`.
 */
package com.valvitra.mobile.downloads;

import android.util.Log;

import com.dortevo.smartyoutubetv2.common.misc.NetPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches one file with several concurrent range requests.
 *
 * The file is split into chunks that workers take from a queue; a [Throttle] raises or
 * lowers the number of workers from the measured completed-bytes rate. A failed chunk is
 * retried alone. The download as a whole fails when the url is refused
 * ([StreamFetcher.UrlRefusedException]), the server does not honor ranges
 * ([NotRangeable]), or too many chunks fail in a row.
 *
 * Chunks are written at their real offsets in the part file through a [FileChannel].
 * Finished chunks are journaled in a `.chunks` sidecar (see [Record]) after the part
 * file is forced to disk, so an interrupted download resumes with only the unfinished
 * chunks.
 */
final class ParallelFetch {
    private static final String TAG = ParallelFetch.class.getSimpleName();

    /**
     * Initial worker count; the throttle can only raise it from here while measured throughput
     * keeps improving.
     */
    static final int START_WORKERS = 3;
    static final long MIN_CHUNK = 1024L * 1024;
    static final long MAX_CHUNK = 8L * 1024 * 1024;
    /**
     * Process-wide cap on open range requests: every download shares these 8 permits, so several
     * parallel downloads together never hold more than 8 connections.
     */
    private static final Semaphore CONNECTIONS = new Semaphore(8);

    /** Daemon worker threads shared by all downloads. */
    static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "meetube-download-io");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Consecutive chunk failures tolerated before the download fails; `commit` resets the count,
     * and failures that shed a throttle level are not counted.
     */
    private static final int MAX_ATTEMPTS = 8;

    private final OkHttpClient mClient;
    private final String mUserAgent;
    private final String mUrl;
    private final File mTarget;
    private final long mTotal;
    /** offset added to every range request, 0 unless this is a part download */
    private final long mShift;
    private final int mMaxWorkers;
    private final StreamFetcher.Progress mProgress;
    private Throttle mThrottle;
    private final Object mLock = new Object();
    /**
     * Chunk indexes still to fetch; a failed chunk goes back to the front.
     */
    private final ArrayDeque<Integer> mPending = new ArrayDeque<>();
    /**
     * Calls in flight, kept so `stopWorkers` can cancel them and unblock workers stuck in network
     * reads.
     */
    private final Set<Call> mCalls = new HashSet<>();
    private Record mRecord;
    private FileChannel mChannel;
    private FileOutputStream mLog;
    /**
     * Workers started but not yet exited; incremented in `coordinate` before submission and
     * decremented only in `work`'s finally.
     */
    private int mRunning;
    private int mPeak;
    /**
     * Bytes from `base` plus every journaled or committed chunk.
     */
    private long mCommitted;
    private int mFinished;
    private int mFailures;
    /**
     * Bytes written by chunks still in progress; added to `mCommitted` for progress only.
     */
    private long mLive;
    /**
     * First fatal error; later failures never overwrite it, and any non-null value stops both the
     * coordinator and the workers.
     */
    private IOException mFatal;

    /**
     * Set only by `stopWorkers`; workers check it before taking work, before registering a call
     * and after every read.
     */
    private boolean mAborted;

    ParallelFetch(OkHttpClient client, String userAgent, String url, File target, long total,
                  long shift, int maxWorkers, StreamFetcher.Progress progress) {
        mClient = client;
        mUserAgent = userAgent;
        mUrl = url;
        mTarget = target;
        mTotal = total;
        mShift = shift;
        // At least one worker, so a zero or negative argument still downloads serially.
        mMaxWorkers = Math.max(1, maxWorkers);
        mProgress = progress;
    }

    /** monotonic milliseconds */
    private static long nowMs() {
        return System.nanoTime() / 1_000_000;
    }

    static File sidecar(File target) {
        // The journal sits beside the part file with `.chunks` appended to its name.
        return new File(target.getParentFile(), target.getName() + ".chunks");
    }

    static void reset(File target) {
        target.delete();
        sidecar(target).delete();
    }

    /**
     * Drops the part file and its journal when the journal was written for a different total.
     */
    static void dropIfStale(File target, long total) {
        Record stale = Record.read(sidecar(target));
        if (stale != null && stale.total != total) {
            reset(target);
        }
    }

    /**
     * Aims for about three chunks per worker, rounded up to a 64 KiB multiple, then clamped to [1
     * MiB, 8 MiB]. Example: span 20 MiB with 3 workers gives 20971520/9 = 2330168, rounded up to
     * 2359296 (2.25 MiB); a 100 MiB span would give about 11.1 MiB and is capped at 8 MiB.
     */
    static long chunkSize(long span, int workers) {
        long raw = span / (Math.max(1, workers) * 3L) + 0xFFFFL;
        return Math.max(MIN_CHUNK, Math.min(MAX_CHUNK, raw & ~0xFFFFL));
    }

    /**
     * Returns the total once every chunk is on disk, or throws the first fatal error or a
     * cancellation.
     */
    long run() throws IOException {
        File sidecar = sidecar(mTarget);
        mRecord = Record.read(sidecar);
        if (mRecord != null && mRecord.total != mTotal) {
            // A shifted part is never wiped; the download fails instead.
            if (mShift != 0) throw new IOException("stale part");
            reset(mTarget);
            mRecord = null;
        }
        if (mRecord == null) {
            // Without a journal, an existing part file's bytes are kept as a prefix and only the
            // rest is chunked; a file already at least `mTotal` long counts as complete.
            long base = mTarget.exists() ? Math.min(mTarget.length(), mTotal) : 0L;
            if (base >= mTotal) return mTotal;
            mRecord = new Record(base, mTotal, chunkSize(mTotal - base, mMaxWorkers));
            mRecord.writeHeader(sidecar);
        }
        long started = nowMs();
        // Rebuilds state from the journal: finished chunks count toward `mCommitted` and
        // `mFinished`, the rest are queued in ascending order.
        int count = mRecord.count();
        mCommitted = mRecord.base;
        for (int index = 0; index < count; index++) {
            if (mRecord.done.get(index)) {
                mFinished++;
                mCommitted += mRecord.size(index);
            } else {
                mPending.add(index);
            }
        }
        long alreadyBytes = mCommitted;
        if (mPending.isEmpty()) return mTotal;
        mThrottle = new Throttle(Math.min(START_WORKERS, mMaxWorkers), mMaxWorkers,
                started, mCommitted);
        try (RandomAccessFile part = new RandomAccessFile(mTarget, "rw");
             FileOutputStream log = new FileOutputStream(sidecar, true)) {
            // Preallocating to the full length lets workers write at absolute offsets in any
            // order.
            if (part.length() < mTotal) part.setLength(mTotal);
            mChannel = part.getChannel();
            mLog = log;
            coordinate(count);
        }
        // Clamped to 1 so the rate below never divides by zero.
        long seconds = Math.max(1, (nowMs() - started));
        NetPath.log("download parallel part=" + mTarget.getName()
                + " chunks=" + count + " chunk=" + (mRecord.chunk >> 10) + "k"
                // peak = the most workers that ran at once
                + " peak=" + mPeak
                + " ms=" + seconds + " kBps=" + ((mTotal - alreadyBytes) / seconds));
        return mTotal;
    }

    private void coordinate(int count) throws IOException {
        while (true) {
            synchronized (mLock) {
                // Starts workers only while there is queued work and fewer are running than the
                // throttle allows; if the level drops, extra workers exit on their own.
                while (mFatal == null && !mPending.isEmpty()
                        && mRunning < mThrottle.level) {
                    mRunning++;
                    mPeak = Math.max(mPeak, mRunning);
                    POOL.execute(this::work);
                }
                if (mFatal != null || mFinished == count) {
                    break;
                }
                try {
                    // The 250 ms timeout makes progress ticks happen even when no worker notifies.
                    mLock.wait(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    mFatal = new StreamFetcher.CancelledException();
                    break;
                }
            }
            // Progress is reported on every wake; a false return cancels the download.
            if (!mProgress.onBytes(bytes(), mTotal)) {
                synchronized (mLock) {
                    if (mFatal == null) mFatal = new StreamFetcher.CancelledException();
                }
                break;
            }
        }
        // Runs on every exit path, including cancellation, so no worker keeps writing through the
        // channel after `run` closes it.
        stopWorkers();
        IOException failure = mFatal;
        if (failure != null) throw failure;
        // a clean finish reports exactly the total
        mProgress.onBytes(mTotal, mTotal);
    }

    private long bytes() {
        synchronized (mLock) {
            return mCommitted + mLive;
        }
    }

    /**
     * Cancels the in-flight calls and waits for the workers to exit.
     */
    private void stopWorkers() {
        synchronized (mLock) {
            mAborted = true;
            for (Call call : mCalls) call.cancel();
            mLock.notifyAll();
            // Waits for each worker's finally to decrement `mRunning`; the notify above also wakes
            // workers sleeping in a retry pause.
            while (mRunning > 0) {
                try {
                    mLock.wait(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Worker loop: takes chunks until the queue is empty or the download aborts; every exit passes
     * through the finally so `mRunning` stays accurate.
     */
    private void work() {
        try {
            while (true) {
                int index;
                synchronized (mLock) {
                    if (mAborted || mFatal != null) return;
                    Integer next = mPending.poll();
                    if (next == null) return;
                    index = next;
                }
                // Can only be false once the download is aborting, so the index is put back rather
                // than lost.
                if (!acquireConnection()) {
                    requeue(index);
                    return;
                }
                boolean fewer = false;
                long pause = 0;
                try {
                    fetchChunk(index);
                    commit(index);
                } catch (StreamFetcher.UrlRefusedException
                         | NotRangeable e) {
                    requeue(index);
                    fail(e);
                    return;
                } catch (IOException e) {
                    requeue(index);
                    synchronized (mLock) {
                        if (mAborted) return;
                        // A failure first tries to shed a connection; only when the level is
                        // already 1 does it count as an attempt and trigger a pause.
                        fewer = mThrottle.onFailure();
                        if (!fewer && ++mFailures >= MAX_ATTEMPTS) {
                            fail(e);
                            return;
                        }
                        // Backoff doubles with consecutive failures and is capped: 1 failure waits
                        // 2000 ms, 2 waits 4000, 3 waits 8000, 4 or more would be 16000 and is cut
                        // to 15000.
                        pause = fewer
                                ? 0
                                : Math.min(15_000L, 1_000L
                                << Math.min(mFailures, 4));
                    }
                    Log.w(TAG, "chunk " + index + " failed (" + (fewer
                                    ? "fewer connections" : "retry in " + pause + "ms")
                            + "): " + e);
                } finally {
                    // Released on every path because the permit was acquired before this try.
                    CONNECTIONS.release();
                }
                // This worker retires to bring the running count down to the lowered level.
                if (fewer) return;
                if (pause > 0) {
                    synchronized (mLock) {
                        long wake = nowMs() + pause;
                        // Waits on `mLock` rather than sleeping so `stopWorkers` can cut the pause
                        // short with notifyAll.
                        while (!mAborted) {
                            long left = wake - nowMs();
                            if (left <= 0) break;
                            mLock.wait(left);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            fail(new StreamFetcher.CancelledException());
        } catch (RuntimeException e) {
            fail(new IOException("chunk worker crashed", e));
        } finally {
            synchronized (mLock) {
                mRunning--;
                mLock.notifyAll();
            }
        }
    }

    private boolean acquireConnection() throws InterruptedException {
        // Polls in 250 ms slices so a worker waiting for one of the shared permits notices an
        // abort or fatal error instead of blocking.
        while (!CONNECTIONS.tryAcquire(250, TimeUnit.MILLISECONDS)) {
            synchronized (mLock) {
                if (mAborted || mFatal != null) return false;
            }
        }
        return true;
    }

    private void fetchChunk(int index) throws IOException {
        long begin = mRecord.start(index);
        long end = mRecord.end(index);
        Call call = mClient.newCall(new Request.Builder().url(mUrl)
                .header("User-Agent", mUserAgent)
                .header("Range", "bytes=" + (mShift + begin) + "-" + (end - 1 + mShift))
                .build());
        long wrote = 0;
        // Checking abort and registering the call under one lock means `stopWorkers` either sees
        // and cancels the call or this check throws first.
        synchronized (mLock) {
            if (mAborted) throw new IOException("aborted");
            mCalls.add(call);
        }
        try (Response response = call.execute()) {
            int code = response.code();
            if (code == 403 || code == 410 || code == 404) {
                throw new StreamFetcher.UrlRefusedException(code);
            }
            // A 200 means the server sent the whole resource; for a shifted part this is retried
            // as an ordinary failure, otherwise it is fatal.
            if (code == 200) {
                if (mShift != 0) throw new IOException("range ignored on a part download");
                throw new NotRangeable("range ignored");
            }
            if (code != 206) throw new IOException("stream HTTP " + code);
            // The Content-Range total is compared only for unshifted downloads; a non-positive
            // result skips the check.
            long declared = mShift != 0
                    ? -1 : StreamFetcher.totalFromContentRange(response.header("Content-Range"));
            if (declared > 0 && declared != mTotal) {
                throw new NotRangeable("length " + declared + " != " + mTotal);
            }
            ResponseBody body = response.body();
            if (body == null) throw new IOException("empty body");
            long position = begin;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream stream = body.byteStream()) {
                int read;
                while ((read = stream.read(buffer)) > 0) {
                    // Rejects overrun before writing, so bytes never spill into the next chunk's
                    // region.
                    if (position + read > end) {
                        throw new IOException("chunk longer than asked");
                    }
                    ByteBuffer chunk = ByteBuffer.wrap(buffer, 0, read);
                    // Positional writes may be partial, so this loops until the slice is written;
                    // the channel's own position is never used.
                    while (chunk.hasRemaining()) {
                        position += mChannel.write(chunk, position);
                    }
                    // counted so the finally can take this attempt's bytes back out of mLive
                    wrote += read;
                    synchronized (mLock) {
                        if (mAborted) throw new IOException("aborted");
                        mLive += read;
                    }
                }
            }
            if (position != end) {
                // the stream ended before the chunk was complete
                throw new IOException("short chunk: " + (position - begin) + "/" + (end - begin));
            }
        } finally {
            synchronized (mLock) {
                mCalls.remove(call);
                // These bytes leave the live count whether the chunk succeeded (commit adds its
                // full size) or failed (it will be refetched).
                mLive -= wrote;
            }
        }
    }

    private void commit(int index) throws IOException {
        // Forcing the data before the journal line is written keeps the journal from marking a
        // chunk whose bytes are not yet on disk.
        mChannel.force(false);
        synchronized (mLock) {
            // journal second: a hole that loses the race to a crash only gets refetched
            mLog.write((index + "\n").getBytes(StandardCharsets.US_ASCII));
            mCommitted += mRecord.size(index);
            mFinished++;
            // A success resets the consecutive-failure count, so `MAX_ATTEMPTS` applies only to an
            // unbroken run of failures.
            mFailures = 0;
            mThrottle.onChunk(nowMs(), mCommitted);
            // one wake for both "a slot freed" and "the finish line moved"
            mLock.notifyAll();
        }
    }

    private void requeue(int index) {
        synchronized (mLock) {
            // Front of the queue, so a failed chunk is retried before untouched ones.
            mPending.addFirst(index);
            mLock.notifyAll();
        }
    }

    private void fail(IOException error) {
        synchronized (mLock) {
            if (mFatal == null) mFatal = error;
            mLock.notifyAll();
        }
    }

    /**
     * Chunk layout and finished chunks of a part file. Chunks are `chunk` bytes from
     * `base` to `total`; the last one may be short. The sidecar holds a header line
     * followed by one finished chunk index per line.
     */
    static final class Record {
        final long base;
        final long total;
        final long chunk;
        final BitSet done = new BitSet();

        Record(long base, long total, long chunk) {
            this.base = base;
            this.total = total;
            this.chunk = chunk;
        }

        int count() {
            // Ceiling division: base 0, total 10485761 and chunk 4194304 give 3 chunks, the last
            // one 2097153 bytes long.
            return (int) ((total - base + chunk - 1) / chunk);
        }

        long start(int index) {
            return base + (long) index * chunk;
        }

        long end(int index) {
            return Math.min(total, start(index) + chunk);
        }

        long size(int index) {
            return end(index) - start(index);
        }

        void writeHeader(File sidecar) throws IOException {
            try (FileOutputStream out = new FileOutputStream(sidecar, false)) {
                out.write(("c1 " + base + " " + total + " " + chunk + "\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.getFD().sync();
            }
        }

        static Record read(File sidecar) {
            if (!sidecar.isFile()) return null;
            try (BufferedReader in = new BufferedReader(new FileReader(sidecar))) {
                // `String.valueOf` turns an empty file's null line into "null", which fails the
                // header check instead of throwing.
                String[] head = String.valueOf(in.readLine()).split(" ");
                if (head.length != 4 || !"c1".equals(head[0])) return null;
                Record record = new Record(Long.parseLong(head[1]), Long.parseLong(head[2]),
                        Long.parseLong(head[3]));
                // an inconsistent header makes the whole journal unusable
                if (record.base < 0 || record.chunk <= 0 || record.total <= record.base) {
                    return null;
                }
                int count = record.count();
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        int index = Integer.parseInt(line.trim());
                        // Out-of-range indexes are ignored and duplicates are harmless in the
                        // BitSet.
                        if (index >= 0 && index < count) record.done.set(index);
                    } catch (NumberFormatException skip) {
                        // torn final line from a crash mid-append
                    }
                }
                return record;
            } catch (IOException | NumberFormatException unreadable) {
                return null;
            }
        }
    }

    /** The server ignored the range or reported a different total length. */
    static final class NotRangeable extends IOException {
        NotRangeable(String why) {
            super(why);
        }
    }

    /**
     * Adds one worker each time `level` chunks have finished, as long as the
     * completed-bytes rate over that window beat the previous window by at least 10%.
     * Otherwise it freezes and never raises the level again. A failure sheds one level
     * and freezes as well.
     */
    static final class Throttle {
        final int max;
        private long mWindowMs;
        private long mWindowBytes;
        private int mChunks;
        private double mLastRate = -1;
        private boolean mFrozen;
        int level;

        Throttle(int start, int max, long atMs, long atBytes) {
            this.max = Math.max(1, max);
            level = Math.max(1, Math.min(start, this.max));
            mWindowMs = atMs;
            mWindowBytes = atBytes;
        }

        void onChunk(long nowMs, long bytes) {
            // Counts chunks only while it can still grow; a window closes after `level` chunks.
            // The rate is bytes per millisecond since the window began.
            if (mFrozen || level >= max || ++mChunks < level) return;
            double rate = (double) (bytes - mWindowBytes) / Math.max(1L, nowMs - mWindowMs);
            // Example: if the first window measured 1000 bytes/ms, the next must reach 1100 or the
            // level stays fixed; the first window always raises the level because `mLastRate`
            // starts at -1.
            if (mLastRate >= 0 && rate < mLastRate * 1.1) {
                mFrozen = true;
                return;
            }
            mLastRate = rate;
            level++;
            // each boundary measures only growth since the last, not a cumulative average
            mWindowMs = nowMs;
            mWindowBytes = bytes;
            mChunks = 0;
        }

        /** @return true if one connection was shed */
        boolean onFailure() {
            mFrozen = true;
            // At level 1 nothing is shed, so the caller falls back to counting the failure and
            // backing off.
            if (level <= 1) return false;
            level--;
            return true;
        }
    }
}
