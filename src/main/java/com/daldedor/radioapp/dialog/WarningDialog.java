package com.daldedor.radioapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.daldedor.radioapp.R;

/**
 * One-button alert whose title and message live in the fragment arguments, so they survive the
 * fragment being recreated after a configuration change.
 */
public class WarningDialog extends DialogFragment {

    /**
     * Keys are fully qualified to keep them distinct within the argument Bundle.
     */
    private static final String KEY_TITLE = "com.daldedor.radioapp.dialog.WarningDialog.title";
    private static final String KEY_MESSAGE = "com.daldedor.radioapp.dialog.WarningDialog.message";
    
    /**
     * Create a new instance of WarningDialog, providing "strTitle" and "strMessage" as
     * argument strings (so that they can be restored later)
     *
     * @param strTitle The title of the warning dialog
     * @param strMessage The message of the warning dialog
     * @return a new instance of WarningDialog that can be added to an activity's fragment manager
     */
    public static WarningDialog newInstance(String strTitle, String strMessage) {
        // Build through newInstance only, because onCreateDialog reads getArguments() without a
        // null check.
        WarningDialog objWarningDialog = new WarningDialog();
        
        Bundle objBundle = new Bundle();
        objBundle.putString(KEY_TITLE, strTitle);
        objBundle.putString(KEY_MESSAGE, strMessage);
        objWarningDialog.setArguments(objBundle);
        
        return objWarningDialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle objSavedInstanceStateBundle) {
    	Bundle objArgumentsBundle = getArguments();
    	
        // A null click listener still dismisses the dialog when OK is pressed.
        AlertDialog objDialog = new AlertDialog.Builder(getActivity())
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle(objArgumentsBundle.getString(KEY_TITLE))
        	.setMessage(objArgumentsBundle.getString(KEY_MESSAGE))
        	.setPositiveButton(R.string.button_ok, null)
        	.create();
        
        return objDialog;
    }
	
}
