package eu.garvivik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity open(String flash) throws Exception {
        Start.device(flash, false);
        return Start.launch(null);
    }

    static Camera camera(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "camera");
    }

    @Test
    public void opensWithTorchAndTurnsItOnAndOff() throws Exception {
        MainActivity activity = open("torch");
        assertTrue(activity.getApplication() instanceof FlashlightApp);
        assertEquals("bg_turn_off", Start.image(activity, R.id.background_img));
        assertEquals("button_off", Start.image(activity, R.id.button_img));
        assertEquals(131 * MainActivity.getScreenHeight(activity) / 1920, activity.findViewById(R.id.one_btn).getLayoutParams().width);
        assertTrue(Start.events().contains("status_flash_torch"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Start.step("toggle_btn");
        assertTrue(Start.lightOn());
        assertEquals("button_on", Start.image(activity, R.id.button_img));
        assertEquals("bg_turn_on", Start.image(activity, R.id.background_img));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(Start.events().contains("flash_on"));

        ShadowCamera lit = shadowOf(camera(activity));
        Start.step("toggle_btn");
        assertFalse(Start.lightOn());
        assertEquals("button_off", Start.image(activity, R.id.button_img));
        assertTrue(lit.isReleased());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(Start.events().contains("flash_off"));
    }
}
