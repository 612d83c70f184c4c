/*
 * Stores the player's per-station transmitter choice and its alarms in a local SQLite database,
 * through a private SQLiteOpenHelper that creates and upgrades the two tables. Callers construct
 * the adapter with a Context, call open() to get a writable database, run the read or write
 * methods, and then call close(). Every data method uses the database handle that open() sets. One
 * shared cursor reader maps alarm rows to Alarm objects, so each alarm query lists its columns in
 * the same order. Schedule alarms are the rows not named '!alarm' or '!sleep', and reading or
 * counting them first deletes those whose absolute time has passed.
 */
package com.daldedor.radioapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldedor.lib.Log;

import java.util.ArrayList;
import java.util.Date;

public class DbAdapter {

	private static final String TAG_NAME = "DbAdapter";

	private static final String DATABASE_NAME = "UKRDRadioPlayerApp";
	/**
	 * Raising this number makes the helper run onUpgrade on existing installs; the upgrade switch
	 * recreates tbl_alarm for stored versions 1 to 9.
	 */
	private static final int DATABASE_VERSION = 10;

	private Context objContext;
	/**
	 * Set only by open(), and every data method reads it, so open() must be called before any of
	 * them.
	 */
	private SQLiteDatabase objDb;    
	private DatabaseHelper objDbHelper;

	public DbAdapter(Context objContext) {        
		this.objContext = objContext;        
	}               

	/**
	 * Returns this so construction and opening can be chained; getWritableDatabase runs the
	 * helper's onCreate for a new file or onUpgrade when the stored version is lower.
	 */
	public DbAdapter open() throws SQLException {        
		objDbHelper = new DatabaseHelper(this.objContext);        
		this.objDb = objDbHelper.getWritableDatabase();        
		return this;
	}              

    /**
     * Closing the helper closes the database it opened, so open() must be called again before
     * further use.
     */
    public void close() {        
    	this.objDbHelper.close();
    }

    public void setStationTransmitter(String strStationID, int intTransmitter) {
    	ContentValues objValues = new ContentValues();
    	objValues.put("station_id", strStationID);
    	objValues.put("transmitter", intTransmitter);
    	// Deleting any existing row for the station before inserting keeps one row per station for
    	// writes made here, since the table itself has no unique key.
    	this.objDb.delete("tbl_selected_transmitters", "station_id = ?", new String[] { String.valueOf(strStationID) });
    	this.objDb.insert("tbl_selected_transmitters", null, objValues);
    }
    
    /**
     * Returns the saved transmitter index for the station. When no row exists, or the saved index
     * is past the end of the station's transmitter list, it returns 0 and saves 0.
     */
    public int getStationTransmitter(Station objStation) {
    	int intTransmitter = -1;
    	Cursor objCursor = this.objDb.query("tbl_selected_transmitters", 
    			new String[] { "transmitter" },
    			"station_id = ?",
    			new String[] { String.valueOf(objStation.strID) }, null, null, null);
    	if (objCursor != null) {
    		if (objCursor.getCount() > 0) {
    			objCursor.moveToFirst();
        		intTransmitter = objCursor.getInt(0);
    		}
        	objCursor.close();
    	}
    	// Example: a saved index of 3 with two transmitters (last index 1) is out of range, so it
    	// becomes -1 here and then 0 below.
    	if (intTransmitter > -1 && intTransmitter > (objStation.arrTransmitters.size() - 1)) {
    		intTransmitter = -1;
    	}
    	// Saving the default means later calls find a valid row.
    	if (intTransmitter == -1) {
    		intTransmitter = 0;
    		this.setStationTransmitter(objStation.strID, intTransmitter);
    	}
    	return intTransmitter;
    }
    
	public void saveAlarm(Alarm objAlarm) {
		Log.d(TAG_NAME, "saveAlarm()");
    	ContentValues objValues = new ContentValues();
    	objValues.put("enabled", objAlarm.blnEnabled);
    	objValues.put("hour", objAlarm.intHour);
    	objValues.put("minute", objAlarm.intMinute);
    	objValues.put("monday", objAlarm.blnMonday);
    	objValues.put("tuesday", objAlarm.blnTuesday);
    	objValues.put("wednesday", objAlarm.blnWednesday);
    	objValues.put("thursday", objAlarm.blnThursday);
    	objValues.put("friday", objAlarm.blnFriday);
    	objValues.put("saturday", objAlarm.blnSaturday);
    	objValues.put("sunday", objAlarm.blnSunday);
    	objValues.put("name", objAlarm.strName);
    	objValues.put("repeats", objAlarm.blnRepeats);
    	// The absolute time is stored as milliseconds since the epoch, with 0 meaning no fixed
    	// date; createAlarmFromCursor reads 0 back as no date.
    	if (objAlarm.dtAbsolute != null) {
        	objValues.put("absolute", objAlarm.dtAbsolute.getTime());
    	} else {
        	objValues.put("absolute", 0);
    	}
    	objValues.put("title", objAlarm.strTitle);		
    	objValues.put("description", objAlarm.strDescription);
    	
    	// An ID above 0 marks an alarm already in the table. Otherwise the row is inserted and its
    	// new row ID is written back to the alarm, so a second save updates the row instead of
    	// inserting it again. SQLiteDatabase.insert returns -1 on failure, which leaves the ID
    	// non-positive.
    	if (objAlarm.intID > 0) {
        	this.objDb.update("tbl_alarm", objValues, "id = " + objAlarm.intID, null);
    	} else {
    		objAlarm.intID = this.objDb.insert("tbl_alarm", null, objValues);
    	}
	}
	
