/*
 * Checks a set of runtime permissions and reports one boolean to a Callback, launching
 * PermissionActivity when any permission is missing. request captures the calling thread's Looper,
 * so it must be called on a thread that has one, and the callback runs on that thread. The answer
 * comes back as a broadcast handled by a receiver that is registered just before the activity
 * starts. After a refusal, askAgain is false, so the next request that finds permissions still
 * missing reports false at once without showing the activity.
 */
package com.philips.codedlightcommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

public class PermissionRequest {

  public interface Callback {
    public void onPermissionResult(boolean granted);
  }

  private boolean askAgain = true;
  private PermissionResultReceiver receiver = new PermissionResultReceiver();
  private Context context;
  private String[] permissions;
  private Callback callback;
  private Handler handler;

  public PermissionRequest() {
  }

  public PermissionRequest(Context context, String[] permissions, Callback callback) {
    this.context = context;
    this.permissions = permissions;
    this.callback = callback;
  }

  public PermissionRequest(Context context, String permission, Callback callback) {
    this(context, new String[] { permission }, callback);
  }

  public boolean permissionsGranted() {
    // Returns true only if every permission is granted. An empty array gives true.
    boolean granted = true;
    for (String permission: permissions) {
      granted &= ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
    return granted;
  }

  public void request() {
    handler = new Handler(Looper.myLooper());
    if (permissionsGranted()) {
      notifyPermissionResult(true);
    } else {
      if (askAgain) {
        context.registerReceiver(receiver, new IntentFilter(PermissionActivity.PERMISSION_RESULT));
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(PermissionActivity.PERMISSIONS, permissions);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      } else {
        notifyPermissionResult(false);
      }
    }
  }

  private void notifyPermissionResult(final boolean result) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        callback.onPermissionResult(result);
      }
    });
  }

  private class PermissionResultReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context c, Intent intent)
    {
      // The receiver is unregistered on any broadcast it gets. If the list does not match, no
      // result is reported for this request.
      if (c != null) {
        c.unregisterReceiver(receiver);
      }
      String[] result = intent.getStringArrayExtra(PermissionActivity.PERMISSIONS);
      if (Arrays.equals(result, permissions)) {
        boolean granted = permissionsGranted();
        // A grant keeps asking enabled; a refusal stops later requests from launching the activity
        // again.
        askAgain = granted;
        notifyPermissionResult(granted);
      }
    }
  }
}
