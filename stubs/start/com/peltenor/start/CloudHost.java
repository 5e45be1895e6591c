/*
 * Host for the tests and the app's start under Robolectric: runs the cloud server stand-in on
 * 127.0.0.1, points StoreConfig.API_URLS and ReverseGeocodingParcel.GEOCODING_URL at it, creates
 * PeltenorServiceDaemon and lets screens bind to it through the explicit component
 * PeltenorBaseActivity binds. Written for this project.
 */
package com.peltenor.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.peltenor.service.daemon.PeltenorServiceDaemon;
import com.peltenor.service.parcel.google.ReverseGeocodingParcel;
import com.peltenor.service.prefs.StoreConfig;
import com.peltenor.stubserver.CloudServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class CloudHost {

	public final CloudServer server;
	/** Created; startCommand(0, n) delivers PeltenorServiceDaemon.ACTION_START. */
	public final ServiceController<PeltenorServiceDaemon> service;
	public final PeltenorServiceDaemon daemon;

	private CloudHost(CloudServer server, ServiceController<PeltenorServiceDaemon> service) {
		this.server = server;
		this.service = service;
		this.daemon = service.get();
	}

	public static CloudHost start() throws IOException {
		CloudServer server = CloudServer.start(0);
		StoreConfig.API_URLS[0] = server.getBaseUrl() + "0/";
		StoreConfig.API_URLS[1] = server.getBaseUrl() + "0/appcurl/";
		ReverseGeocodingParcel.GEOCODING_URL = server.getBaseUrl() + "maps/api/geocode/json";
		Intent intent = new Intent(PeltenorServiceDaemon.ACTION_START);
		ServiceController<PeltenorServiceDaemon> service = Robolectric.buildService(PeltenorServiceDaemon.class, intent).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.peltenor.appcurl", PeltenorServiceDaemon.class.getName()),
				service.get().onBind(intent));
		return new CloudHost(server, service);
	}

	/**
	 * Runs the main looper's posted work until the condition holds or the time is up; tells which.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public void stop() {
		service.destroy();
		server.stop();
	}
}
