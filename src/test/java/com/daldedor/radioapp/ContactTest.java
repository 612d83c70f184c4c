/*
 * Opens Home with the contact panel shown and checks where the phone, text and email buttons send
 * the user. onAirNow uses reflection to replace today's schedule on Home's current station. The
 * schedule is either empty, or holds one programme that began a minute ago and runs for an hour.
 * This lets each test switch between the station's contact details and the programme's. canHandle
 * makes an intent resolvable, which decides whether Home offers an action or warns.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import com.daldedor.radioapp.epg.Feed;
import com.daldedor.radioapp.epg.Programme;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The contact panel's phone, text and email buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	private final Host objHost = new Host();

	/** The device has an app for this intent. */
	private static void canHandle(Context objContext, Intent objIntent) {
		ResolveInfo objApp = new ResolveInfo();
		objApp.activityInfo = new ActivityInfo();
		objApp.activityInfo.packageName = "example.app";
		objApp.activityInfo.name = "example.app.Main";
		// After this, resolving this exact intent finds one app, so Home treats the action as
		// available.
		shadowOf(objContext.getPackageManager()).addResolveInfoForIntent(objIntent, objApp);
	}

	private UKRDRadioAppHome home() throws Exception {
		UKRDRadioAppHome objHome = HomeTest.startHome(objHost, false).get();
		// Starts from an empty schedule, so the buttons first use the station's own contact
		// details.
		onAirNow(objHome, false);
		objHome.findViewById(R.id.cmdShowContactPanel).performClick();
		return objHome;
	}

	private View dialog(UKRDRadioAppHome objHome, String strTag) {
		// Showing a dialog fragment is committed later on the main looper, so the looper runs for
		// 300 ms before the fragment is looked up by tag; a missing fragment makes this method
		// throw.
		objHost.run(Duration.ofMillis(300));
		return ((DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag(strTag)).getView();
	}

	/** Today's schedule: no programme on air, or one with its own contact numbers. */
	private static Programme onAirNow(UKRDRadioAppHome objHome, boolean blnProgramme) throws Exception {
		Programme objProgramme = new Programme();
		// Starting a minute ago and ending an hour from now keeps the programme on air for the
		// whole test.
		objProgramme.dtStart = new Date(System.currentTimeMillis() - 60000);
		objProgramme.dtEnd = new Date(System.currentTimeMillis() + 3600000);
		objProgramme.strPhone = "01632960097";
		objProgramme.strSMS = "07700900097";
		objProgramme.strSMSPrefix = "BREKKIE";
		objProgramme.strEmailAddress = "breakfast@mix96.example";
		Feed objToday = new Feed("http://127.0.0.1:18096/epg/mix96/today.xml", new Date());
		objToday.arrProgrammes = new ArrayList<Programme>();
		if (blnProgramme) objToday.arrProgrammes.add(objProgramme);
		// objCurrentStation is private, so reflection is the only way in here; renaming that field
		// breaks these tests at run time.
		java.lang.reflect.Field objField = UKRDRadioAppHome.class.getDeclaredField("objCurrentStation");
		objField.setAccessible(true);
		Station objStation = (Station) objField.get(objHome);
		objStation.arrSchedulePerDay = new ArrayList<Feed>();
		objStation.arrSchedulePerDay.add(objToday);
		return objProgramme;
	}

	@Test
	public void phoneCallsTheStationOrTheProgrammeOrWarnsWithoutAPhone() throws Exception {
		UKRDRadioAppHome objHome = home();
		objHome.findViewById(R.id.cmdPhone).performClick();
		// With no app able to place a call, the phone button shows the warning dialog instead of
		// the phone dialog.
		dialog(objHome, "fragment_warning_dialog");

		canHandle(objHome, new Intent(Intent.ACTION_CALL, Uri.parse("tel:01632960096")));
		objHome.findViewById(R.id.cmdPhone).performClick();
		objHost.run(Duration.ofMillis(300));
		DialogFragment objDialog = (DialogFragment) objHome.getSupportFragmentManager().findFragmentByTag("fragment_phone_dialog");
		((AlertDialog) objDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		objHost.run(Duration.ofMillis(300));
		Intent objCall = shadowOf(objHome).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, objCall.getAction());
		assertEquals("tel:01632960096", objCall.getDataString());

		onAirNow(objHome, true);
		// Called directly because the phone dialog is already covered; with a programme on air,
		// its number replaces the station's.
		objHome.onPhoneDialogMakePhoneCall();
		assertEquals("tel:01632960097", shadowOf(objHome).getNextStartedActivity().getDataString());
	}

	@Test
	public void textGoesToTheStationWithItsPrefixOnceTyped() throws Exception {
		UKRDRadioAppHome objHome = home();
		canHandle(objHome, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:07700900096")));
		objHome.findViewById(R.id.cmdSMS).performClick();
		View objDialog = dialog(objHome, "fragment_sms_dialog");
		assertFalse(objDialog.findViewById(R.id.SMSSend).isEnabled());
		((EditText) objDialog.findViewById(R.id.SMSText)).setText("Play some Port Eighty");
		assertTrue(objDialog.findViewById(R.id.SMSSend).isEnabled());
		objDialog.findViewById(R.id.SMSSend).performClick();
		ShadowSmsManager.TextSmsParams objSent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("07700900096", objSent.getDestinationAddress());
		// The station's prefix and one space come before the typed text.
		assertEquals("MIX Play some Port Eighty", objSent.getText());
		// The send's result is shown once, and its receiver goes
		objHome.sendBroadcast(new Intent("SMS_SENT"));
		objHost.run(Duration.ofMillis(300));
		assertEquals(0, shadowOf(objHost.objApplication).getReceiversForIntent(new Intent("SMS_SENT")).size());

		// A programme on air with an empty number leaves the text to the station
		onAirNow(objHome, true).strSMS = new String("");
		objHome.findViewById(R.id.cmdSMS).performClick();
		objDialog = dialog(objHome, "fragment_sms_dialog");
		((EditText) objDialog.findViewById(R.id.SMSText)).setText("Hi");
		objDialog.findViewById(R.id.SMSSend).performClick();
		assertEquals("07700900096", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

		// A programme on air with its own number takes the text, with its own prefix
		onAirNow(objHome, true);
		// The programme's number needs its own entry, since canHandle matches only the intent with
		// that exact number.
		canHandle(objHome, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:07700900097")));
		objHome.findViewById(R.id.cmdSMS).performClick();
		objDialog = dialog(objHome, "fragment_sms_dialog");
		((EditText) objDialog.findViewById(R.id.SMSText)).setText("Hello");
		objDialog.findViewById(R.id.SMSSend).performClick();
		objSent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("07700900097", objSent.getDestinationAddress());
		// The programme's prefix replaces the station's as well as its number.
		assertEquals("BREKKIE Hello", objSent.getText());
	}

	@Test
	public void emailGoesToTheStationOrTheProgramme() throws Exception {
		UKRDRadioAppHome objHome = home();
		canHandle(objHome, new Intent(Intent.ACTION_SEND).setType("text/plain"));
		objHome.findViewById(R.id.cmdEmail).performClick();
		Intent objEmail = shadowOf(objHome).getNextStartedActivity();
		assertNotNull(objEmail);
		// With nothing on air, the station's address is passed as a one-element EXTRA_EMAIL array.
		assertArrayEquals(new String[] {"studio@mix96.example"}, objEmail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		onAirNow(objHome, true);
		objHome.findViewById(R.id.cmdEmail).performClick();
		// The handler registered earlier still matches, because the intent's action and type are
		// unchanged; only the address now comes from the programme.
		assertArrayEquals(new String[] {"breakfast@mix96.example"}, shadowOf(objHome).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
