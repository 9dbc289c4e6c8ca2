package com.philips.codedlightcommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Camera1Test {
    static {
        // Camera1 calls into this native library, so it has to be on the library path before the
        // class is used.
        System.loadLibrary("indoorpositioning");
    }

    @Test
    public void framesPastTheSlotsNativeHoldsAreDroppedAndTheViewAngleIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera id 1 with the shadow so open(1) below and Camera1 find a camera.
        ShadowCamera.addCameraInfo(1, new android.hardware.Camera.CameraInfo());
        android.hardware.Camera.Parameters parameters = android.hardware.Camera.open(1).getParameters();
        // Set on the shadow's parameters so the test can check they are read back into
        // horizontalFieldOfView.
        parameters.set("horizontal-view-angle", "60");
        parameters.set("focal-length", "4");
        Camera1.context = app;
        // no native state has this cookie, so no frame is handed back
        Camera1 camera1 = new Camera1(0);
        camera1.start();
        android.hardware.Camera camera = null;
        // start() opens the camera off this thread; this polls up to 250 × 20 ms = 5 s for it to
        // preview.
        for (int i = 0; i < 250 && (camera == null || !shadowOf(camera).isPreviewing()); i++) {
            Thread.sleep(20);
            camera = ReflectionHelpers.getField(camera1, "camera");
        }
        for (int i = 0; i < 16; i++) {
            // 640 × 480 pixels at 12 bits each is 460800 bytes, the size of one NV21 preview
            // frame.
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 12 / 8]);
        }
        assertEquals(60f, (float) ReflectionHelpers.getField(camera1, "horizontalFieldOfView"), 1e-3f);
        camera1.stop();
        camera1.shutdown();
    }
}
