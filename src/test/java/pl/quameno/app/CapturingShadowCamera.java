package pl.quameno.app;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Keeps the camera the QR scanner opened, which Robolectric does not hand back otherwise. */
@Implements(Camera.class)
public class CapturingShadowCamera extends ShadowCamera {
    public static Camera lastOpened;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }
}
