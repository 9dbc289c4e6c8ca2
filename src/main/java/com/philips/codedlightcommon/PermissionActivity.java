/*
 * Asks the user for the permissions listed in the launching intent's PERMISSIONS extra, then
 * broadcasts PERMISSION_RESULT with the same list and finishes. The grant results themselves are
 * not sent, so receivers check each permission again. setCameraContext gives both camera classes
 * the context they need.
 */
package com.philips.codedlightcommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class PermissionActivity extends Activity {
  public static final String PERMISSIONS = "PERMISSIONS";
  public static final String PERMISSION_RESULT = "com.philips.android.PERMISSION_RESULT";
  private static final int MY_PERMISSIONS_REQUEST = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(PERMISSIONS),
        MY_PERMISSIONS_REQUEST);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Any other request code returns without broadcasting or finishing.
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST:
        break;
      default:
        return;
    }
    Intent intent = new Intent(PERMISSION_RESULT);
    intent.putExtra(PERMISSIONS, getIntent().getStringArrayExtra(PERMISSIONS));
    sendBroadcast(intent);
    finish();
  }

  /**
   * Must run before a Camera1 is constructed, because its constructor passes this context to
   * PermissionRequest.
   */
  public static void setCameraContext(Context context) {
    com.philips.codedlightcommon.Camera.context = context;
    Camera1.context = context;
  }
}
