/*
 * Web sign-in against the stand-in's plain sign-in (stubs/): the sign-in page's redirects leave the session cookies
 * in the WebView's cookie jar, the screen reads the account from YouTube, stores it and returns RESULT_OK, and the
 * web session signs requests as that account; signing out from the account picker forgets the account.
 */
package com.valvitra.mobile.ui.signin;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dortevo.youtubeapi.StandIn;
import com.dortevo.youtubeapi.web.WebSession;
import com.valvitra.mobile.WebPages;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.valvitra.mobile.Screen.find;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MobileWebSignInActivityTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    @After
    public void forget() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void signingInStoresTheAccountAndSignsTheSessionUntilSignOut() throws Exception {
        String name = StandIn.data("account").getJSONObject("me").getString("name");
        MobileWebSignInActivity screen = Robolectric.buildActivity(MobileWebSignInActivity.class).setup().get();
        assertFalse(WebSession.isSignedIn());
        WebPages.load((WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
        runUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(WebSignInState.isSignedIn(screen));
        assertEquals(name, WebSignInState.accountName(screen));
        assertTrue(WebSession.isSignedIn());
        assertEquals(name, WebSession.accountName());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] picked = {false};
        WebSignInSheet.pickAccount(host, () -> picked[0] = true, () -> {}, 0);
        shadowOf(Looper.getMainLooper()).idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sign out").performClick();
        assertTrue(picked[0]);
        // The cookies are expired too, which Robolectric's cookie jar ignores (it keeps a cookie set as expired).
        assertFalse(WebSignInState.isSignedIn(host));
    }
}
