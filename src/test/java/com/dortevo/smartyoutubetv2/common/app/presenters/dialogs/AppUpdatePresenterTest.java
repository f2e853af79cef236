/*
 * The update check of the home screen's menu, run through AppUpdatePresenter and AppUpdateChecker
 * against a small update feed served on the loopback (the app's feed URLs swapped for it): an
 * unforced start opens the update screen only when the feed offers a newer version and not at all
 * while the "check for updates" switch is off, and a forced one opens it even when the feed can't
 * be reached.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.dortevo.appupdatechecker2.AppUpdateChecker;
import com.dortevo.smartyoutubetv2.tv.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePresenterTest {
    private static final String UPDATE_SCREEN = "com.valvitra.mobile.ui.update.MobileUpdateActivity";
    /** The version code the feed offers; the app under test is version 1. */
    private final AtomicInteger mOffered = new AtomicInteger(1);
    private final AtomicInteger mRequests = new AtomicInteger();
    private HttpServer mServer;

    @Before
    public void serveFeed() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/update.json", exchange -> {
            int code = mOffered.get();
            byte[] body = ("{\"package\":{\"versionCode\":" + code + ",\"versionName\":\"" + code + ".0\",\"url\":"
                    + "\"http://127.0.0.1/app.apk\"},\"changelog\":[{\"versionCode\":" + code + ",\"versionName\":\""
                    + code + ".0\",\"changes\":[\"Faster\"]}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            mRequests.incrementAndGet();
        });
        mServer.start();
    }

    @After
    public void stopFeed() {
        mServer.stop(0);
    }

    private String feedUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/update.json";
    }

    /**
     * The application with R.array.update_urls answered by the given URLs.
     */
    private static Context withUpdateUrls(String... urls) {
        Application app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == R.array.update_urls ? urls.clone() : super.getStringArray(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /**
     * The next screen started within the time, running the main looper meanwhile; null for none.
     */
    private static Intent startedScreen(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null || System.currentTimeMillis() > end) {
                return started;
            }
            Thread.sleep(20);
        }
    }

    private void awaitRequests(int count) throws InterruptedException {
        for (int i = 0; i < 500 && mRequests.get() < count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, mRequests.get());
    }

    @Test
    public void unforcedStartOpensTheScreenOnlyForANewerVersion() throws Exception {
        Context context = withUpdateUrls(feedUrl());
        new AppUpdateChecker(context, null).setUpdateCheckEnabled(true);

        AppUpdatePresenter.instance(context).start(false);
        awaitRequests(1);
        assertNull("the installed version is the newest", startedScreen(1000));

        mOffered.set(1000);
        AppUpdatePresenter.instance(context).start(false);
        Intent screen = startedScreen(10_000);
        assertNotNull("a newer version opens the update screen", screen);
        assertEquals(UPDATE_SCREEN, screen.getComponent().getClassName());
        assertEquals(2, mRequests.get());
    }

    @Test
    public void forcedStartOpensTheScreenWithTheSwitchOffAndTheFeedDown() throws Exception {
        mOffered.set(1000);
        Context context = withUpdateUrls(feedUrl());
        new AppUpdateChecker(context, null).setUpdateCheckEnabled(false);
        AppUpdatePresenter.instance(context).start(false);
        assertNull("no check while the switch is off", startedScreen(500));
        assertEquals(0, mRequests.get());

        // Port 1 on the loopback answers nobody: the check fails.
        Context down = withUpdateUrls("http://127.0.0.1:1/update.json");
        AppUpdatePresenter.instance(down).start(true);
        Intent screen = startedScreen(10_000);
        assertNotNull("the user asked, so the screen opens", screen);
        assertEquals(UPDATE_SCREEN, screen.getComponent().getClassName());
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, mRequests.get());
    }
}
