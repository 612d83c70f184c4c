/*
 * Lists upcoming schedule alarms and lets the user delete one through a confirmation dialog. On
 * each resume it opens a DbAdapter and counts the schedule alarms, which also purges expired ones.
 * It then either fills the list through a ScheduleAlarmsAdapter or hides the list, and closes its
 * DbAdapter at the end of that pass. Tapping a row shows DeleteAlarmDialog for that alarm. The
 * dialog calls back into onDeleteAlarmDialogDelete, which deletes the row, refreshes the list and
 * shows the empty message once none remain.
 */
package com.daldedor.radioapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedor.radioapp.dialog.DeleteAlarmDialog;
import com.daldedor.radioapp.epg.ScheduleAlarmsAdapter;

public class ScheduleAlarmsList extends SlideInActivity implements DeleteAlarmDialog.DeleteAlarmDialogListener {

	private static final String FRAGMENT_DELETE_ALARM_DIALOG = "delete_alarm_dialog";
	
	/**
	 * Holds the most recently constructed instance, set in the constructor, so getContext returns
	 * that activity for use as a Context.
	 */
	private static ScheduleAlarmsList objThis = null;
	 
    public ScheduleAlarmsList() {
    	objThis = this;
    }

    public static ScheduleAlarmsList getContext() {
        return objThis;
    }
	
	private ScheduleAlarmsAdapter objScheduleAlarmsAdapter;

	@Override
	public void onCreate(Bundle objSavedInstanceState) {
		super.onCreate(objSavedInstanceState);
        setContentView(R.layout.schedule_alarms_list);
        setup();
    }

	@Override
	protected void onResume() {
		super.onResume();
		populateView();
	}

	private void setup() {
		addListeners();        
	}

    private void populateView() {
    	DbAdapter objDbAdapter = new DbAdapter(this);
    	objDbAdapter.open();
    	
		TextView objNoAlarmsMessage = (TextView)findViewById(R.id.scheduleAlarmsNoneFound);
		ListView objScheduleAlarmsList = (ListView)findViewById(R.id.scheduleAlarmsListView);

    	// The count call also deletes expired schedule alarms before counting them.
    	if (objDbAdapter.countScheduleAlarms() > 0) {
    		objNoAlarmsMessage.setVisibility(View.GONE);
    		// The list adapter is only created here. The delete callback can only be reached from
    		// a row tap in this list, so it finds the adapter set.
    		objScheduleAlarmsAdapter = new ScheduleAlarmsAdapter(getContext(), objDbAdapter);
    		objScheduleAlarmsList.setAdapter(objScheduleAlarmsAdapter);
    		objScheduleAlarmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> objParentView, View objRowView, int intPosition, long intID) {
    				// The tapped row's alarm is taken from the adapter by position and passed to
    				// the dialog.
    				Alarm objAlarm = (Alarm)objParentView.getAdapter().getItem(intPosition);
    				
    				FragmentManager fm = getSupportFragmentManager();
    				DeleteAlarmDialog deleteAlarmDialog = DeleteAlarmDialog.newInstance(objAlarm);
    				deleteAlarmDialog.show(fm, FRAGMENT_DELETE_ALARM_DIALOG);
    			}
    		});
    	} else {
    		objScheduleAlarmsList.setVisibility(View.GONE);
    	}
    	
    	objDbAdapter.close();
    }
	 
	private void addListeners() {
		ImageButton objBackButton = (ImageButton)ScheduleAlarmsList.this.findViewById(R.id.cmdHideScheduleAlarms);
		objBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objView) {
				ScheduleAlarmsList.this.doFinish();
			}
		});
	}

	@Override
	public void onDeleteAlarmDialogDelete(Alarm objAlarm) {
    	DbAdapter objDbAdapter = new DbAdapter(getContext());
    	objDbAdapter.open();
    	objDbAdapter.deleteAlarm(objAlarm);
		// Counting again after the delete decides whether the empty message replaces the list.
		int intAlarms = objDbAdapter.countScheduleAlarms();
    	objDbAdapter.close();	
    	// Refreshes the list so the deleted alarm no longer shows.
    	objScheduleAlarmsAdapter.update();
    	
    	if (intAlarms <= 0) {
    		((TextView)ScheduleAlarmsList.this.findViewById(R.id.scheduleAlarmsNoneFound)).setVisibility(View.VISIBLE);
    		((ListView)ScheduleAlarmsList.this.findViewById(R.id.scheduleAlarmsListView)).setVisibility(View.GONE);
    	}

    	// The dialog fragment is found by the tag it was shown with and removed, so it closes once
    	// the delete is done.
    	FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_DELETE_ALARM_DIALOG);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
	}

}
