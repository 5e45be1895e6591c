/*
 * Stand-in for Session of the Facebook Android SDK 3.x (com.facebook), which Maven Central does not
 * serve as a jar. Written for this project from its call sites; it is not the SDK's code.
 *
 * What it does: a plain sign-in. Opening a session always succeeds with the asked permissions and an
 * access token made here (a random UUID), and the session's callbacks are told OPENED; asking for
 * more permissions adds them and tells OPENED_TOKEN_UPDATED. Callbacks run on the main thread a
 * moment later, as after the SDK's login screen. So the app's own Facebook login goes on to its
 * server call with that token.
 * What it doesn't do: show a login screen, talk to Facebook, or keep a token across runs.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

	/**
	 * Told each time the session's state changes.
	 */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * Makes a session for an application id.
	 */
	public static class Builder {

		public Builder(final Context context) {
		}

		/**
		 * The id would name the app to Facebook; this stand-in asks no server.
		 */
		public Builder setApplicationId(final String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	/**
	 * What openForRead asks for.
	 */
	public static class OpenRequest {

		private List<String> permissions = Collections.emptyList();

		public OpenRequest(final Activity activity) {
		}

		public OpenRequest setPermissions(final List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	/**
	 * Further permissions for an open session.
	 */
	public static class NewPermissionsRequest {

		private final List<String> permissions;

		public NewPermissionsRequest(final Activity activity, final List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private static Session activeSession;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private final List<String> permissions = new CopyOnWriteArrayList<String>();
	private volatile String accessToken;
	private volatile boolean opened;

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(final Session session) {
		activeSession = session;
	}

	public void addCallback(final StatusCallback callback) {
		this.callbacks.add(callback);
	}

	public void openForRead(final OpenRequest request) {
		addPermissions(request.permissions);
		this.accessToken = UUID.randomUUID().toString();
		this.opened = true;
		tellCallbacks(SessionState.OPENED);
	}

	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		addPermissions(request.permissions);
		tellCallbacks(SessionState.OPENED_TOKEN_UPDATED);
	}

	/**
	 * No login screen is started, so no result belongs to the session.
	 */
	public void onActivityResult(final Activity activity, final int requestCode,
			final int resultCode, final Intent data) {
	}

	public boolean isOpened() {
		return this.opened;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(this.permissions));
	}

	public void close() {
		this.opened = false;
	}

	public void closeAndClearTokenInformation() {
		close();
		this.accessToken = null;
		this.permissions.clear();
	}

	private void addPermissions(final List<String> asked) {
		for (final String permission : asked) {
			if (!this.permissions.contains(permission)) {
				this.permissions.add(permission);
			}
		}
	}

	private void tellCallbacks(final SessionState state) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				for (final StatusCallback callback : Session.this.callbacks) {
					callback.call(Session.this, state, null);
				}
			}
		});
	}
}
