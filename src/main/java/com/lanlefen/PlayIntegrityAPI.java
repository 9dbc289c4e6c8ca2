/*
 * Answers the single Cordova action "checkAppVerification" by asking Play Integrity for a token
 * bound to a nonce from JavaScript. The callback gets the token string or a fixed error code. Play
 * Services availability is checked on every call before the action name is examined. The answer
 * arrives asynchronously from the Task listeners, after execute has already returned true.
 */
package com.lanlefen;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class PlayIntegrityAPI extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)  throws JSONException {
        // Any result other than SUCCESS leads to the PLAY_SERVICES_NOT_FOUND error, whatever the
        // action.
        int playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(cordova.getActivity().getApplicationContext());

        if(playServices == ConnectionResult.SUCCESS){
            if (action.equals("checkAppVerification")){
                // A missing first argument throws JSONException out of execute before any request
                // is made.
                String nonce = args.getString(0);

                IntegrityManager integrityManager = IntegrityManagerFactory.create(cordova.getActivity().getApplicationContext());

                Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
                        IntegrityTokenRequest.builder()
                                .setNonce(nonce)
                                .build());

                // On success the token string is sent. Every failure is reported as the same fixed
                // code, and the exception's details are not passed on.
                integrityTokenResponse
                        .addOnSuccessListener(response -> {
                            callbackContext.success(response.token());
                        })
                        .addOnFailureListener(exception -> {
                            callbackContext.error("CHECK_APP_VERIFICATION_FAILURE");
                        });
            } else {
                // With Play Services present, an unknown action returns false, so Cordova reports
                // it as invalid.
                return false;
            }
        } else {
            callbackContext.error("PLAY_SERVICES_NOT_FOUND");
        }
        // Without Play Services every action is claimed and answered with the error.
        return true;
    }
}
