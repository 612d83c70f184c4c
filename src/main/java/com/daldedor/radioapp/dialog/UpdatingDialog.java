/*
 * Shows an indeterminate progress dialog that the user can cancel, and reports that cancellation
 * to the hosting activity through the nested listener interface.
 */
package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.daldedor.radioapp.R;

public class UpdatingDialog extends DialogFragment {

	public interface UpdatingDialogListener {
		public void onUpdatingDialogCancelled();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle objSavedInstanceStateBundle) {
		
        ProgressDialog objDialog = new ProgressDialog(getActivity());
        objDialog.setCancelable(true);
        objDialog.setIndeterminate(true);
        objDialog.setTitle(R.string.dialog_updating_please_wait_title);
        objDialog.setMessage(getString(R.string.dialog_updating_please_wait_message));
        
        return objDialog;
    }
	
	@Override
	public void onCancel(DialogInterface objDialog) {
		// The host activity must implement UpdatingDialogListener; any other host makes this cast
		// throw ClassCastException.
		UpdatingDialogListener objListenerActivity = (UpdatingDialogListener)getActivity();
		objListenerActivity.onUpdatingDialogCancelled();
	}
	
}
