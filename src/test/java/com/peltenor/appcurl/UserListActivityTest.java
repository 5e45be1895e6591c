/*
 * Tests the people search: sign-ups sent straight to the CloudHost server create users, and a
 * search started from the social board's SearchView opens UserListActivity. The list is read by
 * rendering rows from its adapter. The SearchBox shadow supplies the searchable info from the
 * manifest, so the search box can start an ACTION_SEARCH intent. Paging relies on a trailing "Show
 * N more" row, which loads the next page when clicked.
 */
package com.peltenor.appcurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peltenor.appcurl.adapter.UserSearchAdapter;
import com.peltenor.appcurl.profile.ListMode;
import com.peltenor.appcurl.profile.UserListFragment;
import com.peltenor.start.CloudHost;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Without this shadow, Robolectric's SearchManager finds no searchable activity and the query
 * submit starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchBox.class)
public class UserListActivityTest {

	@Rule
	public final CloudHost host = new CloudHost();

	@Test
	public void friendsSearchListsMatchingPeoplePageByPageAndARowOpensTheProfile() throws Exception {
		for (int i = 1; i <= 21; i++) {
			// The zero-padded names sort in the same order as their numbers.
			signUp(String.format("reader%02d", i));
		}
		SocialActivity friends = Boards.open(SocialActivity.class, false);
		// Submitting the query starts a search intent instead of filtering in place.
		SearchBox.of(friends).setQuery("reader", true);
		Intent search = shadowOf(friends).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("reader", search.getStringExtra(SearchManager.QUERY));

		final UserListActivity people = Robolectric.buildActivity(UserListActivity.class, search).setup().get();
		final ListView list = (ListView) people.findViewById(android.R.id.list);
		// 21 users show as 20 user rows plus one "Show 1 more" row at position 20, so a page holds
		// 20 users.
		assertTrue(CloudHost.waitFor(() -> list.getCount() == 21, 30000));
		assertEquals("[reader01, reader02]", names(list, 2));
		assertEquals("Show 1 more", ((android.widget.TextView) list.getAdapter().getView(20, null, list)
				.findViewById(R.id.textMoreItems)).getText().toString());

		list.performItemClick(null, 20, 20);
		// After the more row is clicked, the count stays 21 because the row becomes the 21st user.
		assertTrue(CloudHost.waitFor(() -> list.getCount() == 21 && names(list, 21).endsWith("reader21]"), 30000));

		list.performItemClick(null, 1, 1);
		Intent profile = shadowOf(people).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		// Each list item is the user's JSON object, and its id becomes the profile screen's
		// USER_ID.
		assertEquals(((JSONObject) list.getItemAtPosition(1)).getString("id"), profile.getStringExtra(UserInfoActivity.USER_ID));
	}

	@Test
	public void aSearchSortedOnAnotherTabKeepsItsQueryOnTheNextPage() throws Exception {
		for (int i = 1; i <= 21; i++) {
			signUp(String.format("reader%02d", i));
		}
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "reader");
		UserListActivity people = Robolectric.buildActivity(UserListActivity.class, search).setup().get();
		// A fragment with another sort order takes the list's place; its next page must still
		// search for "reader", or the 21st user would not appear.
		people.getSupportFragmentManager().beginTransaction().replace(R.id.layoutAppListHolder, UserListFragment.newInstance(
				UserListFragment.createArguments(ListMode.Search, "reader", "tabOrderScore", null))).commit();
		// The transaction runs at once, so the new fragment's list view exists before it is looked
		// up.
		people.getSupportFragmentManager().executePendingTransactions();
		final ListView list = (ListView) people.findViewById(android.R.id.list);
		assertTrue(CloudHost.waitFor(() -> list.getCount() == 21, 30000));

		list.performItemClick(null, 20, 20);
		assertTrue(CloudHost.waitFor(() -> list.getCount() == 21 && names(list, 21).endsWith("reader21]"), 30000));
	}

	@Test
	public void aRecycledRowLosesThePreviousUsersDeviceIcons() throws Exception {
		UserListActivity people = Robolectric.buildActivity(UserListActivity.class).setup().get();
		UserSearchAdapter adapter = new UserSearchAdapter(people, new ArrayList<Object>(Arrays.asList(
				new JSONObject("{\"username\":\"ben\",\"hasDevicesWithTypes\":[1]}"), new JSONObject("{\"username\":\"farid\"}"))), 1);
		adapter.setTotalCount(2);
		// Row 0 is rendered first and then handed back as convertView for position 1, which is how
		// a ListView recycles rows.
		View row = adapter.getView(0, null, null);
		assertEquals(0, ((ViewGroup) adapter.getView(1, row, null).findViewById(R.id.layoutDevices)).getChildCount());
	}

	private static String names(ListView list, int count) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Rows are rendered fresh from the adapter, so names beyond the visible rows can be
			// read too.
			names.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textFullname)).getText().toString());
		}
		return names.toString();
	}

	private void signUp(String name) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(host.server.getBaseUrl() + "0/auth").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = post.getOutputStream()) {
			out.write(new JSONObject().put("method", "signup").put("username", name).put("email", name + "@example.com")
					.put("password", name + "-pass").toString().getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 fails the test before the search runs, so a failed sign-up
		// cannot go unnoticed.
		assertEquals(200, post.getResponseCode());
	}
}
