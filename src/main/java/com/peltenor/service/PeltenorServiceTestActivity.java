/*
 * A test screen for a bound remote service. Buttons log in, log out, clear the log, send a request
 * built from two text fields and two spinners, or send a fixed file-metadata request. Requests go
 * out through the base class's sendRequestToServer. Replies arrive in onServerReponse and pushes
 * in onServerPush; both add text to logView and scroll to the bottom. updateControls swaps between
 * the logged-out and logged-in sets of views based on serviceBound and remoteService.isLoggedIn(),
 * and runs after each action, on binding and on every status change.
 */
package com.peltenor.service;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResponseType;
import com.peltenor.service.parcel.RequestParcel.Type;
import com.peltenor.service.parcel.storage.GetFileMetadataParcel;

import java.util.Date;

public class PeltenorServiceTestActivity extends PeltenorBaseActivity {

	/**
	 * Set once in onCreate. The response and push handlers check it for null before adding to it.
	 */
	private TextView logView = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		setContentView(LayoutIds.service_test);
		
		logView = (TextView) findViewById(ViewIds.textViewLog);
		
		// Each button lookup is null-checked, so a layout without one of these buttons just leaves
		// that action unwired.
		Button btn = (Button) findViewById(ViewIds.btnLogin);
		if (btn != null) {
			btn.setOnClickListener(new LoginClickListener(this));
		}

		btn = (Button) findViewById(ViewIds.btnLogout);
		if (btn != null) {
			btn.setOnClickListener(new LogoutClickListener(this));
		}
		btn = (Button) findViewById(ViewIds.btnClearLog);
		if (btn != null) {
			btn.setOnClickListener(new ClearLogClickListener(this));
		}
		btn = (Button) findViewById(ViewIds.btnSend);
		if (btn != null) {
			btn.setOnClickListener(new SendClickListener(this));
		}
		btn = (Button) findViewById(ViewIds.btnFile);
		if (btn != null) {
			btn.setOnClickListener(new FileClickListener(this));
		}
		
