/*
 * Abstract base activity that connects the UI to a remote service in the com.peltenor.appcurl
 * package and passes service events on to registered listeners. onCreate starts the daemon and
 * registers the logout receiver, onStart sends the user to the store if that package is missing
 * and then binds, and onStop unregisters the callback and unbinds. Requests go through
 * sendRequestToServer, which shows progress and arms a timeout, or holds a request that needs
 * login in pendingRequest until onBoundToService sends it. Events are fanned out over a copy of
 * the listeners list taken under its lock, and currentLocation is guarded by locationLock.
 */
package com.peltenor.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltenor.service.dialog.MessageDialogFragment;
import com.peltenor.service.dialog.ProgressDialogFragment;
import com.peltenor.service.parcel.PeltenorCloudError;
import com.peltenor.service.parcel.FileSyncEvent;
import com.peltenor.service.parcel.IPeltenorRemoteService;
import com.peltenor.service.parcel.IPeltenorRemoteServiceCallback;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.prefs.Market;
import com.peltenor.service.prefs.StoreConfig;
import com.facebook.Session;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class PeltenorBaseActivity extends SlidingFragmentActivity implements PeltenorServiceAware, PeltenorServiceListener
{
	static final String logTag = PeltenorBaseActivity.class.getSimpleName();
	/**
	 * In milliseconds: sendRequestToServer arms requestTimeout at this plus 5000, so 55000 ms
	 * after each send.
	 */
	public static final int MAX_SOCKET_TIMEOUT = 50000;
    /**
     * Fragment tags used to find, replace or dismiss the dialogs this class shows.
     */
    public static final String DIALOG_NO_SERVICE = "DIALOG_NO_SERVICE";
    public static final String DIALOG_NO_GPS = "DIALOG_NO_GPS";
    public static final String DIALOG_ERROR = "DIALOG_ERROR";
    public static final String DIALOG_PROGRESS = "DIALOG_PROGRESS";

	public static final String PELTENOR_SERVICE_ACTION_START = "com.peltenor.service.daemon.PeltenorServiceDaemon.ACTION_START";
	
	public PeltenorBaseActivity getPeltenorActivity() {
		return this;
	}
	
    public IPeltenorRemoteService getPeltenorService()
    {
        return this.remoteService;
    }

    public boolean isServiceBound()
    {
        return this.serviceBound;
    }

    /**
     * The package name plus the runtime subclass's simple name, e.g. com.x.MainActivity for a
     * subclass MainActivity in package com.x. onStop uses it as the key to unregister the service
     * callback.
     */
    public String getPeltenorApplicationName()
    {
        return this.getPackageName() + "." + this.getClass()
                .getSimpleName();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before openAppStore, which switches on StoreConfig.store.
		StoreConfig.initialize(this);
		this.setBehindContentView(LayoutIds.menu_frame);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.peltenor.service.ACTION_LOGOUT_FORCED");
        // Unregistered in onDestroy; the two calls must stay paired or unregisterReceiver throws.
        // From Android 14 a receiver of the app's own broadcasts must say so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(logoutReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(logoutReceiver, filter);
        }

		// The daemon is started here, separately from the binding in onStart; when the package is
		// absent this is skipped and onStart sends the user to the store instead.
		if(isPeltenorAppInstalled()) {
			Intent i = new Intent(IPeltenorRemoteService.class.getName());
			i.setClassName("com.peltenor.appcurl", "com.peltenor.service.daemon.PeltenorServiceDaemon");
			startService(i);
		}
	}

    protected boolean isPeltenorAppInstalled()
    {
        return Market.isPackageInstalled(this, "com.peltenor.appcurl");
    }

    /**
     * The Amazon store gets an amzn URI and every other store gets a market URI. The activity
     * finishes once the store is launched; if startActivity throws, for example because nothing
     * handles the URI, the error is shown and the activity stays open.
     */
    protected void openAppStore()
    {
        try {
            Uri uriUrl;
            switch (StoreConfig.store)
            {
                case Amazon:
                    uriUrl = Uri.parse("amzn://apps/android?p=com.peltenor.appcurl");
                    break;
                default:
                    uriUrl = Uri.parse("market://details?id=com.peltenor.appcurl");
                    break;
            }

            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
            this.finish();
        }
        catch (Exception e)
        {
            this.showErrorDialog(e.getLocalizedMessage());
        }
    }
	
	protected void bindToRemoteService()
	{
		// Binds only when the bindToService flag (kept across recreation) is set, the package is
		// installed and no binding is recorded; onStop clears serviceBound so the next onStart
		// binds again.
		if(this.bindToService && isPeltenorAppInstalled() && !this.serviceBound) {
			Intent i = new Intent(IPeltenorRemoteService.class.getName());
			i.setClassName("com.peltenor.appcurl", "com.peltenor.service.daemon.PeltenorServiceDaemon");
			getPeltenorActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
        // When the package is missing, openAppStore finishes the activity, and bindToRemoteService
        // then does nothing because its installed check fails.
        if(!this.isPeltenorAppInstalled()) {
            this.openAppStore();
        }
        this.bindToRemoteService();
	}

    /**
     * Auth level that must be satisfied before pending requests are sent once bound to the service.
     * @return AuthLevel.None by default.
     */
    public AuthLevel getRequiredAuth() {
        return AuthLevel.None;
    }

	@Override
	protected void onResume() {
        super.onResume();
        ImageLoader.getInstance().resume();
        // A progress dialog still attached from before the pause is dismissed, so a resumed
        // activity starts without one.
        ProgressDialogFragment frag = (ProgressDialogFragment)this.getSupportFragmentManager().findFragmentByTag(DIALOG_PROGRESS);
        if(frag != null) {
            frag.dismissProgress();
        }
	}

	@Override
	protected void onPause()
	{
		// Removing the timeout here means a request sent before the pause gets no timeout
		// afterwards, because nothing re-arms it on resume.
		this.mHandler.removeCallbacks(this.requestTimeout);
        ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
	    stopLocationObtaining();
		try {
	        if(this.remoteService != null) {
	            // The callback is removed before unbinding, and its failures are only logged so
	            // that unbinding still runs.
	            try {
					this.remoteService.unregisterCallback(this.getPeltenorApplicationName());
				} catch (RemoteException e) {
					Log.d(logTag, "onPause", e);
				} catch (Exception e) {
                    Log.d(logTag, "onPause", e);
                }
	            this.getPeltenorActivity().unbindService(this.serviceConnection);
	            this.serviceBound = false;
	        }
		}
		catch(Exception e) {
			Log.d(logTag, "onStop", e);
		}
		super.onStop();
	}


	@Override
	protected void onDestroy()
	{
        this.unregisterReceiver(this.logoutReceiver);
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLowMemory()
	{
		Log.d(logTag, "onLowMemory");
        try {
            ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
            for(PeltenorServiceListener l : snapshot) {
                l.onLowMemory();
            }
		} catch (Exception e) {
			Log.d(logTag, "onLocationChanged", e);
		}
		ImageLoader.getInstance().clearMemoryCache();
		
		super.onLowMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so that a subclass which cleared bindToService stays unbound after recreation; on
		// restore a missing key falls back to true, which matches the field default.
		outState.putBoolean("bindToService", this.bindToService);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		this.bindToService = savedInstanceState.getBoolean("bindToService", true);
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Returns true when bound and logged in, and also when a call throws; any exception other than
     * RemoteException also finishes the activity. When bound but logged out it opens the service
     * package's LoginActivity with request code 1 and returns false. When not bound it returns
     * false, and shows InstallServiceDialog only if the package is missing.
     */
    public boolean ensureLoggedIn()
    {
        try {
            if (this.serviceBound && !this.remoteService.isLoggedIn()) {
                Intent i = new Intent();
                i.setComponent(new ComponentName("com.peltenor.appcurl", "com.peltenor.service.LoginActivity"));
                this.startActivityForResult(i, 1);
            } else if (!this.serviceBound) {
                if (!this.isPeltenorAppInstalled()) {
                    InstallServiceDialog.newInstance().show(this.getSupportFragmentManager(), DIALOG_NO_SERVICE);
                }
            } else {
                return true;
            }
        }
        catch (RemoteException e)
        {
            Log.e(logTag, "onBoundToService", e);
            return true;
        }
        catch (Exception e)
        {
            Log.e(logTag, "onBoundToService", e);
            this.finish();
            return true;
        }
        return false;
    }

    public void logout()
    {
        // Does nothing when unbound. Otherwise it logs out of the service, closes any active
        // Facebook session, and reopens LoginActivity with CLEAR_TOP under request code 1, so that
        // cancelling there reaches onActivityResult; any failure is shown as an error.
        if(this.isServiceBound()) {
            try {
                this.getPeltenorService().logout(false);
                if(Session.getActiveSession() != null) {
                    Session.getActiveSession().close();
                }
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setComponent(new ComponentName("com.peltenor.appcurl", "com.peltenor.service.LoginActivity"));
                this.startActivityForResult(i, 1);
            }
            catch (Exception e)
            {
                this.showErrorDialog(e.getLocalizedMessage());
            }
        }
    }

	/**
	 * Hook for subclasses, run when the user cancels the login screen while no request was
	 * waiting.
	 */
	protected void onLoginCancelled() {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 1 (the login screen) with RESULT_CANCELED is handled. The hook runs
		// only if no request was held, and any held request and its progress message are dropped
		// without being sent.
		switch(requestCode) {
			case 1:
				switch(resultCode) {
					case Activity.RESULT_CANCELED:
                        if(this.pendingRequest == null) {
                            this.onLoginCancelled();
                        }
                        this.pendingRequest = null;
                        this.pendingProgressMessage = null;
						break;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    public void onBoundToService()
    {
        // When the activity needs no auth, or ensureLoggedIn reports a login, the held request is
        // sent and listeners are told of the binding. For example, with AppAuth required and the
        // user logged out, ensureLoggedIn opens the login screen and returns false, so nothing is
        // sent or dispatched here.
        if(this.getRequiredAuth().ordinal() <= AuthLevel.None.ordinal() || this.ensureLoggedIn()) {
            // Taken before sending: a request that still needs a login is held again for after it.
            RequestParcel parcel = this.pendingRequest;
            String progressMessage = this.pendingProgressMessage;
            this.pendingRequest = null;
            this.pendingProgressMessage = null;
            if(parcel != null) {
                this.sendRequestToServer(parcel, progressMessage);
            }
			try {
				ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
				for(PeltenorServiceListener l : snapshot) {
					l.onBoundToService();
				}
			} catch (Exception e) {
				Log.d(logTag, "onBoundToService", e);
			}
        }
    }

	@Override
	public void onFileSyncOperation(FileSyncEvent event, String filePath)
	{
		try {
            ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
            for(PeltenorServiceListener l : snapshot) {
                l.onFileSyncOperation(event, filePath);
            }
		} catch (Exception e) {
			Log.d(logTag, "onFileSyncOperation", e);
		}
	}
    
    @Override
    public void onServerPush(String type, String key, String value, Date timestamp)
    {
        try {
            ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
            for(PeltenorServiceListener l : snapshot) {
                l.onServerPush(type, key, value, timestamp);
            }
        } catch (Exception e) {
            Log.d(logTag, "onServerPush", e);
        }
    }

    private int lastErrorHash;

    public void showErrorDialog(String message)
    {
        try {
            Log.d(this.getClass().getSimpleName(), "showErrorDialog: " + message);
            // Empty or null messages are dropped. The same message (compared by hashCode) is shown
            // at most once every 20000 ms: an identical error 5 s later is only logged, one 25 s
            // later is shown again, and a different message is shown at once.
            if(!TextUtils.isEmpty(message) && (message.hashCode() != this.lastErrorHash || (System.currentTimeMillis() - this.lastErrorTime) > 20000)) {
                this.lastErrorTime = System.currentTimeMillis();
                this.lastErrorHash = message.hashCode();
                // The old error dialog is removed first so that only one fragment holds the
                // DIALOG_ERROR tag.
                Fragment f = this.getSupportFragmentManager().findFragmentByTag(DIALOG_ERROR);
                if (f != null) {
                    FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                    ft.remove(f);
                    ft.commit();
                }
                // The no-internet message is shown as a short toast rather than a dialog.
                if(this.getString(StringIds.error_no_internet_connection).equals(message)) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                else {
                    MessageDialogFragment.newInstance(message).show(this.getSupportFragmentManager(), DIALOG_ERROR);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(logTag, "showErrorDialog: " + message, e);
        }
    }

    public void showProgress(String message, boolean cancelable) {
        try {
            // Failures from show() are logged rather than thrown.
            ProgressDialogFragment.newInstance(message, cancelable).show(this.getSupportFragmentManager(), DIALOG_PROGRESS);
        }
        catch (Exception e)
        {
            Log.d(logTag, "showProgress: " + message, e);
        }
    }

    /**
     * Progress shown this way cannot be cancelled by the user.
     */
    public void showProgress(String message) {
        this.showProgress(message, false);
    }

    public void hideProgress() {
        Fragment f = this.getSupportFragmentManager().findFragmentByTag(DIALOG_PROGRESS);
        if(f != null) {
            ((ProgressDialogFragment)f).dismissProgress();
        }
    }
    
    /**
     * Null parcels are ignored. Because None has ordinal 0, both UserAuth and AppAuth parcels need
     * ensureLoggedIn to succeed before they are sent. When the activity is unbound, an error is
     * shown and it finishes.
     */
    public void sendRequestToServer(RequestParcel parcel, String progressMessage)
    {
    	if(parcel != null) {
			try
			{
				if (this.serviceBound) {
					if(parcel.getAuthLevel().ordinal() <= AuthLevel.None.ordinal() || this.ensureLoggedIn()) {
						this.remoteService.sendRequest(parcel);
						this.showProgress(progressMessage);
						// The timeout is armed only after the send call returns, so a send that
						// throws shows no progress and arms no timer.
						this.mHandler.postDelayed(this.requestTimeout, MAX_SOCKET_TIMEOUT + 5000);
					}
					else {
						// Only one request is held at a time; a later held request replaces the
						// earlier one and its message.
						this.pendingRequest = parcel;
						this.pendingProgressMessage = progressMessage;
					}
				} else {
					this.showErrorDialog(this.getString(StringIds.not_bound_to_service));
					this.finish();
				}
			}
			catch (RemoteException e)
			{
				Log.d(logTag, "sendRequestToServer", e);
			}
			catch (Exception e)
			{
				this.showErrorDialog(e.toString());
			}
		}
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public void onServerResponseError(RequestParcel parcel)
    {
    	// Listeners are told first, then the parcel's message is shown; a null message shows
    	// nothing because showErrorDialog drops empty text.
    	String errorMessage = parcel.getErrorCodeMessage(this);
    	if(errorMessage == null) {
    		errorMessage = parcel.getErrorCodeMessage(this);
    	}

		try {
			ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
			for(PeltenorServiceListener l : snapshot) {
				l.onServerResponseError(parcel);
			}
		} catch (Exception e) {
			Log.d(logTag, "onServerResponseError", e);
		}
		this.showErrorDialog(errorMessage);
    }

    /**
     * Every listener gets the parcel even after one has handled it, and the result is true if any
     * returned true. An exception from one listener ends the loop and returns what was gathered up
     * to that point.
     */
    public boolean dispatchToFragments(RequestParcel parcel)
    {
        boolean handled = false;
        try {
            ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
            for(PeltenorServiceListener l : snapshot) {
                if(l.onServerReponse(parcel)) {
                    handled = true;
                }
            }
        } catch (Exception e) {
            Log.d(logTag, "onServerReponse", e);
        }
        return handled;
    }

    /**
     * Progress is always hidden first. Returns true only for a parcel whose result is Fail: a
     * no-internet error goes to the toast case of showErrorDialog, and any other error goes to
     * onServerResponseError. A null or successful parcel returns false.
     */
    public boolean checkParcelError(RequestParcel parcel)
    {
        this.hideProgress();
        if(parcel != null && ResultCode.Fail.equals(parcel.getResultCode())) {
            if(PeltenorCloudError.NoInternetConnection.equals(parcel.getErrorCode())) {
                this.showErrorDialog(this.getString(StringIds.error_no_internet_connection));
            }
            else {
                this.onServerResponseError(parcel);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onServerReponse(RequestParcel parcel)
    {
        // The base activity handles no response itself; subclasses override this to claim one.
        return false;
    }
    
    @Override
    public void onServiceStatusChanged()
    {
		try {
			ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
			for(PeltenorServiceListener l : snapshot) {
				l.onServiceStatusChanged();
			}
		} catch (Exception e) {
			Log.d(logTag, "onServerResponseError", e);
		}
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
            for(PeltenorServiceListener l : snapshot) {
                l.onLocationChanged(location);
            }
        } catch (Exception e) {
            Log.d(logTag, "onLocationChanged", e);
        }
    }

    @Override
    public void onBatteryStatusChanged(boolean critical)
    {
        // Only a critical state acts: location updates stop, the cached fix is cleared, progress
        // is hidden and listeners are told. Non-critical events are not passed on to listeners.
        if(critical) {
	        LocationManager manager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
	        if(manager != null) {
	            manager.removeUpdates(this.locationListener);
	        }
	
            synchronized(this.locationLock) {
                this.currentLocation = null;
	        	this.locating = false;
			}
        	this.hideProgress();
			try {
				ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
				for(PeltenorServiceListener l : snapshot) {
					l.onBatteryStatusChanged(critical);
				}
			} catch (Exception e) {
				Log.d(logTag, "onBatteryStatusChanged", e);
			}
        }
    }

    /**
     * Subclasses return true to swallow the back key in onKeyDown.
     */
    protected boolean shouldInterceptBack() {
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(KeyEvent.KEYCODE_BACK == keyCode && this.shouldInterceptBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
        
    /**
     * Checks only that the device has a GPS provider, not that it is enabled.
     */
    public boolean isGpsAvailable()
    {
    	boolean avail = false;
    	LocationManager loManager = (LocationManager) this.getSystemService(Activity.LOCATION_SERVICE);
    	if(loManager != null) {
    		List<String> specificProviders = loManager.getAllProviders();
        	for(String provider : specificProviders) {
        		if(LocationManager.GPS_PROVIDER.equals(provider)) {
        			avail = true;
        			break;
        		}
        	}
    	}
    	return avail;
    }

	/**
	 * Returns false without any dialog when the device has no GPS provider. When the provider
	 * exists but is disabled, it shows GpsDisabledDialog and returns false.
	 */
	protected boolean ensureGpsEnabled() {
    	if(this.isGpsAvailable()) {
            LocationManager manager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        	if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        		GpsDisabledDialog.newInstance().show(this.getSupportFragmentManager(), DIALOG_NO_GPS);
        		return false;
        	}
        	return true;
    	}
    	return false;
    }
    
    /**
     * Restarts tracking on every call. Each provider is requested unless it is GPS while skipGps
     * is set, or it is not GPS while allowNonGps is false. For example, skipGps true with
     * allowNonGps false requests nothing and returns false. The result is true if at least one
     * request succeeded.
     */
    public boolean obtainLocation(long minTime, long minDistance, boolean allowNonGps) {
        if(this.locating) {
            this.stopLocationObtaining();
        }
    	this.locating = false;
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        if(locationManager != null) {
        	List<String> providers = locationManager.getAllProviders();
        	if(providers != null) {
        		for(String provider : providers) {
                	try
                	{
                		if(!((this.skipGps && LocationManager.GPS_PROVIDER.equals(provider)) || (!allowNonGps && !LocationManager.GPS_PROVIDER.equals(provider)))) {
                			locationManager.requestLocationUpdates(provider, minTime, minDistance, this.locationListener);
                			this.locating = true;
                        }
                	}
                	catch(Exception e) {
                		// A failure on one provider, such as a SecurityException without location
                		// permission, is logged and the remaining providers are still tried.
                		Log.d(logTag, "obtainLocation", e);
                	}	        		
        		}
        	}
        }
        return this.locating;
    }

	public void stopLocationObtaining()
	{
		LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        if(locationManager != null) {
        	locationManager.removeUpdates(this.locationListener);
        }
        // The cached fix and the flag are cleared under the lock that the getters read with.
        synchronized(this.locationLock) {
        	this.currentLocation = null;
        	this.locating = false;
		}
	}

    public boolean isLocationDetermined()
    {
        synchronized(this.locationLock) {
            // False after stopLocationObtaining or a critical battery event, since both clear
            // currentLocation.
            return this.currentLocation != null;
        }
    }
    
    public Location getCurrentLocation()
    {
        synchronized(this.locationLock) {
            return this.currentLocation;
        }
    }
    
    @Override
    public void onDataSetChanged(String uri, String accessType)
    {
		try {
			ArrayList<PeltenorServiceListener> snapshot = this.getListenersSnapshot();
			for(PeltenorServiceListener l : snapshot) {
				l.onDataSetChanged(uri, accessType);
			}
		} catch (Exception e) {
			Log.d(logTag, "onDataSetChanged", e);
		}
    }

    /**
     * Adding the same listener twice does not duplicate it. If the service is already bound, the
     * listener gets onBoundToService at once, so a late listener does not miss that event; this
     * happens even when it was already registered.
     */
    public void addListeningFragment(PeltenorServiceListener fragment)
    {
        synchronized(this.listeners) {
            if(!this.listeners.contains(fragment)) {
                this.listeners.add(fragment);
            }
        }
        try {
            if(this.isServiceBound()) {
                fragment.onBoundToService();
            }
        } catch (Exception e) {
            Log.d(logTag, "addListeningFragment", e);
        }
    }
    
    public void removeListeningFragment(PeltenorServiceListener fragment)
    {
        synchronized(this.listeners) {
            this.listeners.remove(fragment);
        }
    }
    
    @SuppressWarnings("unchecked")
    protected ArrayList getListenersSnapshot()
    {
        synchronized(this.listeners) {
            return new ArrayList(this.listeners);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The action bar home button closes this activity.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Guarded by its own monitor; read only through getListenersSnapshot.
     */
    protected ArrayList<PeltenorServiceListener> listeners = new ArrayList<PeltenorServiceListener>();
    protected boolean bindToService = true;
    
    public Handler mHandler = new Handler();
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    protected boolean serviceBound = false;
    private BroadcastReceiver logoutReceiver = new LogoutReceiver(this);
    private ServiceConnection serviceConnection = new RemoteServiceConnection(this);
    /**
     * When true, obtainLocation never requests updates from the GPS provider.
     */
    boolean skipGps = false;
	ArrayList<PendingFileSync> callbacks = new ArrayList<PendingFileSync>();
    ArrayList<ServerPushEvent> pendingItems = new ArrayList<ServerPushEvent>();
    protected IPeltenorRemoteService remoteService;
	protected IPeltenorRemoteServiceCallback remoteCallback = new RemoteCallbackImpl(this);

    private long lastErrorTime = 0;
    Runnable requestTimeout = new RequestTimeoutTask(this);
    /**
     * The single request waiting for login, sent by onBoundToService or dropped when login is
     * cancelled.
     */
    protected RequestParcel pendingRequest = null;
    protected String pendingProgressMessage = null;
    Runnable delayedTask = new DelayedTask(this);

	/* ******** LOCATION OBTAINING ******** */
	protected boolean locating = false;
    /**
     * Guards currentLocation and the clearing of locating.
     */
    Object locationLock = new Object();
	Location currentLocation = null;
	private LocationListener locationListener = new LocationUpdateListener(this);
}
