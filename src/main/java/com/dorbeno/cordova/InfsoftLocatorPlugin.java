package com.dorbeno.cordova;

import android.Manifest;
import android.util.Log;

import com.infsoft.android.locator.Location;
import com.infsoft.android.locator.LocationListener;
import com.infsoft.android.locator.LocationManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin bridging the location SDK to JavaScript. It is its own LocationListener, so the
 * same instance that starts updates must be the one passed to removeUpdates.
 */
public class InfsoftLocatorPlugin extends CordovaPlugin implements LocationListener {

    private static final String TAG = "Infsoft Cordova Plugin";
    public static final int LOCATION_REQ_CODE = 0;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.INTERNET
    };
    /**
     * Kept static so console() can reach the web view and activity; they are overwritten by
     * whichever plugin instance was initialized last.
     */
    private static CordovaWebView mwebView;
    private static CordovaInterface mcordova;

    private String onReceiveLocationDataCallback;
    private CallbackContext onReceiveLocationDataCallbackContext;
    private LocationManager locationManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mwebView = webView;
        mcordova = cordova;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The showDialog action always shows a fixed message and ignores args.
        if ("showDialog".equals(action)) {
            showDialog("Hello Comfy...");
            callbackContext.success();
            return true;
        }
        else if ("initialize".equals(action)) {

            // Expects args[0] as an object whose locationId is a string of digits; a missing key
            // throws JSONException, and a non-numeric value throws NumberFormatException.
            JSONObject obj = args.getJSONObject(0);
            initializeInfsoft(obj.getString("apiKey"), Integer.parseInt(obj.getString("locationId")));

            callbackContext.success();

            return true;
        }
        else if ("stopScan".equals(action)) {
            stopScan();
            callbackContext.success();
            return true;
        }
        else if ("getLocation".equals(action)) {
            getCurrentLocation(callbackContext);
            return true;
        }
        else if ("onReceiveLocationData".equals(action)) {
            onReceiveLocationData(callbackContext);

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Requires the initialize action to have run first, since locationManager is only assigned
     * there.
     */
    public void getCurrentLocation(CallbackContext callbackContext) {
        showDialog("Inside getCurrentLocation");

        // Sends one result without keepCallback, so the callback is finished after this reply.
        Location location = this.locationManager.getLastKnownLocation();


        Map<String, Object> locationResult = new HashMap<String, Object>();

        locationResult.put("latitude", location.getLatitude());
        locationResult.put("longitude", location.getLongitude());
        locationResult.put("accuracyInMeters", location.getAccuracyInMeters());
        locationResult.put("level", location.getLevel());

        JSONObject json = new JSONObject(locationResult);

        PluginResult res = new PluginResult(PluginResult.Status.OK, json);

        callbackContext.sendPluginResult(res);
    }

    /**
     * Calling this again removes this listener from the previous locationManager before replacing
     * it.
     */
    public void initializeInfsoft(String apiKey, int locationId) {
        console("INFSOFT - initialized with Location ID: " + locationId);
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
        this.locationManager = LocationManager.getService(this.cordova.getActivity(), apiKey, locationId);

        console("INFSOFT - scan started");

        // Get Location updates once per second.
        // InfsoftLocatorPlugin implements LocationListener to receive location updates.
        this.locationManager.requestLocationUpdates(this.cordova.getActivity(), 1000L, 1.0f, this);
    }

    public void stopScan() {
        console("INFSOFT - scan stopped");
        this.locationManager.removeUpdates(this);
    }

    /**
     * Only the most recent registration is kept; a later call replaces the earlier context, and
     * that earlier one stops getting updates.
     */
    public void onReceiveLocationData(CallbackContext callbackContext) {
        Log.d(TAG, "onReceiveLocationData - registering callback.");
        console("INFSOFT - onReceiveLocationData - callback registered");

        // Save the callback context to be used within `onLocationChanged' to receive
        // location updates through an event.
        this.onReceiveLocationDataCallbackContext = callbackContext;
        this.onReceiveLocationDataCallback = callbackContext.getCallbackId();
    }

    /**
     * If a Callback is registered it will be called when the current location is
     * available.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged");
        console("INFSOFT - onLocationChanged - recursive call - ### isValid: " + ((location != null && location.isValid()) ? "true" : "false"));

        // Null or invalid fixes are dropped silently, so the registered callback sees only valid
        // locations.
        if (location != null && location.isValid()) {
            JSONObject resultObj = null;
            PluginResult result = null;
            Map<String, Object> locationResult = new HashMap<String, Object>();

            locationResult.put("latitude", location.getLatitude());
            locationResult.put("longitude", location.getLongitude());
            locationResult.put("accuracyInMeters", location.getAccuracyInMeters());
            locationResult.put("level", location.getLevel());

            try {
                resultObj = new JSONObject(locationResult);

                // Callback to send data to the application
                if (this.onReceiveLocationDataCallbackContext != null) {
                    Log.d(TAG, "onLocationChanged - sending result");
                    result = new PluginResult(PluginResult.Status.OK, resultObj);
                    // keepCallback keeps the JavaScript callback alive, so one registration can
                    // receive every later update.
                    result.setKeepCallback(true);
                    this.onReceiveLocationDataCallbackContext.sendPluginResult(result);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }
    
    public void showDialog(String content) {
        LocationDialogFragment dialog = LocationDialogFragment.newInstance(content);
        dialog.show(cordova.getActivity().getFragmentManager(), "locationDialog");
    }

    /**
     * The text is put unescaped inside a single-quoted JavaScript string, so a quote or newline in
     * content breaks the script. Runs on the UI thread because loadUrl must be called there.
     */
    public void console(final String content) {
        mcordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mwebView.loadUrl("javascript:console.log('" + content + "  #[Java]');");
            }
        });
    }
}
