/*
 * Runs as a long-lived Android service that holds a cloud login session, queues requests for a
 * server and passes replies, push messages, battery state and file-sync events on to client apps.
 * Clients in other processes use the IPeltenorRemoteService stub, and in-process code registers
 * DaemonListener objects. Start intents, system broadcasts and C2DM registration replies all go
 * through handleStart. Requests go through sendRequest into pendingRequests, a SendToServerThread
 * is started with this service, and finished parcels come back through onParcelResponse, which
 * updates the session and calls resetAndRegister or onPush. onCreate builds the wake locks, HTTP
 * pool and managers and restores the saved session and queue; onDestroy saves them and releases
 * everything.
 */
package com.peltenor.service.daemon;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.peltenor.service.account.AuthMode;
import com.peltenor.service.account.AuthSession;
import com.peltenor.service.apps.AppListSyncer;
import com.peltenor.service.auth.GoogleTokenExtender;
import com.peltenor.service.backup.ParcelStore;
import com.peltenor.service.fileobserver.FileObserverManager;
import com.peltenor.service.fileobserver.FileSystemObserverStub;
import com.peltenor.service.filesync.FileSyncDataProvider;
import com.peltenor.service.filesync.FileSyncManager;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.prefs.DeviceInfo;
import com.peltenor.service.prefs.Market;
import com.peltenor.appcurl.util.Preferences;
import com.peltenor.service.prefs.StoreConfig;

