/*
 * Builds and shows the glass popups behind MeeTune's song menus: the song overflow and its player
 * variant, the Slowed tuning sheet, lyrics offset, canvas options, song info and confirm prompts.
 * Every popup takes the same path: glassPopup wraps a vertical LinearLayout in a scrolling,
 * rounded, frosted frame, then row, button, slider and divider fill it, and place measures,
 * clamps, positions and animates it in. Actions close the popup before they run, and the
 * overridden dismiss plays a collapse animation first. Callers inject extra entries as Row
 * objects, whose detail text is polled every half second while the menu stays open.
 */
package com.valvitra.mobile.ui.meetune;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.car.CarMediaService;
import com.valvitra.mobile.downloads.DownloadItem;
import com.valvitra.mobile.downloads.DownloadMenu;
import com.valvitra.mobile.downloads.DownloadPicker;
import com.valvitra.mobile.ui.common.GlassSlider;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.MobileSnackbar;
import com.valvitra.mobile.ui.common.SheetGlass;
import com.valvitra.mobile.ui.playback.MeeTunePlayerSkin;
import com.valvitra.mobile.ui.playback.MiniPlayerBridge;
import com.valvitra.mobile.ui.playback.MobilePlaybackActivity;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Glass popups for MeeTune's song menus: {@link SheetGlass} frost on a rounded
 * card, shown anchored under a view or centered.
 */
public final class MeeTuneSongMenu {
    /**
     * Only static helpers live here, so nothing creates an instance.
     */
    private MeeTuneSongMenu() {
    }

    /** A labeled row; the helpers below render them uniformly. */
    public static final class Row {
        /**
         * Drawable resource drawn tinted at the start of the row.
         */
        final int icon;
        /**
         * String resource, resolved with getString when the menu is built.
         */
        final int label;
        /**
         * May be null, which means the row has no second line.
         */
        final Supplier<String> detail;
        /**
         * Runs after the popup has been dismissed.
         */
        final Runnable run;
        /**
         * Optional, and build honours it only for rows passed as extras, not for the two action
         * slots.
         */
        Runnable longPress;

        /**
         * Same as the four-argument form with no detail line.
         */
        public Row(int icon, int label, Runnable run) {
            this(icon, label, null, run);
        }

        /** detail is read when the menu is built; extra rows poll it while the menu is open. */
        public Row(int icon, int label, Supplier<String> detail, Runnable run) {
            this.icon = icon;
            this.label = label;
            this.detail = detail;
            this.run = run;
        }

        /**
         * Returns this, so it can be chained straight onto the constructor.
         */
        public Row onLongPress(Runnable longPress) {
            this.longPress = longPress;
            return this;
        }
    }

    /**
     * The player popup: song actions plus equalizer and slowed, anchored
     * under the given view.
     */
    public static void showForPlayer(Activity act, Video video, Runnable refreshLabels,
                                     View anchor, Row karaoke, Row... extras) {
        // The song is converted once, and every action in the menu uses this same item.
        MusicApi.Item item = MeeTune.item(video);
        // Offered only while a car is connected and the player is the caller.
        Row car;
        // The car row exists only if both conditions hold when the menu is built; otherwise it
        // stays null and build skips that slot.
        if (CarMediaService.carConnected() && act instanceof MobilePlaybackActivity) {
            // The player is captured now, so the car action later hands over the player that
            // existed when the menu opened.
            ExoPlayer sharedPlayer = ((MobilePlaybackActivity) act).getSharedPlayer();
            car = new Row(R.drawable.ic_mobile_car, R.string.meetune_connect_car,
                    () -> act.getString(R.string.mobile_cast_car_subtitle), () -> {
                        // The snackbar appears only when playOnCar returns true.
                        if (CarMediaService.playOnCar(video, sharedPlayer)) {
                            MobileSnackbar.show(act, R.string.mobile_cast_car_playing);
                        }
                    });
        } else {
            car = null;
        }
        // The browse callback, used by the album and artist rows, records the id for MeeTune to
        // open on return, refreshes the caller's labels and then brings MeeTune forward. The car
        // row fills the first action slot and karaoke the second; either one may be null.
        place(act, build(act, item, id -> {
            MeeTune.openOnReturn(id);
            refreshLabels.run();
            showMeeTune(act);
        }, car, karaoke, withEqualizer(act, extras, refreshLabels)), anchor, false);
    }

    /**
     * Equalizer/Slowed rows go in front of whatever the caller adds.
     */
    private static Row[] withEqualizer(Activity act, Row[] extras, Runnable refreshLabels) {
        // Two fixed rows come first and the extras follow; with one extra the array has length 3
        // and the extra lands at index 2.
        Row[] rows = new Row[extras.length + 2];
        // Takes the same route as the browse links, but with a fixed id, so MeeTune opens its
        // equalizer on return.
        rows[0] = new Row(R.drawable.ic_player_equalizer, R.string.meetune_eq,
                () -> {
                    MeeTune.openOnReturn("meetune:equalizer");
                    refreshLabels.run();
                    showMeeTune(act);
                });
        // As an extras row, its on/off detail is read when the menu is built and then polled while
        // the menu is open.
        rows[1] = new Row(R.drawable.ic_mobile_tune, R.string.meetune_slowed,
                () -> act.getString(MeeTuneSlowed.isActive(act)
                        ? R.string.mobile_menu_on : R.string.mobile_menu_off),
                () -> slowedSheet(act));
        // Null entries are copied as well; build skips them.
        System.arraycopy(extras, 0, rows, 2, extras.length);
        return rows;
    }

