package com.daldedor.radioapp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class Info extends SlideInActivity {

	private Station objCurrentStation;
	
	@Override
	public void onCreate(Bundle objSavedInstanceState) {
		super.onCreate(objSavedInstanceState);
		
		// On recreation the station is restored in onRestoreInstanceState instead, which runs
		// before onResume fills the view.
		if (objSavedInstanceState == null) {
			loadFromBundle();
		}
		
        setContentView(R.layout.info);
        addListeners();
    }

	@Override
    protected void onSaveInstanceState(Bundle objOutStateBundle) {
		super.onSaveInstanceState(objOutStateBundle);
		// The station is saved under the same key that the intent extras use.
		objOutStateBundle.putParcelable("currentStation", objCurrentStation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle objSavedInstanceState) {
       super.onRestoreInstanceState(objSavedInstanceState);
       objCurrentStation = objSavedInstanceState.getParcelable("currentStation");
   	}		
	
	private void loadFromBundle() {
		Bundle objExtras = getIntent().getExtras();
        if (objExtras != null) {
        	this.objCurrentStation = (Station)objExtras.get("currentStation");
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		populateView();
	}
	
    private void populateView() {
    	ImageView objIcon = (ImageView)findViewById(R.id.infoStationLogo);
    	this.objCurrentStation.setLogoImage(this.getApplicationContext(), objIcon);     
    	
    	TextView objInfoForStation = (TextView)findViewById(R.id.txtInfoForStation);
    	// A trailing newline separates the station text from the text below it.
    	objInfoForStation.setText(new SpannableStringBuilder(this.objCurrentStation.strInfo).append("\n"));
		
    	// getText returns the resource's styled text rather than a plain String, so any spans in
    	// it are kept.
    	SpannedString strViewsInfo = (SpannedString)getText(R.string.info_views);
    	TextView objViewsInfo = (TextView)findViewById(R.id.txtInfoViews);
    	objViewsInfo.setText(strViewsInfo);
    	
    	SpannedString strCommonInfo = (SpannedString)getText(R.string.info_common);
    	TextView objCommonInfo = (TextView)findViewById(R.id.txtInfoCommon);
    	objCommonInfo.setText(strCommonInfo);

    	SpannableStringBuilder strCopyright = new SpannableStringBuilder(getText(R.string.info_supplier));
		strCopyright.append(" 2011");
		// Example: in 2015 the line reads the supplier text followed by ' 2011 - 2015'; in 2011 it
		// stays ' 2011'.
		int intYear = Calendar.getInstance().get(Calendar.YEAR);
		if (intYear != 2011) {
			strCopyright.append(" - " + intYear);
		}
		
		// If the package lookup fails, the version line is simply left off.
		try {
			String strVersionText = "Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			strCopyright.append("\n\n" + strVersionText);
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView objCopyrightText = (TextView)findViewById(R.id.txtInfoCopyright);
		objCopyrightText.setText(strCopyright);
    }
    
	private void addListeners() {
		final ImageButton cmdHideInfo = (ImageButton)findViewById(R.id.cmdHideInfo);
		// The button is only wired when the layout contains it.
		if (cmdHideInfo != null) {
			cmdHideInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doFinish();
				}
			});
		}
	
	}
    
}
