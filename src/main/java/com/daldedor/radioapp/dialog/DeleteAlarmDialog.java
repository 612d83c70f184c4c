/*
 * Confirmation dialog for deleting one alarm. The alarm travels as a Parcelable in the fragment
 * arguments, so it is still available when the fragment is recreated. With an alarm,
 * onCreateDialog builds a Yes/No alert showing the alarm's weekday, ordinal day of month, time and
 * title. Yes hands the alarm to the host activity through DeleteAlarmDialogListener. Without an
 * alarm, it shows an OK-only "not found" alert.
 */
package com.daldedor.radioapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.R;

import java.text.SimpleDateFormat;

public class DeleteAlarmDialog extends DialogFragment 
{	
	private static final String KEY_ALARM = "com.daldedor.radioapp.dialog.DeleteAlarmDialog.alarm";
	
	public interface DeleteAlarmDialogListener 
	{
    	public void onDeleteAlarmDialogDelete(Alarm objAlarm);
    }
	
    /**
     * Use this factory rather than the constructor so the arguments onCreateDialog reads are
     * already set.
     */
    public static DeleteAlarmDialog newInstance(Alarm objAlarm)
    {
        Bundle objBundle = new Bundle();
        objBundle.putParcelable(DeleteAlarmDialog.KEY_ALARM, objAlarm);
        
        DeleteAlarmDialog objDialog = new DeleteAlarmDialog();
        objDialog.setArguments(objBundle);
        
        return objDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle objSavedInstanceStateBundle) 
    {
    	final Alarm objAlarm = (Alarm) this.getArguments().getParcelable(DeleteAlarmDialog.KEY_ALARM);
    	AlertDialog objDialog;
    	
    	if (objAlarm != null)
    	{
    		// The literal # placed after the day number is later replaced by the result of
    		// getOrdinalForInt for the day of month. For example, Tuesday the 3rd at 7:05 first
    		// formats as "Tuesday 3#, 7:05 AM". Day and AM/PM names follow the default locale.
    		SimpleDateFormat objTimeDateFormat = new SimpleDateFormat("EEEE d'#,' h:mm a");
    		String strDate = objTimeDateFormat.format(objAlarm.dtAbsolute);
    		strDate = strDate.replace("#", StringFunctions.getOrdinalForInt(objAlarm.dtAbsolute.getDate()));	
    	
	        objDialog = new AlertDialog.Builder(getActivity())
	        	.setIcon(android.R.drawable.ic_menu_help)
		        .setPositiveButton(R.string.button_yes,
		            new DialogInterface.OnClickListener() 
		        	{
		        		@Override
 	                public void onClick(DialogInterface dialog, int which) 
		                {
               	    		// The host activity must implement DeleteAlarmDialogListener or this
               	    		// cast throws ClassCastException. The alert itself closes after a
               	    		// button click, so the listener does not dismiss it.
               	    		DeleteAlarmDialogListener objListenerActivity = (DeleteAlarmDialogListener) getActivity();
               	    		objListenerActivity.onDeleteAlarmDialogDelete(objAlarm);
		                }
		            }
		        )
		        .setNegativeButton(R.string.button_no, null)
		        .setTitle(R.string.alarm_delete_dialog_title)
		        .setMessage(
		        		DeleteAlarmDialog.this
		        		.getResources()
	                	.getString(R.string.alarm_dialog_dialog_message) + "\n\n" + 
	                	strDate + ":\n\n" +
		                objAlarm.strTitle
		        )
		        .create();
    	}
    	else
    	{
	        // Reached when the arguments hold no alarm; the dialog only informs the user and the
	        // OK button has no listener.
	        objDialog = new AlertDialog.Builder(getActivity())
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setPositiveButton(R.string.button_ok, null)
		        .setTitle(R.string.alarm_delete_dialog_alarm_not_found_title)
		        .setMessage(R.string.alarm_delete_dialog_alarm_not_found_message)
		        .create();
	        
    	}
    
        return objDialog;
    }
}
