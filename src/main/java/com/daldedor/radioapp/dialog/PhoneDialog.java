/*
 * Shows a warning alert whose title and message come from the fragment arguments. OK asks the host
 * activity to place a phone call through PhoneDialogListener, and Cancel only closes the dialog.
 * Because the texts are stored as arguments, they are still there when the fragment is rebuilt.
 */
package com.daldedor.radioapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.daldedor.radioapp.R;

public class PhoneDialog extends DialogFragment 
{	
	private static final String KEY_TITLE = "com.daldedor.radioapp.dialog.PhoneDialog.title";
	private static final String KEY_MESSAGE = "com.daldedor.radioapp.dialog.PhoneDialog.message";
	
	public interface PhoneDialogListener 
	{
    	public void onPhoneDialogMakePhoneCall();
    }
	
    /**
     * Both strings are read back unchanged in onCreateDialog, so this is the only place the texts
     * are chosen.
     */
    public static PhoneDialog newInstance(
    	String strTitle,
    	String strMessage
    )
    {
    	PhoneDialog objDialog = new PhoneDialog();
        
    	Bundle objBundle = new Bundle();
        objBundle.putString(PhoneDialog.KEY_TITLE, strTitle);
        objBundle.putString(PhoneDialog.KEY_MESSAGE, strMessage);
        
        objDialog.setArguments(objBundle);
        
        return objDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	Bundle objArgumentsBundle = this.getArguments();
    	AlertDialog objDialog = new AlertDialog.Builder(getActivity())
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(
	        	objArgumentsBundle.getString(PhoneDialog.KEY_TITLE)
	        )
	        .setMessage(
        		objArgumentsBundle.getString(PhoneDialog.KEY_MESSAGE) 
        	)
	        .setPositiveButton(R.string.button_ok,
	            new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface objDialog, int intWhich) 
	                {
	                	// Requires the host activity to implement PhoneDialogListener; any other
	                	// activity makes this cast throw ClassCastException.
	                	PhoneDialogListener objListenerActivity = (PhoneDialogListener) getActivity();
	            	    objListenerActivity.onPhoneDialogMakePhoneCall();
	                }
	            }
	        )
	        .setNegativeButton(R.string.button_cancel, null)
	        .create();
    
        return objDialog;
    }
}
