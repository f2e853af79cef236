/*
 * MeeTune's Spotify add-on against the stand-in (stubs/): the account linked from the add-ons page through the web
 * sign-in, and unlinked; its playlists imported into MeeTune's library with the songs the catalogue has; and, while
 * linked and preferred, a song's canvas found through the web player's token and the canvas query.
 */
package com.valvitra.mobile.ui.meetune;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.youtubeapi.StandIn;
import com.valvitra.mobile.WebPages;
import com.valvitra.mobile.ui.playback.AppProcess;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.valvitra.mobile.Screen.find;
import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = WebPages.Unshown.class)
public class MeeTuneSpotifyTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    /** MeeTune's settings at the add-ons page. */
    private static View addOns() {
        MeeTuneActivity meeTune = Robolectric.buildActivity(MeeTuneActivity.class).setup().get();
        View screen = meeTune.getWindow().getDecorView();
        meeTune.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_settings_button).performClick();
        tap(screen, "Add-ons");
        return screen;
    }

    /** Taps what shows text under root: its nearest clickable view, or its row of a list. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.isClickable() && !(view.getParent() instanceof ListView)) view = (View) view.getParent();
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the sign-in dialog shown, as the user does on its page. */
    private static void signInOnThePage() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebPages.load((WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shared player that a song or video left playing goes with the test. */
    @After
    public void closePlayer() {
        AppProcess.closePlayer();
    }

    @Test
    public void theAccountLinksThroughTheSignInAndUnlinks() throws Exception {
        MeeTuneSpotify.signOut();
        View screen = addOns();
        tap(screen, "Spotify");
        signInOnThePage();
        assertTrue(MeeTuneSpotify.signedIn());
        tap(screen, "Linked. Tap to unlink");
        assertNotNull(find(screen, "Not linked"));
    }

    @Test
    public void aPlaylistImportedSignedOutAfterTheSignInHoldsTheSongsFound() throws Exception {
        MeeTuneSpotify.signOut();
        View screen = addOns();
        tap(screen, "Import Spotify playlists");
        signInOnThePage();
        runUntil(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), "Beach Mornings (4 songs)") != null);
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(list, "Beach Mornings (4 songs)");
        tap(list, "Import");
        runUntil(() -> "Beach Mornings: 3 of 4 songs found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Beach Mornings: 3 of 4 songs found", ShadowToast.getTextOfLatestToast());
        MusicApi.Item playlist = MeeTuneLibrary.shelf(RuntimeEnvironment.getApplication()).items.get(1);
        assertEquals("Beach Mornings", playlist.title);
        assertEquals("Surf Report", MeeTuneLibrary.songs(RuntimeEnvironment.getApplication(), playlist.browseId)
                .get(0).items.get(0).title);
    }

    @Test
    public void aLinkedAccountsCanvasComesFirstWhenPreferred() {
        CookieManager.getInstance().setCookie("https://open.spotify.com/", "sp_dc=standin-test");
        MeeTuneCanvas.setSpotifyFirst(RuntimeEnvironment.getApplication(), true);
        Video song = Video.from("muJuneTabl1");
        song.title = "Kitchen Table";
        song.author = "June Flint";
        MeeTuneCanvas.Clip[] found = new MeeTuneCanvas.Clip[1];
        MeeTuneCanvas.find(RuntimeEnvironment.getApplication(), song, clip -> found[0] = clip);
        runUntil(() -> found[0] != null);
        assertTrue(found[0].uri, found[0].uri.matches("https://canvaz\\.scdn\\.co/upload/artist/\\w+/video/\\w+\\.cnvs\\.mp4"));
    }
}