import com.peltenor.service.parcel.PeltenorCloudError;
import com.peltenor.service.parcel.FileSyncEvent;
import com.peltenor.service.parcel.IPeltenorRemoteService;
import com.peltenor.service.parcel.IPeltenorRemoteServiceCallback;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.cache.ParcelCache;
import com.peltenor.service.parcel.push.PushCommandsManager;
import com.peltenor.service.parcel.service.ChangePasswordParcel;
import com.peltenor.service.parcel.service.LoginParcel;
import com.peltenor.service.parcel.service.LogoutParcel;
import com.peltenor.service.parcel.service.RecoverPasswordParcel;
import com.peltenor.service.parcel.service.RegisterDeviceParcel;
import com.peltenor.service.parcel.service.SignupParcel;
import com.peltenor.service.parcel.service.push.ConfirmPushMessagesParcel;
import com.peltenor.service.parcel.service.push.GetPushMessagesParcel;
import com.peltenor.service.parcel.service.push.RegisterDevicePushParcel;
import com.peltenor.service.parcel.service.push.UnregisterDevicePushParcel;
import com.facebook.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PeltenorServiceDaemon extends Service {
	/**
	 * The class object is the shared monitor for the wake lock statics and the request, response,
	 * push and pending counters, so every synchronized (lock) block in every instance excludes the
	 * others.
	 */
	static final Object lock = PeltenorServiceDaemon.class;
	/**
	 * Used as the application name for the daemon's own automatic logins, and in onPush an appId
	 * equal to this value routes a message to the local listeners.
	 */
	public static final String GCM_APPLICATION_ID = "com.peltenor.service";
	/**
	 * Sent as the "sender" extra of the C2DM REGISTER intent in registerOnC2dm.
	 */
	public static final String GCM_REGISTRATION = "YOUR_GCM_SENDER_ID";
	
    /**
     * Static, so it outlives an instance; created once under lock in onCreate and released and
     * nulled in onDestroy. It is held while handleStart processes a battery change, and
     * handleStart only calls stopSelf on screen off while it is not held.
     */
    static PowerManager.WakeLock actionWakeLock = null;

    /**
     * Held only while handleStart scans updated sync folders; a held lock blocks the screen-off
     * stop in handleStart.
     */
    private static PowerManager.WakeLock fileWakeLock = null;
    
    /**
     * Milliseconds, applied in onCreate to both the connect timeout and the socket read timeout,
     * so each waits up to 20 seconds.
     */
    public static final int MAX_SOCKET_TIMEOUT = 20000;
    
    /**
     * Extra of an ACTION_C2DM_REGISTERED intent that carries the new token when C2DM_ERROR is
     * absent or 0.
     */
    public static final String C2DM_TOKEN = "C2DM_TOKEN";
    
    /**
     * Int extra of an ACTION_C2DM_REGISTERED intent; any non-zero value clears C2DMToken instead
     * of reading C2DM_TOKEN.
     */
    public static final String C2DM_ERROR = "C2DM_ERROR";
    
    /**
     * String extra of ACTION_PUSH_COMMAND, passed into the GetPushMessagesParcel and confirmed
     * with a ConfirmPushMessagesParcel after a successful fetch.
     */
    public static final String TRANSACTION_ID = "TRANSACTION_ID";
    
    public static final String ALARM_TIME = "ALARM_TIME";
    
    /**
     * Extra of ACTION_BATTERY_STATUS that carries the original system battery action string,
     * compared against Intent.ACTION_BATTERY_LOW.
     */
    public static final String BATTERY_STATUS = "BATTERY_STATUS";
    
    public static final int PELTENOR_REQUEST_CODE = 345;
    
    /**
     * Akcja startująca usługę
     */
    public static final String ACTION_START = PeltenorServiceDaemon.class.getName() + ".ACTION_START";

    /**
     * Akcja żądanie pobrania wiadomości push
     */
    public static final String ACTION_PUSH_COMMAND = PeltenorServiceDaemon.class.getName() + ".ACTION_PUSH_COMMAND";
    
    /**
     * Akcja zarejestrowania kont C2DM
     */
    public static final String ACTION_C2DM_REGISTERED = PeltenorServiceDaemon.class.getName() + ".ACTION_C2DM_REGISTERED";
    
    /**
     * Akcja wysyłania danych
     */
    public static final String ACTION_SEND_DATA = PeltenorServiceDaemon.class.getName() + ".ACTION_SEND_DATA";
    
    /**
     * Akcja synchronizacji plików
     */
    public static final String ACTION_SYNC_UPDATED_FOLDERS = PeltenorServiceDaemon.class.getName() + ".ACTION_SYNC_UPDATED_FOLDERS";
    
    /**
     * Akcja informująca o stanie baterii
     */
    public static final String ACTION_BATTERY_STATUS = PeltenorServiceDaemon.class.getName() + ".ACTION_BATTERY_STATUS";
    
    /**
     * Akcja skanowanie aplikacji
     */
    public static final String ACTION_SCAN_APPLICATIONS = PeltenorServiceDaemon.class.getName() + ".ACTION_SCAN_APPLICATIONS";
    
    /**
     * Token the server last accepted, taken from a successful RegisterDevicePushParcel's user tag;
     * handleStart re-registers whenever C2DMToken differs from it.
     */
    public static String registeredC2DMToken;
    
    /**
     * Current C2DM token, or null when none has been received; null makes handleStart and
     * resetAndRegister ask for registration, and a non-empty token switches off the 15-minute push
     * polling.
     */
    public static String C2DMToken;
    
    public FileObserverManager getFileSystemWatcher() {
		return fileSystemWatcher;
	}

	/**
	 * Filled from DeviceInfo in onCreate and sent with the device registration and every push
	 * parcel.
	 */
	public String deviceUID;
    
    /**
     * Created while the service is constructed, so runnables posted to it, such as the token
     * refresh in checkLoginExpiration, run on that thread's looper.
     */
    private Handler handler = new Handler();
    
    /**
     * Wall-clock milliseconds of the last successful GetPushMessagesParcel; 0 means none yet,
     * which lets the first scan-alarm poll go out at once.
     */
    private long lastPushTime = 0;

    /**
     * Set in onCreate; the binder returns null for it before then.
     */
    public Date startTime = null;
    
    /**
     * Read by the binder and changed only inside synchronized (lock); receiveCount counts
     * successful responses and pushCount counts onPush calls.
     */
    public Integer sendCount = 0, receiveCount = 0, pushCount = 0;
    
    /**
     * Built in onCreate; they stay package-visible so other classes of the package can use the
     * pool, which onDestroy shuts down and nulls.
     */
    HttpParams httpParams;

	ClientConnectionManager connectionManager;
    
	/**
	 * Null when there is no user; isLoggingIn only needs stored credentials, while isLoggedIn
	 * needs the session to be authenticated.
	 */
	AuthSession session = null;
	
    /**
     * Remote client callbacks keyed by the string clients register with; lookups and changes
     * synchronize on the map itself, and a RemoteException in a notify loop removes the dead
     * client's entry.
     */
    private Map<String, IPeltenorRemoteServiceCallback> globalCallbacks = new HashMap<String, IPeltenorRemoteServiceCallback>();
    
    /**
     * In-process listeners keyed by application; the notify loops iterate a snapshot of the keys
     * taken under this map's monitor.
     */
    private Map<String, DaemonListener> localCallbacks = new HashMap<String, DaemonListener>();
    
    /**
     * batteryLow makes parcels with the Reject reaction fail at once in sendRequest; stopEnabled,
     * set by clients through enableServiceStop, allows stopSelf on screen off and on callback
     * removal.
     */
    boolean batteryLow = false, stopEnabled = false;
    
    final FileObserverManager fileSystemWatcher = new FileObserverManager();
    
    /**
     * Both are created in onCreate and nulled in onDestroy, which is why several callers check
     * them for null first.
     */
    FileSyncManager fileSyncManager;
    
    AppListSyncer appRegistry;
    
    /**
     * Holds successful responses sent with toCache; it is cleared when a new login registers the
     * device and when the service is destroyed.
     */
    ParcelCache parcelCache = new ParcelCache();
    
    /**
     * IPC interface between client applications and the daemon.
     */
    private final IPeltenorRemoteService.Stub binder = new IPeltenorRemoteService.Stub() {
        @Override
		public String getDeviceUID() {
			return deviceUID;
		}

		@Override
		public String getC2DMRegistration() {
			return C2DMToken;
		}

		@Override
		public String getStartTime() {
			// Joins the locale's date format and time format with one space, e.g. a date part and
			// a time part such as "3/4/12 10:05 AM".
			return (startTime == null ? null : 
				DateFormat.getDateFormat(PeltenorServiceDaemon.this).format(startTime) + " " 
				+ DateFormat.getTimeFormat(PeltenorServiceDaemon.this).format(startTime));
		}

		@Override
		public int getRequestCount() {
	    	// Counters are changed under lock from other threads, so reads take the same monitor
	    	// to see current values.
	    	synchronized (lock) {
	    		return sendCount;
			}
		}

		@Override
		public int getResponseCount() {
	    	synchronized (lock) {
	    		return receiveCount;
			}
		}

		@Override
		public int getPushCount() {
	    	synchronized (lock) {
	    		return pushCount;
			}
		}

		@Override
        public void registerCallback(String application, IPeltenorRemoteServiceCallback cb) {
        	// Failures are logged here and not passed back, so a client cannot tell whether its
        	// registration took effect.
        	try {
            	registerGlobalCallback(application, cb);
			} catch (Exception e) {
            	Log.d("PeltenorServiceDaemon", "registerCallback", e);
			}
        }

        @Override
        public void unregisterCallback(String application) {
        	try {
            	unregisterGlobalCallback(application);
			} catch (Exception e) {
            	Log.d("PeltenorServiceDaemon", "unregisterCallback", e);
			}
        }

		@Override
		public void signupAndLogin(String application, String email,
				String login, int extTokenType, String extToken, String password, boolean rememberMe)
				throws RemoteException {
			// Any exception, including IllegalArgumentException from the AuthSession constructor,
			// reaches the client only as a bare RemoteException.
			try {
				signupAndLoginToCloud(application, email, login, extTokenType, extToken, password, rememberMe);
			} catch (Exception e) {
				throw new RemoteException();
			}
		}

		@Override
		public void login(String application, String email, String login, int extTokenType, String extToken, String password, boolean rememberMe) throws RemoteException {
			// Rejects calls with no identity (email, login and external token all empty) or no
			// secret (password and token both empty), so a client call never reaches
			// loginToCloud's fallback to saved credentials; e.g. an email with an empty password
			// and no token throws.
			if (TextUtils.isEmpty(email) && TextUtils.isEmpty(login) && TextUtils.isEmpty(extToken))
				throw new RemoteException();
			if (TextUtils.isEmpty(password) && TextUtils.isEmpty(extToken))
				throw new RemoteException();
			
			loginToCloud(application, email, login, extTokenType, extToken, password, rememberMe);
		}
		
		@Override
		public void logout(boolean keepAutomaticLoginData) {
			// A client-requested logout also unregisters the device from C2DM when a token exists.
			PeltenorServiceDaemon.this.logout(keepAutomaticLoginData, true);
		}

		@Override
		public boolean isLoggedIn() {
			boolean result = false;
			try {
				// Any failure reads as not logged in.
				result = PeltenorServiceDaemon.this.isLoggedIn();
			} catch (Exception e) {
            	Log.d("PeltenorServiceDaemon", "unregisterCallback", e);
			}
			return result;
		}

		@Override
		public String getLoggedInUser() {
			// Shows the login name, or the email when the login is empty.
			return (session == null ? null : (TextUtils.isEmpty(session.getLogin()) ? session.getEmail() : session.getLogin()));
		}

		@Override
        public void sendRequest(RequestParcel parcel) {
			PeltenorServiceDaemon.this.sendRequest(parcel);
        }
		
		@Override
		public boolean isBatteryLow() {
			return batteryLow;
		}

		@Override
		public void registerFileSystemWatcher(String application, IBinder callback, String[] extensions, String remotePath) {
			// The raw binder is wrapped into the observer interface before it is stored for this
			// application.
			fileSystemWatcher.addObserver(application, FileSystemObserverStub.asInterface(callback), extensions, remotePath);
		}

		@Override
		public void unregisterFileSystemWatcher(String application) {
			fileSystemWatcher.removeObserver(application);
		}

		@Override
		public int addFolderToSync(String application, String localPath, String mimeType, String[] extensions,
				int syncCount) {
			// The folder syncs with the remote folder of its name, filtered by the MIME type;
			// the folder's watcher takes its extensions from that type.
			return (fileSyncManager != null ? fileSyncManager.addFolder(application, localPath, new File(localPath).getName(), new String[] { mimeType }, syncCount) : 0);
		}
		
		@Override
		public int removeFolderFromSync(String application, String localPath,
				String[] extensions) {
			// The folder's links are kept by MIME type: each extension goes by its type.
			String[] mimeTypes = new String[extensions.length];
			for (int i = 0; i < extensions.length; i++)
				mimeTypes[i] = FileSyncDataProvider.getMimeForExtension(extensions[i]);
			return (fileSyncManager != null ? fileSyncManager.removeFolder(application, localPath, mimeTypes) : 0);
		}

		@Override
		public String getSyncFileRemotePath(String localPath) {
			return (fileSyncManager != null ? fileSyncManager.getSyncFileRemotePath(localPath) : null);
		}
		
		@Override
		public String getSyncFileLocalPath(String remotePath) {
			return (fileSyncManager != null ? fileSyncManager.getSyncFileLocalPath(remotePath) : null);
		}

		@Override
		public String[] mimeToExtensions(String mimeType) {
			return FileSyncDataProvider.getExtensionsForMime(mimeType);
		}

		@Override
		public String extensionToMime(String extension) {
			return FileSyncDataProvider.getMimeForExtension(extension);
		}

		@Override
		public void setFileSyncEnabled(boolean enabled) {
			fileSyncManager.setSyncEnabled(enabled);
		}

		@Override
		public boolean isFileSyncEnabled() {
			return fileSyncManager.isSyncEnabled();
		}

		@Override
		public String applicationToId(String application) {
			return appRegistry.applicationToId(application);
		}

		@Override
		public String idToApplication(String applicationId) {
			return appRegistry.idToApplication(applicationId);
		}

		@Override
		public void enableServiceStop(boolean enabled) {
			// Only allows stopping; the actual stop happens on the next screen-off intent or
			// callback removal that meets the other conditions.
			stopEnabled = enabled;
		}

		@Override
		public void forceAppSycnWithServer() {
			if (appRegistry != null) appRegistry.forceSyncWithServer();
		}
    };
    
    /**
     * Set when a REGISTER intent is sent and cleared by the ACTION_C2DM_REGISTERED branch of
     * handleStart, so repeated starts don't send more REGISTER intents meanwhile.
     */
    private boolean c2dmRegistering = false;
    
    /**
     * Connectivity and battery broadcasts reach only receivers registered at run time; they are
     * handled as ACTION_SEND_DATA and ACTION_BATTERY_STATUS.
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// The other registered actions are battery low and battery okay; both are forwarded
    		// with their action string in BATTERY_STATUS, with startId 0.
    		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
    			handleStart(new Intent(ACTION_SEND_DATA), 0);
    		else
    			handleStart(new Intent(ACTION_BATTERY_STATUS).putExtra(BATTERY_STATUS, intent.getAction()), 0);
    	}
    };
    
    /**
     * Index 0 is the head: dequeueParcel takes from there and high-priority parcels are inserted
     * there; enqueue, dequeue and save synchronize on the list itself.
     */
    ArrayList<RequestParcel> pendingRequests = new ArrayList<RequestParcel>();
    
    /**
     * Read under lock in sendRequest as the number of sends in progress; at 10 or more no new
     * sender thread is started.
     */
    Integer pendingCount = 0;
    
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("PeltenorServiceDaemon", "onCreate PeltenorService");
		
		// Both locks are process-wide statics created only when actionWakeLock is null, so an
		// onCreate while they still exist keeps the old pair.
		synchronized (lock) {
			if (actionWakeLock == null) {
	            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	            actionWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cloud Service Daemon actions");
	            fileWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cloud Service Daemon file actions");
			}
		}
		
		// Device id and start time are set before anything can send a parcel or answer the binder.
		deviceUID = DeviceInfo.getDeviceId(this);
    	startTime = new Date();
    	
    	// StoreConfig must be ready before isNetrowkConnected or registerOnC2dm read its values,
    	// which loadSyncState can trigger below.
    	StoreConfig.initialize(this);
    	fileSystemWatcher.start(this);
    	
		BasicHttpParams params;
		// Plain HTTP on port 80 and HTTPS on 443 with the default SSL socket factory.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
        params = new BasicHttpParams();
		// Up to 30 pooled connections in total and 30 per route, so a single host may use the
		// whole pool.
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
		// Expect: 100-continue is off, so request bodies go out without waiting for an interim
		// reply.
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, MAX_SOCKET_TIMEOUT);
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, MAX_SOCKET_TIMEOUT);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		
		httpParams = params;
		// A thread-safe manager, as requests are sent from worker threads that share this one
		// pool.
		connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		
    	fileSyncManager = new FileSyncManager(this);
    	
    	appRegistry = new AppListSyncer(this);
    	
    	// Runs after the HTTP pool and managers exist because it can call sendRequest, which may
    	// start a sender right away.
    	loadSyncState();
    	
    	// Connectivity changes become ACTION_SEND_DATA and battery low/okay become
    	// ACTION_BATTERY_STATUS through systemReceiver; onDestroy unregisters it first.
    	IntentFilter systemFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    	systemFilter.addAction(Intent.ACTION_BATTERY_LOW);
    	systemFilter.addAction(Intent.ACTION_BATTERY_OKAY);
    	registerReceiver(systemReceiver, systemFilter);
	}
	
	/** Called when the service is being destroyed. */
	@Override
	public void onDestroy() {
		Log.v("PeltenorServiceDaemon", "onDestroy PeltenorService");
		
		// The receiver goes first so no broadcast reaches handleStart while the managers below are
		// being torn down.
		unregisterReceiver(systemReceiver);
		if (appRegistry != null) appRegistry.unregister();
		appRegistry = null;
		if (fileSyncManager != null) fileSyncManager.unregister();
		fileSyncManager = null;
		// Expired connections are closed, then the pool is shut down, which ends the connections
		// still open.
		if (connectionManager != null) {
			connectionManager.closeExpiredConnections();
			connectionManager.shutdown();
		}
		connectionManager = null;

		// Saves a remembered session and moves the queued parcels into ParcelStore, so the next
		// onCreate's loadSyncState can send them again.
		saveSyncState();
		
		parcelCache.clear();
				
		fileSystemWatcher.stop();
		// Released and nulled under lock so a later onCreate builds a fresh pair.
		synchronized (lock) {
			if (actionWakeLock != null && actionWakeLock.isHeld()) {
				actionWakeLock.release();
			}
			if (fileWakeLock != null && fileWakeLock.isHeld()) {
				fileWakeLock.release();
			}
			actionWakeLock = null;
			fileWakeLock = null;
		}

		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		// START_STICKY asks the system to recreate the service after it is killed; such a restart
		// may deliver a null intent, which handleStart only logs.
		return START_STICKY;
	}

	private void registerOnC2dm() {
		// Registration is requested only with Google APIs available, no token yet, API level FROYO
		// or higher and no request already pending.
		if (StoreConfig.googleApiAvailable && 
				C2DMToken == null && 
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
				!c2dmRegistering) {
			Log.d("PeltenorServiceDaemon", "registerOnC2dm()");
			
			// The explicit package targets the service that handles C2DM; the PendingIntent in
			// "app" identifies this app to it.
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf"); // a service intent must be explicit
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)); // boilerplate
			registrationIntent.putExtra("sender", GCM_REGISTRATION);
			startService(registrationIntent);
			
			// Stays true until an ACTION_C2DM_REGISTERED intent arrives, so calls until then do
			// nothing.
			c2dmRegistering = true;
		}
	}
	
	final boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Reports the screen as off when no PowerManager is available, which lets
		// unregisterGlobalCallback stop the service.
		return (pm == null ? false : pm.isScreenOn()); 
	}
	
	/**
	 * With checkData only Wi-Fi/WiMAX or non-roaming mobile data of a fast enough type counts as connected.
	 */
    public static boolean isNetrowkConnected(Context context, boolean checkData) {
        // With no active network the result is false. Without checkData any connected or
        // connecting network counts, and an exception reads as false. With checkData, Wi-Fi or
        // WiMAX needs to be connected or connecting, while mobile data also needs background data
        // on and no roaming (or no TelephonyManager), plus a listed subtype. Any other network
        // type, roaming mobile or an unlisted subtype returns false.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() != null && checkData) {
	        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

	        int dataType = cm.getActiveNetworkInfo().getType();
	    	int dataSubType = cm.getActiveNetworkInfo().getSubtype();
	    	
	    	if (ConnectivityManager.TYPE_WIFI == dataType || ConnectivityManager.TYPE_WIMAX == dataType) {
	    		return cm.getActiveNetworkInfo().isConnectedOrConnecting();
	    	} else if (dataType == ConnectivityManager.TYPE_MOBILE && cm.getBackgroundDataSetting() &&
	       			(tm == null || tm.isNetworkRoaming() == false)) {
	       		switch (dataSubType) {
	       			case 0: /*NETWORK_TYPE_UNKNOWN*/
	       				// An unknown subtype counts only when StoreConfig.store equals the one
	       				// Market value tested here.
	       				return (Market.Amazon.equals(StoreConfig.store) && cm.getActiveNetworkInfo().isConnectedOrConnecting());
	       			case 3: // UMTS	       			
	       			case 4: /*NETWORK_TYPE_CDMA:*/
	       			case 5: /*NETWORK_TYPE_EVDO_0:*/
	       			case 6: /*NETWORK_TYPE_EVDO_A:*/
	       			case 8: /*NETWORK_TYPE_HSDPA*/
	       			case 9: /*NETWORK_TYPE_HSUPA*/
	       			case 10: /*NETWORK_TYPE_HSPA*/
	       			case 11: /*NETWORK_TYPE_IDEN*/
	       				return cm.getActiveNetworkInfo().isConnectedOrConnecting();
	       			default:
	       				return false;
	       		}
	    	}
        } else if (cm.getActiveNetworkInfo() != null) {
        	try {
        		return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        	} catch (Exception e) {
        		return false;
        	}
        }
		
		return false;
	}
    
	/**
	 * Handle incoming intents sent to the service.
	 * 
	 * @param intent
	 *            intent passed to the service
	 */
	private void handleStart(Intent intent, int startId) {
			// A null intent or null action is logged as ACTION_START, but every branch below needs
			// a non-null intent, so a null intent does nothing more.
			if (intent != null && intent.getAction() != null)
				Log.v("PeltenorServiceDaemon", "handleStart " + intent.getAction());
			else
				Log.v("PeltenorServiceDaemon", "handleStart " + ACTION_START);
			
        	// Each start with any network performs one step: with no credentials it logs in with
        	// the saved data (the all-null arguments trigger loginToCloud's fallback), with
        	// credentials but no token it requests C2DM registration, and with a token the server
        	// has not accepted it re-registers push. E.g. a fresh service first logs in, and a
        	// later start handles push.
        	if (intent != null && (intent.getAction() == null || ACTION_START.equals(intent.getAction()))) {
        		if (PeltenorServiceDaemon.this.isNetrowkConnected(this, false)) {
        			if (!isLoggingIn()) {
        				// loginToCloud
        				loginToCloud(GCM_APPLICATION_ID, null, null, 0, null, null, true);
        			} else if (C2DMToken == null && 
        					Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        				registerOnC2dm();
        			} else if (C2DMToken != null && !C2DMToken.equals(registeredC2DMToken)) {
        				// rejestracja na push w usłudze
        				sendRequest(new RegisterDevicePushParcel(deviceUID, C2DMToken));
        			}
        		}
        	} else if (intent != null && (ACTION_SCAN_APPLICATIONS.equals(intent.getAction()) ||
        			Intent.ACTION_USER_PRESENT.equals(intent.getAction()) ||
        			Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ||
        			Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))) {
        		// Screen, user-present and scan-alarm intents all go to the app list syncer first.
        		if (appRegistry != null) appRegistry.handleAlarmOrScreenIntent(intent);
        		
        		if (ACTION_SCAN_APPLICATIONS.equals(intent.getAction())) {
        			// Polling fallback when push has no token: with an authenticated session,
        			// messages are fetched if none were fetched yet or the last fetch is over 15
        			// minutes (900,000 ms) old; e.g. 10 minutes after a fetch nothing is sent,
        			// after 16 minutes a request is queued.
        			if (TextUtils.isEmpty(C2DMToken) && session != null && 
        					session.isAuthenticated() && (lastPushTime == 0 || 
        					System.currentTimeMillis() - lastPushTime > 15 * 60 * 1000) ) {
    					sendRequest(new GetPushMessagesParcel(deviceUID, null));
        			}

        			// The scan alarm also drives the token-expiry check.
        			checkLoginExpiration();
        		}
        		
		        // The service stops on screen off only when a client enabled it and neither wake
		        // lock is held.
		        if (stopEnabled && Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && 
		        		!actionWakeLock.isHeld() && !fileWakeLock.isHeld()) {
					Log.d("PeltenorServiceDaemon", "Stopping service");
					stopSelf();	        	
		        }
        	} else if (intent != null && (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || 
        			Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) || 
        			Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) || 
        			Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction()))) {
        		// Package installs, updates, removals and changes go straight to the app list
        		// syncer.
        		if (appRegistry != null) appRegistry.handlePackageIntent(intent);
        	} else if (intent != null && ACTION_C2DM_REGISTERED.equals(intent.getAction())) {
        		// The registration reply arrived, so a new REGISTER may be sent later; an error
        		// clears the token, otherwise the token is read from C2DM_TOKEN and may still be
        		// null.
        		c2dmRegistering = false;
        		if (intent.getIntExtra(C2DM_ERROR, 0) != 0) {
                    Log.d("PeltenorServiceDaemon", "C2DM token cleared!!!!");
                    C2DMToken = null;        			
        		} else {
        			C2DMToken = intent.getStringExtra(C2DM_TOKEN);
                    Log.d("PeltenorServiceDaemon", "C2DM token set to: " + C2DMToken);
        		}
    			// With a user logged in the server learns the new token; an empty string is sent
    			// when the token was cleared.
    			if (isLoggedIn()) {
    				// rejestracja na push w usłudze
    				sendRequest(new RegisterDevicePushParcel(deviceUID, C2DMToken == null ? "" : C2DMToken));
        		}
        		
        		// false: only local listeners get onIdle; remote clients are not told.
        		notifyStateChanged(false);    		
        	} else if (intent != null && ACTION_PUSH_COMMAND.equals(intent.getAction())) {
        		String transactionId = intent.getStringExtra(TRANSACTION_ID);
    			// The confirmation of transactionId is queued in onParcelResponse once this fetch
    			// succeeds.
    			sendRequest(new GetPushMessagesParcel(deviceUID, transactionId));
        	} else if (intent != null && ACTION_SEND_DATA.equals(intent.getAction())) {
        		// Any network counts here; sendRequest(null) then applies the stricter data check
        		// before it starts a sender for the queued parcels.
        		if (isNetrowkConnected(this, false)) {
    				registerOnC2dm();
        			if (session != null) {
        				sendRequest(null);
        			}
        		}
        	} else if (intent != null && ACTION_SYNC_UPDATED_FOLDERS.equals(intent.getAction())) {
        		// The lock is acquired only when not already held, so finally releases only what
        		// this call took.
        		boolean hasWakeLock = fileWakeLock.isHeld();
        		try {
					if (!hasWakeLock) fileWakeLock.acquire();
					if (fileSyncManager != null) fileSyncManager.scanAndSyncUpdatedFolders();
	        	} catch (RuntimeException x) {
	    			Log.d("PeltenorServiceDaemon", "handleIntent", x);
	        	} catch (Exception x) {
	    			Log.d("PeltenorServiceDaemon", "handleIntent", x);
	        	} finally {
	    			if (!hasWakeLock) fileWakeLock.release();
	        	}
        	} else if (intent != null && ACTION_BATTERY_STATUS.equals(intent.getAction())) {
        		// Same acquire-if-not-held pattern as the folder scan, keeping the CPU awake while
        		// state is saved or loaded and clients are told.
        		boolean hasWakeLock = actionWakeLock.isHeld();
        		try {
        			if (!hasWakeLock) actionWakeLock.acquire();
        			
    	        	// On battery low the remembered session is saved and every queued parcel moves
    	        	// to storage, since saveSyncState empties pendingRequests; on any other
    	        	// battery action they are loaded back and sending resumes.
    	        	if (Intent.ACTION_BATTERY_LOW.equals(intent.getStringExtra(BATTERY_STATUS))) {
    	        		batteryLow = true;
    	        		
    	        		// zapisz stan
    	            	saveSyncState();
    	        	} else {
    	        		batteryLow = false;
    	
    	        		// odczytaj stan 
    	            	loadSyncState();
    	        	}
   	        	
    	        	// Keys are copied under the monitor so listeners run without it and map
    	        	// changes cannot break the loop.
    	        	Set<String> applications;
    	        	synchronized (localCallbacks) {
	        			applications = new HashSet<String>(localCallbacks.keySet());
    	        	}    		
    	        	for (String application : applications) {
    	        		try {
    	        			localCallbacks.get(application).onStateChanged(batteryLow);
    	        		} catch (Exception e) {
    		            	Log.d("PeltenorServiceDaemon", "onBaterryLevelChanged", e);
    	        		}
    	        	}
    	        	
    	        	Set<String> packages;
    	        	synchronized (globalCallbacks) {
    	        		packages = new HashSet<String>(globalCallbacks.keySet());
    	        	}
    	        	for (String putPackageName : packages) {
		            	try {
		            		IPeltenorRemoteServiceCallback callback;
		                	synchronized (globalCallbacks) {
		            			callback = globalCallbacks.get(putPackageName);
		            		}
		                	
		            		// A client removed since the snapshot is skipped.
		            		if (callback == null) continue;
		            		
	            			callback.batteryLevelChanged(batteryLow);
		            	} catch (RemoteException x) {
		            		// A RemoteException means the client's process is gone, so its entry
		            		// is dropped; other exceptions keep it.
		            		Log.d("PeltenorServiceDaemon", "remoteFileDownloaded:" + putPackageName, x);
		            		synchronized (globalCallbacks) {
		            			globalCallbacks.remove(putPackageName);
		            		}
		            	} catch (Exception x) {
		            		Log.d("PeltenorServiceDaemon", "onBaterryLevelChanged", x);
		            	}	    	        		
    	        	}
        		} catch (RuntimeException x) {
        			Log.d("PeltenorServiceDaemon", "handleIntent", x);
        		} catch (Exception x) {
        			Log.d("PeltenorServiceDaemon", "handleIntent", x);
        		} finally {
        			// the last send worker started by loadSyncState may have released it already
        			if (!hasWakeLock && actionWakeLock.isHeld()) actionWakeLock.release();
        		}
        	}
	}
	
	/**
	 * Dodaj callbacki. 
	 */
	public void registerGlobalCallback(String applicationPackageName, IPeltenorRemoteServiceCallback cb) {
        Log.v("PeltenorServiceDaemon", "Service callback registered: " + applicationPackageName);
        
        synchronized (globalCallbacks) {
    		// A second registration with the same package name replaces the earlier callback.
    		globalCallbacks.put(applicationPackageName, cb);
		}
        
        if (C2DMToken != null && isLoggedIn()) {
        }
	}

	/**
	 * Usuń callbacki. Gdy będzie ich już brak a serwis tego zapragnie zakończy swoją pracę.
	 */
	public void unregisterGlobalCallback(String applicationPackageName) {
        Log.v("PeltenorServiceDaemon", "Service callback unregistered: " + applicationPackageName);
        
        if (C2DMToken != null && isLoggedIn()) {
        }
    	
        synchronized (globalCallbacks) {
    		if (globalCallbacks.containsKey(applicationPackageName))
    			globalCallbacks.remove(applicationPackageName);
        }
        
        // Removing a callback stops the service only when stopping is enabled, the screen is off
        // and actionWakeLock is not held; the number of remaining callbacks is not checked.
        if (stopEnabled && !isScreenOn() && 
        		!actionWakeLock.isHeld()) {
			Log.d("PeltenorServiceDaemon", "Stopping service");
			stopSelf();
		}
	}

	public void registerLocalCallback(String application, DaemonListener callback) {
        // Replaces any listener already registered for the application.
        localCallbacks.put(application, callback);
	}
	
	public void unregisterLocalCallback(String application) {
        if (localCallbacks.containsKey(application))
        	localCallbacks.remove(application);
	}
	
	/*
	 * Wysyłanie i powiadamianie o odpowiedzi
	 */
	
	boolean hasPendingParcel(Class c) {
		// Compares simple class names with each queued parcel's getParcelClassName;
		// checkLoginExpiration uses it to avoid queuing a second LoginParcel.
		String className = c.getSimpleName();
		for (RequestParcel parcel : pendingRequests) {
			if (className.equals(parcel.getParcelClassName()))
				return true;
		}
		
		return false;
	}
	
	void enqueueParcel(RequestParcel parcel) {
		synchronized (pendingRequests) {
			// The resend count rises on every enqueue, the first one included, and
			// onParcelResponse compares it with MAX_RESEND_COUNT. High-priority parcels go in
			// front of all others, so the newest High parcel is sent first: [A] with High B gives
			// [B, A], then High C gives [C, B, A].
			parcel.incrementResendCount();
			if (RequestParcel.Priority.High.equals(parcel.getPriority())) {
				pendingRequests.add(0, parcel);
			} else {
				pendingRequests.add(parcel);
			}
		}
	}
	
    /**
     * Takes the head under the list's monitor; returns null when the queue is empty.
     */
    final RequestParcel dequeueParcel() {
    	RequestParcel result = null;    	
    	synchronized (pendingRequests) {
			if (pendingRequests.size() > 0) {
				result = pendingRequests.get(0);
				pendingRequests.remove(0);
			}
		}
    	
		return result;
    }
	
	public void checkLoginExpiration() {
		// Acts only on an expiring token and when no LoginParcel is already queued.
		if (session != null && session.isTokenExpiring() 
				&& !hasPendingParcel(LoginParcel.class)) {
			// zaloguj ponownie
			if (session.isRemember()) {
				// The expiration is set to now plus 60 seconds while the re-login runs; a
				// successful login response later replaces it in onParcelResponse.
				Calendar expiration = Calendar.getInstance();
				expiration.add(Calendar.SECOND, 60);
				session.setTokenExpiration(expiration.getTime());
				
				// External token type 2 first refreshes the token through GoogleTokenExtender on
				// the handler's thread; the reply handler stores msg.obj as the new token when
				// what is 0, and on any reply queues a LoginParcel unless one is already pending.
				switch (session.getExtTokenType()) {
					case 2: {
						// pobierz nowy token z usługi google
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									GoogleTokenExtender extender = new GoogleTokenExtender();
									extender.extendGoogleToken(PeltenorServiceDaemon.this, "com.google", session.getEmail(), 
											session.getExtToken(), new Handler(new Handler.Callback() {
												@Override
												public boolean handleMessage(Message msg) {
													if (msg.what == 0) {
														session.setExtToken((String)msg.obj);
													}
													
													if (!hasPendingParcel(LoginParcel.class)) {
														// zaloguj ponownie
														sendRequest(new LoginParcel(GCM_APPLICATION_ID, session));
													}
													
													return false;
												}
											}));
								} catch (Exception e) {
									Log.d("PeltenorServiceDaemon", "authMethod.getAuthToken", e);
									// błąd autentykacji z Google
									sendRequest(new LoginParcel(GCM_APPLICATION_ID, session));
								}
							}
						});
						break; 
					}
					// Type 1 and every other type log in again directly with the stored
					// credentials.
					case 1:
					default: {
						// standardowe logowanie
						sendRequest(new LoginParcel(GCM_APPLICATION_ID, session));
					}
				}
			} else {
				// wyloguj jeśli nie znamy hasła
				logout(session.isRemember(), false);
			}
		}	
	}
	
	public void sendRequest(RequestParcel parcel) {
		// A null parcel adds nothing and only starts a sender for the parcels already queued.
		if (parcel != null)
			Log.v("PeltenorServiceDaemon", "Send request from: " + parcel.getApplication() + " class: " + parcel.getParcelClassName());
		
		// Czy jest połączenie z internetem
		boolean connected = PeltenorServiceDaemon.this.isNetrowkConnected(this, (parcel == null || parcel.isFileParcel()));
		
		// Reject parcels fail at once with NoInternetConnection when offline or on low battery and
		// go to onParcelResponse without being queued; parcels with other reactions are queued
		// even offline.
		if (parcel != null && (!connected || batteryLow) && 
				RequestParcel.NoConnectionReaction.Reject.equals(parcel.getNoConnectionReaction())) {
			// błąd żądania brak połączenia reaguje odrzuceniem żądania
        	parcel.setResultCode(RequestParcel.ResultCode.Fail, PeltenorCloudError.NoInternetConnection);
        	onParcelResponse(parcel, false);
		
		} else {
			// Czy istnieją zapisane parcele
	    	boolean isEmpty = pendingRequests.isEmpty();
	    	Integer pendingNow = 0;
	    	
	    	// blokada thread-safe
	    	synchronized(lock) {
	    		pendingNow = pendingCount;
	    	}
			
	    	// przyjmij żądanie
			if (parcel != null) enqueueParcel(parcel);
	    	
			// wyślij na serwer jeśli kolejka była pusta lub żaden wątek nie wysyła
			if ((isEmpty || pendingNow == 0) && pendingNow < 10) {
				// utwórz nowy thread i wyślij żądanie
				new SendToServerThread(PeltenorServiceDaemon.this).start();
			}
		}
	}
	
	public void signupAndLoginToCloud(String application, String email, String login, int extTokenType, String extToken, String password, boolean rememberMe) {
		try {
			// The new session replaces any current one without a logout; if the constructor throws
			// IllegalArgumentException the session is cleared and the exception passed on.
			session = new AuthSession(email, login, extTokenType, extToken, password, rememberMe);
			sendRequest(new SignupParcel(application, session));
		} catch (IllegalArgumentException e) {
			session = null;
			throw e;
		}
		
	}
	
	public void loginToCloud(String application, String email, String login, int extTokenType, String extToken, String password, boolean rememberMe) {
		// With no identity or no secret, all credential arguments are replaced by the saved login,
		// email, password, token type and token; application and rememberMe stay as given.
		if ((email == null && login == null && extToken == null) ||
				(password == null && extToken == null)) {
			// użyj danych zapamiętanych jako zalogowane
			login = Preferences.getString(this, "userLogin");
			email = Preferences.getString(this, "userEmail");
			password = AuthSession.getSavedPassword(this);
			extTokenType = Preferences.getInt(this, "extTokenType", 0);
			extToken = Preferences.getString(this, "extToken");
		}
		
		// If the same identity (email, login or token) and the same secret (password or token) are
		// already in use, nothing happens; e.g. email a with password p again returns, while email
		// a with password q logs out, keeping saved data and C2DM, and logs in again.
		if (isLoggingIn()) {
			if (((!TextUtils.isEmpty(email) && email.equals(session.getEmail())) || 
					(!TextUtils.isEmpty(login) && login.equals(session.getLogin())) || 
						(!TextUtils.isEmpty(extToken) && extToken.equals(session.getExtToken()))) && 
				((!TextUtils.isEmpty(password) && password.equals(session.getPassword())) || 
						(!TextUtils.isEmpty(extToken) && extToken.equals(session.getExtToken())))) 
			{
				// nic nie rób, ponieważ użytkownik jest już zalogowany
				return;
			}
			// wyloguj przed innym logowaniem
			logout(true, false);
		}
		
		// If the session cannot be built, the saved account data and the session are cleared and
		// the caller is not told.
		try {
			session = new AuthSession(email, login, extTokenType, extToken, password, rememberMe);
			sendRequest(new LoginParcel(application, session));
		} catch (Exception e) {
			AuthSession.clear(this);
			session = null;
		}
	}

	public void logout(boolean keepAccountData, boolean unregisterC2dm) {
		if (session != null) {
            // For token type 2 the cached Google token is invalidated in AccountManager; for type
            // 1 an open Facebook SDK session is closed; other types need no extra step. Failures
            // are only logged.
            switch (session.getExtTokenType()) {
                case 2:
                    try {
                    	AccountManager am = AccountManager.get(this);
                    	if (am != null && !TextUtils.isEmpty(session.getExtToken())) {
                        	am.invalidateAuthToken("com.google", session.getExtToken());
                    	}
                    } catch (Exception e ) {
                    	Log.d("PeltenorServiceDaemon", "logout", e);
                    }
                    break;
                case 1:
                	try {
		    			if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
		    				Session.getActiveSession().close();
		    			}
                	} catch (Exception e ) {
                    	Log.d("PeltenorServiceDaemon", "logout", e);
                    }
	            	break;
            }		
		}
		
		// Without keepAccountData the saved credentials are wiped, so the next automatic login has
		// nothing to use.
		if (!keepAccountData) {
			AuthSession.clear(this);
		}
		
		// With a token and unregisterC2dm the server unregistration is queued, both tokens are
		// cleared and UNREGISTER is sent; the session stays until the UnregisterDevicePushParcel
		// succeeds in onParcelResponse. Otherwise the session ends now and clients are told.
		if (C2DMToken != null && unregisterC2dm) {
			// wyrejestruj i zniszcz obsługę c2dm
			sendRequest(new UnregisterDevicePushParcel(deviceUID));
			
			registeredC2DMToken = null;
			C2DMToken = null;
			
			Intent unregistrationIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
			unregistrationIntent.setPackage("com.google.android.gsf");
			unregistrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)); // boilerplate
			startService(unregistrationIntent);
		} else {
			session = null;
			notifyStateChanged(true);
		}
	}
	
	public boolean isLoggingIn() {
		return session != null && session.hasCredentials();
	}
	
	public boolean isLoggedIn() {
		return session != null && session.isAuthenticated();
	}

	public String getDeviceUID() {
		return deviceUID;
	}
	
	protected void resetAndRegister() {
		// Called after a successful login, signup, password recovery or password change: cached
		// replies belong to the old session and are dropped before the device registers again.
		parcelCache.clear();
		
		// Rejestracja urządzenia w systemie
		sendRequest(new RegisterDeviceParcel(deviceUID));
		
		// Without a token, C2DM registration is requested; with one, the server is told it again.
		if (TextUtils.isEmpty(C2DMToken) && 
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			registerOnC2dm();
		} else if (!TextUtils.isEmpty(C2DMToken)) {
			// wyślij re-rejestrację push (pobierz zmiany)
			sendRequest(new RegisterDevicePushParcel(deviceUID, C2DMToken));
		}
		
		if (fileSyncManager != null) {
			// Ponowne skanowanie folderów
			fileSyncManager.scanAndSyncAllFolders();
		}
		
		
		if (appRegistry != null) {
			// A registration-mode login with external token type 1 opens the privacy settings
			// activity of the appcurl package instead of forcing an app list sync.
			if (session != null && AuthMode.Registration.equals(session.getLoginMode()) && 
					session.getExtTokenType() == 1) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.peltenor.appcurl", "com.peltenor.service.PrivacySettingsActivity"));
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context;
				// CLEAR_TOP and NO_HISTORY keep a single instance that leaves no history entry.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			} else {
				appRegistry.forceSyncWithServer();
			}
		}
		
		// true: remote clients get statusChanged as well as local listeners getting onIdle.
		notifyStateChanged(true);
	}
	
	protected void onParcelResponse(RequestParcel parcel, boolean toCache) {
		synchronized (lock) {
			if (RequestParcel.ResultCode.Success.equals(parcel.getResultCode()))
				receiveCount++;
		}
		
		// A failed Resend parcel under the limit goes back on the queue without starting a sender,
		// and it is still passed to the callbacks below.
		if (RequestParcel.ResultCode.Fail.equals(parcel.getResultCode()) && 
				RequestParcel.NoConnectionReaction.Resend.equals(parcel.getNoConnectionReaction()) &&
				parcel.getResendCount() < RequestParcel.MAX_RESEND_COUNT) {
			// ponowne wysłanie żądania po przywróceniu potączenia z serwisem
			enqueueParcel(parcel);
		}
		
		if (RequestParcel.ResultCode.Success.equals(parcel.getResultCode())) {
			// A successful logout or push unregistration ends the session.
			if (LogoutParcel.class.getSimpleName().equals(parcel.getParcelClassName()) || 
					UnregisterDevicePushParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				session = null;
				notifyStateChanged(true);
			
			} else if (LoginParcel.class.getSimpleName().equals(parcel.getParcelClassName()) || 
					SignupParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				 
				// A login or signup succeeds only with a token or rm_token in the reply and a
				// session in place. An issue time already set is kept; the expiration is issue
				// time plus expiresIn seconds, e.g. issued 12:00:00 with 3600 gives 13:00:00, and
				// a missing or non-positive expiresIn leaves it null.
				if (parcel.getReponseJSON() != null && 
						(parcel.getReponseJSON().has("token") || parcel.getReponseJSON().has("rm_token")) &&
						session != null) {
					
					try {
						if (session.getTokenIssued() == null)
							session.setTokenIssued(new Date());
						
						session.setTokenExpiration(null);
						if (parcel.getReponseJSON().has("expiresIn")) {
							int expiresIn = parcel.getReponseJSON().getInt("expiresIn");
							if (expiresIn > 0) {
								Calendar expiration = Calendar.getInstance();
								expiration.setTime(session.getTokenIssued());
								expiration.add(Calendar.SECOND, expiresIn);
								session.setTokenExpiration(expiration.getTime());
							}
						}
						
						session.setLoginToken(this, parcel.getReponseJSON().getString("token"));
						
						// The login mode comes from the "method" field when present, otherwise
						// from "login".
						if (parcel.getReponseJSON().has("method")) {
							session.setLoginMode(this, parcel.getReponseJSON().getString("method"));
						} else {
							session.setLoginMode(this, parcel.getReponseJSON().getString("login"));
						}
					} catch (JSONException e) {
						Log.e("PeltenorServiceDaemon", "onParcelResponse.LoginParcel", e);
					}
					
					resetAndRegister();
				} else {
					// Without a token the stored login token is cleared and the parcel is turned
					// into an InvalidLogin failure, so callbacks see a failure though the server
					// reported success.
					if (session != null) session.setLoginToken(this, null);
					parcel.setResultCode(RequestParcel.ResultCode.Fail, PeltenorCloudError.InvalidLogin);
				}
			
			} else if (RecoverPasswordParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				// A recovered password becomes a new remembered session built from the parcel's
				// user tag as the email and its "password" parameter.
				if (parcel.getReponseJSON() != null && parcel.getReponseJSON().has("token") && 
						!TextUtils.isEmpty(parcel.getUserTag()) && !TextUtils.isEmpty(parcel.getParameter("password"))) {
					session = new AuthSession(parcel.getUserTag(), null, 0, null, parcel.getParameter("password"), true);
					try {
						session.setTokenExpiration(null);
						if (parcel.getReponseJSON().has("expiresIn")) {
							int expiresIn = parcel.getReponseJSON().getInt("expiresIn");
							if (expiresIn > 0) {
								Calendar expiration = Calendar.getInstance();
								expiration.setTime(session.getTokenIssued());
								expiration.add(Calendar.SECOND, expiresIn);
								session.setTokenExpiration(expiration.getTime());
							}
						}
						
						session.setLoginToken(this, parcel.getReponseJSON().getString("token"));
					} catch (JSONException e) {
						Log.e("PeltenorServiceDaemon", "onParcelResponse.RecoverPasswordParcel", e);
					}
					
					resetAndRegister();
				}
			
			} else if (ChangePasswordParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				// A changed password is stored in the session along with the new token and
				// expiration.
				if (parcel.getReponseJSON() != null && parcel.getReponseJSON().has("token") && 
						!TextUtils.isEmpty(parcel.getParameter("newPassword")) &&
						session != null) {
					session.setPassword(parcel.getParameter("newPassword"));
					try {
						session.setTokenExpiration(null);
						if (parcel.getReponseJSON().has("expiresIn")) {
							int expiresIn = parcel.getReponseJSON().getInt("expiresIn");
							if (expiresIn > 0) {
								Calendar expiration = Calendar.getInstance();
								expiration.setTime(session.getTokenIssued());
								expiration.add(Calendar.SECOND, expiresIn);
								session.setTokenExpiration(expiration.getTime());
							}
						}
						
						session.setLoginToken(this, parcel.getReponseJSON().getString("token"));
					} catch (JSONException e) {
						Log.e("PeltenorServiceDaemon", "onParcelResponse.ChangePasswordParcel", e);
					}
					
					resetAndRegister();
				}

			} else if (GetPushMessagesParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				// Marks the time of a successful fetch for the 15-minute polling in handleStart.
				lastPushTime = System.currentTimeMillis();
				
				String transactionId = ((GetPushMessagesParcel)parcel).getTransactionId();
				if (!TextUtils.isEmpty(transactionId)) {
					// wyślij transactionId
					sendRequest(new ConfirmPushMessagesParcel(deviceUID, transactionId));
				}
				
				onPush(((GetPushMessagesParcel)parcel).getMessages());
			} else if (RegisterDevicePushParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				// The user tag holds the token that was registered; handleStart compares it with
				// C2DMToken.
				registeredC2DMToken = parcel.getUserTag();	    		    			
			} else if (toCache) {
				parcelCache.put(parcel);
			}
		
		} else if (RequestParcel.ResultCode.Fail.equals(parcel.getResultCode()) && 
				PeltenorCloudError.NotFound.equals(parcel.getErrorCode()) &&
				LoginParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
			// gdy nastąpi błąd autentykacji przechodzimy do logowania
			session = null;
		
		} else if (SignupParcel.class.getSimpleName().equals(parcel.getParcelClassName()) || 
				LoginParcel.class.getSimpleName().equals(parcel.getParcelClassName()) ||
				RecoverPasswordParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
			session = null;
		
		} else if (RequestParcel.ResultCode.Success.equals(parcel.getResultCode()) && toCache) {
			parcelCache.put(parcel);
		}
		
		boolean consumed = false;
		
		// Delivery order: the application's local listener, then its remote callback; if neither
		// took the parcel (none registered or it threw), every remote callback gets it, e.g. a
		// reply for app X with only Y and Z registered reaches both Y and Z. Failures here are
		// logged and never remove a callback.
		if (localCallbacks.containsKey(parcel.getApplication())) {
        	try {
        		localCallbacks.get(parcel.getApplication()).onParcel(parcel);
        		consumed = true;
        	} catch (Exception e) {
            	Log.d("PeltenorServiceDaemon", "onParcelResponse", e);
            }
		}
		
		
 		if (!consumed && globalCallbacks.containsKey(parcel.getApplication())) {
			try {
	        	IPeltenorRemoteServiceCallback callback;
	        	synchronized (globalCallbacks) {
	        		callback = globalCallbacks.get(parcel.getApplication());
	    		}
            	
            	if (callback != null) {
            		callback.replyReceived(parcel);
            		consumed = true;
            	}
            } catch (Exception e) {
            	Log.d("PeltenorServiceDaemon", "onParcelResponse", e);
            }		
		}
 		
		if (!consumed) {
			Set<String> keys;
			synchronized (globalCallbacks) {
				keys = new HashSet<String>(globalCallbacks.keySet());
			}
	        for (String key : keys) {
	            try {
	            	IPeltenorRemoteServiceCallback callback;
	            	synchronized (globalCallbacks) {
	            		callback = globalCallbacks.get(key);
	        		}
	            	if (callback != null) callback.replyReceived(parcel);
	            } catch (Exception e) {
	            	Log.d("PeltenorServiceDaemon", "onParcelResponse", e);
	            }
	        }
		}
	}

	protected void onPush(JSONArray messages) {
		// Counts each call, including a null message array.
		synchronized (lock) {
			pushCount++;
		}
		if (messages != null) {
			Log.d("PeltenorServiceDaemon", "onPush: " + messages.toString());
			
			// Each message is handled on its own; a malformed one is logged and the rest still
			// run.
			for (int i = 0; i < messages.length(); i++) {
				try {
					JSONObject message = messages.getJSONObject(i);
					
					String from = null;
					if (message.has("sender")) from = message.getString("sender");
					
					String command = null;
					if (message.has("cmd")) command = message.getString("cmd");
					
					boolean restore = false;
					if (message.has("activate")) restore = message.getBoolean("activate");
					
					Date time = null;
					// "issued" is read as epoch milliseconds; a missing value uses the current
					// time.
					if (message.has("issued")) time = new Date(message.getLong("issued"));
					else time = new Date();
					
					String data = null;
					if (message.has("data")) data = message.getString("data");
	
					String applicationId = null;
					if (message.has("appId") && !TextUtils.isEmpty("appId")) applicationId = message.getString("appId");
					
					boolean consumed = false;
					
					// An empty appId or the daemon's own id goes to every local listener and
					// counts as consumed, so no app is launched for it.
					if (TextUtils.isEmpty(applicationId) || GCM_APPLICATION_ID.equals(applicationId)) {
						Set<String> applications;
						synchronized (localCallbacks) {
							applications = new HashSet<String>(localCallbacks.keySet());
			        	}
						
				        for (String application : applications) {
				            try {
				            	localCallbacks.get(application).onEvent(from, command, data, time.getTime());
				            } catch (Exception e) {
				            	Log.d("PeltenorServiceDaemon", "onPush", e);
				            }
				        }
				        
				        // wiadomości dla usługi nie trafiają do PushCommandsManager
				        consumed = true;
					} else {					
			 			// Other ids go to the remote callback registered under that id; a throwing
			 			// callback leaves the message unconsumed.
			 			if (!consumed && globalCallbacks.containsKey(applicationId)) {
							try {
								globalCallbacks.get(applicationId).pushReceived(from, command, data, time.getTime());
			            		consumed = true;
				            } catch (Exception e) {
				            	Log.d("PeltenorServiceDaemon", "onPush 3", e);
				            }
						}
					}
		 			
			        // An unconsumed message is mapped from its id to a package; if that package
			        // has a launcher activity, PushCommandsManager runs the command with that
			        // activity's class name, the activate flag and the time.
			        String application = consumed ? null : appRegistry.idToApplication(applicationId);
			        Intent launcher = application == null ? null : getPackageManager().getLaunchIntentForPackage(application);
			        if (launcher != null)
			        	PushCommandsManager.executePushCommand(command, PeltenorServiceDaemon.this, launcher.getComponent().getClassName(), from, restore, time, data);
				} catch (Exception e) {
	        		Log.d("PeltenorServiceDaemon", "onPush 1", e);				
				}
			}
		}
	}
	
	/**
	 * Poinformuj klientów o zmianie stanu
	 * 
	 * @param onUserLoggedInOut
	 */
	protected void notifyStateChanged(boolean onUserLoggedInOut) {
		// Powiadomienie callbacków lokalnych
		Set<String> applications;
		// Local listeners always get onIdle; remote callbacks get statusChanged only when the
		// login state changed.
		synchronized (localCallbacks) {
			applications = new HashSet<String>(localCallbacks.keySet());
        }		
        for (String application : applications) {
            try {
        		localCallbacks.get(application).onIdle();
            } catch (Exception e) {
            	Log.d("PeltenorServiceDaemon", "onServiceStateChanged()", e);
            }
        }
        
        if (onUserLoggedInOut) {
        	Set<String> packages;
        	synchronized (globalCallbacks) {
        		packages = new HashSet<String>(globalCallbacks.keySet());
        	}
			for (String putPackageName : packages) {
            	try {
            		IPeltenorRemoteServiceCallback callback;
                	synchronized (globalCallbacks) {
            			callback = globalCallbacks.get(putPackageName);
            		}
                	if (callback != null) callback.statusChanged();
            	} catch (RemoteException x) {
            		// A dead client is dropped on RemoteException; other errors keep it.
            		Log.d("PeltenorServiceDaemon", "remoteFileDownloaded:" + putPackageName, x);
            		synchronized (globalCallbacks) {
            			globalCallbacks.remove(putPackageName);
            		}
            	} catch (Exception e) {
            		Log.d("PeltenorServiceDaemon", "onServiceStateChanged()", e);
            	}
			}
        }
	}

	public void sendFileSyncEventToApps(FileSyncEvent fileSyncEvent, String remotePath, String[] applications) {
		Log.v("PeltenorServiceDaemon", "sendFileSyncEventToApps: " + fileSyncEvent.toString() + ", " + remotePath + ": " + AppUtils.joinArray(applications, ','));

		// A null or empty application list sends nothing.
		if (applications == null || applications.length == 0) return;
		
		for (String application : applications) {
			if (globalCallbacks.containsKey(application)) {
				try {
					// The event is sent as its enum ordinal, so the receiving side must keep the
					// same FileSyncEvent order.
					globalCallbacks.get(application).fileSyncEvent(fileSyncEvent.ordinal(), remotePath);
				} catch (Exception e) {
					Log.d("PeltenorServiceDaemon", "sendFileSyncEventToApps", e);
				}
			}
		}
	}
	
	private void saveSyncState() {
		// Zapisz stan maszyny
		if (session != null && session.isAuthenticated() && !session.isTokenExpiring() && session.isRemember()) {
			// zapisz parametry zalogowanego użytkownika
			session.save(this);
		}
		
		ParcelStore store = new ParcelStore(this);
		try {
			// Parcels are written and the queue cleared under its monitor; if writing throws, the
			// clear is skipped and the parcels stay in memory.
			synchronized (pendingRequests) {
				store.replaceAllParcels(pendingRequests);
				pendingRequests.clear();
			}
		} catch (Exception x) {
			Log.d("PeltenorServiceDaemon", "sendFileSyncEventToApps", x);
		} finally {
			if (store != null)
				store.close();
		}
	}
	
	private void loadSyncState() {
		// Odczytaj dane logowane
		// (a session still in memory, as when the battery is back to normal, is kept)
		if (session == null) {
			// A saved session is restored, but dropped again unless it is authenticated and its
			// token is not expiring.
			session = new AuthSession(PeltenorServiceDaemon.this);
			if (!session.isAuthenticated() || session.isTokenExpiring())
				session = null;
		}
				
		// Wczytaj żądania zapisane przy zamykaniu usługi
		ParcelStore store = new ParcelStore(this);
		try {
			// Stored parcels are added to pendingRequests before a sender is started for them.
			store.takeAllParcels(pendingRequests);
			
			// wyślij wiadomości wysłane w trakcie bez połączenia z internetem
			sendRequest(null);
		} catch (Exception x) {
			Log.d("PeltenorServiceDaemon", "sendFileSyncEventToApps", x);
		} finally {
			if (store != null)
				store.close();
		}
	}
}