    /**
     * The Slowed popup: presets, three sliders and the keep-pitch switch.
     * Sliders are integer steps scaled into their ranges.
     */
    static void slowedSheet(Activity act) {
        // The popup is 300dp wide with 28dp corners; glassPopup sets the orientation and padding
        // of this layout.
        LinearLayout content = new LinearLayout(act);
        PopupWindow popup = glassPopup(act, content, 300, 28);

        TextView title = new TextView(act);
        title.setText(R.string.meetune_slowed);
        title.setTextSize(18);
        title.setTextColor(act.getColor(R.color.mobile_color_on_surface));
        // The 22dp side padding lines the title up with the slider labels.
        int pad = MeeTuneAdapter.dp(act, 22);
        title.setPadding(pad, MeeTuneAdapter.dp(act, 10), pad, MeeTuneAdapter.dp(act, 4));
        content.addView(title);

        // glassPopup sets no orientation on this layout, so it stays horizontal and its three
        // weighted buttons share the width equally.
        LinearLayout presets = new LinearLayout(act);
        presets.setPadding(MeeTuneAdapter.dp(act, 8), 0, MeeTuneAdapter.dp(act, 8), 0);
        content.addView(presets);

        // speed 0.5-1.5, reverb 0-1, bass 0-1, all in 0.05 (5 percent) steps.
        SeekBar speed = slider(content, R.string.meetune_slowed_speed, 20,
                v -> String.format(Locale.getDefault(), "%.2fx", 0.5f + v * 0.05f));
        // 20 steps of 5 percent; for example, progress 7 shows "35%", and apply stores 7 × 0.05 =
        // 0.35. Speed uses the same 20 steps from 0.5, so progress 10 shows "1.00x".
        SeekBar reverb = slider(content, R.string.meetune_slowed_reverb, 20,
                v -> (v * 5) + "%");
        SeekBar bass = slider(content, R.string.meetune_slowed_bass, 20,
                v -> (v * 5) + "%");

        // One-element arrays let the lambdas below read and change this state.
        boolean[] keepPitch = {MeeTuneSlowed.keepPitch(act)};
        // The row is created further down, and the render lambda reaches it through this array, so
        // render must not run before the row is stored.
        TextView[] keepPitchRow = new TextView[1];
        Runnable renderKeepPitch = () -> setRowText(keepPitchRow[0],
                act.getString(R.string.meetune_slowed_keep_pitch),
                act.getString(keepPitch[0] ? R.string.mobile_menu_on : R.string.mobile_menu_off));

        // When active, speed comes from the slider; when inactive it is 1x. The Slowed values are
        // then saved, and the live player is updated. The playback activity takes speed and pitch
        // from the stored settings; otherwise, if MeeTuneEq reports playback, the mini player gets
        // both directly. If neither applies, only the stored settings change.
        Consumer<Boolean> apply = active -> {
            MeeTune.setSpeed(act, active ? 0.5f + speed.getProgress() * 0.05f : 1f);
            MeeTuneSlowed.set(act, active,
                    reverb.getProgress() * 0.05f, bass.getProgress() * 0.05f, keepPitch[0]);
            if (act instanceof MobilePlaybackActivity) {
                MobilePlaybackActivity playback = (MobilePlaybackActivity) act;
                playback.setSpeed(MeeTune.speed(act));
                playback.setPitch(PlayerData.instance(act).getPitch());
            } else if (MeeTuneEq.isPlaying()) {
                ExoPlayer mini = MiniPlayerBridge.getPlayer();
                if (mini != null) {
                    mini.setPlaybackParameters(new PlaybackParameters(
                            MeeTune.speed(act), MeeTuneSlowed.pitch(act,
                                PlayerData.instance(act).getPitch())));
                }
            }
        };
        // Presets set real slider values, not just the switch, and turn
        // keep-pitch off.
        Consumer<float[]> preset = p -> {
            // This reverses the slider mapping; a preset speed of 0.8 gives round(0.3 / 0.05) = 6,
            // and rounding absorbs float error. These setProgress calls are not user changes, so
            // the listener only relabels, and apply runs once at the end.
            speed.setProgress(Math.round((p[0] - 0.5f) / 0.05f));
            // Multiplying by 20 is the same as dividing by the 0.05 step, so 0.35 becomes 7.
            reverb.setProgress(Math.round(p[1] * 20));
            bass.setProgress(Math.round(p[2] * 20));
            keepPitch[0] = false;
            renderKeepPitch.run();
            apply.accept(true);
        };
        button(presets, R.drawable.ic_meetune_rewind, R.string.meetune_slowed_preset,
                () -> preset.accept(MeeTuneSlowed.SLOWED));
        button(presets, R.drawable.ic_meetune_forward, R.string.meetune_slowed_nightcore,
                () -> preset.accept(MeeTuneSlowed.NIGHTCORE));
        // Off puts the speed slider back to 10 (1.00x). apply(false) forces speed to 1 anyway, and
        // it saves the current reverb and bass values with Slowed inactive.
        button(presets, R.drawable.ic_meetune_broom, R.string.mobile_menu_off, () -> {
            speed.setProgress(10);
            apply.accept(false);
        });

        // The label starts empty because renderKeepPitch fills it in just below. A tap flips
        // keep-pitch and applies with active true, so toggling it also switches Slowed on.
        keepPitchRow[0] = row(content, R.drawable.ic_player_speed,
                "", null, () -> {
                    keepPitch[0] = !keepPitch[0];
                    renderKeepPitch.run();
                    apply.accept(true);
                });
        // Safe only now, because keepPitchRow[0] was assigned just above.
        renderKeepPitch.run();

        // The slider tracks reflect reality: the last customized values when
        // Slowed is on, the plain preset when the popup opens switched off.
        boolean active = MeeTuneSlowed.isOn(act);
        // The current speed maps back to a step; 1.0 gives 10. These calls come from code, so they
        // update only the value labels and do not call apply.
        speed.setProgress(Math.round((MeeTune.speed(act) - 0.5f) / 0.05f));
        // When Slowed is off, the reverb and bass sliders show the values of the plain SLOWED
        // preset.
        reverb.setProgress(Math.round((active
                ? MeeTuneSlowed.reverb(act) : MeeTuneSlowed.SLOWED[1]) * 20));
        bass.setProgress(Math.round((active
                ? MeeTuneSlowed.bass(act) : MeeTuneSlowed.SLOWED[2]) * 20));

        // The shared listener in slider reads apply from the tag on every user change, so the tag
        // must be set before the popup is shown.
        for (SeekBar bar : new SeekBar[]{speed, reverb, bass}) {
            bar.setTag(apply);
        }
        // A null anchor with centered set to true puts the sheet in the middle of the window.
        place(act, popup, null, true);
    }

