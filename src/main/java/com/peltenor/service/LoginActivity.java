/*
 * Presents a login screen with three routes into the bound remote service: a typed login name and
 * password, a Facebook session token, and an Android account's OAuth2 token. Typed and Facebook
 * logins go through attemptLogin, which registers the callback and calls remoteService.login. The
 * account route hands its token request to an AuthTokenCallback. Server answers arrive in
 * onServerReponse, and finishIfLoggedIn closes the screen with RESULT_OK once the service reports
 * a login. Controls listed in controlIds stay disabled while no service is bound and while a
 * request is in flight. selectedAccount and authToken hold the account in use and its token so a
 * rejected login can invalidate that token.
 */
package com.peltenor.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenor.service.dialog.ChoiceDialogFragment;
import com.peltenor.service.parcel.PeltenorCloudError;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.service.LoginParcel;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.appcurl.util.Preferences;
import com.peltenor.service.prefs.StoreConfig;
import com.peltenor.service.recievers.ARAdminReceiver;
import com.facebook.Session;
import com.facebook.SessionState;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Several callbacks (onResume, onBoundToService, onServiceStatusChanged, most activity results)
 * end in finishIfLoggedIn, so the screen closes as soon as any path finds an existing login.
 */
public class LoginActivity extends PeltenorBaseActivity {

    static final String TAG= LoginActivity.class.getSimpleName();
;
    /**
     * These controls are enabled and disabled together by setControlsEnabled. Ids that the
     * inflated layout lacks are skipped there rather than failing.
     */
    private static final int[] controlIds= {
        ViewIds.editTextLogin,
        ViewIds.editTextPassword,
        ViewIds.checkBoxRememberMe,
        ViewIds.btnLogin,
        ViewIds.btnCreateAccount,
        ViewIds.linkForgotPassword,
        ViewIds.btnLoginFacebook,
        ViewIds.btnLoginGoogle,
    };

    private ComponentName adminComponent;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the layout cannot be inflated, the activity logs and finishes. The return keeps
        // bindViews from running against views that do not exist.
        try {
            setContentView(LayoutIds.login_screen);
        }
        catch(Exception e) {
            Log.d(TAG, "onCreate", e);
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adminComponent= new ComponentName(this, ARAdminReceiver.class);
        bindViews();
    }

    @Override
    public boolean ensureLoggedIn() {
        return true;
    }

