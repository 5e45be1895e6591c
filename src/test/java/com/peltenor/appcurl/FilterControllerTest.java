/*
 * Turns the filter drawer's buttons and rating bar into a search parameter Bundle and checks it
 * against fixed expectations. Each test builds a drawer through drawer() on an activity that setUp
 * has seeded with two categories. It changes the drawer only as a user would, through clicks and
 * key presses on views under its root, and then reads getFilters() or isDefault(). Comma lists are
 * compared as sets, so the order of the values does not matter.
 */
package com.peltenor.appcurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The filter drawer's rules: what its buttons turn into as search parameters, and what it keeps. */
@RunWith(RobolectricTestRunner.class)
public class FilterControllerTest {

	private AppSearchActivity host;

	@Before
	public void setUp() {
		// The activity is only created, not resumed, which is enough for its dataProvider to write
		// the two categories that the drawer later reads.
		host = Robolectric.buildActivity(AppSearchActivity.class).create().get();
		for (String name : new String[] { "Games", "Tools" }) {
			ContentValues values = new ContentValues();
			values.put("[name]", name);
			host.dataProvider.saveCategory(host.dataProvider.getWritableDatabase(), 0, 0, values);
		}
	}

	/** A drawer as the Explore board has it, with nothing chosen before. */
	private FilterController drawer() {
		// The Bundle is new and empty each time, so any choice a later drawer() still shows must
		// have been stored outside the controller instance.
		return new FilterController(host, host.getLayoutInflater().inflate(R.layout.tiles_fragment, null), new Bundle(), true);
	}

	/** Picks the minimum rating with the keys, as a person can. */
	private static void rate(FilterController filter, int stars) {
		RatingBar bar = (RatingBar) filter.root.findViewById(R.id.ratingBarRating);
		// Each right-arrow press raises the bar by one step, so three presses make a minimum of 3
		// stars.
		for (int i = 0; i < stars; i++) {
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
	}

	private static Set<String> split(String list) {
		// Compared as sets, "paid,free" and "free,paid" are equal.
		return new HashSet<String>(Arrays.asList(list.split(",")));
	}

	@Test
	public void choicesBecomeTheSearchParameters() {
		FilterController filter = drawer();
		Bundle params = filter.getFilters();
		assertEquals("2", params.getString("platforms"));  // Android
		assertEquals("2", params.getString("stores"));  // Google Play
		assertEquals(split("paid,free"), split(params.getString("price")));
		// With the bar untouched, no rating key is sent at all, rather than an empty list.
		assertFalse(params.containsKey("rating"));
		assertFalse(params.containsKey("categories"));  // all of them

		rate(filter, 3);
		filter.root.findViewById(R.id.btnPlatformIOS).performClick();
		filter.root.findViewById(R.id.btnSelectNone).performClick();
		params = filter.getFilters();
		// The rating becomes every star value from the minimum up to 5: three stars give "3,4,5".
		assertEquals("3,4,5", params.getString("rating"));
		assertEquals(split("1,2"), split(params.getString("platforms")));
		assertEquals(split("1,2"), split(params.getString("stores")));  // iTunes joins
		// Choosing no category sends this exact value rather than leaving the key out, which would
		// mean all categories.
		assertEquals("1234235", params.getString("categories"));  // no category
	}

	@Test
	public void priceButtonsToggleTheirOwnPrice() {
		FilterController filter = drawer();
		View paid = filter.root.findViewById(R.id.btnCostPaid);
		View free = filter.root.findViewById(R.id.btnCostFree);

		// The first click removes "paid" from the default pair, and the second click puts it back.
		paid.performClick();
		assertEquals("free", filter.getFilters().getString("price"));
		paid.performClick();
		assertEquals(split("paid,free"), split(filter.getFilters().getString("price")));
		free.performClick();
		assertEquals("paid", filter.getFilters().getString("price"));
		// One price left out is enough to make the drawer non-default.
		assertFalse(filter.isDefault());
	}

	@Test
	public void ratingIsKeptForTheNextStartAndAllRatingsClearsIt() {
		FilterController filter = drawer();
		rate(filter, 4);
		// A fresh drawer with an empty Bundle still reports the rating of the earlier one.
		assertEquals("4,5", drawer().getFilters().getString("rating"));

		filter.root.findViewById(R.id.btnAllRatings).performClick();
		assertNull(filter.getFilters().getString("rating"));
		// Clearing the rating with the all-ratings button brings the whole drawer back to its
		// defaults.
		assertTrue(filter.isDefault());
	}
}
