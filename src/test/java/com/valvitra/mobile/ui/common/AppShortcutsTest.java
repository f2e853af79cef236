/*
 * The launcher shortcuts job: on start the app publishes its four dynamic shortcuts (Shorts, Search, Subscriptions,
 * MeeTune), each opening the splash screen with its target; a tapped shortcut's intent parks that target for the home
 * screen, which takes it once.
 */
package com.valvitra.mobile.ui.common;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppShortcutsTest {
    @Test
    public void startPublishesShortcutsAndATapHandsItsTargetToHomeOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        // The application published them on a background thread as it started.
        List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
        for (int i = 0; i < 100 && shortcuts.size() < 4; i++) {
            Thread.sleep(50);
            shortcuts = manager.getDynamicShortcuts();
        }
        assertEquals(4, shortcuts.size());
        ShortcutInfo search = null;
        for (ShortcutInfo shortcut : shortcuts) {
            if (AppShortcuts.SEARCH.equals(shortcut.getId())) search = shortcut;
        }
        assertEquals("Search", search.getShortLabel().toString());
        assertEquals(1, search.getRank());
        Intent tap = search.getIntent();
        assertEquals("com.dortevo.smartyoutubetv2.tv.ui.main.SplashActivity", tap.getComponent().getClassName());

        AppShortcuts.fromIntent(tap);
        assertEquals(AppShortcuts.SEARCH, AppShortcuts.take());
        assertNull(AppShortcuts.take());
        // An ordinary launch parks nothing.
        AppShortcuts.fromIntent(new Intent(Intent.ACTION_MAIN));
        assertNull(AppShortcuts.take());
    }
}
