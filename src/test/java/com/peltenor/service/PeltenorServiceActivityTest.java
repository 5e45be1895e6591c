/*
 * Drives PeltenorServiceActivity, the statistics console, against the daemon started by the
 * CloudHost rule. The static helpers open a bound console, read and fill its text views by id, and
 * read the message of the error dialog fragment; the other test class reuses them. The tests cover
 * several areas: the device id and traffic counters on screen, login, logout and signup through
 * the form fields, the service call timing shown in the error dialog, and the device admin request
 * made through ARAdminReceiver. openConsole waits for the binding before returning, so every test
 * starts from a bound console.
 */
package com.peltenor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.peltenor.service.recievers.ARAdminReceiver;
import com.peltenor.start.CloudHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
public class PeltenorServiceActivityTest {

    @Rule
    public final CloudHost host = new CloudHost();

    /**
     * setup() runs the full activity lifecycle; the test fails if the service isn't bound within
     * the 30000 limit passed to waitFor.
     */
    static PeltenorServiceActivity openConsole() {
        final PeltenorServiceActivity console = Robolectric.buildActivity(PeltenorServiceActivity.class).setup().get();
        assertTrue(CloudHost.waitFor(() -> console.isServiceBound(), 30000));
        return console;
    }

    /**
     * Works for any TextView subclass, EditText included; a view of another type throws
     * ClassCastException.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The error dialog carries its text in its fragment arguments under "message"; this throws
     * NullPointerException when no fragment with tag DIALOG_ERROR is shown.
     */
    static String errorMessage(PeltenorBaseActivity screen) {
        return screen.getSupportFragmentManager().findFragmentByTag(PeltenorBaseActivity.DIALOG_ERROR)
                .getArguments().getString("message");
    }

    @Test
    public void showsTheDaemonsStateAndLogsInAndOut() {
        final PeltenorServiceActivity console = openConsole();
        assertEquals(host.daemon.getDeviceUID(), text(console, ViewIds.textViewDeviceID));
        assertFalse(text(console, ViewIds.textViewStartTime).isEmpty());
        // Before login the sent counter reads "0"; after login both counters must be positive, so
        // the login traffic was counted.
        assertEquals("0", text(console, ViewIds.textViewSentCount));

        type(console, ViewIds.editTextUserName, "anna");
        type(console, ViewIds.editTextPassword, "anna-pass");
        console.findViewById(ViewIds.btnLogin).performClick();

        // The logout button becoming visible is the signal that the login reply has arrived.
        assertTrue(CloudHost.waitFor(() -> console.findViewById(ViewIds.btnLogout).isShown(), 30000));
        assertEquals("anna", text(console, ViewIds.textViewLoggedIn));
        assertTrue(Integer.parseInt(text(console, ViewIds.textViewSentCount)) > 0);
        assertTrue(Integer.parseInt(text(console, ViewIds.textViewReceivedCount)) > 0);

        console.findViewById(ViewIds.btnLogout).performClick();

        // Logout is checked with no wait: the daemon must be logged out and the login fields shown
        // as soon as the click returns.
        assertFalse(host.daemon.isLoggedIn());
        assertTrue(console.findViewById(ViewIds.layoutLoginEdits).isShown());
        // the console then asks for a login through the service's login screen
        assertEquals(LoginActivity.class.getName(),
                shadowOf(console).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void signsUpANewUser() {
        final PeltenorServiceActivity console = openConsole();
        type(console, ViewIds.editTextLogin, "dora@example.com");
        type(console, ViewIds.editTextUserName, "dora");
        type(console, ViewIds.editTextPassword, "dora-pass");
        // Signup takes the login field plus username and password, and success is detected the
        // same way as for login.
        console.findViewById(ViewIds.btnSignup).performClick();

        assertTrue(CloudHost.waitFor(() -> console.findViewById(ViewIds.btnLogout).isShown(), 30000));
        assertEquals("dora", text(console, ViewIds.textViewLoggedIn));
    }

    @Test
    public void measuresTheServiceCallTime() {
        PeltenorServiceActivity console = openConsole();

        console.findViewById(ViewIds.btnTestAidl).performClick();
        // Idling the main looper runs the posted work, so the dialog fragment exists before
        // errorMessage reads it.
        shadowOf(Looper.getMainLooper()).idle();

        // The message must have four decimal places and a call count of at least 1, for example
        // "Average call time is: 0.1234 ms. Call count = 20".
        assertTrue(errorMessage(console).matches("Average call time is: \\d+\\.\\d{4} ms\\. Call count = [1-9]\\d*"));
    }

    @Test
    public void asksForDeviceAdminThroughARAdminReceiverUntilItIsActive() {
        PeltenorServiceActivity console = openConsole();
        ComponentName admin = new ComponentName(console, ARAdminReceiver.class);
        // The admin request is read from the intents the console started for result right after it
        // opened.
        IntentForResult request = shadowOf(console).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // declined
        shadowOf(console).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        // A cancelled result, once the looper has run, must show the admin_init_failed text in the
        // error dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(console.getString(StringIds.admin_init_failed), errorMessage(console));

        // granted: the next console doesn't ask again
        shadowOf((DevicePolicyManager) console.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        // With ARAdminReceiver marked active in the policy manager, a fresh console starts no
        // activity for result at all.
        PeltenorServiceActivity next = openConsole();
        assertNull(shadowOf(next).getNextStartedActivityForResult());
    }
}
