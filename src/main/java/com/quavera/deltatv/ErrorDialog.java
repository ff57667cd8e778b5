/*
 * Builds a modal alert saying the portal could not be loaded. Its only way out closes the hosting
 * activity.
 */
package com.quavera.deltatv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import nl.delta.android.tv.R;

/**
 * Shown when the portal fails to load. Its button closes the screen.
 */
public class ErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and touches outside the dialog are ignored, so the OK button is the only way to
        // close it.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.error_loading_portal)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes the host activity as well as the dialog.
                        getActivity().finish();
                    }
                })
                .create();
    }
}
