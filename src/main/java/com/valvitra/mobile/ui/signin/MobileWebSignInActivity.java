/*
 * Google's web sign-in in a WebView. The page signs in on accounts.google.com and goes on to
 * youtube.com, which leaves the session cookies in the WebView's cookie jar (CookieManager), the
 * store WebSession signs its requests with. Once a youtube.com page has loaded with those cookies,
 * the account's name and photo are read from YouTube on a background thread, stored through
 * WebSignInState in the requested account slot, and the screen finishes with RESULT_OK. The only
 * state is the slot and whether a look-up is running.
 */
package com.valvitra.mobile.ui.signin;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.web.WebSession;
import com.dortevo.youtubeapi.web.WebViewCookieStore;
import com.valvitra.mobile.ui.common.MobileActivity;
import com.valvitra.mobile.ui.common.MobileSnackbar;

public class MobileWebSignInActivity extends MobileActivity {
    /** The account slot (X-Goog-AuthUser) to sign in; 0, the first account, by default. */
    static final String EXTRA_SLOT = "web_signin_slot";
    /** Where the sign-in goes once done: youtube.com's sign-in handler, which sets the session cookies. */
    private static final String DONE_URL = "https://www.youtube.com/signin?action_handle_signin=true&next=%2F";

    private int mSlot;
    private boolean mReading;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.mobile_web_signin_title);
        mSlot = getIntent().getIntExtra(EXTRA_SLOT, 0);
        registerBackHandler(this::finish);
        // The cookies the page sets are the ones WebSession signs with.
        if (WebSession.getCookieStore() == null) {
            WebSession.setCookieStore(new WebViewCookieStore());
        }
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                if (host != null && host.endsWith("youtube.com")) {
                    signedIn();
                }
            }
        });
        setContentView(web);
        // A first account signs in; a further one is added to the browser's accounts.
        web.loadUrl("https://accounts.google.com/" + (mSlot > 0 ? "AddSession" : "ServiceLogin")
                + "?service=youtube&passive=true&authuser=" + mSlot + "&continue=" + Uri.encode(DONE_URL));
    }

    /** Reads the account the cookies sign in as and stores it; without usable cookies the page stays. */
    private void signedIn() {
        if (mReading || !WebSession.isSignedIn()) {
            return;
        }
        mReading = true;
        int slot = mSlot;
        new Thread(() -> {
            WebSession.WebAccount account = WebSession.account(slot);
            runOnUiThread(() -> {
                mReading = false;
                if (isDestroyed()) {
                    return;
                }
                if (account == null) {
                    MobileSnackbar.show(this, R.string.mobile_web_signin_failed);
                    return;
                }
                WebSignInState.signedIn(this, slot, account.name, account.photo);
                setResult(RESULT_OK);
                finish();
            });
        }, "web-signin").start();
    }
}
