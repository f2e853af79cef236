/*
 * Builds the notifications settings page as a list of SettingsRow entries whose getters and
 * setters read and write NewUploadsWorker state directly, and supplies the one-line summary shown
 * for that page. Interval labels come from everyLabel, which both the page and the summary use.
 * The channel picker loads subscribed channels asynchronously and shows a multi-choice dialog
 * seeded from the stored mute map. On OK it writes the whole map back, then asks the fragment to
 * rebuild so the summaries redraw. The channel list row depends on the channel master toggle
 * through enabledWhen.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.valvitra.mobile.notify.NewUploadsWorker;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.playback.BackgroundPlay;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Background new-upload notifications: master switch, check frequency,
 *  per-channel mute and the background reliability settings. */
final class NotificationPages {
    private NotificationPages() {}

    /**
     * Rows are added in display order; each toggle and choice reads its state through a supplier,
     * so the page shows the stored values each time it is rebuilt.
     */
    static SettingsPages.Page notifications(Context ctx) {
        List<SettingsRow> rows = new ArrayList<>();
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_new_uploads),
                ctx.getString(R.string.mobile_settings_new_uploads_summary),
                () -> NewUploadsWorker.isEnabled(ctx),
                v -> NewUploadsWorker.setEnabled(ctx, v)));

        SettingsRow.Choice every = SettingsRow.choice(
                ctx.getString(R.string.mobile_settings_notify_every));
        // One option per entry in NewUploadsWorker.EVERY_MINUTES, each labelled by everyLabel, so
        // an entry of 90 would read as one hour.
        for (int minutes : NewUploadsWorker.EVERY_MINUTES) {
            every.option(everyLabel(ctx, minutes), minutes);
        }
        rows.add(every.bind(() -> NewUploadsWorker.everyMinutes(ctx),
                (SettingsRow.Pick<Integer>) v -> NewUploadsWorker.setEveryMinutes(ctx, v)));

        // Per-channel mute of new upload notifications.
        rows.add(SettingsRow.toggle(ctx.getString(R.string.mobile_settings_notify_channels_master),
                ctx.getString(R.string.mobile_settings_notify_channels_master_summary),
                () -> NewUploadsWorker.isChannelsOn(ctx),
                v -> NewUploadsWorker.setChannelsOn(ctx, v)));
        // The summary is recomputed from the stored mute map on each render; the row is disabled
        // while the channel master toggle is off, which leaves the stored mutes untouched.
        rows.add(SettingsRow.action(0,
                ctx.getString(R.string.mobile_settings_notify_channels),
                () -> channelsSummary(ctx), NotificationPages::pickChannels)
                .enabledWhen(() -> NewUploadsWorker.isChannelsOn(ctx)));

        // Background reliability.
        rows.add(SettingsRow.header(ctx.getString(R.string.mobile_settings_notify_reliable)));
        // The summary reflects BackgroundPlay.isExempt when the row is rendered; tapping asks for
        // the exemption through the hosting activity.
        rows.add(SettingsRow.action(0,
                ctx.getString(R.string.mobile_settings_notify_background), () -> BackgroundPlay.isExempt(ctx)
                ? ctx.getString(R.string.mobile_settings_notify_background_on)
                : ctx.getString(R.string.mobile_settings_notify_background_off),
                f -> BackgroundPlay.request(f.requireActivity())));
        rows.add(SettingsRow.action(ctx.getString(R.string.mobile_settings_notify_system),
                ctx.getString(R.string.mobile_settings_notify_system_summary), f -> {
                    // API 26 and later can open the app's own notification screen through the
                    // package extra; older releases fall back to the app details screen, addressed
                    // by a package: URI.
                    Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
                            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + ctx.getPackageName()));
                    // Any RuntimeException from launching, such as ActivityNotFoundException, is
                    // swallowed, so the tap does nothing instead of crashing.
                    try {
                        f.startActivity(intent);
                    } catch (RuntimeException ignored) {
                        // no settings screen on this device
                    }
                }));
        rows.add(SettingsRow.note(ctx.getString(R.string.mobile_settings_notify_note)));
        return new SettingsPages.Page(ctx.getString(R.string.mobile_settings_notifications), rows);
    }

    /**
     * Shown on the parent settings row: the off string when new-upload checks are disabled,
     * otherwise the on string formatted with the current interval label.
     */
    static CharSequence summary(Context ctx) {
        if (!NewUploadsWorker.isEnabled(ctx)) {
            return ctx.getString(R.string.mobile_settings_notify_off);
        }
        return ctx.getString(R.string.mobile_settings_notify_on,
                everyLabel(ctx, NewUploadsWorker.everyMinutes(ctx)));
    }

    /**
     * Below 60 the value is shown in minutes with plural rules; from 60 up it becomes whole hours
     * by integer division, so 120 gives 2 hours and 90 gives 1 hour, dropping the remainder.
     */
    private static String everyLabel(Context ctx, int minutes) {
        if (minutes < 60) {
            return ctx.getResources().getQuantityString(
                    R.plurals.mobile_settings_notify_minutes, minutes, minutes);
        }
        int hours = minutes / 60;
        return ctx.getResources().getQuantityString(
                R.plurals.mobile_settings_notify_hours, hours, hours);
    }

    /**
     * Counts every stored mute, including mutes for channels not in the current subscription list;
     * zero shows the all-channels string, otherwise a plural such as three muted.
     */
    private static CharSequence channelsSummary(Context ctx) {
        int muted = NewUploadsWorker.muted(ctx).size();
        if (muted == 0) {
            return ctx.getString(R.string.mobile_settings_notify_channels_all);
        }
        return ctx.getResources().getQuantityString(
                R.plurals.mobile_settings_notify_channels_muted, muted, muted);
    }

    /**
     * Loads subscriptions and handles the result on the main thread. The fragment may be detached
     * by the time the result arrives, so both the success and error paths check isAdded before
     * touching the UI; an empty list and a failed load show the same no-channels snackbar.
     */
    private static void pickChannels(SettingsPageFragment fragment) {
        Context ctx = fragment.requireContext();
        YouTubeServiceManager.instance().getContentService().getSubscribedChannelsByNameObserve()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(group -> {
                    if (!fragment.isAdded()) {
                        return;
                    }
                    Map<String, String> channels = channels(group);
                    if (channels.isEmpty()) {
                        MobileSnackbar.show(ctx, R.string.mobile_settings_notify_no_channels);
                        return;
                    }
                    Map<String, String> muted = NewUploadsWorker.muted(ctx);
                    List<String> ids = new ArrayList<>(channels.keySet());
                    ids.add(0, null); // index 0 = the "select all" pseudo row
                    List<CharSequence> names = new ArrayList<>(channels.values());
                    names.add(0, ctx.getString(R.string.mobile_settings_notify_select_all));
                    CharSequence[] items = names.toArray(new CharSequence[0]);
                    // Index i of checked, ids and items refers to the same channel. A channel is
                    // ticked unless it is muted, and select-all is ticked only if every channel
                    // is; three channels with the second muted give {false, true, false, true}.
                    boolean[] checked = new boolean[ids.size()];
                    boolean all = true;
                    for (int i = 1; i < ids.size(); i++) {
                        all &= (checked[i] = !muted.containsKey(ids.get(i)));
                    }
                    checked[0] = all;
                    fragment.showDialog(new MaterialAlertDialogBuilder(fragment.requireActivity(),
                            R.style.MobileAlertDialog_GlassCheck)
                            .setTitle(R.string.mobile_settings_notify_channels)
                            .setMultiChoiceItems(items, checked, (dialog, which, enabled) -> {
                                // setItemChecked keeps the visible ticks in step with the array
                                // for the rows other than the one tapped.
                                ListView lv = ((AlertDialog) dialog).getListView();
                                if (which == 0) {
                                    // "Select all" drives every channel; one off
                                    // leaves the master checkbox unticked
                                    for (int i = 1; i < checked.length; i++) {
                                        checked[i] = enabled;
                                        lv.setItemChecked(i, enabled);
                                    }
                                }
                                // Recomputing select-all after every tap keeps it consistent:
                                // unticking one channel clears it, and ticking the last unticked
                                // channel sets it again.
                                checked[which] = enabled;
                                boolean allNow = true;
                                for (int i = 1; i < checked.length; i++) {
                                    allNow &= checked[i];
                                }
                                checked[0] = allNow;
                                lv.setItemChecked(0, allNow);
                            })
                            .setPositiveButton(android.R.string.ok, (d, w) -> {
                                // apply checked/unchecked over the channels that
                                // were on screen when opened (new ones stay allowed)
                                for (int i = 1; i < ids.size(); i++) {
                                    // A ticked channel loses its mute, and an unticked one is
                                    // stored under its id with its displayed name; mutes for
                                    // channels not listed in this dialog keep their current state.
                                    if (checked[i]) {
                                        muted.remove(ids.get(i));
                                    } else {
                                        muted.put(ids.get(i), items[i].toString());
                                    }
                                }
                                // The whole map is written back, then the page rebuilds so the
                                // channels summary shows the new count.
                                NewUploadsWorker.setMuted(ctx, muted);
                                fragment.rebuild();
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show());
                }, e -> {
                    if (fragment.isAdded()) {
                        MobileSnackbar.show(ctx, R.string.mobile_settings_notify_no_channels);
                    }
                });
    }

    /**
     * LinkedHashMap keeps the subscription order, and entries missing an id or a title are
     * skipped; a null group or item list yields an empty map. A repeated channel id keeps its
     * first position but takes the later title.
     */
    private static Map<String, String> channels(MediaGroup group) {
        Map<String, String> channels = new LinkedHashMap<>();
        List<MediaItem> items = group != null ? group.getMediaItems() : null;
        for (int i = 0; items != null && i < items.size(); i++) {
            MediaItem item = items.get(i);
            if (item.getChannelId() != null && item.getTitle() != null) {
                channels.put(item.getChannelId(), item.getTitle());
            }
        }
        return channels;
    }
}
