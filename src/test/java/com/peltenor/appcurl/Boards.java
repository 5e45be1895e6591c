package com.peltenor.appcurl;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltenor.appcurl.util.Preferences;
import com.peltenor.appcurl.view.profile.BaseTile;
import com.peltenor.service.dialog.MenuDialogFragment;
import com.peltenor.start.CloudHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens the tile boards against the server stand-in and reads them as a person sees them. */
public final class Boards {

	/** Opens the screen bound to the daemon; unless it is the first run, past the splash. */
	public static <T extends BaseSlidingActivity> T open(Class<T> screen, boolean firstRun) {
		return start(screen, firstRun).get();
	}

	/** As open, giving the screen's controller. */
	public static <T extends BaseSlidingActivity> ActivityController<T> start(Class<T> screen, boolean firstRun) {
		if (!firstRun) {
			Preferences.putInt(RuntimeEnvironment.getApplication(), "lastBuildID", 1);
		}
		final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		assertTrue("bound", CloudHost.waitFor(() -> controller.get().isServiceBound(), 30000));
		return controller;
	}

	/** Waits until the board shows tiles whose images are all in, and gives its tiles. */
	public static List<BaseTile> waitForTiles(final Activity activity) {
		assertTrue("tiles", CloudHost.waitFor(() -> {
			View board = activity.findViewById(R.id.layoutMain);
			return board != null && board.isShown() && !tiles(board).isEmpty() && !loading(board);
		}, 30000));
		return tiles(activity.findViewById(R.id.layoutMain));
	}

	public static List<BaseTile> tiles(View view) {
		List<BaseTile> tiles = new ArrayList<BaseTile>();
		if (view instanceof BaseTile) {
			tiles.add((BaseTile) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				tiles.addAll(tiles(((ViewGroup) view).getChildAt(i)));
			}
		}
		return tiles;
	}

	public static List<String> titles(List<BaseTile> tiles, int textId) {
		List<String> titles = new ArrayList<String>();
		for (BaseTile tile : tiles) {
			titles.add(((TextView) tile.findViewById(textId)).getText().toString());
		}
		return titles;
	}

	private static boolean loading(View view) {
		if (view instanceof ImageView && ImageLoader.getInstance().getLoadingUriForView((ImageView) view) != null) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (loading(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Picks the given row of the sort dialog the screen shows. */
	public static void pickSort(FragmentActivity activity, int row) {
		CloudHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DIALOG_APP_SORT") != null, 5000);
		MenuDialogFragment menu = (MenuDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_APP_SORT");
		AdapterView<?> list = ((android.app.AlertDialog) menu.getDialog()).getListView();
		list.performItemClick(null, row, row);
	}
}
