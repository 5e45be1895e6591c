/*
 * Plain support Fragment form of the same binding pattern. Arguments are cached on attach and on
 * each start, the fragment is a registered listener of the host activity only between onStart and
 * onStop, and requests and the service handle are reached through that activity. A caller passing
 * refreshBinding true gets onBoundToService re-run when the activity is present and bound.
 */
package com.peltenor.service.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.peltenor.service.PeltenorBaseActivity;
import com.peltenor.service.PeltenorServiceListener;
import com.peltenor.service.parcel.FileSyncEvent;
import com.peltenor.service.parcel.IPeltenorRemoteService;
import com.peltenor.service.parcel.RequestParcel;

import java.util.Date;

/**
 * Fragment that forwards requests to its hosting PeltenorBaseActivity and gets service callbacks
 * only while started. Every callback here is empty, for subclasses to override.
 */
public class ServiceFragment extends Fragment implements ServiceBindable, PeltenorServiceListener {

    /**
     * Holds the last arguments given; getArguments() overwrites it on attach and on every start.
     */
    private Bundle pendingArguments;

    /**
     * Throws ClassCastException unless the host is an PeltenorBaseActivity, and gives null while
     * detached, so callers below need an attached fragment.
     */
    public PeltenorBaseActivity getServiceActivity() {
        return (PeltenorBaseActivity)getActivity();
    }


    public IPeltenorRemoteService getRemoteService() {
        // Gives the activity's service handle without checking isBoundToService() first.
        return getServiceActivity().getPeltenorService();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // refreshBinding is false, so attaching only stores the arguments and never calls
        // onBoundToService.
        bindArguments(getArguments(),false);
    }

    public boolean isBoundToService() {
        return getServiceActivity().isServiceBound();
    }

    @Override
    public void bindArguments(Bundle args, boolean refreshBinding) {
        pendingArguments = args;
        // The null check comes before isBoundToService(), which would otherwise dereference a
        // missing activity.
        if (refreshBinding && getServiceActivity() != null && isBoundToService()) {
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
        // Registered after the arguments are refreshed, so callbacks from the activity see the
        // current arguments.
        getServiceActivity().addListeningFragment(this);
	}


	@Override
	public void onStop() {
        // Removed before super.onStop(), matching the registration in onStart, so no callbacks
        // arrive while stopped.
        getServiceActivity().removeListeningFragment(this);
		super.onStop();
	}

	@Override
	public void onBoundToService() {
	}

	@Override
	public void onServerResponseError(RequestParcel parcel) {
	}

	@Override
	public boolean onServerReponse(RequestParcel response) {
        return false;
	}

	@Override
	public void onServiceStatusChanged() {
	}

    @Override
    public void onDataSetChanged(String type, String userId) {
    }

    @Override
    public void onServerPush(String senderId, String toUserId, String data, Date date) {
    }

    @Override
    public void onFileSyncOperation(FileSyncEvent operationType, String filePath) {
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

    public void sendRequest(RequestParcel requestParcel, String local_seq_id) {
        // Forwards as is; with no activity attached this throws rather than queuing the request.
        getServiceActivity().sendRequestToServer(requestParcel, local_seq_id);
    }
}
