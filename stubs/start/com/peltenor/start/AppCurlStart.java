/*
 * Start of the app (AppSearchActivity, "Explore") under Robolectric against the cloud server
 * stand-in: opens it as the launcher would, prints the first-run splash, taps Go as a person would,
 * waits for the tile board and its icons from the server, prints what the screen shows, taps the
 * two hints away and writes target/appcurl-explore.png. Written for this project.
 */
package com.peltenor.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.peltenor.appcurl.AppSearchActivity;
import com.peltenor.appcurl.Boards;
import com.peltenor.appcurl.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppCurlStart {

	@Test
	public void start() throws Exception {
		CloudHost host = CloudHost.start();
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setComponent(new ComponentName("com.peltenor.appcurl", AppSearchActivity.class.getName()));
			final AppSearchActivity explore = Robolectric.buildActivity(AppSearchActivity.class, launcher).setup().get();
			assertTrue("bound to the daemon", CloudHost.waitFor(() -> explore.isServiceBound(), 30000));
			ScreenDump.print(explore);

			// First run: the splash is on top; Go leaves it for the tile board.
			View go = explore.findViewById(R.id.btnGo);
			if (go != null) {
				go.performClick();
			}
			Boards.waitForTiles(explore);  // the server's tiles, their icons in
			ScreenDump.print(explore);

			View[] hints = { explore.findViewById(R.id.helpSlidingMenu), explore.findViewById(R.id.helpScrolling) };
			for (View hint : hints) {
				hint.performClick();
			}
			// Lets the hints fade out and the icons fade in before the picture is taken. No frames
			// are drawn here, so the fade-outs are then taken as finished.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			for (View hint : hints) {
				hint.clearAnimation();
			}
			ScreenDump.png(explore, new File("target", "appcurl-explore.png"));
		} finally {
			host.stop();
		}
	}
}
