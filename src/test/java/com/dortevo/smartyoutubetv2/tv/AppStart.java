/*
 * Starts the app the way Android does, with Robolectric as its host: the Application class that the manifest names
 * runs first, then the intent is delivered, the main looper runs, and what a person would see is written out: a PNG of
 * the window (Robolectric's native graphics), the texts on screen and any activity or service that the app started
 * next. It is no test: surefire runs it only when asked by name, as the start script does. The intent comes from system
 * properties: start.component (a class name, or package/class), start.action, start.data, start.extras (key=value
 * pairs split by ';'), start.seconds (how long the looper runs) and start.png (where the picture goes). With no
 * component it is the manifest's MAIN/LAUNCHER intent. start.prefs (FILE:KEY=VALUE, split by ';') are stored before
 * the intent goes out; start.steps (split by ';') then play a user on the screen on top: tap=X, longpress=X (X an id
 * name, or a text or content description shown), type=X:TEXT, back, home, wait=N, web (the WebView shown loads its
 * page, which Robolectric's WebView does not do: WebPages). The app's activities are kept in a stack as on a phone:
 * one it starts goes on top, one that finishes gives the screen back to the one under it (and its result to the one
 * that started it for one). The services it starts, from any thread, are made and started as Android does; the phone is
 * online and its battery charged, so WorkManager runs the app's work when its constraints are met.
 * With start.browse (a search query) a media3 MediaBrowser connects to the component, a media library service, as a
 * car's media browser does: it browses, searches and plays, and prints what it gets.
 */
package com.dortevo.smartyoutubetv2.tv;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = AppStart.PacedAudioTrack.class)
public class AppStart {
    /** The app's activities, the one on top last, as a phone's back stack holds them. */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /** An activity started for a result: the one that asked, and its request; the result goes back when it finishes. */
    private final Map<Activity, Object[]> mAsked = new HashMap<>();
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
        for (boolean moved = true; moved; ) {
            moved = false;
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && app.getPackageName().equals(next.getComponent().getPackageName())) {
                shadowOf(app).getNextStartedActivity();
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
                WebView web = activity == null ? null : webView(activity.getWindow().getDecorView());
                if (web == null) return "no web page shown";
                try {
                    WebPages.load(web);
                } catch (java.io.IOException e) {
                    return "the web page did not load: " + e;
                }
                return "loaded " + shadowOf(web).getLastLoadedUrl();
            }
            case "tap":
            case "longpress": {
                View view = find(activity, arg);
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
                boolean done = verb.equals("tap") ? view.performClick() : view.performLongClick();
                return (done ? "pressed " : "nothing took the press on ") + describe(view);
            }
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /**
     * The shown view that the name picks on the top window, with dialogs, sheets and popups over the activity first:
     * the one with that id name, else the one whose text or content description it is.
     */
    private static View find(Activity activity, String name) {
        List<View> roots = windowsOver(activity);
        if (activity != null) roots.add(activity.getWindow().getDecorView());
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : null;
            if (found != null && found.isShown()) return found;
        }
        for (View root : roots) {
            View found = byText(root, name);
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

    private static View byText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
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

    private static void report(Application app, Activity activity) throws Exception {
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
        // What is heard: the shared player's video and where it is.
        ExoPlayer player = MiniPlayerBridge.getPlayer();
        if (player != null && MiniPlayerBridge.getVideo() != null) {
            System.out.println("player: " + MiniPlayerBridge.getVideo().videoId + " at " + player.getCurrentPosition()
                    + " of " + player.getDuration() + " ms, " + (player.isPlaying() ? "playing" : "paused"));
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
