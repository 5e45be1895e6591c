/*
 * Exercises the category list, a category's detail with its tag and popular-app grids, search and
 * filtered app lists, and search suggestions under Robolectric, all against the server the
 * CloudHost rule runs. Tests shape the server's data by reaching through its private api, state
 * and apps fields with reflection and cloning its app 1 under new ids. They shape local data by
 * writing into CategoryDao's database before a screen opens. Screens open through Boards.open or
 * the local open helper, both of which wait for the service binding. Results are then polled with
 * CloudHost.waitFor and read through rows, which builds each adapter row and joins the texts of
 * its visible views.
 */
package com.peltenor.appcurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import com.peltenor.appcurl.database.CategoryDao;
import com.peltenor.appcurl.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.service.PeltenorBaseActivity;
import com.peltenor.start.CloudHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // windows are shown, so the search box asks for suggestions
@Config(shadows = { SearchBox.class, SearchBox.FilterThread.class })
public class CatalogueTest {

	@Rule
	public final CloudHost host = new CloudHost();

	@Test
	public void categoriesShowTheServersAppCountsWhichFollowTheFilterDrawer() throws Exception {
		// Games (id 6) is stored 31 days ago under an old name, so the list must fetch it again
		// and show the served name.
		CategoryDao dao = new CategoryDao(RuntimeEnvironment.getApplication());
		ContentValues values = new ContentValues();
		values.put("[name]", "Old name");
		dao.saveCategory(dao.getWritableDatabase(), 6, 0, values);
		values.put("[updated]", dao.getDateFormat().format(new Date(System.currentTimeMillis() - 31 * 86400000L)));
		dao.getWritableDatabase().update("categories", values, "[_id]=?", new String[] { "6" });
		dao.close();

		CategoriesActivity categories = Boards.open(CategoriesActivity.class, false);
		ListView list = (ListView) categories.findViewById(android.R.id.list);
		// Games stored 31 days ago is fetched again with the others; counts of the Android apps of Google Play
		waitForRows("[Games 4, Productivity 2, Social 2, Tools 3, Travel 2]", list, R.id.text1, R.id.textAppCount);

		// The iOS button changes the filter, so the counts change: Games goes from 4 to 5,
		// Productivity and Social from 2 to 3, while Tools and Travel stay.
		categories.findViewById(R.id.btnPlatformIOS).performClick();
		waitForRows("[Games 5, Productivity 3, Social 3, Tools 3, Travel 2]", list, R.id.text1, R.id.textAppCount);
	}

	@Test
	public void aCategoryDatabaseOfVersionThreeIsUpgradedAndACategorySavedWithoutAHandleIsStored() {
		// A version 3 database holding only a categories table, with no tags table, is made as
		// ac.db, so opening CategoryDao runs its upgrade.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("ac.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE [categories] ([_id] INT NOT NULL, [updated] TIMESTAMP NOT NULL, [name] TEXT NOT NULL, "
				+ "[count] INT NOT NULL DEFAULT 0, [filter_count] INT NOT NULL DEFAULT 0, CONSTRAINT [categories_1] PRIMARY KEY ([_id]));");
		old.setVersion(3);
		old.close();