    /**
     * Builds a label row with its value text at the end, then a GlassSlider under it, and returns
     * the slider. Progress runs from 0 to max in whole steps, and shown turns each step into text.
     * The caller must store a Consumer<Boolean> as the tag.
     */
    private static SeekBar slider(LinearLayout content, int labelRes, int max,
                                  IntFunction<String> shown) {
        Context ctx = content.getContext();
        LinearLayout row = new LinearLayout(ctx);
        int pad = MeeTuneAdapter.dp(ctx, 22);
        row.setPadding(pad, MeeTuneAdapter.dp(ctx, 10), pad, 0);
        TextView label = new TextView(ctx);
        label.setText(labelRes);
        label.setTextSize(15);
        label.setTextColor(ctx.getColor(R.color.mobile_color_on_surface));
        // Weight 1 on the label pushes the value text to the end of the row.
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView value = new TextView(ctx);
        value.setTextSize(15);
        value.setTextColor(ctx.getColor(R.color.mobile_color_on_surface_secondary));
        row.addView(value);
        content.addView(row);

        GlassSlider bar = new GlassSlider(ctx);
        bar.setMax(max);
        bar.setContentDescription(ctx.getString(labelRes));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(MeeTuneAdapter.dp(ctx, 8));
        params.setMarginEnd(MeeTuneAdapter.dp(ctx, 8));
        content.addView(bar, params);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean user) {
                // The label updates on every change, whether it comes from the user or from code.
                value.setText(shown.apply(progress));
                // Only drags by the user give a haptic tick and apply the change. Programmatic
                // setProgress from presets or setup only relabels, which avoids repeated applies
                // while several sliders move.
                if (user) {
                    Haptics.tick(s);
                    ((Consumer<Boolean>) s.getTag()).accept(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        // Fills in the label for progress 0 up front, so it shows text even if the progress never
        // changes.
        value.setText(shown.apply(0));
        return bar;
    }

    /**
     * Reorder-to-front is a standard Intent flag, so any existing MeeTuneActivity is reused.
     */
    private static void showMeeTune(Activity act) {
        // Brings an existing MeeTune activity to the front instead of stacking a new one.
        act.startActivity(new Intent(act, MeeTuneActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /** Shows a song overflow popup anchored to the given view. */
    static void show(Activity act, View anchor, MusicApi.Item item,
                     Consumer<String> openBrowse, Row... extras) {
        // The plain overflow has no car or karaoke slot, only the fixed sections plus the caller's
        // extras.
        place(act, build(act, item, openBrowse, null, null, extras), anchor, false);
    }

    /**
     * Builds the overflow in fixed sections: feedback buttons, video toggles, library, queueing,
     * download or delete, uncache, album and artist links, info, then extras. Details for the two
     * action slots are read once; only extras get live polling and long press.
     */
    private static PopupWindow build(Activity act, MusicApi.Item item,
                                     Consumer<String> openBrowse,
                                     Row firstAction, Row secondAction,
                                     Row... extras) {
        LinearLayout content = new LinearLayout(act);
        // 264dp wide, narrower than the Slowed and info popups.
        PopupWindow popup = glassPopup(act, content, 264, 28);

        // The three feedback actions as their own row of buttons.
        LinearLayout actions = new LinearLayout(act);
        int actionPad = MeeTuneAdapter.dp(act, 8);
        actions.setPadding(actionPad, MeeTuneAdapter.dp(act, 6), actionPad, MeeTuneAdapter.dp(act, 2));
        content.addView(actions);
        // Each button closes the popup first, then performs its action.
        button(actions, R.drawable.ic_meetune_heart, R.string.meetune_like, () -> {
            popup.dismiss();
            rate(act, item, "like", R.string.meetune_liked_done);
        });
        button(actions, R.drawable.ic_meetune_heart_broken, R.string.meetune_dislike, () -> {
            popup.dismiss();
            rate(act, item, "dislike", R.string.meetune_disliked);
        });
        button(actions, R.drawable.ic_meetune_share, R.string.mobile_watch_share, () -> {
            popup.dismiss();
            // Shares a plain-text link built from the video id through the system chooser, which
            // has no title.
            act.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT,
                                    Uri.parse(
                                            "https://music.youtube.com/watch?v=" + item.videoId)
                                            .toString()), null));
        });
        content.addView(divider(act));

        // Its detail is read once, when the row is built.
        if (firstAction != null) {
            row(content, firstAction.icon, act.getString(firstAction.label),
                    firstAction.detail != null ? firstAction.detail.get() : null, () -> {
                        popup.dismiss();
                        firstAction.run.run();
                    });
        }
        if (secondAction != null) {
            row(content, secondAction.icon, act.getString(secondAction.label),
                    secondAction.detail != null ? secondAction.detail.get() : null, () -> {
                        popup.dismiss();
                        secondAction.run.run();
                    });
        }

        row(content, R.drawable.ic_meetune_video,
                act.getString(R.string.meetune_convert_video), null, () -> {
                    popup.dismiss();
                    MeeTune.watch(act, item);
                });
        // Hides the song's video when it is already playing, else plays it.
        boolean convertActive = MeeTune.playingVideoSong(item.videoId);
        // convertActive is fixed when the menu is built, so both the label and the action reflect
        // the state at that moment.
        row(content, R.drawable.ic_meetune_video_song,
                act.getString(convertActive ? R.string.meetune_hide_video_song
                        : R.string.meetune_play_video_song), null, () -> {
                    popup.dismiss();
                    if (convertActive) {
                        MeeTune.hideVideoSong(act, item);
                    } else {
                        MeeTune.playVideoSong(act, item);
                    }
                });
        content.addView(divider(act));

        // Library destinations.
        row(content, R.drawable.ic_player_playlist_add,
                act.getString(R.string.dialog_add_to_playlist),
                null, () -> {
                    popup.dismiss();
                    // Opens the add-to-playlist sheet for this song.
                    MeeTuneLibrary.addSheet(act, item);
                });
        content.addView(divider(act));

        // Playback queueing.
        row(content, R.drawable.ic_meetune_radio,
                act.getString(R.string.meetune_start_radio), null, () -> {
                    popup.dismiss();
                    // Radio starts from this song alone, not from its playlist.
                    MusicApi.Item radio = copy(item);
                    // The playlist is cleared only on the copy, so the other rows still see the
                    // caller's item. The copy carries only the fields that copy() sets.
                    radio.playlistId = null;
                    MeeTune.startRadio(act, radio);
                });
        row(content, R.drawable.ic_meetune_play_next,
                act.getString(R.string.meetune_play_next), null, () -> {
                    popup.dismiss();
                    // true here and false in the next row choose the two queue positions, matching
                    // the "next" and plain queued snackbars.
                    MeeTune.queue(act, item, true);
                    MobileSnackbar.show(act, R.string.meetune_queued_next);
                });
        row(content, R.drawable.ic_player_queue,
                act.getString(R.string.meetune_add_queue), null, () -> {
                    popup.dismiss();
                    MeeTune.queue(act, item, false);
                    MobileSnackbar.show(act, R.string.meetune_queued);
                });
        // Delete is offered only when this song is on disk; it removes that
        // download and its saved lyrics.
        DownloadItem onDisk = MeeTune.songDownload(act, item.videoId);
        // Whether the song has a download is checked when the menu is built, and that picks delete
        // or download.
        if (onDisk != null) {
            row(content, R.drawable.ic_meetune_delete,
                    act.getString(R.string.mobile_download_delete), null, () -> {
                        popup.dismiss();
                        // Removes the download and its saved lyrics, then tells MeeTuneActivity to
                        // refresh when that activity is the caller.
                        DownloadMenu.delete(act, onDisk);
                        MeeTunePlayerSkin.forgetLyrics(act, onDisk.videoId);
                        MobileSnackbar.show(act, R.string.meetune_download_deleted);
                        if (act instanceof MeeTuneActivity) {
                            ((MeeTuneActivity) act).downloadsChanged();
                        }
                    });
        } else {
            // Lyrics are kept as soon as the picker opens, whether or not a download is then
            // chosen.
            row(content, R.drawable.ic_meetune_download,
                    act.getString(R.string.meetune_download), null, () -> {
                        popup.dismiss();
                        // MeeTune's own download quality preference.
                        DownloadPicker.show(act, MeeTune.video(item),
                                MeeTune.downloadQuality(act));
                        // Synced lyrics are saved alongside when enabled.
                        if (MeeTune.downloadLyrics(act)) {
                            MeeTunePlayerSkin.keepLyrics(act, MeeTune.video(item));
                        }
                    });
        }
        row(content, R.drawable.ic_meetune_broom,
                act.getString(R.string.meetune_uncache), null, () -> {
                    popup.dismiss();
                    // Only the id is captured for the background work.
                    String id = item.videoId;
                    // MeeTune.run calls back with the work's result and an error. A null or zero
                    // freed count both pick the "nothing to uncache" message.
                    MeeTune.run(act,
                            () -> MeeTune.uncache(act, id),
                            (freed, error) -> MobileSnackbar.show(act,
                                    freed != null && freed > 0
                                            ? R.string.meetune_uncached
                                            : R.string.meetune_uncache_none));
                });
        content.addView(divider(act));

        // Album and artist links + info.
        if (item.albumId != null) {
            // The album name appears as the detail line, and the tap goes through the caller's
            // browse callback.
            row(content, R.drawable.ic_meetune_album,
                    act.getString(R.string.meetune_open_album), item.album, () -> {
                        popup.dismiss();
                        openBrowse.accept(item.albumId);
                    });
        }
        if (item.artistId != null) {
            row(content, R.drawable.ic_meetune_artist,
                    act.getString(R.string.meetune_open_artist), item.artist, () -> {
                        popup.dismiss();
                        openBrowse.accept(item.artistId);
                    });
        }
        // Opened from the overflow, song info has no audio line.
        row(content, R.drawable.ic_meetune_info,
                act.getString(R.string.meetune_song_info), null, () -> {
                    popup.dismiss();
                    songInfo(act, item, null);
                });
        // The divider goes in whenever the array is non-empty, even if every entry is null.
        if (extras.length > 0) {
            content.addView(divider(act));
            for (Row extra : extras) {
                if (extra == null) {
                    continue;
                }
                String label = act.getString(extra.label);
                String detail = extra.detail != null ? extra.detail.get() : null;
                // The detail is read once for the first draw and then handed to refreshDetail as
                // the text already drawn.
                TextView row = row(content, extra.icon, label, detail, () -> {
                    popup.dismiss();
                    extra.run.run();
                });
                if (extra.detail != null) {
                    // Polled live while the menu is open.
                    refreshDetail(popup, row, label, extra.detail, detail);
                }
                if (extra.longPress != null) {
                    // Returning true consumes the long press, so the normal click does not also
                    // fire.
                    row.setOnLongClickListener(v -> {
                        Haptics.longPress(v);
                        popup.dismiss();
                        extra.longPress.run();
                        return true;
                    });
                }
            }
        }
        return popup;
    }

    /**
     * Every 500 ms compares the supplier's value with what is drawn and rebuilds the row text only
     * when it differs, then schedules itself again. The chain stops on the first tick after the
     * popup stops showing; during the 220 ms collapse it is still showing, so one more tick can
     * run.
     */
    private static void refreshDetail(PopupWindow popup, TextView row, String label,
                                      Supplier<String> detail, String drawn) {
        row.postDelayed(() -> {
            // Stops once the popup is gone.
            if (!popup.isShowing()) {
                return;
            }
            String now = detail.get();
            // TextUtils.equals treats two nulls as equal, so a detail that stays null never
            // redraws.
            if (!TextUtils.equals(now, drawn)) {
                setRowText(row, label, now);
            }
            // Passing now keeps the next comparison against the text currently on screen.
            refreshDetail(popup, row, label, detail, now);
        }, 500);
    }

    /** Karaoke player row: null on unsupported ABIs, else the usual tri-state. */
    public static Row karaoke(Activity activity) {
        // No supported ABI means no row, and build skips a null second action.
        if (KaraokePack.abi(activity) == null) {
            return null;
        }
        return new Row(R.drawable.ic_mobile_mic, R.string.meetune_karaoke_name,
                () -> karaokeDetail(activity), () -> {
            // While downloading it only reports; when ready it toggles karaoke; when not
            // downloaded it asks to download, then turns karaoke on.
            switch (KaraokePack.state(activity)) {
                case DOWNLOADING:
                    MobileSnackbar.show(activity, R.string.meetune_karaoke_still_downloading);
                    return;
                case READY:
                    if (MeeTuneKaraoke.isOn()) {
                        MeeTuneKaraoke.setOn(false);
                        MobileSnackbar.show(activity, R.string.meetune_karaoke_off_snack);
                    } else {
                        enableKaraoke(activity);
                    }
                    return;
                case NOT_DOWNLOADED:
                    downloadKaraoke(activity, true);
                    return;
            }
        });
    }

    /**
     * Wraps the state text in the beta detail string. Ready and on returns a bare "on", and an
     * unknown state returns "", which setRowText draws as no detail line.
     */
    private static String karaokeDetail(Context context) {
        String state;
        switch (KaraokePack.state(context)) {
            case DOWNLOADING:
                state = context.getString(R.string.meetune_downloading,
                        KaraokePack.percent());
                break;
            case READY:
                if (MeeTuneKaraoke.isOn()) {
                    return context.getString(R.string.mobile_menu_on);
                }
                state = context.getString(R.string.mobile_menu_off);
                break;
            case NOT_DOWNLOADED:
                state = context.getString(R.string.meetune_karaoke_download, karaokeMb(context));
                break;
            default:
                return "";
        }
        return context.getString(R.string.meetune_karaoke_beta_detail, state);
    }

    /**
     * Always 28, whatever the context.
     */
    static int karaokeMb(Context context) {
        return 28;
    }

    static void downloadKaraoke(Activity activity, boolean andTurnOn) {
        glassConfirm(activity, activity.getString(R.string.meetune_karaoke_beta),
                activity.getString(R.string.meetune_karaoke_download_message,
                        karaokeMb(activity)),
                android.R.string.cancel, R.string.meetune_download,
                () -> startKaraokeDownload(activity, andTurnOn));
    }

    /**
     * A false return means a download is already running, so the user sees the still-downloading
     * message. The callback enables karaoke only on success when andTurnOn is set, and reports
     * failure through the application context.
     */
    private static void startKaraokeDownload(Activity activity, boolean andTurnOn) {
        Context appContext = activity.getApplicationContext();
        boolean started = KaraokePack.download(
                appContext, ok -> {
                    if (ok) {
                        if (andTurnOn) {
                            enableKaraoke(activity);
                        }
                    } else {
                        MobileSnackbar.show(appContext, R.string.meetune_karaoke_download_failed);
                    }
                });
        MobileSnackbar.show(activity, started ? R.string.meetune_karaoke_downloading_snack
                : R.string.meetune_karaoke_still_downloading);
    }

    /** Enables karaoke in the background and reports the result. */
    private static void enableKaraoke(Activity activity) {
        // Only an exact TRUE counts as loaded; false, or a null from a failed run, gives the
        // failure message.
        Context appContext = activity.getApplicationContext();
        MeeTune.run(activity, () -> KaraokePack
                .enable(appContext), (loaded, error) -> MobileSnackbar.show(activity,
                Boolean.TRUE.equals(loaded) ? R.string.meetune_karaoke_on_snack
                        : R.string.meetune_karaoke_load_failed));
    }

    /**
     * A centered glass prompt with a cancel and a confirm button; the confirm
     * button runs onConfirm after closing the prompt.
     */
    static void glassConfirm(Activity activity, String title, String message,
                             int cancelLabel, int okLabel, Runnable onConfirm) {
        LinearLayout content = new LinearLayout(activity);
        PopupWindow popup = glassPrompt(activity, content, title, message, cancelLabel);
        // button1 in the prompt layout becomes the confirm button; glassPrompt never touches it,
        // so it is shown here.
        TextView ok = content.findViewById(android.R.id.button1);
        ok.setText(okLabel);
        ok.setVisibility(View.VISIBLE);
        // Goes through dismissPrompt, so onConfirm runs at most once even after rapid taps.
        ok.setOnClickListener(v -> dismissPrompt(popup, onConfirm));
        place(activity, popup, null, true);
    }

    /**
     * The glass prompt layout with title, message and cancel button filled in,
     * for callers that set up the remaining buttons themselves.
     */
    static PopupWindow glassPrompt(Activity activity, LinearLayout content,
                                   String title, String message, int cancelLabel) {
        // The layout is inflated into content before wrapping, so glassPopup sets the orientation
        // and padding on that container.
        activity.getLayoutInflater().inflate(R.layout.meetune_glass_prompt, content);
        PopupWindow popup = glassPopup(activity, content, 320, 28);
        TextView heading = content.findViewById(android.R.id.title);
        heading.setText(title);
        // A null title or message hides that view instead of showing an empty line.
        heading.setVisibility(title == null ? View.GONE : View.VISIBLE);
        TextView line = content.findViewById(android.R.id.message);
        line.setText(message);
        line.setVisibility(message != null ? View.VISIBLE : View.GONE);
        TextView cancel = content.findViewById(android.R.id.button2);
        cancel.setText(cancelLabel);
        // Cancel closes the prompt with no follow-up action.
        cancel.setOnClickListener(v -> dismissPrompt(popup, null));
        return popup;
    }

    /** Closes the prompt once; later taps during the exit animation are ignored. */
    static void dismissPrompt(PopupWindow popup, Runnable then) {
        // Touchability doubles as a once flag: the first tap clears it, so taps during the exit
        // animation find it false and do nothing.
        if (popup.isTouchable()) {
            popup.setTouchable(false);
            popup.dismiss();
            if (then != null) {
                then.run();
            }
        }
    }

    /**
     * Lyrics offset popup: shows the current offset in seconds and moves it in
     * half-second steps.
     */
    public static void lyricsOffset(Activity activity, LongSupplier offsetMs,
                                    LongConsumer setOffsetMs) {
        LinearLayout content = new LinearLayout(activity);
        PopupWindow popup = glassPopup(activity, content, 280, 28);

        TextView offset = new TextView(activity);
        offset.setTextSize(17);
        offset.setGravity(Gravity.CENTER);
        offset.setTextColor(activity.getColor(R.color.mobile_color_on_surface));
        int pad = MeeTuneAdapter.dp(activity, 14);
        offset.setPadding(pad, pad, pad, MeeTuneAdapter.dp(activity, 4));
        // Shows seconds with one decimal and a plus sign for positive values: 1500 gives "+1.5",
        // -500 gives "-0.5", and 0 gives "0.0". The decimal separator follows the default locale.
        Runnable render = () -> offset.setText(activity.getString(R.string.meetune_lyrics_offset_value,
                (offsetMs.getAsLong() > 0 ? "+" : "")
                        + String.format(Locale.getDefault(), "%.1f", offsetMs.getAsLong() / 1000f)));
        render.run();
        content.addView(offset);

        LinearLayout buttons = new LinearLayout(activity);
        content.addView(buttons);
        // Each tap reads the current offset from the supplier, so external changes are respected;
        // "later" subtracts 500 ms and "sooner" adds 500 ms.
        button(buttons, R.drawable.ic_meetune_rewind, R.string.meetune_lyrics_later, () -> {
            setOffsetMs.accept(offsetMs.getAsLong() - 500);
            render.run();
        });
        button(buttons, R.drawable.ic_mobile_tune, R.string.meetune_lyrics_reset, () -> {
            setOffsetMs.accept(0);
            render.run();
        });
        button(buttons, R.drawable.ic_meetune_forward, R.string.meetune_lyrics_sooner, () -> {
            setOffsetMs.accept(offsetMs.getAsLong() + 500);
            render.run();
        });

        place(activity, popup, null, true);
    }

    /**
     * Canvas options for a song: switch its canvas on or off, and for video
     * loops pick the next part or fall back from the video.
     */
    public static void canvas(Activity activity, Video song, boolean lyricImage,
                              Runnable afterChange) {
        // Without a video id no canvas settings can be stored, so nothing is shown.
        String id = song.videoId;
        if (id == null) {
            return;
        }
        LinearLayout content = new LinearLayout(activity);
        PopupWindow popup = glassPopup(activity, content, 264, 28);

        // Read once, so the label and its toggle agree with each other for as long as this popup
        // is open.
        boolean off = MeeTuneCanvas.isOff(activity, id);
        row(content, R.drawable.ic_meetune_video,
                activity.getString(off ? R.string.meetune_canvas_song_on
                        : R.string.meetune_canvas_song_off),
                null, () -> {
                    popup.dismiss();
                    MeeTuneCanvas.setOff(activity, id, !off);
                    afterChange.run();
                });

        // Part and video choices are offered only when this song's canvas is on, video loops are
        // enabled and the song has a video.
        if (!off && MeeTuneCanvas.videoLoops(activity) && MeeTuneCanvas.hasVideo(id)) {
            boolean notVideo = MeeTuneCanvas.isNotVideo(activity, id);
            // Next part is offered only for a lyric image that is not marked as not-video.
            if (lyricImage && !notVideo) {
                row(content, R.drawable.ic_meetune_forward,
                        activity.getString(R.string.meetune_canvas_next_part), null, () -> {
                            popup.dismiss();
                            MeeTuneCanvas.nextPart(activity, id);
                            afterChange.run();
                        });
            }
            // Also shown when the song is already marked, so that mark can always be undone.
            if (lyricImage || notVideo) {
                row(content, R.drawable.ic_meetune_video,
                        activity.getString(notVideo ? R.string.meetune_canvas_use_video
                                : R.string.meetune_canvas_not_video), null, () -> {
                            popup.dismiss();
                            MeeTuneCanvas.setNotVideo(activity, id, !notVideo);
                            afterChange.run();
                        });
            }
        }
        place(activity, popup, null, true);
    }

    /**
     * A frosted, rounded popup around the given content, collapsing with an
     * animation when dismissed.
     */
    static PopupWindow glassPopup(Activity activity, LinearLayout content,
                                  int widthDp, int cornerDp) {
        // The orientation and the 6dp vertical padding are set here, so callers only add children.
        content.setOrientation(LinearLayout.VERTICAL);
        int vert = MeeTuneAdapter.dp(activity, 6);
        content.setPadding(0, vert, 0, vert);

        // Scrolls when the content is taller than the height place() allows;
        // no bar, fades where rows continue.
        ScrollView scroller = new ScrollView(activity);
        // No scrollbar; a 40dp fading edge hints that more rows follow.
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setVerticalFadingEdgeEnabled(true);
        scroller.setFadingEdgeLength(MeeTuneAdapter.dp(activity, 40));
        scroller.addView(content);

        // The frame's outline is a rounded rectangle, and clipping to it gives the scrolled rows
        // the same corners as the frost.
        FrameLayout clipper = new FrameLayout(activity);
        clipper.addView(scroller);
        final float corner = MeeTuneAdapter.dp(activity, cornerDp);
        clipper.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // Recomputed from the view's current size, so the rounding follows any height
                // place() sets.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), corner);
            }
        });
        clipper.setClipToOutline(true);
        // The frost uses the same radius as the clip outline.
        SheetGlass.frost(clipper, activity.getWindow(), corner);

