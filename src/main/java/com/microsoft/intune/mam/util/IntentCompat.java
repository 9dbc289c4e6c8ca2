/*
 * Reads typed extras from an Intent. On Android 13 (TIRAMISU, API 33) and later it uses the
 * class-checked getters, and below that it falls back to the older untyped getters, so callers
 * make one call that works on every API level.
 */
package com.microsoft.intune.mam.util;

import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public final class IntentCompat {
   private IntentCompat() {
   }

   public static <T extends Parcelable> T getParcelableExtra(Intent intent, String name, Class<T> clazz) {
      // Below API 33 the class argument is not used, and the untyped result is cast to T without
      // any check.
      return (T)(isAndroidTOrHigher() ? intent.getParcelableExtra(name, clazz) : intent.getParcelableExtra(name));
   }

   public static <T extends Parcelable> Parcelable[] getParcelableArrayExtra(Intent intent, String name, Class<T> clazz) {
      return isAndroidTOrHigher() ? intent.getParcelableArrayExtra(name, clazz) : intent.getParcelableArrayExtra(name);
   }

   public static <T extends Serializable> Serializable getSerializableExtra(Intent intent, String name, Class<T> clazz) {
      return isAndroidTOrHigher() ? intent.getSerializableExtra(name, clazz) : intent.getSerializableExtra(name);
   }

   public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Intent intent, String name, Class<T> clazz) {
      return isAndroidTOrHigher() ? intent.getParcelableArrayListExtra(name, clazz) : intent.getParcelableArrayListExtra(name);
   }

   private static boolean isAndroidTOrHigher() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
   }
}
