/*
 * Shows one user's profile: name, rank, location, motto, avatar, an action button and up to two
 * device models. Once the service is bound, onBoundToService sends profile and device requests.
 * onServerReponse stores each reply in the shared fields (viewedProfile, loggedInProfile,
 * followers, devices) and calls updateUserDetails, which redraws everything from those fields, so
 * replies may arrive in any order. The main layout stays invisible until a viewed profile exists.
 * A follow or unfollow reply triggers a refetch of the follower lists, which redraws the button.
 */
package com.peltenor.appcurl.profile;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.appcurl.parcel.user.FollowUserParcel;
import com.peltenor.appcurl.parcel.user.GetUserDevicesParcel;
import com.peltenor.appcurl.parcel.user.GetUserFollowersListParcel;
import com.peltenor.appcurl.parcel.user.GetUserFollowingListParcel;
import com.peltenor.appcurl.parcel.user.GetUserProfileParcel;
import com.peltenor.appcurl.parcel.user.UnfollowUserParcel;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.prefs.FadeInImageListener;
import com.peltenor.service.parcel.RequestParcel;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailsFragment extends LoadingFragment {
	static final String TAG = UserDetailsFragment.class.getSimpleName();

	/**
	 * Filled in order with the first device models: with one model the second view is hidden, and
	 * models beyond two are not shown.
	 */
	private static final int[] DEVICE_TEXT_IDS = { R.id.textDevices1, R.id.textDevices2 };

	/**
	 * Stores the id under the key onCreateView reads back; a null or empty id makes the screen
	 * show the logged-in user's own profile.
	 */
	public static Bundle createArguments(String userId) {
		final Bundle arguments = new Bundle();
		arguments.putString("USER_ID_ARG", userId);
		return arguments;
	}

	public static UserDetailsFragment newInstance(final Bundle arguments) {
		final UserDetailsFragment f = new UserDetailsFragment();
		f.setArguments(arguments);
		return f;
	}

	/**
	 * Read from the arguments in onCreateView; used both to request the viewed profile and to
	 * route profile replies.
	 */
	public String userId;
	public int iconSize;
	/**
	 * Null until the own-profile reply arrives, and reset after the profile editor returns.
	 */
	public JSONObject loggedInProfile = null;
	public JSONObject viewedProfile = null;
	/**
	 * Last devices reply, kept whole; updateUserDetails reads its models and platforms.
	 */
	public GetUserDevicesParcel devices = null;
	/**
	 * Only assigned from a followers-list reply's result array; while it is null the button cannot
	 * take the follow/unfollow branch.
	 */
	private JSONArray followers = null;

	final FadeInImageListener avatarListener = new FadeInImageListener();

	/**
	 * The default avatar shows while loading, for an empty URL and on failure; loaded images are
	 * stretched to the view's exact size.
	 */
	final DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
			.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
			.showStubImage(R.drawable.avatar_default)
			.showImageForEmptyUri(R.drawable.avatar_default)
			.showImageOnFail(R.drawable.avatar_default)
			.build();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// getDimension returns pixels as a float; the cast truncates the fraction.
		iconSize = (int) getResources().getDimension(R.dimen.app_details_icon_size);
		View view = inflater.inflate(R.layout.user_details_fragment, container, false);
		// Same key that createArguments writes.
		userId = getPendingArguments().getString("USER_ID_ARG");

		Button button = (Button) view.findViewById(R.id.btnAction);
		// Stays hidden until updateUserDetails decides which action applies.
		button.setVisibility(View.INVISIBLE);

		// The default avatar shows at once, while the main layout, hidden next, waits for a viewed
		// profile.
		ImageView image = (ImageView) view.findViewById(R.id.image1);
		image.setVisibility(View.VISIBLE);
		image.setImageResource(R.drawable.avatar_default);
		
		((ViewGroup) view.findViewById(R.id.layout_main)).setVisibility(View.INVISIBLE);

		return view;
	}

	@Override
	public void onStop() {
		// Drops the view's bitmap while stopped; a null view throws here, and that is only logged
		// so super.onStop still runs.
		try {
			((ImageView) getView().findViewById(R.id.image1)).setImageBitmap(null);
		} catch (Exception ex) {
			Log.d(TAG, "onPause", ex);
		}
		super.onStop();
	}

	@Override
	public void bindArguments(final Bundle args, final boolean fromNewIntent) {
		super.bindArguments(args, fromNewIntent);
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();
		Log.i(TAG, "onBoundToService");
		
		// The loading state lasts until updateUserDetails reaches showContentDelayed.
		showLoading();

		// The own profile is fetched when it is not yet loaded and either the service reports a
		// login or no user id was given; a failure is only logged, so the requests below still go
		// out.
		try {
			// the logged-in user's own profile is requested with a null user id
			if ((loggedInProfile == null && getRemoteService() != null && getRemoteService().isLoggedIn())
					|| (loggedInProfile == null && TextUtils.isEmpty(userId))) {
				getServiceActivity().sendRequestToServer(new GetUserProfileParcel(getServiceActivity().getPeltenorApplicationName(), null), null);
			}
		} catch (Exception ex) {
			Log.d(TAG, "onBoundToService", ex);
		}
		
		// With an empty id no separate request is needed, because the own-profile reply fills
		// viewedProfile too.
		if (viewedProfile == null && !TextUtils.isEmpty(userId)) {
			getServiceActivity().sendRequestToServer(new GetUserProfileParcel(getServiceActivity().getPeltenorApplicationName(), userId), null);
		}
		// Devices are requested on every bind, even with a null or empty id.
		getServiceActivity().sendRequestToServer(new GetUserDevicesParcel(getServiceActivity().getPeltenorApplicationName(), userId), null);
	}

	/**
	 * Rebuilds every view from the cached fields and is called after each reply, so each call must
	 * show a complete picture of whatever has arrived. It returns early until viewedProfile
	 * exists. An exception, such as a JSON type error, is logged and leaves the remaining views
	 * and the loading state as they were.
	 */
	protected void updateUserDetails() {
		try {
			if (viewedProfile == null) return;
			final View view = getView();
			ViewGroup layoutMain = (ViewGroup) view.findViewById(R.id.layout_main);
			if (layoutMain.getVisibility() != View.VISIBLE) {
				layoutMain.setVisibility(View.VISIBLE);
			}
			
			String val;
			TextView text;

			text = (TextView) view.findViewById(R.id.text1);
			val = null;
			// A non-empty full name wins, else the username; for example {"fullname":"",
			// "username":"u1"} shows u1, and with neither key the text is cleared.
			if (viewedProfile.has("fullname") && !TextUtils.isEmpty(viewedProfile.getString("fullname"))) {
				val = viewedProfile.getString("fullname");
			} else if (viewedProfile.has("username")) {
				val = viewedProfile.getString("username");
			}
			text.setText(val);

			text = (TextView) view.findViewById(R.id.textRank);
			val = null;
			// A missing key sets null, which clears text left from an earlier profile; the same
			// holds for location and motto below.
			if (viewedProfile.has("userRank")) {
				val = viewedProfile.getString("userRank");
			}
			text.setText(val);

			text = (TextView) view.findViewById(R.id.textLocation);
			val = null;
			if (viewedProfile.has("location")) {
				val = viewedProfile.getString("location");
			}
			text.setText(val);

			text = (TextView) view.findViewById(R.id.textSubheader);
			val = null;
			if (viewedProfile.has("motto")) {
				val = viewedProfile.getString("motto");
			}
			text.setText(val);

			final ImageView image = (ImageView) view.findViewById(R.id.image1);
			image.setVisibility(View.VISIBLE);
			
			// Loads only a non-empty avatar_large; otherwise the current image, normally the
			// default avatar, stays.
			if (viewedProfile != null && viewedProfile.has("avatar_large") && !TextUtils.isEmpty(viewedProfile.getString("avatar_large"))) {
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(viewedProfile.getString("avatar_large"), image, avatarOptions, avatarListener);
			}

			final Button button = (Button) view.findViewById(R.id.btnAction);
			// The cases are checked in order: another user's profile with followers loaded gives
			// follow or unfollow; the own profile (userId null or equal to the own id) gives edit
			// profile; no logged-in profile gives follow; anything else, such as another user
			// while followers is still null, hides the button.
			if (loggedInProfile != null && loggedInProfile.has("id") && this.userId != null
					&& !this.userId.equals(loggedInProfile.getString("id")) && followers != null) {
				// viewing someone else's profile: follow or unfollow
				final String loggedInId = loggedInProfile.getString("id");
				// Whether the logged-in id is in followers picks unfollow rather than follow.
				if (AppUtils.jsonArrayContains(followers, loggedInId)) {
					button.setText(getString(R.string.btn_unfollow));
					button.setBackgroundResource(R.drawable.btn_red_bg);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							((Button) v).setVisibility(View.INVISIBLE);
							getServiceActivity().sendRequestToServer(new UnfollowUserParcel(getServiceActivity().getPeltenorApplicationName(), userId), null);
						}
					});
				} else {
					button.setText(getString(R.string.btn_follow));
					button.setBackgroundResource(R.drawable.btn_blue_bg);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							((Button) v).setVisibility(View.INVISIBLE);
							getServiceActivity().sendRequestToServer(new FollowUserParcel(getServiceActivity().getPeltenorApplicationName(), userId), null);
						}
					});
				}
				button.setVisibility(View.VISIBLE);
			} else if (loggedInProfile != null && loggedInProfile.has("id")
					&& (this.userId == null || this.userId.equals(loggedInProfile.getString("id")))) {
				// viewing the own profile
				button.setText(getString(R.string.btn_edit_profile));
				// Opens the profile editor only while the service is bound and logged in;
				// onActivityResult matches request code 457 and clears both profiles.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {
							if (getServiceActivity().isServiceBound() && getServiceActivity().getPeltenorService().isLoggedIn()) {
								final Intent intent = new Intent();
								intent.setComponent(new ComponentName("com.peltenor.appcurl", "com.peltenor.service.MyProfileActivity"));
								startActivityForResult(intent, 457);								
							}
						} catch (Exception ex) {
							Log.e(TAG, "onBoundToService", ex);
						}
					}
				});
				button.setVisibility(View.VISIBLE);
			} else if (loggedInProfile == null) {
				// Without a logged-in profile the follow action is still offered.
				button.setText(getString(R.string.btn_follow));
				button.setBackgroundResource(R.drawable.btn_blue_bg);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						((Button) v).setVisibility(View.INVISIBLE);
						getServiceActivity().sendRequestToServer(new FollowUserParcel(getServiceActivity().getPeltenorApplicationName(), userId), null);
					}
				});
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.INVISIBLE);
			}

			ViewGroup layout = (ViewGroup) view.findViewById(R.id.layoutDevices);
			// drop platform icons added by a previous update
			for (int i = 0; i < layout.getChildCount(); ++i) {
				// The index steps back after a removal because the later children shift down one
				// slot.
				if (layout.getChildAt(i).getId() == R.id.platform_image) {
					layout.removeViewAt(i);
					--i;
				}
			}
			// With no models the whole devices row is hidden, platform icons included.
			if (devices == null || devices.getModels() == null || devices.getModels().isEmpty()) {
				layout.setVisibility(View.GONE);
			} else {
				if (devices.getPlatforms() != null && !devices.getPlatforms().isEmpty()) {
					// Each icon is inserted at index 0, so icons sit before the model texts in
					// reverse iteration order.
					for (final DevicePlatform p : (Set<DevicePlatform>) devices.getPlatforms()) {
						final ImageView imageView = new ImageView(getActivity());
						imageView.setId(R.id.platform_image);
						imageView.setImageResource(p.getIconRes());
						final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// setMargins takes pixels, so the 3-pixel gap does not scale with density.
						layoutParams.setMargins(3, 0, 3, 0);
						imageView.setLayoutParams(layoutParams);
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						layout.addView(imageView, 0);
					}
				}

				// Pairs model i with DEVICE_TEXT_IDS[i]; for example, models [A] show A in the
				// first view and hide the second.
				int i = 0;
				for (final int id : DEVICE_TEXT_IDS) {
					text = (TextView) view.findViewById(id);
					if (i < devices.getModels().size()) {
						text.setText((CharSequence) devices.getModels().get(i));
						text.setVisibility(View.VISIBLE);
					} else {
						text.setVisibility(View.GONE);
					}
					++i;
				}
				layout.setVisibility(View.VISIBLE);
			}

			// Reached only when viewedProfile exists and no earlier step threw.
			showContentDelayed();
		} catch (Exception ex) {
			Log.d(TAG, "updateUserDetails", ex);
		}
	}

	@Override
	public void onDataSetChanged(final String tableName, final String newInfo) {
		super.onDataSetChanged(tableName, newInfo);
	}

	@Override
	public boolean onServerReponse(RequestParcel reqParcel) {
		// The parent gets the first pick; unhandled replies are dispatched here by exact class.
		boolean handled = super.onServerReponse(reqParcel);
		if (!handled) {
			if (GetUserProfileParcel.class.equals(reqParcel.getClass())) {
				try {
					// With a user id, a reply tagged with that id is the viewed profile, and any
					// other profile reply, such as the own one requested with null, fills
					// loggedInProfile. Without an id, one reply fills both.
					if (!TextUtils.isEmpty(userId)) {
						if (userId.equals(reqParcel.getUserTag())) {
							viewedProfile = reqParcel.getReponseJSON();
						} else {
							loggedInProfile = reqParcel.getReponseJSON();
						}
					} else {
						viewedProfile = loggedInProfile = reqParcel.getReponseJSON();
					}
					updateUserDetails();
				} catch (Exception ex) {
					Log.d(TAG, "onServerReponse:GetUserProfileParcel", ex);
				}
				handled = true;
			} else if (UnfollowUserParcel.class.equals(reqParcel.getClass())
					|| FollowUserParcel.class.equals(reqParcel.getClass())) {
				// After a follow change, refetches the viewed user's followers, which drive the
				// button, and their following list.
				getServiceActivity().sendRequestToServer(new GetUserFollowersListParcel(getServiceActivity().getPeltenorApplicationName(), userId), null);
				getServiceActivity().sendRequestToServer(new GetUserFollowingListParcel(getServiceActivity().getPeltenorApplicationName(), userId), null);
			} else if (GetUserFollowersListParcel.class.equals(reqParcel.getClass())) {
				try {
					if (reqParcel.getReponseJSON().has("result")) {
						// Replaces followers and redraws; a reply without result keeps the old
						// list.
						followers = reqParcel.getReponseJSON().getJSONArray("result");
						updateUserDetails();
					}
				} catch (Exception ex) {
					Log.d(TAG, "onServerReponse:GetUserFollowersListParcel", ex);
				}
			} else if (GetUserFollowingListParcel.class.equals(reqParcel.getClass())) {
				try {
					if (reqParcel.getReponseJSON().has("result")) {
						// Its content is not stored; the reply only triggers a redraw.
						updateUserDetails();
					}
				} catch (Exception ex) {
					Log.d(TAG, "onServerReponse:GetUserFollowersListParcel", ex);
				}
				handled = true;
			} else if (GetUserDevicesParcel.class.equals(reqParcel.getClass())) {
				// The parcel itself carries the parsed models and platforms.
				devices = (GetUserDevicesParcel) reqParcel;
				updateUserDetails();
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.i(TAG, "onActivityResult: " + requestCode);
		// returning from the profile editor: reload both profiles
		if (requestCode == 457) {
			loggedInProfile = null;
			viewedProfile = null;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
