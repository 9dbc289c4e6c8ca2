/*
 * Drives the legacy android.hardware.Camera to deliver 640x480 preview frames to native code
 * identified by a cookie. Every camera operation runs on one HandlerThread. start sets running and
 * asks for the camera permission, and the result comes back on that same thread, where the camera
 * is opened, configured, given callback buffers and started. Each preview frame is copied into a
 * free slot of a fixed pool of direct buffers and handed to Camera.processCameraFrame with its
 * slot index. The slot stays taken until cameraFrameProcessed releases it, and waitForFrames
 * blocks until no slot is taken; stop and shutdown post their work to the worker and wait on
 * cameraLock for a bounded time.
 */
package com.philips.codedlightcommon;

import android.Manifest;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("deprecation")
public class Camera1 implements PermissionRequest.Callback {
  private static final int DEFAULT_SENSOR_ISO_SENSITIVITY = 100;
  private static final long CAMERA_TIMEOUT_MS = 3000;
  public static final Size CODED_LIGHT_FRAME_SIZE = new Size(640, 480);
  /**
   * 33333333 ns is one thirtieth of a second. The exposure limit below is half of it, 16666666 ns,
   * and is also the starting exposure.
   */
  private static final long FRAME_DURATION_NS = 33333333;
  private static final long EXPOSURE_TIME_LIMIT_NS = FRAME_DURATION_NS / 2;
  private static final SurfaceTexture dummy = new SurfaceTexture(0);
  private static final int NR_OF_BUFFERS = 15;
  /**
   * Must be set through PermissionActivity.setCameraContext before the constructor runs, since the
   * constructor hands it to PermissionRequest.
   */
  public static Context context;

  private long nativeCameraCookie;

  private Object cameraLock;
  private HandlerThread worker;
  private Handler workerHandler;

  private PermissionRequest permission;
  private android.hardware.Camera camera;
  private boolean running;
  private int cameraOrientation;
  /**
   * Slot i is free when frameUsed[i] is false. Both arrays are read and written under the
   * retainedFrames monitor.
   */
  private final ByteBuffer[] retainedFrames = new ByteBuffer[NR_OF_BUFFERS];
  private boolean[] frameUsed = new boolean[NR_OF_BUFFERS];

  private int positionOfCamera = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
  private float horizontalFieldOfView = 460.41968f;
  private long exposureNanos = EXPOSURE_TIME_LIMIT_NS;
  private float iso = DEFAULT_SENSOR_ISO_SENSITIVITY;

  private android.hardware.Camera.PreviewCallback previewCallback = (data, c) -> {
    // Returns -1 when every slot is in use; the frame is then dropped.
    int index = retainImage(data);
    // The array goes back to the camera even when the frame is dropped, so the camera's queue of
    // NR_OF_BUFFERS arrays stays full. The copy in retainImage has already happened, so the camera
    // refilling this array cannot change the retained frame.
    c.addCallbackBuffer(data);
    if (index < 0) {
      return;
    }
    Camera.processCameraFrame(nativeCameraCookie, index, SystemClock.elapsedRealtimeNanos(),
      CODED_LIGHT_FRAME_SIZE.getWidth(), CODED_LIGHT_FRAME_SIZE.getHeight(),
      retainedFrames[index], CODED_LIGHT_FRAME_SIZE.getWidth(), cameraOrientation,
      horizontalFieldOfView);
  };

  /**
   * The worker thread starts here and runs until shutdown quits its looper.
   */
  public Camera1(long cookie) {
    nativeCameraCookie = cookie;
    permission = new PermissionRequest(context, Manifest.permission.CAMERA, this);
    cameraLock = new Object();
    worker = new HandlerThread("camera-worker");
    worker.start();
    workerHandler = new Handler(worker.getLooper());
  }

  @Override
  public void onPermissionResult(boolean result) {
    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        // A stop that ran before the permission result has cleared running, so the camera is not
        // opened.
        if (!running) {
          return;
        }
        if (result) {
          camera = android.hardware.Camera.open(positionOfCamera);
          android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
          android.hardware.Camera.getCameraInfo(positionOfCamera, info);
          // A sensor orientation of 270 gives 180 here, and an orientation of 90 gives 0.
          cameraOrientation = info.orientation - 90;

          try {
            camera.setPreviewTexture(dummy);
            camera.setPreviewCallbackWithBuffer(previewCallback);
          } catch (IOException e) {
            e.printStackTrace();
          }

          android.hardware.Camera.Parameters parameters = camera.getParameters();
          // The fps range is given in thousandths of a frame per second, so 24 becomes the fixed
          // range 24000 to 24000.
          int fps = 24;
          parameters.setPreviewFrameRate(fps);
          parameters.setPreviewFpsRange(fps * 1000, fps * 1000);
          parameters.setPreviewSize(CODED_LIGHT_FRAME_SIZE.getWidth(),
            CODED_LIGHT_FRAME_SIZE.getHeight());
          parameters.setAutoWhiteBalanceLock(true);
          parameters.setAutoExposureLock(false);
          camera.setParameters(parameters);

          computeFieldOfView(parameters);

          PixelFormat pixelFormat = new PixelFormat();
          PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), pixelFormat);
          // For a 12-bit-per-pixel format such as NV21 this is 640*480*12/8 = 460800 bytes. Each
          // callback array and each retained slot get this size, so the put in retainImage fits
          // exactly.
          int bufferSize = CODED_LIGHT_FRAME_SIZE.getWidth() * CODED_LIGHT_FRAME_SIZE.getHeight()
            * pixelFormat.bitsPerPixel / 8;

