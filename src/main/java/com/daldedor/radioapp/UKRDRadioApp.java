package com.daldedor.radioapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Full screen starting point. Loads stations and advert and fires off the first page 
 */
public class UKRDRadioApp extends Activity {

	/**
	 * Holds the most recently constructed instance for getContext().
	 */
	private static UKRDRadioApp objThis = null;
	
	private Handler objHandler = new Handler();
	private Runnable objLoadHomePageRunnable;

	private splashGetAdverts objGetAdvertsAsync = new splashGetAdverts();
	private Adverts objAdverts;

	private Station objCurrentStation;
	private ArrayList<Station> arrStations;
	

	
	public UKRDRadioApp() {
		// Link static reference back to object 		
		objThis = this;
	}
	
	
	
	public static UKRDRadioApp getContext() {
		return objThis;
	}

	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.splash);

        // After the timer the home page always opens. If adverts have not arrived, the advert task
        // is cancelled and null adverts are passed on.
        objLoadHomePageRunnable = new Runnable() {
            public void run() {
        		if (objAdverts == null)
        			// Didnt come back in time
            		objGetAdvertsAsync.cancel(true);
            	Intent objHomePageIntent = new Intent(UKRDRadioApp.getContext(), UKRDRadioAppHome.class);
            	objHomePageIntent.putExtra("adverts", objAdverts);
            	objHomePageIntent.putExtra("stations", arrStations);
            	objHomePageIntent.putExtra("com.daldedor.radioapp.UKRDRadioAppHome.force_start_playing", true);
            	objHomePageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	// No loops
            	objHomePageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	// Start in a new task
            	
            	// finish() drops the splash from the back stack; the flags start home in a new
            	// task and clear any copy above it.
            	finish();
            	startActivity(objHomePageIntent);
            }
        };
        
    	
        // Delete state and load all the data
        deleteFile("state");
        // Stations load synchronously first because loadAdverts and setupSplash both read
        // objCurrentStation.
        loadStations();
        
    	objGetAdvertsAsync.execute();
    	UpdateStationXMLCache objUpdateStationXMLCache = new UpdateStationXMLCache();
    	// The XML cache refresh runs in the background; this launch uses the stations already
    	// loaded above.
    	objUpdateStationXMLCache.execute();
    	
    	
    	// Setup the splash image before starting the timer
        setupSplash();
        // The 4000 ms delay counts from when the splash is set up.
        objHandler.postDelayed(objLoadHomePageRunnable, 4000);
    }


    @Override
    protected void onDestroy() {
        // Leaving the splash (back, or a rotation that makes a new one) drops its pending home page
        objHandler.removeCallbacks(objLoadHomePageRunnable);
        super.onDestroy();
    }

    private void loadStations() {
    	arrStations = Station.loadStations(getContext(), true);	// Get the most up to date data
    	objCurrentStation = Station.getStationForPackage(getContext(), arrStations);
    }
    
    
	class UpdateStationXMLCache extends AsyncTask<Void, Void, Void> {
		
		protected Void doInBackground(Void... params) {
			Station.updateStationXMLCacheFile(getContext(), true);
			return null;
		}		
	}
    
    
	
	
	/**
	 * Load adverts synchronously
	 */
	private void loadAdverts() {
		objAdverts = new Adverts(objCurrentStation);
	}
	
	
	
	class splashGetAdverts extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			loadAdverts();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Advert image 
			ImageButton objAdvert = (ImageButton)findViewById(R.id.splashadvert);
            // Runs on the UI thread and is skipped after cancel(true), because a cancelled task
            // does not call onPostExecute.
            objAdverts.objSplashAdvert.displayOnImageButton(objAdvert, UKRDRadioApp.getContext());
		}
	}


	

	

	private void setupSplash() {
		
		// Any failure here leaves the layout's default background and image.
		try {
			// Setup Background Colour
			RelativeLayout objSplash = (RelativeLayout)findViewById(R.id.splash);
			objSplash.setBackgroundColor(objCurrentStation.getColour("background", getResources().getColor(R.color.splash_background)));
			
			// Splash Image
			ImageView objSplashImage = (ImageView)findViewById(R.id.splashlogo);
			objCurrentStation.setSplashImage(this, objSplashImage);

		} catch (Exception e) {
			// Ignore
		}  		
		
	}

	
	
}
