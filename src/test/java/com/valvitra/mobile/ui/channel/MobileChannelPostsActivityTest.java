/*
 * A channel's posts against the stand-in (stubs/), opened from the channel page's Posts tab: signed out, a like asks
 * for the web sign-in; once signed in there, the like and its undo go through to YouTube; signed out again from the
 * inbox's account picker, a like asks for the sign-in again.
 */
package com.valvitra.mobile.ui.channel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.mediaserviceinterfaces.data.CommunityPost;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.valvitra.mobile.WebPages;
import com.valvitra.mobile.ui.notifications.MobileNotificationsActivity;
import com.valvitra.mobile.ui.signin.MobileWebSignInActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.valvitra.mobile.Screen.find;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Same fixed phone screen as the channel page test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class MobileChannelPostsActivityTest {
    private static final String KITCHEN = "UC_kitchenlab_standin_01";

    @After
    public void forget() {
        // Removes every cookie the CookieManager holds after each test, so no cookie set during
        // this test reaches the next one.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** The stand-in's answer: whether the channel's newest post is liked by the account. */
    private static boolean newestLiked() {
        // Reads the like state from the service rather than from the screen. blockingFirst waits
        // for the first emission, so each call fetches afresh and can serve as the condition that
        // runUntil polls.
        CommunityPost post = YouTubeServiceManager.instance().getCommunityService()
                .getChannelPostsObserve(KITCHEN).blockingFirst().posts.get(0);
        return post.liked;
    }

    private static void like(MobileChannelPostsActivity posts) {
        RecyclerView list = posts.findViewById(R.id.mobile_posts_list);
        // findViewByPosition returns null when position 0 is not laid out, so callers first wait
        // until the list has children.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.mobile_post_likes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapInSheet(String text) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(find(sheet.getWindow().getDecorView(), text));
        // The assertion just above gives a clear failure message when the text is missing, instead
        // of a NullPointerException on this line.
        find(sheet.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLikeAsksForSignInAndGoesThroughOnceSignedIn() throws Exception {
        StandIn.ensureRunning();
        MobileChannelActivity page = Robolectric.buildActivity(MobileChannelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MobileChannelActivity.class)
                        .putExtra(MobileChannelActivity.EXTRA_CHANNEL_ID, KITCHEN)).setup().get();
        runUntil(() -> find(page.getWindow().getDecorView(), "Posts") != null);
        ((View) find(page.getWindow().getDecorView(), "Posts")).performClick();
        MobileChannelPostsActivity posts = Robolectric.buildActivity(MobileChannelPostsActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        runUntil(() -> ((RecyclerView) posts.findViewById(R.id.mobile_posts_list)).getChildCount() > 0);
        assertNotNull(find(posts.findViewById(R.id.mobile_posts_title), "Kitchen Lab · Posts"));

        like(posts);
        // While signed out, a like opens a sheet instead of sending, and its sign-in entry starts
        // the web sign-in for a result.
        tapInSheet("Sign in with Google");
        ShadowActivity.IntentForResult asked = shadowOf(posts).getNextStartedActivityForResult();
        assertEquals(MobileWebSignInActivity.class.getName(), asked.intent.getComponent().getClassName());
        MobileWebSignInActivity signIn = Robolectric.buildActivity(MobileWebSignInActivity.class, asked.intent).setup().get();
        // The content view's first child is cast to a WebView and handed to WebPages.load; the
        // sign-in activity then finishes on its own, which the next line polls for.
        WebPages.load((WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0));
        runUntil(signIn::isFinishing);
        // Robolectric does not pass the result back by itself, so receiveResult delivers RESULT_OK
        // for the same intent and the posts screen's result handling runs.
        shadowOf(posts).receiveResult(asked.intent, Activity.RESULT_OK, null);
        runUntil(() -> ((RecyclerView) posts.findViewById(R.id.mobile_posts_list)).getChildCount() > 0);

        like(posts);
        // Each like toggles the state and the request is asynchronous, so the service is polled
        // until it agrees before the assertion and the undo.
        runUntil(MobileChannelPostsActivityTest::newestLiked);
        assertEquals(true, newestLiked());
        like(posts);
        runUntil(() -> !newestLiked());
        assertEquals(false, newestLiked());

        MobileNotificationsActivity inbox = Robolectric.buildActivity(MobileNotificationsActivity.class).setup().get();
        // Signs out from a different activity. The posts screen is not rebuilt, so the next like
        // on it must notice the signed-out state and show the sheet again.
        inbox.findViewById(R.id.mobile_notif_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapInSheet("Sign out");
        like(posts);
        tapInSheet("Sign in with Google");
    }
}
