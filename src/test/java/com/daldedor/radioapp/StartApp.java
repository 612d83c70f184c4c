/*
 * Brings up the whole app for a person to read rather than to assert, printing each screen as an
 * indented tree of its visible views. The splash gets five seconds on the host so it can hand on;
 * the intent it started, with its extras, builds the home activity, which gets five more seconds
 * before it is printed.
 */
package com.daldedor.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, where Robolectric is its host: the stand-in servers, then the launcher
 * activity, then the activity it hands on to, printing what each screen shows. Not part of the
 * test suite; the README runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.startStandIn();
		Host objHost = new Host();
		Activity objSplash = Robolectric.buildActivity(UKRDRadioApp.class).setup().get();
		print("Splash", objSplash);
		objHost.run(Duration.ofSeconds(5));
		Intent objNext = shadowOf(objSplash).getNextStartedActivity();
		Activity objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, objNext).setup().get();
		objHost.run(Duration.ofSeconds(5));
		print("Home", objHome);
	}

	private static void print(String strScreen, Activity objActivity) {
		System.out.println("== " + strScreen + " (" + objActivity.getClass().getSimpleName() + ")");
		print(objActivity.getWindow().getDecorView(), "  ");
	}

	private static void print(View objView, String strIndent) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (objView.getVisibility() != View.VISIBLE) return;
		// Names are looked up only for positive ids whose top byte is 0x7f, the app's own resource
		// package, since getResourceEntryName throws for ids with no resource entry; other views
		// print without a name.
		String strID = objView.getId() > 0 && (objView.getId() >>> 24) == 0x7f ? objView.getResources().getResourceEntryName(objView.getId()) : null;
		CharSequence strText = objView instanceof TextView ? ((TextView) objView).getText() : objView.getContentDescription();
		// A view with neither a name nor text is not printed, but its children still are, each
		// level indented two more spaces.
		if (strID != null || (strText != null && strText.length() > 0)) {
			System.out.println(strIndent + objView.getClass().getSimpleName() + (strID != null ? " #" + strID : "") + (strText != null && strText.length() > 0 ? ": " + strText : ""));
		}
		if (objView instanceof ViewGroup) {
			for (int intChild = 0; intChild < ((ViewGroup) objView).getChildCount(); intChild++) {
				print(((ViewGroup) objView).getChildAt(intChild), strIndent + "  ");
			}
		}
	}
}
