package com.dorbeno.cordova;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder;
import com.microsoft.intune.mam.client.app.MAMDialogFragment;

/**
 * Dialog showing one message string, passed through the arguments bundle so it is kept when the
 * fragment is recreated.
 */
public class LocationDialogFragment extends MAMDialogFragment {

    private String location;

    public static LocationDialogFragment newInstance(String location) {
        Bundle args = new Bundle();
        args.putString("location", location);
        LocationDialogFragment f = new LocationDialogFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * A null bundle leaves location null, and the dialog then shows "null".
     */
    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            location = bundle.getString("location");
        }
    }

    @Override
    public Dialog onMAMCreateDialog(Bundle savedInstances) {
        // Calls onMAMCreate rather than the dialog creation superclass method.
        super.onMAMCreate(savedInstances);
        readBundle(getArguments());
        AlertDialog.Builder builder = new MAMAlertDialogBuilder(getActivity());
        // The OK handler is empty; the button only dismisses the dialog.
        builder.setMessage("LOCATION:\n" + location).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }
}
