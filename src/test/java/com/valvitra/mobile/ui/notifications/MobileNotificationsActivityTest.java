/*
 * The notification inbox against the stand-in (stubs/), signed in on the web sign-in screen: home's bell opens it with
 * the account's notifications under Today / This week / Older (the next page as the list scrolls), the Mentions chip
 * keeps the mentions, and a post's notification opens the channel's posts at that post.
 */
package com.valvitra.mobile.ui.notifications;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.WebPages;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.channel.MobileChannelPostsActivity;
import com.valvitra.mobile.ui.signin.MobileWebSignInActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.valvitra.mobile.Screen.find;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric on a fixed 360×800 dp xhdpi screen, so the list lays out at a known size
 * and scrolling to its last row can bring in further rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class MobileNotificationsActivityTest {
    @After
    public void signOut() {
        // Removing all cookies ends the web sign-in, so a later test in the same JVM starts signed
        // out; the null callback means nothing waits for the removal to finish.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void theBellShowsTheInboxAndAPostsNotificationOpensThePost() throws Exception {
        StandIn.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        // Both preferences are written before any screen is built, so home opens on its own
        // content with the bell present.
        app.getSharedPreferences("joytube", 0).edit().putBoolean("onboarding_seen_v1", true).commit();
        JoytubeXmas.setOn(app, false);
        MobileWebSignInActivity signIn = Robolectric.buildActivity(MobileWebSignInActivity.class).setup().get();
        // The sign-in screen's WebView is the first child of its content view; the test waits
        // until the screen finishes, which follows a completed sign-in.
        WebPages.load((WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0));
        runUntil(signIn::isFinishing);

        MobileBrowseActivity home = Robolectric.buildActivity(MobileBrowseActivity.class).setup().get();
        home.findViewById(R.id.mobile_browse_bell).performClick();
        // The bell only starts an activity; Robolectric records that intent without launching it,
        // so the test builds the inbox from it.
        Intent bell = shadowOf(home).getNextStartedActivity();
        MobileNotificationsActivity inbox = Robolectric.buildActivity(MobileNotificationsActivity.class, bell).setup().get();
        View list = inbox.findViewById(R.id.mobile_notif_list);
        String post = "Kitchen Lab posted: Sourdough video is up! Tell us how your starter is doing.";
        // Rows arrive asynchronously, so the section headers are checked only once the first page
        // has shown the post.
        runUntil(() -> find(list, post) != null);
        assertNotNull(find(list, "Today"));
        assertNotNull(find(list, "This week"));
        assertNotNull(find(list, "Orbit Notes is live: LIVE: cargo launch to the space station"));
        // Scrolled to its end, the list loads the next page, down to the older notifications.
        RecyclerView rows = (RecyclerView) list;
        // Each pass scrolls to the current last row so the list asks for the next page; the loop
        // repeats because the "Older" header can appear only after some page holds older
        // notifications.
        runUntil(() -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return find(list, "Older") != null;
        });
        assertNotNull(find(list, "Older"));

        ((View) find(inbox.getWindow().getDecorView(), "Mentions")).performClick();
        // Idling the main looper lets the chip's filter reach the list before the post's absence
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(list, post));
        TextView mention = find(list, "Bruno Okafor mentioned you: \u201cWhat should we cook next week?\u201d");
        assertNotNull(mention);
        ((View) find(inbox.getWindow().getDecorView(), "All")).performClick();
        // Switching back to All puts the post's row in the list again, so it can be tapped.
        shadowOf(Looper.getMainLooper()).idle();

        ((View) find(list, post).getParent().getParent()).performClick();
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MobileChannelPostsActivity.class.getName(), opened.getComponent().getClassName());
        MobileChannelPostsActivity posts = Robolectric.buildActivity(MobileChannelPostsActivity.class, opened).setup().get();
        // The posts' title falls back to the first post's author once they are there.
        runUntil(() -> find(posts.findViewById(R.id.mobile_posts_title), "Kitchen Lab · Posts") != null);
        assertNotNull(find(posts.findViewById(R.id.mobile_posts_title), "Kitchen Lab · Posts"));
    }
}
