/*
 * Shared base for the app dialogs. A factory helper packs the application id, the user profile and
 * the app details as JSON strings into the arguments bundle. On each resume, bindViews parses them
 * back to fill an optional avatar, user name and app title in whatever layout the subclass
 * inflated. It also records Kiip moments and passes the result to the host activity.
 */
package com.peltenor.appcurl.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.KiipMoment;
import com.peltenor.appcurl.R;
import com.peltenor.service.dialog.BaseDialogFragment;
import com.peltenor.service.prefs.FadeInImageListener;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Kiip.Callback;
import me.kiip.sdk.Poptart;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseDialog extends BaseDialogFragment {

	protected static final String TAG          = BaseDialog.class.getSimpleName();
	
	protected final FadeInImageListener loadingListener = new FadeInImageListener();
	/**
	 * Stretches the image to the view and shows the default avatar while loading, for an empty URI
	 * and when loading fails.
	 */
	protected final DisplayImageOptions displayOptions    = new DisplayImageOptions.Builder()
	.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
	.showStubImage(R.drawable.avatar_default)
	.showImageForEmptyUri(R.drawable.avatar_default)
	.showImageOnFail(R.drawable.avatar_default)
	.build();

	
	//-------------------------------------------------------------------
	//
	//   Init
	//
	//-------------------------------------------------------------------

	protected static Bundle buildArguments(String applicationClass, 
			JSONObject currentUserProfile, JSONObject appDetails, 
			int x, int y) {
		// JSON objects are stored as strings because a Bundle cannot hold a JSONObject. A null
		// profile or null details leave their key out, and bindViews then hides the related views.
		Bundle b = new Bundle();
		b.putString("appId",  applicationClass);
		if (currentUserProfile != null) {
			b.putString("currentUserProfile", currentUserProfile.toString());
		}
		if (appDetails != null) {
			b.putString("appDetails", appDetails.toString());		
		}
		b.putInt("avatarX", x);
		b.putInt("avatarY", y);
		return b;
	}



	
	//-------------------------------------------------------------------
	//
	//   Lifecycle
	//
	//-------------------------------------------------------------------
		
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}

	
	@Override public void onResume() {
		super.onResume();
		// Rebinding on every resume refreshes the views from the arguments; by this point
		// onCreateDialog has produced the dialog, which bindViews needs.
		bindViews();
	}



	//-------------------------------------------------------------------
	//
	//   UI
	//
	//-------------------------------------------------------------------

	protected void bindViews() {

		if (getDialog() != null) {
			try {
				JSONObject  currentUserProfile = null;
				JSONObject  appDetails         = null;
				
				if (getArguments().containsKey("currentUserProfile")) {
					currentUserProfile = new JSONObject(getArguments().getString("currentUserProfile"));
				}

				if (getArguments().containsKey("appDetails")) {
					appDetails = new JSONObject(getArguments().getString("appDetails"));					
				}
				
				ImageView imgAvatar = (ImageView) getDialog().findViewById(R.id.imageAvatar);
				TextView  textName  = (TextView)  getDialog().findViewById(R.id.textUserName);

				// Avatar and name are handled only when the layout contains both views; a layout
				// with just one of them leaves that view untouched.
				if (imgAvatar != null && textName != null) {

					if (currentUserProfile != null) {							

						if (currentUserProfile.has("avatar_large")) {
							ImageLoader.getInstance().displayImage(
									currentUserProfile.getString("avatar_large"), 
									imgAvatar, 
									displayOptions,
									loadingListener);

						} else {
							imgAvatar.setImageResource(R.drawable.avatar_default);
						}

						imgAvatar.setVisibility(View.VISIBLE);

						//display user name
						String userName = null;
						// fullname wins over username. With neither, userName stays null, setText
						// shows nothing and the view is hidden.
						if (currentUserProfile.has("fullname")) {
							userName = currentUserProfile.getString("fullname");

						} else if (currentUserProfile.has("username")) {
							userName = currentUserProfile.getString("username");
						}						

						textName.setText(userName);
						textName.setVisibility(TextUtils.isEmpty(userName) ? View.GONE : View.VISIBLE);	

					} else {
						imgAvatar.setVisibility(View.GONE);
						textName.setVisibility (View.GONE);
					}						
				}
				
				//show app title
				TextView textAppName    = (TextView)  getDialog().findViewById(R.id.textAppName);

				if (textAppName != null) {
					if (appDetails != null && appDetails.has("title")) {
						String appTitle =  appDetails.getString("title");
						textAppName.setText(appTitle);
						textAppName.setVisibility(View.VISIBLE);
					} else {
						textAppName.setVisibility(View.GONE);
					}
				}
				
			} catch (JSONException e) {
				// A malformed JSON string is only logged, leaving the views bound up to that
				// point. Any other failure, such as a missing arguments bundle, closes the dialog.
				Log.d(TAG, "setDialogUserProps", e);

			} catch (Exception e) {
				Log.d(TAG, "setDialogUserProps", e);
				dismiss();
			}				
		}
	}


	/**
	 * Kiip calls back later, possibly after the fragment has been detached, so both callbacks
	 * check getActivity() before using it. On the success path the host activity must be a
	 * BaseSlidingActivity, or the cast fails.
	 */
	public void saveKiipMoment(final KiipMoment moment) {
		Kiip.getInstance().saveMoment(moment.toString(), new Callback() {

			/**
			 * Saved a moment
			 */
			@Override
			public void onFinished(Kiip kiip, Poptart poptart) {
				Log.d(TAG, "KIIP: Moment saved poptart="+poptart);
				if (getActivity() != null) {
					((BaseSlidingActivity)getActivity()).onPoptart(poptart);
				}
			}

			/**
			 * Failed to save a moment
			 */
			@Override
			public void onFailed(Kiip kiip, Exception exception) {
				Log.e(TAG, "KIIP: Failed to save moment", exception);
				if (getActivity() != null) {
					getServiceActivity().showErrorDialog(exception.getMessage());
				}
			}
		}
			);
	}
	
}
