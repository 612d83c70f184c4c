package com.daldedor.radioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.daldedor.radioapp.station.Transmitter;

import java.nio.file.Path;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StationServer;

/**
 * The part of Android that Robolectric leaves to its caller, done as the platform does it: it
 * creates the started player service and binds it for whoever asks, delivers the intents started
 * for it, and tells the MediaPlayer what each station's streams hold (Robolectric's MediaPlayer
 * decodes no audio). The now-playing service is only ever bound: it is created on the first bind
 * and destroyed when its last client unbinds, so the next bind creates a new one. An unbind
 * does not call onServiceDisconnected, which Android calls only when the service's process dies.
 */
public class Host {

	/** The playlist clock of the stand-in runs this many times faster than the wall clock. */
	public static final double STAND_IN_SPEED = 10;
	private static StationServer objStandIn;

	/**
	 * Starts the stand-in for the station's servers once for all tests, and points the hosts
	 * written into the app at it, as the README's start does.
	 */
	public static synchronized void startStandIn() throws Exception {
		if (objStandIn == null) {
			objStandIn = new StationServer(Path.of("stubs/server/data"), STAND_IN_SPEED);
			objStandIn.start(StationServer.HTTP_PORT, StationServer.NOW_PLAYING_PORT);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(StationServer.HTTP_PORT));
		}
	}

	public final Application objApplication = RuntimeEnvironment.getApplication();
	public final ServiceController<UKRDRadioPlayerService> objPlayer;

	public Host() {
		// As the platform does for an app whose target is API 12 or lower: its AsyncTasks run in
		// parallel (the schedule's display task waits on the EPG task).
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		objPlayer = Robolectric.buildService(UKRDRadioPlayerService.class).create();
		ShadowApplication objShadow = shadowOf(objApplication);
		objShadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(objApplication, UKRDRadioPlayerService.class),
				new ComponentName(objApplication, UKRDRadioPlayerService.class), objPlayer.get().onBind(null));
		objShadow.setUnbindServiceCallsOnServiceDisconnected(false);
		// Any other service (the now-playing one) is bound as the platform binds a service that
		// nobody started: Robolectric creates it on bind and destroys it on the last unbind.
		System.setProperty("robolectric.bindRealServices", "true");
		for (Station objStation : Station.loadStations(objApplication, false)) {
			for (Transmitter objTransmitter : objStation.arrTransmitters) {
				addStream(objTransmitter.strStream);
				addStream(objTransmitter.strStreamLow);
			}
		}
	}

	private static void addStream(String strURL) {
		// A live stream: long, and ready a moment after it is asked for
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(strURL), new ShadowMediaPlayer.MediaInfo(3600000, 200));
	}

	/**
	 * Lets the app run for a while, as the device would: the main thread's queue, the worker
	 * threads, and the services' start intents.
	 */
	public void run(Duration objDuration) {
		long lngEnd = System.currentTimeMillis() + objDuration.toMillis();
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent objIntent;
			while ((objIntent = shadowOf(objApplication).getNextStartedService()) != null) {
				if (UKRDRadioPlayerService.class.getName().equals(objIntent.getComponent().getClassName())) {
					objPlayer.withIntent(objIntent).startCommand(0, 0);
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < lngEnd);
	}
}
