/*
 * Shows the full details of one app, chosen by the app id held in the fragment arguments. Once the
 * fragment is bound to the service, it requests the app's full details and, only when the app is
 * installed locally, the device's private app list. Responses come back through onServerReponse,
 * which stores the details JSON and fills the views, or sets the private checkbox from the
 * returned list. Toggling the checkbox sends a privacy update, and each update response fetches
 * the private list again. The price button starts an install or an uninstall, and a successful
 * install launch records a Kiip moment.
 */
package com.peltenor.appcurl.appdetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.peltenor.appcurl.AppBaseActivity;
import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.KiipMoment;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.appcurl.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.app.GetPrivateAppListParcel;
import com.peltenor.service.parcel.app.UpdateAppPravicyParcel;
import com.peltenor.service.prefs.DeviceInfo;
import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.prefs.FadeInImageListener;
import com.peltenor.service.prefs.Market;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailFragment extends LoadingFragment {

	static final String TAG = AppDetailFragment.class.getSimpleName();

	/**
	 * Stores the app id under the key that initUI and onBoundToService later read back through
	 * getPendingArguments.
	 */
	public static Bundle buildArguments(final String appId) {
		final Bundle args = new Bundle();
		args.putString("com.peltenor.appcurl.AppListActivity.APP_ID", appId);
		return args;
	}

	public static AppDetailFragment newInstance(final String appId) {
		final AppDetailFragment frag = new AppDetailFragment();
		frag.setArguments(buildArguments(appId));
		return frag;
	}

	/**
	 * The private checkbox and its container; the container is shown only when the app is
	 * installed locally.
	 */
	CompoundButton privateCheckBox;
	ViewGroup privateLayout;
	
	/**
	 * Last full-details response; it stays null until the GetAppFullDetailsParcel answer arrives,
	 * which is why installApplication checks for null.
	 */
	private JSONObject appDetails;
	String appId;
	/**
	 * Package name returned by the local install check; an empty or null value means the app is
	 * not installed, and the uninstall intent is built from it.
	 */
	String installedPackage;
	private boolean installed = false;
	private boolean liked = false;
	private boolean reviewed = false;

	/**
	 * Array of app id strings from the last private-list response.
	 */
	private JSONArray privateAppList;

	final FadeInImageListener loadListener = new FadeInImageListener();
	/**
	 * Icons are stretched to the view size, and resource id 0 is passed for the stub, empty-uri
	 * and failure images.
	 */
	final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).showStubImage(0).showImageForEmptyUri(0)
			.showImageOnFail(0).build();

	protected AppBaseActivity getAppActivity() {
		return (AppBaseActivity) getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.app_info_fragment, container,
				false);
		
		// Arguments are bound before initUI, which reads the app id back through
		// getPendingArguments.
		bindArguments(getArguments(), false);
		
		initUI(view, savedInstanceState);
		
		return view;

	}

	private void initUI(View view, Bundle savedInstanceState) {
		appId = getPendingArguments().getString("com.peltenor.appcurl.AppListActivity.APP_ID");

		try {
			// If the install check throws, installed keeps its prior value (false at first), so
			// the private layout stays hidden.
			installedPackage = getAppActivity().isApplicationsInstalledLocally(appId);
			installed = !TextUtils.isEmpty(installedPackage);
		} catch (Exception exer) {
			Log.d(TAG, "InitUI", exer);
		}

		privateLayout = (ViewGroup) view.findViewById(R.id.layoutCheckBoxPrivate);
		privateCheckBox = (CompoundButton) view.findViewById(R.id.checkBoxPrivate);
		if (privateLayout != null && privateCheckBox != null) {
			privateLayout.setVisibility(installed ? View.VISIBLE : View.GONE);
			privateCheckBox
					.setOnCheckedChangeListener(privateCheckListener);
		}
		
		
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();
		try {
			// by the time this is called, we know we are bound to the service
			// and can pass along commands.

			showLoading();
			// The private-list request depends on the installed flag that initUI set, so a
			// non-installed app never asks for it.
			appId = getPendingArguments().getString("com.peltenor.appcurl.AppListActivity.APP_ID");
			if (!TextUtils.isEmpty(appId)) {
				sendRequest(new GetAppFullDetailsParcel(getApplicationName(), appId), null);

				if (installed) {
					sendRequest(new GetPrivateAppListParcel(getApplicationName(),
							DeviceInfo.getDeviceId((Context) getActivity())), null);
				}
			}

		} catch (Exception ex) {
			Log.d(TAG, "onBoundToService", ex);
		}

	}

	/**
	 * Rechecks the install state, since an install or uninstall may have happened since initUI,
	 * then fills every view from appDetails. Any exception, such as a missing view or a mistyped
	 * JSON field, aborts the remaining steps and leaves showContentDelayed uncalled.
	 */
	protected void updateAppDetails() {
		try {
			final View view = getView();
			installedPackage = getAppActivity().isApplicationsInstalledLocally(appId);
			this.installed = !TextUtils.isEmpty(installedPackage);

			// now load
			((TextView) view.findViewById(R.id.text1)).setText(appDetails
					.has("title") ? Html.fromHtml(appDetails
					.getString("title")) : null);
			// The title is also used as the activity title.
			if (appDetails.has("title"))
				getActivity().setTitle(Html.fromHtml(appDetails.getString("title")));

			final ImageView iconImg = (ImageView) view.findViewById(R.id.image1);
			if (appDetails.has("icon")) {
				iconImg.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(appDetails.getString("icon"),
						iconImg, displayOptions, loadListener);
			} else {
				// show als invisible UI elem, which occupies the space,
				// so that the rest won't jump around
				iconImg.setVisibility(View.INVISIBLE);
			}

			// The platform field holds an ordinal as a string, so "2" resolves through
			// fromOrdinal(2); a non-numeric value is logged and Default is kept.
			DevicePlatform platform = DevicePlatform.Default;
			if (appDetails.has("platform")) {
				final String platStr = appDetails.getString("platform");
				if (!TextUtils.isEmpty(platStr))
					try {
						platform = DevicePlatform.fromOrdinal(Integer
								.parseInt(platStr));
					} catch (Exception exer) {
						Log.d(TAG, "platform", exer);
					}
			}

			final Button price = (Button) view.findViewById(R.id.price1);
			if (!installed) {
				price.setBackgroundResource(R.drawable.btn_blue_bg);

				String priceStr = null;
				try {
					if (appDetails.has("price")) {
						priceStr = appDetails.getString("price");
						price.setVisibility(View.VISIBLE);
						// A leading "$" is stripped before parsing: "$1.5" becomes 1.5 and shows
						// "$1.50", while "0" or any negative value shows the free label.
						final Double priceDbl = Double.parseDouble(priceStr
								.replace("$", ""));
						if (priceDbl <= 0)
							price.setText(getString(R.string.btn_cost_free));
						else
							price.setText(String.format("$%.2f", priceDbl));

					} else {
						price.setVisibility(View.INVISIBLE);
					}
				} catch (NumberFormatException numex) {
					// A non-numeric price such as "Free" is shown as the raw string; an empty
					// string also fails to parse and hides the button.
					if (TextUtils.isEmpty(priceStr)) {
						price.setVisibility(View.INVISIBLE);
					} else {
						price.setText(priceStr);
						price.setVisibility(View.VISIBLE);
					}
				}

				// clickable only for Android apps with a native URL or market id
				if (price.getVisibility() == View.VISIBLE) {
					Drawable icon = null;
					// Only Android apps with a native URL or market id get the download icon and
					// an install click; other apps show their platform icon, if one exists, on a
					// button that cannot be clicked.
					if (DevicePlatform.Android.equals(platform) &&
							(appDetails.has("nativeUrl") || appDetails.has("marketId")) &&
							!installed) {
						icon = getResources().getDrawable(R.drawable.download_small);

						price.setClickable(true);
						price.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								installApplication();
							}
						});

					} else {
						if (platform.getIconRes() > 0)
							icon = getResources().getDrawable(
									platform.getIconRes());
						else
							icon = null;

						price.setClickable(false);
						price.setOnClickListener(null);
					}

					if (icon != null)
						price.setCompoundDrawablesWithIntrinsicBounds(icon,
								null, null, null);
				}
			} else {
				// For an installed app the button always becomes a red uninstall button, whatever
				// the price.
				price.setBackgroundResource(R.drawable.btn_red_bg);
				price.setText(getString(R.string.btn_uninstall));
				price.setClickable(true);
				price.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!TextUtils.isEmpty(installedPackage)) {
							// The system uninstall screen is opened for the package through
							// ACTION_DELETE, with request code 456.
							Uri packageUri = Uri.parse("package:"
									+ installedPackage);
							Intent uninstallIntent = new Intent(
									Intent.ACTION_DELETE, packageUri);
							startActivityForResult(uninstallIntent, 456);
						}
					}
				});

			}

			final TextView catgegoryText = (TextView) view
					.findViewById(R.id.textCategory);
			if (appDetails.has("categories")) {

				final StringBuilder catgegoryStr = new StringBuilder();
				// A categories value that is the literal string "[null]" counts as no categories.
				// Otherwise the names are joined with ", ", so [{name:"Games"},{name:"Puzzle"}]
				// gives "Games, Puzzle", and entries without a name are skipped.
				final JSONArray categories = "[null]".equals(appDetails
						.getString("categories")) ? null : appDetails
						.getJSONArray("categories");
				for (int i = 0; categories != null && i < categories.length(); i++) {
					final JSONObject category = categories.getJSONObject(i);
					if (category.has("name")) {
						if (catgegoryStr.length() > 0)
							catgegoryStr.append(", ");
						catgegoryStr.append(category.getString("name"));
					}
				}

				catgegoryText.setText(catgegoryStr.toString());
				// An empty joined string hides the category line.
				catgegoryText.setVisibility(catgegoryStr.length() > 0 ? View.VISIBLE
						: View.GONE);
			} else {
				catgegoryText.setVisibility(View.GONE);
			}

			final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating1);
			// A missing rating shows as zero stars.
			ratingBar
					.setRating(appDetails.has("rating") ? (float) appDetails
							.getDouble("rating") : 0F);

			final ImageView likeImg = (ImageView) view.findViewById(R.id.imageLikes);
			final TextView likeText = (TextView) view
					.findViewById(R.id.textLikeCount);
			liked = false;
			boolean likesAvail = false;
			// Both totals must be present. The net score is totalLikes minus totalSucks, so 12 and
			// 5 show "7". The user's own like (a non-zero "my") takes priority for colour and
			// icon; otherwise the active style is used only when likes outnumber sucks.
			if (appDetails.has("likes")) {
				final JSONObject like = appDetails.getJSONObject("likes");
				if (like.has("totalLikes") && like.has("totalSucks")) {
					likesAvail = true;
					final int cntLess = like.getInt("totalLikes");
					final int cntMore = like.getInt("totalSucks");
					if (like.has("my") && like.getInt("my") != 0)
						liked = true;
					likeText.setText(Integer.valueOf(cntLess - cntMore)
							.toString());
					likeText.setTextColor(getResources().getColor(
							liked ? R.color.my_like_text
									: (cntLess > cntMore ? R.color.active_text
											: R.color.inactive_text)));
					likeImg.setImageResource(liked ? R.drawable.like_my_small
							: (cntLess > cntMore ? R.drawable.like_active_small
									: R.drawable.like_inactive_small));
				}
			} 
			// With no usable like data, a zero count in the inactive style is shown.
			if (!likesAvail) {
				likeImg.setImageResource(R.drawable.like_inactive_small);
				likeText.setText("0");
				likeText.setTextColor(getResources().getColor(
						R.color.inactive_text));
			}

			final ImageView reviewImg = (ImageView) view
					.findViewById(R.id.imageReviews);
			final TextView reviewText = (TextView) view
					.findViewById(R.id.textReviewCount);
			// reviewed is reset on every refresh and set only when the user's own rating is above
			// zero. A reviews object without totalReview throws and aborts the rest of the
			// refresh.
			reviewed = false;
			if (appDetails.has("reviews")) {
				final JSONObject reviews = appDetails.getJSONObject("reviews");
				final int reviewCount = reviews.getInt("totalReview");
				reviewText.setText(Integer.toString(reviewCount));
				reviewText
						.setTextColor(reviewCount > 0 ? getResources()
								.getColor(R.color.active_text) : getResources()
								.getColor(R.color.inactive_text));
				reviewImg
						.setImageResource(reviewCount > 0 ? R.drawable.chat_active_small
								: R.drawable.chat_inactive_small);

				if (reviews.has("myRating") && reviews.getDouble("myRating")>0) {
					reviewed = true;
				}
			} else {
				reviewImg.setImageResource(R.drawable.chat_inactive_small);
				reviewText.setText("0");
			}

			final ImageView shareImg = (ImageView) view.findViewById(R.id.imageShares);
			final TextView shareText = (TextView) view
					.findViewById(R.id.textShareCount);
			// Share counts follow the same rule as reviews: the active style is used only for a
			// count above zero.
			if (appDetails.has("shares")) {
				final JSONObject shares = appDetails.getJSONObject("shares");
				final int shareCount = shares.getInt("totalShare");
				shareText.setText(Integer.toString(shareCount));
				shareText.setTextColor(shareCount > 0 ? getResources()
						.getColor(R.color.active_text) : getResources()
						.getColor(R.color.inactive_text));
				shareImg.setImageResource(shareCount > 0 ? R.drawable.share_active_small
						: R.drawable.share_inactive_small);
			} else {
				shareImg.setImageResource(R.drawable.share_inactive_small);
				shareText.setText("0");
			}

			// Reached only when every previous step succeeded.
			showContentDelayed();
		} catch (Exception ex) {
			Log.d(TAG, "updateAppDetails", ex);
		}
	}

	@Override
	public boolean onServerReponse(RequestParcel parcel) {
		// The superclass gets the first chance to consume the response.
		if (super.onServerReponse(parcel))
			return true;

		// The class must match exactly, so a subclass of a handled parcel falls through to false.
		if (GetAppFullDetailsParcel.class.equals(parcel.getClass())) {
			try {
				appDetails = parcel.getReponseJSON();
				// Errors inside updateAppDetails are logged there, so this path reports the
				// response as handled.
				updateAppDetails();
				return true;

			} catch (Exception ex) {
				Log.d(TAG, "onServerReponse:GetAppFullDetailsParcel", ex);
				return true;
			}
		}
		else if (GetPrivateAppListParcel.class.equals(parcel.getClass())) {
			try {
				// The checkbox is ticked when the app id appears in the result array. A response
				// without "result" leaves the checkbox unchanged.
				if (parcel.getReponseJSON() != null && parcel.getReponseJSON().has("result")) {
					privateAppList = parcel.getReponseJSON().getJSONArray("result");
					boolean matched = false;
					for (int i=0; i<privateAppList.length(); i++) {
						if (appId.equals(privateAppList.getString(i))) {
							matched = true;
							break;
						}
					}
					
					// detach the listener so that showing the state does not send an update
					if (privateCheckBox!=null) {
						privateCheckBox.setOnCheckedChangeListener(null);
						privateCheckBox.setChecked(matched);
						privateCheckBox.setOnCheckedChangeListener(privateCheckListener);
					}
				}
				return true;

			} catch (Exception ex) {
				Log.d(TAG, "onServerReponse:GetAppFullDetailsParcel", ex);
				return true;
			}
			
		}
		else if (UpdateAppPravicyParcel.class.equals(parcel.getClass())) {
			try {
				sendRequest(new GetPrivateAppListParcel(getApplicationName(),
						DeviceInfo.getDeviceId((Context) getActivity())), null);
				return true;

			} catch (Exception ex) {
				Log.d(TAG, "onServerReponse:UpdateAppPravicyParcel", ex);
				return true;
			}
			
		}

		// Parcels not handled here are left for other handlers.
		return false;
	}

	@Override
	public void onLowMemory() {
		// The icon bitmap is dropped to free memory; only the next details response loads it
		// again.
		final View view = getView();
		if (view != null)
			((ImageView) view.findViewById(R.id.image1))
					.setImageBitmap(null);

		super.onLowMemory();
	}

	@Override
	public void onStop() {
		// Clears the icon on stop, the same way as under low memory.
		final View view = getView();
		if (view != null)
			((ImageView) view.findViewById(R.id.image1))
					.setImageBitmap(null);

		super.onStop();
	}

	/**
	 * Sends the single app id in the fourth parcel argument when checked and in the third when
	 * unchecked, passing null in the other position.
	 */
	private CompoundButton.OnCheckedChangeListener privateCheckListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
			try {
				final JSONArray appIds = new JSONArray();
				appIds.put(appId);
				sendRequest(new UpdateAppPravicyParcel(getApplicationName(),
						DeviceInfo.getDeviceId((Context) getActivity()),
						checked ? null : appIds,
						!checked ? null : appIds),
						null);
			} catch (Exception ex) {
				Log.d(TAG, "checkBoxPrivate.setOnCheckedChangeListener", ex);
			}
		}
	}; 


	/**
	 * Kiip callbacks may arrive after the fragment is detached, so both check getActivity before
	 * touching the activity.
	 */
	public void saveKiipMoment(KiipMoment moment) {

		Kiip.getInstance().saveMoment
		(moment.toString(), new Kiip.Callback() {
			/** This is called if an error occurs. */
			@Override
			public void onFailed(Kiip manager, Exception error) {
				Log.e(TAG, "KIIP: Failed to save moment", error);
				if (getActivity() != null)
					getServiceActivity().showErrorDialog(error.getMessage());
			}

			@Override
			public void onFinished(Kiip manager, Poptart poptart) {
				Log.d(TAG, "KIIP: Moment saved poptart=" + poptart);
				if (getActivity() != null)
					((BaseSlidingActivity) getActivity()).onPoptart(poptart);
			}
		});

	}

	/**
	 * A launch needs both marketId and store, with nativeUrl optional. A JSONException is only
	 * logged, while any other exception also shows an error dialog.
	 */
	final void installApplication() {
		boolean launched = false;
		try {
			if (appDetails!=null && appDetails.has("marketId") &&
					appDetails.has("store")) {
				final Intent intent = Market.createInstallIntent(getActivity(), 
						appDetails.getString("marketId"), appDetails.getInt("store"),
						appDetails.has("nativeUrl") ? appDetails.getString("nativeUrl") : null);
				// Market may return no intent, in which case nothing starts.
				if (intent!=null) {
					startActivity(intent);
					launched = true;
				}
			}

		} catch (JSONException ex) {
			Log.d(TAG, "installApplication", ex);
		} catch (Exception ex) {
			Log.d(TAG, "installApplication", ex);
			getServiceActivity().showErrorDialog(ex.toString());
		}

		// The install moment is recorded only when an install intent was actually started.
		if (launched)
			saveKiipMoment(KiipMoment.INSTALL);
	}

}
