/*
 * Tests the daemon service under Robolectric: logging in again on start from a stored session,
 * putting a failed parcel back in the queue, handling HTTP error statuses, giving connections back
 * after error replies, and reporting a Google token that cannot be had. The first test starts a
 * whole CloudHost. Three tests build the daemon alone and point its requests at a loopback server
 * from serve, sending them through get and collecting the replies in a RecordingClient. The daemon
 * answers on other threads, so most checks wait with CloudHost.waitFor, given 30000 as its limit.
 */
package com.peltenor.service.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;

import com.peltenor.service.PeltenorServiceApplication;
import com.peltenor.service.account.AuthSession;
import com.peltenor.service.auth.GoogleTokenExtender;
import com.peltenor.service.parcel.PeltenorCloudError;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.user.GetUserProfileParcel;
import com.peltenor.start.CloudHost;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
public class PeltenorServiceDaemonTest {

    @Test
    public void logsInAgainWithStoredCredentialsOnStart() throws Exception {
        // The finally block stops the host whether or not the assertions pass.
        final CloudHost host = CloudHost.start();
        try {
            // what a remembered login leaves behind once its server token is gone
            new AuthSession(null, "anna", 0, null, "anna-pass", true).save(RuntimeEnvironment.getApplication());
            // Saving the session does not log the daemon in by itself; only the start command
            // below does.
            assertFalse(host.daemon.isLoggedIn());

            // Starting the service makes the daemon log in from the name and password kept in the
            // saved session.
            host.service.startCommand(0, 1);

            // logged in, and the new login is remembered for the next start
            assertTrue(CloudHost.waitFor(() -> host.daemon.isLoggedIn()
                    && new AuthSession(RuntimeEnvironment.getApplication()).isAuthenticated(), 30000));
        } finally {
            host.stop();
        }
    }

    @Test
    public void requeuesAFailedParcelThatAsksForResending() {
        // Robolectric builds the daemon and runs its create step, with no CloudHost or server
        // behind it.
        PeltenorServiceDaemon daemon = Robolectric.buildService(PeltenorServiceDaemon.class).create().get();
        RequestParcel parcel = new GetUserProfileParcel("com.example.app", "1");
        parcel.setNoConnectionReaction(RequestParcel.NoConnectionReaction.Resend);
        // A failed result together with the Resend reaction is the case in which the daemon must
        // keep the parcel.
        parcel.setResultCode(RequestParcel.ResultCode.Fail, PeltenorCloudError.GeneralServerError);

        daemon.onParcelResponse(parcel, false);

        // pendingRequests is visible here because the test shares the daemon's package.
        assertTrue(daemon.pendingRequests.contains(parcel));
    }

    /**
     * A server on this machine that answers one request per connection, in turn with each status
     * line given and the body {}; returns its address.
     */
    private static String serve(final String... statuses) throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server on
        // this machine.
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The statuses are served in order, one per accepted connection; once the last one is sent
        // the thread ends, and no further connection is answered.
        new Thread(() -> {
            for (String status : statuses) {
                try (Socket request = socket.accept()) {
                    // The request is read once and not parsed, so the reply never depends on it.
                    request.getInputStream().read(new byte[8192]);
                    // Content-Length 2 matches the body {}, so the client knows where the reply
                    // ends; for "403 Forbidden" this sends "HTTP/1.1 403 Forbidden", the length
                    // header, a blank line and {}.
                    request.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 2\r\n\r\n{}").getBytes());
                } catch (IOException e) {
                    // If accepting or answering fails, the thread ends and the statuses left are
                    // never served.
                    return;
                }
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** Sends a GET of the address from a client app; its replies go to the client. */
    private static void get(PeltenorServiceDaemon daemon, RecordingClient client, String url) {
        // The client is registered under the same package name the parcel carries, so the daemon's
        // replies reach it.
        daemon.registerGlobalCallback("com.example.app", client);
        RequestParcel parcel = new RequestParcel("com.example.app", RequestParcel.Type.Get, RequestParcel.ParamsType.Get,
                RequestParcel.ResponseType.JSON);
        // With OperationAsURL the operation is the whole address, so the request goes straight to
        // the local server.
        parcel.setDomainType(RequestParcel.DomainType.OperationAsURL);
        parcel.setOperation(url);
        daemon.sendRequest(parcel);
    }

    @Test
    public void a403FailsWhenForbiddenAndIsSentAgainSilentlyOtherwise() throws Exception {
        PeltenorServiceDaemon daemon = Robolectric.buildService(PeltenorServiceDaemon.class).create().get();
        RecordingClient client = new RecordingClient();
        get(daemon, client, serve("403 Forbidden"));
        // replied matches the reply's class by simple name, here "RequestParcel", together with
        // its result code.
        assertTrue(CloudHost.waitFor(() -> client.replied(RequestParcel.class, RequestParcel.ResultCode.Fail), 30000));

        // another reason, such as an expired token: only the answer to the second try is reported
        get(daemon, client, serve("403 Token expired", "200 OK"));
        // The retry is finished only when the second reply has arrived and nothing is pending or
        // counted as pending.
        assertTrue(CloudHost.waitFor(() -> client.replies.size() > 1 && daemon.pendingRequests.isEmpty()
                && daemon.pendingCount == 0, 30000));
        // Two replies, not three: the "403 Token expired" answer is not reported by itself, only
        // the answer to its retry.
        assertEquals(2, client.replies.size());
        // The reply body has to be decompressed with decomress before its JSON can be read.
        client.replies.get(1).decomress();  // as the daemon's cache keeps it
        // The body {} parses to a JSON object with no keys.
        assertEquals(0, client.replies.get(1).getReponseJSON().length());
    }

    @Test
    public void repliesWithAnErrorStatusGiveTheirConnectionBack() throws Exception {
        PeltenorServiceDaemon daemon = Robolectric.buildService(PeltenorServiceDaemon.class).create().get();
        RecordingClient client = new RecordingClient();
        // one more than the 30 connections of the daemon's pool
        String url = serve(Collections.nCopies(31, "409 Conflict").toArray(new String[0]));
        // All 31 requests go to the same server, which answers each one with 409.
        for (int i = 0; i < 31; i++)
            get(daemon, client, url);
        // With a pool of 30, the 31st request can only be sent once an earlier request has given
        // back its connection after the error reply.
        assertTrue(CloudHost.waitFor(() -> client.replies.size() == 31, 30000));
    }

    @Test
    public void aGoogleTokenThatCantBeHadIsReportedAsAnError() {
        // an account whose authenticator is gone: the token request fails
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The shadow adds a Google account with no authenticator behind it, so asking for its
        // token fails.
        shadowOf(accounts).addAccount(new Account("anna@example.com", "com.google"));
        final List<Integer> replies = new ArrayList<Integer>();

        // The Handler is made on the test's thread, which under Robolectric runs the main looper.
        new GoogleTokenExtender().extendGoogleToken(RuntimeEnvironment.getApplication(), "com.google", "anna@example.com",
                "old-token", new Handler(message -> replies.add(message.what)));
        // Idling the main looper delivers the message posted by the extender before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one message arrives, and its what is -1.
        assertEquals("[-1]", replies.toString());
    }
}
