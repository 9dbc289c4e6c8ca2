/*
 * Bridges a Cordova JavaScript interface to an indoor positioning library that reports location
 * and heading as string-keyed maps. "initialize" releases any earlier library instance, creates
 * and configures a new one and registers this plugin as its listener. It leaves the instance
 * stopped, so "start" and "stop" then toggle scanning. The library's didUpdateLocation and
 * didUpdateHeading calls copy chosen map entries into JSON and push them to the callbacks stored
 * by "onReceiveLocationData" and "onReceiveHeadingData". "start" and "stop" use the instance,
 * which is null until the first "initialize".
 */
package com.dorbeno.signify;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.philips.indoorpositioning.library.IndoorPositioning;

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

public class SignifyLocatorPlugin extends CordovaPlugin implements IndoorPositioning.Listener {

    private static final String TAG = "Signify Cordova Plugin";
    /**
     * Both callbacks are null until registered; while null, the matching updates are converted but
     * not sent.
     */
    private CallbackContext onReceiveLocationDataCallbackContext;
    private CallbackContext onReceiveHeadingDataCallbackContext;
    private IndoorPositioning indoorPositioning;
    /**
     * Bound to the Looper of the thread that constructs the plugin, and handed to the library when
     * this listener registers.
     */
    private Handler handler = new Handler();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initialize");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute action " + action);

        if ("initialize".equals(action)) {

            // Read before the old instance is released, so a missing object or key throws
            // JSONException and leaves the current instance untouched.
            String configuration = args.getJSONObject(0).getString("apiKey");
            Context context = cordova.getActivity().getApplicationContext();

            // Re-initializing releases the previous IndoorPositioning instance, creates a fresh
            // one and registers this listener on it again.
            if (this.indoorPositioning != null) {
                this.indoorPositioning.unregister();
                this.indoorPositioning.deinit();
            }
            this.indoorPositioning = new IndoorPositioning(context);
            initializeSignify(configuration);

            return true;
        }

        if ("start".equals(action)) {

            startScan();
            return true;
        }

        if ("stop".equals(action)) {

            stopScan();
            return true;
        }

        if ("onReceiveLocationData".equals(action)) {

            onReceiveLocationData(callbackContext);
            return true;
        }

        if ("onReceiveHeadingData".equals(action)) {

            onReceiveHeadingData(callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Despite its key name, the apiKey string from JavaScript is passed as the SDK
     * configuration.
     */
    public void initializeSignify(String configuration) {
        Log.d(TAG, "initializeSignify");

        indoorPositioning.setConfiguration(configuration);
        indoorPositioning.setHeadingOrientation(IndoorPositioning.IndoorPositioningHeadingOrientation.PORTRAIT);
        indoorPositioning.setMode(IndoorPositioning.IndoorPositioningMode.DEFAULT); //monitoring or continuous mode
        // Registration follows configuration, so the listener is attached to a fully configured
        // instance.
        indoorPositioning.register(this, handler);

        // A running instance is stopped here, so after "initialize" scanning begins only with an
        // explicit "start".
        if (indoorPositioning.isRunning()) {
            stopScan();
        }
    }

    /**
     * Requires a prior "initialize", since indoorPositioning is null before it.
     */
    public void startScan() {
        Log.d(TAG, "scan started");
        indoorPositioning.start();
    }

    public void stopScan() {
        Log.d(TAG, "scan stopped");
        indoorPositioning.stop();
    }

    public void onReceiveLocationData(CallbackContext callbackContext) {
        Log.d(TAG, "onReceiveLocationData - registering callback.");
        this.onReceiveLocationDataCallbackContext = callbackContext;
    }

    public void onReceiveHeadingData(CallbackContext callbackContext) {
        Log.d(TAG, "onReceiveHeadingData - registering callback.");
        this.onReceiveHeadingDataCallbackContext = callbackContext;
    }

    @Override
    public void didUpdateLocation(Map<String, Object> map) {
        Log.d(TAG, "didUpdateLocation");

        HashMap<String, Object> dataMap = new HashMap<String, Object>();

        dataMap.put("latitude", map.get("kIPLocationLatitude"));
        dataMap.put("longitude", map.get("kIPLocationLongitude"));
        dataMap.put("altitude", map.get("kIPLocationAltitude"));
        dataMap.put("floorLevel", map.get("kIPLocationFloorLevel"));
        dataMap.put("horizontalAccuracy", map.get("kIPLocationHorizontalAccuracy"));
        dataMap.put("verticalAccuracy", map.get("kIPLocationVerticalAccuracy"));
        // The level arrives as an Integer code and is sent as the text form of the enum constant
        // that fromInteger returns.
        dataMap.put("accuracyLevel", IndoorPositioning.Listener.ExpectedAccuracyLevel.fromInteger((Integer) map.get("kIPLocationExpectedAccuracyLevel")).toString());

        JSONObject json;
        try {
            json = new JSONObject(dataMap);

            if (onReceiveLocationDataCallbackContext != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                // Keeping the callback lets every later location update reach the same JavaScript
                // callback.
                result.setKeepCallback(true);
                onReceiveLocationDataCallbackContext.sendPluginResult(result);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void didUpdateHeading(Map<String, Object> map) {
        Log.d(TAG, "didUpdateHeading");

        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        // Sends the heading, its accuracy and a heading measured against an arbitrary north as
        // separate fields.
        dataMap.put("heading", map.get("kIPHeadingDegrees"));
        dataMap.put("accuracy", map.get("kIPHeadingAccuracy"));
        dataMap.put("headingArbitraryNorth", map.get("kIPHeadingArbitraryNorthDegrees"));

        JSONObject json;
        try {
            json = new JSONObject(dataMap);

            if (onReceiveHeadingDataCallbackContext != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                result.setKeepCallback(true);
                onReceiveHeadingDataCallbackContext.sendPluginResult(result);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void didFailWithError(IndoorPositioning.Listener.Error error) {
        Log.d(TAG, "didFailWithError");
        Log.e(TAG, error.toString());
    }
}