		CategoryDao dao = new CategoryDao(RuntimeEnvironment.getApplication());
		ContentValues values = new ContentValues();
		values.put("[name]", "Games");
		// A null database handle is passed; the checks below need the row to be stored anyway and
		// need the upgrade to have created the tags table.
		dao.saveCategory(null, 6, 0, values);
		// Try-with-resources closes both cursors before the DAO is closed.
		try (Cursor children = dao.queryChildren(null, 0); Cursor tags = dao.getDatabase().query("tags", null, null, null, null, null, null)) {
			assertEquals(1, children.getCount());
			assertEquals(0, tags.getCount());
		}
		dao.close();
	}

	@Test
	public void aTappedCategoryShowsItsTopAppsAndTagsWhoseChoiceOpensItsAppListAndBackReturns() throws Exception {
		// Four copies of app 1, a Games app, raise Games' count from 4 to 8.
		addApps("Block Drop", 4);  // Games has 8 top apps then
		CategoriesActivity categories = Boards.open(CategoriesActivity.class, false);
		ListView list = (ListView) categories.findViewById(android.R.id.list);
		waitForRows("[Games 8, Productivity 2, Social 2, Tools 3, Travel 2]", list, R.id.text1, R.id.textAppCount);

		// Row 0 is Games in the sorted rows above; its detail is ready only when both grids have
		// adapters.
		list.performItemClick(null, 0, 0);
		assertTrue(CloudHost.waitFor(() -> categories.findViewById(R.id.gridTags) != null
				&& ((GridView) categories.findViewById(R.id.gridTags)).getAdapter() != null
				&& ((GridView) categories.findViewById(R.id.gridPopularApps)).getAdapter() != null, 10000));  // two answers
		GridView apps = (GridView) categories.findViewById(R.id.gridPopularApps);
		GridView tags = (GridView) categories.findViewById(R.id.gridTags);
		assertEquals("Games", ((TextView) categories.findViewById(R.id.text1)).getText().toString());
		assertEquals(8, apps.getAdapter().getCount());  // the apps, and no cell after them
		List<String> tagList = items(tags);
		// Clicking "puzzle" selects it, and the refreshed tag list is expected to start with it.
		tags.performItemClick(null, tagList.indexOf("puzzle"), 0);
		assertTrue(CloudHost.waitFor(() -> "[puzzle, casual, blocks, offline, words]".equals(items(tags).toString()), 10000));

		// Go carries the category id "6" and the chosen tag in the FILTER bundle.
		categories.findViewById(R.id.btnGo).performClick();
		Intent go = shadowOf(categories).getNextStartedActivity();
		assertEquals(AppListActivity.class.getName(), go.getComponent().getClassName());
		assertEquals("6", go.getBundleExtra(AppListActivity.FILTER).getString("categories"));
		assertEquals("puzzle", go.getBundleExtra(AppListActivity.FILTER).getString("tags"));

		CloudHost.waitFor(() -> apps.getChildCount() > 0, 5000);
		// The first popular app must open AppDetailsActivity with the id of that adapter item.
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		Intent app = shadowOf(categories).getNextStartedActivity();
		assertEquals(AppDetailsActivity.class.getName(), app.getComponent().getClassName());
		assertEquals(((JSONObject) apps.getAdapter().getItem(0)).getString("id"), app.getStringExtra(AppListActivity.APP_ID));

		// Back leaves the detail, so gridPopularApps disappears; a long press on row 1
		// (Productivity) then opens its app list for category "15".
		categories.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(CloudHost.waitFor(() -> categories.findViewById(R.id.gridPopularApps) == null, 5000));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		Intent productivity = shadowOf(categories).getNextStartedActivity();
		assertEquals(AppListActivity.class.getName(), productivity.getComponent().getClassName());
		assertEquals("15", productivity.getBundleExtra(AppListActivity.FILTER).getString("categories"));
	}

	@Test
	public void theCellAfterACategorysHundredTagsBringsItsFurtherTags() throws Exception {
		// App 101 is given 120 tags, more than the detail shows at once.
		JSONArray tags = new JSONArray();
		for (int i = 0; i < 120; i++) {
			tags.put("tag" + i);
		}
		addApps("Block Drop", 1);
		((JSONObject) ((Map<?, ?>) field(field(field(host.server, "api"), "state"), "apps")).get(101)).put("tags", tags);
		CategoriesActivity categories = Boards.open(CategoriesActivity.class, false);
		ListView list = (ListView) categories.findViewById(android.R.id.list);
		assertTrue(CloudHost.waitFor(() -> rows(list, R.id.text1).contains("Games"), 10000));
		list.performItemClick(null, 0, 0);  // Games
		assertTrue(CloudHost.waitFor(() -> categories.findViewById(R.id.gridTags) != null
				&& ((GridView) categories.findViewById(R.id.gridTags)).getAdapter() != null, 10000));
		GridView grid = (GridView) categories.findViewById(R.id.gridTags);
		// Tags 0 to 99 fill indices 0 to 99, and index 100 is the cell that asks for more, so
		// clicking it must raise the count past 101.
		assertEquals(101, grid.getAdapter().getCount());  // a hundred tags and the cell for more
		grid.performItemClick(null, 100, 100);
		assertTrue(CloudHost.waitFor(() -> grid.getAdapter().getCount() > 101, 10000));
	}

	@Test
	public void aQueryFromTheSearchBoxListsTheMatchingAppsPageByPageAndATapOpensOne() throws Exception {
		// App 1, titled "Block Drop", and 25 copies give 26 matches for "drop": a first page of 20
		// apps plus a 21st row "Show 6 more", then 26 rows once that row is clicked.
		addApps("Block Drop", 25);
		AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);
		// Submitting the query (true) starts an activity, whose intent is then built into an
		// AppListActivity.
		SearchBox.of(explore).setQuery("drop", true);
		AppListActivity results = open(shadowOf(explore).getNextStartedActivity());
		ListView list = (ListView) results.findViewById(android.R.id.list);
		List<String> rows = waitForRowCount(list, 21);
		assertEquals("Block Drop", rows.get(0));
		assertEquals("Show 6 more", rows.get(20));

		list.performItemClick(null, 20, 20);
		assertEquals(26, waitForRowCount(list, 26).size());
		// After loading, row 25 is the 26th and last app, and its id must reach the details
		// screen.
		list.performItemClick(null, 25, 25);
		Intent app = shadowOf(results).getNextStartedActivity();
		assertEquals(AppDetailsActivity.class.getName(), app.getComponent().getClassName());
		assertEquals(((JSONObject) list.getAdapter().getItem(25)).getString("id"), app.getStringExtra(AppListActivity.APP_ID));
	}

	@Test
	public void aFailedRequestOnTheAppListOpensNoEmptyDetails() {
		// A details request for an id the server lacks must end in the error dialog and start no
		// AppDetailsActivity.
		AppListActivity results = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "o"));
		results.sendRequestToServer(new GetAppFullDetailsParcel(results.getPeltenorApplicationName(), "999"), null);  // no such app
		assertTrue(CloudHost.waitFor(() -> results.getSupportFragmentManager().findFragmentByTag(PeltenorBaseActivity.DIALOG_ERROR) != null, 10000));
		assertNull(shadowOf(results).getNextStartedActivity());
	}

	@Test
	public void typingInTheSearchBoxSuggestsTheServersAppsAndAChosenOneOpensItsDetails() throws Exception {
		AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);
		final SearchView box = SearchBox.of(explore);
		// false types without submitting, so only suggestions are asked for; "wo" matches one
		// served app.
		box.setQuery("wo", false);
		assertTrue(CloudHost.waitFor(() -> box.getSuggestionsAdapter().getCount() > 0, 15000));
		Cursor suggestion = box.getSuggestionsAdapter().getCursor();
		suggestion.moveToFirst();
		assertEquals(1, suggestion.getCount());
		assertEquals("Word Garden", suggestion.getString(suggestion.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));

		// The text field is looked up by the platform's internal id search_src_text; clicking its
		// first suggestion starts ACTION_VIEW with the app id as data.
		AutoCompleteTextView text = (AutoCompleteTextView) box.findViewById(box.getContext().getResources().getIdentifier("search_src_text", "id", "android"));
		text.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Intent chosen = shadowOf(explore).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, chosen.getAction());
		assertEquals("2", chosen.getDataString());
		// Given that VIEW intent, AppListActivity must forward to AppDetailsActivity with id "2"
		// and finish itself.
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class, chosen).setup().get();
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2", details.getStringExtra(AppListActivity.APP_ID));
		assertTrue(list.isFinishing());
	}

	@Test
	public void sortTabsOrderACategorysAppsAndTagChipsNarrowThemKeepingTheDrawersRating() throws Exception {
		Bundle games = new Bundle();  // as a long press on Games gives it
		games.putString("platforms", "2");
		games.putString("stores", "2");
		games.putString("categories", "6");
		ActivityController<AppListActivity> screen = Robolectric.buildActivity(AppListActivity.class,
				new Intent().putExtra(AppListActivity.FILTER, games)).setup();
		AppListActivity category = screen.get();
		ListView list = (ListView) category.findViewById(android.R.id.list);
		// The default order lists Games' four apps by title; the rating tab must reorder them.
		assertEquals("[Block Drop, Rocket Run, Solitaire Plus, Word Garden]", waitForRowCount(list, 4).toString());
		((TabHost) category.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tabOrderRating");
		assertTrue(CloudHost.waitFor(() -> "[Word Garden, Solitaire Plus, Block Drop, Rocket Run]".equals(rows(list, R.id.text1).toString()), 10000));

		screen.pause().stop();  // as when the next list covers it
		// "o" matches 13 apps before any drawer filter.
		AppListActivity search = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "o"));
		ListView results = (ListView) search.findViewById(android.R.id.list);
		waitForRowCount(results, 13);
		((SlidingDrawer) search.findViewById(R.id.slidingDrawerFilter)).open();
		RatingBar rating = (RatingBar) search.findViewById(R.id.ratingBarRating);
		CloudHost.waitFor(() -> rating.isShown() && rating.getWidth() > 0, 5000);
		// x lies three quarters across the bar's content width: for a width of 200 with no padding
		// it is 150.
		float x = rating.getPaddingLeft() + 0.75f * (rating.getWidth() - rating.getPaddingLeft() - rating.getPaddingRight());
		rating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		rating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));  // a tap on the fourth star
		((SlidingDrawer) search.findViewById(R.id.slidingDrawerFilter)).close();
		waitForRowCount(results, 10);  // rated 4 or more
		// Chips are spread over two rows, and every chip reading "casual" is clicked.
		for (int row : new int[] { R.id.layoutTags1, R.id.layoutTags2 }) {
			ViewGroup chips = (ViewGroup) search.findViewById(row);
			for (int i = 0; i < chips.getChildCount(); i++) {
				if ("casual".equals(((TextView) chips.getChildAt(i)).getText().toString())) {
					chips.getChildAt(i).performClick();
				}
			}
		}
		assertTrue(CloudHost.waitFor(() -> rows(results, R.id.text1).size() == 2, 10000));
		assertEquals("[Block Drop, Word Garden]", rows(results, R.id.text1).toString());  // casual and rated 4 or more
		// The drawer's rating must stay at 4 after the tag filter is applied.
		assertEquals(4, rating.getRating(), 0);
	}

	/** Opens the app list for the intent, bound to the daemon. */
	private static AppListActivity open(Intent intent) {
		// The activity is created and set up with the given intent, then the helper waits up to 30
		// seconds for the service binding.
		final AppListActivity list = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
		assertTrue(CloudHost.waitFor(() -> list.isServiceBound(), 30000));
		return list;
	}

	/** Adds copies of the stand-in's app 1 (a Puzzle game for Android on Google Play), titled "<title> <n>". */
	@SuppressWarnings("unchecked")
	private void addApps(String title, int count) throws Exception {
		// The cast is unchecked, so a map of another type would fail only when one of its values
		// is used.
		Map<Integer, JSONObject> apps = (Map<Integer, JSONObject>) field(field(field(host.server, "api"), "state"), "apps");
		for (int i = 1; i <= count; i++) {
			// Each copy is parsed from app 1's JSON text, so changing one copy leaves app 1 and
			// the other copies unchanged; ids run from 101 to 100 plus count.
			apps.put(100 + i, new JSONObject(apps.get(1).toString()).put("id", 100 + i).put("title", title + " " + i));
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not on its
		// superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The texts each row shows in the given views, row by row. */
	private static List<String> rows(AdapterView<?> list, int... ids) {
		List<String> rows = new ArrayList<String>();
		// A null adapter gives an empty list rather than failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so the texts come from the
			// data rather than from what is on screen.
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder text = new StringBuilder();
			for (int id : ids) {
				View view = row.findViewById(id);
				boolean shown = view != null;
				// The view and each parent up to and including the row must be VISIBLE; a hidden
				// count view leaves "Games" where a shown one gives "Games 4".
				for (View v = view; shown && v != row.getParent(); v = (View) v.getParent()) {
					shown = v.getVisibility() == View.VISIBLE;
				}
				if (shown) {
					text.append(text.length() > 0 ? " " : "").append(((TextView) view).getText());
				}
			}
			rows.add(text.toString());
		}
		return rows;
	}

	private static void waitForRows(String expected, ListView list, int... ids) {
		// The failure message shows the rows as they were when the wait ended.
		boolean in = CloudHost.waitFor(() -> expected.equals(rows(list, ids).toString()), 10000);
		assertTrue(expected + " but " + rows(list, ids), in);
	}

	/** Waits for the app list's rows (titles, or the status row's text) to be in. */
	private static List<String> waitForRowCount(ListView list, int count) {
		// The count includes the status row, so 21 means 20 apps plus "Show 6 more".
		boolean in = CloudHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 10000);
		assertTrue(count + " rows but " + rows(list, R.id.text1, R.id.textMoreItems), in);
		return rows(list, R.id.text1, R.id.textMoreItems);
	}

	private static List<String> items(AdapterView<?> grid) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// String.valueOf turns each item into text, so tag items compare as plain strings.
			items.add(String.valueOf(grid.getAdapter().getItem(i)));
		}
		return items;
	}
}