    private void bindViews() {

        ImageView ivMarketIcon= (ImageView) findViewById(ViewIds.iconMarket);
        TextView ivMarketLabel= (TextView) findViewById(ViewIds.labelMarket);
        ivMarketIcon.setImageResource(StoreConfig.store.getIconRes());
        ivMarketLabel.setText(StoreConfig.store.getLabel());

        {
            // Remember-me starts checked on every creation. The listener is attached after
            // setChecked(true), so that initial check does not write the "saveLogin" preference;
            // only later user toggles do.
            CompoundButton checkBoxRememberMe= (CompoundButton) findViewById(ViewIds.checkBoxRememberMe);
            if(checkBoxRememberMe != null) {
                checkBoxRememberMe.setChecked(true);
                checkBoxRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Preferences.putBoolean(LoginActivity.this, "saveLogin", isChecked);
                    }
                });
            }
        }

        {
            final ViewGroup layoutPeltenorLogin= (ViewGroup) findViewById(ViewIds.layoutPeltenorLogin);
            final ViewGroup layoutForgotPassword= (ViewGroup) findViewById(ViewIds.layoutForgotPassword);
            Button btnLogin= (Button) findViewById(ViewIds.btnLogin);
            if (btnLogin != null) {
                // When googleApiAvailable is true, the password form and forgot-password link
                // start hidden. The first press of btnLogin then only reveals them and focuses the
                // login field, and a second press calls attemptLogin.
                layoutPeltenorLogin.setVisibility(StoreConfig.googleApiAvailable ? View.GONE : View.VISIBLE);
                layoutForgotPassword.setVisibility(StoreConfig.googleApiAvailable ? View.GONE : View.VISIBLE);

                btnLogin.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewGroup layoutPeltenorLogin= (ViewGroup) findViewById(ViewIds.layoutPeltenorLogin);
                        ViewGroup layoutForgotPassword= (ViewGroup) findViewById(ViewIds.layoutForgotPassword);
                        if (layoutPeltenorLogin.getVisibility() != ViewGroup.VISIBLE) {
                            layoutPeltenorLogin.setVisibility(ViewGroup.VISIBLE);
                            layoutForgotPassword.setVisibility(ViewGroup.VISIBLE);
                            ((EditText) findViewById(ViewIds.editTextLogin)).requestFocus();
                        } else {
                            attemptLogin(false, null);
                        }
                    }
                });
            }
        }

        {
            Button btnLoginFacebook= (Button) findViewById(ViewIds.btnLoginFacebook);
            if (btnLoginFacebook != null) {
                btnLoginFacebook.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Any earlier session is closed and its cached token cleared, so each
                        // press opens a fresh session with read permissions. The rest of the flow
                        // continues in sessionCallback.
                        if(Session.getActiveSession() != null) {
                            Session.getActiveSession().closeAndClearTokenInformation();
                        }
                        Session fbSession= new Session.Builder(LoginActivity.this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
                        Session.setActiveSession(fbSession);
                        Session.OpenRequest request= new Session.OpenRequest(LoginActivity.this);
                        if (request != null) {
                            request.setPermissions(Arrays.asList(StoreConfig.READ_PERMISSIONS));
                            fbSession.addCallback(sessionCallback);
                            fbSession.openForRead(request);
                        }
                    }
                });
            }
        }

        {
            ViewGroup layoutGoogleLogin= (ViewGroup) findViewById(ViewIds.layoutGoogleLogin);
            Button btnLoginGoogle= (Button) findViewById(ViewIds.btnLoginGoogle);
            if (btnLoginGoogle != null) {
                // The Google layout is shown in exactly the opposite case from the password
                // layout, so a device with Google APIs starts with the account button as the
                // visible route.
                layoutGoogleLogin.setVisibility(StoreConfig.googleApiAvailable ? View.VISIBLE : View.GONE);
                btnLoginGoogle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performAccountLogin("com.google");
                    }

                });
            }
        }

        {
            TextView textSignupHint= (TextView) findViewById(ViewIds.textSignupHint);
            if (textSignupHint != null) {
                textSignupHint.setText(StoreConfig.googleApiAvailable ? StringIds.label_signup_hint : StringIds.label_signup_hint_no_google);
            }
        }

        {
            TextView tvSignUp= (TextView) findViewById(ViewIds.btnCreateAccount);
            if(tvSignUp != null) {
                tvSignUp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent= new Intent(LoginActivity.this, SignInActivity.class);
                        // Request code 457 makes onActivityResult check whether sign-up left the
                        // service logged in, and show invalid-login otherwise.
                        startActivityForResult(intent, 457);
                    }
                });
            }
        }

        {
            TextView linkForgotPassword= (TextView) findViewById(ViewIds.linkForgotPassword);
            if(linkForgotPassword != null) {
                linkForgotPassword.setClickable(true);
                linkForgotPassword.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent= new Intent(LoginActivity.this, RecoverPasswordActivity.class);
                        // For request code 456, onActivityResult copies the recovery screen's
                        // result code into this activity's result and finishes.
                        startActivityForResult(intent, 456);
                    }
                });
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing Back broadcasts the forced-logout action and returns false without calling
        // super, so this method does no default key-up handling.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            Intent intent= new Intent();
            intent.setAction("com.peltenor.service.ACTION_LOGOUT_FORCED");
            sendBroadcast(intent);
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected void attemptLogin(boolean withToken, String accessToken) {
        // The callback is registered before the request so the server's answer reaches
        // onServerReponse on this activity.
        registerServiceCallback();
        boolean remember= true;
        CompoundButton checkBoxRememberMe= (CompoundButton) findViewById(ViewIds.checkBoxRememberMe);
        if(checkBoxRememberMe != null) {
            remember= checkBoxRememberMe.isChecked() || withToken;
            checkBoxRememberMe.setChecked(remember);
        }
        EditText editTextLogin= (EditText) findViewById(ViewIds.editTextLogin);
        EditText editTextPassword= (EditText) findViewById(ViewIds.editTextPassword);
        if (editTextLogin == null || editTextPassword == null) {
            return;
        }
        try {
            String login= editTextLogin.getText().toString().trim();
            String password= editTextPassword.getText().toString().trim();
            if (!withToken || TextUtils.isEmpty(accessToken)) {
                if(TextUtils.isEmpty(login)) {
                    editTextLogin.requestFocus();
                    // Validation failures are thrown so the catch below shows their localized
                    // message. Any other exception, such as a RemoteException from the service, is
                    // shown by its toString().
                    throw new IllegalArgumentException(getString(StringIds.error_empty_field));
                }
                if(TextUtils.isEmpty(password)) {
                    editTextPassword.requestFocus();
                    throw new IllegalArgumentException(getString(StringIds.error_empty_field));
                }
            }
            if (AppUtils.EMAIL_PATTERN.matcher(login).matches()) {
                remoteService.login(getPeltenorApplicationName(), login, null, withToken ? 1 : 0, withToken ? accessToken : null, password, remember);
            }
            else {
                remoteService.login(getPeltenorApplicationName(), null, login, withToken ? 1 : 0, withToken ? accessToken : null, password, remember);
            }
            // Progress is shown only after login returns without throwing, so a failed call never
            // leaves the spinner up.
            showProgress(getString(StringIds.logging_in));
        }
        catch(IllegalArgumentException e) {
            showErrorDialog(e.getLocalizedMessage());
        }
        catch (Exception e) {
            showErrorDialog(e.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Controls are enabled only if the service is already bound at start. Otherwise
        // onBoundToService enables them later.
        updateControlsState();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
    }

    @Override
    protected void onResume() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        super.onResume();
        // Any progress left from an earlier request is cleared first. updateControlsState then
        // disables everything again if the service is not bound, because hideProgress enables all
        // controls unconditionally.
        hideProgress();
        updateControlsState();
        finishIfLoggedIn();
    }

    @Override
    protected boolean shouldInterceptBack() {
        // Back handling here always cancels and finishes, returning false.
        setResult(RESULT_CANCELED);
        finish();
        return false;
    }

    final void setControlsEnabled(boolean enabled) {
        for(int id : controlIds) {
            View view= findViewById(id);
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    private void updateControlsState() {
        setControlsEnabled(remoteService != null);
    }

    @Override
    public void showProgress(String message) {
        // A null message falls back to the connecting-to-server text.
        if (message == null) {
            message= getString(StringIds.connecting_to_server);
        }

        Button btnLogin= (Button) findViewById(ViewIds.btnLogin);
        ProgressBar progressBarLogin= (ProgressBar) findViewById(ViewIds.progressBarLogin);
        // The login button is swapped for the spinner only when both views exist. Other controls
        // are still disabled below either way.
        if (btnLogin != null && progressBarLogin != null) {
            btnLogin.setVisibility(View.INVISIBLE);
            progressBarLogin.setVisibility(View.VISIBLE);
        }

        setControlsEnabled(false);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void hideProgress() {
        // Enables every control regardless of binding. Callers that need the binding state call
        // updateControlsState afterwards.
        super.hideProgress();

        setControlsEnabled(true);

        Button btnLogin= (Button) findViewById(ViewIds.btnLogin);
        ProgressBar progressBarLogin= (ProgressBar) findViewById(ViewIds.progressBarLogin);
        if (btnLogin != null && progressBarLogin != null) {
            btnLogin.setVisibility(View.VISIBLE);
            progressBarLogin.setVisibility(View.INVISIBLE);
        }
    }

    protected void registerServiceCallback() {
        // Does nothing while the service is unbound. Registration failures are only logged, and a
        // login that follows will not get its response through this activity.
        if(remoteService != null) {
            try {
                remoteService.registerCallback(getPeltenorApplicationName(), remoteCallback);
            }
            catch(RemoteException e) {
                Log.d(TAG, "onServiceConnected", e);
            }
            catch (Exception e) {
                Log.d(TAG, "onServiceConnected", e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The Facebook session gets every result first, whatever the request code, so its open and
        // permission flows can complete.
        if(Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, intent);
        }
        registerServiceCallback();
        switch (requestCode) {
        case 86:
            // Repeats the account login with the remembered account only when the result is OK.
            if (RESULT_OK == resultCode && selectedAccount != null) {
                loginWithAccount(selectedAccount);
            }
            break;
        case 456:
            setResult(resultCode);
            finish();
            break;
        case 457:
            // A return from sign-up that still leaves the service logged out is reported as an
            // invalid login.
            if(!finishIfLoggedIn()) {
                showErrorDialog(getString(StringIds.error_invalid_login));
            }
            break;
        case 459:
            // Control state is refreshed first so the screen is usable whether or not
            // administration was enabled.
            updateControlsState();
            if (resultCode != RESULT_OK) {
                Log.i(TAG, "Administration enable FAILED!");
                showErrorDialog(getString(StringIds.admin_init_failed));
            } else {
                Log.i(TAG, "Administration enabled");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns true only when a bound service reports a login. In that case the activity is already
     * finishing with RESULT_OK. A RemoteException shows its message and counts as not logged in.
     */
    private boolean finishIfLoggedIn() {
        boolean loggedIn= false;
        try {
            if(remoteService != null && remoteService.isLoggedIn()) {
                setResult(RESULT_OK);
                finish();
                loggedIn= true;
            }
        }
        catch(RemoteException e) {
            showErrorDialog(e.getLocalizedMessage());
        }
        return loggedIn;
    }

    @Override
    public void onBoundToService() {
        super.onBoundToService();
        // Binding is the first point where controls can be enabled and an existing login can be
        // detected.
        updateControlsState();
        finishIfLoggedIn();
    }

    @Override
    public boolean onServerReponse(RequestParcel requestParcel) {

        // Responses are matched by the parcel's simple class name. Everything other than
        // LoginParcel is passed to the base class.
        String parcelClassName= requestParcel.getParcelClassName();
        if(LoginParcel.class.getSimpleName().equals(parcelClassName)) {

            hideProgress();
            // This failure means a Facebook login needs an email and password. Given
            // {"error":{"hint":{"email":"e","username":"u"}}}, the sign-up screen opens with EMAIL
            // "e" and USER_NAME "u", and gender only if present. A JSON error is logged, and
            // sign-up still opens with any extras copied so far.
            if(RequestParcel.ResultCode.Fail.equals(requestParcel.getResultCode()) && PeltenorCloudError.FbEnterEmailAndPassword.equals(requestParcel.getErrorCode())) {
                // Open sign-up prefilled with the hint the server sent back
                Intent intent= new Intent(this, SignInActivity.class);
                JSONObject jObject= requestParcel.getReponseJSON();
                if(jObject != null) {
                    try {
                        if(jObject.has("error")) {
                            jObject= jObject.getJSONObject("error");
                            if(jObject.has("hint")) {
                                jObject= jObject.getJSONObject("hint");
                                if(jObject.has("email")) {
                                    intent.putExtra(SignInActivity.EMAIL, jObject.getString("email"));
                                }
                                if(jObject.has("username")) {
                                    intent.putExtra(SignInActivity.USER_NAME, jObject.getString("username"));
                                }
                                if(jObject.has("gender")) {
                                    intent.putExtra(SignInActivity.GENDER, jObject.getString("gender"));
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.d(TAG, "onServerReponse:LoginParcel", e);
                    }
                }
                startActivityForResult(intent, 457);
                return false;
            }
            // Any other login answer either closes the screen or, when the service is still logged
            // out, invalidates the cached account token. Clearing selectedAccount and authToken
            // makes the next account attempt fetch a new token.
            if(!finishIfLoggedIn()) {
                AccountManager accountManager= AccountManager.get(this);
                if(selectedAccount != null && !TextUtils.isEmpty(authToken)) {
                    accountManager.invalidateAuthToken(selectedAccount.type, authToken);
                    selectedAccount= null;
                    authToken= null;
                }
                showErrorDialog(getString(StringIds.error_invalid_login));
            }
            return false;
        }
        return super.onServerReponse(requestParcel);
    }

    @Override
    public void onServiceStatusChanged() {
        super.onServiceStatusChanged();
        finishIfLoggedIn();
    }

    /**
     * An exception is shown but the state is still examined. With publish_actions granted, the
     * session token is sent as a token login. An open session without it requests the publish
     * permissions instead, so the token login waits for a later callback that has them. The last
     * case posts to mHandler to re-enable controls and report an invalid login.
     */
    Session.StatusCallback sessionCallback= new Session.StatusCallback() {

        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            if(exception != null) {
                showErrorDialog(exception.getLocalizedMessage());
            }
            if (SessionState.OPENED.equals(state) || SessionState.OPENED_TOKEN_UPDATED.equals(state)) {
                if(hasPublishPermission(session)) {
                    attemptLogin(true, session.getAccessToken());
                }
                else if(session.isOpened()) {
                    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(LoginActivity.this, Arrays.asList(StoreConfig.PUBLISH_PERMISSIONS)));
                }
                else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setControlsEnabled(true);
                            showErrorDialog(getString(StringIds.error_invalid_login));
                        }
                    });
                }
            }
        }
    };

    private boolean hasPublishPermission(Session session) {
        // A null session counts as having no publish permission.
        return session != null && session.getPermissions().contains("publish_actions");
    }

    /**
     * accounts is kept as a field so the choice dialog's listener can index it by the position the
     * user picked.
     */
    Account[] accounts;
    Account selectedAccount;
    String authToken;

    /**
     * No accounts of the type opens the system add-account screen and does not log in. Exactly one
     * account logs in directly. Two or more show a choice dialog whose names are in the same order
     * as accounts.
     */
    public void performAccountLogin(String accountTypeName) {
        AccountManager accountManager= AccountManager.get(this);
        accounts= accountManager.getAccountsByType(accountTypeName);

        if (accounts == null || accounts.length < 1) {
            Intent intent= new Intent(Settings.ACTION_ADD_ACCOUNT);
            startActivity(intent);
        }
        else if(accounts.length == 1) {
            loginWithAccount(accounts[0]);
        }
        else {
            String[] accountNames= new String[accounts.length];
            int i= 0;
            for (Account account : accounts) {
                accountNames[i++]= account.name;
            }
            new ChoiceDialogFragment(getString(StringIds.choose_account), accountNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes the accounts array, in the same order as the names shown. The
                    // dialog outlives a configuration change, so it logs in through its current owner.
                    ((LoginActivity) ((Dialog) dialog).getOwnerActivity()).loginWithAccount(accounts[which]);
                }
            }).show(getSupportFragmentManager(), "CHOOSE_DIALOG");
        }
    }

    /**
     * Disables the controls, records the account, and invalidates any previously held token before
     * requesting a new one with the Google userinfo email and profile scopes. The token result
     * goes to AuthTokenCallback. A synchronous failure is logged and shown as an error.
     */
    private void loginWithAccount(Account account) {
        try {
            setControlsEnabled(false);
            AccountManager accountManager= AccountManager.get(this);
            selectedAccount= account;
            accountManager.invalidateAuthToken(account.type, authToken);
            accountManager.getAuthToken(selectedAccount, "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile", null, this, new AuthTokenCallback(this), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    showErrorDialog(getString(StringIds.error_invalid_login));
                    return false;
                }
            }));
        }
        catch (Exception e) {
            Log.d(TAG, "_loginByAccount", e);
            showErrorDialog(e.toString());
        }
    }
}
