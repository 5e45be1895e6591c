/*
 * Shows a device info header above the list of installed applications, for users at the UserAuth
 * level. Both fragments are added in one transaction, on first creation only, under tags the
 * refresh path looks up later. After an application action, the base refresh runs and then the
 * installed list reloads if its fragment is present.
 */
package com.peltenor.appcurl;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.peltenor.appcurl.fragment.DeviceInfoFragment;
import com.peltenor.appcurl.fragment.MyAppsFragment;
import com.peltenor.service.AuthLevel;

@TargetApi(Build.VERSION_CODES.FROYO)
public class MyAppsActivity extends AppBaseActivity {
	public static final String LOG_TAG = MyAppsActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.my_apps_list);
		} catch (Exception e) {
			Log.d(LOG_TAG, "onCreate", e);
			finish();
			return;
		}
		loadScreenDimensions();

		if (savedInstanceState == null) {
			// show the device info header and the installed applications list
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			
			fragmentTransaction.replace(R.id.header_holder,
					new DeviceInfoFragment(), "DEVICE_INFO_FRAGMENT");
			fragmentTransaction.replace(R.id.list_holder,
					MyAppsFragment.newInstance(true), "INSTALLED_APPS_FRAGMENT");
			fragmentTransaction.commit();
		}
	}

	@Override
	public AuthLevel getRequiredAuth() {
		return AuthLevel.UserAuth;
	}

	@Override
	public void refreshApplicationsAfterAction() {
		super.refreshApplicationsAfterAction();

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"INSTALLED_APPS_FRAGMENT");
		if (fragment != null) {
			((MyAppsFragment) fragment).reloadApplications();
		}
	}
}
