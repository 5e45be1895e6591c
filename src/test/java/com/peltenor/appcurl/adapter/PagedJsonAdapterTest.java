/*
 * Checks how PagedJsonAdapter pages a list of ids through requestUsers. An anonymous subclass
 * creates no views and records every batch of ids it is asked for. It also shares the users list
 * with the test, so the test adds users to that list as if answers had arrived and then reads the
 * adapter's count.
 */
package com.peltenor.appcurl.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagedJsonAdapterTest {

	@Test
	public void idsArePagedByTwentyUntilTheLastOneIsLoaded() throws Exception {
		final List<JSONArray> asked = new ArrayList<JSONArray>();
		final ArrayList<JSONObject> users = new ArrayList<JSONObject>();
		// The null context is never used, because createItemView returns null and fillViewByData
		// hands the view straight back.
		PagedJsonAdapter adapter = new PagedJsonAdapter(null, users) {
			@Override
			protected View createItemView() {
				return null;
			}

			@Override
			protected View fillViewByData(int position, View view, JSONObject data) {
				return view;
			}

			@Override
			protected void requestUsers(JSONArray ids) {
				asked.add(ids);
			}
		};
		// Twenty-one ids, one more than the first batch of twenty.
		JSONArray ids = new JSONArray();
		for (int i = 1; i <= 21; i++) {
			ids.put(i);
		}
		adapter.setIdList(ids);
		assertEquals(20, asked.get(0).length());
		for (int i = 1; i <= 20; i++) {
			users.add(new JSONObject().put("id", i));
		}
		// The test relies on the list passed to the constructor being the one the adapter counts.
		assertEquals(21, adapter.getCount());  // the twenty and a row for the one left
		// Position 20 is the extra row after the twenty loaded users, and clicking it asks for the
		// single id left.
		adapter.onItemClick(null, null, 20, 20);
		assertEquals("[21]", asked.get(1).toString());
		users.add(new JSONObject().put("id", 21));
		// Once all 21 users are loaded the extra row is gone, so the count stays at 21.
		assertEquals(21, adapter.getCount());
	}
}
