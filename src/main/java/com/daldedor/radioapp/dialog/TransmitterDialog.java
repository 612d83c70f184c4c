/*
 * Lets the user pick one of a station's transmitters from a spinner and save the choice. The
 * entries are the transmitter names with the station-name wrapper stripped. Save passes the
 * station and the selected index to the host activity's TransmitterDialogListener, then dismisses
 * the dialog.
 */
package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.util.regex.Pattern;

public class TransmitterDialog extends DialogFragment
{	
	private static final String KEY_STATION = "com.daldedor.radioapp.dialog.TransmitterDialog.station";
	private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.TransmitterDialog.package_name";

	public interface TransmitterDialogListener 
	{
    	public void onTransmitterDialogSave(Station objStation, int intTransmitterPosition);
    }
	
	public static TransmitterDialog newInstance(Station objCurrentStation, String strPackageName)
    {
        Bundle objBundle = new Bundle();
        objBundle.putParcelable(TransmitterDialog.KEY_STATION, objCurrentStation);
        objBundle.putString(TransmitterDialog.KEY_PACKAGE_NAME, strPackageName);
        
        TransmitterDialog objDialog = new TransmitterDialog();
        objDialog.setArguments(objBundle);
        
        return objDialog;
    }

	@Override
	public View onCreateView(
		LayoutInflater objInflater, 
		ViewGroup objContainer, 
        Bundle objSavedInstanceState
    )
	{
		final Bundle objArguments = this.getArguments();
		final Dialog objDialog = this.getDialog();
		
		View objView = objInflater.inflate(R.layout.transmitter_dialog, objContainer);
        objDialog.setTitle(R.string.transmitter_dialog_title);
        
        final Station objStation = objArguments.getParcelable(TransmitterDialog.KEY_STATION);

        ImageView objStationLogo = (ImageView) objView.findViewById(R.id.transmitterDialogStationLogo);
   	    objStation.setLogoImage(objInflater.getContext(), objStationLogo);

   	    final Spinner objTransmittersList = (Spinner) objView.findViewById(R.id.transmitterDialogTransmittersList);
   	    // Sized to the transmitter list so each spinner index matches the same index in
   	    // arrTransmitters, which the save callback relies on.
   	    String arrTransmitters[] = new String[objStation.arrTransmitters.size()];

   	    for (int intCount=0; intCount < objStation.arrTransmitters.size(); intCount++)
   	    {
   	      // Quoting the station name makes any regex characters in it match literally. For station
   	      // "Radio X", the name "Radio X (North)" becomes "North". A name not in the form
   	      // "<station> (<text>)" is kept unchanged.
   	      arrTransmitters[intCount] = objStation.arrTransmitters.get(intCount).strName.replaceAll("(?m)^" + Pattern.quote(objStation.strName) + " \\((.*?)\\)$", "$1");
   	    }

		ArrayAdapter<String> objAdapter = new ArrayAdapter<String>(objView.getContext(), android.R.layout.simple_spinner_item, arrTransmitters);
		objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
   	    objTransmittersList.setAdapter(objAdapter);
		objAdapter.notifyDataSetChanged();
   	    
        Button objSave = (Button) objView.findViewById(R.id.transmitterDialogSave);
        objSave.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{
        		TransmitterDialogListener objListenerActivity = (TransmitterDialogListener)TransmitterDialog.this.getActivity();
      	    	// Passes the spinner position, which is the index into the station's
      	    	// arrTransmitters; Spinner reports -1 when nothing is selected, for example with
      	    	// an empty list.
      	    	objListenerActivity.onTransmitterDialogSave(objStation, objTransmittersList.getSelectedItemPosition());
      	    	// Dismissed here because this dialog uses its own layout and button, so nothing
      	    	// closes it automatically after the callback.
      	    	objDialog.dismiss();
        	}
        });

        return objView;
	}
}
