/*
 * Names the camera facings with integer codes. fromValue maps a code back to its constant and
 * throws IllegalArgumentException for any code that is not one of the three.
 */
package com.philips.codedlightcommon;

import android.hardware.camera2.CameraCharacteristics;

/**
 * Values are the camera2 LENS_FACING constants. Camera1.setCameraPosition turns them into the
 * legacy camera ids.
 */
public enum  CameraPosition {
    FRONT(CameraCharacteristics.LENS_FACING_FRONT),
    BACK(CameraCharacteristics.LENS_FACING_BACK),
    UNKNOWN(CameraCharacteristics.LENS_FACING_EXTERNAL);

    private final int VALUE;

    public int getValue() {
      return VALUE;
    }

    private CameraPosition(int value) {
      VALUE = value;
    }

    public static CameraPosition fromValue(int value) {
      for (CameraPosition item: CameraPosition.values()) {
        if (item.getValue() == value) {
          return item;
        }
      }
      throw new IllegalArgumentException();
    }
  }
