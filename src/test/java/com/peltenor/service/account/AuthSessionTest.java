package com.peltenor.service.account;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltenor.service.PeltenorServiceApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
public class AuthSessionTest {

    @Test
    public void aStoredSessionIsStillRememberedWhenLoaded() {
        // otherwise an expiring token logs the user out, and the next token wipes the stored login
        Context context = RuntimeEnvironment.getApplication();
        new AuthSession(null, "anna", 0, null, "anna-pass", true).setLoginToken(context, "token-1");

        assertTrue(new AuthSession(context).isRemember());
    }
}