		// Entry order must match the declaration order of RequestParcel.Type, because sendCommand
		// indexes values() by the selected position.
		Spinner s = (Spinner) findViewById(ViewIds.spinnerParcelType);
		if (s != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(ArrayResources.parcel_types));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter);
		}
		
		// Entry order must match RequestParcel.ParamsType declaration order for the same reason.
		s = (Spinner) findViewById(ViewIds.spinnerParamsType);
		if (s != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(ArrayResources.parameter_types));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapter);
		}
	}
	
	/**
	 * Acts only when the service is bound, logged in and the trimmed operation text is non-empty.
	 * The response type is always PlainText. Any exception, including a RemoteException or a bad
	 * spinner index, is caught and only logged, so the controls are not refreshed in that case.
	 */
	final void sendCommand() {
		try {
			if (serviceBound && remoteService.isLoggedIn()) {
				EditText edit = (EditText) findViewById(ViewIds.editTextOperation);
				EditText edit2 = (EditText) findViewById(ViewIds.editTextParams);
				
				String operation = edit.getText().toString().trim();
				String params = edit2.getText().toString().trim();
				
				if (operation.length() > 0) {
					Spinner s = (Spinner) findViewById(ViewIds.spinnerParcelType);
					Spinner s2 = (Spinner) findViewById(ViewIds.spinnerParamsType);
					
					// Spinner positions map straight to enum ordinals, so position 2 picks the
					// third declared constant. A position outside values() throws, and the catch
					// below handles it.
					RequestParcel.Type t = RequestParcel.Type.values()[s.getSelectedItemPosition()];
					RequestParcel.ParamsType pt = RequestParcel.ParamsType.values()[s2.getSelectedItemPosition()];
					
					RequestParcel parcel = new RequestParcel(getPeltenorApplicationName(), t, pt, RequestParcel.ResponseType.PlainText);
					parcel.setOperation(operation);
					if (params.length() > 0) {
						// parameters are separated by ';' or '|', each given as name=value
						String[] plist = params.split("\\;|\\|");
						for (String str : plist) {
							String[] paramsDetails = str.split("=");
							if (paramsDetails.length > 1) {
								parcel.addParameter(paramsDetails[0], paramsDetails[1]);
							} else if (paramsDetails.length > 0) {
								parcel.addParameter(paramsDetails[0], null);
							}
						}
					}
					
					// The status string goes along with the parcel. The reply comes back later
					// through onServerReponse, which calls hideProgress.
					sendRequestToServer(parcel, getString(StringIds.connecting_to_server));
					
					updateControls();
				}
			}
		} catch (Exception e) {
			Log.d("PeltenorServiceTestActivity", "sendCommand", e);
		}
	}
	
	/**
	 * Uses the same bound and logged-in guard as sendCommand, but takes nothing from the screen.
	 * It sends a metadata request for one fixed file path.
	 */
	final void uploadFile() {
		try {
			if (serviceBound && remoteService.isLoggedIn()) {
				GetFileMetadataParcel parcel = new GetFileMetadataParcel(getPeltenorApplicationName(), "some/long/App Revisions - Release 2.8.pdf");
				sendRequestToServer(parcel, "Uploading file");
				
				updateControls();
			}
		} catch (Exception e) {
			Log.d("PeltenorServiceTestActivity", "sendCommand", e);
		}
	}
	
	/**
	 * Login fields and the login button show only when logged out. Logout, log, clear, send,
	 * operation and params show only when logged in. Unlike onCreate, these lookups are not
	 * null-checked, so the layout must contain every one of these views.
	 */
	final void updateControls() {
		EditText edit = (EditText) findViewById(ViewIds.editTextLogin);
		EditText edit2 = (EditText) findViewById(ViewIds.editTextUserName);
		EditText edit3 = (EditText) findViewById(ViewIds.editTextPassword);		
		Button btn = (Button) findViewById(ViewIds.btnLogin);
		Button btn2 = (Button) findViewById(ViewIds.btnLogout);
		Button btn3 = (Button) findViewById(ViewIds.btnClearLog);
		Button btn4 = (Button) findViewById(ViewIds.btnSend);
		EditText edit4 = (EditText) findViewById(ViewIds.editTextOperation);
		EditText edit5 = (EditText) findViewById(ViewIds.editTextParams);
		
		boolean isLogedIn = false;
		// If the call throws, isLogedIn stays false and the screen falls back to the logged-out
		// layout.
		try {
			isLogedIn = serviceBound && remoteService.isLoggedIn();
		} catch (RemoteException e) {
			Log.d("PeltenorServiceTestActivity", "updateControls", e);
		}
		
		edit.setVisibility(isLogedIn ? View.GONE : View.VISIBLE);
		edit2.setVisibility(isLogedIn ? View.GONE : View.VISIBLE);
		edit3.setVisibility(isLogedIn ? View.GONE : View.VISIBLE);
		btn.setVisibility(isLogedIn ? View.GONE : View.VISIBLE);
		btn2.setVisibility(isLogedIn ? View.VISIBLE : View.GONE);
		logView.setVisibility(isLogedIn ? View.VISIBLE : View.GONE);
		btn3.setVisibility(isLogedIn ? View.VISIBLE : View.GONE);
		btn4.setVisibility(isLogedIn ? View.VISIBLE : View.GONE);
		edit4.setVisibility(isLogedIn ? View.VISIBLE : View.GONE);
		edit5.setVisibility(isLogedIn ? View.VISIBLE : View.GONE);
	}
	
	final void clearLog() {
		// TextView treats null as empty text. The next entry therefore starts without a leading
		// newline, because the length check sees zero.
		logView.setText(null);
	}
	
	@Override
	public void onBoundToService() {
		super.onBoundToService();

		// remoteService can be queried now that binding is done, so the device ID and the control
		// states are filled in here rather than in onCreate.
		TextView textView = (TextView) findViewById(ViewIds.textViewDeviceID);
		if (textView != null) {
			try {
				textView.setText("Device ID: " + remoteService.getDeviceUID());
			} catch (RemoteException e) {
				Log.d("PeltenorServiceTestActivity", "onBoundToService", e);
			}
		}
		
		updateControls();
    }
	
	@Override
	public boolean onServerReponse(RequestParcel parcel) {
		// The progress indicator is hidden before the base class gets first chance at the parcel,
		// so it is cleared even when the base class handles the reply.
		hideProgress();
		boolean handled = super.onServerReponse(parcel);
		
		// Only non-null parcels the base class did not handle are logged here. They count as
		// handled even when logView is null.
		if (!handled && (parcel != null)) {
			if (logView != null) {
				// Each entry is three lines: operation, parcel class name and response. A newline
				// separates it from earlier text when the log is not empty.
				StringBuilder text = new StringBuilder(logView.getText().toString());
				if (text.length() > 0) {
					text.append('\n');
				}
				text
				.append(parcel.getOperation()).append('\n')
				.append(parcel.getParcelClassName()).append('\n')
				.append(parcel.getReponse());
				
				logView.setText(text.toString());
			
				ScrollView scrollView = (ScrollView) findViewById(ViewIds.scrollViewLog);
				if (scrollView != null) {
					// Scrolls to the bottom so the newest entry is visible.
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			}
			
			handled = true;
		}
		
		return handled;
	}
	
	@Override
	public void onServerPush(String pushType, String consumerName, String message, Date messageDate) {
		if (logView != null) {
			// Entries read "Push: type:consumer: message" and end with a newline. Since the log is
			// then non-empty, the next entry adds another '\n', leaving a blank line after each
			// push.
			StringBuilder text = new StringBuilder(logView.getText().toString());
			if (text.length() > 0) {
				text.append('\n');
			}
			text
			.append("Push: ").append(pushType).append(":")
			.append(consumerName).append(": ")
			.append(message).append('\n');
			
			logView.setText(text.toString());
		
			ScrollView scrollView = (ScrollView) findViewById(ViewIds.scrollViewLog);
			if (scrollView != null) {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		}
	}
	
	@Override
	public void onServiceStatusChanged() {
		// Called on every status change, so the visible controls follow the current login state.
		updateControls();
	}

	/**
	 * Static nested listener that holds the activity it was given and reaches its package-visible
	 * fields and methods.
	 */
	static class LoginClickListener implements View.OnClickListener {
		final PeltenorServiceTestActivity activity;

		LoginClickListener(PeltenorServiceTestActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			if (activity.serviceBound) {
				EditText editText = (EditText) activity.findViewById(ViewIds.editTextLogin);
				EditText editText2 = (EditText) activity.findViewById(ViewIds.editTextUserName);
				EditText editText3 = (EditText) activity.findViewById(ViewIds.editTextPassword);
				if (editText != null && editText3 != null && editText2 != null) {
					String login = editText.getText().toString().trim();
					String userName = editText2.getText().toString().trim();
					String password = editText3.getText().toString().trim();
					// A password is required, plus a login or a user name. For example, login "",
					// user "bob" and password "x" pass, but both names empty do not.
					if ((login.length() > 0 || userName.length() > 0) && password.length() > 0) {
						try {
							activity.remoteService.login(activity.getPeltenorApplicationName(), login, userName, 0, null, password, true);
						} catch (RemoteException e) {
							Log.d("PeltenorServiceTestActivity", "Login clicked", e);
							// A failed call is both logged and shown to the user in an error
							// dialog. updateControls still runs afterwards.
							activity.showErrorDialog(e.getLocalizedMessage());
						}
						activity.updateControls();
					}
				}
			}
		}
	}

	static class LogoutClickListener implements View.OnClickListener {
		final PeltenorServiceTestActivity activity;

		LogoutClickListener(PeltenorServiceTestActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			if (activity.serviceBound) {
				try {
					// updateControls runs whether or not the logout call throws, so the screen
					// reflects whatever state the service now reports.
					activity.remoteService.logout(true);
				} catch (RemoteException e) {
					Log.d("PeltenorServiceTestActivity", "Logout clicked", e);
				}
				activity.updateControls();
			}
		}
	}

	static class ClearLogClickListener implements View.OnClickListener {
		final PeltenorServiceTestActivity activity;

		ClearLogClickListener(PeltenorServiceTestActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// Empties the log text without checking login state.
			activity.clearLog();
		}
	}

	static class SendClickListener implements View.OnClickListener {
		final PeltenorServiceTestActivity activity;

		SendClickListener(PeltenorServiceTestActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// All checks on binding, login and input happen inside sendCommand.
			activity.sendCommand();
		}
	}

	static class FileClickListener implements View.OnClickListener {
		final PeltenorServiceTestActivity activity;

		FileClickListener(PeltenorServiceTestActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// Runs uploadFile, which sends a metadata request for a fixed file path.
			activity.uploadFile();
		}
	}
}