	/**
	 * Returns null when no row has this ID; otherwise the first matching row is mapped.
	 */
	public Alarm getAlarm(long intID) {
    	Alarm objAlarm = null;
    	Cursor objCursor = this.objDb.query("tbl_alarm", 
    			new String[] { "id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description" },
    			"id = " + intID, null, null, null, null);
    	if (objCursor != null) {
    		if (objCursor.getCount() > 0) {
    			objCursor.moveToFirst();
        		objAlarm = this.createAlarmFromCursor(objCursor);    				
    		}
        	objCursor.close();
    	}
    	return objAlarm;		
	}

	/**
	 * Looks up by name rather than by ID and returns the first match, or null when no row matches.
	 */
	public Alarm getAlarm(String strName) {
		Log.d(TAG_NAME, "getAlarm('" + strName + "')");
    	Alarm objAlarm = null;
    	Cursor objCursor = this.objDb.query("tbl_alarm", 
    			new String[] { "id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description" },
    			"name = ?", new String[] { String.valueOf(strName) }, null, null, null);
    	if (objCursor != null) {
    		if (objCursor.getCount() > 0) {
    			objCursor.moveToFirst();
        		objAlarm = this.createAlarmFromCursor(objCursor);    				
    		}
        	objCursor.close();
    	}
    	return objAlarm;		
	}

	/**
	 * With blnActiveOnly the WHERE clause is just the enabled column, so SQLite keeps the rows
	 * where it is non-zero; otherwise every alarm is returned, in no set order.
	 */
	public ArrayList<Alarm> getAlarms(boolean blnActiveOnly) {
		Log.d(TAG_NAME, "getAlarms()");
    	ArrayList<Alarm> arrAlarms = new ArrayList<Alarm>();
    	Cursor objCursor = this.objDb.query("tbl_alarm", 
    			new String[] { "id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description" },
    			blnActiveOnly ? "enabled" : null, null, null, null, null);
    	if (objCursor != null) {
    		for (int i = 0; i < objCursor.getCount(); i++) {
    			objCursor.moveToPosition(i);
    			Alarm objAlarm = this.createAlarmFromCursor(objCursor);
    			arrAlarms.add(objAlarm);
    		}
        	objCursor.close();
    	}
    	return arrAlarms;
	}
	
	public ArrayList<Alarm> getScheduleAlarms() {
		Log.d(TAG_NAME, "getScheduleAlarms()");
		// Purging first keeps alarms whose time has passed out of the returned list.
		this.deleteExpiredScheduleAlarms();

    	// Ordered by absolute time ascending, so the earliest alarm comes first.
    	Cursor objCursor = this.objDb.query("tbl_alarm", 
    			new String[] { "id", "enabled", "hour", "minute", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "name", "repeats", "absolute", "title", "description"},
    			"NOT absolute IS NULL AND"
    			+ " NOT name = '!alarm'"
    			+ " AND NOT name = '!sleep' ", 
    			null, null, null, "absolute");

    	ArrayList<Alarm> arrAlarms = new ArrayList<Alarm>();
    	if (objCursor != null) {
    		for (int i = 0; i < objCursor.getCount(); i++) {
    			objCursor.moveToPosition(i);
    			Alarm objAlarm = this.createAlarmFromCursor(objCursor);
    			arrAlarms.add(objAlarm);
    		}
        	objCursor.close();
    	}
    	return arrAlarms;
	}

	public void deleteAlarm(Alarm objAlarm) {
		Log.d(TAG_NAME, "deleteAlarm(objAlarm)");
		this.objDb.execSQL("DELETE FROM tbl_alarm WHERE id = " + objAlarm.intID);	
	}
	
