/*
 * Asks a yes/no question about the services configuration and reports the answer to its activity.
 * onCreateDialog builds an AppCompat alert with this fragment as the handler for both buttons.
 * onClick maps the positive button to configureServices and the negative button to
 * skipServicesConfiguration.
 */
package com.welmeria.app.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ServicesConfigurationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface ServicesConfigurationDialogDelegate {
        void configureServices();
        void skipServicesConfiguration();
    }

    private ServicesConfigurationDialogDelegate mDelegate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement the delegate, or this cast throws ClassCastException when
        // the dialog attaches; no target fragment is consulted.
        mDelegate = (ServicesConfigurationDialogDelegate) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both buttons use this fragment as their listener, and onClick tells them apart by the
        // which value.
        return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setMessage("¿Quieres ir a la configuración de los endpoins para la configuración (La aplicacion apunta a... (desarrollo o pro)?")
                .setPositiveButton("Si", this)
                .setNegativeButton("No", this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other which value, such as a neutral button, which is not set here, is ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                mDelegate.configureServices();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                mDelegate.skipServicesConfiguration();
                break;
        }
    }

}
