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

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** In a test, `@Rule public final CloudHost host = new CloudHost();` runs it around each test. */
public final class CloudHost extends ExternalResource {

	static {
		// a remembered password is sealed with a key from the device's key store
		KeyStoreStandIn.install();
	}

	public CloudServer server;
	/** Created; startCommand(0, n) delivers PeltenorServiceDaemon.ACTION_START. */
	public ServiceController<PeltenorServiceDaemon> service;
	public PeltenorServiceDaemon daemon;

	public static CloudHost start() throws IOException {
		CloudHost host = new CloudHost();
		host.before();
		return host;
	}

	@Override
	protected void before() throws IOException {
		server = CloudServer.start(0);
		StoreConfig.API_URLS[0] = server.getBaseUrl() + "0/";
		StoreConfig.API_URLS[1] = server.getBaseUrl() + "0/appcurl/";
		ReverseGeocodingParcel.GEOCODING_URL = server.getBaseUrl() + "maps/api/geocode/json";
		Intent intent = new Intent(PeltenorServiceDaemon.ACTION_START);
		service = Robolectric.buildService(PeltenorServiceDaemon.class, intent).create();
		daemon = service.get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.peltenor.appcurl", PeltenorServiceDaemon.class.getName()),
				daemon.onBind(intent));
	}

	@Override
	protected void after() {
		stop();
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
