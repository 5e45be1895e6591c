/*
 * Drives the My apps screen end to end: it fakes installed packages in Robolectric's package
 * manager and logs in through the CloudHost rule's daemon. It then waits until the provider
 * registry holds server app ids, opens MyAppsActivity and reads row texts column by column.
 * Package changes reach the daemon through deliver(), which forwards the service intent that a
 * broadcast started. The static StoreConfig.store is changed in one test and restored in a finally
 * block, so other tests see the default market.
 */
package com.peltenor.appcurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.peltenor.appcurl.util.DateFormatter;
import com.peltenor.service.daemon.PeltenorServiceDaemon;
import com.peltenor.service.dialog.MenuDialogFragment;
import com.peltenor.service.parcel.app.UpdateAppPravicyParcel;
import com.peltenor.service.prefs.DeviceInfo;
import com.peltenor.service.prefs.Market;
import com.peltenor.service.prefs.StoreConfig;
import com.peltenor.service.provider.PeltenorProviderContract;
import com.peltenor.start.CloudHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** My apps after login, against the server stand-in, with packages installed on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MyAppsActivityTest {

	/**
	 * Each test gets a fresh rule instance, which provides the daemon and the server that the
	 * screens talk to.
	 */
	@Rule
	public final CloudHost host = new CloudHost();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Homebrew is installed but unknown to the server, so tests expect 3 synced apps rather
		// than 4.
		install("com.example.blockdrop", "Block Drop");
		install("com.example.wordgarden", "Word Garden");
		install("com.example.torch", "Torch");
		install("com.example.homebrew", "Homebrew");  // unknown to the server
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-mdpi")
	public void headerShowsThisTabletItsStoreAndItsTrackedApps() {
		// The header joins brand and model with a space and shows the product in the OS version
		// field.
		ShadowBuild.setBrand("Lumo");
		ShadowBuild.setModel("Tab 10");
		ShadowBuild.setProduct("lumo_tab");
		logInAndSync(3);
		StoreConfig.store = Market.Amazon;
		try {
			MyAppsActivity screen = open().get();
			assertEquals("Lumo Tab 10", text(screen.findViewById(R.id.deviceModel)));
			assertEquals("lumo_tab", text(screen.findViewById(R.id.deviceOSVersion)));
			// The count is the apps the server tracks, 3, and not the 4 packages installed.
			assertEquals("3", text(screen.findViewById(R.id.deviceInstalledApps)));
			ImageView picture = (ImageView) screen.findViewById(R.id.imageDevice);
			// With the wide tablet qualifiers and the Amazon market, the header shows the Kindle
			// tablet picture.
			assertEquals(R.drawable.device_tablet_kindle, shadowOf(picture.getDrawable()).getCreatedFromResId());
		} finally {
			StoreConfig.store = Market.GooglePlay;
		}
	}

	@Test
	public void listsTheInstalledAppsWithUsageAndTheServersDataAndFollowsTheDevice() throws Exception {
		// Word Garden in front for 1.2 s, then Torch for 0.4 s
		long t0 = System.currentTimeMillis();
		UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usage).addEvent("com.example.wordgarden", t0, UsageEvents.Event.MOVE_TO_FOREGROUND);
		shadowOf(usage).addEvent("com.example.wordgarden", t0 + 1200, UsageEvents.Event.MOVE_TO_BACKGROUND);
		shadowOf(usage).addEvent("com.example.torch", t0 + 1300, UsageEvents.Event.MOVE_TO_FOREGROUND);
		shadowOf(usage).addEvent("com.example.torch", t0 + 1700, UsageEvents.Event.MOVE_TO_BACKGROUND);
		logInAndSync(3);
		// The scan must run only after the last event lies in the past, so the test waits until
		// 1800 ms after t0.
		CloudHost.waitFor(() -> System.currentTimeMillis() > t0 + 1800, 5000);
		deliver(new Intent(PeltenorServiceDaemon.ACTION_SCAN_APPLICATIONS));

		ActivityController<MyAppsActivity> controller = open();
		final MyAppsActivity screen = controller.get();
		assertTrue(CloudHost.waitFor(() -> column(screen, R.id.textLikeCount).equals(Arrays.asList("1", "1", "0")), 30000));  // the server's votes
		// The first tab sorts rows by name.
		assertEquals(Arrays.asList("Block Drop", "Torch", "Word Garden"), column(screen, R.id.text1));
		assertEquals(Arrays.asList("Today", "Today", "Today"), column(screen, R.id.textInstallDate));
		assertEquals(Arrays.asList("0", "1", "1"), column(screen, R.id.textLaunchCount));
		assertEquals("0 min, 1sec", column(screen, R.id.textActiveTime).get(2));

		((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// The second tab orders Word Garden (1.2 s), then Torch (0.4 s), then Block Drop (never in
		// front).
		assertTrue(CloudHost.waitFor(() -> column(screen, R.id.text1).equals(Arrays.asList("Word Garden", "Torch", "Block Drop")), 30000));

		// a tap opens the app's details
		ListView list = list(screen);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, details.getAction());
		// Row 0 of the second tab is Word Garden, so the extra carries its server id.
		assertEquals("2", details.getStringExtra("com.peltenor.appcurl.AppListActivity.APP_ID"));

		// "Shout out" on Block Drop offers the app actions; liking it counts on the server
		list.getChildAt(2).findViewById(R.id.btnShout).performClick();
		assertTrue(CloudHost.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("DIALOG_APP_ACTION") != null, 5000));
		MenuDialogFragment menu = (MenuDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DIALOG_APP_ACTION");
		((AlertDialog) menu.getDialog()).getListView().performItemClick(null, 0, 0);  // Like it
		// Block Drop's like count goes from 1 to 2, and the heart shown on the row marks the
		// user's own like.
		assertTrue(CloudHost.waitFor(() -> "2".equals(column(screen, R.id.textLikeCount).get(2)), 30000));
		assertEquals(View.VISIBLE, list(screen).getChildAt(2).findViewById(R.id.imageMyLike).getVisibility());

		// Block Drop made private (as the details screen sends it) stays so when the list is opened again
		screen.sendRequestToServer(new UpdateAppPravicyParcel(screen.getPeltenorApplicationName(),
				DeviceInfo.getDeviceId(screen), null, new JSONArray().put("1")), null);
		// The condition never holds, so this simply lets one second pass for the privacy request
		// to reach the server before the screen is destroyed.
		CloudHost.waitFor(() -> false, 1000);
		controller.pause().stop().destroy();
		final MyAppsActivity reopened = open().get();
		// The reopened screen is on its first tab, where Block Drop comes first and so appears as
		// "Private".
		assertTrue(CloudHost.waitFor(() -> column(reopened, R.id.textPrivateOrPublic).equals(Arrays.asList("Private", "Public", "Public")), 30000));

		// Chatter installed and Torch removed: the list follows once the registry has synced
		install("com.example.chatter", "Chatter");
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chatter")));
		shadowOf(context.getPackageManager()).removePackage("com.example.torch");
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.torch")));
		// The registry counts 3 again: Block Drop, Word Garden and the new Chatter, with Torch now
		// marked uninstalled.
		assertTrue(CloudHost.waitFor(() -> synced() == 3, 30000));
		((TabHost) reopened.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		((TabHost) reopened.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		// Switching to the second tab and back makes the first tab reload its rows from the
		// registry.
		assertTrue(CloudHost.waitFor(() -> column(reopened, R.id.text1).equals(Arrays.asList("Block Drop", "Chatter", "Word Garden")), 30000));
		assertEquals(Arrays.asList("Private", "Public", "Public"), column(reopened, R.id.textPrivateOrPublic));  // Chatter is app 11
	}

	@Test
	public void usageTimeCountsWholeDaysAndYears() {
		// Only the two largest units are shown; for example 125 minutes gives "2 hrs, 5 min".
		assertEquals("1 days, 1 hrs", DateFormatter.formatDuration(25 * 3600 * 1000L));
		assertEquals("1 years, 34 days", DateFormatter.formatDuration(400 * 24 * 3600 * 1000L));
		assertEquals("2 hrs, 5 min", DateFormatter.formatDuration((2 * 60 + 5) * 60 * 1000L));
	}

	// ---- helpers

	private void install(String name, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = "1.0";
		// The install time is now, which is why every row's install date reads "Today".
		info.firstInstallTime = System.currentTimeMillis();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		// This label is the text the list shows in its name column.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** Logs in; the daemon then sends the device's packages, and the server answers their app ids. */
	private void logInAndSync(int known) {
		host.daemon.loginToCloud("test", null, "anna", 0, null, "anna-pass", true);
		// Waits until exactly `known` registry rows have server ids, which means the daemon's
		// package upload got its answer.
		assertTrue(CloudHost.waitFor(() -> synced() == known, 30000));
	}

	/** Installed apps the registry knows the server's id of. */
	private int synced() {
		Cursor cursor = context.getContentResolver().query(PeltenorProviderContract.CONTENT_URI, null,
				"app_id is not null and uninstall_date is null", null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** What the system hands the daemon: the scan alarm, or a package broadcast its registry forwards. */
	private void deliver(Intent intent) {
		// Only package broadcasts carry a data URI, while the scan alarm intent goes straight to
		// the daemon.
		if (intent.getData() != null) {
			// Clearing first makes getNextStartedService return the service intent that this
			// broadcast's receiver started, not an older one.
			shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
			context.sendBroadcast(intent);
			// A zero-time wait lets the main looper run the broadcast receiver before the started
			// service is read.
			CloudHost.waitFor(() -> true, 0);
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		host.daemon.onStartCommand(intent, 0, 1);
	}

	/** Opens My apps and waits for its rows. */
	private static ActivityController<MyAppsActivity> open() {
		// setup() runs create, start and resume; the wait then covers the rows loading
		// asynchronously.
		final ActivityController<MyAppsActivity> controller = Robolectric.buildActivity(MyAppsActivity.class).setup();
		assertTrue(CloudHost.waitFor(() -> list(controller.get()) != null && list(controller.get()).getChildCount() > 0, 30000));
		return controller;
	}

	private static ListView list(MyAppsActivity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	private static List<String> column(MyAppsActivity screen, int id) {
		List<String> texts = new ArrayList<String>();
		ListView list = list(screen);
		// Only rows that the ListView has laid out are read, so the tall screen set on the class
		// keeps every row laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i).findViewById(id)));
		}
		return texts;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
