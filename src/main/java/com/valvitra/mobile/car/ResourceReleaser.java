/*
 * Releases a resource by dispatching on its runtime type to the call that frees it: close for
 * AutoCloseable, release for metadata retrievers and DRM sessions, recycle for typed arrays, and a
 * blocking shutdown for executors. Any other type is rejected with an IllegalArgumentException.
 */
package com.valvitra.mobile.car;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

// Closes or releases resources of the types handled below.
public final class ResourceReleaser {

    public static void release(Object resource) throws Exception {
        // AutoCloseable is tested first, so an object that matches it and a later type is closed.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            release((ExecutorService) resource);
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else {
            rejectUnknown(resource);
        }
    }

    // shuts the executor down and waits for it to terminate; the common pool is left alone
    public static void release(ExecutorService executor) {
        // The shared common pool is skipped, because shutting it down has no effect.
        if (executor == ForkJoinPool.commonPool()) {
            return;
        }

        boolean terminated = executor.isTerminated();

        if (!terminated) {
            executor.shutdown();
            boolean interrupted = false;

            while (!terminated) {
                try {
                    // Waits in one-day steps, and the loop ends only once the executor has
                    // terminated.
                    terminated = executor.awaitTermination(1, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    // first interrupt: stop running tasks, keep waiting
                    if (!interrupted) {
                        executor.shutdownNow();
                        interrupted = true;
                    }
                }
            }

            // restore the interrupt status
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void rejectUnknown(Object resource) {
        // Thrown without a message for any resource type not handled above.
        throw new IllegalArgumentException();
    }
}
