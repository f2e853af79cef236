/*
 * Builds and shows the support bottom sheet. show inflates the layout and hides the India tile
 * when coffee_show_upi is false. It then wires three clicks: the tile reveals its UPI panel, the
 * elsewhere row opens the support link and dismisses the sheet, and the copy row calls copy. The
 * themed sheet context t is used for resources and the clipboard, while the caller's context opens
 * the link. Layout, listeners and sheet behavior are all configured before show is called.
 */
package com.valvitra.mobile.ui.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.common.utils.Utils;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.FocusRing;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSheets;

/**
 * "Buy me a coffee" support sheet. Offers an external support link, and — where the
 * {@code coffee_show_upi} resource allows it — an "India" tile that expands into a UPI panel
 * with a QR code and a copyable UPI id.
 */
final class CoffeeSheet {
    private CoffeeSheet() {
    }

    static void show(Context context) {
        final BottomSheetDialog sheet = Haptics.watch(new BottomSheetDialog(context));
        final Context t = sheet.getContext();

        ViewGroup root = (ViewGroup) LayoutInflater.from(t)
                .inflate(R.layout.sheet_mobile_coffee, null);

        // The UPI option is only shown where the resource configuration enables it.
        if (!t.getResources().getBoolean(R.bool.coffee_show_upi)) {
            // When the flag is false the tile becomes GONE, but the click listener below is still
            // attached to it.
            root.findViewById(R.id.coffee_india).setVisibility(View.GONE);
        }
        View indiaTile = root.findViewById(R.id.coffee_india);
        // Each tap rebuilds the same selected state and nothing here clears it, so repeated taps
        // only repeat the same changes.
        indiaTile.setOnClickListener(v -> {
            // Selection feedback: fill the whole tile + stroke, and reveal the UPI panel.
            // Built from a plain GradientDrawable rather than a selector xml.
            TransitionManager.beginDelayedTransition(root);
            v.setSelected(true);
            // Sizes are scaled by density: at density 3 the corner radius is 66 px and the stroke
            // rounds to 6 px.
            float d = t.getResources().getDisplayMetrics().density;
            GradientDrawable tile = new GradientDrawable();
            tile.setCornerRadius(22 * d);
            tile.setColor(ContextCompat.getColor(t, R.color.meetube_glass_selected));
            tile.setStroke(Math.round(2 * d), ContextCompat.getColor(t, R.color.meetube_accent));
            v.setBackground(tile);
            // The panel appears inside the transition started above, so its appearance is animated
            // rather than instant.
            root.findViewById(R.id.coffee_india_panel).setVisibility(View.VISIBLE);
        });

        // The payment path everyone can use — opens the support page in a browser and closes
        // the sheet.
        root.findViewById(R.id.coffee_elsewhere).setOnClickListener(v -> {
            // The link is opened with the caller's context and not the themed sheet context, and
            // the sheet is dismissed right after.
            Utils.openLinkExt(context, context.getString(R.string.mobile_settings_coffee_url));
            sheet.dismiss();
        });

        root.findViewById(R.id.coffee_copy)
                .setOnClickListener(v -> copy(t, R.string.mobile_settings_coffee_copied));

        // Soft-round the QR.
        View qr = root.findViewById(R.id.coffee_qr);
        qr.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The radius is 12 dp, for example 36 px at density 3, applied to the view's
                // current width and height.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        12 * view.getResources().getDisplayMetrics().density);
            }
        });
        // Without clipping, the outline would only shape the shadow. Clipping makes the QR content
        // itself follow the rounded corners.
        qr.setClipToOutline(true);

        sheet.setContentView(root);
        // expandTo runs only once the dialog is showing, after the content and behavior set below
        // are in place.
        sheet.setOnShowListener(d -> MobileSheets.expandTo(sheet, 0.9f));
        // Skipping the collapsed state and starting expanded means a downward drag hides the sheet
        // instead of stopping part-way.
        sheet.getBehavior().setSkipCollapsed(true);
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        FocusRing.install(sheet.getWindow());
        FocusRing.focusFirstRow(sheet.getWindow());
        sheet.show();
    }

    // Copies the UPI id to the clipboard and shows a short toast.
    private static void copy(Context context, int messageRes) {
        // Receives the themed sheet context. Both the clip label and the copied UPI id are read
        // from string resources.
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(
                            context.getString(R.string.mobile_settings_coffee_upi_label),
                            context.getString(R.string.mobile_settings_coffee_upi_id)));
            Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
        }
    }
}
