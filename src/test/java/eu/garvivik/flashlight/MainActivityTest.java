/*
 * Drives MainActivity through Start's steps on three kinds of device: one with a torch flash, one
 * whose flash has only the "on" mode, and one with no flash, where a white screen serves as the
 * light. Every test opens offline, which sends no server request, so no MockWebServer is needed.
 * After each step the tests read the light with Start.lightOn and the screen with Start.image and
 * Start.events.
 */
package eu.garvivik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity open(String flash) throws Exception {
        Start.device(flash, false);
        return Start.launch(null);
    }

    @Test
    public void opensWithTorchAndTurnsItOnAndOff() throws Exception {
        MainActivity activity = open("torch");
        assertTrue(activity.getApplication() instanceof FlashlightApp);
        assertEquals("bg_turn_off", Start.image(activity, R.id.background_img));
        assertEquals("button_off", Start.image(activity, R.id.button_img));
        // The expected width scales 131 px on a 1920-px-high screen to the actual height, using
        // integer division. For example, a 960-px-high screen gives 131*960/1920 = 65.5, truncated
        // to 65.
        assertEquals(131 * MainActivity.getScreenHeight(activity) / 1920, activity.findViewById(R.id.one_btn).getLayoutParams().width);
        assertTrue(Start.events().contains("status_flash_torch"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Start.step("toggle_btn");
        assertTrue(Start.lightOn());
        assertEquals("button_on", Start.image(activity, R.id.button_img));
        assertEquals("bg_turn_on", Start.image(activity, R.id.background_img));
        // ShadowCopyingCamera hands out a copy of the stored parameters, so this check sees torch
        // mode only if the app passed it through setParameters.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Start.camera(activity).getParameters().getFlashMode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(Start.events().contains("flash_on"));

        // The shadow is captured while the camera is lit. The release check below then still looks
        // at that camera, even if the activity clears or replaces its field.
        ShadowCamera lit = shadowOf(Start.camera(activity));
        Start.step("toggle_btn");
        assertFalse(Start.lightOn());
        assertEquals("button_off", Start.image(activity, R.id.button_img));
        assertTrue(lit.isReleased());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(Start.events().contains("flash_off"));
    }

    @Test
    public void lightsTheWhiteScreenWithoutFlash() throws Exception {
        MainActivity activity = open("none");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.no_flash_txt),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.no_flash_dialog_txt)).getText().toString());
        assertTrue(Start.events().contains("status_no_flash"));

        Start.step("toggle_btn");
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_led_bg).getVisibility());
        assertTrue(Start.lightOn());
        // A brightness of 1f is full. It has to return to BRIGHTNESS_OVERRIDE_NONE, the user's own
        // setting, once the white screen is tapped away.
        assertEquals(1f, window.screenBrightness, 0f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(Start.events().contains("white_bg_on"));

        Start.step("no_led_bg");
        assertEquals(View.GONE, activity.findViewById(R.id.no_led_bg).getVisibility());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(Start.events().contains("white_bg_off"));

        Start.step("yes_no_flash_dialog_btn");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Start.events().contains("ok_no_flash"));
    }

    @Test
    public void strobesEvenlyAndStopsWithTheLightOn() throws Exception {
        MainActivity activity = open("torch");
        Start.step("three_btn");
        assertTrue(Start.events().contains("flash_on"));
        assertEquals("three_act", Start.image(activity, R.id.three_btn));
        assertTrue(Start.events().contains("strobe_3"));
        // changes holds times measured from the start of the wait, so the loop from i = 1 checks
        // only the gaps between changes. For example, [120, 370, 620, 870] gives three gaps of 250
        // ms. The wide bounds allow for the polling and for real-time scheduling.
        List<Long> changes = Start.waitFor(1000, false);
        assertTrue(changes.toString(), changes.size() >= 4);
        for (int i = 1; i < changes.size(); i++) {
            long half = changes.get(i) - changes.get(i - 1);
            assertTrue(changes.toString(), half >= 50 && half <= 600);
        }

        // Choosing another speed moves the active image from three to two. Tapping the active
        // speed again stops the strobe.
        Start.step("two_btn");
        assertEquals("two_act", Start.image(activity, R.id.two_btn));
        assertEquals("three", Start.image(activity, R.id.three_btn));
        Start.step("two_btn");
        assertEquals("two", Start.image(activity, R.id.two_btn));
        assertTrue(Start.lightOn());
        // 600 ms with no change shows that the strobe stopped on its lit half and stays there.
        assertTrue(Start.waitFor(600, false).isEmpty());
    }

    @Test
    public void blinksTheWhiteScreenWithoutFlash() throws Exception {
        MainActivity activity = open("none");
        Start.step("three_btn");
        assertTrue(Start.events().contains("white_bg_on"));
        assertTrue(Start.waitFor(500, false).size() >= 2);
        Start.step("three_btn");
        assertTrue(Start.lightOn());

        // The blink is started again so that destroying the activity, rather than a tap, has to
        // stop it.
        Start.step("three_btn");
        Thread blinking = activity.flashThread;
        // The controller is driven directly, not through Start.step, because step joins a blink
        // thread only when a tap changes flashThread.
        Start.controller.pause().stop().destroy();
        // The join waits at most one second, so a thread that outlives the destroy fails the test
        // instead of hanging it.
        blinking.join(1000);
        assertFalse(blinking.isAlive());
    }

    @Test
    public void signalsSosAndStopsWithTheLightOn() throws Exception {
        MainActivity activity = open("torch");
        // SOS starts from a lit torch, so the pattern's first change may be that torch going dark.
        Start.step("toggle_btn");
        Start.step("sos_btn");
        assertEquals("sos_act", Start.image(activity, R.id.sos_btn));
        assertTrue(Start.events().contains("sos"));
        // the first letter: dark 100 ms, then three flashes of 300 ms with 300 ms gaps, then 800 ms dark
        List<Long> changes = Start.waitFor(2000, false);
        if (!changes.isEmpty() && changes.get(0) < 50)
            changes.remove(0); // the lit torch going dark as the pattern begins
        // With the timing above, changes fall near 100, 400, 700, 1000, 1300 and 1600 ms. The next
        // flash would come at 2400 ms, outside the 2 s window, so exactly six changes appear, each
        // about 300 ms apart.
        assertEquals(changes.toString(), 6, changes.size());
        for (int i = 1; i < changes.size(); i++) {
            long step = changes.get(i) - changes.get(i - 1);
            assertTrue(changes.toString(), step >= 200 && step <= 700);
        }

        Start.step("sos_btn");
        assertEquals("sos", Start.image(activity, R.id.sos_btn));
        assertTrue(Start.lightOn());
    }

    @Test
    public void keepsTheLightInTheBackgroundAndTurnsItOffFromTheNotification() throws Exception {
        MainActivity activity = open("torch");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowCamera idle = shadowOf(Start.camera(activity));
        Start.step("leave");
        assertTrue(idle.isReleased());
        assertEquals(0, notifications.size());
        Start.step("return");

        Start.step("toggle_btn");
        Start.step("leave");
        assertTrue(Start.lightOn());
        // Id 11 is also the id that Start's notification step opens, so both must match the id the
        // app posts under.
        Notification notification = notifications.getNotification(11);
        assertEquals(activity.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getString(R.string.flashlight_on_txt), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("turn_off_flash", false));
        Start.step("return");
        assertEquals(0, notifications.size());

        // Back with the light on only moves the app to the background. The activity is not
        // finishing and the light stays lit.
        Start.step("back");
        assertFalse(activity.isFinishing());
        assertTrue(Start.lightOn());
        // The notification step destroys this activity and launches a new one from the saved
        // intent, so the later checks use Start.controller.get().
        Start.step("notification");
        assertFalse(Start.lightOn());
        assertEquals("button_off", Start.image(Start.controller.get(), R.id.button_img));
        assertEquals("flash_off", Start.events().get(Start.events().size() - 1));
    }

    @Test
    public void classesTheFlashByItsModes() throws Exception {
        // The "on" device lists only the off and on flash modes, with no torch. sos_btn and
        // one_btn are therefore hidden, and the light uses FLASH_MODE_ON with autofocus.
        MainActivity activity = open("on");
        assertTrue(Start.events().contains("status_flash_on"));
        assertEquals(View.GONE, activity.findViewById(R.id.sos_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.one_btn).getVisibility());
        Start.step("toggle_btn");
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Start.camera(activity).getParameters().getFlashMode());
        assertTrue(shadowOf(Start.camera(activity)).hasRequestedAutoFocus());
        assertTrue(Start.lightOn());

        // device() is not called again, so the system still reports a flash feature. Only the
        // camera's mode list, which is read at each open, drops to off, and the new launch must
        // still show the no-flash dialog.
        ShadowCopyingCamera.flashModes = "off";
        Start.launch(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Start.events().contains("status_no_flash"));
    }
}
