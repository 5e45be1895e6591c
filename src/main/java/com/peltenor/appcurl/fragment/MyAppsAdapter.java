/*
 * Binds rows of the installed-apps cursor to list items, merging each row with server-fetched app
 * details and a private-app id list held by the fragment. bindView reads local columns (package,
 * install date, launch count, active time) from the cursor, loads icon and label through the
 * PackageManager, and takes rating, like and review counts from the detail object at the same
 * position when its id matches the row's app id. The detail list is shared by reference with the
 * fragment, which refills it in place, while the private list is replaced through
 * setPrivateAppIds. Clicks on the shout buttons store the chosen app on the host activity and open
 * its action dialog.
 */
package com.peltenor.appcurl.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.util.DateFormatter;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class MyAppsAdapter extends CursorAdapter implements View.OnClickListener {
	private final MyAppsFragment fragment;
	/**
	 * The same list object as MyAppsFragment.appList, indexed by cursor position and cast to
	 * JSONObject entries when read.
	 */
	private ArrayList appDetails;
	/**
	 * App id strings compared against each row's app_id; replaced whenever the fragment receives a
	 * new list.
	 */
	private JSONArray privateAppIds;

	public MyAppsAdapter(MyAppsFragment fragment, Context context, Cursor c, ArrayList appDetails, JSONArray privateAppIds) {
		// autoRequery is false, so the adapter never requeries on its own; new data arrives
		// through changeCursor and notifyDataSetChanged called by the fragment.
		super(context, c, false);

		this.fragment = fragment;

		this.appDetails = appDetails;
		this.privateAppIds = privateAppIds;
	}

	public void setPrivateAppIds(JSONArray privateAppIds) {
		this.privateAppIds = privateAppIds;
	}

	public void bindView(View convertView, Context context, Cursor item) {
		ViewHolder holder;

		// A recycled view keeps its holder in its tag, so the icon lookup runs once per inflated
		// view.
		if (convertView.getTag() == null) {
			holder = new ViewHolder(this);
			holder.icon = (ImageView) convertView.findViewById(R.id.image1);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			ViewGroup layout = (ViewGroup) convertView.findViewById(R.id.layout2);
			TextView textMoreItems = (TextView) convertView.findViewById(R.id.textMoreItems);

			// Set on every bind because a recycled view keeps whatever visibility it last had.
			layout.setVisibility(View.VISIBLE);
			textMoreItems.setVisibility(View.GONE);

			JSONObject appDetails = null;
			int position = item.getPosition();
			// Details are matched by cursor position; when the list is shorter, e.g. empty before
			// the first server reply or size 3 for row 5, the row has no details and rating, likes
			// and reviews show 0.
			if (position < this.appDetails.size()) {
				appDetails = (JSONObject) this.appDetails.get(position);
			}

			String appId = item
					.getString(item
							.getColumnIndex("app_id"));

			// After a reorder the detail list may still be in the previous order until the new
			// details arrive; another app's details are not shown.
			if (appDetails != null && !appId.equals(appDetails.optString("id"))) {
				appDetails = null;
			}

			String packageName = item
					.getString(item
							.getColumnIndex("package"));

			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which ends binding for this row in the outer catch.
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 16384);

			if (pi != null && holder.icon != null) {
				holder.icon.setTag(R.id.image_url, packageName);
				Drawable bd = pi.applicationInfo.loadIcon(context.getPackageManager());

				holder.icon.setImageDrawable(bd);
			}

			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 16384);
			String name = (ai != null) ? (String) context.getPackageManager().getApplicationLabel(ai) : null;

			((TextView) convertView.findViewById(R.id.text1)).setText(name);

			TextView textInstallDate = (TextView) convertView.findViewById(R.id.textInstallDate);
			try {
				// The stored install date is parsed with the data provider's shared date format; a
				// null column or a parse failure falls into the catch and shows the unknown string
				// instead.
				Date date = this.fragment
						.getMainActivity().getDataProvider().getDateFormat()
						.parse(item
								.getString(item
										.getColumnIndex("install_date")));

				textInstallDate.setText(DateFormatter.formatDay(this.fragment.getActivity(), date));
			} catch (Exception e) {
				textInstallDate.setText(this.fragment.getString(R.string.unknown));

				Log.d(MyAppsFragment.logTag, "getView", e);
			}

			((TextView) convertView.findViewById(R.id.textLaunchCount))
					.setText(Integer
							.toString(item
									.getInt(item
											.getColumnIndex("launch_count"))));

			((TextView) convertView.findViewById(R.id.textActiveTime))
					.setText(DateFormatter
							.formatDuration(item
									.getLong(item
											.getColumnIndex("active_time"))));

			ImageView btnShoutLeft = (ImageView) convertView.findViewById(R.id.btnShoutLeft);
			TextView btnShout = (TextView) convertView.findViewById(R.id.btnShout);
			if (btnShoutLeft != null && btnShout != null) {
				// Both buttons carry the row's app id and package in tags, so the single onClick
				// handler can tell which row was tapped.
				if (this.fragment.showAppControls) {
					btnShoutLeft
							.setTag(R.id.app_id,
									item.getString(item
											.getColumnIndex("app_id")));
					btnShoutLeft.setTag(R.id.package_name,
							packageName);

					btnShoutLeft.setOnClickListener(this);

					btnShout.setTag(R.id.app_id,
							item.getString(item
									.getColumnIndex("app_id")));
					btnShout.setTag(R.id.package_name,
							packageName);

					btnShout.setOnClickListener(this);

					btnShoutLeft.setVisibility(View.VISIBLE);
					btnShout.setVisibility(View.VISIBLE);
				}
				// hide buttons if app controls are not shown
				else {
					// INVISIBLE keeps the buttons' space, so rows keep the same layout with or
					// without controls.
					btnShoutLeft.setVisibility(View.INVISIBLE);
					btnShout.setVisibility(View.INVISIBLE);
				}
			}
			
			RatingBar rating1 = (RatingBar) convertView.findViewById(R.id.rating1);
			rating1
					.setRating((appDetails != null && appDetails
							.has("rating")) ? (float) (appDetails
							.getDouble("rating")) : 0);

			// likes and sucks; the marker is hidden unless this app's details show my like
			ImageView imageMyLike = (ImageView) convertView.findViewById(R.id.imageMyLike);
			TextView textLikeCount = (TextView) convertView.findViewById(R.id.textLikeCount);
			imageMyLike.setVisibility(View.INVISIBLE);
			if (appDetails != null && appDetails.has("likes")) {
				JSONObject likes = appDetails.getJSONObject("likes");
				if (likes.has("totalLikes") && likes.has("totalSucks")) {
					int totalLikes = likes.getInt("totalLikes");
					int totalSucks = likes.getInt("totalSucks");

					// The shown count is the net score: 12 likes and 5 sucks display as 7, and
					// more sucks than likes gives a negative number.
					StringBuilder sb = new StringBuilder().append(Integer
							.toString((totalLikes - totalSucks)));

					// Only a my value above 0 shows the marker; 0, a negative value or a missing
					// key keeps it hidden.
					if (likes.has("my")) {
						if (likes.getInt("my") > 0) {
							imageMyLike.setVisibility(View.VISIBLE);
						} else {
							imageMyLike.setVisibility(View.INVISIBLE);
						}
					} else {
						imageMyLike.setVisibility(View.INVISIBLE);
					}

					textLikeCount.setText(sb.toString());
				} else {
					textLikeCount.setText("0");
				}
			} else {
				textLikeCount.setText("0");
			}

			// reviews
			TextView textReviewCount = (TextView) convertView.findViewById(R.id.textReviewCount);

			if (appDetails != null && appDetails.has("reviewCount")) {
				textReviewCount
						.setText(Integer.toString(appDetails
								.getInt("reviewCount")));
			} else {
				textReviewCount.setText("0");
			}

			// private or public
			boolean app_private = false;
			// A null list leaves every app public.
			if (this.privateAppIds != null) {
				// The first matching id marks the row private and stops the scan, so duplicate ids
				// in the array change nothing.
				for (int i = 0; i < this.privateAppIds.length(); i++) {
					if (appId.equals(privateAppIds.getString(i))) {
						app_private = true;

						break;
					}
				}
			}

			View privateIndicator = convertView.findViewById(R.id.privateIndicator);
			TextView textPrivateOrPublic = ((TextView) convertView.findViewById(R.id.textPrivateOrPublic));

			// Colour and label are both set on every bind, so a recycled view cannot keep the
			// previous row's private or public state.
			privateIndicator.setBackgroundColor(this.fragment.getResources().getColor(app_private ? R.color.indicator_private : R.color.indicator_public));
			textPrivateOrPublic.setText(this.fragment.getString(app_private ? R.string.indicator_private : R.string.indicator_public));
		} catch (Exception e) {
			// Any failure, such as a missing column or a malformed JSON field, is only logged;
			// fields after the failing step keep their earlier values.
			Log.d(MyAppsFragment.logTag, "getView", e);
		}
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// With a null root the layout_ attributes of the item's root element are not applied; the
		// ListView gives the row its own layout parameters.
		return LayoutInflater.from(context).inflate(R.layout.my_app_list_item,
				null);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnShoutLeft:
		case R.id.btnShout:
			try {
				// The tapped row's app id and details are stored on the host activity before the
				// action dialog is created.
				this.fragment.getHostActivity().appId = (String) v
						.getTag(R.id.app_id);

				this.fragment.getHostActivity().appDetails = null;
				// Details are matched by id rather than by position; with no match an empty object
				// is used so the title can still be put.
				for (JSONObject app : (ArrayList<JSONObject>) this.appDetails) {
					if (app.has("id")
							&& this.fragment.getHostActivity().appId
									.equals(app.getString("id"))) {
						this.fragment.getHostActivity().appDetails = app;
						break;
					}
				}

				if (this.fragment.getHostActivity().appDetails == null) {
					this.fragment.getHostActivity().appDetails = new JSONObject();
				}

				String packageName = (String) v.getTag(R.id.package_name);

				ApplicationInfo ai = this.fragment
						.getActivity()
						.getPackageManager()
						.getApplicationInfo(packageName,
								16384);

				// The title comes from the installed package's label, not from the server, and
				// replaces any title key in the matched detail object, which is the same object
				// held in the shared list.
				String title = (ai != null) ? (String) this.fragment
						.getActivity().getPackageManager()
						.getApplicationLabel(ai) : null;

				this.fragment.getHostActivity().appDetails.put("title", title);

				this.fragment.getHostActivity()
						.createApplicationsContextMenu(true, true, null)
						.show(this.fragment.getMainActivity().getSupportFragmentManager(),
								"DIALOG_APP_ACTION");
			} catch (Exception e) {
				Log.d(MyAppsFragment.logTag, "onClick", e);
			}

			break;
		}
	}
}
