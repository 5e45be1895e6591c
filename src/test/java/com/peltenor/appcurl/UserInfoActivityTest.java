/*
 * Checks the user profile screen against the CloudHost rule's server after a login in setUp. Tests
 * reach the screen from the side menu, from a row of another profile, or with a user id extra.
 * They wait with waitForTabs until the header and four tab lists have loaded, then compare view
 * texts collected by texts(). Rows are rendered straight from each tab's adapter through rows(),
 * so the result does not depend on what is scrolled into view. Profile editing runs through
 * MyProfileActivity, and its result is handed back in device lifecycle order.
 */
package com.peltenor.appcurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peltenor.appcurl.menu.SideMenuItem;
import com.peltenor.service.MyProfileActivity;
import com.peltenor.service.ViewIds;
import com.peltenor.start.CloudHost;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Native graphics mode decodes bitmaps with real pixels, which the avatar pixel comparison needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest {

	@Rule
	public final CloudHost host = new CloudHost();

	@Before
	public void setUp() throws Exception {
		host.daemon.loginToCloud("test", null, "anna", 0, null, "anna-pass", true);
		// Every test needs the session before any screen asks the server for profile data.
		assertTrue(CloudHost.waitFor(() -> host.daemon.isLoggedIn(), 30000));
	}

	@Test
	public void myProfileFromTheSideMenuShowsHeaderAndTabsAndTheSavedValuesAfterEditing() throws Exception {
		AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);
		ListView menu = (ListView) explore.findViewById(android.R.id.list);
		// Menu rows are SideMenuItem objects, and the profile row is found by its title resource
		// rather than by a fixed position.
		for (int i = 0; i < menu.getCount(); i++) {
			if (((SideMenuItem) menu.getItemAtPosition(i)).titleResId == R.string.menu_my_profile) {
				menu.performItemClick(null, i, i);
			}
		}
		// The profile screen is built from the intent the menu click started.
		ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class,
				shadowOf(explore).getNextStartedActivity()).setup();
		final UserInfoActivity me = screen.get();
		waitForTabs(me);

		assertEquals("[Anna Kowalska, Regular, Warsaw, Poland, Less apps, better apps, Edit profile]", header(me).toString());
		assertTrue(texts(me.findViewById(R.id.layoutDevices)).contains("samsung GT-I9300"));
		Bitmap shown = ((BitmapDrawable) ((ImageView) me.findViewById(R.id.image1)).getDrawable()).getBitmap();
		Bitmap served = BitmapFactory.decodeStream(getClass().getResourceAsStream("/stubserver/avatar-navy.png"));
		// Only the center pixel is compared, so scaling of the shown image does not matter.
		assertEquals(served.getPixel(served.getWidth() / 2, served.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		assertEquals("[Feed, Apps, Following, Followers]", texts(me.findViewById(R.id.swipey_tabs)).toString());
		assertTrue(rows(me, 0).toString().contains("reviewed, Block Drop, Great on the bus"));
		assertEquals(7, rows(me, 1).size());  // her hidden app too, as she is logged in
		assertTrue(rows(me, 1).get(0).startsWith("[Block Drop, Puzzle"));
		ListFragment apps = (ListFragment) pages(me).getItem(1);
		final boolean[] redrawn = { false };
		apps.getListAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redrawn[0] = true;
			}
		});
		// Any successful result on the apps tab must redraw the list, which the observer records
		// through a data set change.
		apps.onActivityResult(456, Activity.RESULT_OK, null);  // back from uninstalling an app
		assertTrue(redrawn[0]);
		assertEquals("[Ben Carter, Chloe Martin, Emma Lindqvist]", names(rows(me, 2)));
		assertEquals("[Ben Carter, Chloe Martin, Emma Lindqvist]", names(rows(me, 3)));

		me.findViewById(R.id.btnAction).performClick();
		IntentForResult edit = shadowOf(me).peekNextStartedActivityForResult();
		assertEquals(MyProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The profile screen is paused and stopped while the edit screen is in front, as on a
		// device.
		screen.pause().stop();
		final MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, edit.intent).setup().get();
		assertTrue(CloudHost.waitFor(() -> profile.findViewById(ViewIds.layoutMain).isShown(), 30000));
		((TextView) profile.findViewById(ViewIds.editTextSlogan)).setText("Fewer apps, better apps");
		profile.findViewById(ViewIds.btnSave).performClick();
		assertTrue(CloudHost.waitFor(() -> profile.isFinishing(), 30000));
		// The result is delivered after onStart and before resume, as on a device.
		screen.restart().start();  // the result comes after onStart, as on a device
		shadowOf(me).receiveResult(edit.intent, shadowOf(profile).getResultCode(), null);
		screen.resume();
		assertTrue(CloudHost.waitFor(() -> texts(me.findViewById(R.id.layout_main)).contains("Fewer apps, better apps"), 30000));
		// The header returns on a delayed task, so the looper is advanced one second before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // the header shows again a second later
		assertEquals("[Anna Kowalska, Regular, Warsaw, Poland, Fewer apps, better apps, Edit profile]", header(me).toString());
	}

	@Test
	public void followingRowOpensThatProfileWhoseButtonUnfollowsAndFollowsOnTheServer() throws Exception {
		// Without a user id extra, the screen shows the logged-in user's own profile.
		UserInfoActivity me = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		waitForTabs(me);
		ListView following = ((ListFragment) pages(me).getItem(2)).getListView();
		following.performItemClick(null, 0, 0);  // Ben Carter
		Intent intent = shadowOf(me).getNextStartedActivity();
		final UserInfoActivity ben = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		waitForTabs(ben);
		// The action reads "Unfollow" because the logged-in user already follows this profile.
		assertEquals("[Ben Carter, Regular, London, United Kingdom, Always on the move, Unfollow]", header(ben).toString());
		assertEquals("[Anna Kowalska, Chloe Martin]", names(rows(ben, 3)));

		ben.findViewById(R.id.btnAction).performClick();
		// List.contains matches whole texts, so "Unfollow" does not satisfy "Follow"; the follower
		// rows must also drop the logged-in user.
		assertTrue(CloudHost.waitFor(() -> header(ben).contains("Follow") && names(rows(ben, 3)).equals("[Chloe Martin]"), 30000));
		// User 1's following list on the server loses the id, and following again appends it at
		// the end.
		assertEquals("[3,5]", onServer("users/1/following").getJSONArray("result").toString());

		ben.findViewById(R.id.btnAction).performClick();
		assertTrue(CloudHost.waitFor(() -> header(ben).contains("Unfollow") && names(rows(ben, 3)).equals("[Anna Kowalska, Chloe Martin]"), 30000));
		assertEquals("[3,5,2]", onServer("users/1/following").getJSONArray("result").toString());
	}

	@Test
	public void aUserWithoutAppsOrFollowsGetsEmptyTabsInsteadOfLoading() throws Exception {
		Intent farid = new Intent().putExtra(UserInfoActivity.USER_ID, "6");
		UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class, farid).setup().get();
		waitForTabs(screen);
		// The looper is advanced two seconds so that empty results have time to replace any
		// loading row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("[[No apps found]]", rows(screen, 1).toString());
		assertEquals("[[Nothing found]]", rows(screen, 2).toString());
		assertEquals("[[Nothing found]]", rows(screen, 3).toString());
	}

	private static UserInfoPagerAdapter pages(UserInfoActivity screen) {
		return (UserInfoPagerAdapter) ((android.support.v4.view.ViewPager) screen.findViewById(R.id.pager)).getAdapter();
	}

	/** Waits until the header and the four tabs are in, each tab's list done loading. */
	private static void waitForTabs(final UserInfoActivity screen) {
		// The follow tabs must also contain no "Show ..." row, which shows that the followed
		// profiles have loaded rather than only their count.
		assertTrue(CloudHost.waitFor(() -> screen.findViewById(R.id.layout_main).isShown() && pages(screen).getCount() == 4
				&& !rows(screen, 0).toString().contains("Loading") && !rows(screen, 1).toString().contains("Loading")
				&& !rows(screen, 2).isEmpty() && !rows(screen, 3).isEmpty()
				&& !(rows(screen, 2).toString() + rows(screen, 3)).contains("[Show "), 30000));  // the follows' profiles in
	}

	private static List<String> header(UserInfoActivity screen) {
		List<String> texts = texts(screen.findViewById(R.id.layoutMain));
		// removeAll drops every occurrence of a device text, so the header keeps only the profile
		// texts and the action button.
		texts.removeAll(texts(screen.findViewById(R.id.layoutDevices)));
		return texts;
	}

	/** The texts of each row the tab's list gives, as the list would draw them. */
	private static List<String> rows(UserInfoActivity screen, int tab) {
		List<String> rows = new ArrayList<String>();
		ListFragment page = (ListFragment) pages(screen).getItem(tab);
		// A tab whose fragment or view does not exist yet gives an empty list rather than failing.
		ListAdapter adapter = page == null || page.getView() == null ? null : page.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView renders each row fresh, including rows that would be off screen.
			rows.add(texts(adapter.getView(i, null, page.getListView())).toString());
		}
		return rows;
	}

	private static String names(List<String> rows) {
		List<String> names = new ArrayList<String>();
		for (String row : rows) {
			// The first text of each row ends at the first comma or bracket, so a name containing
			// a comma would be cut short.
			names.add(row.replaceAll("^\\[([^,\\]]*).*", "$1"));  // the row's first text
		}
		return names.toString();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Hidden or gone views are skipped along with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Buttons are TextViews, so their captions, such as "Edit profile", are collected too, in
		// depth-first order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private JSONObject onServer(String path) throws Exception {
		// The server's base URL takes "0/" before the API path, and the whole body is parsed as
		// one JSON object.
		try (InputStream in = new URL(host.server.getBaseUrl() + "0/" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
