package com.philips.codedlightcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    /**
     The user answers the PermissionActivity started to ask for a permission; returns the activity.
     */
    public static PermissionActivity answer(String permission, boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        Intent asked;
        // Skips activities started for other permissions; if none asks for this one, asked becomes
        // null and the loop throws NullPointerException.
        do {
            asked = shadowOf(app).getNextStartedActivity();
        } while (!Arrays.asList(asked.getStringArrayExtra(PermissionActivity.PERMISSIONS)).contains(permission));
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Granted before the result arrives, so a permission check made in the callback agrees
            // with the answer.
            shadowOf(app).grantPermissions(permission);
        }
        // Every permission in the request gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs what the result posted to the main looper before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void asksOnceAndAnswersTheGrant() {
        Application app = RuntimeEnvironment.getApplication();
        List<Boolean> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest(app, Manifest.permission.CAMERA, answers::add);

        request.request();
        // A denied answer finishes the activity.
        assertTrue(answer(Manifest.permission.CAMERA, false).isFinishing());
        shadowOf(app).clearNextStartedActivities();
        // After one denial a second request starts no activity but still answers false.
        request.request();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of(false, false), answers);

        // Granted outside the request, the next request answers true without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        request.request();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, false, true), answers);
    }
}
