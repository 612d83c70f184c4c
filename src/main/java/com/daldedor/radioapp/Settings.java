/*
 * Runs the settings screen, where the user picks which of the current station's transmitters to
 * hear, turns always-high-quality streams on or off, and can log out of Facebook. On first
 * creation the station, transmitter index and quality flag come from the intent extras; on
 * recreation they come back through the instance state bundle. onResume makes a Facebook connector
 * when the station has an app ID, then populateView fills the spinner, checkbox and Facebook
 * status. Listeners attached once in onCreate save each change: the transmitter to the database
 * and the quality flag to shared preferences.
 */
package com.daldedor.radioapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daldedor.lib.facebook.FacebookConnector;
import com.daldedor.radioapp.station.Transmitter;

import java.util.regex.Pattern;

public class Settings extends SlideInActivity {
	/**
	 * Holds the most recently constructed instance, which getContext returns; the adapter and the
	 * database listener use it as their context.
	 */
	private static Settings objThis = null;
	
	private Station objCurrentStation;
	/**
	 * Index into objCurrentStation.arrTransmitters, used as the spinner position; it is 0 when the
	 * extras omit it.
	 */
	private int intTransmitterToListenTo;
	private boolean blnAlwaysUseHighQualityStreams;
	

	FacebookConnector objFacebookConnector = null;
	
	
	public Settings() {
		// Link static reference back to object 
		objThis = this;
	}
	
