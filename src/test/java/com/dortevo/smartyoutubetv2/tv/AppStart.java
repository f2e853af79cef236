/*
 * Starts the app the way Android does, with Robolectric as its host: the Application class that the manifest names
 * runs first, then the intent is delivered, the main looper runs, and what a person would see is written out: a PNG of
 * the window (Robolectric's native graphics), the texts on screen and any activity or service that the app started
 * next. It is no test: surefire runs it only when asked by name, as the start script does. The intent comes from system
 * properties: start.component (a class name, or package/class), start.action, start.data, start.extras (key=value
 * pairs split by ';'), start.seconds (how long the looper runs) and start.png (where the picture goes). With no
 * component it is the manifest's MAIN/LAUNCHER intent.
 */
package com.dortevo.smartyoutubetv2.tv;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Vsync comes on the looper's clock, a frame every 15 ms as on a phone, rather than at once: a screen that
        // animates every frame (the Christmas snow) then draws as often as on a phone instead of without end.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = intent(app);
        List<ResolveInfo> activities = app.getPackageManager().queryIntentActivities(intent, 0);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        Activity activity = null;
        if (!activities.isEmpty()) {
            ResolveInfo info = activities.get(0);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            // A launcher entry may be an activity-alias: the class is its target.
            String name = info.activityInfo.targetActivity != null
                    ? info.activityInfo.targetActivity : info.activityInfo.name;
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
        } else if (!receivers.isEmpty()) {
            app.sendBroadcast(intent);
        } else if (intent.getComponent() != null) {
            app.startService(intent);
        } else {
            throw new IllegalArgumentException("Nothing in the manifest takes " + intent);
        }
        runLooper();
        // An activity that finished at once (a launcher that hands on) leaves the screen to the app's activity it
        // started, as on a phone.
        while (activity != null && activity.isFinishing()) {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next == null || next.getComponent() == null
                    || !app.getPackageName().equals(next.getComponent().getPackageName())) break;
            shadowOf(app).getNextStartedActivity();
            System.out.println("activity: " + activity.getClass().getName() + " (finished) started " + next);
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            runLooper();
        }
        report(app, activity);
    }

    /**
     * Runs the main looper for start.seconds of real time, so answers that background threads fetch meanwhile
     * reach the screen; the looper's clock moves with it.
     */
    private static void runLooper() throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(Long.getLong("start.seconds", 3)).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static Intent intent(Application app) {
        String component = System.getProperty("start.component", "");
        Intent intent = new Intent(System.getProperty("start.action",
                component.isEmpty() ? Intent.ACTION_MAIN : Intent.ACTION_VIEW));
        if (component.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else if (component.contains("/")) {
            intent.setComponent(ComponentName.unflattenFromString(component));
        } else {
            intent.setComponent(new ComponentName(app.getPackageName(), component));
        }
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int split = pair.indexOf('=');
            if (split > 0) intent.putExtra(pair.substring(0, split), pair.substring(split + 1));
        }
        return intent;
    }

    private static void report(Application app, Activity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity != null ? activity.getWindow().getDecorView() : null;
        if (activity != null) {
            System.out.println("activity: " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finishing)" : ""));
            printTexts(activity.getWindow().getDecorView());
        }
        if (window != null && window != (activity != null ? activity.getWindow().getDecorView() : null)) {
            System.out.println("dialog:");
            printTexts(window);
        }
        if (window != null && window.getWidth() > 0 && window.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLACK);
            window.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/start.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("png: " + png.getAbsolutePath());
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + next);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started service: " + next);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
