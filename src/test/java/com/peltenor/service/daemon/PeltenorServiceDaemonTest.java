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

import java.util.ArrayList;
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
        final CloudHost host = CloudHost.start();
        try {
            // what a remembered login leaves behind once its server token is gone
            new AuthSession(null, "anna", 0, null, "anna-pass", true).save(RuntimeEnvironment.getApplication());
            assertFalse(host.daemon.isLoggedIn());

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
        PeltenorServiceDaemon daemon = Robolectric.buildService(PeltenorServiceDaemon.class).create().get();
        RequestParcel parcel = new GetUserProfileParcel("com.example.app", "1");
        parcel.setNoConnectionReaction(RequestParcel.NoConnectionReaction.Resend);
        parcel.setResultCode(RequestParcel.ResultCode.Fail, PeltenorCloudError.GeneralServerError);

        daemon.onParcelResponse(parcel, false);

        assertTrue(daemon.pendingRequests.contains(parcel));
    }

    @Test
    public void aGoogleTokenThatCantBeHadIsReportedAsAnError() {
        // an account whose authenticator is gone: the token request fails
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(new Account("anna@example.com", "com.google"));
        final List<Integer> replies = new ArrayList<Integer>();

        new GoogleTokenExtender().extendGoogleToken(RuntimeEnvironment.getApplication(), "com.google", "anna@example.com",
                "old-token", new Handler(message -> replies.add(message.what)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[-1]", replies.toString());
    }
}
