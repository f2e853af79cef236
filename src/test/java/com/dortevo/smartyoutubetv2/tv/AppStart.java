/*
 * Starts the app the way Android does, with Robolectric as its host: the Application class that the manifest names
 * runs first, then the intent is delivered, the main looper runs, and what a person would see is written out: a PNG of
 * the window (Robolectric's native graphics), the texts on screen and any activity or service that the app started
 * next. It is no test: surefire runs it only when asked by name, as the start script does. The intent comes from system
 * properties: start.component (a class name, or package/class), start.action, start.data, start.extras (key=value
 * pairs split by ';'), start.seconds (how long the looper runs) and start.png (where the picture goes). With no
 * component it is the manifest's MAIN/LAUNCHER intent. start.prefs (FILE:KEY=VALUE, split by ';') are stored before
 * the intent goes out; start.steps (split by ';') then play a user on the screen on top: tap=X, longpress=X (X an id
 * name, or a text or content description shown), type=X:TEXT, back, home, wait=N, swipe=down (or up: a
 * finger drawn half the screen's height), web (the WebView shown loads its
 * page, which Robolectric's WebView does not do: WebPages; one the app never shows loads without a step),
 * folder=PATH (the system's folder picker that the screen asked for answers with that folder of the phone's storage,
 * StandInStorage, a fresh temporary folder; the files there are listed at the end), file=PATH (the file picker, to
 * open or to create a document, answers with that document of the storage; an absolute path of this machine is copied
 * into it first), widget=X (places the app's
 * home-screen widget whose provider's name ends with X; tap=X then finds its views by id name too). The app's
 * activities are kept in a stack as on a phone: one it starts goes on top (several started at once in the order
 * started), one that finishes gives the screen back to the one under it (and its result to the one that started it
 * for one). The services it starts, from any thread, are made and started as Android does; the phone is online and
 * its battery charged, so WorkManager runs the app's work when its constraints are met. What reached the sound
 * output is summed up (sound:), and each placed widget's texts are printed.
 * With start.browse (a search query) a media3 MediaBrowser connects to the component, a media library service, as a
 * car's media browser does: it browses, searches and plays, and prints what it gets.
 */
package com.dortevo.smartyoutubetv2.tv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.RecyclerView;

import com.valvitra.mobile.ui.playback.MiniPlayerBridge;

import com.valvitra.mobile.WebPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = {AppStart.PacedAudioTrack.class, WebPages.Unshown.class,
        AppStart.ProviderWidgets.class, AppStart.Sessions.class, AppStart.SessionControls.class,
        StandInStorage.Queries.class})
public class AppStart {
    /** The app's activities, the one on top last, as a phone's back stack holds them. */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /** An activity started for a result: the one that asked, and its request; the result goes back when it finishes. */
    private final Map<Activity, Object[]> mAsked = new HashMap<>();
    /** The phone's shared storage (StandInStorage). */
    private static File sStorage;
    /** Activities started and not yet taken on the stack, oldest first (Robolectric hands out the newest first). */
    private final Deque<Intent> mStarted = new ArrayDeque<>();
    /** The home-screen widgets placed (step widget=), by id. */
    private final List<Integer> mWidgets = new ArrayList<>();
    /** What the app's sound output was given: 16-bit samples, the loudest one, the sum of their squares. */
    private final long[] mSound = new long[3];
    /** The app's services made so far, by class name, and how many service starts have been handed to them. */
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static int sServiceStarts;

