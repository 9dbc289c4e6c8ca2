/*
 * Drives a camera2 device whose frames go to native code: each 640x480 YUV frame is passed with a
 * timestamp mapped onto the system clock, then held in a slot until native code releases it.
 * Public start and stop are serialized on a permission thread, which runs the internal open,
 * start, stop and close steps. Each of those steps posts work to the camera worker thread and
 * blocks on cameraLock until a camera callback notifies or CAMERA_TIMEOUT_MS passes. Usable
 * cameras are collected from availability callbacks, and exposure changes become capture requests
 * that are submitted one at a time from a queue.
 */
package com.philips.codedlightcommon;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Camera implements PermissionRequest.Callback {
    private static final String TAG = "Camera";
    private static final Size CODED_LIGHT_FRAME_SIZE = new Size(640, 480);
    /**
     * Used both as the ImageReader's maximum image count and as the number of retention slots, so
     * every acquirable image can be held in a slot.
     */
    private static final int NR_OF_BUFFERS = 15;
    private static final int DEFAULT_SENSOR_ISO_SENSITIVITY = 100;
    /**
     * 33,333,333 ns per frame gives about 30 frames per second.
     */
    private static final long FRAME_DURATION_NS = 33333333L;
    /**
     * Upper bound applied to every requested exposure; at about 1/60 s it is half of
     * FRAME_DURATION_NS.
     */
    private static final long EXPOSURE_TIME_LIMIT_NS = 16666666L;
    private static final long CAMERA_TIMEOUT_MS = 3000l;
    /**
     * Must be assigned before any instance is built, since the constructor throws while it is
     * null.
     */
    public static Context context = null;
    /**
     * Opaque value from native code, passed back unchanged on every native call.
     */
    private long nativeCameraCookie;
    private final Object cameraLock = new Object();
    private final Object permissionLock = new Object();
    private HandlerThread worker;
    private Handler workerHandler;

    private HandlerThread workerPermission;
    private Handler workerHandlerPermission;
    private CameraDevice openedCamera;
    private CameraManager cameraManager;
    private PermissionRequest permission;
    private boolean running;

    /**
     * Filled asynchronously from availability callbacks; iteration locks the list itself, as a
     * synchronized list requires.
     */
    private final List<UsableCamera> usableCameras = Collections.synchronizedList(new ArrayList<UsableCamera>());

    /**
     * Chosen by setCameraPosition, or else picked by internalOpen through getUsableCamera; it also
     * caches the focal length in pixels (fc).
     */
    private UsableCamera cameraInUse;

    private final Object retainMutex = new Object();
    /**
     * A non-null slot holds a frame that native code has not yet released; the slot index is the
     * frame index given to native code.
     */
    private final Image[] retainedFrames = new Image[NR_OF_BUFFERS];

    private CameraCaptureSession previewSession;
    /**
     * Cleared by internalStart so that the first frame of each session resets the timestamp
     * reference.
     */
    private boolean once = false;
    private int avgPixelCounter = 0;

    private ImageReader codedLightFramesReader;

    private long cameraTimestampFrame0;
    private long systemTimestampFrame0;

    /**
     * ptr is stored as the native cookie. Availability callbacks begin arriving on the worker
     * thread right after registration, so usableCameras may still be empty when this returns.
     */
    public Camera(long ptr) {
        if (context == null) {
            throw new RuntimeException("A context should have been provided to the camera wrapper before it is initialized");
        }
        this.nativeCameraCookie = ptr;
        permission = new PermissionRequest(Camera.context, Manifest.permission.CAMERA, this);

        worker = new HandlerThread("camera-worker");
        worker.start();
        workerHandler = new Handler(worker.getLooper());

        workerPermission = new HandlerThread("camera-worker-permission");
        workerPermission.start();
        workerHandlerPermission = new Handler(workerPermission.getLooper());

        cameraManager = ((CameraManager) Camera.context.getSystemService(Context.CAMERA_SERVICE));
        try {
            cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (cameraManager != null) {
            cameraManager.registerAvailabilityCallback(cameraAvailabilityCallback, workerHandler);
        }
    }

    /**
     * Blocks the caller until the worker has unregistered the callback and quit both loopers, or
     * until the timeout expires.
     */
    public void shutdown() {

        Log.d(TAG, "shutdown() called");

        synchronized (cameraLock) {
            this.workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (cameraLock) {
                        cameraManager.unregisterAvailabilityCallback(cameraAvailabilityCallback);
                        worker.getLooper().quit();
                        workerPermission.getLooper().quit();
                        cameraLock.notify();
                    }
                }
            });
            try {
                // wait releases cameraLock, so the posted task can acquire it and notify.
                cameraLock.wait(CAMERA_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for camera to stop -> we may crash if frames are received after this");
            }
        }
    }

    /**
     * Keeps the first listed camera that faces the requested way. If no camera matches,
     * cameraInUse keeps its previous value, which may be null.
     */
    public void setCameraPosition(int cameraPosition) throws CameraAccessException {
        CameraPosition selectedPosition = CameraPosition.fromValue(cameraPosition);
        synchronized (usableCameras) {
            for (UsableCamera c : usableCameras) {
                if (selectedPosition == CameraPosition.BACK && c.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraInUse = c;
                    break;
                }
                if (selectedPosition == CameraPosition.FRONT && c.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraInUse = c;
                    break;
                }
            }
        }
    }

    /**
     * Runs on the worker thread for each new image, and only while a capture session is set.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            if (previewSession != null) {
                try {
                    // Throws IllegalStateException when NR_OF_BUFFERS images are already acquired;
                    // the catch below drops the frame.
                    Image frame = imageReader.acquireNextImage();

                    if (Float.isNaN(cameraInUse.fc)) {
                        // Focal length in pixels, computed once per camera as half the frame width
                        // over tan(half the horizontal field of view). Example: width 640 and a
                        // 60° field give 320 / tan(30°) ≈ 554.3. It stays NaN if the field of view
                        // is NaN.
                        cameraInUse.fc = (float) (frame.getWidth() / 2.0 / Math.tan(Math.toRadians(cameraInUse.horizontalFieldOfView) / 2.0));
                    }

                    // Returns -1 when all NR_OF_BUFFERS slots hold frames not yet released by
                    // native code; the frame is then dropped.
                    int index = retainImage(frame);
                    if (index < 0) {
                        frame.close();
                        return;
                    }

                    if (!once) {
                        once = true;

                        // First frame after start: record the camera and system timestamps as reference
                        cameraTimestampFrame0 = frame.getTimestamp();
                        systemTimestampFrame0 = SystemClock.elapsedRealtimeNanos();
                    }

                    // Frame time relative to the first frame, mapped onto the system clock
                    long adjustedFrameTimeNs = frame.getTimestamp() - cameraTimestampFrame0;
                    // Example: with frame-0 stamps camera 5,000,000,000 and system 9,000,000,000,
                    // a frame stamped 5,033,333,333 maps to 9,033,333,333.
                    long systemTimestampForFrame = systemTimestampFrame0 + adjustedFrameTimeNs;

                    // Plane 0 of a YUV_420_888 image is the luma plane. The buffer stays valid
                    // until releaseImage closes the frame after cameraFrameProcessed.
                    Camera.processCameraFrame(nativeCameraCookie, index, systemTimestampForFrame, frame.getWidth(), frame.getHeight(), frame.getPlanes()[0].getBuffer(), frame.getPlanes()[0].getRowStride(), cameraInUse.orientation, cameraInUse.fc);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Dropped camera frame, because no buffers available.");
                }
            }
        }
    };

    /**
     * Every outcome notifies cameraLock, which ends the wait in internalStart.
     */
    private final CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            synchronized (cameraLock) {
                try {
                    previewSession = session;
                    // A default request goes first, with the exposure limit and the default ISO.
                    CaptureRequest cr = createCaptureRequest(previewSession, EXPOSURE_TIME_LIMIT_NS, DEFAULT_SENSOR_ISO_SENSITIVITY);
                    setRepeatingRequest(previewSession, cr);
                    // Posts another request built from the stored exposure and ISO. By the time it
                    // runs on the worker, previewSession is set, so it is queued behind the
                    // default request.
                    setExposureIso(exposureNanos, iso);
                } catch (CameraAccessException e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    cameraLock.notify();
                }
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            synchronized (cameraLock) {
                Log.e(TAG, "Failed to configure session!");
                cameraLock.notify();
            }
        }

    };

    /**
     * Together with pendingRequests, makes request changes take effect one after another: the next
     * queued request is submitted only after the current one completes once.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {

        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            // A failed request is removed but the next one is not submitted here; the queue
            // advances only on completion.
            if (pendingRequests.contains(request)) {
                pendingRequests.remove(request);
            }
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
            Log.e("ZZ", "aborted");
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            // Example: with the queue [A, B], A's completion leaves [B], and B becomes the
            // repeating request. Later completions of B find nothing to remove and leave an empty
            // queue alone.
            pendingRequests.remove(request);
            if (pendingRequests.size() > 0) {
                try {
                    session.setRepeatingRequest(pendingRequests.get(0), captureCallback, workerHandler);
                } catch (CameraAccessException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

    };

    /**
     * Read and written only on the worker thread; its head is the request currently repeating.
     */
    private List<CaptureRequest> pendingRequests = new ArrayList<>();
    /**
     * Exposure and ISO saved by setExposureIso while no session exists, and applied in
     * onConfigured.
     */
    private long exposureNanos = EXPOSURE_TIME_LIMIT_NS;
    private float iso = DEFAULT_SENSOR_ISO_SENSITIVITY;

    private CameraManager.AvailabilityCallback cameraAvailabilityCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(@NonNull String id) {
            Log.d(TAG, "onCameraAvailable (id=" + id + ")");
            try {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                // Only cameras that can turn auto-exposure off are kept, because every capture
                // request sets AE mode off.
                if (UsableCamera.isUsable(cameraCharacteristics)) {
                    UsableCamera u = UsableCamera.get(id, cameraCharacteristics);
                    usableCameras.add(u);
                }
            } catch (CameraAccessException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "IllegalArgumentException while getting cameraCharacteristics -> silently discarding");
            }
        }

        @Override
        public void onCameraUnavailable(@NonNull String id) {
            Log.d(TAG, "onCameraUnavailable (id=" + id + ")");
            if (openedCamera != null && openedCamera.getId().equals(id)) {
            }
        }
    };

    /**
     * Every callback notifies cameraLock, which ends the wait in internalOpen or internalClose.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            synchronized (cameraLock) {
                Log.d(TAG, "onOpened (id=" + camera.getId() + ")");
                openedCamera = camera;
                cameraLock.notify();
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            synchronized (cameraLock) {
                Log.d(TAG, "onError (id=" + camera.getId() + ")");
                if (openedCamera != null && openedCamera.getId().equals(camera.getId())) {
                    openedCamera = null;
                }
                camera.close();
                cameraLock.notify();
                // Status 0 is reported to native code on a device error and on a failed open.
                Camera.status(nativeCameraCookie, 0);
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            synchronized (cameraLock) {
                Log.d(TAG, "onDisconnected (id=" + camera.getId() + ")");
                if (openedCamera != null && openedCamera.getId().equals(camera.getId())) {
                    openedCamera = null;
                }
                camera.close();
                cameraLock.notify();
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            synchronized (cameraLock) {
                Log.d(TAG, "onClosed (id=" + camera.getId() + ")");
                cameraLock.notify();
            }
        }
    };

    /**
     * Must run off the worker thread: the posted task runs there, so a caller on that thread would
     * wait out the full timeout. The wait ends when onOpened or onError notifies, or immediately
     * when no usable camera exists.
     */
    private void internalOpen() {
        Log.d(TAG, "open() called");
        synchronized (cameraLock) {
            this.workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (cameraLock) {
                        try {
                            if (cameraInUse == null) {
                                cameraInUse = getUsableCamera();
                                if (cameraInUse == null) {
                                    cameraLock.notify();
                                    return;
                                }
                            }
                            // Opening completes asynchronously through cameraStateCallback. A
                            // missing camera permission surfaces as the SecurityException below.
                            cameraManager.openCamera(cameraInUse.id, cameraStateCallback, workerHandler);
                        } catch (SecurityException e) {
                            Camera.status(nativeCameraCookie, 0);
                            Log.e(TAG, e.getMessage(), e);
                            cameraLock.notify();
                        } catch (CameraAccessException e) {
                            Camera.status(nativeCameraCookie, 0);
                            Log.e(TAG, e.getMessage(), e);
                            cameraLock.notify();
                        }
                    }
                }
            });
            try {
                cameraLock.wait(CAMERA_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while waiting for camera to be opened -> ignoring");
            }
        }
    }

    /**
     * With an open device, close() leads to onClosed, which notifies; without one, the task
     * notifies directly.
     */
    private void internalClose() {
        Log.d(TAG, "close() called");
        synchronized (cameraLock) {
            this.workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (cameraLock) {
                        if (openedCamera != null) {
                            openedCamera.close();
                            openedCamera = null;
                        } else {
                            cameraLock.notify();
                        }
                    }
                }
            });
            try {
                cameraLock.wait(CAMERA_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while waiting for camera to be closed -> ignoring");
            }
        }
    }

    /**
     * The wait ends in onConfigured or onConfigureFailed once the session is configured, or right
     * away if no device is open or session creation throws.
     */
    private void internalStart() {
        Log.d(TAG, "start() called");
        synchronized (cameraLock) {
            once = false;
            this.workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (cameraLock) {
                        if (openedCamera != null) {
                            try {
                                // The previous reader is closed before the new one replaces it.
                                if (codedLightFramesReader != null) {
                                    codedLightFramesReader.close();
                                }
                                // The reader must exist before createCaptureRequest runs, because
                                // each request targets its surface.
                                codedLightFramesReader = createImageReader(openedCamera);
                                codedLightFramesReader.setOnImageAvailableListener(onImageAvailableListener, workerHandler);

                                List<Surface> surfaces = new ArrayList<>();
                                surfaces.add(codedLightFramesReader.getSurface());
                                Log.d(TAG, "creating capture session with nr of surfaces = " + surfaces.size());

                                openedCamera.createCaptureSession(surfaces, stateCallback, workerHandler);
                            } catch (CameraAccessException e) {
                                Log.e(TAG, e.getMessage(), e);
                                cameraLock.notify();
                            }
                        } else {
                            cameraLock.notify();
                        }
                    }
                }
            });
            try {
                cameraLock.wait(CAMERA_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while waiting for camera to start -> ignoring");
            }
        }
    }

    /**
     * Aborts the repeating capture and drops the session, so onImageAvailable ignores any later
     * images. The queue is cleared so the next session's first request is submitted directly.
     */
    private void internalStop() {
        Log.d(TAG, "stop() called");
        synchronized (cameraLock) {
            this.workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The abort runs outside cameraLock; the lock is taken only to notify.
                    if (previewSession != null) {
                        try {
                            previewSession.abortCaptures();
                            previewSession = null;
                            pendingRequests.clear();
                        } catch (CameraAccessException e) {
                            Log.e(TAG, e.getMessage(), e);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    synchronized (cameraLock) {
                        cameraLock.notify();
                    }
                }
            });
            try {
                cameraLock.wait(CAMERA_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for camera to stop -> we may crash if frames are received after this");
            }
        }
    }

    /**
     * Runs on the permission thread, after any earlier stop. The permission request ends in
     * onPermissionResult, which opens and starts the camera.
     */
    public void start() {
        this.workerHandlerPermission.post(new Runnable() {
            @Override
            public void run() {
                running = true;
                permission.request();
            }
        });
    }

    /**
     * Blocks until the permission thread has stopped and closed the camera, up to
     * CAMERA_TIMEOUT_MS. Calling it when not running only sends the notify.
     */
    public void stop() {
        synchronized (permissionLock) {
            this.workerHandlerPermission.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (permissionLock) {
                        if (running) {
                            running = false;
                            internalStop();
                            internalClose();
                        }
                        permissionLock.notify();
                    }
                }
            });
            try {
                permissionLock.wait(CAMERA_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted while stopping " + e.toString());
            }
        }
    }

    /**
     * Posted to the permission thread so it is ordered with start and stop. A stop that ran after
     * start leaves running false, and nothing is opened.
     */
    @Override
    public void onPermissionResult(boolean isPermissionGranted) {
        this.workerHandlerPermission.post(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    internalOpen();
                    internalStart();
                }
            }
        });

    }

    /**
     * Prefers the first front-facing camera, then the first back-facing one, and returns null when
     * neither is listed.
     */
    private UsableCamera getUsableCamera() throws CameraAccessException {
        synchronized (usableCameras) {
            for (UsableCamera u : usableCameras) {
                if (u.lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    return u;
                }
            }
            for (UsableCamera u : usableCameras) {
                if (u.lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    return u;
                }
            }
        }
        return null;
    }

    private ImageReader createImageReader(CameraDevice camera) throws CameraAccessException {
        // Holds at most NR_OF_BUFFERS images of 640x480 in YUV_420_888 format.
        return ImageReader.newInstance(CODED_LIGHT_FRAME_SIZE.getWidth(), CODED_LIGHT_FRAME_SIZE.getHeight(), ImageFormat.YUV_420_888, NR_OF_BUFFERS);
    }

    /**
     * Submits the request at once only when nothing is queued. The request is always appended, so
     * the head of the queue matches the active repeating request.
     */
    private void setRepeatingRequest(CameraCaptureSession session, CaptureRequest cr) throws CameraAccessException {
        if (pendingRequests.isEmpty()) {
            session.setRepeatingRequest(cr, captureCallback, workerHandler);
        }
        pendingRequests.add(cr);
    }

    /**
     * Can be called from any thread; the work runs on the worker. Without a session, the values
     * are saved for the next onConfigured. Exposure is later capped and ISO truncated to int.
     */
    public void setExposureIso(final long exposureNanos, final float iso) {
        Log.d(TAG, "setExposureIso() called (exposure: " + exposureNanos + " iso: " + iso + ")");
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (previewSession != null) {
                    try {
                        CaptureRequest cr = createCaptureRequest(previewSession, exposureNanos, (int) iso);
                        setRepeatingRequest(previewSession, cr);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    Camera.this.exposureNanos = exposureNanos;
                    Camera.this.iso = iso;
                }
            }
        });
    }

    public void lockExposure() {
        Log.d(TAG, "lockExposure() called");
    }

    /**
     * Returns to the exposure limit and default ISO through the same queue; nothing happens while
     * there is no session.
     */
    public void unlockExposure() {
        Log.d(TAG, "unlockExposure() called");
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (previewSession != null) {
                    try {
                        CaptureRequest cr = createCaptureRequest(previewSession, EXPOSURE_TIME_LIMIT_NS, DEFAULT_SENSOR_ISO_SENSITIVITY);
                        setRepeatingRequest(previewSession, cr);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        });
    }

    /**
     * Requires codedLightFramesReader to be set. Auto-exposure and auto-white-balance are turned
     * off, so the sensor values set here apply directly.
     */
    private CaptureRequest createCaptureRequest(CameraCaptureSession previewSession, long exposureNanos, int iso) throws CameraAccessException {
        CaptureRequest.Builder builder = previewSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(codedLightFramesReader.getSurface());
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, FRAME_DURATION_NS);

        // Example: a request for 20,000,000 ns becomes 16,666,666 ns.
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, Math.min(exposureNanos, EXPOSURE_TIME_LIMIT_NS));

        //If we are running on Nexus 6P its sensitivity (iso) needs to be forced to min 1000
        if (Build.MODEL.equals("Nexus 6P")) {
            iso = Math.max(1000, iso);
        }
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
        return builder.build();
    }

    /**
     * Called native side once the native code is done processing the frame
     */
    protected void cameraFrameProcessed(final int index) {
        // Closing and clearing the slot happens on the worker thread, in order with frame
        // delivery.
        releaseImage(index);
    }

    /**
     * Per-camera data taken from CameraCharacteristics, with fc filled in lazily from the first
     * frame.
     */
    private static class UsableCamera {
        public String id = null;
        public float horizontalFieldOfView = Float.NaN;
        public int orientation;
        public int lensFacing;
        public float fc = Float.NaN;

        public static boolean isUsable(CameraCharacteristics cameraCharacteristics) {
            int[] availableAutoExposureModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            // The modes are sorted in place because binarySearch requires a sorted array.
            Arrays.sort(availableAutoExposureModes);
            return Arrays.binarySearch(availableAutoExposureModes, CameraCharacteristics.CONTROL_AE_MODE_OFF) >= 0;
        }

        public static UsableCamera get(String id, CameraCharacteristics cameraCharacteristics) {
            UsableCamera u = new UsableCamera();
            u.id = id;
            u.lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            u.orientation = getOrientationAdjustedToIOS(cameraCharacteristics);
            u.horizontalFieldOfView = getHorizontalFieldOfView(cameraCharacteristics);
            return u;
        }

        private static int getOrientationAdjustedToIOS(CameraCharacteristics characteristics) {
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Example: a sensor orientation of 90 gives 0, and 270 gives 180.
            return sensorOrientation - 90;
        }

        /**
         * Returns the horizontal field of view in degrees, or NaN unless exactly one focal length
         * and a physical sensor size are reported.
         */
        private static float getHorizontalFieldOfView(CameraCharacteristics cameraCharacteristics) {
            float fieldOfViewDegrees = Float.NaN;

            float[] focalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

            // If the focal length can't be determined, we return the default value 'NaN' (not a number)
            if (focalLengths != null && focalLengths.length == 1) {
                SizeF physicalSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

                if (physicalSize != null) {
                    float width = physicalSize.getWidth();
                    // Example: a sensor width of 4.8 and a focal length of 4.0 give 2 × atan(0.6)
                    // ≈ 61.9°.
                    double fieldOfViewRadians = Math.atan(width / 2.0 / focalLengths[0]) * 2.0;

                    // Convert field-of-view to degrees
                    fieldOfViewDegrees = (float) Math.toDegrees(fieldOfViewRadians);
                } else {
                    Log.e(TAG, "Sensor size can't be determined");
                }
            } else {
                Log.e(TAG, "Focal length can't be determined");
            }

            return fieldOfViewDegrees;
        }
    }

    /**
     * Takes the lowest free slot and returns its index, or -1 when all slots are occupied.
     */
    private int retainImage(Image frame) {
        int retainIndex = -1;
        for (int slot = 0; slot < NR_OF_BUFFERS; slot++) {
            if (retainedFrames[slot] == null) {
                retainedFrames[slot] = frame;
                retainIndex = slot;
                break;
            }
        }
        return retainIndex;
    }

    /**
     * retainIndex must be a slot returned by retainImage and not released since.
     */
    private void releaseImage(final int retainIndex) {
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Waiters in waitForFrames are woken after each release so they can check the
                // slots again.
                synchronized (retainedFrames) {
                    retainedFrames[retainIndex].close();
                    retainedFrames[retainIndex] = null;

                    retainedFrames.notify();
                }
            }
        });
    }

    /**
     * Blocks until every slot is empty, checking again after each notify from releaseImage.
     */
    private void waitForFrames() {
        synchronized (retainedFrames) {
            while (!allFramesReleased()) {
                try {
                    retainedFrames.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private boolean allFramesReleased() {
        for (int i = 0; i < retainedFrames.length; i++) {
            if (retainedFrames[i] != null) {
                return false;
            }
        }
        return true;
    }


    /**
     * Implemented in native code; frameIndex must be given back through cameraFrameProcessed to
     * free the slot.
     */
    public static native void processCameraFrame(long cameraCookie, int frameIndex, long systemTimestampNs, int frameWidth, int frameHeight, ByteBuffer buf, int rowStride, int orientation, float fc);

    public static native void status(long cameraCookie, int status);
}
