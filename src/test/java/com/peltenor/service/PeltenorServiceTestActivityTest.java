/*
 * Exercises PeltenorServiceTestActivity, the request builder screen that the statistics console
 * opens from its btnTestActivity button. openLoggedIn replays that launch with the console's own
 * intent, logs in as anna through the screen's fields and waits for the send button. loggedReply
 * polls the screen's log for a heading made of the operation and parcel class lines, and returns
 * the line that follows it. The tests send Post and Get requests with JSON and form bodies, check
 * that a non-Latin value makes the round trip through the server, and request file metadata.
 */
package com.peltenor.service;

import static com.peltenor.service.PeltenorServiceActivityTest.openConsole;
import static com.peltenor.service.PeltenorServiceActivityTest.text;
import static com.peltenor.service.PeltenorServiceActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.peltenor.start.CloudHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
public class PeltenorServiceTestActivityTest {

    @Rule
    public final CloudHost host = new CloudHost();

    /** The test console as the statistics console opens it, logged in as anna through its fields. */
    private PeltenorServiceTestActivity openLoggedIn() {
        PeltenorServiceActivity console = openConsole();
        console.findViewById(ViewIds.btnTestActivity).performClick();
        // The screen is built from the intent the console actually started, so any extras the
        // console puts there reach it.
        Intent intent = shadowOf(console).getNextStartedActivity();
        final PeltenorServiceTestActivity screen = Robolectric.buildActivity(PeltenorServiceTestActivity.class, intent).setup().get();
        assertTrue(CloudHost.waitFor(() -> screen.isServiceBound(), 30000));

        type(screen, ViewIds.editTextUserName, "anna");
        type(screen, ViewIds.editTextPassword, "anna-pass");
        screen.findViewById(ViewIds.btnLogin).performClick();
        // Waiting for btnSend to be shown is how the test detects that the login finished.
        assertTrue(CloudHost.waitFor(() -> screen.findViewById(ViewIds.btnSend).isShown(), 30000));
        return screen;
    }

    /** The reply logged under the given operation and class lines (the log also shows the daemon's own traffic). */
    private static String loggedReply(final PeltenorServiceTestActivity screen, final String heading) {
        // The current log is the assertion message, so a timeout reports what had been logged so
        // far.
        assertTrue(text(screen, ViewIds.textViewLog), CloudHost.waitFor(() -> text(screen, ViewIds.textViewLog).contains(heading), 30000));
        String log = text(screen, ViewIds.textViewLog);
        // Takes the text after the first match of heading up to the next newline: with log
        // "auth\nRequestParcel\n{...}\n" and heading "auth\nRequestParcel\n" it returns "{...}".
        // The earliest match wins, which is why the test clears the log before it repeats an
        // operation.
        return log.substring(log.indexOf(heading) + heading.length()).split("\n")[0];
    }

    @Test
    public void sendsARequestBuiltFromTheFormAndLogsTheReply() {
        final PeltenorServiceTestActivity screen = openLoggedIn();
        ((Spinner) screen.findViewById(ViewIds.spinnerParcelType)).setSelection(1);  // Post
        ((Spinner) screen.findViewById(ViewIds.spinnerParamsType)).setSelection(2);  // PostJSONBody
        type(screen, ViewIds.editTextOperation, "auth");
        // The form's params are given here as name=value pairs separated by ';'.
        type(screen, ViewIds.editTextParams, "method=login;username=ben;password=ben-pass");

        screen.findViewById(ViewIds.btnSend).performClick();

        // the server took the JSON body: ben's credentials give a token
        String reply = loggedReply(screen, "auth\nRequestParcel\n");
        // Only a token in the reply shows that the server read ben's credentials from the JSON
        // body.
        assertTrue(reply, reply.contains("\"token\""));
        // the reply takes the progress dialog away
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(PeltenorBaseActivity.DIALOG_PROGRESS));

        // a form body keeps non-Latin letters
        ((Spinner) screen.findViewById(ViewIds.spinnerParamsType)).setSelection(3);  // PostNameValuePair
        type(screen, ViewIds.editTextOperation, "users/me");
        type(screen, ViewIds.editTextParams, "motto=Żółw");
        screen.findViewById(ViewIds.btnSend).performClick();
        // Waits for the POST's reply, so the Get below runs after the motto was written.
        loggedReply(screen, "users/me\nRequestParcel\n");
        // Clearing the log stops the next loggedReply from matching the POST's identical heading.
        screen.findViewById(ViewIds.btnClearLog).performClick();
        ((Spinner) screen.findViewById(ViewIds.spinnerParcelType)).setSelection(0);  // Get
        // Empty params make the Get send the operation alone.
        type(screen, ViewIds.editTextParams, "");
        screen.findViewById(ViewIds.btnSend).performClick();
        reply = loggedReply(screen, "users/me\nRequestParcel\n");
        assertTrue(reply, reply.contains("\"motto\":\"Żółw\""));

        screen.findViewById(ViewIds.btnClearLog).performClick();
        // After clearing, the log text must be exactly empty.
        assertEquals("", text(screen, ViewIds.textViewLog));

        screen.findViewById(ViewIds.btnLogout).performClick();
        // As on the console, logout is checked without a wait and brings back the login button.
        assertFalse(host.daemon.isLoggedIn());
        assertTrue(screen.findViewById(ViewIds.btnLogin).isShown());
    }

    @Test
    public void asksForTheTestFilesMetadata() {
        final PeltenorServiceTestActivity screen = openLoggedIn();

        // The heading below expects the operation with an encoded file path, followed by the
        // GetFileMetadataParcel class line.
        screen.findViewById(ViewIds.btnFile).performClick();

        String reply = loggedReply(screen, "metadata/some%2Flong%2FApp+Revisions+-+Release+2.8.pdf\n"
                + "GetFileMetadataParcel\n");
        // no file there for anna: the server's answer is what the log shows
        assertTrue(reply, reply.contains("no such file"));
    }
}
