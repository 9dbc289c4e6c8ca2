/*
 * Cordova plugin that reports and requests location permission, location services and Bluetooth
 * access for a JavaScript caller. execute maps each action string to a handler. The "initialize"
 * action should run first: it stores the callback context that every change event goes through,
 * connects the GoogleApiClient that location settings checks need, fetches the Bluetooth adapter,
 * and registers a receiver that turns Bluetooth and location provider broadcasts into change
 * events. Permission dialogs report back through onRequestPermissionResult and enable or
 * resolution dialogs through onActivityResult, each routed by request code. A settings check can
 * leave a resolvable Status in a field, and enableLocationServicesAction uses it to show the
 * system resolution dialog instead of the settings screen.
 */
package com.dorbeno.locationpermissions;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver;
import com.microsoft.intune.mam.client.content.pm.MAMPackageManagement;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the connection listener for the client built in initializeAction; those callbacks only
 * log, and readiness is read later through isConnected.
 */
public class LocationPermissions extends CordovaPlugin
    implements GoogleApiClient.ConnectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LocationPermissions";
    /**
     * Request code for the system enable-Bluetooth activity, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    public static final int LOCATION_PERMISSION_REQUEST_CODE = 123;
    /**
     * Request code for the location settings resolution dialog, matched in onActivityResult.
     */
    public static final int LOCATION_SERVICES_REQUEST_CODE = 456;

    /**
     * Request codes sent with runtime Bluetooth permission requests; the connect and scan codes
     * are routed in onRequestPermissionResult.
     */
    private static final int REQUEST_BLUETOOTH_SCAN_PERMISSION = 546;
    private static final int REQUEST_BLUETOOTH_CONNECT_PERMISSION = 786;
    private static final int REQUEST_LEGACY_BLUETOOTH_PERMISSION = 1001;
    private static final int REQUEST_LEGACY_BLUETOOTH_ADMIN_PERMISSION = 1002;
    /**
     * SharedPreferences file in which the fine-location permission name is stored as a key, set to
     * true once a location permission result has arrived.
     */
    private static final String PREFS_FILE_NAME = "LocationPermissions";

    /**
     * Both are requested together, but only index 0 (fine location) is checked for status and
     * rationale and used as the preferences key.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Null whenever no receiver is registered; removeReceiver restores that state.
     */
    private BroadcastReceiver receiver;

    private GoogleApiAvailability mGoogleApiAvailability;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by isLocationEnabled only when location is unusable and the status carries a resolution;
     * cleared at the start of every check and after each resolution attempt.
     */
    private Status mResolvableLocationSettingsStatus;
    /**
     * Null until initializeAction runs, and also on a device without Bluetooth, so every Bluetooth
     * path checks it first.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private CallbackContext statusCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing LocationPermissions");
        // No receiver exists yet; initializeAction creates one and removeReceiver releases it.
        this.receiver = null;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        Log.d(TAG, "execute action " + action);

        // Actions that start a dialog or settings screen send nothing on their own callback; any
        // outcome arrives later as a change event on the context kept from "initialize".
        if (action.equals("initialize")) {
            this.initializeAction(callbackContext);
            return true;
        } else if (action.equals("locationPermissionStatus")) {
            this.locationPermissionStatusAction(callbackContext);
            return true;
        } else if (action.equals("requestLocationPermission")) {
            this.requestLocationPermissionAction();
            return true;
        } else if (action.equals("openLocationPermissionSettings")) {
            this.openLocationPermissionSettingsAction();
            return true;
        } else if (action.equals("locationServicesEnabled")) {
            this.locationServicesEnabledAction(callbackContext);
            return true;
        } else if (action.equals("enableLocationServices")) {
            this.enableLocationServicesAction();
            return true;
        } else if (action.equals("bluetoothEnabled")) {
            this.bluetoothEnabledAction(callbackContext);
            return true;
        } else if (action.equals("enableBluetooth")) {
            this.enableBluetoothAction();
            return true;
        } else if (action.equals("nearbyDeviceEnabled")) {
            this.nearbyDeviceEnabledAction(callbackContext);
            return true;
        } else if (action.equals("enableNearbyDevice")) {
            this.enableNearbyDevice();
            return true;
        }

        Log.e(TAG, "Unknown action: " + action);

        // Returning false lets Cordova report the action to the caller as not found.
        return false;
    }

    public void initializeAction(final CallbackContext callbackContext) {

        Activity activity = this.cordova.getActivity();

        // The latest initialize call (e.g. of a reloaded page) keeps its context; every change
        // event is sent through it with keep-callback set.
        this.statusCallbackContext = callbackContext;

        // Stored here but not used by the methods of this class.
        this.mGoogleApiAvailability = GoogleApiAvailability.getInstance();

        // The receiver and client of an earlier initialize call are released.
        this.removeReceiver();
        if (this.mGoogleApiClient != null) {
            this.mGoogleApiClient.disconnect();
        }

        this.mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Connecting is asynchronous, so a settings check made right after initialize may find the
        // client not yet connected.
        this.mGoogleApiClient.connect();

        // A resolution found under an earlier client is not carried over.
        this.mResolvableLocationSettingsStatus = null;
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.receiver = new MAMBroadcastReceiver() {
            @Override
            public void onMAMReceive(Context context, Intent intent) {
                // A null intent is ignored without firing an event.
                if (intent == null) {
                    return;
                }

                String action = intent.getAction();
                Log.i(TAG, "onReceive: " + action);

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // TURNING_ON already counts as enabled, so switching Bluetooth on fires two
                    // events that are both true, while TURNING_OFF and OFF both fire false.
                    boolean enabled = (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON);

                    LocationPermissions.this.fireChangeEvent("bluetoothEnabled", enabled);

                } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                    // A provider change starts a fresh settings check without a callback context,
                    // so when the client is not connected no event is fired.
                    LocationPermissions.this.checkLocationSettings(LocationRequest.PRIORITY_HIGH_ACCURACY, new ResultCallback<LocationSettingsResult>() {

                        @Override
                        public void onResult(LocationSettingsResult res) {
                            LocationPermissions.this.fireChangeEvent("locationServicesEnabled", LocationPermissions.this.isLocationEnabled(res));
                        }
                    });
                }
            }
        };

        /* Register the receiver */
        activity.getApplicationContext().registerReceiver(this.receiver, filter);
    }

    /**
     * Sends one of three strings at once. Example: fine location granted gives "always"; never
     * asked gives "can-ask"; asked and denied with rationale still shown gives "can-ask"; asked
     * and rationale no longer shown gives "do-not-ask".
     */
    public void locationPermissionStatusAction(final CallbackContext callbackContext) {

        Activity activity = this.cordova.getActivity();
        String locationPermission;

        // Only fine location is tested, so a grant of coarse location alone is reported as
        // "can-ask" or "do-not-ask".
        if (this.cordova.hasPermission(PERMISSIONS[0])) {
            locationPermission = "always";
        } else {
            SharedPreferences prefs = activity
                    .getApplicationContext()
                    .getSharedPreferences(
                            PREFS_FILE_NAME,
                            Context.MODE_PRIVATE
                    );
            // The flag is written in onRequestPermissionResult and tells a first request apart
            // from a permanent refusal, since both show no rationale.
            boolean userPreviouslyAsked = prefs.getBoolean(PERMISSIONS[0], false);
            boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, PERMISSIONS[0]);

            if (userPreviouslyAsked && !showPermissionRationale) {
                locationPermission = "do-not-ask";  /* User have blocked permission */
            } else {
                locationPermission = "can-ask";  /* User can still be asked for permission */
            }
        }

        Log.d(TAG, "locationPermissionStatus? " + locationPermission);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, locationPermission);
        callbackContext.sendPluginResult(pluginResult);
    }

    public void requestLocationPermissionAction() {
        // The answer returns through onRequestPermissionResult with
        // LOCATION_PERMISSION_REQUEST_CODE and is sent as a locationPermissionChanged event.
        this.cordova.requestPermissions(this, LOCATION_PERMISSION_REQUEST_CODE, PERMISSIONS);
        Log.i(TAG, "requested locationPermission");
    }

    public void openLocationPermissionSettingsAction() {
        Activity activity = this.cordova.getActivity();
        // Opens this app's details screen in the system settings, where the user can change
        // permissions after choosing not to be asked again.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        Log.i(TAG, "opened locationPermission");
    }

    public void locationServicesEnabledAction(final CallbackContext callbackContext) {
        // The boolean is sent once the asynchronous check completes; if the client is not
        // connected, checkLocationSettings sends a null result on this context instead.
        this.checkLocationSettings(LocationRequest.PRIORITY_HIGH_ACCURACY, new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult res) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, LocationPermissions.this.isLocationEnabled(res));
                callbackContext.sendPluginResult(pluginResult);
            }

        }, callbackContext);
    }

    /**
     * Relies on the status left by the most recent settings check. Without one it can only open
     * the location settings screen.
     */
    public void enableLocationServicesAction() {
        if (this.mResolvableLocationSettingsStatus == null) {
            this.openLocationServicesSettings();
        } else {
            try {
                // Registering first makes onActivityResult of this plugin receive
                // LOCATION_SERVICES_REQUEST_CODE, where a usable result fires
                // locationServicesEnabledChanged.
                this.cordova.setActivityResultCallback(this);
                this.mResolvableLocationSettingsStatus.startResolutionForResult(this.cordova.getActivity(), LOCATION_SERVICES_REQUEST_CODE);
                Log.i(TAG, "Attempted to resolve location services issue");

            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Attempting to resolve location services issue errored: " + e.getMessage());
                this.openLocationServicesSettings();
            }

            // Cleared after each attempt, so a second call without a new check opens the settings
            // screen.
            this.mResolvableLocationSettingsStatus = null;
        }
    }

    public boolean isNearbySharingEnabled(Context context) {
        // Anything other than DENIED counts as enabled. BLUETOOTH_CONNECT is only a runtime
        // permission from API 31 (S) onward, so below that nothing needs granting.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (MAMPackageManagement.checkPermission(context.getPackageManager(), Manifest.permission.BLUETOOTH_CONNECT, context.getPackageName()) != PackageManager.PERMISSION_DENIED);
    }

    private void nearbyDeviceEnabledAction(final CallbackContext callbackContext) {
        // Answers at once from the permission state alone; the adapter being on or off does not
        // matter.
        boolean nearbyShareEnabled = isNearbySharingEnabled(this.cordova.getActivity().getApplicationContext());

        Log.d(TAG, "nearbyShareEnabled? " + (nearbyShareEnabled ? "yes" : "no"));
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, nearbyShareEnabled);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * With access already allowed it runs the same path as enableBluetooth. Otherwise it opens the
     * app details screen, which only happens on API 31 and above, because below that
     * isNearbySharingEnabled returns true.
     */
    private void enableNearbyDevice() {
        boolean nearbyShareEnabled = isNearbySharingEnabled(this.cordova.getActivity().getApplicationContext());

        if (nearbyShareEnabled) {
            this.enableBluetoothAction();
        } else {
            this.openPermissionDialog();
        }
    }

    private void openPermissionDialog() {
        // Below API 31 nothing is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final Context ctx = this.cordova.getActivity().getApplicationContext();

            // opens permissions app entry in the os system env
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));

            this.cordova.getActivity().startActivity(intent);
        }
    }

    private boolean isBluetoothEnabled() {
        // False when the device has no adapter and also before initializeAction has fetched it.
        return this.mBluetoothAdapter != null && this.mBluetoothAdapter.isEnabled();
    }

    /**
     * The state is read before enableBluetoothAction runs, so the result shows the state at the
     * time of the call. Example: adapter off with permission granted sends false while the enable
     * dialog is started. Any exception sends false, and the finally block sends exactly one
     * result.
     */
    public void bluetoothEnabledAction(final CallbackContext callbackContext) {
        /* Calls enableBluetoothAction, which depending on OS may ask for permissions */
        boolean bluetoothEnabled = false;
        try {
            bluetoothEnabled = this.isBluetoothEnabled();
            this.enableBluetoothAction();

        } catch (Exception e) {
            Log.e(TAG, "Error trying to enable bluetoothEnabledAction", e);
            bluetoothEnabled = false;

        } finally {
            Log.d(TAG, "bluetoothEnabled? " + (bluetoothEnabled ? "yes" : "no"));
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, bluetoothEnabled);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    public void enableBluetoothAction() {
        // From API 31 the connect permission gates Bluetooth use; earlier versions use the
        // install-time BLUETOOTH and BLUETOOTH_ADMIN pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.enableBluetooth(Manifest.permission.BLUETOOTH_CONNECT, REQUEST_BLUETOOTH_CONNECT_PERMISSION);
        } else {
            this.enableBluetoothLegacy(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        }
    }

    /**
     * Without an adapter it only logs, and any exception from the permission or enable steps is
     * logged and swallowed, so callers get no error.
     */
    private void enableBluetooth(String bluetoothPermission, int requestBluetoothPermissionCode) {
        try {
            if (this.mBluetoothAdapter != null) {
                this.requestPermissionBluetoothEnable(bluetoothPermission, requestBluetoothPermissionCode);
            } else {
                Log.i(TAG, "Bluetooth is not supported on this device");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error trying to enable Bluetooth", e);
        }
    }

    /**
     * Granted and off starts the enable dialog, granted and on does nothing, and not granted
     * starts a permission request that continues in onRequestPermissionResult.
     */
    private void requestPermissionBluetoothEnable(String bluetoothPermission, int requestBluetoothPermissionCode) {
        if (this.cordova.hasPermission(bluetoothPermission)) {
            if (!this.isBluetoothEnabled()) {
                this.requestBluetoothEnable();
            }
        } else {
            this.cordova.requestPermission(this, requestBluetoothPermissionCode, bluetoothPermission);
            // The request is managed by the event onRequestPermissionResult
        }
    }

    private void enableBluetoothLegacy(String bluetoothPermission, String bluetoothAdminPermission) {
        // Both requests are issued one after the other when either permission is missing. Unlike
        // the API 31 path, when both are held the enable dialog is started without checking
        // whether the adapter is already on.
        if (!this.cordova.hasPermission(bluetoothPermission) || !this.cordova.hasPermission(bluetoothAdminPermission)) {
            this.cordova.requestPermission(this, REQUEST_LEGACY_BLUETOOTH_PERMISSION, bluetoothPermission);
            this.cordova.requestPermission(this, REQUEST_LEGACY_BLUETOOTH_ADMIN_PERMISSION, bluetoothAdminPermission);
        } else {
            this.requestBluetoothEnable();
        }
    }

    /**
     * The activity result is only logged in onActivityResult; the actual state change reaches the
     * caller through the broadcast receiver as bluetoothEnabledChanged.
     */
    private void requestBluetoothEnable() {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        this.cordova.setActivityResultCallback(this);
        this.cordova.getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * scanPermission also says which request this result answers: non-null for the connect result,
     * which then goes on to the scan permission, and null for the scan result, which ends the
     * chain. A denial or an empty result array only logs.
     */
    private void handleBluetoothPermissionResult(int[] grantResults, String scanPermission) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The enable dialog is started once, after the connect result and only while the
            // adapter is off, before the scan request, so both can be pending at once.
            if (scanPermission != null && !this.isBluetoothEnabled()) {
                this.requestBluetoothEnable();
            }

            if (scanPermission != null) {
                this.enableBluetooth(scanPermission, REQUEST_BLUETOOTH_SCAN_PERMISSION);
            }

        } else {
            String permissionName = (scanPermission != null) ? "Bluetooth Scan" : "Bluetooth Connect";

            Log.i(TAG, permissionName + " permission denied");
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {

        // Bluetooth results are handled first and then reach the location check below, which
        // returns early for their codes.
        if (requestCode == REQUEST_BLUETOOTH_CONNECT_PERMISSION) {
            this.handleBluetoothPermissionResult(grantResults, Manifest.permission.BLUETOOTH_SCAN);

        } else if (requestCode == REQUEST_BLUETOOTH_SCAN_PERMISSION) {
            this.handleBluetoothPermissionResult(grantResults, null);
        }

        // Only the location request is recorded; an empty result array means the request was
        // cancelled and nothing is recorded.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || grantResults.length < 1) {
            return;
        }

        Activity activity = this.cordova.getActivity();
        SharedPreferences prefs = activity
                .getApplicationContext()
                .getSharedPreferences(
                        PREFS_FILE_NAME,
                        Context.MODE_PRIVATE
                );
        // Read by locationPermissionStatusAction to tell a first request from a permanent refusal.
        prefs.edit().putBoolean(PERMISSIONS[0], true).apply();

        // Only PERMISSIONS[0] is consulted for the rationale, even when the denied entry belongs
        // to a different permission.
        String locationPermission = "always";  /* Assume always is OK if we don't found GRANT_DENIED */

        // The first non-granted entry decides the outcome. Example: {GRANTED, GRANTED} keeps
        // "always"; {DENIED, DENIED} gives "can-ask" while the rationale for fine location is
        // still shown, else "do-not-ask".
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                boolean showPermissionRantionale = ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, PERMISSIONS[0]);

                if (showPermissionRantionale) {
                    locationPermission = "can-ask";  /* User can still be asked for permission */
                } else {
                    locationPermission = "do-not-ask";  /* User have blocked permission */
                }

                break;
            }
        }

        // Sent to the caller as {"event":"locationPermissionChanged","locationPermission":value}.
        this.fireChangeEvent("locationPermission", locationPermission);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the client is disconnected; a disconnect failure is
        // logged and not rethrown.
        this.removeReceiver();
        if (this.mGoogleApiClient != null) {
            Log.i(TAG, "Disconnecting GoogleApiClient");
            try {
                this.mGoogleApiClient.disconnect();

            } catch (Exception e) {
                Log.e(TAG, "Error disconnecting GoogleApiClient: " + e.getMessage());
            }
        }
    }

    /**
     * Cordova calls this when the web view navigates or reloads; only the receiver is removed, and
     * the client stays until the next initializeAction disconnects it.
     */
    @Override
    public void onReset() {
        this.removeReceiver();
    }

    /**
     * Safe to call repeatedly: with no receiver it does nothing.
     */
    private void removeReceiver() {
        if (this.receiver != null) {
            try {
                this.cordova
                        .getActivity()
                        .getApplicationContext()
                        .unregisterReceiver(this.receiver);

            } catch (Exception e) {
                Log.e(TAG, "Error unregistering receiver: " + e.getMessage(), e);
            } finally {
                // Cleared even when unregistering throws, so later calls do not try again on the
                // same receiver.
                this.receiver = null;
            }
        }
    }

    private void openLocationServicesSettings() {
        // Opens the system location settings screen in a new task; the result is not returned to
        // this plugin, and later provider changes reach the caller through the receiver.
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        this.cordova.getActivity().startActivity(intent);

        Log.i(TAG, "opened locationServicesSettings");
    }

    /**
     * Example: ("bluetoothEnabled", false) sends
     * {"event":"bluetoothEnabledChanged","bluetoothEnabled":false}.
     */
    private void fireChangeEvent(String eventName, Object value) {
        try {
            JSONObject response = new JSONObject();

            response.put("event", eventName + "Changed");
            response.put(eventName, value);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, response);
            // Keeping the callback lets the single context from initializeAction receive any
            // number of events.
            pluginResult.setKeepCallback(true);

            // Without initializeAction there is no listener, and the event is dropped.
            if (this.statusCallbackContext != null) {
                this.statusCallbackContext.sendPluginResult(pluginResult);
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Used by the broadcast receiver; with no context, a disconnected client leads to no result
     * and no log.
     */
    private void checkLocationSettings(int locationRequestPriority, ResultCallback<LocationSettingsResult> resultCallback) {
        this.checkLocationSettings(locationRequestPriority, resultCallback, null);
    }

    private void checkLocationSettings(int locationRequestPriority, ResultCallback<LocationSettingsResult> resultCallback, final CallbackContext callbackContext) {
        // Cleared before checking, so a resolution from an earlier check is never used after a
        // newer one starts.
        this.mResolvableLocationSettingsStatus = null;

        if (this.mGoogleApiClient != null && this.mGoogleApiClient.isConnected()) {

            // The request sets only the priority; every caller here passes high accuracy.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(locationRequestPriority);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);

            LocationSettingsRequest locationSettingsRequest = builder.build();

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(this.mGoogleApiClient, locationSettingsRequest);
            // The callback runs later, when Play services answers, and its isLocationEnabled call
            // may set a new resolvable status.
            result.setResultCallback(resultCallback);

        } else if (callbackContext != null) {
            // The caller receives null instead of a boolean, which tells "could not check" apart
            // from "disabled".
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (String) null));
            Log.i(TAG, "locationServicesEnabled returning null because GoogleApiClient couldn't connect");
        }
    }

    /**
     * Check if location settings are such that location services are enabled.
     *
     * @param result Result object from google play services
     * @return True iff location services are enabled
     */
    private boolean isLocationEnabled(LocationSettingsResult result) {
        // Besides returning the result, this records whether enableLocationServicesAction can
        // offer a resolution dialog.
        Status status = result.getStatus();
        LocationSettingsStates states = result.getLocationSettingsStates();

        if (states != null) {

            boolean locationUsable = status.isSuccess()
                    && states.isLocationUsable();

            // Example: success with usable location gives null; failure with a resolution keeps
            // the status; failure without a resolution gives null.
            this.mResolvableLocationSettingsStatus = locationUsable || !status.hasResolution() ? null : status;

            Log.i(TAG, "got LocationSettingsResult: " + String.valueOf(status.getStatusCode()));

            return locationUsable;

        } else {
            Log.e(TAG, "LocationSettingsStates is null");

            // The resolvable status keeps the null that checkLocationSettings set before the
            // check.
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Connected to GoogleApiClient");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "GoogleApiClient connect failed: " + result.getErrorMessage());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: " + String.valueOf(requestCode) + "/" + String.valueOf(resultCode));

        // The base call runs before the request code checks below.
        super.onActivityResult(requestCode, resultCode, data);

        // The Bluetooth result is only logged; the state change reaches the caller through the
        // receiver instead.
        if (requestCode == REQUEST_ENABLE_BT) {
            Log.i(TAG, "Permission onActivityResult " + "REQUEST_ENABLE_BT: ");

            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Bluetooth enabled by user");
            } else {
                Log.i(TAG, "User denied Bluetooth enabling");
            }
        }

        if (requestCode == LOCATION_SERVICES_REQUEST_CODE) {
            // data may be null when the dialog is cancelled.
            LocationSettingsStates states = (data == null) ? null : LocationSettingsStates.fromIntent(data);
            // Only a confirmed usable result fires an event; a cancelled or refused dialog fires
            // nothing here.
            if ((resultCode == Activity.RESULT_OK) && states != null && states.isLocationUsable()) {
                this.fireChangeEvent("locationServicesEnabled", true);
            }
        }
    }
}
