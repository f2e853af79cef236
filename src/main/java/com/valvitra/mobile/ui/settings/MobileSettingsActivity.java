/*
 * The settings screen, opened at a page: null for the first page, or a page key ("customize",
 * "about", "discord", ... see SettingsPages). It shows the page's title over a SettingsPageFragment
 * and gives that page its rows, built by SettingsPages each time they are asked for. The page key
 * travels in the intent, so a recreated screen (a new accent) opens the same page again. No state
 * beyond its views.
 */
package com.valvitra.mobile.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.MobileActivity;

import java.util.List;

public class MobileSettingsActivity extends MobileActivity implements SettingsPageFragment.Pages {
    private static final String EXTRA_PAGE = "page";

    /** Opens settings at the page; from a context that is no activity it starts a new task. */
    public static Intent intent(Context context, @Nullable String page) {
        Intent intent = new Intent(context, MobileSettingsActivity.class).putExtra(EXTRA_PAGE, page);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_settings);
        findViewById(R.id.core_settings_back).setOnClickListener(v -> finish());
        String title = SettingsPages.page(this, getIntent().getStringExtra(EXTRA_PAGE)).title;
        ((TextView) findViewById(R.id.core_settings_title)).setText(title);
        setTitle(title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.core_settings_page, SettingsPageFragment.of(getIntent().getStringExtra(EXTRA_PAGE)))
                    .commit();
        }
    }

    @Override
    public List<SettingsRow> rows(@Nullable String page) {
        return SettingsPages.page(this, page).rows;
    }
}
