/*
 * Handles the AccountManager result of an auth token request made for a LoginActivity, and carries
 * on that activity's sign-in. It re-enables the activity's controls first. It then either starts
 * the access screen that the account manager returned, or stores the token on the activity and,
 * when the token is non-empty, registers the service callback and calls login on the remote
 * service. Cancellation invalidates the stored token, and any other failure shows the Google login
 * error dialog.
 */
package com.peltenor.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

class AuthTokenCallback implements AccountManagerCallback<Bundle> {
    final LoginActivity activity;

    AuthTokenCallback(LoginActivity activity) {
        this.activity = activity;
    }

    public void run(AccountManagerFuture<Bundle> future) {
        try {

            activity.setControlsEnabled(true);

            Bundle result = future.getResult();
            // An intent is returned when the user still has to grant access.
            Intent launch = (Intent) result.get(AccountManager.KEY_INTENT);

            if (launch != null) {
                // The outcome comes back to the activity's onActivityResult under request code 86,
                // and no token is stored on this path.
                activity.startActivityForResult(launch, 86);
            } else {
                activity.authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                if(!TextUtils.isEmpty(activity.authToken)) {
                    activity.registerServiceCallback();
                    activity.remoteService.login(activity.getPeltenorApplicationName(), activity.selectedAccount.name, null, 2, activity.authToken, null, true);
                }
            }
        } catch (OperationCanceledException e) {
            AccountManager.get(activity).invalidateAuthToken(activity.selectedAccount.type,
                    activity.authToken);
            Log.v(LoginActivity.TAG, "OnTokenAcquired: " + e.toString());
        } catch (Exception e) {
            activity.showErrorDialog(activity.getString(StringIds.error_google_login));
            Log.v(LoginActivity.TAG, "OnTokenAcquired: " + e.toString());
        }
    }
}
