// Stand-in for the Intune MAM SDK's MAMDialogFragment (not served by any registry): a plain
// android.app.DialogFragment whose framework hooks reach the MAM hooks, as the SDK's do.
package com.microsoft.intune.mam.client.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class MAMDialogFragment extends DialogFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return onMAMCreateDialog(savedInstanceState);
    }

    public Dialog onMAMCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
