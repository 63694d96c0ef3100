/*
 * Lets Start.device set the flash modes that each camera reports. Every getParameters() call
 * returns an independent snapshot, so the app's changes reach the camera only through
 * setParameters.
 */
package eu.garvivik.flashlight;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test stand-in for the device camera. Robolectric's camera hands back one Parameters object on
 * every getParameters() call; a real camera hands back a fresh copy, and so does this one. Each
 * camera opens with its flash off and the flash modes in flashModes.
 */
@Implements(Camera.class)
public class ShadowCopyingCamera extends ShadowCamera {

    /**
     * This is read at each open, so a change affects only cameras opened after it.
     */
    public static String flashModes = "off,torch";

    @RealObject
    private Camera realCamera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        // flash-mode-values is the key that Camera.Parameters.getSupportedFlashModes reads as a
        // comma-separated list.
        parameters.set("flash-mode-values", flashModes);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return camera;
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        // Parameters has no public constructor, so reflection builds one for this camera. flatten
        // and unflatten then copy every key through its string form.
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ClassParameter.from(Camera.class, realCamera));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }
}
