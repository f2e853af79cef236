/*
 * The search filter dialog job: it opens on the filters in force (each group row shows its current choice), a tapped
 * feature chip toggles, and Apply hands back every pick OR-ed into one filter value.
 */
package com.valvitra.mobile.ui.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dortevo.smartyoutubetv2.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.valvitra.mobile.Screen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchFiltersDialogTest {
    private static final int THIS_WEEK = 0x00000004, LIVE = 0x00001000, K4 = 0x00002000;

    @Test
    public void opensOnCurrentFiltersAndApplyHandsBackEveryPick() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
        screen.get().setTheme(R.style.Theme_App);
        Activity activity = screen.setup().get();
        int[] applied = {-1};

        SearchFiltersDialog.show(activity, THIS_WEEK | LIVE, value -> applied[0] = value);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View sheet = dialog.getWindow().getDecorView();
        assertNotNull(find(sheet, "This week"));
        assertEquals(null, find(sheet, "Anytime"));

        // Live was on and is tapped off; 4K is tapped on.
        find(sheet, "Live").performClick();
        find(sheet, "4K").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(THIS_WEEK | K4, applied[0]);
    }
}
