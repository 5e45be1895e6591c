/*
 * Drives the account screens through Robolectric while the CloudHost rule supplies the server,
 * reached as host.server, and the daemon that holds the login, reached as host.daemon. Each test
 * either starts at a screen that sends the user to the login screen, or logs in through the daemon
 * first and then starts a screen and waits for its service binding. Answers arrive asynchronously,
 * so every check waits on CloudHost.waitFor. Results are read in three ways: from the screen's
 * error dialog fragment, from the activity's result code, and from the server over plain HTTP. The
 * helpers at the end wrap these steps.
 */
package com.peltenor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peltenor.service.account.AuthSession;
import com.peltenor.start.CloudHost;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The account screens as a person uses them, against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
public class AccountScreensTest {

    /**
     * This is the token type stored with the chosen account's token below; the account manager
     * hands back a stored token only for the same account and the same type.
     */
    private static final String GOOGLE_SCOPE =
            "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

    /**
     * JUnit applies a rule only through a public field; this one provides the server and daemon
     * that every test here uses.
     */
    @Rule
    public final CloudHost host = new CloudHost();

    @Test
    public void aScreenNeedingALoginOpensTheLoginScreenAndGoesOnAfterIt() {
        // setup runs create, start and resume, and with nobody logged in the profile screen then
        // asks for the login screen for a result.
        ActivityController<MyProfileActivity> profile = Robolectric.buildActivity(MyProfileActivity.class).setup();
        final MyProfileActivity profileScreen = profile.get();
        assertTrue(CloudHost.waitFor(() -> shadowOf(profileScreen).peekNextStartedActivityForResult() != null, 30000));
        // peek only looks at the request; get takes it off the queue so that later checks see the
        // next request.
        IntentForResult asked = shadowOf(profileScreen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The profile is paused and stopped, as it would be while the login screen covers it.
        profile.pause().stop();

        // The login screen is built from the very intent the profile sent.
        final LoginActivity login = start(LoginActivity.class, asked.intent);
        click(login, ViewIds.btnLogin); // the first press shows the login form
        type(login, ViewIds.editTextLogin, "anna");
        type(login, ViewIds.editTextPassword, "wrong-pass");
        click(login, ViewIds.btnLogin);
        // The wrong password comes back as an error dialog, and its text must be the invalid-login
        // message.
        assertTrue(CloudHost.waitFor(() -> error(login) != null, 30000));
        assertEquals(login.getString(StringIds.error_invalid_login), error(login));

        type(login, ViewIds.editTextPassword, "anna-pass");
        click(login, ViewIds.btnLogin);
        assertTrue(CloudHost.waitFor(() -> login.isFinishing(), 30000));
        // With the correct password, the login screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // remember me was ticked: the login is kept for the next start
        assertTrue(new AuthSession(RuntimeEnvironment.getApplication()).isAuthenticated());

        // The OK result is handed to the profile before it restarts, as on returning from the
        // login; the profile then loads and shows the user's full name.
        shadowOf(profileScreen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        profile.restart().resume();
        assertTrue(CloudHost.waitFor(() -> profileScreen.findViewById(ViewIds.layoutMain).isShown(), 30000));
        assertEquals("Anna Kowalska", text(profileScreen, ViewIds.textUserName));
    }

    @Test
    public void logsInWithFacebookOrAGoogleAccount() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity login = controller.get();
        // Buttons are pressed only after the screen is bound to its service.
        assertTrue(CloudHost.waitFor(() -> login.isServiceBound(), 30000));
        // Facebook, for an e-mail the server has no account for: its hint opens the sign-up
        click(login, ViewIds.btnLogin);
        type(login, ViewIds.editTextLogin, "zoe@example.com");
        click(login, ViewIds.btnLoginFacebook);
        assertTrue(CloudHost.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 30000));
        Intent signUp = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals("zoe@example.com", signUp.getStringExtra(SignInActivity.EMAIL));
        assertEquals("zoe", signUp.getStringExtra(SignInActivity.USER_NAME));

        // Google, with two accounts on the device: the chooser asks which one
        AccountManager accounts = AccountManager.get(login);
        // Two accounts of the same type are added, and only the second one gets a token, so the
        // chooser lists both and item 1 must be that second account.
        Account anna = new Account("anna@example.com", "com.google");
        shadowOf(accounts).addAccount(new Account("zed@example.org", "com.google"));
        shadowOf(accounts).addAccount(anna);
        accounts.setAuthToken(anna, GOOGLE_SCOPE, "google-token-of-anna");
        click(login, ViewIds.btnLoginGoogle);
        // the device is turned while the chooser is open
        final LoginActivity turned = controller.recreate().get();
        assertTrue(CloudHost.waitFor(() -> turned.isServiceBound(), 30000));
        // The chooser is a dialog fragment, so it is found under its tag on the recreated activity
        // and still answers the click.
        AlertDialog chooser = (AlertDialog) dialog(turned, "CHOOSE_DIALOG").getDialog();
        shadowOf(chooser).clickOnItem(1);
        assertTrue(CloudHost.waitFor(() -> turned.isFinishing(), 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
        // Picking the account that has a token finishes the screen and leaves the daemon logged
        // in.
        assertTrue(host.daemon.isLoggedIn());
    }

    @Test
    public void signsUpAndIsThenLoggedIn() {
        // Started with no intent; valid values in every field create the account and log it in.
        final SignInActivity signUp = start(SignInActivity.class, null);
        type(signUp, ViewIds.editTextLogin, "zoe_new");
        type(signUp, ViewIds.editTextEmail, "zoe@example.com");
        type(signUp, ViewIds.editTextPassword, "zoe-pass");
        type(signUp, ViewIds.editTextPassword2, "zoe-pass");
        click(signUp, ViewIds.btnCreateAccount);
        assertTrue(CloudHost.waitFor(() -> signUp.isFinishing(), 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertTrue(host.daemon.isLoggedIn());
    }

    @Test
    public void recoversThePasswordWithTheMailedCode() {
        // Built through a controller so the screen can be paused and restarted in the middle of
        // the flow.
        ActivityController<RecoverPasswordActivity> controller = Robolectric.buildActivity(RecoverPasswordActivity.class).setup();
        final RecoverPasswordActivity recover = controller.get();
        assertTrue(CloudHost.waitFor(() -> recover.isServiceBound(), 30000));
        type(recover, ViewIds.editTextEmail, "ben@example.com");
        // On this screen the request button is also btnLogin, and the sent-mail notice appears
        // through the same dialog as errors.
        click(recover, ViewIds.btnLogin);
        assertTrue(CloudHost.waitFor(() -> error(recover) != null, 30000));
        assertEquals(recover.getString(StringIds.reset_pass_mail_sent), error(recover));
        // reading the mail in another app and coming back keeps the code step
        controller.pause().stop().restart().resume();
        assertTrue(CloudHost.waitFor(() -> recover.isServiceBound(), 30000));
        // After the restart, the have-code box stays ticked and the code field is shown.
        assertTrue(((CompoundButton) recover.findViewById(ViewIds.checkBoxHaveCode)).isChecked());
        assertTrue(recover.findViewById(ViewIds.editTextCode).isShown());

        // The code is read from the server's record for that e-mail, as the mail would carry it.
        type(recover, ViewIds.editTextCode, host.server.recoveryCode("ben@example.com"));
        type(recover, ViewIds.editTextPassword, "ben-new-pass");
        type(recover, ViewIds.editTextPassword2, "ben-new-pass");
        click(recover, ViewIds.btnLogin);
        assertTrue(CloudHost.waitFor(() -> recover.isFinishing(), 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(recover).getResultCode());
        // Setting the new password also logs the user in.
        assertTrue(host.daemon.isLoggedIn());
    }

    @Test
    public void editsTheProfileSetsTheDevicesLocationAndUploadsAnAvatar() throws Exception {
        // Logging in through the daemon first lets the profile open directly instead of asking for
        // the login screen.
        logIn("anna", "anna-pass");
        final MyProfileActivity profile = startProfile();
        assertEquals("Anna Kowalska", text(profile, ViewIds.editTextFullname));
        // After the full name, spinner position 3 is selected, which the server must save as
        // married.
        type(profile, ViewIds.editTextFullname, "Anna K.");
        ((Spinner) profile.findViewById(ViewIds.spinnerStatus)).setSelection(3);
        // Tapping the birthday opens a date picker fragment; its date is set directly and then
        // confirmed with the positive button.
        click(profile, ViewIds.textViewBirthday);
        ((DatePickerDialog) dialog(profile, "datePicker").getDialog()).updateDate(1990, Calendar.MARCH, 15);
        confirm(profile, "datePicker");
        // These two buttons take the device's own language and time zone, which are checked below
        // against the JVM defaults.
        click(profile, ViewIds.btnCurrentLanguage);
        click(profile, ViewIds.btnCurrentTimezone);
        // the device's location, through reverse geocoding and the address picker
        LocationManager locations = (LocationManager) profile.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the location button is pressed, and the simulated fix
        // is sent only after that press.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(profile, ViewIds.btnCurrentLocation);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.405);
        shadowOf(locations).simulateLocation(berlin);
        // The fix becomes a list of address choices in a dialog fragment, and the first choice
        // fills the location field.
        assertTrue(CloudHost.waitFor(() -> dialog(profile, "DIALOG_ADDRESSES") != null, 30000));
        shadowOf((AlertDialog) dialog(profile, "DIALOG_ADDRESSES").getDialog()).clickOnItem(0);
        assertEquals("Berlin, Germany", text(profile, ViewIds.editTextLocation));
        click(profile, ViewIds.btnSave);
        assertTrue(CloudHost.waitFor(() -> profile.isFinishing(), 30000));

        // The saved profile is read back from the server.
        JSONObject saved = onServer("users/1");
        assertEquals("Anna K.", saved.getString("fullname"));
        assertEquals("married", saved.getString("status"));
        // The birthday is stored as epoch milliseconds and formatted here in the default time zone
        // to compare the calendar day.
        assertEquals("1990-03-15", new SimpleDateFormat("yyyy-MM-dd").format(new Date(saved.getLong("birthday"))));
        assertEquals(Locale.getDefault().getLanguage(), saved.getString("language"));
        // Zones are compared by raw offset rather than by ID, so any zone with the same standard
        // offset passes.
        assertEquals(TimeZone.getDefault().getRawOffset(), TimeZone.getTimeZone(saved.getString("timezone")).getRawOffset());
        assertEquals("Berlin, Germany", saved.getString("location"));
        // A tolerance of 0.0001 degrees allows for the double's round trip through JSON.
        assertEquals(52.52, saved.getJSONObject("geo").getDouble("latitude"), 0.0001);

        // a new avatar from the camera, kept on the mounted storage and sent over Wi-Fi (files need it)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An active, connected Wi-Fi network is set before the profile opens again.
        shadowOf((ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
        final MyProfileActivity again = startProfile();
        // a device locale that no available locale equals still selects a language
        Locale.setDefault(new Locale("xx", "YY"));
        click(again, ViewIds.btnCurrentLanguage);
        Spinner languages = (Spinner) again.findViewById(ViewIds.spinnerLanguage);
        // Only the upper bound is checked, so the selection must not run past the end of the list.
        assertTrue(languages.getSelectedItemPosition() < languages.getCount());
        click(again, ViewIds.btnCamera);
        // The camera request goes out as an image-capture intent whose EXTRA_OUTPUT names the file
        // to write.
        IntentForResult camera = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 64 by 64 PNG to that path before reporting success, as a camera app
        // would.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(again).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A readable photo brings up the upload dialog.
        assertTrue(CloudHost.waitFor(() -> dialog(again, "UPLOAD_AVATAR") != null, 30000));
        // a second photo that can't be read leaves the first one drawn
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        click(again, ViewIds.btnCamera);
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // After the second result, the first photo's bitmap is still drawn and has not been
        // recycled.
        assertFalse(((BitmapDrawable) ((ImageView) again.findViewById(ViewIds.imageAvatar)).getDrawable()).getBitmap().isRecycled());
        confirm(again, "UPLOAD_AVATAR");
        assertTrue(CloudHost.waitFor(() -> again.isFinishing(), 30000));
        // The avatar URL saved on the server points at an uploaded image for user 1 under the
        // server's base URL.
        assertTrue(onServer("users/1").getString("avatar").startsWith(host.server.getBaseUrl() + "img/upload-u1-"));
    }

    @Test
    public void savesThePrivacySwitchesAndTheFirstSaveSyncsTheApps() throws Exception {
        logIn("anna", "anna-pass");
        final PrivacySettingsActivity privacy = startPrivacy();
        installPackage("com.example.snapframe"); // app 13 on the server, new since the login's sync
        // Before the first save, the optional settings layout is hidden.
        assertFalse(privacy.findViewById(ViewIds.layoutFBSettingsOptional).isShown());
        click(privacy, ViewIds.switch_show_installed);
        click(privacy, ViewIds.btnSave);
        assertTrue(CloudHost.waitFor(() -> privacy.isFinishing(), 30000));
        // The sync is checked on the server after the screen finishes, waiting until the app list
        // holds the whole id 13.
        assertTrue(CloudHost.waitFor(() -> appsOnServer(1).contains(",13,"), 30000));

        PrivacySettingsActivity again = startPrivacy();
        // A second start reads back the saved switches: the one clicked is on, the future-install
        // one is off, and the optional layout is now shown.
        assertTrue(((CompoundButton) again.findViewById(ViewIds.switch_show_installed)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(ViewIds.switch_show_future_install)).isChecked());
        assertTrue(again.findViewById(ViewIds.layoutFBSettingsOptional).isShown());
    }

    @Test
    public void changesLoginEmailAndPasswordLogsOutAndRemovesTheAccount() throws Exception {
        logIn("ben", "ben-pass");
        // startAccount returns only once the login field is enabled, by which point it holds the
        // current user name.
        final ManageAccountActivity account = startAccount();
        assertEquals("ben", text(account, ViewIds.editTextLogin));
        type(account, ViewIds.editTextLogin, "benjamin");
        type(account, ViewIds.editTextEmail, "benjamin@example.com");
        click(account, ViewIds.btnChangeAccount);
        // The success notice arrives through the error dialog, so it is matched by its text.
        assertTrue(CloudHost.waitFor(() -> account.getString(StringIds.msg_account_updated).equals(error(account)), 30000));
        type(account, ViewIds.editTextPassword, "ben-pass");
        type(account, ViewIds.editTextNewPassword, "ben-pass-2");
        type(account, ViewIds.editTextNewPassword2, "ben-pass-2");
        click(account, ViewIds.btnChangePassword);
        // Changing the password finishes the screen.
        assertTrue(CloudHost.waitFor(() -> account.isFinishing(), 30000));

        ManageAccountActivity again = startAccount();
        click(again, ViewIds.btnLogout);
        // Logging out starts the login screen for a result, and the daemon then drops its login.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(CloudHost.waitFor(() -> !host.daemon.isLoggedIn(), 30000));

        // The changed login name and password are accepted at the next login.
        logIn("benjamin", "ben-pass-2");
        final ManageAccountActivity last = startAccount();
        type(last, ViewIds.editTextPassword, "ben-pass-2");
        click(last, ViewIds.btnRemoveAccount);
        // Removing the account needs the password and a press on the confirmation dialog.
        confirm(last, "DIALOG_CONFIRM_ACCOUNT_REMOVAL");
        assertTrue(CloudHost.waitFor(() -> last.isFinishing(), 30000));
        // A removed account ends the screen with RESULT_FIRST_USER, the daemon is logged out, and
        // the user's resource then answers 404.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(last).getResultCode());
        assertFalse(host.daemon.isLoggedIn());
        assertEquals(404, status("users/2"));
    }

    // ---- rules the jobs rest on

    @Test
    public void signUpAsksForALongEnoughLoginAndPasswordTheSamePasswordTwiceAndAnEmail() {
        final SignInActivity signUp = start(SignInActivity.class, null);
        // Each row breaks exactly one rule and names the message expected for it; for example, zoe
        // is too short as a login while zoe_new is not, and zoe is too short as a password while
        // zoe-pass is not.
        String[][] cases = {
            // login, password, repeat, e-mail, the error shown
            { "zoe", "zoe-pass", "zoe-pass", "zoe@example.com", signUp.getString(StringIds.error_string_too_short_login) },
            { "zoe_new", "zoe", "zoe", "zoe@example.com", signUp.getString(StringIds.error_string_too_short_password) },
            { "zoe_new", "zoe-pass", "zoe-pazz", "zoe@example.com", signUp.getString(StringIds.error_passwords_not_match) },
            { "zoe_new", "zoe-pass", "zoe-pass", "zoe.example.com", signUp.getString(StringIds.error_invalid_email) },
        };
        // All cases run on the same screen, and each one overwrites every field before pressing
        // create.
        for (String[] c : cases) {
            type(signUp, ViewIds.editTextLogin, c[0]);
            type(signUp, ViewIds.editTextPassword, c[1]);
            type(signUp, ViewIds.editTextPassword2, c[2]);
            type(signUp, ViewIds.editTextEmail, c[3]);
            click(signUp, ViewIds.btnCreateAccount);
            // The failing case's four values become the assertion message.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2] + "/" + c[3], c[4], error(signUp));
        }
        // No case gets past the checks, so the screen stays open and no user 7 exists on the
        // server.
        assertFalse(signUp.isFinishing());
        assertEquals(404, status("users/7"));
    }

    @Test
    public void aWrongPasswordKeepsTheAccount() throws Exception {
        logIn("chloe", "chloe-pass");
        final ManageAccountActivity account = startAccount();
        type(account, ViewIds.editTextPassword, "not-chloe-pass");
        click(account, ViewIds.btnRemoveAccount);
        confirm(account, "DIALOG_CONFIRM_ACCOUNT_REMOVAL");
        // The wrong password gives an error dialog while the screen stays open, the login is kept,
        // and user 3 still answers 200.
        assertTrue(CloudHost.waitFor(() -> error(account) != null, 30000));
        assertFalse(account.isFinishing());
        assertTrue(host.daemon.isLoggedIn());
        assertEquals(200, status("users/3"));
    }

    @Test
    public void comingBackToTheAccountScreenSavesNothingUnasked() throws Exception {
        logIn("emma", "emma-pass");
        ActivityController<ManageAccountActivity> controller = Robolectric.buildActivity(ManageAccountActivity.class).setup();
        final ManageAccountActivity account = controller.get();
        // Advances the main looper by the half-second delay before the profile is asked for, then
        // waits for the login field to become enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(CloudHost.waitFor(() -> account.findViewById(ViewIds.editTextLogin).isEnabled(), 30000));
        type(account, ViewIds.editTextLogin, "emma_typed_but_not_saved");
        // The screen is left and reopened with an unsaved edit in the login field.
        controller.pause().stop();
        controller.restart().resume();
        assertTrue(CloudHost.waitFor(() -> account.isServiceBound(), 30000));
        // Gives any dialog up to the timeout to appear and ignores the result, because the next
        // line asserts that none did.
        CloudHost.waitFor(() -> error(account) != null, 1000);
        assertEquals(null, error(account));
        // The server still holds the old user name.
        assertEquals("emma", onServer("users/5").getString("username"));
    }

    // ---- helpers

    private void logIn(String login, String password) {
        // Logs in directly through the daemon, without any screen, and waits until the daemon
        // reports the login.
        host.daemon.loginToCloud("test", null, login, 0, null, password, true);
        assertTrue(CloudHost.waitFor(() -> host.daemon.isLoggedIn(), 30000));
    }

    /**
     * Returns only once the profile's main layout is shown.
     */
    private static MyProfileActivity startProfile() {
        final MyProfileActivity profile = start(MyProfileActivity.class, null);
        assertTrue(CloudHost.waitFor(() -> profile.findViewById(ViewIds.layoutMain).isShown(), 30000));
        return profile;
    }

    private static PrivacySettingsActivity startPrivacy() {
        final PrivacySettingsActivity privacy = start(PrivacySettingsActivity.class, null);
        assertTrue(CloudHost.waitFor(() -> privacy.findViewById(ViewIds.layoutMain).isShown(), 30000));
        return privacy;
    }

    /** The profile is asked for half a second after binding. */
    private static ManageAccountActivity startAccount() {
        final ManageAccountActivity account = start(ManageAccountActivity.class, null);
        // Runs half a second of the main looper's delayed work so that the profile request goes
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(CloudHost.waitFor(() -> account.findViewById(ViewIds.editTextLogin).isEnabled(), 30000));
        return account;
    }

    /**
     * Registers a bare package with the shadow package manager so the app sees it as installed.
     */
    private static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** What the server stand-in answers a GET without a login. */
    private JSONObject onServer(String path) {
        // Uses the same 0/ prefix as status, so both read one set of resources; an error status
        // makes openStream throw, and any failure becomes an AssertionError.
        try (InputStream in = new URL(host.server.getBaseUrl() + "0/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String appsOnServer(int user) {
        try {
            // Wraps the joined ids in commas so that a search for ,13, matches only the whole id
            // 13, not 113 or 130.
            return "," + onServer("users/" + user + "/apps").getJSONArray("appIDs").join(",") + ",";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int status(String path) {
        try {
            // Only the response code is read, so a 404 comes back as a value instead of an
            // exception.
            return ((HttpURLConnection) new URL(host.server.getBaseUrl() + "0/" + path).openConnection()).getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends PeltenorBaseActivity> T start(Class<T> screen, Intent intent) {
        // A null intent is allowed and most callers pass one; setup runs the screen up to resumed,
        // and the helper returns only after its service is bound.
        final T activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertTrue(CloudHost.waitFor(() -> activity.isServiceBound(), 30000));
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        CloudHost.waitFor(() -> true, 0);
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no fragment has that tag; the cast assumes that any fragment under the tag
     * is a DialogFragment.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Presses the positive button of the dialog the fragment shows, so the fragment must already
     * be present.
     */
    private static void confirm(FragmentActivity activity, String tag) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The message of the error dialog on show, or null. */
    private static String error(FragmentActivity activity) {
        // Success notices such as the mailed-code and account-updated messages use this same
        // dialog, so this helper returns them too.
        DialogFragment dialog = dialog(activity, PeltenorBaseActivity.DIALOG_ERROR);
        return dialog == null ? null : dialog.getArguments().getString("message");
    }
}

