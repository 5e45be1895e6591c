/*
 * Status and account screen for the background service. On creation it finds its views, asks the
 * user to enable it as a device administrator when it is not one yet, wires the signup, login,
 * logout and test buttons, and starts the daemon service. All account actions go through the
 * inherited remoteService and run only while isServiceBound() is true. Once binding completes,
 * onBoundToService fills the fixed device fields. updateControls runs after each action and on
 * every status change, switching between the login and logged-in panels and refreshing the
 * counters.
 */
package com.peltenor.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltenor.service.daemon.PeltenorServiceDaemon;
import com.peltenor.service.recievers.ARAdminReceiver;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PeltenorServiceActivity extends PeltenorBaseActivity {
    /**
     * Request code that onActivityResult matches to the device-admin prompt.
     */
    public static final int ENABLE_ADMIN = 459;

	TextView loggedInView;
	TextView startTimeView;
	TextView deviceIdView;
	TextView c2dmIdView;
	TextView sentCountView;
	TextView receivedCountView;
	TextView pushCountView;
	/**
	 * Names ARAdminReceiver as the admin component, both for the active check and for the request
	 * intent.
	 */
	private ComponentName adminComponent;
	
	Button signupButton;
	Button loginButton;
	Button logoutButton;
	
	LinearLayout loginLayout;
	LinearLayout loggedInLayout;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below; any view missing from it
		// comes back null.
		setContentView(LayoutIds.statistics);
		
        adminComponent = new ComponentName(this, ARAdminReceiver.class);
        
        loginLayout = (LinearLayout)this.findViewById(ViewIds.layoutLoginEdits);
        loggedInLayout = (LinearLayout)this.findViewById(ViewIds.layoutLogedIn);
		loggedInView = (TextView)this.findViewById(ViewIds.textViewLoggedIn); 
		startTimeView = (TextView)this.findViewById(ViewIds.textViewStartTime);
		deviceIdView = (TextView)this.findViewById(ViewIds.textViewDeviceID);
		c2dmIdView = (TextView)this.findViewById(ViewIds.textViewC2DMId);
		sentCountView = (TextView)this.findViewById(ViewIds.textViewSentCount);
		receivedCountView = (TextView)this.findViewById(ViewIds.textViewReceivedCount);
		pushCountView = (TextView)this.findViewById(ViewIds.textViewPushCount);
		signupButton = (Button)this.findViewById(ViewIds.btnSignup);
		loginButton = (Button)this.findViewById(ViewIds.btnLogin);
		logoutButton = (Button)this.findViewById(ViewIds.btnLogout);

        // DevicePolicyManager exists only from Froyo on, so older devices skip the admin prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            
            if( !dpm.isAdminActive(adminComponent) ) {
                // try to become active
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            	intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            	intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(StringIds.ar_admin_description));
            	// The user's answer arrives in onActivityResult under ENABLE_ADMIN.
            	startActivityForResult(intent, ENABLE_ADMIN);
            }
        }
        
		if( signupButton != null ) {
			signupButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks made before the service is bound do nothing.
					if(isServiceBound()) {
						EditText loginText = (EditText)findViewById(ViewIds.editTextLogin);
						EditText userText = (EditText)findViewById(ViewIds.editTextUserName);
						EditText passwordText = (EditText)findViewById(ViewIds.editTextPassword);
						if(loginText != null && passwordText != null && userText != null) {
							String login = loginText.getText().toString().trim();
							String username = userText.getText().toString().trim();
							String password = passwordText.getText().toString().trim();
							// Signup needs all three fields to be nonempty after trimming, and the
							// password is trimmed too, so its leading and trailing spaces are not
							// sent.
							if( login.length() > 0 && username.length() > 0 && password.length() > 0 ) {
								try {
									remoteService.signupAndLogin(getPeltenorApplicationName(), login, username, 0, null, password, true);
								} catch (RemoteException e) {
									Log.d("PeltenorServiceActivity","Signup clicked", e);
									// A remote failure shows its message, yet updateControls still
									// runs afterwards.
									showErrorDialog(e.getLocalizedMessage());
								}
								updateControls();
							}
						}
					}
				}
			});
		}
		
		if( loginButton != null ) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isServiceBound()) {
						EditText loginText = (EditText)findViewById(ViewIds.editTextLogin);
						EditText userText = (EditText)findViewById(ViewIds.editTextUserName);
						EditText passwordText = (EditText)findViewById(ViewIds.editTextPassword);
						if(loginText != null && passwordText != null && userText != null) {
							String login = loginText.getText().toString().trim();
							String username = userText.getText().toString().trim();
							String password = passwordText.getText().toString().trim();
							// Login accepts the login, the user name or both, together with a
							// nonempty password. An empty login with a filled user name and
							// password passes; two empty names are refused.
							if( ( login.length() > 0 || username.length() > 0 ) && password.length() > 0 ) {
								try {
									remoteService.login(getPeltenorApplicationName(), login, username, 0, null, password, true);
								} catch (RemoteException e) {
									Log.d("PeltenorServiceActivity","Login clicked", e);
									showErrorDialog(e.getLocalizedMessage());
								}
								updateControls();
							}
						}
					}
				}
			});
		}
		
		if( logoutButton != null ) {
			logoutButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isServiceBound()) {
						try {
							remoteService.logout(true);
						} catch (RemoteException e) {
							Log.d("PeltenorServiceActivity","Logout clicked", e);
						}
						updateControls();
						// The panels are refreshed first, then the inherited ensureLoggedIn is
						// called.
						ensureLoggedIn();
					}
				}
			});
		}

		Button btn = (Button)findViewById(ViewIds.btnTestActivity);
		if( btn != null ) {
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PeltenorServiceActivity.this, PeltenorServiceTestActivity.class);
					startActivity(intent);
				}
			});
		}
		
		btn = (Button)findViewById(ViewIds.btnTestAidl);
		if( btn != null ) {
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isServiceBound()) {
						// measure the average service call time over five seconds
						long start = System.currentTimeMillis();
						int count = 0;
						
						while(System.currentTimeMillis() - start < 5000) {
							try {
								remoteService.getStartTime();
								count++;
							} catch (RemoteException e) {
								e.printStackTrace();
								// A remote failure ends the loop early, so the average covers only
								// the time and calls up to that failure.
								break;
							}
						}
						
						// The time the calls took divided by their count, e.g. 5000 calls in five
						// seconds give 1.0000 ms per call.
						double avg = (double) (System.currentTimeMillis() - start) / count;
						// The error dialog is reused to show the measurement.
						showErrorDialog(String.format("Average call time is: %.4f ms. Call count = %d", avg, count) );
					}
				}
			});
		}

		// try to start service
		Intent intent = new Intent(this, com.peltenor.service.daemon.PeltenorServiceDaemon.class);
        // The daemon is started on every creation, whether or not the service is bound, with
        // ACTION_START as the request.
        intent.setAction(com.peltenor.service.daemon.PeltenorServiceDaemon.ACTION_START);
		startService(intent);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only ENABLE_ADMIN is handled here; every result, including that one, is still passed to
        // the superclass afterwards.
        switch(requestCode) {
        case ENABLE_ADMIN:
        	if( resultCode == Activity.RESULT_OK ) {
        		Log.i("PeltenorServiceActivity","Administration enabled");
        	}
        	else {
        		Log.i("PeltenorServiceActivity","Administration enable FAILED!");
        		// A declined or cancelled admin prompt only logs and shows admin_init_failed; the
        		// rest of the screen stays usable.
        		showErrorDialog(getString(StringIds.admin_init_failed));
        	}
        	
        	break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }


	/**
	 * Reads the logged-in state from the service and treats an unbound service or a remote failure
	 * as logged out.
	 */
	final void updateControls() {
		boolean isLoggedIn = false;
		try {
			isLoggedIn = isServiceBound() ? remoteService.isLoggedIn() : false;
		} catch (RemoteException e) {
			Log.d("PeltenorServiceActivity","updateControls", e);
		}

		// The two panels and their buttons are exclusive: logged out shows loginLayout and
		// loginButton, logged in shows loggedInLayout and logoutButton. This expects the layout to
		// provide all four views.
		loginLayout.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		loginButton.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		loggedInLayout.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
		logoutButton.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

		// User details and counters are read only while bound; if a remote call fails partway, the
		// fields after it keep their previous text.
		if(isServiceBound()) {
			try {
				loggedInView.setText(remoteService.getLoggedInUser());
				c2dmIdView.setText(remoteService.getC2DMRegistration());
				sentCountView.setText(Integer.toString(remoteService.getRequestCount()));
				receivedCountView.setText(Integer.toString(remoteService.getResponseCount()));
				pushCountView.setText(Integer.toString(remoteService.getPushCount()));
			} catch (RemoteException e) {
				Log.d("PeltenorServiceActivity","onBoundToService", e);
			} 
		}
	}
	
	@Override
	public void onBoundToService() {
		super.onBoundToService();

		// Device id and start time are set only here, once per binding, because updateControls
		// does not touch them.
		if(deviceIdView != null && startTimeView != null) {
			try {
				deviceIdView.setText(remoteService.getDeviceUID());
				startTimeView.setText(remoteService.getStartTime());
			} catch (RemoteException e) {
				Log.d("PeltenorServiceActivity","onBoundToService", e);
			}
		}
		// Refreshes the panels as soon as the service is available.
		updateControls();
	}
	
	@Override
	public void onServiceStatusChanged() {
		super.onServiceStatusChanged();
		// Each status change reported by the service refreshes the panels and counters.
		updateControls();
	}
	
}
