/*
 * Runs the tile boards of AppSearchActivity and SocialActivity with the CloudHost rule in place,
 * and waits on asynchronous results with CloudHost.waitFor, whose result each assertion requires
 * to be true within the timeout. The tests drive sorting through the options menu and the Boards
 * helpers, and paging by scrolling or by calling loadMore on the TileFragment found under its tag.
 * Filtering goes through the sliding drawer, and tile titles are read back through Boards. One
 * test recreates the activity while the sort menu is open and checks that a sort picked afterwards
 * still applies.
 */
package com.peltenor.appcurl.sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.peltenor.appcurl.AppSearchActivity;
import com.peltenor.appcurl.Boards;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.SocialActivity;
import com.peltenor.appcurl.view.profile.AppTile1x2;
import com.peltenor.appcurl.view.profile.BaseTile;
import com.peltenor.appcurl.view.profile.CategoryTile;
import com.peltenor.start.CloudHost;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TileFragmentTest {

	@Rule
	public final CloudHost host = new CloudHost();

	/**
	 * Both board screens here, the social one included, hold their TileFragment under
	 * AppSearchActivity.TILE_VIEW_FRAG.
	 */
	private static TileFragment board(android.support.v4.app.FragmentActivity activity) {
		return (TileFragment) activity.getSupportFragmentManager().findFragmentByTag(AppSearchActivity.TILE_VIEW_FRAG);
	}

	@Test
	public void exploreBoardResortsFiltersAndLoadsTheNextPageAtTheEnd() {
		AppSearchActivity first = Boards.open(AppSearchActivity.class, false);  // fetches the categories
		// Waits until the first board's data provider reports an update before opening the explore
		// board the test works on.
		assertTrue(CloudHost.waitFor(() -> first.getDataProvider().getOldestUpdate(null) != null, 30000));
		final AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);
		Boards.waitForTiles(explore);

		shadowOf(explore).clickMenuItem(R.id.menu_sort);
		Boards.pickSort(explore, 2);  // Newest
		// the first row holds the three newest apps
		assertTrue(CloudHost.waitFor(() -> titles(explore).size() >= 3 && titles(explore).subList(0, 3).containsAll(Arrays.asList("Word Garden", "Block Drop", "Day Planner")), 30000));
		assertEquals("Apps sorted by: Newest", ((TextView) explore.findViewById(R.id.params1)).getText().toString());

		final TileFragment board = board(explore);
		// Scrolling the main scroller far past its end brings in the next page, which shows up as
		// page becoming 2.
		explore.findViewById(R.id.scrollerMain).scrollTo(0, 10000);
		assertTrue(CloudHost.waitFor(() -> board.page == 2, 30000));

		SlidingDrawer drawer = (SlidingDrawer) explore.findViewById(R.id.slidingDrawerFilter);
		drawer.open();
		// Clearing every category first means the click on position 0 leaves that one category as
		// the only one picked.
		explore.findViewById(R.id.btnSelectNone).performClick();
		ListView categories = (ListView) explore.findViewById(R.id.categoryList);
		categories.performItemClick(null, 0, 0);  // Games
		drawer.close();
		// Compared as sets, so only which tiles remain counts, not their order.
		assertTrue(CloudHost.waitFor(() -> new HashSet<String>(titles(explore))
				.equals(new HashSet<String>(Arrays.asList("Word Garden", "Block Drop", "Rocket Run", "Solitaire Plus"))), 30000));
		drawer.open();
		explore.findViewById(R.id.btnCostFree).performClick();  // paid apps only
		assertTrue(CloudHost.waitFor(() -> Arrays.asList("Word Garden").equals(titles(explore)), 30000));
	}

	private static List<String> titles(AppSearchActivity explore) {
		// Titles are read from the text1 view of each tile under layoutMain, in board order.
		return Boards.titles(Boards.tiles(explore.findViewById(R.id.layoutMain)), R.id.text1);
	}

	@Test
	public void friendsBoardShowsTheUsersSortedAsPicked() {
		// Started through a controller, unlike the other boards, so that the same activity can be
		// recreated below.
		ActivityController<SocialActivity> controller = Boards.start(SocialActivity.class, false);
		final SocialActivity friends = controller.get();
		List<BaseTile> tiles = Boards.waitForTiles(friends);
		// Before any pick, the friends board shows six people under its default sort.
		assertEquals(6, tiles.size());
		assertEquals("People sorted by: Popular", ((TextView) friends.findViewById(R.id.params1)).getText().toString());

		shadowOf(friends).clickMenuItem(R.id.menu_sort);
		// the device is turned while the sort menu is open
		final SocialActivity turned = controller.recreate().get();
		// The sort is picked on the recreated activity, and index 2 names a different sort here
		// than on the explore board.
		Boards.pickSort(turned, 2);  // Alphabetical
		assertEquals("People sorted by: Alphabetical", ((TextView) turned.findViewById(R.id.params1)).getText().toString());
		// People tiles are read by their full-name view, and the order must match exactly.
		assertTrue(CloudHost.waitFor(() -> Boards.titles(Boards.tiles(turned.findViewById(R.id.layoutMain)), R.id.textFullname)
				.equals(Arrays.asList("Anna Kowalska", "Ben Carter", "Chloe Martin", "Dmitri Volkov", "Emma Lindqvist", "farid")), 30000));
		for (BaseTile tile : Boards.tiles(turned.findViewById(R.id.layoutMain))) {
			assertEquals(View.VISIBLE, tile.findViewById(R.id.textAge).getVisibility());  // an age, or n/a for farid
		}

		AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);  // keeps its own sort
		Boards.waitForTiles(explore);
		// The explore board still shows its own default after the friends board was sorted, so the
		// pick is held separately for each board.
		assertEquals("Apps sorted by: Recent activity", ((TextView) explore.findViewById(R.id.params1)).getText().toString());
	}

	@Test
	public void tilesBoundWithoutAHostStayAsTheyAre() {
		AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);
		// Passes if binding with a null first argument throws nothing; one tile is bound with
		// empty JSON and the other with null data.
		new AppTile1x2(explore).bind(null, "1", new JSONObject());
		new CategoryTile(explore).bind(null, "1", null);
	}

	@Test
	public void friendsBoardAsksForTheNextPageEachTime() {
		SocialActivity friends = Boards.open(SocialActivity.class, false);
		Boards.waitForTiles(friends);
		final TileFragment board = board(friends);

		// Each loadMore call advances the page by one, and the test waits for that before making
		// the next call.
		board.loadMore();
		assertTrue(CloudHost.waitFor(() -> board.page == 2, 30000));
		board.loadMore();
		assertTrue(CloudHost.waitFor(() -> board.page == 3, 30000));
	}
}