	/**
	 * Column indexes follow the projection order shared by the three alarm queries, so changing
	 * that list means changing these indexes too. Booleans are stored as integers, and any value
	 * above 0 reads as true.
	 */
	private Alarm createAlarmFromCursor(Cursor objCursor) {
		Alarm objAlarm = new Alarm();
		objAlarm.intID = objCursor.getInt(0);
		objAlarm.blnEnabled = objCursor.getInt(1) > 0 ? true : false;
		objAlarm.intHour = objCursor.getInt(2);
		objAlarm.intMinute = objCursor.getInt(3);
		objAlarm.blnMonday = objCursor.getInt(4) > 0 ? true : false;
		objAlarm.blnTuesday = objCursor.getInt(5) > 0 ? true : false;
		objAlarm.blnWednesday = objCursor.getInt(6) > 0 ? true : false;
		objAlarm.blnThursday = objCursor.getInt(7) > 0 ? true : false;
		objAlarm.blnFriday = objCursor.getInt(8) > 0 ? true : false;
		objAlarm.blnSaturday = objCursor.getInt(9) > 0 ? true : false;
		objAlarm.blnSunday = objCursor.getInt(10) > 0 ? true : false;
		objAlarm.strName = objCursor.getString(11);
		objAlarm.blnRepeats = objCursor.getInt(12) > 0 ? true : false;
		long intTimestamp = objCursor.getLong(13);
		// A timestamp of 0 leaves dtAbsolute as the new Alarm has it, matching the 0 that
		// saveAlarm writes when there is no date.
		if (intTimestamp > 0) {
			objAlarm.dtAbsolute = new Date(intTimestamp);
		}
		objAlarm.strTitle = objCursor.getString(14);
		objAlarm.strDescription = objCursor.getString(15);
		
		return objAlarm;
	}
	
	/**
	 * Counts the same rows that getScheduleAlarms returns, after the same purge. It returns -1
	 * only if no cursor comes back; COUNT(*) always yields one row, so moveToFirst has a row to
	 * read.
	 */
	public int countScheduleAlarms() {
		Log.d(TAG_NAME, "countScheduleAlarms()");
		this.deleteExpiredScheduleAlarms();

		Cursor objCursor = this.objDb.rawQuery(
			"SELECT COUNT(*) FROM tbl_alarm"
			+ " WHERE NOT absolute IS NULL"
			+ " AND NOT name = '!alarm'"
			+ " AND NOT name = '!sleep' ", null);
		int intCount = -1;
    	if (objCursor != null) {
    		objCursor.moveToFirst();
    		intCount = objCursor.getInt(0);
        	objCursor.close();
    	}
		return intCount;
	}
	
	/**
	 * Compares each row against the current time in milliseconds, the unit saveAlarm stores, and
	 * leaves the two named alarms untouched.
	 */
	public void deleteExpiredScheduleAlarms() {
		Log.d(TAG_NAME, "deleteExpiredScheduleAlarms()");
		
		Date datNow = new Date();
		this.objDb.execSQL("DELETE FROM tbl_alarm WHERE"
			+ " NOT absolute IS NULL"
			+ " AND absolute < " + datNow.getTime() 
			+ " AND NOT name = '!alarm'"
			+ " AND NOT name = '!sleep' ");
	}
	
    /**
     * Opens or creates the database file named DATABASE_NAME, and picks onCreate or onUpgrade by
     * comparing the stored version with DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context objContext) {
            super(objContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
        public void onCreate(SQLiteDatabase objDb) {
			// Runs only for a new database file and creates both tables at the current schema.
			objDb.execSQL("CREATE TABLE tbl_selected_transmitters ("
				+ "station_id text not null, "
				+ "transmitter integer not null"
				+ ");");
			objDb.execSQL("CREATE TABLE tbl_alarm ("
					+ "id integer primary key not null, "
					+ "enabled boolean not null, "
					+ "hour integer not null, "
					+ "minute integer not null, "
					+ "monday boolean not null, "
					+ "tuesday boolean not null, "
					+ "wednesday boolean not null, "
					+ "thursday boolean not null, "
					+ "friday boolean not null, "
					+ "saturday boolean not null, "
					+ "sunday boolean not null, "
					+ "name text not null, "
					+ "repeats boolean not null, "
					+ "absolute timestamp, "
					+ "title text, "
					+ "description text"
					+ ");"
			);
        }

        @Override
        public void onUpgrade(SQLiteDatabase objDb, int intOldVersion, int intNewVersion) {
            // Cases fall through: versions 2 to 9 drop the alarm table and then reach case 1,
            // which creates it afresh, so stored alarms are lost while transmitter choices stay.
            // Version 1 only creates the table, and any other old version leaves the schema
            // unchanged.
            switch (intOldVersion) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
				objDb.execSQL("DROP TABLE tbl_alarm;");
            	// force new alarm table creation
            case 1:
    			// This column list must match the one in onCreate, so that new and upgraded
    			// databases end up with the same table.
    			objDb.execSQL("CREATE TABLE tbl_alarm ("
    					+ "id integer primary key not null, "
    					+ "enabled boolean not null, "
    					+ "hour integer not null, "
    					+ "minute integer not null, "
    					+ "monday boolean not null, "
    					+ "tuesday boolean not null, "
    					+ "wednesday boolean not null, "
    					+ "thursday boolean not null, "
    					+ "friday boolean not null, "
    					+ "saturday boolean not null, "
    					+ "sunday boolean not null, "
    					+ "name text not null, "
    					+ "repeats boolean not null, "
    					+ "absolute timestamp, "
    					+ "title text, "
    					+ "description text"
    					+ ");"
    			);
            	break;
            default:
            	break;
            }
        }
    }


}
