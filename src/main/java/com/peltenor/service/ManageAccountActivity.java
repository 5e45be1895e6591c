/*
 * Runs the account screen, where the user edits username and email, changes the password, asks to
 * remove the account or logs out. Once the service is bound, a profile fetch is posted 500 ms
 * later; its reply reaches onServerReponse, which dispatches on the parcel class name, fills the
 * two fields and stores the JSON in userProfile. That field decides whether the profile controls
 * are usable, and it is kept across recreation through the saved-instance bundle under
 * "userProfile", so onBoundToService can skip the fetch. showProgress and hideProgress swap the
 * two action buttons for spinners and switch the controlIds group off and on around each request.
 */
package com.peltenor.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.service.ChangePasswordParcel;
import com.peltenor.service.parcel.user.GetUserProfileParcel;
import com.peltenor.service.parcel.user.RemoveUserAccountParcel;
import com.peltenor.service.parcel.user.SetUserProfileParcel;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ManageAccountActivity extends PeltenorBaseActivity {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String logTag = ManageAccountActivity.class.getSimpleName();

	// ===========================================================
	// Fields
	// ===========================================================

	private JSONObject userProfile;

	/**
	 * Created with no Looper argument, so it posts to the thread that builds the activity, which
	 * is the main thread; it only carries the delayed profile fetch, and onStop clears it.
	 */
	private Handler handler = new Handler();

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.account_screen);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Reading the bundle here as well as in onRestoreInstanceState makes the profile known
		// before the service binding can start a fetch; an unparsable string leaves it null, so
		// the profile is fetched again.
		if (savedInstanceState != null && savedInstanceState.containsKey("userProfile")) {
			try {
				userProfile = new JSONObject(savedInstanceState.getString("userProfile"));

			} catch (JSONException e) {
				userProfile = null;
			}
		}

		// These three fields are dereferenced without null checks in updateControls,
		// onServerReponse and saveProfile, so they must be assigned here before onResume runs.
		loginField = (EditText) findViewById(ViewIds.editTextLogin);
		emailField = (EditText) findViewById(ViewIds.editTextEmail);
		changeAccountButton = (Button) findViewById(ViewIds.btnChangeAccount);

		Button btnChangeAccount = (Button) findViewById(ViewIds.btnChangeAccount);
		if (btnChangeAccount != null) {
			btnChangeAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveProfile();
				}
			});
		}

		Button btnChangePassword = (Button) findViewById(ViewIds.btnChangePassword);
		if (btnChangePassword != null) {
			btnChangePassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changePassword();
				}
			});
		}

		Button btnRemoveAccount = (Button) findViewById(ViewIds.btnRemoveAccount);
		if (btnRemoveAccount != null) {
			btnRemoveAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Only the confirmation dialog is shown from this click; the
					// RemoveUserAccountParcel reply is handled in onServerReponse.
					RemoveAccountDialog.newInstance().show(getSupportFragmentManager(), "DIALOG_CONFIRM_ACCOUNT_REMOVAL");

				}
			});
		}

		Button btnLogout = (Button) findViewById(ViewIds.btnLogout);
		if (btnLogout != null) {
			btnLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					logout();
				}
			});
		}

		// The default result is OK; only the back path replaces it with RESULT_CANCELED.
		setResult(RESULT_OK);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// With no profile, the key is left out, and on restore a missing key keeps whatever
		// userProfile already holds.
		if (userProfile != null) {
			outState.putString("userProfile", userProfile.toString());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// A null bundle clears the profile; a bundle without the key leaves the field unchanged.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("userProfile")) {
				try {
					userProfile = new JSONObject(savedInstanceState.getString("userProfile"));

				} catch (JSONException e) {
					userProfile = null;
				}
			}

		} else {
			userProfile = null;
		}
	}
	
	/**
	 * Checks run in order: old password not empty, new password not empty, new matches
	 * confirmation. The first failure focuses its field and throws an IllegalArgumentException,
	 * which the catch below shows as a dialog. All three values are trimmed first, so "abc " and
	 * "abc" count as a match.
	 */
	protected void changePassword() {
		
		EditText oldPasswField = (EditText) this.findViewById(ViewIds.editTextPassword);
		EditText newPasswField = (EditText) this.findViewById(ViewIds.editTextNewPassword);
		EditText verifyField = (EditText) this.findViewById(ViewIds.editTextNewPassword2);
		
		// If the layout lacks any of the three fields, the method returns without a message.
		if (oldPasswField == null || newPasswField == null || verifyField == null) return;
		
		try {
			
			String password1 = oldPasswField.getText().toString().trim();
			String password2 = newPasswField.getText().toString().trim();
			String password3 = verifyField.getText().toString().trim();
			
			if (TextUtils.isEmpty(password1)) {
				oldPasswField.requestFocus();
				throw new IllegalArgumentException(getString(StringIds.error_empty_field));
			}
			
			if (TextUtils.isEmpty(password2)) {
				newPasswField.requestFocus();
				throw new IllegalArgumentException(getString(StringIds.error_empty_field));
			}
			
			if (!password2.equals(password3)) {
				verifyField.requestFocus();
				// Only the confirmation field is cleared on a mismatch; the new password stays as
				// typed.
				verifyField.setText(null);
				throw new IllegalArgumentException(getString(StringIds.error_passwords_not_match));
			}
			
			// A successful reply makes onServerReponse finish the screen with RESULT_OK.
			sendRequestToServer(new ChangePasswordParcel(getPeltenorApplicationName(), password1, password2), getString(StringIds.chanding_password));
			
		} catch (IllegalArgumentException e) {
			showErrorDialog(e.getLocalizedMessage());
			
		} catch (Exception e) {
			showErrorDialog(e.getMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

		updateControls();
	}

	@Override
	protected void onStop() {
		// Drops a profile fetch not yet sent; the next binding posts it again.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	/**
	 * Covers only the controlIds group; the username, email and save-profile controls follow
	 * updateControls instead.
	 */
	private void setControlsEnabled(boolean enabled) {
		for (int id : controlIds) {
			View control = findViewById(id);
			if (control != null) {
				control.setEnabled(enabled);
			}
		}
	}
	
    @Override
    protected boolean shouldInterceptBack() {
    	setResult(RESULT_CANCELED);
        finish();
        
        return false;
    }
	
	/**
	 * Binding state sets the shared group first; the profile controls then depend only on
	 * userProfile, so they stay disabled until a profile has been loaded, whatever the binding
	 * state.
	 */
	private void updateControls() {

		setControlsEnabled(isServiceBound());
		
		loginField.setEnabled(userProfile != null);
		emailField.setEnabled(userProfile != null);
		changeAccountButton.setEnabled(userProfile != null);
	}
	
	@Override
	public void showProgress(String message) {
		
		if (message == null) {
			message = getString(StringIds.connecting_to_server);
		}
		
		// Both buttons are replaced by their spinners whichever request is running;
		// progressBarLogin is the spinner paired with the password button.
		Button btnChangePassword = (Button) this.findViewById(ViewIds.btnChangePassword);
		ProgressBar progressBarPassword = (ProgressBar) this.findViewById(ViewIds.progressBarLogin);
    	if (btnChangePassword != null && progressBarPassword != null) {
    		btnChangePassword.setVisibility(View.INVISIBLE);
    		progressBarPassword.setVisibility(View.VISIBLE);
    	}
    	
		Button btnChangeAccount = (Button) this.findViewById(ViewIds.btnChangeAccount);
		ProgressBar progressBarAccount = (ProgressBar) this.findViewById(ViewIds.progressBarAccount);
    	if (btnChangeAccount != null && progressBarAccount != null) {
    		btnChangeAccount.setVisibility(View.INVISIBLE);
    		progressBarAccount.setVisibility(View.VISIBLE);
    	}
    	
    	setControlsEnabled(false);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void hideProgress() {
		super.hideProgress();
		
		// The group is enabled without checking the binding, unlike updateControls.
		setControlsEnabled(true);
		
		Button btnChangePassword = (Button) this.findViewById(ViewIds.btnChangePassword);
		ProgressBar progressBarPassword = (ProgressBar) this.findViewById(ViewIds.progressBarLogin);
    	if (btnChangePassword != null && progressBarPassword != null) {
    		btnChangePassword.setVisibility(View.VISIBLE);
    		progressBarPassword.setVisibility(View.INVISIBLE);
    	}
    	
		Button btnChangeAccount = (Button) this.findViewById(ViewIds.btnChangeAccount);
		ProgressBar progressBarAccount = (ProgressBar) this.findViewById(ViewIds.progressBarAccount);
    	if (btnChangeAccount != null && progressBarAccount != null) {
    		btnChangeAccount.setVisibility(View.VISIBLE);
    		progressBarAccount.setVisibility(View.INVISIBLE);
    	}
	}
	
	@Override
	public void onBoundToService() {
		super.onBoundToService();
		
		// With no profile yet, the profile fields are disabled and the fetch is posted 500 ms
		// later. A restored profile skips the fetch and is shown as it is.
		if (userProfile == null) {
			
			updateControls();
			
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendRequestToServer(new GetUserProfileParcel(getPeltenorApplicationName(), null), getString(StringIds.obtaining_information));
				}
			}, 500);
			
		} else {
			hideProgress();
		}
	}
	
	@Override
	public boolean onServerReponse(RequestParcel response) {
		
		// When checkParcelError returns true, none of the branches below run.
		if (checkParcelError(response)) return true;
		
		boolean processed = false;
		
		// Each reply is matched by comparing the parcel's simple class name with the name carried
		// in the response.
		if (ChangePasswordParcel.class.getSimpleName().equals(response.getParcelClassName())) {
			hideProgress();
			
			setResult(RESULT_OK);
			finish();
		}
		
		else if (RemoveUserAccountParcel.class.getSimpleName().equals(response.getParcelClassName())) {
			try {
				hideProgress();
				// If logout throws, the screen stays open and shows the message; otherwise it
				// finishes with RESULT_FIRST_USER, a code distinct from OK and CANCELED.
				remoteService.logout(false);
				
				setResult(RESULT_FIRST_USER);
				finish();
				
			} catch (Exception e) {
				showErrorDialog(e.getMessage());
			}
			
		}
		
		else if (GetUserProfileParcel.class.getSimpleName().equals(response.getParcelClassName())) {
			
			// processed is set only in this branch and the SetUserProfileParcel branch, so
			// password-change and removal replies also reach super.onServerReponse.
			processed = true;
			hideProgress();
			
			// A null JSON leaves the fields as they were, and updateControls then disables them.
			userProfile = response.getReponseJSON();
			
			if (userProfile != null) {
				
				try {
					// A missing key clears the field, because setText(null) shows empty text.
					loginField.setText(userProfile.has("username") ? userProfile.getString("username") : null);
					emailField.setText(userProfile.has("email") ? userProfile.getString("email") : null);
					
				} catch (Exception e) {
					// A failure is logged only; a field already set keeps its new value.
					Log.d(logTag, "updateControls", e);
				}
			}
			
			updateControls();
		}
		
		else if (SetUserProfileParcel.class.getSimpleName().equals(response.getParcelClassName())) {
			
			processed = true;
			hideProgress();
			
			updateControls();
			
			setResult(RESULT_OK);
			// The result is set to OK, but the screen stays open and only shows the confirmation
			// text.
			showErrorDialog(getString(StringIds.msg_account_updated));
		}
		
		return processed ? true 
						: super.onServerReponse(response);
	}
	
	/**
	 * Username and email are sent as typed, without trimming or checks; any exception is shown as
	 * a dialog, the IllegalArgumentException by its localized message.
	 */
	protected void saveProfile() {
		
		try {
			JSONObject profile = new JSONObject();
			profile.put("username", loginField.getText().toString());
			profile.put("email", emailField.getText().toString());
			
			sendRequestToServer(new SetUserProfileParcel(getPeltenorApplicationName(), null, profile), getString(StringIds.sending_data));
			
		} catch (IllegalArgumentException e) {
			showErrorDialog(e.getLocalizedMessage());
			
		} catch (Exception e) {
			showErrorDialog(e.toString());
		}
	}

	/** Controls enabled and disabled together */
	private static final int[] controlIds = { ViewIds.editTextPassword, ViewIds.editTextNewPassword, ViewIds.editTextNewPassword2, ViewIds.btnChangePassword, ViewIds.btnRemoveAccount };

	/**
	 * Assigned in onCreate and used by updateControls, onServerReponse and saveProfile.
	 */
	private EditText loginField;
	private EditText emailField;
	private Button changeAccountButton;

}
