/*
 * What a phone keeps for the app's one process and Robolectric keeps from test to test in one JVM, ended where the tests
 * end or begin: the shared player a test left playing (made on that test's application, whose receivers go with it),
 * and the choreographers of other threads, which take the main thread's frames once a test puts frames on the
 * looper's clock.
 */
package com.valvitra.mobile.ui.playback;

import android.os.Looper;
import android.view.Choreographer;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public final class AppProcess {
    private AppProcess() {}

    /** Closes the shared player that the test left, while the test's application still has its receivers. */
    public static void closePlayer() {
        MiniPlayerBridge.close();
    }

    /**
     * Frames come with the looper's clock from now on, as on a phone. Robolectric hands each such vsync to the first
     * choreographer that sees the clock pass it: one that an earlier test left on another thread (media3's
     * frame-release thread, made once for the process when a video renders) would take the main thread's frames, so
     * those are let go first.
     */
    public static void pauseFrames() throws Exception {
        Field active = ShadowPausedChoreographer.class.getDeclaredField("activeChoreographers");
        Field looper = Choreographer.class.getDeclaredField("mLooper");
        Method dispose = Choreographer.class.getDeclaredMethod("dispose");
        active.setAccessible(true);
        looper.setAccessible(true);
        dispose.setAccessible(true);
        for (Object choreographer : new ArrayList<>((Set<?>) active.get(null))) {
            if (looper.get(choreographer) != Looper.getMainLooper()) dispose.invoke(choreographer);
        }
        ShadowChoreographer.setPaused(true);
    }
}
