/*
 * Downloads against the stand-in (stubs/), started from the download dialog as a person does: a stand-in video's
 * stream comes down through ParallelFetch's ranged parts, stops when Wi-Fi is lost (downloads wait for Wi-Fi) and goes
 * on after it, without fetching again the parts it had, and saves the chosen subtitles beside it; a clip of the DASH
 * track saves only the fragments of its range, after the track's init bytes and a sidx of those fragments.
 */
package com.valvitra.mobile.downloads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.StandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static com.valvitra.mobile.Screen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadPickerTest {
    private Activity mActivity;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.ensureRunning();
    }

    @Before
    public void screen() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
        screen.get().setTheme(R.style.Theme_App);
        mActivity = screen.setup().get();
        onWifi(true);
    }

    private void onWifi(boolean wifi) {
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the download dialog of the stand-in video, as its menu does, with the option for quality checked. */
    private AlertDialog picker(String videoId, int quality) {
        DownloadPicker.show(mActivity, Video.from(videoId), quality);
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private DownloadItem press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return DownloadRegistry.instance(mActivity).itemsNewestFirst().get(0);
    }

    /** Waits on this thread, without the looper, as a download's thread needs none. */
    private static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            LockSupport.parkNanos(100_000);
        }
    }

    @Test
    public void aDownloadComesThroughParallelFetchAndGoesOnAfterAStop() throws Exception {
        // Every download waits for Wi-Fi (the setting itself would also reschedule WorkManager's jobs).
        mActivity.getSharedPreferences("meetube_downloads", Context.MODE_PRIVATE).edit()
                .putBoolean("wifi_only_all", true).commit();
        DownloadSubtitles.setLanguage(mActivity, "en");
        // Wi-Fi goes once a part of the stream is on disk (seen from a thread of its own, as the download is quick): the
        // download stops there and waits.
        File dir = DownloadRegistry.partsDir(mActivity);
        Thread wifiGoes = new Thread(() -> {
            waitFor(() -> lines(new File(dir, "klSourdough-251.part.chunks")) > 1);
            onWifi(false);
        });
        wifiGoes.start();
        DownloadItem item = press(picker("klSourdough", -1), DialogInterface.BUTTON_POSITIVE);
        wifiGoes.join();
        File part = DownloadJob.partFile(mActivity, item);
        File journal = ParallelFetch.sidecar(part);
        waitFor(() -> item.state == DownloadItem.QUEUED && !DownloadJob.busy());
        assertEquals(DownloadItem.QUEUED, item.state);
        ParallelFetch.Record before = ParallelFetch.Record.read(journal);
        int kept = before.done.nextSetBit(0);
        assertTrue(kept >= 0 && before.done.cardinality() < before.count());
        // A byte of a part that was on disk is marked: a fetch that started over would write it again.
        long marked = before.start(kept) + 1000;
        try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
            file.seek(marked);
            file.write(0x5A);
        }

        onWifi(true);
        Robolectric.buildService(MobileDownloadService.class).create().startCommand(0, 1);
        runUntil(() -> item.isDone() && DownloadSubtitles.find(mActivity, "klSourdough") != null);
        assertTrue(item.isDone());
        File done = new File(Uri.parse(item.outputUri).getPath());
        assertEquals(before.total, done.length());
        try (RandomAccessFile file = new RandomAccessFile(done, "r")) {
            file.seek(marked);
            assertEquals(0x5A, file.read());
            byte[] riff = new byte[4];
            file.seek(0);
            file.readFully(riff);
            assertEquals("RIFF", new String(riff, "US-ASCII"));
        }
        assertEquals("en", DownloadSubtitles.languageOf(DownloadSubtitles.find(mActivity, "klSourdough")));
    }

    @Test
    public void aClipDownloadSavesOnlyItsRange() throws Exception {
        // -2 checks the smallest audio stream, the DASH one; Clip asks for the range.
        picker("klRamenBowl", -2).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.download_clip_range)).setText("0:03-0:06");
        DownloadItem item = press(ask, DialogInterface.BUTTON_POSITIVE);
        waitFor(item::isDone);

        // The stand-in's fragments are 2 s long: 3 s to 6 s snaps to the two from 2 s to 6 s.
        assertTrue(item.isDone());
        assertEquals(4000, item.durationMs);
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(Uri.parse(item.outputUri).getPath()).toPath()));
        int sidx = file.getInt(0) + file.getInt(file.getInt(0));
        assertEquals("sidx", new String(file.array(), sidx + 4, 4, "US-ASCII"));
        assertEquals(40 + 2 * 12, file.getInt(sidx));
        assertEquals(2 * 8000, file.getLong(sidx + 20));
        assertEquals(2, file.getShort(sidx + 38));
        int fragment = 104 + 2 * 8000;
        assertEquals(sidx + 64 + 2 * fragment, file.capacity());
        assertEquals("moof", new String(file.array(), sidx + 68, 4, "US-ASCII"));
    }

    private static int lines(File file) {
        try {
            return Files.readAllLines(file.toPath()).size();
        } catch (Exception e) {
            return 0;
        }
    }
}
