/*
 * The web sign-in's small pieces of UI: the sheet that asks for a sign-in before an action that
 * needs one (show), the account picker with add-account and sign-out rows (pickAccount), the
 * account avatar (loadAvatar) and the intent that signs in one more account (addAccountIntent).
 * The accounts themselves live in WebSignInState; this class holds no state.
 */
package com.valvitra.mobile.ui.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;

public final class WebSignInSheet {
    private WebSignInSheet() {
    }

    /** Explains that the action needs a Google sign-in; the button closes the sheet and runs onSignIn. */
    public static void show(Activity activity, Runnable onSignIn) {
        BottomSheetDialog dialog = Haptics.watch(new BottomSheetDialog(activity));
        LinearLayout root = column(activity);
        root.addView(text(activity, activity.getString(R.string.mobile_web_signin_title), 18, true));
        root.addView(text(activity, activity.getString(R.string.mobile_web_signin_needed), 14, false));
        TextView button = row(activity, R.string.mobile_web_signin_google, v -> {
            dialog.dismiss();
            onSignIn.run();
        });
        button.setBackgroundResource(R.drawable.bg_glass_pill);
        root.addView(button);
        dialog.setContentView(root);
        dialog.show();
    }

    /** The account photo in a circle, or the plain avatar when there is no photo (signed out). */
    public static void loadAvatar(Activity activity, View view, String photo) {
        if (!(view instanceof ImageView) || activity.isDestroyed()) {
            return;
        }
        ImageView image = (ImageView) view;
        if (photo == null) {
            Glide.with(activity).clear(image);
            image.setImageResource(R.drawable.bg_glass_circle);
            return;
        }
        Glide.with(activity).load(photo).circleCrop().placeholder(R.drawable.bg_glass_circle).into(image);
    }

    /**
     * The signed-in accounts, the chosen one ticked: a tap chooses an account and runs onPicked;
     * "Add account" runs onAdd; "Sign out" forgets every account and its cookies, then runs
     * onPicked so the screen shows the signed-out state. noteRes explains what the choice
     * changes.
     */
    public static void pickAccount(Activity activity, Runnable onPicked, Runnable onAdd, int noteRes) {
        BottomSheetDialog dialog = Haptics.watch(new BottomSheetDialog(activity));
        LinearLayout root = column(activity);
        root.addView(text(activity, activity.getString(R.string.mobile_web_signin_accounts), 18, true));
        int selected = WebSignInState.selectedSlot(activity);
        for (WebSignInState.Account account : WebSignInState.accounts(activity)) {
            TextView row = row(activity, 0, v -> {
                dialog.dismiss();
                WebSignInState.select(activity, account.slot);
                onPicked.run();
            });
            row.setText(account.name);
            if (account.slot == selected) {
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_mobile_check, 0);
                row.setContentDescription(activity.getString(R.string.mobile_web_signin_current, account.name));
            }
            root.addView(row);
        }
        root.addView(row(activity, R.string.mobile_web_signin_add, v -> {
            dialog.dismiss();
            onAdd.run();
        }));
        root.addView(row(activity, R.string.mobile_web_signin_out, v -> {
            dialog.dismiss();
            WebSignInState.clearCookies();
            WebSignInState.clear(activity);
            onPicked.run();
        }));
        if (noteRes != 0) {
            root.addView(text(activity, activity.getString(noteRes), 13, false));
        }
        dialog.setContentView(root);
        dialog.show();
    }

    /** Signs in one more Google account, in the next free account slot. */
    public static Intent addAccountIntent(Context context) {
        int slot = 0;
        for (WebSignInState.Account account : WebSignInState.accounts(context)) {
            slot = Math.max(slot, account.slot + 1);
        }
        return new Intent(context, MobileWebSignInActivity.class).putExtra(MobileWebSignInActivity.EXTRA_SLOT, slot);
    }

    private static LinearLayout column(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 20);
        root.setPadding(pad, dp(activity, 12), pad, dp(activity, 24));
        return root;
    }

    private static TextView text(Activity activity, String value, int sp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(activity, bold
                ? R.color.mobile_color_on_surface : R.color.mobile_color_on_surface_secondary));
        if (bold) {
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        }
        view.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        return view;
    }

    /** A tappable 48dp line; textRes 0 leaves the text to the caller. */
    private static TextView row(Activity activity, int textRes, View.OnClickListener click) {
        TextView row = text(activity, textRes != 0 ? activity.getString(textRes) : "", 16, false);
        row.setTextColor(ContextCompat.getColor(activity, R.color.mobile_color_on_surface));
        row.setMinHeight(dp(activity, 48));
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        row.setOnClickListener(click);
        return row;
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
