/*
 * Binds rows of three list adapters inside a Robolectric-built activity and checks what each row
 * shows. The first two tests draw position 0 into a fresh view, then pass that same view back as
 * the convert view for position 1. Any state left over from the first row's data would still be
 * visible there, so the assertions check that the second row's data wins. The third test checks
 * the tag list's count and text when it has neither tags nor a selection.
 */
package com.peltenor.appcurl.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltenor.appcurl.AppListActivity;
import com.peltenor.appcurl.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the catalogue's list rows show, also in a view that last showed another row. */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity; it serves only
	 * as the adapters' context.
	 */
	private final AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).create().get();

	@Test
	public void aReviewAfterAnInstallShowsItsCommentCount() throws Exception {
		ArrayList<Object> feeds = new ArrayList<Object>(Arrays.asList(new JSONObject().put("type", "install_apps"),
				new JSONObject().put("type", "review").put("id", "7").put("commentsCount", 2)));
		FeedListAdapter adapter = new FeedListAdapter(activity, feeds, new HashMap<Object, Object>(), "1", null, ClickTarget.AppDetails, FeedScope.Main);
		View row = adapter.getView(0, null, null);
		// The review, which has two comments, is drawn into the view first bound for the install
		// entry, and its count layout must still end up visible.
		adapter.getView(1, row, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.layoutCommentCount).getVisibility());
	}

	@Test
	public void aResultWithoutPlatformKeepsNoIconOrBadgeOfTheRowBefore() throws Exception {
		ArrayList<Object> items = new ArrayList<Object>(Arrays.asList(new JSONObject().put("title", "A").put("platform", "1"),
				new JSONObject().put("title", "B")));
		SearchResultsAdapter adapter = new SearchResultsAdapter(activity, items, null, 1);
		adapter.setTotalCount(2);
		View row = adapter.getView(0, null, null);
		adapter.getView(1, row, null);
		// The first result had a platform and the second has none, so the OS icon shown for the
		// first row must not stay visible.
		assertNotEquals(View.VISIBLE, row.findViewById(R.id.imageOSType).getVisibility());
		// The image view must also hold no drawable once the second result is bound.
		assertNull(((ImageView) row.findViewById(R.id.image1)).getDrawable());
	}

	@Test
	public void noTagsAndNoSelectionListShowsOnlyTheMoreRow() {
		TagListAdapter adapter = new TagListAdapter(activity, new ArrayList<Object>(), null);
		// With an empty tag list and a null selection, the only row is the one reading MORE.
		assertEquals(1, adapter.getCount());
		assertEquals("MORE", ((TextView) adapter.getView(0, null, null)).getText().toString());
	}
}
