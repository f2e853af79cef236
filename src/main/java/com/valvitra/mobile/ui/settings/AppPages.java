/*
 * What the app's settings pages share: a confirm dialog before a row's action runs, the title of a
 * home section by its id, and the channel picker that lists the account's subscriptions. Dialogs
 * are handed to the page (showDialog), so they close with it. No state of its own.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;

import androidx.annotation.StringRes;

import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvitra.mobile.ui.common.MobileSnackbar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class AppPages {
    private AppPages() {
    }

    /** Asks before onConfirm runs: the title and body, the confirm button, and cancel. */
    static void confirm(SettingsPageFragment page, @StringRes int title, @StringRes int body,
                        @StringRes int confirm, Runnable onConfirm) {
        page.showDialog(new MaterialAlertDialogBuilder(page.requireActivity())
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(confirm, (dialog, which) -> onConfirm.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }

    /** The title of a home section (SidebarService's ids, which are also their title keys). */
    @StringRes
    static int sectionTitle(int section) {
        switch (section) {
            case 0: return R.string.header_home;
            case 3: return R.string.header_history;
            case 4: return R.string.header_subscriptions;
            case 14: return R.string.header_trending;
            case 15: return R.string.header_shorts;
            case 200: return R.string.header_downloads;
            default: return R.string.mobile_settings_section;
        }
    }

    /**
     * Lists the subscribed channels with the chosen ones ticked; OK hands the ticked ones (id to
     * name) to onPicked and rebuilds the page. No channels, or none loaded, says so instead.
     */
    static void pickChannels(SettingsPageFragment page, Set<String> chosen, Consumer<Map<String, String>> onPicked) {
        Context ctx = page.requireContext();
        YouTubeServiceManager.instance().getContentService().getSubscribedChannelsByNameObserve()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(group -> {
                    if (!page.isAdded()) {
                        return;
                    }
                    List<String> ids = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    List<MediaItem> items = group != null ? group.getMediaItems() : null;
                    for (int i = 0; items != null && i < items.size(); i++) {
                        MediaItem item = items.get(i);
                        if (item.getChannelId() != null && item.getTitle() != null && !ids.contains(item.getChannelId())) {
                            ids.add(item.getChannelId());
                            names.add(item.getTitle());
                        }
                    }
                    if (ids.isEmpty()) {
                        MobileSnackbar.show(ctx, R.string.mobile_settings_notify_no_channels);
                        return;
                    }
                    boolean[] checked = new boolean[ids.size()];
                    for (int i = 0; i < ids.size(); i++) {
                        checked[i] = chosen.contains(ids.get(i));
                    }
                    page.showDialog(new MaterialAlertDialogBuilder(page.requireActivity(),
                            R.style.MobileAlertDialog_GlassCheck)
                            .setTitle(R.string.mobile_settings_auto_download_channels)
                            .setMultiChoiceItems(names.toArray(new CharSequence[0]), checked,
                                    (dialog, which, on) -> checked[which] = on)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                Map<String, String> picked = new LinkedHashMap<>();
                                for (int i = 0; i < ids.size(); i++) {
                                    if (checked[i]) {
                                        picked.put(ids.get(i), names.get(i));
                                    }
                                }
                                onPicked.accept(picked);
                                page.rebuild();
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show());
                }, e -> {
                    if (page.isAdded()) {
                        MobileSnackbar.show(ctx, R.string.mobile_settings_notify_no_channels);
                    }
                });
    }
}
