/*
 * Provides a SurfaceView whose drawing and preview controls live in native code, keyed by a long
 * cookie that is passed to every native call. Surface lifecycle events from the holder are
 * forwarded as createSurface, changeSurface and destroySurface. Start, stop, scale mode,
 * orientation and mirroring calls go straight through to native code, each logged first. deinit
 * detaches the holder callback, destroys the native surface and sets the cookie to 0, which
 * surfaceDestroyed checks before calling destroySurface.
 */
package com.philips.codedlightcommon;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CodedLightPreview extends SurfaceView {
  private static final String TAG = CodedLightPreview.class.getSimpleName();
  /**
   * Identifies the native preview. It becomes 0 once deinit has run.
   */
  private long nativeCookie;

  public enum ScaleMode {
    FILL(0),
    ASPECT_FIT(1),
    ASPECT_FILL(2);

    private final int VALUE;

    private ScaleMode(int value) {
      VALUE = value;
    }

    public int getValue() {
      return VALUE;
    }

    /**
     * getScaleMode relies on this. A native value other than 0, 1 or 2 throws
     * IllegalArgumentException.
     */
    public static ScaleMode fromValue(int value) {
      for (ScaleMode item: ScaleMode.values()) {
        if (item.getValue() == value) {
          return item;
        }
      }
      throw new IllegalArgumentException();
    }
  }

  // Device's coded light orientations
  public enum CodedLightHeadingOrientation {
    PORTRAIT,
    PORTRAIT_UPSIDE_DOWN,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT;

    /**
     * Maps each heading to degrees: PORTRAIT 90, LANDSCAPE_RIGHT 180, PORTRAIT_UPSIDE_DOWN 270,
     * and LANDSCAPE_LEFT 0.
     */
    public static int toInteger(CodedLightHeadingOrientation heading) {
      switch (heading) {
        case PORTRAIT:
          return 90;
        case PORTRAIT_UPSIDE_DOWN:
          return 270;
        case LANDSCAPE_RIGHT:
          return 180;
        case LANDSCAPE_LEFT:
        default:
          return 0;
      }
    }
  }

  private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
      createSurface(nativeCookie, surfaceHolder.getSurface());
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, int format, int width,
                               int height) {
      CodedLightLogger.infoPub(TAG,
          String.format("surfaceChanged width %d height %d", width, height));
      changeSurface(nativeCookie);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
      CodedLightLogger.infoPub(TAG, "surfaceDestroyed");
      // After deinit the cookie is 0, so a later holder event does not destroy the native surface
      // a second time.
      if (nativeCookie != 0) {
        destroySurface(nativeCookie);
      }
    }
  };

  public CodedLightPreview(Context context, long cookie) {
    super(context);
    nativeCookie = cookie;
    CodedLightLogger.infoPub(TAG, "CodedLightPreview");
    getHolder().addCallback(surfaceCallback);
  }

  public void start() {
    CodedLightLogger.infoPub(TAG, "start");
    startPreview(nativeCookie);
  }

  public void stop() {
    CodedLightLogger.infoPub(TAG, "stop");
    stopPreview(nativeCookie);
  }

  public void deinit() {
    // The callback is removed first, so holder events that arrive after deinit no longer reach
    // native code.
    getHolder().removeCallback(surfaceCallback);
    if (nativeCookie != 0) {
      destroySurface(nativeCookie);
      nativeCookie = 0;
    }
  }

  public ScaleMode getScaleMode() {
    CodedLightLogger.infoPub(TAG, "getScaleMode");
    return ScaleMode.fromValue(getScaleMode(nativeCookie));
  }

  public void setScaleMode(ScaleMode mode) {
    CodedLightLogger.infoPub(TAG, "setScaleMode");
    setScaleMode(nativeCookie, mode.getValue());
  }

  public void setVideoOrientation(CodedLightHeadingOrientation orientation) {
    CodedLightLogger.infoPub(TAG, "setScaleMode");
    setVideoOrientation(nativeCookie, CodedLightHeadingOrientation.toInteger(orientation));
  }

  public boolean isVideoMirrored() {
    CodedLightLogger.infoPub(TAG, "isVideoMirrored");
    return isMirrored(nativeCookie);
  }

  public void setVideoMirrored(boolean isMirrored) {
    CodedLightLogger.infoPub(TAG, "setVideoMirrored");
    setMirrored(nativeCookie, isMirrored);
  }

  /**
   * Gets the current scale mode of the video preview.
   *
   * @return The ScaleMode value of FILL, ASPECT_FIT or ASPECT_FILL
   */
  native public static int getScaleMode(long cookie);

  /**
   * Sets the scale mode of the video preview.
   *
   * @param scaleMode either FILL, ASPECT_FIT or ASPECT_FILL
   */
  native public static void setScaleMode(long cookie, int scaleMode);

  native private static int createSurface(long cookie, Surface surface);
  native private static boolean isMirrored(long cookie);
  native private static void setMirrored(long cookie, boolean isMirrored);
  native private static int startPreview(long cookie);
  native private static int stopPreview(long cookie);
  native private static int destroySurface(long cookie);
  native private static int changeSurface(long cookie);
  native private static void setVideoOrientation(long cookie, int orientation);
}