	public static Settings getContext() {
		return objThis;
	}	
	
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle objSavedInstanceState) {
        super.onCreate(objSavedInstanceState);
 		// Extras are read only on first creation; after recreation onRestoreInstanceState refills
 		// the same fields before onResume needs them.
 		if (objSavedInstanceState == null) {
			loadFromBundle();
		}        
        setContentView(R.layout.settings);
        // Listeners are attached after setContentView because findViewById only finds views once
        // the layout is inflated.
        addListeners();
    }

    

    protected void onSaveInstanceState(Bundle objOutStateBundle) {
       super.onSaveInstanceState(objOutStateBundle);
       // These keys match the ones read back in onRestoreInstanceState and in loadFromBundle, and
       // putParcelable requires Station to be Parcelable.
       objOutStateBundle.putParcelable("currentStation", objCurrentStation);
       objOutStateBundle.putInt("transmitter", intTransmitterToListenTo);
       objOutStateBundle.putBoolean("alwaysUseHighQualityStreams", blnAlwaysUseHighQualityStreams);       
	}
	
    protected void onRestoreInstanceState(Bundle objSavedInstanceState) {
    	super.onRestoreInstanceState(objSavedInstanceState);
		objCurrentStation = objSavedInstanceState.getParcelable("currentStation");
		intTransmitterToListenTo = objSavedInstanceState.getInt("transmitter");
		blnAlwaysUseHighQualityStreams = objSavedInstanceState.getBoolean("alwaysUseHighQualityStreams");
	}	
    
    
    
    private void loadFromBundle() {
		Bundle objBundle = getIntent().getExtras();
		if (objBundle != null) {
			// onResume dereferences this station, so the launching intent must carry it under this
			// key.
			objCurrentStation = (Station)objBundle.get("currentStation");
			intTransmitterToListenTo = objBundle.getInt("transmitter");
			blnAlwaysUseHighQualityStreams = objBundle.getBoolean("alwaysUseHighQualityStreams");
		}
    }

    
    
    @Override
    protected void onResume(){
         super.onResume();
        // A connector is created only for a non-empty app ID; with no connector, populateView
        // shows the not-authenticated text and disables logout.
        if (objCurrentStation.strFacebookAppID != null && objCurrentStation.strFacebookAppID.length() > 0) {
        	objFacebookConnector = new FacebookConnector(objCurrentStation.strFacebookAppID, this, getApplicationContext(), UKRDRadioAppHome.FACEBOOK_PERMISSIONS);
        }
        populateView();
    }


    
    private void populateView() {
    	
    	
    	// Transmitter
    	final Spinner objTransmitters = (Spinner)findViewById(R.id.ddlSettingsTransmitter);
    	// Keeps the listener from addListeners and detaches it, so that filling the adapter and
    	// calling setSelection do not write a selection to the database.
    	final AdapterView.OnItemSelectedListener objTransmitterSelectedListener = objTransmitters.getOnItemSelectedListener();
    	objTransmitters.setOnItemSelectedListener(null);	// Disable it for starters
    	
    	// The spinner is filled later on the UI thread's queue, after onResume returns.
    	objTransmitters.post(new Runnable() {
             public void run() {
            	   String arrTransmitters[] = new String[objCurrentStation.arrTransmitters.size()];
                   for (int intCount = 0; intCount<objCurrentStation.arrTransmitters.size(); intCount++) {
                       Transmitter objTransmitter = objCurrentStation.arrTransmitters.get(intCount);                       
                       // Strips the station name and brackets from each transmitter name: for
                       // station "Radio X", the name "Radio X (North)" becomes "North", and a name
                       // not in that form is left as is; Pattern.quote makes any regex characters
                       // in the station name literal.
                       arrTransmitters[intCount] = objTransmitter.strName.replaceAll("(?m)^" + Pattern.quote(objCurrentStation.strName) + " \\((.*?)\\)$", "$1");
                   }                   	

                   ArrayAdapter<String> objAdapter = new ArrayAdapter<String>(Settings.getContext(), android.R.layout.simple_spinner_item, arrTransmitters);
                   objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                   objTransmitters.setAdapter(objAdapter);
                   objAdapter.notifyDataSetChanged();
                   // Positions match the arrTransmitters order, so the stored index selects the
                   // same transmitter.
                   objTransmitters.setSelection(intTransmitterToListenTo);
                   objTransmitters.post(new Runnable() {
                       public void run() {
                    	   // Reattaching in a further post delays it until this runnable and the
                    	   // work already queued ahead of it have run.
                    	   objTransmitters.setOnItemSelectedListener(objTransmitterSelectedListener);
                       }
                   });
             }
    	});

	    
	    
	    // High quality
		CheckBox objHighQuality = (CheckBox)findViewById(R.id.chkSettingsAlwaysUseHighBitRate);
		// setChecked fires the listener from addListeners when the state changes, which writes the
		// same value back to preferences.
		objHighQuality.setChecked(blnAlwaysUseHighQualityStreams);

		
		
		
		// Facebook
		TextView objFacebookMessage = (TextView)findViewById(R.id.txtSettingsFacebookInfo);
		Button cmdFacebookLogout = (Button)findViewById(R.id.cmdFacebookLougout);
		
		// If we have a session, then indicate the status appropriately
		if (objFacebookConnector != null && objFacebookConnector.getFacebook().isSessionValid()){
			objFacebookMessage.setText(R.string.settings_facebook_auth);
			cmdFacebookLogout.setEnabled(true);
		} else {
			objFacebookMessage.setText(R.string.settings_facebook_no_auth);
			cmdFacebookLogout.setEnabled(false);
		}
		
		// Always Listen to logout 
		cmdFacebookLogout.setOnClickListener(new Button.OnClickListener() {
	    		public void onClick(View objView) {
	    			objFacebookConnector.logout();
	    			objFacebookConnector.getFacebook().setAccessToken(null);
	    			displayTopToast(R.string.settings_facebook_logged_out);
	    			// Rerunning populateView switches the text to not authenticated and disables
	    			// the button, and it also rebuilds the spinner.
	    			populateView();
	    		}
	    	});		
		
		
    }    
    
	
    
    
    private void addListeners() {
  
	    
	    // Setup cancel button 
	    ImageButton cmdClose = (ImageButton)findViewById(R.id.cmdHideSettings);
	    // The close button is wired only if the layout contains it.
	    if (cmdClose!=null){
			cmdClose.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		doFinish();
		       	}
		    });    	
	    }

	    
	    // Transmitter Spinner
	    final Spinner objTransmitters = (Spinner)findViewById(R.id.ddlSettingsTransmitter);
	    objTransmitters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> objParent, View objSelectedView, int intPosition, long intID) {
	        	// A database connection is opened and closed for every selection, keyed by station
	        	// ID and transmitter position. The field keeps the choice for the next resume.
	        	intTransmitterToListenTo = intPosition;
	        	DbAdapter objDbAdapter = new DbAdapter(Settings.getContext());
	        	objDbAdapter.open();
	        	// intPosition matches the index into arrTransmitters, because the adapter was
	        	// built in that order.
	        	objDbAdapter.setStationTransmitter(objCurrentStation.strID, intPosition);
	        	objDbAdapter.close();
	        }

			@Override
			public void onNothingSelected(AdapterView<?> objParent) {
			}
	    });
	    

	    
	    // High Quality Checkbox
	    CheckBox objHighQuality = (CheckBox)findViewById(R.id.chkSettingsAlwaysUseHighBitRate);
	    objHighQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton objCheckbox, boolean blnIsChecked) {
	        	// The flag goes to shared preferences, and to the field that the next resume shows.
	        	blnAlwaysUseHighQualityStreams = blnIsChecked;
	        	// commit writes synchronously on the UI thread, and its result is not checked.
	        	SharedPreferences objSharedPreferences = Settings.this.getSharedPreferences("UKRDRadioAppPreferences", MODE_PRIVATE);
	        	SharedPreferences.Editor objEditor = objSharedPreferences.edit();
	        	objEditor.putBoolean("alwaysUseHighQualityStreams", blnIsChecked);
	   	        objEditor.commit();
	        }

			
	    });	  
	    
    }
    
    

    private void displayTopToast(int intMessageResource) {
    	Toast objTaggedToast = Toast.makeText(this, intMessageResource, Toast.LENGTH_SHORT);
    	// Shows the toast centred horizontally at the top, 10 pixels down.
    	objTaggedToast.setGravity(Gravity.CENTER | Gravity.TOP, 0, 10);
    	objTaggedToast.show();       
   }
    
    
}