          // Every slot is marked free again on each open.
          for (int i = 0; i < NR_OF_BUFFERS; i++) {
            frameUsed[i] = false;
            camera.addCallbackBuffer(new byte[bufferSize]);
            retainedFrames[i] = ByteBuffer.allocateDirect(bufferSize);
          }

          // This is posted, so it runs after the current task, once startPreview is done. By then
          // running and camera are set, so the saved exposure and ISO reach the camera.
          setExposureIso(exposureNanos, iso);
          camera.startPreview();
        } else {
          // Reports state 0 to native code when the permission is refused.
          status(nativeCameraCookie, 0);
        }
      }
    });
  }

  /**
   * Rebuilds a sensor width from the focal length and the reported angle, then turns it back into
   * degrees. The angle is converted to radians for tan.
   */
  private void computeFieldOfView(android.hardware.Camera.Parameters parameters) {
    // With a focal length of 4 and a reported angle of 60, the width is 2*4*tan(30°) ≈ 4.62, and
    // 2*atan(2.31/4) gives back 60 degrees.
    double horizontalAngle = parameters.getHorizontalViewAngle();
    float fakeFOCAL_LENGTH  = parameters.getFocalLength();
    float fakeSENSOR_WIDTH  = (float) Math.abs(2 * fakeFOCAL_LENGTH * Math.tan(Math.toRadians(horizontalAngle) / 2));
    horizontalFieldOfView = (float) Math.toDegrees(Math.atan((fakeSENSOR_WIDTH / 2.0) / fakeFOCAL_LENGTH) * 2);
  }

  public void start() {
    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        running = true;
        // This runs on the worker, so PermissionRequest binds its handler to the worker looper and
        // onPermissionResult arrives there.
        permission.request();
      }
    });
  }

  public void stop() {
    // The caller holds cameraLock while posting, so the worker's notify cannot come before the
    // wait. wait releases the lock and lets the worker enter its block. After CAMERA_TIMEOUT_MS
    // (3000 ms) the caller returns even if the worker has not run.
    synchronized (cameraLock) {
      workerHandler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (cameraLock) {
            running = false;

            // release the camera if it is still open
            if (camera != null) {
              camera.stopPreview();
              camera.setPreviewCallback(null);
              camera.release();
              camera = null;
            }
            cameraLock.notify();
          }
        }
      });
      try {
        cameraLock.wait(CAMERA_TIMEOUT_MS);
      } catch (InterruptedException ignored) { }
    }
  }

  /**
   * Uses the same handshake as stop. Once the looper quits, tasks posted later are not run.
   */
  public void shutdown() {
    synchronized (cameraLock) {
      workerHandler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (cameraLock) {
            worker.getLooper().quit();
            cameraLock.notify();
          }
        }
      });
      try {
        cameraLock.wait(CAMERA_TIMEOUT_MS);
      } catch (InterruptedException ignored) { }
    }
  }

  /**
   * Takes effect at the next open, since positionOfCamera is read only in onPermissionResult.
   */
  public void setCameraPosition(int pos) {
    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        // The camera2 value is turned into the legacy id: FRONT (0) becomes 1, the legacy
        // CAMERA_FACING_FRONT, and any other value 0, CAMERA_FACING_BACK.
        positionOfCamera = pos == CameraPosition.FRONT.getValue()
          ? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT : android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
      }
    });
  }

  /**
   * Applies the values at once when the camera is open. Otherwise it stores them, and the next
   * open applies them.
   */
  public void setExposureIso(long exposureNanos, float isoSensitivity) {
    workerHandler.post(new Runnable() {
      @Override
      public void run() {
        if (running && camera != null) {
          android.hardware.Camera.Parameters parameters = camera.getParameters();
          // With the default 16666666 ns this gives 16.666666 ms, then 0.016666666 s, which is
          // sent as a string.
          float exposureTimeMs = exposureNanos / 1000000.f;
          float exposureTimeSeconds = exposureTimeMs / 1000;
          parameters.set("iso-st", "" + isoSensitivity);
          parameters.set("shutter", "" + exposureTimeSeconds);
          camera.setParameters(parameters);
        } else {
          Camera1.this.exposureNanos = exposureNanos;
          iso = isoSensitivity;
        }
      }
    });
  }

  /**
   * Frees slot frameIndex for reuse and wakes waitForFrames. The index must be one that was handed
   * to processCameraFrame.
   */
  protected void cameraFrameProcessed(int frameIndex) {
    releaseImage(frameIndex);
  }

  /**
   * Runs on the preview callback thread, locking retainedFrames as releaseImage does.
   */
  private int retainImage(byte[] data) {
    synchronized (retainedFrames) {
      for (int i = 0; i < NR_OF_BUFFERS; i++) {
        if (!frameUsed[i]) {
          frameUsed[i] = true;
          // put copies data and advances the position. The clear in releaseImage resets it;
          // without that, the next put into this slot would overflow.
          retainedFrames[i].put(data);
          return i;
        }
      }
      return -1;
    }
  }

  private void releaseImage(int frameIndex) {
    synchronized (retainedFrames) {
      retainedFrames[frameIndex].clear();
      frameUsed[frameIndex] = false;
      retainedFrames.notify();
    }
  }

  /**
   * Rechecks every slot after each notify from releaseImage. Interrupts are ignored and the loop
   * keeps waiting.
   */
  public void waitForFrames() {
    synchronized (retainedFrames) {
      while (!allFramesReleased()) {
        try {
          retainedFrames.wait();
        } catch (InterruptedException ignored) { }
      }
    }
  }

  /**
   * The caller must hold the retainedFrames lock.
   */
  private boolean allFramesReleased() {
    for (int i = 0; i < retainedFrames.length; i++) {
      if (frameUsed[i]) {
        return false;
      }
    }
    return true;
  }

  native public static void status(long cookie, int state);
}
