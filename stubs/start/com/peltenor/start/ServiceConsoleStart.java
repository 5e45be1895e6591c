/*
 * Start of the service console (PeltenorServiceActivity) under Robolectric against the cloud server
 * stand-in: opens the console as the launcher would, logs in as a seeded user through its fields,
 * prints what the screen shows and writes target/service-console.png. Written for this project.
 */
package com.peltenor.start;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.peltenor.service.PeltenorServiceActivity;
import com.peltenor.service.PeltenorServiceApplication;
import com.peltenor.service.ViewIds;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceConsoleStart {

	@Test
	public void start() throws Exception {
		CloudHost host = CloudHost.start();
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setComponent(new ComponentName("com.peltenor.appcurl", PeltenorServiceActivity.class.getName()));
			final PeltenorServiceActivity console = Robolectric.buildActivity(PeltenorServiceActivity.class, launcher).setup().get();
			// what the console's startService(ACTION_START) does on a device: log in with stored credentials, if any
			host.service.startCommand(0, 1);
			assertTrue("bound to the daemon", CloudHost.waitFor(() -> console.isServiceBound(), 30000));
			ScreenDump.print(console);

			((EditText) console.findViewById(ViewIds.editTextUserName)).setText("anna");
			((EditText) console.findViewById(ViewIds.editTextPassword)).setText("anna-pass");
			console.findViewById(ViewIds.btnLogin).performClick();
			assertTrue("logged in", CloudHost.waitFor(() -> console.findViewById(ViewIds.btnLogout).isShown(), 30000));

			ScreenDump.print(console);
			ScreenDump.png(console, new File("target", "service-console.png"));
		} finally {
			host.stop();
		}
	}
}
