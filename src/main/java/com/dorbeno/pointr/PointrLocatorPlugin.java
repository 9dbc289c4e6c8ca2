/*
 * Bridges a Cordova JavaScript interface to an indoor positioning SDK and pushes its fixes to
 * JavaScript as JSON. execute dispatches on the action name: "initialize" sets the SDK up with a
 * single production license key and then starts it, "start" and "stop" drive scanning, and
 * "onReceiveLocationData" stores the callback that receives fixes. Each start adds a state
 * listener. Once the SDK reports RUNNING, that listener attaches a position listener and then
 * removes itself. The listener fields and the stored callback are shared between execute calls and
 * the SDK's listener callbacks.
 */
package com.dorbeno.pointr;

import android.util.ArrayMap;
import android.util.Log;

import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.interfaces.PointrListener;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.PositioningTypes;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointrLocatorPlugin extends CordovaPlugin {

    private static final String TAG = "Pointr Cordova Plugin";
    /**
     * Set by the "onReceiveLocationData" action and replaced by each later registration. While it
     * is null, valid fixes are still converted but not sent.
     */
    private CallbackContext onReceiveLocationDataCallbackContext;
    /**
     * The pending state listener and the position listener of the latest start; each replaces the
     * one before, so every fix is sent once.
     */
    private PointrListener stateListener;
    private PositionManager.Listener positionListener;

    /**
     * Returns true for each of the four known actions and false for anything else, which makes
     * Cordova report the action as invalid. Only "onReceiveLocationData" keeps callbackContext;
     * the other actions return without sending it a result.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if ("initialize".equals(action)) {

            // The first argument must be a JSON object with an apiKey string, otherwise
            // JSONException leaves execute before the SDK is touched.
            String apiKey = args.getJSONObject(0).getString("apiKey");

            // The license map built below holds the key only under PROD, matching the environment
            // chosen here.
            Pointr.with(cordova.getActivity().getApplicationContext(), getLicenseKeyMap(apiKey), PointrEnvironment.PROD, Plog.LogLevel.ERROR);

            // Initialize also starts scanning, so a following "start" calls startScan again and
            // replaces the state listener.
            startScan();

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

        return false;
    }

    /**
     * Removes the state listener from any earlier start before adding a new one, then starts the
     * SDK. No position listener exists until the new state listener sees RUNNING.
     */
    private void startScan() {
        Log.d(TAG, "scan started");

        final Pointr pointr = Pointr.getPointr();

        if (stateListener != null) {
            pointr.removeListener(stateListener);
        }
        // Assigning inside the call keeps the field pointing at the registered instance, so the
        // next startScan can remove it.
        pointr.addListener(stateListener = new PointrListener() {
            @Override
            public void onStateUpdated(Pointr.State state) {
                // Any other state is ignored, and the listener stays registered until RUNNING
                // arrives.
                if (state == Pointr.State.RUNNING) {
                    if (positionListener != null) {
                        pointr.getPositionManager().removeListener(positionListener);
                    }
                    // Like the state listener, the position listener from an earlier RUNNING is
                    // removed first and the field tracks the new one.
                    pointr.getPositionManager().addListener(positionListener = new PositionManager.Listener() {
                        @Override
                        public void onPositionManagerCalculatedLocation(CalculatedLocation calculatedLocation) {
                            // Fixes that are not valid are dropped without any callback.
                            if (calculatedLocation.isValid()) {

                                HashMap<String, Object> dataMap = new HashMap<String, Object>();

                                // The SDK's location type is matched to Positiontype by its string
                                // name and sent as the enum's number; for example, a type whose
                                // string is INDOOR is sent as 3.
                                dataMap.put("type", Positiontype.valueOf(String.valueOf(calculatedLocation.getType())).value());
                                dataMap.put("latitude", calculatedLocation.getLatitude());
                                dataMap.put("longitude", calculatedLocation.getLongitude());
                                dataMap.put("accuracy", calculatedLocation.getAccuracy());
                                // Only the level's index is sent, not the Level object.
                                dataMap.put("level", calculatedLocation.getLevel().getIndex());
                                dataMap.put("orientationAccuracy", calculatedLocation.getOrientationAccuracy());

                                JSONObject json;
                                try {
                                    json = new JSONObject(dataMap);
                                    //nested dataMap not easily converted to json with default JSONObject constructor
                                    json.put("venue", calculatedLocation.getVenue());
                                    json.put("facility", calculatedLocation.getFacility());

                                    if (onReceiveLocationDataCallbackContext != null) {
                                        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                                        // Keeping the callback lets the same JavaScript callback
                                        // receive every later fix rather than only the first.
                                        result.setKeepCallback(true);
                                        onReceiveLocationDataCallbackContext.sendPluginResult(result);
                                    }
                                } catch (Exception e) {
                                    // A failure here is only logged; that fix is lost, but the
                                    // listener stays registered for the next one.
                                    Log.e(TAG, e.toString());
                                }
                            }
                        }

                        @Override
                        public void onPositionManagerPositionIsLost() {
                            Log.d(TAG, "onPositionManagerPositionIsLost");
                        }

                        @Override
                        public void onPositionManagerDetectedPositionLevelChange(Level level) {
                            Log.d(TAG, "poistiononPositionManagerDetectedPositionLevelChange=" + level);
                        }

                        @Override
                        public void onPositionManagerPositionIsFading() {
                            Log.d(TAG, "onPositionManagerPositionIsFading");
                        }

                        @Override
                        public void onPositionManagerPositioningServiceStateChangedTo(PositioningTypes.PositioningServiceState positioningServiceState) {
                            Log.d(TAG, "onPositionManagerPositioningServiceStateChangedTo=" + positioningServiceState);
                        }
                    });
                    // Unregisters this state listener after its first RUNNING, so a later RUNNING
                    // adds no further position listener until startScan runs again.
                    pointr.removeListener(this);
                }
            }
        });

        // Called after the listener is added, so the listener is already in place for any state
        // change the start causes.
        pointr.start();
    }

    public void onReceiveLocationData(CallbackContext callbackContext) {
        Log.d(TAG, "onReceiveLocationData - registering callback.");
        this.onReceiveLocationDataCallbackContext = callbackContext;
    }

    /**
     * Leaves both listener fields and the stored callback unchanged, so a later "start" reuses the
     * same JavaScript callback.
     */
    private void stopScan() {
        Log.d(TAG, "scan stopped");
        Pointr.getPointr().stop();
    }

    /**
     * Builds a one-entry map that binds the key to PROD only.
     */
    private LicenseKeyMap getLicenseKeyMap(String apiKey) {
        Map<PointrEnvironment, String> licenseKeys = new ArrayMap<>();

        licenseKeys.put(PointrEnvironment.PROD, apiKey);

        return new LicenseKeyMap(licenseKeys);
    }

    /**
     * Numeric codes sent as "type". A constant's name must equal the SDK type's string form for
     * the lookup in the position listener to find it.
     */
    public enum Positiontype {
        UNKNOWN(0),
        OUTDOOR(1),
        TRANSITION(2),
        INDOOR(3);

        private int positionValue;

        Positiontype(int type) {
            this.positionValue = type;
        }

        public int value() {
            return positionValue;
        }
    }
}
