/*
 * Settings › Customize's look, navigation and home rows, through the settings screen as the app opens it, each change
 * reaching the home screen that reads it (a home started anew, as after the restart the rows offer): pill chips make
 * home's All/Videos/Shorts filter separate chips rather than one glass track; tab labels and the brand name switched
 * off leave the bottom bar's icons bare and the top bar without the name; the list layout shows home's videos as
 * rows, the picture beside the title. Home's feed comes from the stand-in (stubs/).
 */
package com.valvitra.mobile.ui.settings;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvitra.mobile.Screen;
import com.valvitra.mobile.joytube.JoytubeXmas;
import com.valvitra.mobile.ui.browse.MobileBrowseActivity;
import com.valvitra.mobile.ui.common.GlassChipTrack;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class CustomizePageTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    @Before
    public void tourSeen() {
        mApp.getSharedPreferences("joytube", 0).edit().putBoolean("onboarding_seen_v1", true).commit();
        JoytubeXmas.setOn(mApp, false);
    }

    /** Taps the rows on Customize that show these texts, scrolling the page to each. */
    private void customize(String... texts) {
        Activity page = Robolectric.buildActivity(MobileSettingsActivity.class,
                MobileSettingsActivity.intent(mApp, "customize")).setup().visible().get();
        RecyclerView rows = (RecyclerView) ((ViewGroup) page.findViewById(R.id.core_settings_page)).getChildAt(0);
        for (String text : texts) {
            for (int i = 0; Screen.find(rows, text) == null && i < rows.getAdapter().getItemCount(); i++) {
                rows.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View view = Screen.find(rows, text);
            assertNotNull(text, view);
            while (!view.isClickable()) view = (View) view.getParent();
            view.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Home started anew, its feed shown. */
    private static MobileBrowseActivity home(String shown) {
        MobileBrowseActivity home = Robolectric.buildActivity(MobileBrowseActivity.class).setup().visible().get();
        Screen.runUntil(() -> Screen.find(home.getWindow().getDecorView(), shown) != null);
        return home;
    }

    @Test
    public void pillChipsMakeHomesFilterSeparateChips() {
        customize("Pills");
        View videos = Screen.find(home("Videos").getWindow().getDecorView(), "Videos");
        for (View at = videos; at.getParent() instanceof View; at = (View) at.getParent()) {
            assertFalse(at instanceof GlassChipTrack);
        }
    }

    @Test
    public void labelsAndBrandNameOffLeaveHomesBarsBare() {
        customize("Tab labels", "Brand name");
        MobileBrowseActivity home = home("Videos");
        assertEquals(BottomNavigationView.LABEL_VISIBILITY_UNLABELED,
                ((BottomNavigationView) home.findViewById(R.id.mobile_nav)).getLabelVisibilityMode());
        assertEquals(View.GONE, home.findViewById(R.id.mobile_title_bar).getVisibility());
    }

    @Test
    public void theListLayoutShowsHomesVideosBesideTheirPictures() {
        customize("List");
        String title = "Sourdough from scratch in 24 hours";
        MobileBrowseActivity home = home(title);
        int[] at = new int[2];
        Screen.find(home.getWindow().getDecorView(), title).getLocationInWindow(at);
        assertTrue(at[0] > home.getWindow().getDecorView().getWidth() / 3);
    }
}