    @Test
    public void start() throws Exception {
        // Vsync comes on the looper's clock, a frame every 15 ms as on a phone, rather than at once: a screen that
        // animates every frame (the Christmas snow) then draws as often as on a phone instead of without end.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // The phone is online, as the stand-in answers: its network reaches the internet, validated.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        // Its battery is charged, as the sticky battery broadcast tells (WorkManager's battery constraint reads it).
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        setPrefs(app);
        sStorage = Files.createTempDirectory("storage").toFile();
        StandInStorage.install(sStorage);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (format.getEncoding() != AudioFormat.ENCODING_PCM_16BIT) return;
            ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (samples.remaining() >= 2) {
                int sample = samples.getShort();
                mSound[0]++;
                mSound[1] = Math.max(mSound[1], Math.abs(sample));
                mSound[2] += (long) sample * sample;
            }
        });
        Intent intent = intent(app);
        if (System.getProperty("start.browse") != null) {
            browse(app, intent.getComponent(), System.getProperty("start.browse"));
            return;
        }
        List<ResolveInfo> activities = app.getPackageManager().queryIntentActivities(intent, 0);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (!activities.isEmpty()) {
            ResolveInfo info = activities.get(0);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            // A launcher entry may be an activity-alias: the class is its target.
            String name = info.activityInfo.targetActivity != null
                    ? info.activityInfo.targetActivity : info.activityInfo.name;
            mStack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        } else if (!receivers.isEmpty()) {
            app.sendBroadcast(intent);
        } else if (intent.getComponent() != null) {
            app.startService(intent);
        } else {
            throw new IllegalArgumentException("Nothing in the manifest takes " + intent);
        }
        runLooper(Long.getLong("start.seconds", 3));
        follow(app);
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (!step.isEmpty()) {
                int toasts = ShadowToast.shownToastCount();
                System.out.println("step: " + step + " -> " + step(step));
                runLooper(Long.getLong("start.seconds", 3));
                follow(app);
                if (ShadowToast.shownToastCount() > toasts) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
        }
        report(app, top());
    }

    private Activity top() {
        return mStack.isEmpty() ? null : mStack.getLast().get();
    }

    /**
     * Follows the activities the app started, as a phone does: each new one of the app's goes on top of the stack
     * (the one under it stops), a finished one leaves it and the one under it comes back.
     */
    private void follow(Application app) throws Exception {
        if (ShadowProcess.wasKilled(Process.myPid())) restart(app);
        for (boolean moved = true; moved; ) {
            moved = false;
            Intent next = nextStarted(app);
            if (next != null) {
                Activity from = top();
                if (from != null) {
                    System.out.println("activity: " + from.getClass().getName()
                            + (from.isFinishing() ? " (finished)" : "") + " started " + next);
                    if (!from.isFinishing()) mStack.getLast().pause().stop();
                }
                ShadowActivity.IntentForResult asked = from == null ? null
                        : shadowOf(from).getNextStartedActivityForResult();
                ActivityInfo info = app.getPackageManager().getActivityInfo(next.getComponent(), 0);
                String name = info.targetActivity != null ? info.targetActivity : info.name;
                if (!bringBack(name, next, info.launchMode)) {
                    mStack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next)
                            .setup());
                    if (asked != null && asked.requestCode >= 0) {
                        mAsked.put(mStack.getLast().get(), new Object[] {from, asked.intent});
                    }
                }
                moved = true;
            }
            for (Iterator<ActivityController<? extends Activity>> it = mStack.descendingIterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> controller = it.next();
                if (controller.get().isFinishing() && mStack.size() > 1) {
                    boolean wasTop = controller == mStack.getLast();
                    if (!controller.get().isDestroyed()) {
                        if (wasTop) controller.pause();
                        controller.stop().destroy();
                    }
                    it.remove();
                    Object[] asked = mAsked.remove(controller.get());
                    if (asked != null && !((Activity) asked[0]).isDestroyed()) {
                        shadowOf((Activity) asked[0]).receiveResult((Intent) asked[1],
                                shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                    }
                    if (wasTop) mStack.getLast().restart().resume().visible();
                    moved = true;
                    break;
                }
            }
            if (moved) runLooper(Long.getLong("start.seconds", 3));
        }
    }

    /** The oldest activity of the app's that was started and not yet taken on the stack, now taken; else null. */
    private Intent nextStarted(Application app) {
        collectStarted(app);
        for (Iterator<Intent> it = mStarted.iterator(); it.hasNext(); ) {
            Intent next = it.next();
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                it.remove();
                return next;
            }
        }
        return null;
    }

    private void collectStarted(Application app) {
        Deque<Intent> newer = new ArrayDeque<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) newer.addFirst(next);
        mStarted.addAll(newer);
    }

    /**
     * The app ended its process to start again (the restart settings offer): its activities go, and the launch it
     * left with the alarm manager comes, as on a phone, to an empty stack. The JVM's statics stay.
     */
    private void restart(Application app) throws Exception {
        ShadowProcess.clearKilledProcesses();
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> controller = mStack.removeLast();
            if (controller.get().isDestroyed()) continue;
            if (mStack.isEmpty() || controller.get().isFinishing()) controller.pause();
            controller.stop().destroy();
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm();
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        System.out.println("restarted: " + launch);
        ActivityInfo info = app.getPackageManager().getActivityInfo(launch.getComponent(), 0);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        mStack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup());
        runLooper(Long.getLong("start.seconds", 3));
    }

    /**
     * An activity already in the stack that the intent reaches (clear-top, single task or single top) comes back
     * to the top with the intent, the ones above it closing; false when a new one is to be made.
     */
    private boolean bringBack(String name, Intent intent, int launchMode) {
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        ActivityController<? extends Activity> found = null;
        for (ActivityController<? extends Activity> controller : mStack) {
            if (controller.get().getClass().getName().equals(name) && !controller.get().isFinishing()) {
                found = controller;
            }
        }
        if (found == null || !clearTop && !(singleTop && found == mStack.getLast())) return false;
        while (mStack.getLast() != found) {
            ActivityController<? extends Activity> above = mStack.removeLast();
            if (!above.get().isDestroyed()) above.destroy();
        }
        found.newIntent(intent);
        if (!found.get().isFinishing()) found.restart().resume().visible();
        return true;
    }

    /** Plays one user step on the screen on top; says what it did. */
    private String step(String step) {
        Activity activity = top();
        int split = step.indexOf('=');
        String verb = split < 0 ? step : step.substring(0, split);
        String arg = split < 0 ? "" : step.substring(split + 1);
        switch (verb) {
            case "wait":
                try {
                    runLooper(Long.parseLong(arg));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return "waited " + arg + " s";
            case "back": {
                List<View> over = windowsOver(activity);
                for (View window : over) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                        if (dialog.isShowing() && dialog.getWindow().getDecorView() == window) {
                            dialog.onBackPressed();
                            return "back on a dialog";
                        }
                    }
                }
                if (activity instanceof ComponentActivity) {
                    ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
                } else if (activity != null) {
                    activity.onBackPressed();
                }
                return "back on " + (activity == null ? "nothing" : activity.getClass().getSimpleName());
            }
            case "widget": {
                // A home-screen widget placed from the launcher's list: the app's provider whose name ends with X.
                try {
                    for (ActivityInfo receiver : app().getPackageManager().getPackageInfo(app().getPackageName(),
                            PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
                        XmlResourceParser info = receiver.name.endsWith(arg)
                                ? receiver.loadXmlMetaData(app().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
                                : null;
                        while (info != null && info.next() != XmlResourceParser.END_DOCUMENT) {
                            if (info.getEventType() == XmlResourceParser.START_TAG && info.getName().equals("appwidget-provider")) {
                                int layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                                        "initialLayout", 0);
                                mWidgets.add(shadowOf(AppWidgetManager.getInstance(app())).createWidget(
                                        Class.forName(receiver.name).asSubclass(AppWidgetProvider.class), layout));
                                return "placed " + receiver.name;
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return "no widget " + arg;
            }
            case "home":
                if (activity != null && !activity.isFinishing()) mStack.getLast().userLeaving().pause().stop();
                return "left the app";
            case "type": {
                int colon = arg.indexOf(':');
                View view = colon < 0 ? null : find(activity, arg.substring(0, colon));
                if (!(view instanceof EditText)) return "no text field " + arg;
                EditText field = (EditText) view;
                field.requestFocus();
                field.setText(arg.substring(colon + 1));
                int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                return "typed into " + describe(field);
            }
            case "web": {
                WebView web = null;
                List<View> roots = windowsOver(activity);
                if (activity != null) roots.add(activity.getWindow().getDecorView());
                for (int i = 0; web == null && i < roots.size(); i++) web = webView(roots.get(i));
                if (web == null) return "no web page shown";
                try {
                    WebPages.load(web);
                } catch (IOException e) {
                    return "the web page did not load: " + e;
                }
                return "loaded " + shadowOf(web).getLastLoadedUrl();
            }
            case "folder":
            case "file": {
                ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                String action = asked == null ? "" : asked.intent.getAction();
                boolean create = Intent.ACTION_CREATE_DOCUMENT.equals(action);
                if (verb.equals("folder") ? !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)
                        : !create && !Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
                    return "no " + verb + " picker shown";
                }
                collectStarted(activity.getApplication());
                mStarted.remove(asked.intent);
                try {
                    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(
                            verb.equals("folder") ? StandInStorage.tree(arg) : StandInStorage.document(arg, create)));
                } catch (IOException e) {
                    return "the file did not copy: " + e;
                }
                return "picked the " + verb + " " + arg;
            }
            case "swipe": {
                // A finger drawn half the screen's height down from its upper quarter (or up from its lower), in ten moves.
                View window = activity.getWindow().getDecorView();
                float by = ("up".equals(arg) ? -1 : 1) * window.getHeight() / 2f;
                float x = window.getWidth() / 2f, y = window.getHeight() / 2f - by / 2;
                long down = SystemClock.uptimeMillis();
                for (int i = 0; i <= 11; i++) {
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    MotionEvent event = MotionEvent.obtain(down, down + 16 * i, action, x, y + by * Math.min(i, 10) / 10, 0);
                    activity.dispatchTouchEvent(event);
                    event.recycle();
                }
                return "swiped " + (by < 0 ? "up" : "down") + " on " + activity.getClass().getSimpleName();
            }
            case "tap":
            case "longpress": {
                View view = find(activity, arg), shown = view;
                while (view != null && !(verb.equals("tap") ? view.isClickable() : view.isLongClickable())
                        && view.getParent() instanceof View) {
                    if (verb.equals("tap") && view.getParent() instanceof AdapterView) { // a row of a dialog's list
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        int at = list.getPositionForView(view);
                        list.performItemClick(view, at, list.getItemIdAtPosition(at));
                        return "pressed row " + at + " of " + describe(list);
                    }
                    view = (View) view.getParent();
                }
                if (view == null) return "nothing shown matches " + arg;
                if (verb.equals("tap") && !view.isClickable()) { // a finger down and up at its centre, as a person taps
                    int[] at = new int[2];
                    shown.getLocationInWindow(at);
                    long down = SystemClock.uptimeMillis();
                    boolean took = true;
                    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                        MotionEvent event = MotionEvent.obtain(down, down + 16 * action, action,
                                at[0] + shown.getWidth() / 2f, at[1] + shown.getHeight() / 2f, 0);
                        took &= view.dispatchTouchEvent(event);
                        event.recycle();
                    }
                    return (took ? "touched " : "nothing took the touch on ") + describe(shown);
                }
                boolean done = verb.equals("tap") ? view.performClick() : view.performLongClick();
                return (done ? "pressed " : "nothing took the press on ") + describe(view);
            }
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /**
     * The shown view that the name picks on the top window, with dialogs, sheets and popups over the activity first:
     * the one with that id name, else the one whose text or content description it is ("X@N": the N-th of them, where
     * one text shows in several places, as in a sheet's sections).
     */
    private View find(Activity activity, String name) {
        List<View> roots = windowsOver(activity);
        if (activity != null) roots.add(activity.getWindow().getDecorView());
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : null;
            if (found != null && found.isShown()) return found;
        }
        int[] nth = {1};
        if (name.matches(".*@\\d+")) {
            nth[0] = Integer.parseInt(name.substring(name.lastIndexOf('@') + 1));
            name = name.substring(0, name.lastIndexOf('@'));
        }
        for (View root : roots) {
            View found = byText(root, name, nth);
            if (found != null) return found;
        }
        // A view of a placed home-screen widget, by id name.
        for (int widget : mWidgets) {
            View found = id != 0 ? shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(id) : null;
            if (found != null && found.getVisibility() == View.VISIBLE) return found;
        }
        // A row further down a list comes into view as a person scrolls to it.
        for (View root : roots) {
            View found = scrolledTo(root, root, name);
            if (found != null) return found;
        }
        return null;
    }

    /** Scrolls each list shown under view, row by row, until what shows text is on root; null when none does. */
    private static View scrolledTo(View root, View view, String text) {
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                View found = byText(root, text, new int[] {1});
                if (found != null) return found;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = scrolledTo(root, ((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The windows (dialogs, sheets, popups) shown over the activity's own, the top one first. */
    private static List<View> windowsOver(Activity activity) {
        List<View> roots = new ArrayList<>();
        if (activity != null) {
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
            for (int i = windows.size() - 1; i >= 0; i--) {
                View root = windows.get(i);
                if (root == activity.getWindow().getDecorView()) break;
                if (root.isShown()) roots.add(root);
            }
            // A dialog that the activity showed while it was created (home's first-run tour) went in before the
            // activity's own window, and is over it all the same.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View root = dialog.getWindow().getDecorView();
                Context owner = dialog.getContext();
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                    owner = ((ContextWrapper) owner).getBaseContext();
                }
                if (dialog.isShowing() && owner == activity && root.isShown() && !roots.contains(root)) {
                    roots.add(root);
                }
            }
        }
        return roots;
    }

    /** The nth[0]-th shown view under view of that text; nth[0] counts down the ones passed. */
    private static View byText(View view, String text, int[] nth) {
        if (!view.isShown()) return null;
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view instanceof EditText && text.contentEquals(((EditText) view).getHint() + "")
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))
                && --nth[0] == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text, nth);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView && view.isShown()) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String describe(View view) {
        // A menu item's view carries the item's own id, which names no resource.
        String id = view.getId() != View.NO_ID && view.getId() >>> 24 != 0
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        return view.getClass().getSimpleName() + id;
    }

    /**
     * --browse QUERY: connects a media3 MediaBrowser to the media library service, as a car's media browser does,
     * lists the root and its first folder, searches QUERY and plays the first song found, then says what plays.
     */
    private static void browse(Application app, ComponentName component, String query) throws Exception {
        int[] found = {-1};
        MediaBrowser browser = mediaBrowser(app, component, found);
        MediaItem root = await(browser.getLibraryRoot(null)).value;
        List<MediaItem> folders = browseChildren(browser, root);
        if (!folders.isEmpty()) browseChildren(browser, folders.get(0));
        await(browser.search(query, null));
        for (long end = System.nanoTime() + Duration.ofSeconds(20).toNanos(); found[0] < 0 && System.nanoTime() < end; ) {
            runLooper(1);
        }
        List<MediaItem> songs = found[0] > 0 ? await(browser.getSearchResult(query, 0, 20, null)).value : List.of();
        System.out.println("search: " + query + " -> " + titles(songs));
        if (songs.isEmpty()) return;
        browser.setMediaItem(songs.get(0));
        browser.prepare();
        browser.play();
        runLooper(Long.getLong("start.seconds", 3));
        System.out.println("playing: " + browser.getMediaMetadata().title + " / " + browser.getMediaMetadata().artist
                + " at " + browser.getCurrentPosition() + " of " + browser.getDuration() + " ms, "
                + (browser.isPlaying() ? "playing" : "state " + browser.getPlaybackState()));
        browser.release();
    }

    /**
     * A MediaBrowser connected to the media library service, which is created as Android does when it is bound;
     * found[0] gets the count of each search's results when they are ready.
     */
    public static MediaBrowser mediaBrowser(Application app, ComponentName component, int[] found) throws Exception {
        ServiceController<? extends Service> made = Robolectric.buildService(
                Class.forName(component.getClassName()).asSubclass(Service.class)).create();
        sServices.put(component.getClassName(), made); // the one instance, which later starts of it reach
        Service service = made.get();
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(component)));
        return await(new MediaBrowser.Builder(app, new SessionToken(app, component))
                .setListener(new MediaBrowser.Listener() {
                    @Override
                    public void onSearchResultChanged(MediaBrowser browser, String query, int count,
                                                      MediaLibraryService.LibraryParams params) {
                        found[0] = count;
                    }
                }).buildAsync());
    }

    private static List<MediaItem> browseChildren(MediaBrowser browser, MediaItem parent) throws Exception {
        List<MediaItem> children = await(browser.getChildren(parent.mediaId, 0, 100, null)).value;
        System.out.println("browse: " + parent.mediaMetadata.title + " -> " + titles(children));
        return children != null ? children : List.of();
    }

    private static String titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items != null ? items : List.<MediaItem>of()) {
            titles.add(item.mediaMetadata.title + (Boolean.TRUE.equals(item.mediaMetadata.isBrowsable) ? "/" : ""));
        }
        return String.join(" | ", titles);
    }

    /** The future's value, the main looper running meanwhile (20 s at most). */
    public static <T> T await(Future<T> future) throws Exception {
        for (long end = System.nanoTime() + Duration.ofSeconds(20).toNanos(); !future.isDone() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    /** The --pref values: FILE:KEY=VALUE, FILE default for the default preferences. */
    private static void setPrefs(Application app) {
        for (String pref : System.getProperty("start.prefs", "").split(";")) {
            int colon = pref.indexOf(':');
            int split = pref.indexOf('=', colon);
            if (colon <= 0 || split < 0) continue;
            String file = pref.substring(0, colon);
            SharedPreferences prefs = file.equals("default")
                    ? PreferenceManager.getDefaultSharedPreferences(app) : app.getSharedPreferences(file, 0);
            String key = pref.substring(colon + 1, split);
            String value = pref.substring(split + 1);
            SharedPreferences.Editor editor = prefs.edit();
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                editor.putInt(key, Integer.parseInt(value));
            } else {
                editor.putString(key, value);
            }
            editor.commit();
        }
    }

    /**
     * Runs the main looper for the given seconds of real time, so answers that background threads fetch meanwhile
     * reach the screen; the looper's clock moves with it.
     */
    private static void runLooper(long seconds) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (System.nanoTime() < end) {
            startServices();
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } catch (NullPointerException e) {
                if (!recreating(e)) throw e;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Hands the starts of the app's services (from any thread, a worker's too) to them, as Android does: a service is
     * made at its first start and gets each start's intent. Each start is still printed by the report.
     */
    private static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (; sServiceStarts < started.size(); sServiceStarts++) {
            Intent intent = started.get(sServiceStarts);
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> service = sServices.get(intent.getComponent().getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                sServices.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, sServiceStarts + 1);
        }
    }

    /**
     * Whether Robolectric's recreate() of an activity threw: its last step, the new window's focus, finds no view root,
     * but the new activity is up and resumed by then, so the start goes on with it.
     */
    private static boolean recreating(RuntimeException e) {
        for (StackTraceElement at : e.getStackTrace()) {
            if (at.getClassName().equals(ActivityController.class.getName()) && at.getMethodName().equals("recreate")) {
                return true;
            }
        }
        return false;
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

    private void report(Application app, Activity activity) throws Exception {
        List<View> over = windowsOver(activity);
        View window = !over.isEmpty() ? over.get(0) : activity != null ? activity.getWindow().getDecorView() : null;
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
        // What is heard: the shared player's video and where it is, the file it plays from when it is on the phone, and
        // the captions it shows.
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        if (player != null && MiniPlayerBridge.getVideo() != null) {
            MediaItem item = player.getCurrentMediaItem();
            Uri source = item != null && item.localConfiguration != null ? item.localConfiguration.uri : null;
            System.out.println("player: " + MiniPlayerBridge.getVideo().videoId + " at " + player.getCurrentPosition()
                    + " of " + player.getDuration() + " ms, " + (player.isPlaying() ? "playing" : "paused")
                    + (source != null && "file".equals(source.getScheme()) ? ", from " + source : ""));
            for (Cue cue : player.getCurrentCues().cues) {
                if (cue.text != null) System.out.println("caption: " + cue.text);
            }
        }
        // What reached the sound output: how much, its loudest sample and its level (root mean square).
        if (mSound[0] > 0) {
            System.out.println("sound: " + mSound[0] + " samples, loudest " + mSound[1] + ", level "
                    + Math.round(Math.sqrt((double) mSound[2] / mSound[0])));
        }
        for (int widget : mWidgets) {
            System.out.println("widget: " + shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(widget)
                    .getClass().getName());
            widgetTexts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget));
        }
        collectStarted(app);
        for (Intent next : mStarted) {
            System.out.println("started activity: " + next);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started service: " + next);
        }
        try (Stream<Path> files = Files.walk(sStorage.toPath())) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("storage: "
                    + sStorage.toPath().relativize(file) + " (" + file.toFile().length() + " bytes)"));
        }
    }

    /** A placed widget's texts: the views it shows, off any window, as the launcher draws them. */
    private static void widgetTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            widgetTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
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

    /**
     * Robolectric's AppWidgetManager, which also updates the placed widgets of a provider that an update names by its
     * component, as a launcher does (Robolectric's leaves that update out).
     */
    @Implements(AppWidgetManager.class)
    public static class ProviderWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Robolectric's MediaSession, which keeps the app's sessions by their tokens, as the media session service does. */
    @Implements(MediaSession.class)
    public static class Sessions extends ShadowMediaSession {
        private static final Map<MediaSession.Token, MediaSession> sByToken = new IdentityHashMap<>();
        @RealObject
        private MediaSession mSession;

        @Implementation
        protected MediaSession.Token getSessionToken() {
            MediaSession.Token token = ReflectionHelpers.getField(mSession, "mSessionToken");
            sByToken.put(token, mSession);
            return token;
        }
    }

    /**
     * A media controller's play, pause and skips, which Robolectric's drop: as the media session service does, they
     * reach the session that the controller's token names (Sessions), and so its callback.
     */
    @Implements(MediaController.TransportControls.class)
    public static class SessionControls {
        @RealObject
        private MediaController.TransportControls mControls;

        @Implementation
        protected void play() {
            send("onPlay");
        }

        @Implementation
        protected void pause() {
            send("onPause");
        }

        @Implementation
        protected void skipToNext() {
            send("onNext");
        }

        @Implementation
        protected void skipToPrevious() {
            send("onPrevious");
        }

        private void send(String call) {
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            MediaSession session = Sessions.sByToken.get(controller.getSessionToken());
            if (session != null) {
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), call,
                        ClassParameter.from(String.class, app().getPackageName()),
                        ClassParameter.from(int.class, Process.myPid()), ClassParameter.from(int.class, Process.myUid()));
            }
        }
    }

    /**
     * Robolectric's AudioTrack, but while it plays its head moves at its sample rate on the looper's clock, as a
     * phone's output plays, rather than counting all that is written as played at once (which runs a song the
     * player decodes, a local file, to its end in a moment). Each track keeps what it has played.
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack mTrack;
        private long mPlayed;
        private long mLast = SystemClock.uptimeMillis();

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            long played = mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                    ? mPlayed + (now - mLast) * mTrack.getSampleRate() / 1000 : mPlayed;
            mPlayed = Math.min(super.getPlaybackHeadPosition(), played);
            mLast = now;
            return (int) mPlayed;
        }
    }
}
