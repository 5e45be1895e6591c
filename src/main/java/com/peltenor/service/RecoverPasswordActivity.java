/*
 * Drives a two-step password reset for a user who is not logged in. In the first step the trimmed
 * email is checked and sent in a RecoverPasswordParcel; a reply with an empty user tag ticks the
 * "have code" checkbox and switches the form to code mode. In the second step the code and new
 * password go out with the email kept in the field, and a reply with a tag finishes the screen if
 * the service reports a login. The checkbox holds the mode: setCodeMode shows or hides the fields
 * for it, and finishIfLoggedIn runs on resume, on binding and on service status changes, so the
 * screen closes once a login is detected.
 */
package com.peltenor.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.service.RecoverPasswordParcel;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RecoverPasswordActivity extends PeltenorBaseActivity {

	// ===========================================================
	// Constants
	// ===========================================================

    private static final String logTag = RecoverPasswordActivity.class.getSimpleName();

	// ===========================================================
	// Fields
	// ===========================================================

    private String email;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // If the layout cannot be set, the error is logged and the screen finishes without binding
        // any listener.
        try {
        	setContentView(LayoutIds.recover_password_screen);
        	
        } catch(Exception e) {
        	Log.d(logTag, "onCreate", e);
        	finish();
        	
        	return;
        }
        
        bindListeners();
    }
    
    private void bindListeners() {
        
        CompoundButton checkBoxHaveCode = (CompoundButton) this.findViewById(ViewIds.checkBoxHaveCode);
        if (checkBoxHaveCode != null) {
        	// Starts unchecked, in email mode; onStart and the binding show the mode it holds.
        	checkBoxHaveCode.setChecked(false);
        	checkBoxHaveCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					setCodeMode(isChecked);
				}
			});
        }
        
        Button btnLogin = (Button) this.findViewById(ViewIds.btnLogin);
        if (btnLogin != null) {
        	btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The mode is read from the checkbox at click time, not from a stored flag.
					CompoundButton checkBoxHaveCode = (CompoundButton) RecoverPasswordActivity.this.findViewById(ViewIds.checkBoxHaveCode);
			        submitForm(checkBoxHaveCode.isChecked());
				}
			});
        }
    }
    
    @Override
    public boolean ensureLoggedIn() {
    	return true;
    }
    
     /**
      * Returns without a message if any of the four fields is missing. Validation failures throw
      * IllegalArgumentException, and the catch shows the message as a dialog.
      */
     protected void submitForm(boolean useCode) {
    	
    	EditText emailField = (EditText) this.findViewById(ViewIds.editTextEmail);
    	EditText codeField = (EditText) this.findViewById(ViewIds.editTextCode);
    	EditText passwordField = (EditText) this.findViewById(ViewIds.editTextPassword);
    	EditText passwordField2 = (EditText) this.findViewById(ViewIds.editTextPassword2);
    	
    	if (emailField == null || codeField == null || passwordField == null || passwordField2 == null) return;
    	
    	try {
    		
    		if (!useCode) {
    			
    			// The email is stored before it is checked, so a value rejected below remains in
    			// the field for the code step.
    			email = emailField.getText().toString().trim();
    			if (TextUtils.isEmpty(email)) {
    				emailField.requestFocus();
    				
    				throw new IllegalArgumentException(this.getString(StringIds.error_empty_field));
    			}
    			if (!AppUtils.EMAIL_PATTERN.matcher(email).matches()) {
    				emailField.requestFocus();
    				
    				throw new IllegalArgumentException(this.getString(StringIds.error_invalid_email));
    			}
    			
    			// The parcel goes out with a null message, and showProgress then gives the
    			// resetting text.
    			sendRequestToServer(new RecoverPasswordParcel(getPeltenorApplicationName(), email), null);
    			showProgress(getString(StringIds.resetting_password));
    			
    		} else {
    			
    			// Checks run in order: remembered email, code, new password, then the confirmation
    			// match; a mismatch clears only the confirmation field.
    			String code = codeField.getText().toString().trim();
    			String password = passwordField.getText().toString().trim();
    			String password2 = passwordField2.getText().toString().trim();
    			
    			if (TextUtils.isEmpty(email)) { // failsafe
    				emailField.setVisibility(View.VISIBLE);
    				emailField.requestFocus();
    				
    				throw new IllegalArgumentException(this.getString(StringIds.error_empty_field));
    			}
    			if (TextUtils.isEmpty(code)) {
    				codeField.requestFocus();
    				
    				throw new IllegalArgumentException(this.getString(StringIds.error_empty_field));
    			}
    			if (TextUtils.isEmpty(password)) {
    				passwordField.requestFocus();
    				
    				throw new IllegalArgumentException(this.getString(StringIds.error_empty_field));
    			}
    			if (!password.equals(password2)) {
    				passwordField2.requestFocus();
    				passwordField2.setText(null);
    				
    				throw new IllegalArgumentException(this.getString(StringIds.error_passwords_not_match));
    			}
    			
    			// Uses the email kept from the first step, not what the hidden email field holds
    			// now.
    			sendRequestToServer(new RecoverPasswordParcel(getPeltenorApplicationName(), email, code, password), null);
    			showProgress(getString(StringIds.logging_in));
    		}
        	
        } catch(IllegalArgumentException e) {
        	showErrorDialog(e.getLocalizedMessage());
        	
        } catch(Exception e) {
        	showErrorDialog(e.toString());
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Every start shows the mode the checkbox holds, so a code asked for earlier can be entered.
        setCodeMode(((CompoundButton) this.findViewById(ViewIds.checkBoxHaveCode)).isChecked());
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		finishIfLoggedIn();
	}
    
    @Override
    protected boolean shouldInterceptBack() {
    	setResult(RESULT_CANCELED);
        finish();
        
        return false;
    }
    
	private void setControlsEnabled(boolean enabled) {
		for (int id : formIds) {
			View control = findViewById(id);
			if (control != null) {
				control.setEnabled(enabled);
			}
		}
	}
	
	/**
	 * The shared controls follow the binding state. The email field is hidden only in code mode
	 * once an email is known; with useCode true and no email it stays visible so the check in
	 * submitForm can be met. The submit label changes with the mode.
	 */
	final void setCodeMode(boolean useCode) {
		
		setControlsEnabled(isServiceBound());
		
		EditText emailField = (EditText) this.findViewById(ViewIds.editTextEmail);
		emailField.setVisibility(useCode && !TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
		
		for (int id : codeFieldIds) {
			View control = findViewById(id);
			if (control != null) {
				control.setVisibility(useCode ? View.VISIBLE : View.GONE);
			}
		}
		
		Button btnSubmit = (Button) this.findViewById(ViewIds.btnLogin);
		if (useCode) {
			btnSubmit.setText(getString(StringIds.btn_change_password));
		} else {
			btnSubmit.setText(getString(StringIds.btn_reset_password));
		}
	}
	
	@Override
	public void showProgress(String message) {
		
		// A null message is replaced by the connecting-to-server text.
		if (message == null) {
			message = getString(StringIds.connecting_to_server);
		}
		
		Button btnSubmit = (Button) this.findViewById(ViewIds.btnLogin);
		ProgressBar progressBar = (ProgressBar) this.findViewById(ViewIds.progressBarLogin);
    	if (btnSubmit != null && progressBar != null) {
    		btnSubmit.setVisibility(View.INVISIBLE);
    		progressBar.setVisibility(View.VISIBLE);
    	}
    	
    	setControlsEnabled(false);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void hideProgress() {
		super.hideProgress();
		
		// The form is enabled without checking the binding, unlike setCodeMode.
		setControlsEnabled(true);
		
		Button btnSubmit = (Button) this.findViewById(ViewIds.btnLogin);
		ProgressBar progressBar = (ProgressBar) this.findViewById(ViewIds.progressBarLogin);
		if (btnSubmit != null && progressBar != null) {
			btnSubmit.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Finishes with RESULT_OK only when the service is bound and reports a login, and returns
	 * whether it did; a RemoteException is shown as a dialog and returns false.
	 */
	private boolean finishIfLoggedIn() {
		
		boolean loggedIn = false;
		
		try {
			if (isServiceBound() && remoteService.isLoggedIn()) {
				
				setResult(RESULT_OK);
				finish();
				
				loggedIn = true;
			}
			
		} catch (RemoteException e) {
			showErrorDialog(e.getLocalizedMessage());
		}
		
		return loggedIn;
	}
	
	@Override
	public void onBoundToService() {
		super.onBoundToService();
		
		// Runs the mode again after binding, because setControlsEnabled depends on isServiceBound.
		setCodeMode(((CompoundButton) this.findViewById(ViewIds.checkBoxHaveCode)).isChecked());
		finishIfLoggedIn();
	}
	
    @Override
	public boolean onServerReponse(RequestParcel response) {
		
		if (checkParcelError(response)) return true;
		
		if (RecoverPasswordParcel.class.getSimpleName().equals(response.getParcelClassName())) {
			hideProgress();
			
			// An empty user tag means the reply to the email step. setChecked fires the listener
			// only if the state changes, so setCodeMode is also called directly for a checkbox
			// that was already ticked.
			if (TextUtils.isEmpty(response.getUserTag())) {
				
               	CompoundButton checkBoxHaveCode = (CompoundButton) this.findViewById(ViewIds.checkBoxHaveCode);
               	checkBoxHaveCode.setChecked(true);
               	setCodeMode(true);
               	
               	showErrorDialog(getString(StringIds.reset_pass_mail_sent));
              
			} else if (!finishIfLoggedIn()) {
				showErrorDialog(getString(StringIds.error_invalid_login));
			}
		}    		
		
		// Every response, handled here or not, is passed on to super.
		return super.onServerReponse(response);
	}
    
    @Override
	public void onServiceStatusChanged() {
		super.onServiceStatusChanged();
		
		finishIfLoggedIn();
	}

    /** Fields shown only while entering a reset code */
    private static final int[] codeFieldIds = {
    	ViewIds.editTextCode, ViewIds.editTextPassword, ViewIds.editTextPassword2
    };
    
    /** Controls enabled and disabled together */
    private static final int[] formIds = {
    	ViewIds.editTextEmail, ViewIds.checkBoxHaveCode, ViewIds.editTextCode, 
    	ViewIds.editTextPassword, ViewIds.editTextPassword2,
    	ViewIds.btnLogin
    };

}
