/*
 * Lets a signed-in user view and edit their profile, which arrives from the server as a JSON
 * object and is shown in a form of text fields, spinners and a birthday picker. Once the base
 * activity is bound to its service, onBoundToService requests the profile. onServerReponse stores
 * the reply in userProfile, and updateControls copies it into the widgets. saveProfile reads the
 * widgets back into a SetUserProfileParcel, and the reply to that parcel closes the screen with
 * RESULT_OK. An avatar picked from the camera or gallery is decoded in loadAvatarFile and sent by
 * uploadNewAvatar, and the GPS fix can be turned into an address through a reverse-geocoding
 * request.
 */
package com.peltenor.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.google.ReverseGeocodingParcel;
import com.peltenor.service.parcel.user.GetUserProfileParcel;
import com.peltenor.service.parcel.user.SetUserProfileParcel;
import com.peltenor.service.parcel.user.UploadAvatarParcel;
import com.peltenor.service.prefs.FadeInImageListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the dismiss listener of its dialogs, this activity stops any location lookup started from
 * this screen when one of them closes.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyProfileActivity extends PeltenorBaseActivity implements DialogInterface.OnDismissListener
{
	private static final String logTag = MyProfileActivity.class.getSimpleName();

	/**
	 * The last profile JSON received from the server, or null until the reply arrives. While it is
	 * null, updateControls hides the main layout and onBoundToService requests the profile.
	 */
	private JSONObject userProfile;
	/**
	 * Path of the image picked as avatar. For a camera shot it is the ".tmp" temp file that
	 * onServerReponse deletes once the upload reply arrives.
	 */
	private String photoFileName;

	private EditText fullnameEdit;
	private EditText sloganEdit;
	private Spinner statusSpinner;
	private Spinner genderSpinner;
	private TextView birthdayLabel;
	private TextView birthdayText;
	private Spinner languageSpinner;
	private EditText websiteEdit;
	private EditText aboutMeEdit;
	private Spinner timezoneSpinner;
	private EditText locationEdit;
	/**
	 * Every zone ID the platform knows. The three lists below are parallel and hold one entry per
	 * distinct display name, so spinner position i maps to timeZoneIdList.get(i) and
	 * timeZones.get(i).
	 */
	private String[] timeZoneIds;
	private ArrayList timeZoneNames = new ArrayList<>();
	private ArrayList timeZones = new ArrayList<>();
	private ArrayList timeZoneIdList = new ArrayList<>();
	/**
	 * Addresses from the last reverse-geocoding reply; when there is more than one, the address
	 * picker dialog is shown.
	 */
	public ArrayList addressMatches = null;

	/**
	 * The chosen birthday, set from the profile's "birthday" milliseconds or by updateBirthday;
	 * saveProfile sends it only when it is non-null.
	 */
	private Date birthday;

	/**
	 * Becomes true only when a single address is accepted for the current fix, and
	 * onLocationChanged resets it. saveProfile adds "geo" only while it is set and a fix exists.
	 */
	boolean hasLocation = false;
	private Location lastLocation = null;
	/**
	 * The decoded local avatar. When non-null it takes precedence over the remote avatar_large
	 * image, and it is what uploadNewAvatar compresses.
	 */
	Bitmap avatarBitmap = null;

	protected final FadeInImageListener imageListener = new FadeInImageListener();
	/**
	 * Stretches the loaded image to fit the view, and shows the default avatar while loading, for
	 * an empty URI and when loading fails.
	 */
	protected final com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions =
			new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).showStubImage(DrawableIds.avatar_default).showImageForEmptyUri(DrawableIds.avatar_default)
					.showImageOnFail(DrawableIds.avatar_default).build();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.user_profile_screen);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The profile is stored as a JSON string, and photoFileName is read back here only when a
		// profile was saved too.
		if (savedInstanceState != null)
			if (savedInstanceState.containsKey("userProfile")) {
				photoFileName = savedInstanceState.getString("_photoImageFileName");
				try {
					userProfile =
							new JSONObject(savedInstanceState.getString("userProfile"));
				} catch (JSONException ignore) {
					// A string that no longer parses counts as no profile, so onBoundToService
					// fetches it again.
					userProfile = null;
				}
			}

		fullnameEdit = (EditText)findViewById(ViewIds.editTextFullname);
		sloganEdit = (EditText)findViewById(ViewIds.editTextSlogan);
		statusSpinner = (Spinner)findViewById(ViewIds.spinnerStatus);
		genderSpinner = (Spinner)findViewById(ViewIds.spinnerGender);
		birthdayLabel = (TextView)findViewById(ViewIds.labelBirthday);
		birthdayText = (TextView)findViewById(ViewIds.textViewBirthday);
		languageSpinner = (Spinner)findViewById(ViewIds.spinnerLanguage);
		websiteEdit = (EditText)findViewById(ViewIds.editTextWebsite);
		aboutMeEdit = (EditText)findViewById(ViewIds.editTextAboutMe);
		timezoneSpinner = (Spinner)findViewById(ViewIds.spinnerTimezone);
		locationEdit = (EditText)findViewById(ViewIds.editTextLocation);

		final Button btnSave = (Button)findViewById(ViewIds.btnSave);
		if (btnSave != null)
			btnSave.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					saveProfile();
				}
			});

		// saveProfile and updateControls index the gender_values array by this spinner's position.
		if (genderSpinner != null) {
			final ArrayAdapter<CharSequence> adapter =
					ArrayAdapter.createFromResource(MyProfileActivity.this, ArrayResources.genders,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			genderSpinner.setAdapter(adapter);
		}

		if (statusSpinner != null) {
			final ArrayAdapter<CharSequence> adapterStatus =
					ArrayAdapter.createFromResource(MyProfileActivity.this, ArrayResources.statuses,
							android.R.layout.simple_spinner_item);
			adapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			statusSpinner.setAdapter(adapterStatus);
		}

		if (languageSpinner != null) {
			final ArrayAdapter<String> adapterLanguages =
					new ArrayAdapter<String>(MyProfileActivity.this, android.R.layout.simple_spinner_item);
			adapterLanguages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Adds one entry for each element of getAvailableLocales, in the same order, so a
			// spinner position is also an index into that array; saveProfile relies on this. A
			// locale with a country shows "language, country", and one without shows only the
			// language.
			final StringBuilder sb = new StringBuilder();
			for (final Locale locale : java.util.Locale.getAvailableLocales()) {
				sb.setLength(0);
				sb.append(locale.getDisplayLanguage());
				if (!TextUtils.isEmpty(locale.getCountry()))
					sb.append(", ").append(locale.getDisplayCountry());
				adapterLanguages.add(sb.toString());
			}
			Log.i(logTag, "Language count: " + adapterLanguages.getCount());

			languageSpinner.setAdapter(adapterLanguages);
		}

		if (timezoneSpinner != null) {
			final ArrayAdapter<String> adapterTimeZones =
					new ArrayAdapter<String>(MyProfileActivity.this, android.R.layout.simple_spinner_item);
			adapterTimeZones.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// A zone whose display name has already been seen is skipped, so of two IDs sharing a
			// name only the first is listed and kept in the parallel lists.
			timeZoneIds = TimeZone.getAvailableIDs();
			for (int i = 0; i < timeZoneIds.length; ++i) {
				if (timeZoneNames.contains(TimeZone.getTimeZone(timeZoneIds[i]).getDisplayName()))
					continue;
				timeZoneNames.add(TimeZone.getTimeZone(timeZoneIds[i]).getDisplayName());
				timeZones.add(TimeZone.getTimeZone(timeZoneIds[i]));
				timeZoneIdList.add(timeZoneIds[i]);
			}
			for (int i = 0; i < timeZoneNames.size(); ++i)
				adapterTimeZones.add((String)timeZoneNames.get(i));
			Log.i(logTag, "Time zone count: " + adapterTimeZones.getCount());

			timezoneSpinner.setAdapter(adapterTimeZones);
		}

		final Button btnCurrentLanguage = (Button)findViewById(ViewIds.btnCurrentLanguage);
		if (btnCurrentLanguage != null)
			btnCurrentLanguage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					selectCurrentLanguage();
				}
			});

		final Button btnCurrentTimezone = (Button)findViewById(ViewIds.btnCurrentTimezone);
		if (btnCurrentTimezone != null)
			btnCurrentTimezone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					selectCurrentTimezone();
				}
			});

		final Button btnCurrentLocation = (Button)findViewById(ViewIds.btnCurrentLocation);
		// The button is shown only on devices that have GPS.
		if (btnCurrentLocation != null) {
			if (isGpsAvailable()) {
				btnCurrentLocation.setVisibility(View.VISIBLE);
				btnCurrentLocation.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v) {
						// If no location is determined yet, a click starts a fix, and the result
						// arrives in onLocationChanged. If one is already determined, the address
						// is requested right away.
						if (!ensureGpsEnabled()) return;
						showProgress(getString(StringIds.obtaining_location), true);
						if (!isLocationDetermined())
							obtainLocation(10 * 1000L, 1000L, true);
						else
							sendRequestToServer(
									new ReverseGeocodingParcel(getPeltenorApplicationName(), getCurrentLocation()),
									getString(StringIds.obtaining_address)
							);
					}
				});
			} else
				btnCurrentLocation.setVisibility(View.GONE);
		}

		final Button btnManagePrivcay = (Button)findViewById(ViewIds.btnManagePrivacy);
		if (btnManagePrivcay != null) {
			btnManagePrivcay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(MyProfileActivity.this, PrivacySettingsActivity.class);
					// onActivityResult handles request codes 459 and 458 the same way: result code
					// 1 from either child closes this screen and calls ensureLoggedIn.
					startActivityForResult(intent, 459);
				}
			});
		}

		final Button btnManageAccount = (Button)findViewById(ViewIds.btnManageAccount);
		if (btnManageAccount != null) {
			btnManageAccount.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(MyProfileActivity.this, ManageAccountActivity.class);
					startActivityForResult(intent, 458);
				}
			});
		}

		// Both the label and the value open the birthday picker, and the chosen date comes back
		// through updateBirthday.
		birthdayLabel.setOnClickListener(birthdayClickListener);
		birthdayText.setOnClickListener(birthdayClickListener);

		// With no profile yet, this call only hides the main layout.
		updateControls();
	}

	@Override
	public AuthLevel getRequiredAuth() {
		return AuthLevel.UserAuth;
	}

	/**
	 * photoFileName is saved even when there is no profile, so a camera shot still points to its
	 * file if the activity is recreated while the camera runs.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("_photoImageFileName", photoFileName);
		if (userProfile != null)
			outState.putString("userProfile", userProfile.toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Does what onCreate does, but reads photoFileName whether or not a profile was saved; a null
	 * bundle clears the profile.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			photoFileName = savedInstanceState.getString("_photoImageFileName");
			if (savedInstanceState.containsKey("userProfile")) {
				try {
					userProfile =
							new JSONObject(savedInstanceState.getString("userProfile"));
				} catch (JSONException ignore) {
					userProfile = null;
				}
			}
		} else
			userProfile = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		stopLocationObtaining();
	}

	/**
	 * Leaves the ImageView without a bitmap while paused; updateControls, called from onStart,
	 * sets it again.
	 */
	@Override
	protected void onPause() {
		final ImageView avatar = (ImageView)findViewById(ViewIds.imageAvatar);
		avatar.setImageBitmap(null);

		super.onPause();
	}

	/**
	 * Picks a decode subsampling factor from the bounds in options, rounding the height against
	 * the target when the image is wider than tall and the width otherwise. For a target of 200 by
	 * 320, an 800 wide by 1200 high image gives round(800/200) = 4, and 1600 by 1200 gives
	 * round(1200/320) = round(3.75) = 4. For 300 by 100, round(100/320) = 0 is raised to 1, and an
	 * image within both limits stays at 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height)
				inSampleSize = Math.round((float)height/(float)reqHeight);
			else
				inSampleSize = Math.round((float)width/(float)reqWidth);
		}
		if (inSampleSize < 1) inSampleSize = 1;

		return inSampleSize;
	}

	/**
	 * Reads only the bounds first, then decodes at the chosen sample size. The new bitmap replaces
	 * the avatar only when decoding succeeds, and each successful load opens the upload dialog.
	 * Any exception is only logged.
	 */
	private void loadAvatarFile(final String fullPathName) {
		try {
			photoFileName = fullPathName;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(photoFileName, options);
			options.inSampleSize = calculateInSampleSize(options, 200, 320);
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// The previous avatar, which the view may be drawing, is recycled only once a new one
			// replaces it there. onPause clears the ImageView for the same reason.
			final Bitmap decoded = BitmapFactory.decodeFile(photoFileName, options);
			if (decoded != null) {
				if (avatarBitmap != null)
					avatarBitmap.recycle();
				avatarBitmap = decoded;
				final ImageView avatar = (ImageView) findViewById(ViewIds.imageAvatar);
				avatar.setVisibility(View.VISIBLE);
				avatar.setImageBitmap(avatarBitmap);
				new AvatarUploadDialog().show(getSupportFragmentManager(), "UPLOAD_AVATAR");
			}
		} catch (Exception e) {
			Log.d(logTag, "preloadAvatarFile", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 458:
			case 459:
				switch (resultCode) {
					case 1:
						setResult(RESULT_CANCELED);
						finish();
						ensureLoggedIn();
						break;
				}
				break;
			// The camera wrote to the file created in onCameraClick, whose path photoFileName
			// kept, possibly across a recreation through the saved state.
			case 1337: // start camera
				if (Activity.RESULT_OK == resultCode) {
					if (!TextUtils.isEmpty(photoFileName))
						loadAvatarFile(photoFileName);
				}
				break;
			case 1338: // start gallery
				if (Activity.RESULT_OK == resultCode && data != null) {
					try {
						// Resolves the picked content URI to a file path through the media DATA
						// column of the first row, because loadAvatarFile decodes from a path.
						final Uri selectedImage = data.getData();
						final String[] filePathColumn = {MediaStore.Images.Media.DATA};
						final Cursor cursor =
								getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						final String pickedFileName;
						try {
							cursor.moveToFirst();
							final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							pickedFileName = cursor.getString(columnIndex);
						} finally {
							cursor.close();
						}
						if (!TextUtils.isEmpty(pickedFileName))
							loadAvatarFile(pickedFileName);
					} catch (Exception e) {
						Log.d(logTag, "onActivityResult", e);
					}
				}
				break;
		}
	}

	/**
	 * Collects the form into JSON and sends it, and onServerReponse finishes with RESULT_OK on the
	 * reply. Gender and status send the value string at the selected position, and language sends
	 * the language code of the locale at its position. Timezone sends the ID at the selected
	 * position, or the first listed ID if the position is out of range.
	 */
	protected void saveProfile() {
		try {
			final JSONObject params = new JSONObject();
			params.put("fullname", fullnameEdit.getText().toString());
			params.put("motto", sloganEdit.getText().toString());
			params.put("home_website", websiteEdit.getText().toString());
			params.put("about_me", aboutMeEdit.getText().toString());
			params.put("location", locationEdit.getText().toString());
			params.put("gender", getResources().
					getStringArray(ArrayResources.gender_values)[genderSpinner.getSelectedItemPosition()]);
			params.put("status", getResources().
					getStringArray(ArrayResources.status_values)[statusSpinner.getSelectedItemPosition()]);
			if (languageSpinner != null)
				params.put("language", Locale.getAvailableLocales()[languageSpinner.getSelectedItemPosition()].
						getLanguage());
			if (timezoneSpinner != null) {
				params.put("timezone", timezoneSpinner.getSelectedItemPosition() < timeZoneIdList.size() ?
					(String)timeZoneIdList.get(timezoneSpinner.getSelectedItemPosition()) : (String)timeZoneIdList.get(0));
			}
			// "birthday" carries epoch milliseconds, and "birthdayDate" carries the same instant
			// formatted in GMT, so its zone suffix is always +0000.
			if (birthday != null) {
				params.put("birthday", birthday.getTime());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				String gmtDateTime = dateFormat.format(birthday);
				params.put("birthdayDate", gmtDateTime);
			}
			if (hasLocation && lastLocation != null) {
				final JSONObject lastLocationJSON = new JSONObject();
				lastLocationJSON.put("latitude", lastLocation.getLatitude());
				lastLocationJSON.put("longitude", lastLocation.getLongitude());
				params.put("geo", lastLocationJSON);
			}

			sendRequestToServer(
					new SetUserProfileParcel(getPeltenorApplicationName(), null, params),
					getString(StringIds.sending_data)
			);
		} catch (IllegalArgumentException e) {
			showErrorDialog(e.getLocalizedMessage());
		} catch (Exception e) {
			showErrorDialog(e.toString());
		}
	}

	/**
	 * Refreshes the form each time the screen becomes visible, which also puts back the avatar
	 * cleared in onPause.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		updateControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back always cancels and finishes this screen.
	 */
	@Override
	protected boolean shouldInterceptBack() {
		setResult(RESULT_CANCELED);
		finish();
		return false;
	}

	final void updateControls() {
		// Each read checks has() first, so a missing key gives empty text or the first spinner
		// entry. Any other exception is only logged and leaves the later widgets unset.
		final ViewGroup layoutMain = (ViewGroup)findViewById(ViewIds.layoutMain);
		layoutMain.setVisibility(userProfile == null ? View.GONE : View.VISIBLE);

		try {
			if (userProfile == null)
				return;

			((TextView)findViewById(ViewIds.textUserName)).setText(
					userProfile.has("fullname") ? userProfile.getString("fullname") :
							(userProfile.has("username") ? userProfile.getString("username") : null));
			((TextView)findViewById(ViewIds.textRank)).setText(userProfile.has("userRank") ? userProfile.getString("userRank") : null);
			((TextView)findViewById(ViewIds.textLocation)).setText(userProfile.has("location") ? userProfile.getString("location") : null);
			((TextView)findViewById(ViewIds.textSlogan)).setText(userProfile.has("motto") ? userProfile.getString("motto") : null);
			final ImageView avatarView = (ImageView)findViewById(ViewIds.imageAvatar);
			avatarView.setVisibility(View.VISIBLE);
			// A local bitmap from the camera or gallery takes precedence over the server URL, so a
			// newly picked avatar is not replaced by the older remote image.
			if (userProfile != null && userProfile.has("avatar_large") &&
					!TextUtils.isEmpty(userProfile.getString("avatar_large")) && avatarBitmap == null)
				ImageLoader.getInstance().displayImage(userProfile.getString("avatar_large"), avatarView,
						displayOptions, imageListener
				);
			else if (avatarBitmap != null)
				avatarView.setImageBitmap(avatarBitmap);
			else
				avatarView.setImageResource(DrawableIds.avatar_default);

			fullnameEdit.setText(userProfile.has("fullname") ? userProfile.getString("fullname") : null);
			sloganEdit.setText(userProfile.has("motto") ? userProfile.getString("motto") : null);
			websiteEdit.setText(userProfile.has("home_website") ? userProfile.getString("home_website") : null);
			aboutMeEdit.setText(userProfile.has("about_me") ? userProfile.getString("about_me") : null);
			locationEdit.setText(userProfile.has("location") ? userProfile.getString("location") : null);

			if (genderSpinner != null) {
				if (userProfile.has("gender")) {
					String str = userProfile.getString("gender");
					// pos ends at the index of the matching value, or at the array length when
					// nothing matches, and the range check then selects the first entry.
					int pos = 0;
					for (String value : getResources().getStringArray(ArrayResources.gender_values)) {
						if (str.equals(value))
							break;
						++pos;
					}
					genderSpinner.setSelection(pos >= genderSpinner.getCount() ? 0 : pos);
				} else
					genderSpinner.setSelection(0);
			}

			if (statusSpinner != null) {
				if (userProfile.has("status")) {
					String str = userProfile.getString("status");
					int pos = 0;
					for (String value : getResources().getStringArray(ArrayResources.status_values)) {
						if (str.equals(value))
							break;
						++pos;
					}
					statusSpinner.setSelection(pos >= statusSpinner.getCount() ? 0 : pos);
				} else
					statusSpinner.setSelection(0);
			}

			if (birthdayText != null) {
				if (userProfile.has("birthday")) {
					try {
						birthday = new Date(userProfile.getLong("birthday"));
						birthdayText.setText(DateFormat.getLongDateFormat(this).format(birthday));
					} catch (final Exception ignore) {
						birthdayText.setText(StringIds.value_please_select_birthday);
					}
				} else
					birthdayText.setText(StringIds.value_please_select_birthday);
			}

			// Matches by language code only, so the first locale with that code is chosen whatever
			// its country; for example, "en" selects the first English entry. With no stored
			// language, the device locale is selected.
			if (languageSpinner != null) {
				if (userProfile.has("language")) {
					final String lang = userProfile.getString("language");
					int pos = 0;
					for (final Locale locale : java.util.Locale.getAvailableLocales()) {
						if (locale.getLanguage().equals(lang))
							break;
						++pos;
					}
					if (pos < languageSpinner.getCount())
						languageSpinner.setSelection(pos);
					else if (languageSpinner.getCount() > 0)
						languageSpinner.setSelection(0);
				} else
					selectCurrentLanguage();
			}

			if (timezoneSpinner != null) {
				// pos stays -1 only when the profile has no timezone, and then the device's zone
				// is selected.
				int pos = -1;
				if (userProfile.has("timezone")) {
					final TimeZone timeZone = TimeZone.getTimeZone(userProfile.getString("timezone"));
					final TimeZone currentZone = TimeZone.getDefault();
					// prefer the device's own zone when it has the same offset as the profile's
					if (timeZone.getRawOffset() == currentZone.getRawOffset()) {
						// Looks for the device's zone among the listed IDs. If that zone was
						// dropped as a duplicate display name, pos runs to the list size.
						pos = 0;
						for (final Object tz : timeZoneIdList) {
							if (TimeZone.getTimeZone((String)tz).equals(currentZone))
								break;
							++pos;
						}
					}
					// The fallback picks the first listed zone with the profile zone's raw offset.
					// If none matches, pos equals the list size and the first entry is selected
					// below. Raw offsets leave out daylight saving, so zones that differ only in
					// their DST rules count as equal.
					if (pos < 0 || pos >= timeZoneNames.size()) {
						pos = 0;
						for (final Object tz : timeZoneIdList) {
							if (TimeZone.getTimeZone((String)tz).getRawOffset() ==
									timeZone.getRawOffset())
								break;
							++pos;
						}
					}
				}

				if (pos < 0) {
					selectCurrentTimezone();
					return;
				}

				if (pos < timezoneSpinner.getCount())
					timezoneSpinner.setSelection(pos);
				else if (timezoneSpinner.getCount() > 0)
					timezoneSpinner.setSelection(0);
			}
		} catch (Exception e) {
			Log.d(logTag, "updateControls", e);
		}
	}

	/**
	 * A profile restored from the saved state is shown without asking the server again.
	 */
	@Override
	public void onBoundToService() {
		super.onBoundToService();
		if (userProfile == null) {
			sendRequestToServer(
					new GetUserProfileParcel(getPeltenorApplicationName(), null),
					getString(StringIds.obtaining_information)
			);
		} else {
			final ViewGroup layoutMain = (ViewGroup)findViewById(ViewIds.layoutMain);
			layoutMain.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * @see com.peltenor.service.PeltenorBaseActivity#onServerReponse(com.peltenor.service.parcel.RequestParcel)
	 */
	@Override
	public boolean onServerReponse(final RequestParcel parcel) {
		boolean responded = false;

		// The camera's temp file is removed as soon as any upload reply arrives, error or not,
		// because checkParcelError is consulted only after this step.
		if (UploadAvatarParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
			if (!TextUtils.isEmpty(photoFileName) && photoFileName.endsWith(".tmp")) {
				final File f = new File(photoFileName);
				if (f.exists())
					f.delete();
			}
		}

		// The do/while(false) lets each branch break out once it has handled the parcel, and a
		// parcel no branch claims falls through to the base class.
		do {
			if (checkParcelError(parcel)) {
				responded = true;
				break;
			}
			if (GetUserProfileParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				hideProgress();
				userProfile = parcel.getReponseJSON();
				updateControls();
				responded = true;
				break;
			}
			if (SetUserProfileParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				hideProgress();
				setResult(RESULT_OK);
				finish();
				responded = true;
				break;
			}
			if (ReverseGeocodingParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				stopLocationObtaining();
				hideProgress();
				addressMatches = ((ReverseGeocodingParcel)parcel).getListOfAddresses();
				// With no match an error is shown. Exactly one match fills the location field and
				// marks the fix as having an address, and several matches open the address picker.
				switch (addressMatches.size()) {
					case 0:
						showErrorDialog(getString(StringIds.error_no_address_info));
						locationEdit.requestFocus();
						break;
					case 1:
						locationEdit.setText((CharSequence)addressMatches.get(0));
						hasLocation = true;
						locationEdit.requestFocus();
						break;
					default:
						AddressPickerDialog.newInstance().show(getSupportFragmentManager(), "DIALOG_ADDRESSES");
						break;
				}
				responded = true;
			}
			if (UploadAvatarParcel.class.getSimpleName().equals(parcel.getParcelClassName())) {
				hideProgress();
				// Copies the new avatar URLs from the upload reply into a profile update, and the
				// reply to that update then closes the screen with RESULT_OK. The base class still
				// receives the upload parcel.
				JSONObject updateInformation = new JSONObject();
				try {
					if (parcel.getReponseJSON().has("avatar"))
						updateInformation.put("avatar", parcel.getReponseJSON().getString("avatar"));
					if (parcel.getReponseJSON().has("avatar_large"))
						updateInformation.put("avatar_large", parcel.getReponseJSON().getString("avatar_large"));
					if (updateInformation.length() > 0) {
						sendRequestToServer(
								new SetUserProfileParcel(getPeltenorApplicationName(), null, updateInformation),
								getString(StringIds.sending_data)
						);
						responded = false;
					} else
						responded = false;
				} catch (final Exception e) {
					showErrorDialog(e.toString());
				}
			}

			if (!responded) responded = super.onServerReponse(parcel);
		} while (false);

		return responded;
	}

	/**
	 * Selects the entry whose locale equals the device default exactly, country included; without
	 * an exact match, the first entry is chosen.
	 */
	final void selectCurrentLanguage() {
		if (languageSpinner != null) {
			final Locale currentLocale = Locale.getDefault();
			int pos = 0;
			for (final Locale locale : java.util.Locale.getAvailableLocales()) {
				if (locale.equals(currentLocale))
					break;
				++pos;
			}
			if (pos < languageSpinner.getCount())
				languageSpinner.setSelection(pos);
			else
				languageSpinner.setSelection(0);
		}
	}

	/**
	 * Matches by raw offset only, so the first listed zone with the device's offset is chosen, and
	 * its ID may differ from the device's own zone ID.
	 */
	final void selectCurrentTimezone() {
		if (timezoneSpinner != null) {
			int pos = 0;
			final TimeZone currentZone = TimeZone.getDefault();
			for (final Object tz : timeZones) {
				if (currentZone.getRawOffset() == ((TimeZone)tz).getRawOffset())
					break;
				++pos;
			}
			if (pos < timezoneSpinner.getCount())
				timezoneSpinner.setSelection(pos);
			else
				timezoneSpinner.setSelection(0);
		}
	}

	/**
	 * Stores the fix and stops further updates. The address is requested here only while
	 * isLocationDetermined() is false, and hasLocation stays false until a single address is
	 * accepted.
	 */
	@Override
	public void onLocationChanged(final Location location) {
		lastLocation = location;
		hasLocation = false;
		hideProgress();
		stopLocationObtaining();
		if (!isLocationDetermined())
			sendRequestToServer(
					new ReverseGeocodingParcel(getPeltenorApplicationName(), location),
					getString(StringIds.obtaining_address)
			);

		super.onLocationChanged(location);
	}

	/**
	 * Puts the bundled default image in the avatar view in place of the decoded bitmap.
	 */
	@Override
	public void onLowMemory() {
		final ImageView avatarView = (ImageView)findViewById(ViewIds.imageAvatar);
		avatarView.setImageResource(DrawableIds.avatar_default);
		avatarView.setVisibility(View.VISIBLE);
		super.onLowMemory();
	}

	private final View.OnClickListener birthdayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			new BirthdayPickerDialog().show(getSupportFragmentManager(), "datePicker");
		}
	};

	/**
	 * month goes straight to Calendar.set, so it is zero-based. Only the date fields are set, so
	 * the hour, minute and second keep the current time of day.
	 */
	public void updateBirthday(int year, int month, int day) {
		final Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		birthday = calendar.getTime();
		try {
			birthdayText.setText(DateFormat.getLongDateFormat(this).format(birthday));
		} catch (final Exception ignore) {
			birthdayText.setText(StringIds.value_please_select_birthday);
		}
	}

	public Date getBirthdayDate() {
		return birthday;
	}

	public void onCameraClick(View v) {
		try {
			// The photo goes to a temp file in the external cache dir with a ".tmp" suffix, which
			// onServerReponse uses to recognise the file and delete it after the upload.
			final File f = File.createTempFile("_peltenor_avatar", ".tmp", getExternalCacheDir());
			photoFileName = f.getAbsolutePath();

			final Uri photoURI = Uri.fromFile(f);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 320);
			startActivityForResult(takePictureIntent, 1337);
		} catch (Exception e) {
			Log.d(logTag, "onCameraClick", e);
		}
	}

	/**
	 * onActivityResult handles the result under code 1338 and resolves it to a file path there.
	 */
	public void onGalleryClick(View v) {
		startActivityForResult(new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1338);
	}

	/**
	 * Does nothing unless external storage is mounted and an avatar has been decoded. The bitmap
	 * is written as PNG, where the quality argument has no effect, to a new temp file whose path
	 * the upload parcel carries. Failures are logged and shown in an error dialog.
	 */
	public void uploadNewAvatar() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && avatarBitmap != null) {
			try {
				final File uploadFile =
						File.createTempFile("avatar", ".png", getExternalCacheDir());
				final ByteArrayOutputStream outstr = new ByteArrayOutputStream();
				avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);

				final FileOutputStream fout = new FileOutputStream(uploadFile);
				fout.write(outstr.toByteArray());
				fout.close();

				sendRequestToServer(
						new UploadAvatarParcel(getPeltenorApplicationName(), uploadFile.getAbsolutePath()),
						getString(StringIds.uploading_avatar)
				);
			} catch (Exception e) {
				Log.d(logTag, "uploadNewAvatar", e);
				showErrorDialog(e.toString());
			}
		}
	}
}
