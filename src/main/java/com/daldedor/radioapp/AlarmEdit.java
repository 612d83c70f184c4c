/*
 * Edits one named alarm record: the "!alarm" entry, or a sleep entry for any other type string
 * taken from the ALARM_TYPE extra. The form has an enable checkbox, a time picker, a repeat
 * spinner and a row of day toggle buttons. In onCreate, populateView fills the form from the
 * database record for that name if one exists, and addListeners then wires the controls. Each day
 * button keeps its on/off state in its view tag as 1 or 0, and saving and instance-state handling
 * read that tag, not the colour. Saving writes the record back, passes it to Alarm.updateAlarm,
 * shows the returned text as a toast and closes the screen.
 */
package com.daldedor.radioapp;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class AlarmEdit extends SlideInActivity {	
	/**
	 * Static reference set by the constructor and returned by getContext, so listeners can use
	 * this activity as a Context; it points to the most recently constructed instance.
	 */
	private static AlarmEdit objThis;
	private static final String TAG_NAME = "AlarmEdit";
	public static final String ALARM_TYPE = "alarm_type";
	/**
	 * Alarm name from the launching intent, used both as the database key and to pick the wording:
	 * "!alarm" (any case) selects alarm text, any other value sleep text.
	 */
	public String strType;
	
	public AlarmEdit() {
		objThis = this;
	}
	
	public static AlarmEdit getContext() {
		return objThis;
	}
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle objSavedInstanceState) {	
		super.onCreate(objSavedInstanceState);
		setContentView(R.layout.alarm_edit);    	
		// getExtras() must be non-null and carry ALARM_TYPE; AlarmSetup puts this extra on the
		// intent it launches.
		strType = getIntent().getExtras().getString(ALARM_TYPE);
		setup();		        
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves each day button's toggle under "day_" plus its child index, so the children must
		// be in the same order on restore; e.g. a selected first button gives day_0=true.
		LinearLayout objDayButtonLayout = (LinearLayout) findViewById(R.id.alarmDayButtonLayout);
		for(int i=0;i<objDayButtonLayout.getChildCount();i++) {
			Boolean blnState = objDayButtonLayout.getChildAt(i).getTag().toString().equalsIgnoreCase("1");
			outState.putBoolean("day_" + i, blnState);
		}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate has filled the form from the database, so saved toggles override the
		// stored day values; a missing key restores as unselected.
		LinearLayout objDayButtonLayout = (LinearLayout) findViewById(R.id.alarmDayButtonLayout);
		for(int i=0;i<objDayButtonLayout.getChildCount();i++) {
			Boolean blnState = savedInstanceState.getBoolean("day_" + i, false);
			setAlarmDayButtonSelected(objDayButtonLayout.getChildAt(i), blnState);
		}
	}
	
	private void setup() {
		// populateView must run before addListeners so that loading the stored time does not fire
		// the time-changed listener, which would tick the enabled box.
		populateView();
		addListeners();
	}
	
	private void populateView() {
		TextView objTitle = (TextView) findViewById(R.id.txtTitle);
		objTitle.setText(getResources().getString(strType.equalsIgnoreCase("!alarm")?R.string.alarm_edit_title:R.string.sleep_edit_title));
		
		CheckBox objEnabled = (CheckBox) findViewById(R.id.alarmEnabled);
		objEnabled.setText(getResources().getString(strType.equalsIgnoreCase("!alarm")?R.string.alarm_dialog_alarm_enabled:R.string.sleep_dialog_enabled));
		
		// Set up the repeat dropdown header
    	Spinner objAlarmRepeatType = (Spinner) findViewById(R.id.alarmRepeats);
    	// Spinner positions come from the alarm_repeat_types array and are compared with the
    	// Alarm.ALARM_REPEAT_TYPE_* values, so the array order must match those values.
    	ArrayAdapter<CharSequence> objRepeatAdapter = ArrayAdapter.createFromResource(this, R.array.alarm_repeat_types, android.R.layout.simple_spinner_item);
    	objRepeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    	  
    	objAlarmRepeatType.setAdapter(objRepeatAdapter);		
				
		DbAdapter objDbAdapter = new DbAdapter(this);
    	objDbAdapter.open();		    	
    	// With no record for strType the form keeps its layout defaults, and the day buttons get
    	// no tag here.
    	Alarm objAlarm = objDbAdapter.getAlarm(strType);
    	if (objAlarm != null) {
			CheckBox objAlarmEnabled = (CheckBox) findViewById(R.id.alarmEnabled);
			TimePicker objTimePicker = (TimePicker) findViewById(R.id.alarmTime);
    		
    		LinearLayout objAlarmDayLayout = (LinearLayout) findViewById(R.id.alarmDayButtonLayout);
    		    		
    		Button objAlarmMonday = (Button) findViewById(R.id.alarmMonday);
    		Button objAlarmTuesday = (Button) findViewById(R.id.alarmTuesday);
    		Button objAlarmWednesday = (Button) findViewById(R.id.alarmWednesday);
    		Button objAlarmThursday = (Button) findViewById(R.id.alarmThursday);
    		Button objAlarmFriday = (Button) findViewById(R.id.alarmFriday);
    		Button objAlarmSaturday = (Button) findViewById(R.id.alarmSaturday);
			Button objAlarmSunday = (Button) findViewById(R.id.alarmSunday);
    		
			objTimePicker.setCurrentHour(objAlarm.intHour);
			objTimePicker.setCurrentMinute(objAlarm.intMinute);
			
			objAlarmEnabled.setChecked(objAlarm.blnEnabled);			
			// Visibility is set directly because the spinner's item-selected listener is attached
			// later, in addListeners.
			if (objAlarm.blnRepeats) {
				objAlarmRepeatType.setSelection(Alarm.ALARM_REPEAT_TYPE_REPEATS);
				objAlarmDayLayout.setVisibility(View.VISIBLE);
			}
			else {
				objAlarmRepeatType.setSelection(Alarm.ALARM_REPEAT_TYPE_ONE_OFF);
				objAlarmDayLayout.setVisibility(View.GONE);
			}
    			
    		setAlarmDayButtonSelected(objAlarmMonday, objAlarm.blnMonday);
    		setAlarmDayButtonSelected(objAlarmTuesday, objAlarm.blnTuesday);
    		setAlarmDayButtonSelected(objAlarmWednesday, objAlarm.blnWednesday);
    		setAlarmDayButtonSelected(objAlarmThursday, objAlarm.blnThursday);
    		setAlarmDayButtonSelected(objAlarmFriday, objAlarm.blnFriday);
    		setAlarmDayButtonSelected(objAlarmSaturday, objAlarm.blnSaturday);
    		setAlarmDayButtonSelected(objAlarmSunday, objAlarm.blnSunday);
    	}
    	objDbAdapter.close();		
	}
	
	/**
	 * The one place a day button's state is set: Integer tag 1 plus a multiply colour filter on
	 * its background when selected, tag 0 and no filter otherwise. The view must be a Button;
	 * callers read the state back through getTag().toString() compared with "1" or "0".
	 */
	private void setAlarmDayButtonSelected(View objDayButton, boolean blnSelected) {
		Button objButton = (Button) objDayButton;
		if (blnSelected) {
			objButton.setTag(1);
			objButton.getBackground().setColorFilter(0xFF55CCFF, PorterDuff.Mode.MULTIPLY);
		}
		else {
			objButton.setTag(0);
			objButton.getBackground().setColorFilter(null);
		}
	}
	
	private void addListeners() {
		ImageButton objBackButton = (ImageButton) findViewById(R.id.cmdHideAlarm);
		objBackButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View objView) {
				doFinish();
			}
		});
		
		Button objCancelButton = (Button) findViewById(R.id.alarmDialogCancel);
		objCancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View objView) {
				doFinish();
			}
		});
		
		Button objSaveButton = (Button) findViewById(R.id.alarmDialogSave);
		objSaveButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View objView) {
				// Reloads the record so an existing row is updated; a new Alarm is named after
				// strType so it is saved under the same key that populateView reads.
				DbAdapter objDbAdapter = new DbAdapter(AlarmEdit.getContext());				
		    	objDbAdapter.open();		    	
		    	Alarm objAlarm = objDbAdapter.getAlarm(strType);
		    	if (objAlarm == null) {
		    		objAlarm = new Alarm();
		    		objAlarm.strName = strType;
		    	}
		    	
				CheckBox objAlarmEnabled = (CheckBox) findViewById(R.id.alarmEnabled);
		    	TimePicker objTimePicker = (TimePicker) findViewById(R.id.alarmTime);
		    	Button objAlarmMonday = (Button) findViewById(R.id.alarmMonday);
		    	Button objAlarmTuesday = (Button) findViewById(R.id.alarmTuesday);
		    	Button objAlarmWednesday = (Button) findViewById(R.id.alarmWednesday);
		    	Button objAlarmThursday = (Button) findViewById(R.id.alarmThursday);
		    	Button objAlarmFriday = (Button) findViewById(R.id.alarmFriday);
		    	Button objAlarmSaturday = (Button) findViewById(R.id.alarmSaturday);
		    	Button objAlarmSunday = (Button) findViewById(R.id.alarmSunday);
		    	Spinner objAlarmRepeatType = (Spinner) findViewById(R.id.alarmRepeats);
		    	
		    	objAlarm.blnEnabled = objAlarmEnabled.isChecked();		    	
		    	// Clearing focus lets the picker commit a value still being typed in its fields
		    	// before the hour and minute are read.
		    	objTimePicker.clearFocus();
		    	objAlarm.intHour = objTimePicker.getCurrentHour();
		    	objAlarm.intMinute = objTimePicker.getCurrentMinute();
		    	// Spinner positions are the ALARM_REPEAT_TYPE values. This must match
		    	// the selection set in populateView and the visibility rule in the spinner
		    	// listener.
		    	objAlarm.blnRepeats = objAlarmRepeatType.getSelectedItemPosition() == Alarm.ALARM_REPEAT_TYPE_REPEATS;
		    	objAlarm.blnMonday = objAlarmMonday.getTag().toString().equalsIgnoreCase("1");
		    	objAlarm.blnTuesday = objAlarmTuesday.getTag().toString().equalsIgnoreCase("1");
		    	objAlarm.blnWednesday = objAlarmWednesday.getTag().toString().equalsIgnoreCase("1");
		    	objAlarm.blnThursday = objAlarmThursday.getTag().toString().equalsIgnoreCase("1");
		    	objAlarm.blnFriday = objAlarmFriday.getTag().toString().equalsIgnoreCase("1");
		    	objAlarm.blnSaturday = objAlarmSaturday.getTag().toString().equalsIgnoreCase("1");
		    	objAlarm.blnSunday = objAlarmSunday.getTag().toString().equalsIgnoreCase("1");
		    	objDbAdapter.saveAlarm(objAlarm);
		    	objDbAdapter.close();
		    	
		    	// The record is saved and the adapter closed before updateAlarm runs; its returned
		    	// text is shown, or the type's "no alarm" string when it is empty.
		    	String strResult = Alarm.updateAlarm(objAlarm, AlarmEdit.getContext());
		    	if (strResult == "") {
		    		strResult = getResources().getString(strType.equalsIgnoreCase("!alarm")?R.string.alarm_no_alarm:R.string.sleep_no_alarm);
		    	}
	    		Toast objToast = Toast.makeText(AlarmEdit.getContext(), strResult, Toast.LENGTH_LONG);
	    		objToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
	    		objToast.show();	    		
		    	// Closes with finish(), while the back and cancel buttons go through doFinish().
		    	finish();				
			}
		});
		
		final Spinner objAlarmRepeatType = (Spinner) findViewById(R.id.alarmRepeats);
		final LinearLayout objAlarmDayLayout = (LinearLayout) findViewById(R.id.alarmDayButtonLayout);
		objAlarmRepeatType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> objParent, View objSelectedView, int intPosition, long intID) {
				// Any position other than ONE_OFF, e.g. REPEATS, shows the day row; losing the
				// selection hides it.
				objAlarmDayLayout.setVisibility(intPosition==Alarm.ALARM_REPEAT_TYPE_ONE_OFF?View.GONE:View.VISIBLE);				
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				objAlarmDayLayout.setVisibility(View.GONE);				
			}
		});
		
		TimePicker objTimePicker = (TimePicker) findViewById(R.id.alarmTime);
		objTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			// Any user change to the time ticks the enabled checkbox, so choosing a time turns the
			// alarm on; the box can still be unticked afterwards.
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				CheckBox objAlarmEnabled = (CheckBox) findViewById(R.id.alarmEnabled);
				objAlarmEnabled.setChecked(true);
			}
		});
		
		Button.OnClickListener objDayButtonListener = new Button.OnClickListener() {
			public void onClick(View objButton) {				
				// One shared listener flips the tag: a button tagged "0" becomes selected, any
				// other tag value becomes unselected.
				setAlarmDayButtonSelected(objButton, objButton.getTag().toString().equalsIgnoreCase("0"));				
			}
		};
		LinearLayout objDayButtonLayout = (LinearLayout) findViewById(R.id.alarmDayButtonLayout);
		// Every child of the day layout gets the toggle listener, so the layout must hold only day
		// buttons.
		for(int i=0;i<objDayButtonLayout.getChildCount();i++) {
			objDayButtonLayout.getChildAt(i).setOnClickListener(objDayButtonListener);
		}		
	}
	
}
