/*
 * Shared base for app-related screens: it looks up whether an app is installed on the device and
 * opens the app action menu, whose choices either open dialogs or send like/dislike requests to
 * the server. It also turns server replies into screen updates. After a like, review or question
 * reply, every registered Refreshable listener is told to reload. A user-profile reply is stored
 * in currentUserProfile and copied into the Kiip SDK. The menu listener, the reply handler and the
 * dialogs all read the same appId, appDetails and currentUserProfile fields.
 */
package com.peltenor.appcurl;

import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.appcurl.dialog.ApplicationContextMenu;
import com.peltenor.appcurl.dialog.AskQuestionDialog;
import com.peltenor.appcurl.dialog.ReviewAppDialog;
import com.peltenor.appcurl.dialog.ShareAppDialog;
import com.peltenor.appcurl.parcel.app.AddAppReviewParcel;
import com.peltenor.appcurl.parcel.app.AskAppQuestionParcel;
import com.peltenor.appcurl.parcel.user.GetUserProfileParcel;
import com.peltenor.service.PeltenorServiceListener;
import com.peltenor.service.dialog.ItemSelectListener;
import com.peltenor.service.dialog.MenuDialogFragment;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.cloud.like.LikeShareAppParcel;
import com.peltenor.service.parcel.cloud.like.LikeShareBaseParcel.LikeShareOperation;
import com.peltenor.service.provider.PeltenorProviderContract;

import java.util.ArrayList;
import java.util.Date;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

import org.json.JSONObject;

public class AppBaseActivity extends BaseSlidingActivity {

	/**
	 * Columns requested from the provider; only "package" is read back, in
	 * isApplicationsInstalledLocally.
	 */
	public static final String[] PROJECTION = { "_id", "app_id", "system_app_id", "name", "package" };

	public static final String DIALOG_ASK_QUESTION = "DIALOG_ASK_QUESTION";
	public static final String DIALOG_REVIEW_APP = "DIALOG_REVIEW_APP";
	public static final String DIALOG_SHARE_APP = "DIALOG_SHARE_APP";
	public static final String DIALOG_APP_ACTION = "DIALOG_APP_ACTION";

	/**
	 * Passed to the action dialogs and the context menu as they stand, so it may be null if
	 * nothing has set it yet.
	 */
	public JSONObject appDetails;
	/**
	 * Set from the user-profile reply in onServerReponse; the menu listener asks for it when it is
	 * null.
	 */
	public JSONObject currentUserProfile;
	/**
	 * Server-side app id that every menu action and the install check work on.
	 */
	public String appId;
	public JSONObject selectedFeedMessage;

	public void setSelectedFeedMessage(JSONObject value) {
		this.selectedFeedMessage = value;
	}

	public AppBaseActivity() {
	}

	@Override
	protected void loadScreenDimensions() {
		super.loadScreenDimensions();

	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();
	}

	static final String TAG = AppBaseActivity.class.getSimpleName();

	/**
	 * Returns the package name for a server app id only when the provider has a row for it and the
	 * package manager also knows that package; otherwise returns null. An empty or null id returns
	 * null without querying.
	 */
	public String isApplicationsInstalledLocally(String peltenorId) {
		String packageId = null;
		Cursor cursor = null;
		if (!TextUtils.isEmpty(peltenorId)) {
			try {
				cursor = getContentResolver().query(PeltenorProviderContract.CONTENT_URI, PROJECTION, "app_id=?", new String[] { peltenorId }, null);
				if (null != cursor) {
					// Only the first matching row is used if several share the same app_id.
					if (cursor.moveToFirst()) {
						packageId = cursor.getString(cursor.getColumnIndex("package"));

						try {
							if (getPackageManager().getApplicationInfo(packageId, 16384) == null) {
								packageId = null;
							}
						} catch (NameNotFoundException e) {
							packageId = null;
						}
					}

				}
			} catch (Exception e3) {
				Log.d(TAG, "isApplicationsInstalledLocally", e3);
			} finally {
				// The cursor is closed on every path, including after an exception.
				if (null != cursor) {
					cursor.close();
				}
			}
		}
		return packageId;
	}

