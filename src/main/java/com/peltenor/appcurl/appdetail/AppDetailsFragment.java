/*
 * Shows the full details of one app once a details reply comes back from the service.
 * onBoundToService shows the spinner, and onServerReponse stores the reply in details. It then
 * rebuilds a column of screenshot views that load asynchronously, and calls updateAppDetails to
 * fill the text fields and schedule the content reveal. Tapping a screenshot copies its image into
 * an activity-level full-screen view with an expand animation. ScreenshotCollapseListener and
 * CollapseRunnable later hide that view again.
 */
package com.peltenor.appcurl.appdetail;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.appcurl.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.service.parcel.RequestParcel;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDetailsFragment extends LoadingFragment {
	/**
	 * ********************************************************************************************************
	 *                                 VARIABLE INITIALIZATION START
	 * ********************************************************************************************************
	 */
	private final static String TAG = AppDetailsFragment.class.getSimpleName();
	/**
	 * Reply of the last full-details request; it stays null until onServerReponse assigns it, and
	 * updateAppDetails reads it, so that method must run after the assignment.
	 */
	private JSONObject details;
	/**
	 * One listener is shared by every screenshot view; it reads the view's image_url tag and calls
	 * showFullScreenshot.
	 */
	private View.OnClickListener imageClickListener = new ScreenshotClickListener(this);

	/**
	 * The app id goes under the same key AppFeedFragment uses, so both fragments accept the same
	 * bundle.
	 */
	public static Bundle buildArguments(String appId) {
		Bundle args = new Bundle();
		args.putString("com.peltenor.appcurl.AppListActivity.APP_ID", appId);
		return args;
	}

	/**
	 * Arguments are set before the fragment is attached, as the framework requires for
	 * setArguments.
	 */
	public static AppDetailsFragment newInstance(String appId) {
		AppDetailsFragment f = new AppDetailsFragment();
		f.setArguments(buildArguments(appId));
		return f;
	}

	/**
	 * ********************************************************************************************************
	 *                                  VARIABLE INITIALIZATION END
	 *
	 * ********************************************************************************************************
	 *                                  *
	 * *
	 * ********************************************************************************************************
	 *                                  LIFECYCLE
	 * OVERRIDES START
	 * ********************************************************************************************************
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.app_details_fragment, container, false);
		bindArguments(getArguments(), false);
		initViews(ret);
		return ret;
	}

	private void initViews(View view) {

	}

	/**
	 * ********************************************************************************************************
	 *                                  LIFECYCLE OVERRIDES END
	 * ********************************************************************************************************
	 *                                  *
	 * *
	 * ********************************************************************************************************
	 *                                  LIFECYCLE
	 * ********************************************************************************************************
	 */
	@Override
	public void onBoundToService() {
		super.onBoundToService();
		// Hides the main layout until a details reply arrives and updateAppDetails schedules the
		// reveal.
		showLoading();
	}

	/**
	 * A field counts as present only when its key exists and its string is non-empty; otherwise
	 * value_not_available is shown. Any exception, such as a null details or a missing view, is
	 * logged, leaves the rest of the fields unchanged and skips showContentDelayed, so the spinner
	 * stays until a later reveal such as onResume.
	 */
	protected void updateAppDetails() {
		try {
			View view = getView();
			TextView txtVersion = (TextView) view.findViewById(R.id.textVersion);
			if (details.has("version") && !TextUtils.isEmpty(details.getString("version"))) {
				txtVersion.setText(details.getString("version"));
			} else {
				txtVersion.setText(getString(R.string.value_not_available));
			}
			TextView txtSize = (TextView) view.findViewById(R.id.textSize);
			if (details.has("size") && !TextUtils.isEmpty(details.getString("size"))) {
				// The raw size string gets the megabytes suffix appended: "12.5" is shown as
				// "12.5" followed by the value_megabytes text.
				txtSize.setText(details.getString("size") + getString(R.string.value_megabytes));
			} else {
				txtSize.setText(getString(R.string.value_not_available));
			}
			TextView txtDownloadCount = (TextView) view.findViewById(R.id.textDownloads);
			if (details.has("downloadsCount") && !TextUtils.isEmpty(details.getString("downloadsCount"))) {
				// Parsed as a double and printed with no decimals, so "1500000", "1.5E6" and
				// "1499999.7" all show as 1500000. Text that does not parse falls back to not
				// available.
				double dlCount = 0;
				try {
					String dCountString = details.getString("downloadsCount");
					dlCount = Double.parseDouble(dCountString);
					txtDownloadCount.setText(String.format("%.0f", dlCount));
				} catch (NumberFormatException e) {
					txtDownloadCount.setText(getString(R.string.value_not_available));
				}
			} else {
				txtDownloadCount.setText(getString(R.string.value_not_available));
			}
			TextView txtDeveloperName = (TextView) view.findViewById(R.id.textDeveloper);
			if (details.has("developerName") && !TextUtils.isEmpty(details.getString("developerName"))) {
				// Developer name and both requirement fields may carry HTML markup, so they go
				// through Html.fromHtml.
				txtDeveloperName.setText(Html.fromHtml(details.getString("developerName")));
			} else {
				txtDeveloperName.setText(getString(R.string.value_not_available));
			}
			TextView txtSoftwareReqs = (TextView) view.findViewById(R.id.textSoftwareReqs);
			if (details.has("softwarePlatform") && !TextUtils.isEmpty(details.getString("softwarePlatform"))) {
				txtSoftwareReqs.setText(Html.fromHtml(details.getString("softwarePlatform")));
			} else {
				txtSoftwareReqs.setText(getString(R.string.value_not_available));
			}
			TextView txtHardwareReqs = (TextView) view.findViewById(R.id.textHardwareReqs);
			if (details.has("hardwarePlatform") && !TextUtils.isEmpty(details.getString("hardwarePlatform"))) {
				txtHardwareReqs.setText(Html.fromHtml(details.getString("hardwarePlatform")));
			} else {
				txtHardwareReqs.setText(getString(R.string.value_not_available));
			}
			TextView txtDescription = (TextView) view.findViewById(R.id.textDescription);
			// Description has no not-available fallback; a missing key leaves the view empty.
			txtDescription.setText(details.has("description") ? Html.fromHtml(details.getString("description")) : null);
			TextView txtWhatsNew = (TextView) view.findViewById(R.id.textWhatsNew);
			TextView txtWhatsNewLabel = (TextView) view.findViewById(R.id.textWhatsNewLabel);
			// Text and label are hidden together with GONE, so an absent section takes no space.
			if (details.has("whatsNew") && !TextUtils.isEmpty(details.getString("whatsNew"))) {
				txtWhatsNew.setVisibility(View.VISIBLE);
				txtWhatsNewLabel.setVisibility(View.VISIBLE);
				txtWhatsNew.setText(Html.fromHtml(details.getString("whatsNew")));
			} else {
				txtWhatsNew.setVisibility(View.GONE);
				txtWhatsNewLabel.setVisibility(View.GONE);
			}
			txtDescription.setText(details.has("description") ? Html.fromHtml(details.getString("description")) : null);
			// The spinner is swapped for content one second later, through the handler in
			// LoadingFragment.
			showContentDelayed();
		} catch (Exception e) {
			Log.d(TAG, "updateAppDetails", e);
		}
	}

	public void showFullScreenshot(ImageView sourceView, String imageUrl) {
		ImageView imageFullscreen = (ImageView) getActivity().findViewById(R.id.screenShotFull);
		// Reuses the drawable already loaded into the thumbnail, so the full-screen view shows at
		// once without another load.
		imageFullscreen.setImageDrawable(sourceView.getDrawable());
		imageFullscreen.setVisibility(View.VISIBLE);
		Animation screenshotAnima = AnimationUtils.loadAnimation(getActivity(), R.animator.image_expand);
		imageFullscreen.startAnimation(screenshotAnima);
		// Makes the overlay take taps; each call installs a new ScreenshotCollapseListener that
		// animates it away.
		imageFullscreen.setClickable(true);
		if (imageFullscreen != null) {
			imageFullscreen.setOnClickListener(new ScreenshotCollapseListener(this));
		}
	}

	@Override
	public void onStop() {
		View view = getView();
		if (view != null) {
			// Screenshot views are removed on stop together with the drawables they hold; only a
			// later details reply rebuilds them.
			ViewGroup layoutScreenshots = (ViewGroup) view.findViewById(R.id.layoutScreenshots);
			if (layoutScreenshots != null) {
				layoutScreenshots.removeAllViews();
			}
		}
		super.onStop();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onServerReponse(RequestParcel parcel) {
		// Only parcels the base class did not claim (it returned false) are handled here.
		// Returning true marks the parcel as consumed.
		boolean ret = super.onServerReponse(parcel);
		if (!ret) {
			// This is an exact class match, so subclasses of GetAppFullDetailsParcel fall through
			// unhandled.
			if (GetAppFullDetailsParcel.class.equals(parcel.getClass())) {
				try {
					details = parcel.getReponseJSON();
					// With no view this throws; the catch below logs it and the parcel is still
					// marked handled.
					ViewGroup layoutScreenshots = (ViewGroup) getView().findViewById(R.id.layoutScreenshots);
					if (details != null && details.has("screenshots")) {
						JSONArray screenshots = details.getJSONArray("screenshots");
						if (screenshots.length() > 0) {
							int marginPx = (int) getResources().getDimension(R.dimen.screenshot_margin);
							// Old thumbnails are cleared first, so a repeated reply does not stack
							// duplicates.
							layoutScreenshots.removeAllViews();
							if (layoutScreenshots.getVisibility() != View.VISIBLE) {
								layoutScreenshots.setVisibility(View.VISIBLE);
							}
							// Each URL gets a full-width view with a bottom margin and centred
							// scaling. The URL is stored under the image_url tag that
							// ScreenshotClickListener reads. ImageLoader fetches the image into
							// the view after the view has been added.
							for (int i = 0; i < screenshots.length(); i++) {
								String imageUrl = screenshots.getString(i);
								ImageView imageItem = new ImageView(getActivity());
								LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								lp2.setMargins(0, 0, 0, marginPx);
								imageItem.setLayoutParams(lp2);
								imageItem.setTag(R.id.image_url, imageUrl);
								imageItem.setScaleType(ScaleType.CENTER_INSIDE);
								imageItem.setOnClickListener(imageClickListener);
								layoutScreenshots.addView(imageItem);
								com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl, imageItem);
							}
							layoutScreenshots.forceLayout();
						} else {
							// An empty screenshots array hides the section, the same as a missing
							// key.
							layoutScreenshots.setVisibility(View.GONE);
						}
					} else {
						layoutScreenshots.setVisibility(View.GONE);
					}
					// Text fields are filled after the screenshot section is settled, whether or
					// not there are screenshots.
					updateAppDetails();
				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:GetAppFullDetailsParcel", e);
				}
				// The parcel is marked handled even when parsing failed, so it is never passed on.
				ret = true;
			}
		}
		return ret;
	}
}
