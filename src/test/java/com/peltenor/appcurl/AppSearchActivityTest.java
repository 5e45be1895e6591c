/*
 * Drives the explore board (AppSearchActivity) under Robolectric against the server that the
 * CloudHost rule runs, covering the first-run splash, category refresh by age, the side menu and
 * taps on tiles. Each test opens a screen through Boards.open, which waits for the service binding
 * and, unless a first run is asked for, sets the lastBuildID preference beforehand.
 * Boards.waitForTiles then polls until the board is shown with tiles and no image still loading.
 * Category age is set up by writing into the CategoryDao database before the screen opens, so the
 * screen finds a row whose [updated] stamp is a chosen number of days old.
 */
package com.peltenor.appcurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.peltenor.appcurl.database.CategoryDao;
import com.peltenor.appcurl.view.profile.AppTile;
import com.peltenor.appcurl.view.profile.BaseTile;
import com.peltenor.appcurl.view.profile.CategoryTile;
import com.peltenor.start.CloudHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics mode gives decoded bitmaps real pixels, which the icon check in the first test
 * compares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSearchActivityTest {

	@Rule
	public final CloudHost host = new CloudHost();

	@Test
	public void firstStartShowsTheSplashThenTheBoardWithTheServersIconsAndStoresTheCategories() throws Exception {
		// true leaves the first-run preference unset, so the Go button is shown before the board.
		final AppSearchActivity explore = Boards.open(AppSearchActivity.class, true);
		assertTrue(explore.findViewById(R.id.btnGo).isShown());

		explore.findViewById(R.id.btnGo).performClick();
		// waitForTiles returns only once no ImageView has a pending load, so the icon read below
		// is already set.
		List<BaseTile> tiles = Boards.waitForTiles(explore);

		List<String> titles = Boards.titles(tiles, R.id.text1);
		assertEquals(13, titles.size());  // the Android apps of Google Play
		// The icon is found by its title rather than by position, so tile order does not affect
		// the check.
		ImageView icon = (ImageView) tiles.get(titles.indexOf("Word Garden")).findViewById(R.id.image1);
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		Bitmap served = BitmapFactory.decodeStream(getClass().getResourceAsStream("/stubserver/icon-green.png"));
		// Comparing only the centre pixel of each bitmap still works when the shown bitmap and the
		// decoded resource differ in size.
		assertEquals(served.getPixel(served.getWidth() / 2, served.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		assertTrue(explore.findViewById(R.id.helpSlidingMenu).isShown());
		// Waiting until getOldestUpdate gives a value lets the categories be stored before the
		// children of id 0 are counted.
		assertTrue(CloudHost.waitFor(() -> explore.getDataProvider().getOldestUpdate(null) != null, 30000));
		assertEquals(5, explore.getDataProvider().queryChildren(null, 0).getCount());
	}

	@Test
	public void categoriesAreFetchedOnlyWhenOlderThanThirtyDays() throws Exception {
		// 31 days is past the limit, so the served name replaces "Old name"; 29 days is within it,
		// so the stored name stays.
		assertEquals("Games", openWithCategoryStoredDaysAgo(31));
		assertEquals("Old name", openWithCategoryStoredDaysAgo(29));
	}

	/** Opens the board with category 6 (Games) stored under an old name the given days ago; gives its name once the board is in. */
	private String openWithCategoryStoredDaysAgo(int days) throws Exception {
		// The row is saved first and then its [updated] column is overwritten, so its stamp is
		// exactly the given number of days before now.
		CategoryDao dao = new CategoryDao(RuntimeEnvironment.getApplication());
		ContentValues values = new ContentValues();
		values.put("[name]", "Old name");
		dao.saveCategory(dao.getWritableDatabase(), 6, 0, values);
		// The L makes the product a long: 31 * 86400000 is 2678400000 ms, which is past the int
		// range.
		values.put("[updated]", dao.getDateFormat().format(new Date(System.currentTimeMillis() - days * 86400000L)));
		dao.getWritableDatabase().update("categories", values, "[_id]=?", new String[] { "6" });
		dao.close();

		AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);
		Boards.waitForTiles(explore);
		CloudHost.waitFor(() -> false, 1000);  // lets a category reply come in
		// The cursor is moved to its first row before column 2 is read as the category's name.
		Cursor category = explore.getDataProvider().queryById(null, 6);
		category.moveToFirst();
		return category.getString(2);
	}

	@Test
	public void sideMenuOpensFromHomeAndEachItemOpensItsScreenOrClosesTheApp() throws Exception {
		AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);
		assertTrue(explore.findViewById(R.id.helpSlidingMenu).isShown());

		// Clicking the home item opens the sliding menu; idling the main looper for a second runs
		// the work posted after it.
		shadowOf(explore).clickMenuItem(android.R.id.home);
		assertTrue(explore.getSlidingMenu().isMenuShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(explore.findViewById(R.id.helpSlidingMenu).isShown());  // opening the menu ends the hint

		ListView menu = (ListView) explore.findViewById(android.R.id.list);
		List<String> items = new ArrayList<String>();
		List<String> opened = new ArrayList<String>();
		ShadowActivity shadow = shadowOf(explore);
		// Row 0 is this screen, so it neither finishes nor starts anything; every other row
		// finishes the activity, which the XOR checks.
		for (int i = 0; i < menu.getCount(); i++) {
			items.add(RuntimeEnvironment.getApplication().getString(((com.peltenor.appcurl.menu.SideMenuItem) menu.getItemAtPosition(i)).titleResId));
			menu.performItemClick(null, i, i);
			assertTrue(i == 0 ^ explore.isFinishing());  // Explore is this screen
			Intent next = shadow.getNextStartedActivity();
			// getNextStartedActivity takes one queued intent and gives null when none was started,
			// as for this screen and for Exit.
			opened.add(next == null ? null : next.getComponent().getShortClassName());
		}
		assertEquals("[Explore, Categories, My apps, Friends, My profile, Exit]", items.toString());
		assertEquals("[null, .CategoriesActivity, .MyAppsActivity, .SocialActivity, .UserInfoActivity, null]", opened.toString());
	}

	@Test
	public void tappingTilesOpensTheAppsDetailsTheUsersProfileAndTheCategorysAppList() throws Exception {
		AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);
		List<BaseTile> tiles = Boards.waitForTiles(explore);

		AppTile app = (AppTile) tiles.get(0);
		app.performClick();
		Intent details = shadowOf(explore).getNextStartedActivity();
		assertEquals("com.peltenor.appcurl.AppDetailsActivity", details.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, details.getAction());
		// The app id travels under an extra key named after AppListActivity, not
		// AppDetailsActivity.
		assertEquals(app.getDataId(), details.getStringExtra("com.peltenor.appcurl.AppListActivity.APP_ID"));

		// A category tile is bound by hand with id "11" and empty JSON; its click must put that id
		// under "categories" in the FILTER bundle.
		CategoryTile category = new CategoryTile(explore);
		category.bind((com.peltenor.appcurl.fragment2.LoadingFragment) explore.getSupportFragmentManager()
				.findFragmentByTag(AppSearchActivity.TILE_VIEW_FRAG), "11", new JSONObject());
		category.performClick();
		Intent list = shadowOf(explore).getNextStartedActivity();
		assertEquals("com.peltenor.appcurl.AppListActivity", list.getComponent().getClassName());
		assertEquals("11", list.getBundleExtra("com.peltenor.appcurl.AppListActivity.FILTER").getString("categories"));
		// Each click started exactly one activity, so nothing is left in the queue.
		assertNull(shadowOf(explore).getNextStartedActivity());

		// User tiles are checked on SocialActivity's board; a tap opens UserInfoActivity with the
		// tile's id.
		SocialActivity friends = Boards.open(SocialActivity.class, false);
		BaseTile user = Boards.waitForTiles(friends).get(0);
		user.performClick();
		Intent profile = shadowOf(friends).getNextStartedActivity();
		assertEquals("com.peltenor.appcurl.UserInfoActivity", profile.getComponent().getClassName());
		assertEquals(user.getDataId(), profile.getStringExtra("com.peltenor.appcurl.UserInfoActivity.USER_ID"));
	}
}