        // The final true makes the popup focusable, so it takes input focus from the activity
        // window while shown.
        PopupWindow popup = new PopupWindow(clipper,
                MeeTuneAdapter.dp(activity, widthDp), ViewGroup.LayoutParams.WRAP_CONTENT,
                true) {
            // Re-entrant while the collapse animates: a second dismiss() would
            // otherwise add a second end-action.
            private boolean mClosing;

            @Override
            public void dismiss() {
                // A dismiss that arrives during the collapse is ignored.
                if (mClosing) {
                    return;
                }
                // Shrinks and fades out before the real dismiss; the update
                // listener from the open animation is cleared first.
                if (isShowing() && clipper.isAttachedToWindow()) {
                    // Collapses only when actually on screen; otherwise it falls through to an
                    // immediate dismiss.
                    mClosing = true;
                    clipper.animate().cancel();
                    // The fade-in update listener from place() is cleared first; left in place, it
                    // would keep setting alpha against this fade.
                    clipper.animate().setUpdateListener(null)
                            .scaleX(0.15f).scaleY(0.15f).alpha(0f)
                            .setDuration(220).setInterpolator(new AnticipateInterpolator(0.8f))
                            .withEndAction(() -> super.dismiss()).start();
                    return;
                }
                // Not showing or detached: nothing to animate, so dismiss right away.
                super.dismiss();
            }
        };
        popup.setElevation(MeeTuneAdapter.dp(activity, 12));
        Haptics.watch(popup);
        return popup;
    }

    /**
     * Measures the content at the popup's exact width with unlimited height, clamps the height to
     * the usable window, picks a position, shows the popup and scales it in. With an anchor the
     * popup aligns right edges and sits below, or above when there is no room; without one it is
     * centered, or right-aligned with a 16dp margin.
     */
    static void place(Activity activity, PopupWindow popup, View anchor, boolean centered) {
        View root = activity.getWindow().getDecorView();
        View view = popup.getContentView();
        int width = popup.getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Clamp the height to the window minus system insets and an edge margin.
        WindowInsets insets = root.getRootWindowInsets();
        // Insets can be null when the view is not attached, and then count as zero.
        int topInset = insets != null ? insets.getSystemWindowInsetTop() : 0;
        int bottomInset = insets != null ? insets.getSystemWindowInsetBottom() : 0;
        int edge = MeeTuneAdapter.dp(activity, 12);
        int rootWidth = root.getWidth();
        int rootHeight = root.getHeight();
        int minY = topInset + edge;
        int maxY = rootHeight - bottomInset - edge;
        int height = view.getMeasuredHeight();
        // Example: root 2000 px, insets 80 and 40, edge 36 px, so minY = 116 and maxY = 1924.
        // Content 2500 px tall is cut to 1808 px, and the scroller makes up the difference.
        int popupHeight = Math.min(height, maxY - minY);
        popup.setHeight(popupHeight);

        int x;
        int y;
        float pivotX;
        float pivotY;
        // Removes the window's own animation, since the scale animation below replaces it.
        popup.setAnimationStyle(0);
        if (anchor != null) {
            int[] loc = new int[2];
            anchor.getLocationInWindow(loc);
            // Lines up the right edges: an anchor at 900 px and 100 px wide with a 792 px popup
            // gives x = 208, then the clamp keeps it inside the edges.
            x = loc[0] + anchor.getWidth() - width;
            x = Math.max(edge, Math.min(x, rootWidth - width - edge));
            y = loc[1] + anchor.getHeight();
            // Flips above the anchor only when the popup would pass maxY below it.
            if (y + popupHeight > maxY) {
                // Flip above the anchor when the popup would run off-screen.
                y = loc[1] - popupHeight;
            }
            // Clamps again in case the flipped position does not fit either.
            y = Math.max(minY, Math.min(y, maxY - popupHeight));
            // Grows from the anchor that was tapped.
            pivotX = loc[0] + anchor.getWidth() / 2f - x;
            pivotY = loc[1] + anchor.getHeight() / 2f - y;
        } else {
            x = centered ? (rootWidth - width) / 2
                    : (rootWidth - width - MeeTuneAdapter.dp(activity, 16));
            // Vertically centered within the usable band between minY and maxY.
            y = minY + (maxY - minY - popupHeight) / 2;
            // The right-aligned variant grows from its right edge.
            pivotX = centered ? width / 2f : width;
            pivotY = popupHeight / 2f;
        }
        // With TOP|START gravity, x and y are offsets from the root's top-left corner.
        popup.showAtLocation(root, Gravity.TOP | Gravity.START, x, y);
        // Scales up from the pivot with an overshoot; fully opaque a third of the way in.
        view.setPivotX(Math.max(0, Math.min(pivotX, width)));
        view.setPivotY(Math.max(0, Math.min(pivotY, popupHeight)));
        view.setScaleX(0.15f);
        view.setScaleY(0.15f);
        view.setAlpha(0f);
        // Alpha equals the fraction × 3, capped at 1, so the popup is fully opaque at one third of
        // the way. The overshoot briefly scales past 1. dismiss clears this update listener.
        view.animate().scaleX(1f).scaleY(1f).setDuration(460)
                .setInterpolator(new OvershootInterpolator(1.0f))
                .setUpdateListener(a -> view.setAlpha(Math.min(1f, a.getAnimatedFraction() * 3f)))
                .start();
    }

    /**
     * Signed out: a like is stored through CarMusic, and a dislike only asks the user to sign in.
     * Signed in, both go to MusicApi.rate. In either run path, a null result picks the failure
     * message.
     */
    private static void rate(Activity act, MusicApi.Item item, String rating, int toast) {
        if (!MusicApi.signedIn(act) && "like".equals(rating)) {
            // Signed out: the like goes to CarMusic instead.
            MeeTune.run(act,
                    () -> {
                        // Without an artist field, the name is derived from the subtitle.
                        CarMusic.like(act,
                                item.videoId, item.title,
                                item.artist != null ? item.artist : MeeTune.artist(item.subtitle),
                                item.art, true);
                        // Returning true gives the callback a non-null result on success.
                        return true;
                    },
                    (liked, error) -> MobileSnackbar.show(act,
                            liked == null ? R.string.meetune_rate_failed : toast));
        } else if (!MusicApi.signedIn(act)) {
            MobileSnackbar.show(act, R.string.meetune_rate_sign_in);
        } else {
            MeeTune.run(act,
                    () -> MusicApi.rate(act, item.videoId, rating),
                    (ok, error) -> MobileSnackbar.show(act,
                            ok == null ? R.string.meetune_rate_failed : toast));
        }
    }

    /**
     * A field-by-field copy covering only the fields listed, so later edits to the copy leave the
     * original item unchanged.
     */
    private static MusicApi.Item copy(MusicApi.Item item) {
        MusicApi.Item copy = new MusicApi.Item();
        copy.title = item.title;
        copy.subtitle = item.subtitle;
        copy.art = item.art;
        copy.videoId = item.videoId;
        copy.playlistId = item.playlistId;
        copy.kind = item.kind;
        copy.artist = item.artist;
        return copy;
    }
    
    /**
     * The player's entry point, which can pass an audio description for the extra info line.
     */
    public static void songInfoForPlayer(Activity activity, Video video, String audio) {
        songInfo(activity, MeeTune.item(video), audio);
    }

    /**
     * infoLine skips empty values, so only known fields appear; the overflow passes null for
     * audio, so that line is dropped there.
     */
    private static void songInfo(Activity act, MusicApi.Item item, String audio) {
        LinearLayout content = new LinearLayout(act);
        PopupWindow popup = glassPopup(act, content, 300, 28);
        infoLine(content, R.string.meetune_info_title, item.title);
        infoLine(content, R.string.meetune_info_artist,
                item.artist != null ? item.artist : MeeTune.artist(item.subtitle));
        infoLine(content, R.string.meetune_info_album, item.album);
        infoLine(content, R.string.meetune_info_length, item.duration);
        infoLine(content, R.string.meetune_info_audio, audio);
        place(act, popup, null, true);
    }

    /** A selectable label/value pair; skipped when the value is empty. */
    private static void infoLine(ViewGroup parent, int label, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        Context ctx = parent.getContext();
        TextView line = new TextView(ctx);
        int pad = MeeTuneAdapter.dp(ctx, 20);
        line.setPadding(pad, MeeTuneAdapter.dp(ctx, 10), pad, MeeTuneAdapter.dp(ctx, 10));
        // The label alone is dimmed and shrunk, and the value after the newline uses the view's
        // main text color.
        SpannableStringBuilder text = new SpannableStringBuilder(ctx.getString(label));
        text.setSpan(new ForegroundColorSpan(ctx.getColor(R.color.mobile_color_on_surface_secondary)),
                0, text.length(), 0);
        text.setSpan(new RelativeSizeSpan(0.85f), 0, text.length(), 0);
        text.append('\n').append(value);
        line.setText(text);
        line.setTextSize(16);
        line.setTextColor(ctx.getColor(R.color.mobile_color_on_surface));
        // Selectable, so values can be copied.
        line.setTextIsSelectable(true);
        parent.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * An equal-width cell (weight 1) with the icon above the label, a borderless ripple and a
     * click haptic.
     */
    private static void button(ViewGroup row, int icon, int label, Runnable run) {
        Context ctx = row.getContext();
        TextView cell = new TextView(ctx);
        cell.setText(label);
        cell.setTextSize(14);
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(ctx.getColor(R.color.mobile_color_on_surface));
        // mutate() gives this drawable its own state, so tinting it does not change other uses of
        // the same resource.
        Drawable glyph = ctx.getDrawable(icon).mutate();
        glyph.setTint(ctx.getColor(R.color.mobile_color_on_surface));
        cell.setCompoundDrawablesRelativeWithIntrinsicBounds(null, glyph, null, null);
        cell.setCompoundDrawablePadding(MeeTuneAdapter.dp(ctx, 6));
        int pad = MeeTuneAdapter.dp(ctx, 10);
        cell.setPadding(0, pad, 0, pad);
        TypedValue ripple = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        cell.setBackgroundResource(ripple.resourceId);
        cell.setOnClickListener(v -> {
            Haptics.click(v);
            run.run();
        });
        row.addView(cell, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** Tinted icon row: label, optional detail line, ripple background. */
    static TextView row(ViewGroup parent, int icon, String label, String detail, Runnable run) {
        // Builds a full-width clickable row with a 24dp icon at the start, styled label and detail
        // text, a ripple background and a haptic click, and returns it so callers can refresh its
        // text or add a long press.
        Context ctx = parent.getContext();
        TextView row = new TextView(ctx);
        setRowText(row, label, detail);
        row.setEllipsize(TextUtils.TruncateAt.END);
        row.setTextSize(16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(ctx.getColor(R.color.mobile_color_on_surface));
        Drawable glyph = ctx.getDrawable(icon).mutate();
        glyph.setTint(ctx.getColor(R.color.mobile_color_on_surface));
        int glyphSize = MeeTuneAdapter.dp(ctx, 24);
        // Bounds must be set by hand here, because setCompoundDrawablesRelative uses the
        // drawable's existing bounds.
        glyph.setBounds(0, 0, glyphSize, glyphSize);
        row.setCompoundDrawablesRelative(glyph, null, null, null);
        row.setCompoundDrawablePadding(MeeTuneAdapter.dp(ctx, 20));
        int horiz = MeeTuneAdapter.dp(ctx, 22);
        int vert = MeeTuneAdapter.dp(ctx, 10);
        row.setPadding(horiz, vert, horiz, vert);
        TypedValue ripple = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);
        row.setOnClickListener(v -> {
            Haptics.click(v);
            run.run();
        });
        parent.addView(row, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return row;
    }

    /**
     * The detail goes on a second line, smaller and dimmed; start is after the newline, so the
     * newline itself is not styled. Any non-null detail, even an empty one, allows 4 lines;
     * otherwise the row allows 2.
     */
    private static void setRowText(TextView row, String label, String detail) {
        SpannableStringBuilder text = new SpannableStringBuilder(label);
        if (!TextUtils.isEmpty(detail)) {
            int start = text.length() + 1;
            text.append('\n').append(detail);
            text.setSpan(new ForegroundColorSpan(row.getContext()
                    .getColor(R.color.mobile_color_on_surface_secondary)), start, text.length(), 0);
            text.setSpan(new RelativeSizeSpan(0.82f), start, text.length(), 0);
        }
        row.setText(text);
        row.setMaxLines(detail != null ? 4 : 2);
    }

    /**
     * A full-width (-1 is MATCH_PARENT) hairline with 20dp side insets and 4dp vertical gaps, for
     * LinearLayout parents.
     */
    static View divider(Activity act) {
        View view = new View(act);
        view.setBackgroundColor(act.getColor(R.color.mobile_color_divider));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                // Half a dp, at least one pixel.
                Math.max(1, MeeTuneAdapter.dp(act, 1) / 2));
        params.setMargins(MeeTuneAdapter.dp(act, 20), MeeTuneAdapter.dp(act, 4),
                MeeTuneAdapter.dp(act, 20), MeeTuneAdapter.dp(act, 4));
        view.setLayoutParams(params);
        return view;
    }
}
