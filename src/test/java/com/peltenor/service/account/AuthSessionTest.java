package com.peltenor.service.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltenor.service.PeltenorServiceApplication;
import com.peltenor.start.KeyStoreStandIn;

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
        KeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        new AuthSession(null, "anna", 0, null, "anna-pass", true).setLoginToken(context, "token-1");

        assertTrue(new AuthSession(context).isRemember());
        // the password comes back for the next login, yet the preferences file never holds it
        assertEquals("anna-pass", new AuthSession(context).getPassword());
        assertFalse(context.getSharedPreferences("com.peltenor.appcurl_preferences", Context.MODE_PRIVATE)
                .getAll().toString().contains("anna-pass"));
    }
}
