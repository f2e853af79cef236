/*
 * The app icon switch job: a picked icon is pending at once (the app already reports it), and when the process dies
 * before the restart, the next start enables that icon's launcher entry and disables the rest; a background picked
 * later switches to the combined entry and its own launcher image; so does a switch whose restart the process didn't
 * outlive.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.dortevo.smartyoutubetv2.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppIconTest {
    private static int state(Application app, String alias) {
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app.getPackageName(), "com.valvitra.mobile.icon." + alias));
    }

    @Test
    public void pickedIconIsAppliedAtTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(AppIcon.DEFAULT, AppIcon.current(app));

        AppIcon.set(settings, AppIcon.CLASSIC);
        assertEquals(AppIcon.CLASSIC, AppIcon.current(app));
        // The process dies before the restart; the next start finishes the switch.
        AppIcon.applyPending(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(app, "Classic"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(app, "Default"));
        assertEquals(AppIcon.CLASSIC, AppIcon.current(app));
        assertEquals(R.mipmap.app_icon_classic, AppIcon.launcherIcon(app));

        AppIcon.setBackground(settings, "Red");
        AppIcon.applyPending(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(app, "ClassicRed"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(app, "Classic"));
        assertEquals(R.mipmap.app_icon_classic_red, AppIcon.launcherIcon(app));

        // Restarted into the picked icon, the process dies before the old entry is switched off: the next start does it.
        AppIcon.set(settings, AppIcon.DEFAULT);
        AppIcon.restart(settings);
        AppIcon.applyPending(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(app, "ClassicRed"));
    }
}
