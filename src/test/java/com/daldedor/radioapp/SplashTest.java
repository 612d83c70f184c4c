/*
 * Checks the launcher activity's splash and its hand-off under Robolectric's paused main looper,
 * where nothing moves on until the test idles the looper. Idling five seconds after a full setup
 * must start the home activity with the stations list and the force-start flag and finish the
 * splash; idling the same span after pause, stop and destroy must start nothing.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void splashStartsHomeWithTheStationAfterItsTimer() {
		ActivityController<UKRDRadioApp> objController = Robolectric.buildActivity(UKRDRadioApp.class).setup();
		assertEquals(0xFF1B1B3A, ((ColorDrawable) objController.get().findViewById(R.id.splash).getBackground()).getColor());
		// idleFor moves the main looper's clock ahead five seconds and runs the posted work due by
		// then, so the splash timer has to fire within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent objIntent = shadowOf(objController.get()).getNextStartedActivity();
		assertEquals(UKRDRadioAppHome.class.getName(), objIntent.getComponent().getClassName());
		ArrayList<Station> arrStations = objIntent.getParcelableArrayListExtra("stations");
		assertEquals("mix96", Station.getStationForPackage(objController.get(), arrStations).strID);
		assertTrue(objIntent.getBooleanExtra(UKRDRadioAppHome.EXTRA_FORCE_START_PLAYING, false));
		assertTrue(objController.get().isFinishing());
	}

	@Test
	public void leavingTheSplashBeforeItsTimerOpensNoHome() {
		ActivityController<UKRDRadioApp> objController = Robolectric.buildActivity(UKRDRadioApp.class).setup();
		objController.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(objController.get()).getNextStartedActivity());
	}
}
