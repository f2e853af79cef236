/*
 * Fetches one stream URL into a part file through ParallelFetch: the whole stream (its length read
 * from a one-byte ranged request), or a clip of a DASH track, whose init bytes and a new sidx for
 * the kept fragments (ClipRanges) lead the part file and whose fragments are fetched after them.
 * Either way an interrupted fetch goes on from ParallelFetch's journal beside the part file. Keeps
 * only its HTTP client and User-Agent; progress goes to the caller's Progress, which may stop it.
 */
package com.valvitra.mobile.downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class StreamFetcher {
    /** The most range requests one download keeps open at once; ParallelFetch starts with fewer. */
    private static final int MAX_WORKERS = 6;

    /** Told the bytes on disk and the file's full length; false stops the fetch. */
    interface Progress {
        boolean onBytes(long done, long total);
    }

    /** The fetch was stopped by its Progress (or its thread interrupted); the part file stays. */
    static final class CancelledException extends IOException {
        CancelledException() {
            super("cancelled");
        }
    }

    /** The stream host refused the URL (403, 404 or 410): it expired or isn't this client's. */
    static final class UrlRefusedException extends IOException {
        UrlRefusedException(int code) {
            super("stream HTTP " + code);
        }
    }

    private final OkHttpClient mClient;
    private final String mUserAgent;

    StreamFetcher(OkHttpClient client, String userAgent) {
        mClient = client;
        mUserAgent = userAgent;
    }

    /** The total of a "bytes a-b/total" Content-Range; -1 when there is none or it is "*". */
    static long totalFromContentRange(String contentRange) {
        int slash = contentRange != null ? contentRange.lastIndexOf('/') : -1;
        try {
            return slash >= 0 ? Long.parseLong(contentRange.substring(slash + 1).trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Fetches the whole stream into part; returns its length. */
    long fetch(String url, File part, Progress progress) throws IOException {
        long[] total = {-1};
        head(url, 0, 0, total);
        if (total[0] <= 0) {
            throw new ParallelFetch.NotRangeable("no length");
        }
        part.getParentFile().mkdirs();
        return new ParallelFetch(mClient, mUserAgent, url, part, total[0], 0, MAX_WORKERS, progress).run();
    }

    /**
     * Fetches into part only the fragments of a DASH track that overlap startMs to endMs, after
     * the track's init bytes and a sidx of those fragments; returns the clip's snapped times.
     */
    ClipRanges.Plan fetchClip(String url, String initRange, String indexRange, long startMs, long endMs,
                              File part, Progress progress) throws IOException {
        long[] init = ClipRanges.range(initRange);
        long[] index = ClipRanges.range(indexRange);
        if (init == null || index == null) {
            throw new IOException("not a DASH track");
        }
        ClipRanges.Plan plan = ClipRanges.plan(head(url, 0, index[1], null), (int) init[1], (int) index[0],
                startMs, endMs);
        if (plan == null) {
            throw new IOException("no fragments between " + startMs + " and " + endMs + " ms");
        }
        long prefix = plan.header.length + plan.sidx.length;
        long total = plan.fileLength() + plan.sidx.length;
        part.getParentFile().mkdirs();
        ParallelFetch.dropIfStale(part, total);
        if (!ParallelFetch.sidecar(part).isFile()) {
            // ParallelFetch keeps a part file's bytes as the prefix of the download.
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(plan.header);
                out.write(plan.sidx);
            }
        }
        new ParallelFetch(mClient, mUserAgent, url, part, total, plan.from - prefix, MAX_WORKERS, progress).run();
        return plan;
    }

    /** Bytes from to to of the stream; total[0], when asked, gets the Content-Range's total. */
    private byte[] head(String url, long from, long to, long[] total) throws IOException {
        try (Response response = mClient.newCall(new Request.Builder().url(url)
                .header("User-Agent", mUserAgent)
                .header("Range", "bytes=" + from + "-" + to).build()).execute()) {
            int code = response.code();
            if (code == 403 || code == 404 || code == 410) {
                throw new UrlRefusedException(code);
            }
            ResponseBody body = response.body();
            if (code != 206 || body == null) {
                throw new ParallelFetch.NotRangeable("range answered with HTTP " + code);
            }
            if (total != null) {
                total[0] = totalFromContentRange(response.header("Content-Range"));
            }
            return body.bytes();
        }
    }
}
