/*
 * Drives AppDetailsActivity under Robolectric against the CloudHost rule, which supplies a local
 * server and a daemon to log in through. Each test opens an app's details, by a tile or by an
 * intent carrying an app id, then walks its pages and its action menu. Because server replies
 * arrive asynchronously, the helpers idle the main looper and poll with CloudHost.waitFor until
 * the views show the result. Views are read back as joined strings so assertions compare whole
 * texts, and dialogs are found by their fragment tags.
 */
package com.peltenor.appcurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltenor.appcurl.view.profile.BaseTile;
import com.peltenor.service.dialog.MenuDialogItem;
import com.peltenor.service.provider.PeltenorProviderContract;
import com.peltenor.start.CloudHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

/**
 * A fixed 360 by 640 dp screen keeps layout sizes, such as the collapsed message height checked
 * below, the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDetailsActivityTest {

	/**
	 * The rule supplies the daemon that logIn drives and the server that onServer posts to.
	 */
	@Rule
	public final CloudHost host = new CloudHost();

	@Test
	public void aTileOpensTheAppsHeaderDetailsFeedAndRelatedTabsAndBackWalksTheAppsViewedBefore() throws Exception {
		AppSearchActivity explore = Boards.open(AppSearchActivity.class, false);
		List<BaseTile> tiles = Boards.waitForTiles(explore);
		// Finds the tile by its title, so the test does not depend on the order of the tiles.
		tiles.get(Boards.titles(tiles, R.id.text1).indexOf("Block Drop")).performClick();
		// Robolectric only records the started intent; it is taken here and built into a real
		// activity.
		ActivityController<AppDetailsActivity> controller = Robolectric.buildActivity(AppDetailsActivity.class,
				shadowOf(explore).getNextStartedActivity()).setup();
		AppDetailsActivity details = waitForApp(controller.get(), "Block Drop");

		// header, and its button installs from the app's store
		assertEquals("Puzzle Free 1 1 0", texts(details, R.id.textCategory, R.id.price1, R.id.textLikeCount, R.id.textReviewCount, R.id.textShareCount));
		assertEquals(4f, ((RatingBar) details.findViewById(R.id.rating1)).getRating(), 0f);  // 4.2 in half stars
		details.findViewById(R.id.price1).performClick();
		// The package is not installed in this test, so the button leads to the store page built
		// from the store app id.
		assertEquals("market://details?id=com.example.blockdrop", shadowOf(details).getNextStartedActivity().getDataString());

		// Details: facts and screenshots; a tap shows one over the screen, a tap on it closes it
		assertEquals("2.1.0 Tiny Forge", texts(details, R.id.textVersion, R.id.textDeveloper));
		ViewGroup shots = (ViewGroup) details.findViewById(R.id.layoutScreenshots);
		assertEquals(2, shots.getChildCount());
		// Screenshots load asynchronously; waiting for the second one's drawable makes the
		// full-size view show a loaded image.
		assertTrue(CloudHost.waitFor(() -> ((ImageView) shots.getChildAt(1)).getDrawable() != null, 30000));
		shots.getChildAt(1).performClick();
		ImageView full = (ImageView) details.findViewById(R.id.screenShotFull);
		assertTrue(full.isShown());
		assertEquals(((ImageView) shots.getChildAt(1)).getDrawable(), full.getDrawable());
		full.performClick();
		// A second of looper time lets the close finish before the view is checked as hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(full.isShown());

		// Feed: who did what, newest first
		tab(details, 1);
		assertEquals("[Chloe Martin liked Block Drop, Anna Kowalska reviewed Block Drop]", rows(details, R.id.feedList).toString());

		// Related: a tag opens the app list for it, a user their profile, an app its details
		tab(details, 2);
		click(details, R.id.gridTags, 0);
		Intent list = shadowOf(details).getNextStartedActivity();
		assertEquals("com.peltenor.appcurl.AppListActivity", list.getComponent().getClassName());
		// The tag and the categories value both travel in the one FILTER bundle.
		assertEquals("puzzle 61", list.getBundleExtra("com.peltenor.appcurl.AppListActivity.FILTER").getString("tags") + " "
				+ list.getBundleExtra("com.peltenor.appcurl.AppListActivity.FILTER").getString("categories"));
		click(details, R.id.gridUsersWhoUse, 0);
		assertEquals("1", shadowOf(details).getNextStartedActivity().getStringExtra("com.peltenor.appcurl.UserInfoActivity.USER_ID"));
		click(details, R.id.gridAppUsed, 0);
		// newIntent reuses the same activity instance, so the back steps below walk within it
		// rather than between activities.
		controller.newIntent(shadowOf(details).getNextStartedActivity());
		waitForApp(details, "Chatter");

		// back walks to the app viewed before, then leaves
		back(details);
		waitForApp(details, "Block Drop");
		back(details);
		// With no earlier app left, back finishes the activity.
		assertTrue(details.isFinishing());
	}

	@Test
	public void afterAnIntentWithoutAnAppBackShowsEachAppsOwnPages() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", "1");
		ActivityController<AppDetailsActivity> controller = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup();
		AppDetailsActivity details = waitForApp(controller.get(), "Block Drop");
		controller.newIntent(new Intent(intent).putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", "3"));
		waitForApp(details, "Rocket Run");
		controller.newIntent(new Intent(Intent.ACTION_VIEW));  // no app: its pages go
		shadowOf(Looper.getMainLooper()).idle();
		// Back returns to Rocket Run with its own feed row, not Block Drop's, though an empty
		// intent came between.
		back(details);
		waitForRow(details, "Chloe Martin reviewed Rocket Run");
		back(details);
		waitForRow(details, "Chloe Martin liked Block Drop");
		tab(details, 2);
		click(details, R.id.gridTags, 0);
		// The tag tap shows the related page has also returned to Block Drop.
		assertEquals("puzzle", shadowOf(details).getNextStartedActivity().getBundleExtra("com.peltenor.appcurl.AppListActivity.FILTER").getString("tags"));

		// the related page's view is made anew, its fragment kept: the new grids fill and answer
		Fragment related = ((AppDetailsPagerAdapter) ((ViewPager) details.findViewById(R.id.pager)).getAdapter()).getItem(2);
		details.getSupportFragmentManager().beginTransaction().detach(related).commit();
		// executePendingTransactions runs each commit at once, so the attach finds the view
		// already torn down.
		details.getSupportFragmentManager().executePendingTransactions();
		details.getSupportFragmentManager().beginTransaction().attach(related).commit();
		details.getSupportFragmentManager().executePendingTransactions();
		assertTrue(CloudHost.waitFor(() -> {
			// The looper is idled inside the poll so the rebuilt grid's load can post its results.
			shadowOf(Looper.getMainLooper()).idle();
			return ((ViewGroup) related.getView().findViewById(R.id.gridUsersWhoUse)).getChildCount() > 0;
		}, 30000));
		click(details, R.id.gridUsersWhoUse, 0);
		assertEquals(UserInfoActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMenuLikesReviewsSharesAndAsksAndTheCountsAndFeedShowEachAfterTheReply() throws Exception {
		installPackage("com.example.blockdrop");  // reviews are offered for apps on this device
		logIn("ben");
		assertTrue(CloudHost.waitFor(() -> onDevice("1"), 30000));  // the login's sync gives it its app id
		AppDetailsActivity details = open("1", "Block Drop");
		// Installed on this device, the header button offers uninstall instead of a store link.
		assertEquals("Uninstall", texts(details, R.id.price1));
		tab(details, 1);

		assertEquals("[I like it, It sucks, Write a review, Share, Ask a question]", menu(details).toString());
		pick(details, "I like it");
		waitForRow(details, "Ben Carter liked Block Drop");
		assertTrue(CloudHost.waitFor(() -> "2".equals(texts(details, R.id.textLikeCount)), 30000));  // the counts come with the app's reload

		pick(details, "Write a review");
		post(details, "Fair", "Good levels", 4f);
		waitForRow(details, "Ben Carter reviewed Block Drop");
		assertTrue(CloudHost.waitFor(() -> "2".equals(texts(details, R.id.textReviewCount)), 30000));  // the counts come with the app's reload
		// After a vote and a review, only share and ask remain.
		assertEquals("[Share, Ask a question]", menu(details).toString());

		pick(details, "Share");
		post(details, null, "Try it", 0f);
		waitForRow(details, "Ben Carter shared Block Drop");
		assertTrue(CloudHost.waitFor(() -> "1".equals(texts(details, R.id.textShareCount)), 30000));  // the counts come with the app's reload

		pick(details, "Ask a question");
		post(details, "Levels?", "How many are there?", 0f);
		waitForRow(details, "Ben Carter asked Block Drop");
	}

	@Test
	public void theMenuKeptAcrossATurnSharesFromTheNewScreen() throws Exception {
		logIn("ben");
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", "1");
		ActivityController<AppDetailsActivity> controller = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup();
		openMenu(waitForApp(controller.get(), "Block Drop"));
		// the device is turned while the menu is open
		AppDetailsActivity turned = waitForApp(controller.recreate().get(), "Block Drop");
		// The dialog found under its tag on the recreated activity is the one kept across the
		// turn, and the share must be posted from the new screen.
		AdapterView<?> items = ((AlertDialog) dialog(turned, "DIALOG_APP_ACTION")).getListView();
		int share = titles(items).indexOf("Share");
		items.performItemClick(null, share, share);
		shadowOf(Looper.getMainLooper()).idle();
		post(turned, null, "Try it", 0f);
		assertTrue(CloudHost.waitFor(() -> "1".equals(texts(turned, R.id.textShareCount)), 30000));
	}

	@Test
	public void aQuestionFromTheFeedShowsItsTextCollapsedUntilExpandedAndItsAnswersAndTakesOne() throws Exception {
		logIn("ben");
		AppDetailsActivity details = open("1", "Block Drop");
		tab(details, 1);
		// Long enough to be cut to the collapsed height.
		String question = "Does the game keep my progress when I change phones? I played two hundred levels on my old phone "
				+ "and would not like to start again from the first level. Is there a way to move the saved game, or does it live "
				+ "only on the phone? I could not find anything about it in the settings or in the help pages of the game.";
		pick(details, "Ask a question");
		post(details, "Progress", question, 0f);
		waitForRow(details, "Ben Carter asked Block Drop");

		click(details, R.id.feedList, 0);
		ActivityController<MessageDetailsActivity> controller = Robolectric.buildActivity(MessageDetailsActivity.class,
				shadowOf(details).getNextStartedActivity()).setup();
		final MessageDetailsActivity message = controller.get();
		assertTrue(CloudHost.waitFor(() -> "Ben Carter".equals(texts(message, R.id.textUserName)), 30000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Progress " + question, texts(message, R.id.textMessageTitle, R.id.textMessage));

		// the long text starts collapsed; the bar opens and closes it
		View text = message.findViewById(R.id.layoutTextDetails);
		// getDimension gives pixels as a float; the cast yields an int to compare with the view
		// height.
		int collapsed = (int) message.getResources().getDimension(R.dimen.collapsed_height);
		TextView bar = (TextView) message.findViewById(R.id.btnExpandMessage);
		assertTrue(bar.isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(collapsed, text.getHeight());
		bar.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(text.getHeight() > collapsed);
		bar.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(collapsed, text.getHeight());
		controller.pause().stop().restart().start().resume();  // away and back: the cut text keeps its bar
		// A condition that is never true just waits the full second.
		CloudHost.waitFor(() -> false, 1000);  // the message's replies come again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(bar.isShown());

		// no answers yet; one added shows with its author
		assertEquals("Answers", texts(message, R.id.textComments));
		assertEquals(0, ((ViewGroup) message.findViewById(R.id.listFeed)).getChildCount());
		message.findViewById(R.id.btnAddComment).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The answer dialog belongs to MessageDetailsActivity, so it is found in that activity's
		// fragment manager.
		AlertDialog answer = (AlertDialog) ((DialogFragment) message.getSupportFragmentManager()
				.findFragmentByTag("DIALOG_ADD_COMMENT")).getDialog();
		((TextView) answer.findViewById(R.id.edit1)).setText("Log in on the new phone, it syncs.");
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(CloudHost.waitFor(() -> ((ViewGroup) message.findViewById(R.id.listFeed)).getChildCount() == 1, 30000));
		View row = ((ViewGroup) message.findViewById(R.id.listFeed)).getChildAt(0);
		assertEquals("Ben Carter: Log in on the new phone, it syncs.", ((TextView) row.findViewById(R.id.textUserName)).getText() + ": "
				+ ((TextView) row.findViewById(R.id.textValue)).getText());
	}

	@Test
	public void anActionAsksForALoginFirstAndEitherVoteEndsBothVoteItems() throws Exception {
		AppDetailsActivity details = open("3", "Rocket Run");
		tab(details, 1);
		// The like count is read first so the dislike can be checked as one less than it.
		int likes = Integer.parseInt(texts(details, R.id.textLikeCount));
		pick(details, "It sucks");
		// Before a login the item starts LoginActivity for a result instead of posting.
		assertEquals("com.peltenor.service.LoginActivity", shadowOf(details).getNextStartedActivityForResult().intent.getComponent().getClassName());

		logIn("ben");
		pick(details, "It sucks");
		assertTrue(CloudHost.waitFor(() -> Integer.toString(likes - 1).equals(texts(details, R.id.textLikeCount)), 30000));
		waitForApp(details, "Rocket Run");
		assertEquals("[Share, Ask a question]", menu(details).toString());  // not on this device: no review
	}

	@Test
	public void theFeedComesTwentyAtATimeAndItsLastRowFetchesTheOlderOnes() throws Exception {
		// Logs in as chloe directly on the server to get a token for posting.
		String token = new JSONObject(onServer("auth", null, "{\"username\":\"chloe\",\"password\":\"chloe-pass\"}")).getString("token");
		for (int i = 0; i < 19; i++) {
			onServer("app/1/ask", token, "{\"title\":\"Question " + i + "\"}");
			Thread.sleep(2);  // one date each, as the feed pages by date
		}
		AppDetailsActivity details = open("1", "Block Drop");
		tab(details, 1);
		final AdapterView<?> feed = (AdapterView<?>) details.findViewById(R.id.feedList);
		// 21 rows from 20 questions (19 new plus an older one), with a null last row that loads
		// more.
		assertEquals(21, feed.getCount());
		assertEquals("Question 18", ((JSONObject) feed.getItemAtPosition(0)).getString("title"));
		assertEquals(null, feed.getItemAtPosition(20));

		// Clicking the null last row fetches the next page into its place.
		feed.performItemClick(null, 20, 20);
		assertTrue(CloudHost.waitFor(() -> feed.getItemAtPosition(20) != null, 30000));
		assertEquals("Great on the bus", ((JSONObject) feed.getItemAtPosition(20)).getString("title"));
		assertEquals(21, feed.getCount());  // fewer than twenty came: no more to fetch
	}

	// ---- helpers

	/** Waits until the header shows the app and the feed is in; the content shows a second after its data. */
	static AppDetailsActivity waitForApp(final AppDetailsActivity details, final String title) {
		assertTrue(title, CloudHost.waitFor(() -> {
			// Each poll advances the looper 100 ms, so the one-second delay before content shows
			// passes within ten polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return title.equals(texts(details, R.id.text1)) && rows(details, R.id.feedList).size() > 0
					&& details.findViewById(R.id.layoutAppInfo).findViewById(R.id.layoutMain).isShown();
		}, 30000));
		return details;
	}

	private void logIn(String name) {
		// Passwords follow the name-plus-pass form, as in the chloe token request.
		host.daemon.loginToCloud("test", null, name, 0, null, name + "-pass", true);
		assertTrue(CloudHost.waitFor(() -> host.daemon.isLoggedIn(), 30000));
	}

	/**
	 * Builds and sets up a fresh activity for the app id.
	 */
	static AppDetailsActivity open(String appId, String title) {
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", appId);
		return waitForApp(Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get(), title);
	}

	static void waitForRow(final AppDetailsActivity details, final String row) {
		assertTrue(row, CloudHost.waitFor(() -> rows(details, R.id.feedList).contains(row), 30000));
		// Then waits for the header and feed again so the caller continues on a fully shown page.
		waitForApp(details, texts(details, R.id.text1));
	}

	/** Opens the app-action menu from the feed's shout button and gives its items. */
	static List<String> menu(AppDetailsActivity details) {
		List<String> titles = titles(openMenu(details));
		// Dismissing leaves no open dialog for the next openMenu.
		dialog(details, "DIALOG_APP_ACTION").dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return titles;
	}

	static void pick(AppDetailsActivity details, String item) {
		AdapterView<?> items = openMenu(details);
		// Picks by title, so a test keeps working when the set of offered items changes.
		int row = titles(items).indexOf(item);
		items.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AdapterView<?> openMenu(AppDetailsActivity details) {
		details.findViewById(R.id.btnShout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ((AlertDialog) dialog(details, "DIALOG_APP_ACTION")).getListView();
	}

	private static List<String> titles(AdapterView<?> items) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are MenuDialogItem objects; their title resource id is resolved to text rather
			// than reading the title field.
			titles.add(items.getContext().getString(((MenuDialogItem) items.getItemAtPosition(i)).titleResId));
		}
		return titles;
	}

	/** Fills the review, share or question dialog and posts it. */
	static void post(AppDetailsActivity details, String title, String text, float rating) {
		// Review, share and question use the same dialog tag, so one helper fills all three; a
		// null title or a zero rating leaves that field untouched.
		AlertDialog dialog = (AlertDialog) dialog(details, "DIALOG_SHARE_APP");
		if (title != null) {
			((TextView) dialog.findViewById(R.id.editTitle)).setText(title);
		}
		((TextView) dialog.findViewById(R.id.edit1)).setText(text);
		if (rating > 0) {
			((RatingBar) dialog.findViewById(R.id.rating1)).setRating(rating);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog dialog(AppDetailsActivity details, String tag) {
		// A tag with no fragment gives a NullPointerException here.
		return ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Posts to the server stand-in as a client of its own would, with the given login's token. */
	private String onServer(String path, String token, String json) throws Exception {
		// Posts JSON straight to the server, bypassing the app.
		HttpURLConnection post = (HttpURLConnection) new URL(host.server.getBaseUrl() + "0/" + path).openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		if (token != null) {
			post.setRequestProperty("Authorization", "token " + token);
		}
		post.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		// Reading the body completes the request; getInputStream throws an IOException on an error
		// status.
		try (InputStream in = post.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static boolean onDevice(String appId) {
		// A row with the matching app_id means the login's sync has linked the package to the
		// server app.
		try (Cursor apps = RuntimeEnvironment.getApplication().getContentResolver().query(
				PeltenorProviderContract.CONTENT_URI, null, "app_id=?", new String[] { appId }, null)) {
			return apps.getCount() > 0;
		}
	}

	private static void installPackage(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		// Registers the package with Robolectric's package manager so the app sees it as
		// installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static String texts(Activity activity, int... ids) {
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			// Joins the texts with single spaces, e.g. the version and developer views give "2.1.0
			// Tiny Forge".
			texts.append(texts.length() > 0 ? " " : "").append(((TextView) activity.findViewById(id)).getText());
		}
		return texts.toString();
	}

	/** The feed rows as "user verb app". */
	static List<String> rows(AppDetailsActivity details, int listId) {
		List<String> rows = new ArrayList<String>();
		ViewGroup list = (ViewGroup) details.findViewById(listId);
		// The null check gives an empty list when the feed page has no list view yet.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows whose layout2 is not visible are skipped.
			if (row.findViewById(R.id.layout2).getVisibility() == View.VISIBLE) {
				rows.add(((TextView) row.findViewById(R.id.textUserName)).getText() + " " + ((TextView) row.findViewById(R.id.textType)).getText()
						+ " " + ((TextView) row.findViewById(R.id.textAppName)).getText());
			}
		}
		return rows;
	}

	static void tab(AppDetailsActivity details, int page) {
		((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(page);
		// Idling lets the newly shown page lay out before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(AppDetailsActivity details, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) details.findViewById(listId);
		// getChildAt counts visible children, so the position matches the adapter position only
		// while the list is scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static void back(AppDetailsActivity details) {
		details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Idling lets the navigation posted by back land before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
