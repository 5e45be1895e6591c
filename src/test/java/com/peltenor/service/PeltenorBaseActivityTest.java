/*
 * Checks that a PeltenorBaseActivity bound to the daemon from the CloudHost rule gets server
 * replies through onServerReponse. The minimal Screen subclass records every reply it receives.
 * Each test therefore polls that list with CloudHost.waitFor until the asynchronous answer shows
 * up. The first test checks that the reply comes back as the request's own parcel class. The
 * second checks that a request sent while logged out survives repeated binds and is answered once
 * the daemon logs in.
 */
package com.peltenor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.user.GetUserProfileParcel;
import com.peltenor.service.parcel.user.SetUserProfileParcel;
import com.peltenor.start.CloudHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
public class PeltenorBaseActivityTest {

    /** The smallest screen: keeps the replies it gets. */
    public static class Screen extends PeltenorBaseActivity {
        /**
         * Tests read this only after waitFor has seen it non-empty, so index 0 is the first reply
         * delivered.
         */
        final List<RequestParcel> replies = new ArrayList<RequestParcel>();

        @Override
        public boolean onServerReponse(RequestParcel parcel) {
            replies.add(parcel);
            return true;
        }
    }

    @Rule
    public final CloudHost host = new CloudHost();

    @Test
    public void boundScreenGetsTheServersReplyAsItsOwnParcelClass() throws Exception {
        final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // A request can only go out over a live service connection, so each test waits for
        // isServiceBound before sending.
        assertTrue(CloudHost.waitFor(() -> screen.isServiceBound(), 30000));

        screen.sendRequestToServer(new GetUserProfileParcel(screen.getPeltenorApplicationName(), "1"), null);

        assertTrue(CloudHost.waitFor(() -> !screen.replies.isEmpty(), 30000));
        RequestParcel reply = screen.replies.get(0);
        // The parcel must be rebuilt as GetUserProfileParcel rather than left as the RequestParcel
        // base class.
        assertEquals(GetUserProfileParcel.class, reply.getClass());
        assertEquals(RequestParcel.ResultCode.Success, reply.getResultCode());
        // The username field of the reply JSON must be "anna", showing the server's body reached
        // the screen intact.
        assertEquals("anna", reply.getReponseJSON().getString("username"));
    }

    @Test
    public void aRequestHeldForALoginIsKeptWhenTheScreenBindsStillLoggedOut() throws Exception {
        final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(CloudHost.waitFor(() -> screen.isServiceBound(), 30000));
        screen.sendRequestToServer(new SetUserProfileParcel(screen.getPeltenorApplicationName(), "1",
                new JSONObject().put("motto", "held")), null);

        // A second onBoundToService while still logged out must not drop the held
        // SetUserProfileParcel.
        screen.onBoundToService(); // bound again before the login
        // Logs in directly on the daemon, bypassing any login screen, with remember set to true.
        host.daemon.loginToCloud("test", null, "anna", 0, null, "anna-pass", true);
        assertTrue(CloudHost.waitFor(() -> host.daemon.isLoggedIn(), 30000));
        // This third bind comes after the login; the test passes only if a SetUserProfileParcel
        // reply then appears among the screen's replies.
        screen.onBoundToService(); // back from the login screen

        assertTrue(CloudHost.waitFor(() -> screen.replies.stream().anyMatch(r -> r instanceof SetUserProfileParcel), 30000));
    }
}
