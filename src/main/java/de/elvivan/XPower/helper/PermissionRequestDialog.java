/*
 * Shows a dialog asking the user to grant permissions. Grant hands the stored request code back
 * through PermissionDialogListener and leaves the actual permission request to the listener. Close
 * dismisses the dialog and finishes the hosting activity. setPermissionDialogListener must be
 * called before the user taps Grant; otherwise the tap does nothing and the code stays 0.
 */
package de.elvivan.XPower.helper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class PermissionRequestDialog extends DialogFragment {
    /**
     * Plain fields are not kept in the fragment's saved state, so after the fragment is recreated
     * the listener is null until it is set again.
     */
    private PermissionDialogListener listener;
    private int requestCode;

    public PermissionRequestDialog() {
        requestCode = 0;
    }

    // Obtain the interface to call back
    public void setPermissionDialogListener(PermissionDialogListener listener, int requestCode) {
        this.listener = listener;
        this.requestCode = requestCode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Permission Required")
                .setMessage("This app needs some permissions to function properly (for example, access to Bluetooth).")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The null check lets the dialog open without a listener; Grant then only
                        // closes it.
                        if (listener != null)
                            listener.onPermissionRequest(requestCode);
                    }
                })
                .setNegativeButton("Close X-Power App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Ends the hosting screen when the user refuses, since the app cannot work
                        // without the permissions.
                        requireActivity().finish();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /* Receives the request code when the user chooses to grant the permissions. */
    public interface PermissionDialogListener {
        void onPermissionRequest(int requestCode);
    }

}
