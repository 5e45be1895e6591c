/*
 * Builds a device summary screen: a device picture chosen by form factor and store, the model and
 * product strings, and the number of installed apps counted from the content provider. The count
 * uses the same projection and filter as the My Apps list, so it counts the same rows: apps that
 * have an app id and no uninstall date. The cursor is opened, counted and closed within
 * onCreateView, so the fragment keeps no data between calls.
 */
package com.peltenor.appcurl.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.service.prefs.DeviceInfo;
import com.peltenor.service.prefs.Market;
import com.peltenor.service.prefs.StoreConfig;
import com.peltenor.service.provider.PeltenorProviderContract;

public class DeviceInfoFragment extends LoadingFragment {
	@SuppressWarnings("unused")
	private static final String logTag = DeviceInfoFragment.class.getSimpleName();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rv = inflater.inflate(R.layout.device_info_fragment, container,
				false);

		ImageView imageDevice = (ImageView) rv.findViewById(R.id.imageDevice);
		// Tablets get the tablet_kindle drawable when StoreConfig.store is Market.Amazon and the
		// plain tablet drawable otherwise; every other device gets the phone drawable.
		imageDevice.setImageResource(DeviceInfo.isTablet(getActivity()) ? (StoreConfig.store.equals(Market.Amazon) ? R.drawable.device_tablet_kindle : R.drawable.device_tablet) : R.drawable.device_phone);

		TextView deviceModel = (TextView) rv.findViewById(R.id.deviceModel);
		deviceModel.setText(DeviceInfo.getDeviceModel());

		TextView deviceOSVersion = (TextView) rv.findViewById(R.id.deviceOSVersion);
		deviceOSVersion.setText(DeviceInfo.getProduct());

		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(PeltenorProviderContract.CONTENT_URI, MyAppsFragment.projection, "not (app_id is null) and (uninstall_date is null)", null, "name ASC");

			// The count is only written when at least one row exists; with no rows, a null cursor
			// or a query that throws, the field keeps the layout's default text.
			if (cursor != null && cursor.moveToFirst()) {
				TextView deviceInstalledApps = (TextView) rv.findViewById(R.id.deviceInstalledApps);
				deviceInstalledApps.setText(Integer.toString(cursor.getCount()));
			}
		}
		catch (Exception e) {
			Log.d(logTag, "onCreateView", e);
		}
		finally {
			// Only the count is needed, so the cursor is closed here whether or not the query or
			// the read threw.
			if (cursor != null) {
				cursor.close();
			}
		}

		return rv;
	}

}
