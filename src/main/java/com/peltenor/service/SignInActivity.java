/*
 * Runs the sign-up screen. It reads the login, email and two password fields and checks them in a
 * fixed order, then asks the bound remote service to sign up and log in at once. A progress bar
 * replaces the button until a login or signup response arrives. Whenever the service binds, the
 * activity resumes or the service status changes, it finishes with RESULT_OK if the service
 * reports a logged-in account. Back finishes with RESULT_CANCELED.
 */
package com.peltenor.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.service.LoginParcel;
import com.peltenor.service.parcel.service.SignupParcel;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.appcurl.util.Preferences;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SignInActivity extends PeltenorBaseActivity {

	/**
	 * Extra keys carry the fully qualified class name as a prefix, giving for example
	 * "com.peltenor.service.SignInActivity.EMAIL", so they stay apart from other extras in the
	 * same intent.
	 */
	public static final String EMAIL = String.format("%s.EMAIL", SignInActivity.class.getName());
	public static final String USER_NAME = String.format("%s.USER_NAME", SignInActivity.class.getName());
	public static final String GENDER = String.format("%s.GENDER", SignInActivity.class.getName());

	
	/**
	 * These views are disabled while a request is in flight or the service is unbound; an id
	 * absent from the layout is skipped by the null check in setViewsEnabled.
	 */
	private static final int[] viewIdsToToggle = {
		ViewIds.editTextLogin, ViewIds.editTextEmail, ViewIds.editTextPassword,
		ViewIds.editTextPassword2, ViewIds.btnLoginFacebook, ViewIds.btnCreateAccount
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
			
		setContentView( LayoutIds.signin_screen);
				
		/* Set the ActionBar Back button */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		TextView userName = (TextView)findViewById(ViewIds.userName);
		EditText editTextEmail = (EditText)findViewById(ViewIds.editTextEmail);
		if ( userName != null) {
			// TextUtils.isEmpty is true for both a missing and an empty extra, so either case
			// shows the stranger greeting.
			userName.setText(TextUtils.isEmpty(getIntent().getStringExtra(USER_NAME)) ? getString(StringIds.user_name_stranger) : getIntent().getStringExtra(USER_NAME));
		}
		if ( editTextEmail != null) {
			editTextEmail.setText(getIntent().getStringExtra(EMAIL));
		}
		
		Button btnLogin = (Button)findViewById(ViewIds.btnCreateAccount); // there's actually only the signin button
		if ( btnLogin != null) {
			btnLogin.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					
					SignInActivity.this.attemptSignUp();
				}});
		}
	}

	@Override
	public boolean ensureLoggedIn() {

		// don't do anything, the user is clearly trying to (re)sign up 
		return true;
	}

	/**
	 * Checks run in order: login, password, confirmation, then email. The first failure focuses
	 * its field and throws IllegalArgumentException, which the catch below turns into a dialog, so
	 * only one error shows at a time. For example, a login of "abc" has length 3, below 6, and
	 * stops before the passwords are checked.
	 */
	protected void attemptSignUp() {

		// The save-login choice comes from preferences and defaults to true when never set.
		boolean saveLogin = Preferences.getBoolean(this, "saveLogin", true);
		
		EditText ediTextLogin = (EditText)findViewById(ViewIds.editTextLogin);
		EditText ediTextEmail = (EditText)findViewById(ViewIds.editTextEmail);
		EditText editTextPassword = (EditText)findViewById(ViewIds.editTextPassword);
		EditText editTextPassword2 = (EditText)findViewById(ViewIds.editTextPassword2);

		// If the layout lacks any of the four fields, the method returns without feedback.
		if (ediTextLogin == null
				|| editTextPassword == null
				|| ediTextEmail == null
				|| editTextPassword2 == null) return;

		try { // to sign up with provided information

			String login = ediTextLogin.getText().toString().trim();

			String email = ediTextEmail.getText().toString().trim();
			
			// Both passwords are trimmed before checking, so spaces at either end don't count: "
			// abc12 " becomes "abc12", length 5, and fails the minimum of 6.
			String password = editTextPassword.getText().toString().trim();
			String password2 = editTextPassword2.getText().toString().trim();


			// validate login
			if (TextUtils.isEmpty(login)) {
				ediTextLogin.requestFocus(); // focus helps with UX
				throw new IllegalArgumentException(getString(StringIds.error_empty_field)); // user-friendly message
			}

			if (login.length() < 6) {
				ediTextLogin.requestFocus(); // focus helps with UX
				throw new IllegalArgumentException(getString(StringIds.error_string_too_short_login)); // user-friendly message
			}

			// validate password
			if (TextUtils.isEmpty(password)) {
				editTextPassword.requestFocus();
				throw new IllegalArgumentException(getString(StringIds.error_empty_field));
			}

			if (password.length() < 6) {
				editTextPassword.requestFocus();
				throw new IllegalArgumentException(getString(StringIds.error_string_too_short_password));
			}
			
			if (!password.equals(password2)) {
				editTextPassword2.requestFocus();
				// Only the confirmation field is cleared on a mismatch; the first password is
				// kept.
				editTextPassword2.setText(null);
				throw new IllegalArgumentException(getString(StringIds.error_passwords_not_match));
			}
			
			// validate email
			if (TextUtils.isEmpty(email)) {
				ediTextEmail.requestFocus();
				throw new IllegalArgumentException(getString(StringIds.error_empty_field));
			}
			
			if (!AppUtils.EMAIL_PATTERN.matcher(email).matches()){
				ediTextEmail.requestFocus();
				throw new IllegalArgumentException(getString(StringIds.error_invalid_email));
			}

			// gender and user name are not collected on this screen
			int gender = 0;
			
			String userName = null;

			// ask the service to sign up and log in
			remoteService.signupAndLogin(getPeltenorApplicationName(), email, login, gender, userName, password, saveLogin);
			
			// show progress until the server responds
			showProgress(getString(StringIds.signing_and_logging_in));

		} catch(IllegalArgumentException e) {

			/* rely on an IllegalArgumentException with a user-friendly
			 * getMessage() text if there's something the user needs to know */
			showErrorDialog(e.getLocalizedMessage());

		} catch(Exception e) {

			// Other failures, such as a RemoteException from the service call, land here before
			// showProgress runs, so no progress bar is left showing; getMessage may be null.
			String errorMessage = e.getMessage();

			showErrorDialog(errorMessage);
		}

	}

	@Override 
	protected void onStart(){ 

		super.onStart(); 
		refreshViewsEnabled();
	}

	@Override
	protected void onResume(){

		super.onResume();

		/* refresh views in case service was bound but service
		 * status was not updated while activity was paused */
		refreshViewsEnabled();
		
		// If the service is bound and reports a logged-in account, the screen finishes with
		// RESULT_OK.
		if (finishIfLoggedIn()) return;
	}

	private void setViewsEnabled(boolean enabled) {
		
		for ( int viewId : viewIdsToToggle) {
			
			View v = findViewById(viewId);
			if ( v != null) {
				
				v.setEnabled(enabled);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean shouldInterceptBack() {

		// Leaving by back reports cancellation to the caller before the activity closes.
		setResult(Activity.RESULT_CANCELED);
		finish();
		return false;
	}

	private void refreshViewsEnabled(){

		setViewsEnabled(isServiceBound());
	}

	@Override 
	public void showProgress(String progressMsg) {
				
		// A null message falls back to the generic connecting text.
		if (progressMsg == null) progressMsg = getString(StringIds.connecting_to_server) ;
		
		// show the progress bar in place of the button

		Button btnLogin = (Button)findViewById(ViewIds.btnCreateAccount);
		ProgressBar progressBar = (ProgressBar)findViewById(ViewIds.progressBarLogin);
		if ( btnLogin != null && progressBar != null) {

			// INVISIBLE keeps the button's layout space, so the progress bar appears in its place
			// without shifting other views.
			btnLogin.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		setViewsEnabled(false);
		
		Toast toast =  Toast.makeText(this, progressMsg, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override 
	public void hideProgress() {

		// All toggled views are re-enabled here whether or not the service is still bound; the
		// next refreshViewsEnabled corrects this.
		super.hideProgress();
		
		setViewsEnabled(true);
		
		Button btnLogin = (Button)findViewById(ViewIds.btnCreateAccount);
		ProgressBar progressBar = (ProgressBar)findViewById(ViewIds.progressBarLogin);
		if ( btnLogin != null && progressBar != null) {

			btnLogin.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns true only when the service is bound and reports a logged-in account, after setting
	 * RESULT_OK and finishing. A RemoteException shows a dialog and yields false.
	 */
	private boolean finishIfLoggedIn() {

		boolean	isAccountLoggedIn = false;

		try {

			if (isServiceBound()
					&& remoteService.isLoggedIn()) {


				setResult(Activity.RESULT_OK);
				finish();

				isAccountLoggedIn = true;
			}

		} catch (RemoteException e) {

			showErrorDialog(e.getLocalizedMessage());	
		}

		return isAccountLoggedIn;
	}


	@Override
	public void onBoundToService() {

		super.onBoundToService();

		refreshViewsEnabled();
		// Binding is the first point where isLoggedIn can be asked, so an existing session closes
		// the screen here.
		finishIfLoggedIn();
	}

	@Override 
	public boolean onServerReponse(RequestParcel msg) {

		boolean res = true;
		
		// A parcel flagged by checkParcelError returns true at once and is not passed to the
		// superclass.
		if (checkParcelError(msg)) return res;

		// handle only login and signup responses
		if( 
				(LoginParcel.class.getSimpleName().equals(msg.getParcelClassName()) )
				|| (SignupParcel.class.getSimpleName().equals(msg.getParcelClassName()) )) {

			// hide server progress and then display error
			hideProgress();
				
			// After a login or signup response, failing to reach a logged-in state means the
			// request failed, so the parcel's error text is shown instead.
			if( !finishIfLoggedIn() ) {
			
				// Parcel contains a valid error string
				String errorMsg = msg.getErrorCodeMessage(this);
				showErrorDialog(errorMsg);
			}
		}

		// All parcels that get past the error check, including login and signup ones, are passed
		// on to the superclass, whose result is returned.
		return super.onServerReponse( msg);
	}

	@Override
	public void onServiceStatusChanged() {

		super.onServiceStatusChanged();

		// A status change may mean the login finished outside a direct response, so it is checked
		// again here.
		finishIfLoggedIn();
	}
}
