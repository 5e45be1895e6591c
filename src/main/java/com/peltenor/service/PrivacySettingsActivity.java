/*
 * Shows and saves four Facebook sharing switches for a user-authenticated screen. After the
 * service binds, the settings are fetched unless they were restored from the bundle; the reply
 * goes through onServerReponse into privacySettings, and updateViews copies its "facebook" object
 * onto the switches. Save builds the same object from the switches and sends it. The first
 * successful save sets the "privacyUpdated" preference and asks the service to sync apps; that
 * preference also decides, at creation, whether the optional layout is shown.
 */
package com.peltenor.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.peltenor.appcurl.util.Preferences;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.user.GetPrivacySettingsParcel;
import com.peltenor.service.parcel.user.SetPrivacySettingsParcel;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrivacySettingsActivity extends PeltenorBaseActivity {

	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final String logTag = PrivacySettingsActivity.class.getSimpleName();

	// ===========================================================
	// Fields
	// ===========================================================

	private JSONObject privacySettings;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(LayoutIds.privacy_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // An unparsable saved string leaves the settings null, so onBoundToService fetches them
        // again.
        if (savedInstanceState != null && savedInstanceState.containsKey("privacySettings")) {
        	try {
        		privacySettings = new JSONObject(savedInstanceState.getString("privacySettings"));
        		
        	} catch (JSONException e) {
        		privacySettings = null;
        	}
        }
        
        // Any of these may be null; updateViews and saveSettings use them only when all four were
        // found.
        showInstalledSwitch = (CompoundButton) this.findViewById(ViewIds.switch_show_installed);
        showFutureInstallSwitch = (CompoundButton) this.findViewById(ViewIds.switch_show_future_install);
        postLikesSwitch = (CompoundButton) this.findViewById(ViewIds.switch_post_likes_fb);
        postReviewSwitch = (CompoundButton) this.findViewById(ViewIds.switch_post_review_fb);
        
        ViewGroup privacyOptional = (ViewGroup) this.findViewById(ViewIds.layoutFBSettingsOptional);
        if (privacyOptional != null) {
        	// Preference read once at creation, so the optional section appears only after a first
        	// save has set it.
        	boolean privacyUpdated = Preferences.getBoolean(this, "privacyUpdated", false);
        	privacyOptional.setVisibility(privacyUpdated ? View.VISIBLE : View.GONE);
        }
        
        Button btnSave = (Button) this.findViewById(ViewIds.btnSave);
        if (btnSave != null) {
        	btnSave.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveSettings();
				}
			});
        }
    }
	
	@Override
	public AuthLevel getRequiredAuth() {
		return AuthLevel.UserAuth;
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	
    	if (privacySettings != null) {
    		outState.putString("privacySettings", privacySettings.toString());
    	}
    	
        super.onSaveInstanceState(outState);
    }
    
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("privacySettings")) {
        		try {
            		privacySettings = new JSONObject(savedInstanceState.getString("privacySettings"));
            		
            	} catch (JSONException e) {
            		privacySettings = null;
            	}
        	}
        	
        } else {
        	privacySettings = null;
        }
    }
	
    @Override
    protected boolean shouldInterceptBack() {
    	setResult(RESULT_CANCELED);
        finish();
        
        return false;
    }
	
	@Override
	public void onBoundToService() {
		super.onBoundToService();
		
		// Restored settings only make the main layout visible; updateViews is not called on this
		// path.
		if (privacySettings == null) {
			
			sendRequestToServer(new GetPrivacySettingsParcel(getPeltenorApplicationName()), getString(StringIds.obtaining_information));
		
		} else {
			ViewGroup mainLayout = (ViewGroup) this.findViewById(ViewIds.layoutMain);
			mainLayout.setVisibility(View.VISIBLE);
		}
	}

	private void updateViews() {
		
		// layoutMain is dereferenced without a null check and is hidden until settings exist.
		ViewGroup mainLayout = (ViewGroup) this.findViewById(ViewIds.layoutMain);
		mainLayout.setVisibility(privacySettings != null ? View.VISIBLE : View.GONE);
		if (privacySettings == null) return;
        
		if (showInstalledSwitch != null
				&& showFutureInstallSwitch != null
				&& postLikesSwitch != null
				&& postReviewSwitch != null) {
		
			boolean showInstalled = false;
			boolean showFutureInstall = false;
			boolean postLikes = false;
			boolean postReview = false;
			
			try {
				// Keys map to switches as follows: first_sync to showInstalledSwitch, install_apps
				// to showFutureInstallSwitch, like to postLikesSwitch, review to postReviewSwitch.
				// For {"facebook":{"first_sync":true,"install_apps":true,"like":true}} the missing
				// "review" makes getBoolean throw, so all four switches end up off.
				JSONObject facebook = privacySettings.getJSONObject("facebook");
				
				showInstalled = facebook.getBoolean("first_sync");
				showFutureInstall = facebook.getBoolean("install_apps");
				postLikes = facebook.getBoolean("like");
				postReview = facebook.getBoolean("review");
				
			} catch (Exception e) {
				// any missing value turns every switch off
				showInstalled = false;
				showFutureInstall = false;
				postLikes = false;
				postReview = false;
			}
			
			showInstalledSwitch.setChecked(showInstalled);
			showFutureInstallSwitch.setChecked(showFutureInstall);
			postLikesSwitch.setChecked(postLikes);
			postReviewSwitch.setChecked(postReview);
		}
	}
	
	/**
	 * Uses the same key mapping as updateViews, so a load followed by a save sends back the values
	 * shown. If any switch is missing, an empty object is sent.
	 */
	protected void saveSettings() {
	
		try {	
			JSONObject settings = new JSONObject();
		
			if (showInstalledSwitch != null
				&& showFutureInstallSwitch != null
				&& postLikesSwitch != null
				&& postReviewSwitch != null) {
	
				JSONObject facebook = new JSONObject();
				facebook.put("like", postLikesSwitch.isChecked());
				facebook.put("review", postReviewSwitch.isChecked());
				facebook.put("first_sync", showInstalledSwitch.isChecked());
				facebook.put("install_apps", showFutureInstallSwitch.isChecked());
				
				settings.put("facebook", facebook);
			}
			
			sendRequestToServer(new SetPrivacySettingsParcel(getPeltenorApplicationName(), settings), getString(StringIds.sending_data));
			
		} catch (IllegalArgumentException e) {
			showErrorDialog(e.getLocalizedMessage());
			
		} catch (Exception e) {
			showErrorDialog(e.toString());
		}
	}
	
    @Override
	public boolean onServerReponse(RequestParcel response) {
		
    	if (checkParcelError(response)) return true;
		
		boolean processed = false;
		
		if (GetPrivacySettingsParcel.class.getSimpleName().equals(response.getParcelClassName())) {
			
			processed = true;
			
			// Progress is hidden before updateViews, so the switches are filled after the controls
			// are restored.
			hideProgress();
			
			// A null reply hides the main layout through updateViews.
			privacySettings = response.getReponseJSON();
			
			updateViews();
			
		} 
		
		else if (SetPrivacySettingsParcel.class.getSimpleName().equals(response.getParcelClassName())) {
			
			processed = true;
			// Only the first successful save sets the preference and starts the sync; later saves
			// skip both.
			if (!Preferences.getBoolean(this, "privacyUpdated", false)) {
				Preferences.putBoolean(this, "privacyUpdated", true);
								
				try {
					getPeltenorService().forceAppSycnWithServer();
				} catch (RemoteException e) {
					// A RemoteException from the sync is only logged; the screen still finishes
					// with OK.
					Log.d(logTag, "onServerReponse", e);
				}
			}
			
			hideProgress();
			
			setResult(RESULT_OK);
			finish();
		}
		
		// Replies that match neither parcel go to super.onServerReponse.
		return processed ? true 
						: super.onServerReponse(response);
	}

	/**
	 * Package-private and set in onCreate; they may stay null if the layout lacks them.
	 */
	CompoundButton showInstalledSwitch;
	CompoundButton showFutureInstallSwitch;
	CompoundButton postLikesSwitch;
	CompoundButton postReviewSwitch;
	
}
