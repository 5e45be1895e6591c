/*
 * Requests a fresh OAuth2 access token for one Google account from the AccountManager and reports
 * it to a caller's Handler. The account is found by matching the email against the names of
 * accounts of the given type. If a token to invalidate is given, it is dropped from the
 * AccountManager cache first, so getAuthToken cannot hand the same token back. The request is
 * asynchronous: success sends what 0 with the token, and any getResult failure is routed through a
 * local Handler that turns it into what -1. Nothing is sent when no account matches.
 */
package com.peltenor.service.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

public class GoogleTokenExtender {

    static final String TAG = GoogleTokenExtender.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void extendGoogleToken(Context context, String googleAccountName, String googleAccontEmail, final String invalidateToken, final Handler handler) {

        Log.d(TAG, "Extending GOOGLE login token...");

        try {
            final AccountManager manager = AccountManager.get(context);
            final Account[] accounts = manager.getAccountsByType(googleAccountName);
            Account googleAccount = null;
            if (accounts != null) {
                for (final Account a : accounts) {
                    // Exact, case-sensitive match; the first matching account wins.
                    if (a.name.equals(googleAccontEmail)) {
                        googleAccount = a;
                        break;
                    }
                }
            }

            if (googleAccount != null) {
                if (!TextUtils.isEmpty(invalidateToken)) {
                    manager.invalidateAuthToken(googleAccount.type, invalidateToken);
                }
                // Scope string in the oauth2: form, asking for the email and profile scopes
                // separated by a space.
                String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
                // ICS and later use the overload that takes an options Bundle, passed as null
                // here; older versions use the five-argument overload with the same scope and
                // notify flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // notifyAuthFailure is true, so when user consent is needed the result carries
                    // an intent instead of a token, and no message is sent. The Handler built
                    // here binds to the calling thread's Looper, so this must run on a thread
                    // that has one; failures of the request reach handler through it as what -1.
                    final Handler errors = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            Log.d(TAG, "AccountManagerCallback error: " + message.toString());
                            if (handler != null) {
                                Message errorMsg = new Message();
                                errorMsg.what = -1;
                                // The caller gets the Message's string form as obj, not the
                                // exception object itself.
                                errorMsg.obj = message.toString();
                                handler.sendMessage(errorMsg);
                            }
                            // Returning false makes Handler go on to its own handleMessage, which
                            // does nothing for a plain Handler.
                            return false;
                        }
                    });
                    manager.getAuthToken(googleAccount, scope, null, true, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> result) {
                            try {
                                // The callback only runs once the request has finished, so
                                // getResult returns the result Bundle at once or throws.
                                Bundle bundle = result.getResult();
                                String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                if (!TextUtils.isEmpty(authToken)) {
                                    if (handler != null) {
                                        Log.d(TAG, "New GOOGLE login token created");
                                        Message msg = new Message();
                                        // what 0 marks success, with obj holding the token string;
                                        // errors use -1.
                                        msg.what = 0;
                                        msg.obj = authToken;
                                        handler.sendMessage(msg);
                                    }
                                }
                            } catch (Exception ex) {
                                // Cancellation, authenticator and I/O failures from getResult.
                                errors.sendMessage(errors.obtainMessage(-1, ex));
                            }
                        }
                    }, errors);
                } else {
                    // Device version is less than ICE_CREAM_SANDWICH
                    final Handler errors = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            Log.d(TAG, "AccountManagerCallback error: " + message.toString());
                            if (handler != null) {
                                Message errorMsg = new Message();
                                errorMsg.what = -1;
                                errorMsg.obj = message.toString();
                                handler.sendMessage(errorMsg);
                            }
                            return false;
                        }
                    });
                    // Same flow as the branch above without the options Bundle; notifyAuthFailure
                    // is true here as well.
                    manager.getAuthToken(googleAccount, scope, true, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> result) {
                            try {
                                Bundle bundle = result.getResult();
                                String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                if (!TextUtils.isEmpty(authToken)) {
                                    if (handler != null) {
                                        Message msg = new Message();
                                        msg.what = 0;
                                        msg.obj = authToken;
                                        handler.sendMessage(msg);
                                    }
                                }
                            } catch (Exception ex) {
                                errors.sendMessage(errors.obtainMessage(-1, ex));
                            }
                        }
                    }, errors);

                }
            }
        } catch (Exception ex) {
            // Synchronous failures, such as building a Handler on a thread without a Looper, are
            // logged and rethrown to the caller; failures inside the async request arrive as
            // messages instead.
            Log.d(TAG, "getAuthToken", ex);
            throw ex;
        }
    }
}