	/**
	 * Handles the app menu choices by item id: 100 opens the ask-question dialog, 101 the review
	 * dialog, 102 the share dialog, 103 and 104 send a like or a dislike, and 105 opens the app
	 * list for appId. Nothing happens unless ensureLoggedIn() succeeds.
	 */
	private ItemSelectListener menuItemListener = new ItemSelectListener() {

		@Override
		public void onItemSelected(int itemId) {
			if (ensureLoggedIn()) {
				// The profile request is asynchronous, so the dialog opened below still gets the
				// currentUserProfile value from this moment, which may be null.
				if (null == currentUserProfile) {
					sendRequestToServer(new GetUserProfileParcel(getPeltenorApplicationName(), null),null);
				}
				switch (itemId) {
				case 100:
					AskQuestionDialog.newInstance(appId, currentUserProfile, appDetails, DIALOG_AVATAR_ICON_DIM, DIALOG_AVATAR_ICON_DIM).show(
							getSupportFragmentManager(), DIALOG_SHARE_APP);

					break;
				case 101:
					ReviewAppDialog.newInstance(appId, currentUserProfile, appDetails, DIALOG_AVATAR_ICON_DIM, DIALOG_AVATAR_ICON_DIM).show(
							getSupportFragmentManager(), DIALOG_SHARE_APP);
					break;
				case 102:
					ShareAppDialog.newInstance(appId, currentUserProfile, appDetails, DIALOG_AVATAR_ICON_DIM, DIALOG_AVATAR_ICON_DIM).show(
							getSupportFragmentManager(), DIALOG_SHARE_APP);
					break;
				case 103:
					sendRequestToServer(new LikeShareAppParcel(getPeltenorApplicationName(), LikeShareOperation.Like, appId,
							null),null);
					saveKiipMoment(KiipMoment.LIKE);
					break;
				case 104:
					sendRequestToServer(new LikeShareAppParcel(getPeltenorApplicationName(), LikeShareOperation.Dislike, appId,
							null),null);
					saveKiipMoment(KiipMoment.LIKE);
					break;
				case 105:
					Intent intent = new Intent(AppBaseActivity.this, com.peltenor.appcurl.AppListActivity.class);
					intent.putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", appId);
					startActivity(intent);

					break;
				}
			}
		}
	};

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// An app menu kept across a configuration change calls this screen, not the one destroyed.
		if (fragment instanceof ApplicationContextMenu) {
			((ApplicationContextMenu) fragment).setItemListener(menuItemListener);
		}
	}

	/**
	 * A null or empty title falls back to the default menu title string. The install flag given to
	 * the menu is true only when isApplicationsInstalledLocally(appId) finds the package.
	 */
	public MenuDialogFragment createApplicationsContextMenu(boolean includeReview, boolean includeAsk, String title) {
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.menu_title_default);

		}
		return ApplicationContextMenu.create(title, menuItemListener, includeReview, includeAsk, null != isApplicationsInstalledLocally(appId), appDetails);
	}

	@Override
	public boolean onServerReponse(RequestParcel parcel) {
		boolean bProcessed = false;
		// A parcel flagged as an error is reported as handled and goes no further.
		if (checkParcelError(parcel)) {

			return true;

		} else {
			// Exact class comparison, so subclasses of these parcels do not take this branch.
			if (LikeShareAppParcel.class.equals(parcel.getClass()) || AddAppReviewParcel.class.equals(parcel.getClass())
					|| AskAppQuestionParcel.class.equals(parcel.getClass())) {
				bProcessed = true;
				try {
					refreshApplicationsAfterAction();

				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:LikeShareAppParcel", e);

				}
			} else	if (GetUserProfileParcel.class.equals(parcel.getClass()))
			{
				try {

					// The reply JSON is kept as the current profile even when it lacks some of the
					// fields read below.
					currentUserProfile = parcel
							.getReponseJSON();

					/* Pass the user profile on to Kiip */
					final Kiip kiip = Kiip.getInstance();
					if (null != kiip && null != currentUserProfile) {
						if (currentUserProfile.has("id")) {
							kiip.setAlias(currentUserProfile.getString("id"));
						}

						if (currentUserProfile.has("email")
								&& !TextUtils.isEmpty(currentUserProfile
										.getString("email"))) {
							kiip.setEmail(currentUserProfile.getString("email"));
						}

						if (currentUserProfile.has("gender")
								&& !TextUtils.isEmpty(currentUserProfile
										.getString("gender"))) {
							kiip.setGender(currentUserProfile.getString("gender"));
						}

						// Only a positive value is passed on, as milliseconds for java.util.Date,
						// so 0 or a missing birthday leaves Kiip unchanged.
						if (currentUserProfile.has("birthday") && currentUserProfile.getLong("birthday")> 0) {
							kiip.setBirthday(new Date(currentUserProfile.getLong("birthday")));
						}
					}
				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:GetUserProfileParcel", e);
					// Any failure while reading the profile closes this screen.
					finish();
				}
			}
		}

		// Profile replies leave bProcessed false, so the base class sees them as well; like,
		// review and question replies stop here.
		return bProcessed ? true : super.onServerReponse(parcel);

	}

	/**
	 * Sends the enum constant's name, such as "LIKE", as the Kiip moment id. A failure shows an
	 * error dialog, and a success hands the returned poptart to onPoptart.
	 */
	public void saveKiipMoment(KiipMoment moment) {
		Kiip.getInstance().saveMoment(moment.toString(), new Kiip.Callback() {

			@Override
			public void onFailed(Kiip manager, Exception exception) {
				Log.e(TAG, "KIIP: Failed to save moment", exception);
				AppBaseActivity.this.showErrorDialog(exception.getMessage());
			}

			@Override
			public void onFinished(Kiip manager, Poptart poptart) {
				Log.d(TAG, "KIIP: Moment saved poptart=" + poptart);
				AppBaseActivity.this.onPoptart(poptart);
			}

		});
	}

	/**
	 * Uses a snapshot of the listeners, so listeners that register or unregister during the loop
	 * do not affect it. An exception thrown by one listener is logged and stops the remaining
	 * notifications.
	 */
	public void refreshApplicationsAfterAction() {
		try {
			// notify every refreshable listener
			ArrayList<PeltenorServiceListener> listeners = getListenersSnapshot();
			for (PeltenorServiceListener listener : listeners) {
				if (listener instanceof Refreshable) {
					((Refreshable) listener).onDataChanged();
				}

			}

		} catch (Exception e) {
			Log.d(TAG, "onDataSetChanged", e);
		}
	}

}
