/*
 * Drives the app from a command line or from the tests through static helpers. The helpers share
 * the current ActivityController, the paused background executor and a count of events already
 * printed. main passes its arguments to run() in a system property so that JUnit's Robolectric
 * runner hosts the run; run() reads the -- options, calls device() and launch(), then performs
 * each step and prints its result with show(). device() must come before launch(), because
 * launch() and every step end in settle(), which drains the executor that device() creates.
 */
package eu.garvivik.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app as its users do, on Robolectric, the Android host here. FlashlightApp
 * and MainActivity come from the manifest; each argument is a device option or a step, and after
 * the start and after each step one line tells what the user sees. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static PausedExecutorService background;
    static ActivityController<MainActivity> controller;
    static int eventsShown;

    public static void main(String[] args) {
        // Arguments are joined with spaces and split again in run(), so an argument that contains
        // a space becomes several.
        System.setProperty("start.args", String.join(" ", args));
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With no arguments the split gives one empty string, which the step loop skips.
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        String flash = "torch";
        boolean online = true;
        ApiClient.baseUrl = "http://127.0.0.1:8181/";
        int i = 0;
        // Options are read only before the first step, and an unknown option starting with -- is
        // passed over silently. --flash and --server take the next argument as their value.
        for (; i < args.length && args[i].startsWith("--"); i++) {
            if (args[i].equals("--flash")) flash = args[++i];
            else if (args[i].equals("--offline")) online = false;
            else if (args[i].equals("--server")) ApiClient.baseUrl = args[++i];
        }
        device(flash, online);
        launch(null);
        show("start", true);
        for (; i < args.length; i++) {
            if (args[i].isEmpty()) continue;
            show(args[i], step(args[i]));
        }
    }

    /** Sets up the device: its flash ("torch", "on" or "none") and its network. */
    static void device(String flash, boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        // "on" gives a camera with only the off and on modes. "torch" and "none" both give off and
        // torch; "none" differs only in reporting no flash feature.
        ShadowCopyingCamera.flashModes = flash.equals("on") ? "off,on" : "off,torch";
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, !flash.equals("none"));
        // Only the offline case changes the network, so a later call with true does not restore a
        // network that an earlier call removed.
        if (!online)
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A fresh executor is created on each call. AsyncTasks started after this wait in it until
        // settle() runs them, and tasks left in an earlier executor never run.
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Starts MainActivity as the launcher does, from the manifest's launcher entry, or from an intent. */
    @SuppressWarnings("unchecked")
    static MainActivity launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null)
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible. The
        // previous controller is replaced without being destroyed.
        controller = Robolectric.buildActivity(activity, intent).setup();
        settle();
        return controller.get();
    }

    /** Runs the queued background tasks and the main thread's messages, as the device would. */
    static void settle() {
        // Background tasks run before the main looper idles, so results they post are delivered in
        // the same pass. The loop repeats while main-thread work has queued more background tasks.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    /** Lets ms milliseconds pass, printing each change of the light; gives the times of the changes. */
    static List<Long> waitFor(long ms, boolean print) throws InterruptedException {
        List<Long> changes = new ArrayList<>();
        // Timing uses the wall clock and real sleeps, so flash threads run at their own pace, and
        // two changes within one poll cancel out unseen. Times are measured from begin; for
        // example, [120, 370] records a change at 120 ms and another at 370 ms.
        long begin = System.currentTimeMillis();
        boolean was = lightOn();
        while (System.currentTimeMillis() - begin < ms) {
            Thread.sleep(2);
            settle();
            boolean now = lightOn();
            if (now != was) {
                changes.add(System.currentTimeMillis() - begin);
                if (print) System.out.println("  +" + changes.get(changes.size() - 1) + " ms light " + (now ? "on" : "off"));
                was = now;
            }
        }
        return changes;
    }

    /** Does one step; true when it started a new activity. */
    static boolean step(String step) throws Exception {
        MainActivity activity = controller.get();
        if (step.startsWith("wait:")) {
            waitFor(Long.parseLong(step.substring(5)), true);
        } else if (step.equals("leave")) {
            controller.pause().stop();
        } else if (step.equals("return")) {
            controller.restart().resume();
        } else if (step.equals("back")) {
            // The activity is destroyed only if onBackPressed finished it; otherwise it is
            // stopped, as when the app moves to the background.
            activity.onBackPressed();
            if (activity.isFinishing()) controller.pause().stop().destroy();
            else controller.pause().stop();
        } else if (step.equals("notification")) {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The content intent of notification 11 opens a fresh activity after the current one
            // is destroyed. launch() already settles, so this returns before the final settle()
            // and reports a new activity.
            Intent intent = shadowOf(shadowOf(manager).getNotification(11).contentIntent).getSavedIntent();
            controller.destroy();
            launch(intent);
            return true;
        } else {
            // a stopped blink ends on its lit half: watch it until then
            Thread blinking = activity.flashThread;
            tap(step);
            // The old thread is joined when the tap cleared or replaced flashThread. The join has
            // no time limit.
            if (blinking != null && blinking != activity.flashThread)
                blinking.join();
        }
        settle();
        return false;
    }

    /** Taps the view with this id name, on the screen or in the dialog that is showing. */
    static void tap(String idName) {
        MainActivity activity = controller.get();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing())
            view = dialog.findViewById(id);
        // A missing or hidden view is reported and skipped, so a run goes on after a wrong step.
        if (view == null || !view.isShown())
            System.out.println("  " + idName + " is not shown");
        else
            view.performClick();
    }

    /** The camera that the activity holds open, or null. */
    static Camera camera(MainActivity activity) {
        // Reads MainActivity's private camera field by reflection, so renaming that field breaks
        // this helper and every test that uses it.
        return ReflectionHelpers.getField(activity, "camera");
    }

    /** Whether the light is on: the camera's torch or flash lit, or the white screen shown white. */
    static boolean lightOn() {
        MainActivity activity = controller.get();
        Camera camera = camera(activity);
        if (camera != null) {
            ShadowCamera shadow = shadowOf(camera);
            String mode = camera.getParameters().getFlashMode();
            // A camera counts as lit only while it is open, previewing and set to a mode other
            // than off, as read through a fresh getParameters().
            if (!shadow.isReleased() && shadow.isPreviewing() && !Camera.Parameters.FLASH_MODE_OFF.equals(mode))
                return true;
        }
        View white = activity.findViewById(R.id.no_led_bg);
        // The white screen counts only when it is visible with a plain white ColorDrawable
        // background. Any other color or drawable reads as dark.
        return white.getVisibility() == View.VISIBLE && white.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) white.getBackground()).getColor() == Color.WHITE;
    }

    static String image(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        // Names the resource the drawable was loaded from and adds (hidden) when the view is
        // invisible or gone. For example, a gone sos_btn showing sos gives sos(hidden), and no
        // drawable gives none.
        String name = view.getDrawable() == null ? "none"
                : activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
        return view.getVisibility() == View.VISIBLE ? name : name + "(hidden)";
    }

    static void texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    }

    /** The analytics events logged so far, by name. */
    static List<String> events() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            names.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        return names;
    }

    /** Prints the analytics events logged since the last call, then what the user sees. */
    static void show(String step, boolean created) {
        MainActivity activity = controller.get();
        List<String> events = events();
        // eventsShown is a running index into events(), which only grows during a run, so each
        // event is printed once.
        for (; eventsShown < events.size(); eventsShown++)
            System.out.println("  event " + events.get(eventsShown));
        StringBuilder line = new StringBuilder(step + ": light " + (lightOn() ? "on" : "off"));
        line.append(" | button_img=").append(image(activity, R.id.button_img))
                .append(" background_img=").append(image(activity, R.id.background_img))
                .append(" one_btn=").append(image(activity, R.id.one_btn))
                .append(" two_btn=").append(image(activity, R.id.two_btn))
                .append(" three_btn=").append(image(activity, R.id.three_btn))
                .append(" sos_btn=").append(image(activity, R.id.sos_btn));
        if (activity.findViewById(R.id.no_led_bg).getVisibility() == View.VISIBLE)
            line.append(" | white screen shown");
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
            line.append(" | screen kept on");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), texts);
            line.append(" | dialog ").append(texts);
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications())
            line.append(" | notification ").append(posted.getId()).append(" \"")
                    .append(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
        line.append(" | run_counter=").append(SettingsStore.getRunCounter(activity))
                .append(" voteinterval=").append(SettingsStore.getVoteInterval(activity));
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // printed once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null && started.getData() != null)
            line.append(" | started ").append(started.getData());
        // The last requested permission stays set, so it is printed only for a step that created
        // an activity.
        if (created && shadowOf(activity).getLastRequestedPermission() != null)
            line.append(" | permission asked: ")
                    .append(String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println(line);
    }
}
