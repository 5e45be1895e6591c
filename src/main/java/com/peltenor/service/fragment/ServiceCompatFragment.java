/*
 * List fragment that caches its arguments, listens to its hosting PeltenorBaseActivity from
 * onStart to onStop, and sends requests through that activity. Each listener callback is empty for
 * subclasses to override.
 */
package com.peltenor.service.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.peltenor.service.PeltenorBaseActivity;
import com.peltenor.service.PeltenorServiceListener;
import com.peltenor.service.parcel.FileSyncEvent;
import com.peltenor.service.parcel.RequestParcel;

import java.util.Date;

/**
 * Same contract as ServiceFragment but extends ListFragment. Keep the two classes in step when either one
 * changes.
 */
public class ServiceCompatFragment extends ListFragment implements ServiceBindable,
		PeltenorServiceListener {

	/**
	 * Set from getArguments() on attach and on every start, and replaced by any explicit
	 * bindArguments call until the next start.
	 */
	private Bundle pendingArguments;

	public PeltenorBaseActivity getServiceActivity() {
		// Throws ClassCastException unless the host is an PeltenorBaseActivity, and gives null
		// before attach or after detach.
		return (PeltenorBaseActivity) getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		bindArguments(getArguments(), false);
	}

	/**
	 * Needs an attached fragment, since the activity is dereferenced without a null check.
	 */
	public boolean isBoundToService() {
		return getServiceActivity().isServiceBound();
	}

	@Override
	public void bindArguments(Bundle args, boolean refreshBinding) {
		pendingArguments = args;
		// The activity is checked first, so a detached fragment only stores the arguments and
		// skips onBoundToService.
		if (refreshBinding && getServiceActivity() != null
				&& isBoundToService()) {
			onBoundToService();
		}
	}

	public Bundle getPendingArguments() {
		return pendingArguments;
	}

	@Override
	public void onStart() {
		super.onStart();
		bindArguments(getArguments(), false);
		// Arguments are refreshed before registering, so callbacks arriving while started see the
		// current arguments.
		getServiceActivity().addListeningFragment(this);
	}

	@Override
	public void onStop() {
		// Pairs with onStart, so callbacks reach the fragment only between start and stop.
		getServiceActivity().removeListeningFragment(this);
		super.onStop();
	}

	@Override
	public void onBoundToService() {
	}

	@Override
	public boolean onServerReponse(RequestParcel response) {
		return false;
	}

	@Override
	public void onServerResponseError(RequestParcel parcel) {
	}

	@Override
	public void onServiceStatusChanged() {
	}

	@Override
	public void onDataSetChanged(String type, String userId) {
	}

	@Override
	public void onServerPush(String senderId, String toUserId, String data,
			Date date) {
	}

	@Override
	public void onFileSyncOperation(FileSyncEvent operationType,
			String filePath) {
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onBatteryStatusChanged(boolean isCharging) {
	}

	@Override
	public void onLowMemory() {
	}

	public String getApplicationName() {
		return getServiceActivity().getPeltenorApplicationName();
	}

	/**
	 * Only forwards to the activity; like every getServiceActivity() caller here, it needs an
	 * attached fragment.
	 */
	public void sendRequest(RequestParcel requestParcel, String local_seq_id) {
		getServiceActivity().sendRequestToServer(requestParcel, local_seq_id);
	}
}
