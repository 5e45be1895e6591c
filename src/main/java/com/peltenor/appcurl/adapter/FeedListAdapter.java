/*
 * Binds a list of feed records, each a JSONObject, to list rows and handles taps on them. getView
 * fills one row per record according to its type (review, question, app installs or other), plus a
 * trailing footer row that shows a get-more, loading or no-records message. onItemClick does one
 * of three things: it selects a feed message, opens a user or app screen chosen by the
 * ClickTarget, or, on the footer, asks the server for the next 20 records at the current cursor.
 * The owner pushes paging state back through setCursor and setHasMore, which getCount, the footer
 * text and the next request read. Tapping the type icon of a review or question selects that
 * record through onClick.
 */
package com.peltenor.appcurl.adapter;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltenor.appcurl.AppBaseActivity;
import com.peltenor.appcurl.AppDetailsActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.UserInfoActivity;
import com.peltenor.appcurl.parcel.app.GetAppFeedsParcel;
import com.peltenor.appcurl.parcel.app.GetAppGeneralFeedsParcel;
import com.peltenor.appcurl.parcel.app.GetAppMainFeedsParcel;
import com.peltenor.appcurl.util.DateFormatter;
import com.peltenor.service.prefs.FadeInImageListener;
import com.peltenor.service.prefs.FeedType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(value = Build.VERSION_CODES.FROYO)
public final class FeedListAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String tag = FeedListAdapter.class.getSimpleName();

	/**
	 * Paging position sent with the next footer request. After construction only setCursor changes
	 * it, so if the caller never updates it, the same cursor is sent again.
	 */
	private long cursor;
	/**
	 * Controls the footer row: while true, getCount adds a row beyond the records. It is set at
	 * construction from the first batch size and afterwards only through setHasMore.
	 */
	private boolean hasMore;// hasMore==true ====> more feed records available

	//
	private AppBaseActivity activity;
	/**
	 * The caller's list of feed JSONObjects, held by reference, so changes the caller makes to it
	 * are what getView, onItemClick and onClick read.
	 */
	private ArrayList feeds;
	/**
	 * App records keyed by app id string, used only to find an app title when a feed record has an
	 * appId but no appName.
	 */
	private Map appDetailsById;
	/**
	 * appId and byUserId play no part in display; they are passed unchanged into every next-page
	 * request built in onItemClick.
	 */
	private final String appId;
	private final String byUserId;
	/**
	 * Chooses both whether rows show an image and which screen a row tap opens. AppDetails shows
	 * user or app icons and opens the user screen; UserDetails hides the image and opens the app
	 * screen.
	 */
	private final ClickTarget target;
	/**
	 * Chooses which request type the footer tap builds, General or Main.
	 */
	private final FeedScope scope;

	/**
	 * The first batch decides the footer: a batch of 20 or more, the page size used in requests,
	 * is taken to mean more exist. So 20 records give hasMore true and 21 rows, while 12 records
	 * give hasMore false and 12 rows. The cursor starts at 0.
	 */
	@SuppressWarnings("unchecked")
	public FeedListAdapter(AppBaseActivity activity, final ArrayList jsonArray, final Map appDetailsById, final String appId, final String byUserId, final ClickTarget target,
			final FeedScope scope) {
		this.activity = activity;
		this.feeds = jsonArray;
		this.appDetailsById = appDetailsById;
		this.appId = appId;
		this.byUserId = byUserId;
		hasMore = jsonArray.size() >= 20;// temporarily assume that there are more records to fetch
		cursor = 0;
		this.target = target;
		this.scope = scope;
	}

	@Override
	public int getCount() {
		// Counts one extra row for the footer unless loading is known to be finished and there is
		// at least one record. For example, 20 records with hasMore give 21, and 7 records without
		// give 7. An empty list always gives 1, so the loading or no-records message can appear.
		return !hasMore && feeds.size() != 0 ? feeds.size() : feeds.size() + 1;
	}

	@Override
	public Object getItem(final int position) {
		// Returns null for the footer position, since no record stands behind it.
		return position < feeds.size() ? feeds.get(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final FeedViewHolder holder;
		// Only the image view is cached in the holder; every other child is looked up on each
		// bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.feed_list_item, null);

			holder = new FeedViewHolder(FeedListAdapter.this);
			holder.imageView = (ImageView) convertView.findViewById(R.id.image1);
			convertView.setTag(holder);
		} else
			holder = (FeedViewHolder) convertView.getTag();

		// Any exception while binding, such as a JSON value of the wrong type, is logged and the
		// row is returned as far as it was filled.
		try {
			final ViewGroup layout2 = (ViewGroup) convertView.findViewById(R.id.layout2);
			final TextView textMoreItemsView = (TextView) convertView.findViewById(R.id.textMoreItems);
			// Rows past the last record are the footer: the record layout is hidden and the
			// message shown, and the reverse for record rows. Both are set every time because
			// recycled views keep their last visibility.
			if (position < feeds.size()) {

				layout2.setVisibility(View.VISIBLE);
				textMoreItemsView.setVisibility(View.GONE);

				final JSONObject jsonObject = (JSONObject) feeds.get(position);

				// type
				FeedType type = FeedType.Like;
				// A missing, empty or unknown type key leaves the row treated as Like; onItemClick
				// repeats the same rule, so display and tap agree.
				if (jsonObject.has("type") && !TextUtils.isEmpty(jsonObject.getString("type"))) {
					final FeedType typetemp = FeedType.fromKey(jsonObject.getString("type"));
					if (typetemp != null)
						type = typetemp;
				}

				// user name
				final TextView textUserName = (TextView) convertView.findViewById(R.id.textUserName);
				// The full name wins over the user name; with neither, the name view is hidden.
				if (jsonObject.has("fullname") && !TextUtils.isEmpty(jsonObject.getString("fullname"))) {
					textUserName.setText(jsonObject.getString("fullname"));
					textUserName.setVisibility(View.VISIBLE);
				} else if (jsonObject.has("username") && !TextUtils.isEmpty(jsonObject.getString("username"))) {
					textUserName.setText(jsonObject.getString("username"));
					textUserName.setVisibility(View.VISIBLE);
				} else
					textUserName.setVisibility(View.GONE);

				final ImageView imageType = (ImageView) convertView.findViewById(R.id.imageType);
				final TextView textType = (TextView) convertView.findViewById(R.id.textType);
				final ImageView imageRightArrow = (ImageView) convertView.findViewById(R.id.imageRightArrow);
				imageType.setImageResource(type.getIconRes());
				final TextView textHeader = (TextView) convertView.findViewById(R.id.textHeader);
				final RatingBar rating1 = (RatingBar) convertView.findViewById(R.id.rating1);
				final TextView textValue = (TextView) convertView.findViewById(R.id.textValue);
				final ViewGroup layoutCommentCount = (ViewGroup) convertView.findViewById(R.id.layoutCommentCount);

				// Each branch sets the clickability, tag and visibility of the shared views
				// itself, because a recycled row may come from another type. For example, a
				// Question row reused for a FirstSync record must lose its icon click listener and
				// its rating.
				switch (type) {
					case Review:
					case Question: {
						imageType.setClickable(true);// handle clicks on the type icon to select this feed message
						// The record id stored in the icon tag is what onClick uses to find this
						// record again.
						imageType.setTag(R.id.review_id, jsonObject.getString("id"));
						imageType.setOnClickListener(this);
						imageRightArrow.setVisibility(View.VISIBLE);

						// Review text is preferred, then comment; with neither, the value is
						// cleared.
						textValue.setText(jsonObject.has("review") ? jsonObject.getString("review") : jsonObject.has("comment") ? jsonObject.getString("comment") : null);

						if (jsonObject.has("title") && !TextUtils.isEmpty(jsonObject.getString("title"))) {
							textHeader.setText(jsonObject.getString("title"));
							textHeader.setVisibility(View.VISIBLE);
						} else
							textHeader.setVisibility(View.INVISIBLE);

						// The rating is read as a string only to test for emptiness and then
						// parsed as a double. A non-numeric value throws, and binding stops in the
						// outer catch.
						if (jsonObject.has("rating") && !TextUtils.isEmpty(jsonObject.getString("rating"))) {
							rating1.setRating((float) jsonObject.getDouble("rating"));
							rating1.setVisibility(View.VISIBLE);
						} else
							rating1.setVisibility(View.GONE);

						// comment count
						if (jsonObject.has("commentsCount")) {
							final int commentsCount = jsonObject.getInt("commentsCount");
							final ImageView imageCommentCount = (ImageView) convertView.findViewById(R.id.imageCommentCount);
							final TextView textCommentCount = (TextView) convertView.findViewById(R.id.textCommentCount);
							textCommentCount.setText(Integer.toString(commentsCount));
							layoutCommentCount.setVisibility(View.VISIBLE);

							// A positive count gets the active chat icon and the blue colour; zero
							// gets the inactive icon and the inactive text colour.
							if (commentsCount > 0) {
								imageCommentCount.setImageResource(R.drawable.chat_active_small);
								textCommentCount.setTextColor(activity.getResources().getColor(R.color.basic_blue));
							} else {
								imageCommentCount.setImageResource(R.drawable.chat_inactive_small);
								textCommentCount.setTextColor(activity.getResources().getColor(R.color.inactive_text));
							}
						} else
							layoutCommentCount.setVisibility(View.GONE);

					}
						break;
					case InstallApps:
					case FirstSync: {
						imageRightArrow.setVisibility(View.GONE);
						if (jsonObject.has("apps")) {
							final StringBuilder sb = new StringBuilder();
							final JSONArray apps = jsonObject.getJSONArray("apps");
							int i = 0;
							// At most five apps are scanned, and apps without a title are skipped
							// yet still count toward the five. The remainder is counted from where
							// scanning stopped: 7 apps give up to five titles, then a note for 2
							// more.
							for (; i < apps.length() && i < 5; i++) {
								final JSONObject app = apps.getJSONObject(i);
								if (app.has("title")) {
									if (sb.length() > 0)
										sb.append(", ");
									sb.append(app.get("title"));
								}
							}
							if (i < apps.length())
								sb.append(' ').append(String.format(activity.getString(R.string.feed_installed_more_apps, apps.length() - i)));
							textValue.setText(sb.toString());
						} else
							textValue.setText(null);

						imageType.setClickable(false);
						imageType.setOnClickListener(null);
						imageType.setTag(R.id.review_id, null);
						textHeader.setVisibility(View.GONE);
						rating1.setVisibility(View.GONE);
						layoutCommentCount.setVisibility(View.GONE);
					}
						break;
					default: {
						imageRightArrow.setVisibility(View.GONE);

						// Other types show text, else comment, else nothing.
						textValue.setText(jsonObject.has("text") ? jsonObject.getString("text") : jsonObject.has("comment") ? jsonObject.getString("comment") : null);
						imageType.setClickable(false);
						imageType.setOnClickListener(null);
						imageType.setTag(R.id.review_id, null);
						textHeader.setVisibility(View.GONE);
						rating1.setVisibility(View.GONE);
						layoutCommentCount.setVisibility(View.GONE);
					}
				}
				// The verb label comes from the type's past-tense resource, including for the Like
				// fallback.
				textType.setText(activity.getString(type.getPastNameRes()));

				// Visibility is reset before the target check because a recycled row may have had
				// its image hidden.
				holder.imageView.setVisibility(View.VISIBLE);

				// set user or app icon
				if (ClickTarget.AppDetails.equals(target)) {
					if (jsonObject.has("userIcon")) {
						ImageLoader.getInstance().displayImage(jsonObject.getString("userIcon"), holder.imageView, displayOptions, listener);
					} else if (jsonObject.has("appIcon")) {
						ImageLoader.getInstance().displayImage(jsonObject.getString("appIcon"), holder.imageView, displayOptions, listener);
					} else
						holder.imageView.setImageResource(R.drawable.avatar_default);
				} else
					holder.imageView.setVisibility(View.GONE);

				// app name
				final TextView textAppName = (TextView) convertView.findViewById(R.id.textAppName);
				// The record's own appName wins. Otherwise the title is looked up through appId in
				// appDetailsById, and failing that the name is cleared.
				if (jsonObject.has("appName")) {
					textAppName.setText(jsonObject.getString("appName"));
				} else if (jsonObject.has("appId") && appDetailsById.containsKey(jsonObject.getString("appId"))) {
					final JSONObject app = (JSONObject) appDetailsById.get(jsonObject.getString("appId"));
					textAppName.setText(app.has("title") ? app.getString("title") : null);
				} else
					textAppName.setText(null);

				// timestamp
				final TextView textTimestamp = (TextView) convertView.findViewById(R.id.textTimestamp);
				// The date is an epoch value in milliseconds stored as a string. A missing or
				// unparseable value leaves the timestamp empty without stopping the rest of the
				// bind.
				try {
					if (jsonObject.has("date")) {
						Date date = new Date(Long.parseLong(jsonObject.getString("date")));
						textTimestamp.setText(DateFormatter.formatRelative(activity, date));
					} else
						textTimestamp.setText(null);
				} catch (Exception e2) {
					textTimestamp.setText(null);
				}
			} else {
				layout2.setVisibility(View.GONE);
				textMoreItemsView.setVisibility(View.VISIBLE);
				// With records and more to fetch, the footer offers 20 more. With no records and
				// more pending, it shows a wait message; with no records and nothing more, it
				// shows no records found. With records and hasMore false there is no footer row at
				// all, since getCount leaves it out.
				if (feeds.size() > 0 && hasMore)
					textMoreItemsView.setText(String.format(activity.getString(R.string.text_get_more_items_tail), 20));
				else if (feeds.isEmpty() && hasMore)
					textMoreItemsView.setText(activity.getString(R.string.loading_please_wait));
				else if (feeds.isEmpty() && !hasMore)
					textMoreItemsView.setText(activity.getString(R.string.no_records_found));
			}
		} catch (Exception e) {
			Log.d(tag, "getView", e);
		}

		return convertView;
	}

	/**
	 * Called once the loading state is known; it changes getCount and the footer text, so the list
	 * has to be told its data changed to show it.
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(final AdapterView<?> adapterview, final View view, final int position, final long id) {
		// Record rows dispatch by type; the footer row sends the next page request.
		if (position < feeds.size()) {

			// type
			FeedType type = FeedType.Like;
			try {
				final JSONObject jsonObject = (JSONObject) feeds.get(position);
				if (jsonObject.has("type") && !TextUtils.isEmpty(jsonObject.getString("type"))) {
					final FeedType typetemp = FeedType.fromKey(jsonObject.getString("type"));
					if (typetemp != null)
						type = typetemp;
				}
			} catch (Exception e) {
				// keep the default type
			}

			// Review and Question taps select the record in the activity instead of opening a
			// screen.
			switch (type) {
				case Review:
				case Question: {
					activity.setSelectedFeedMessage((JSONObject) feeds.get(position));
				}
					break;
				case InstallApps:
				case FirstSync:
					// A missing userId or app id throws JSONException, which is logged, and the
					// tap then does nothing.
					try {
						switch (target) {
							case AppDetails: {
								// For AppDetails the tap opens the poster's profile through the
								// record's userId key.
								final Intent intent = new Intent(activity, UserInfoActivity.class);
								intent.putExtra(UserInfoActivity.USER_ID, ((JSONObject) feeds.get(position)).getString("userId"));
								// From Jelly Bean on, the new screen scales up from the tapped
								// row's bounds; older versions start it plainly.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									android.os.Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
									activity.startActivity(intent, opts);
								} else
									activity.startActivity(intent);
							}
								break;
							case UserDetails:
								// open the details of the first listed app, if it has an id
								final JSONObject jsonObject = (JSONObject) feeds.get(position);
								if (jsonObject.has("apps")) {
									final JSONArray apps = jsonObject.getJSONArray("apps");
									if (apps.length() > 0) {
										final JSONObject app = apps.getJSONObject(0);
										if (app.has("id")) {
											final Intent intent = new Intent(activity, AppDetailsActivity.class);
											intent.putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", app.getString("id"));
											intent.setAction(Intent.ACTION_VIEW);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												android.os.Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
												activity.startActivity(intent, opts);
											} else
												activity.startActivity(intent);

										}
									}
								}
								break;
							default:
						}
					} catch (JSONException e) {
						Log.d(tag, "onItemClick", e);
					}
					break;
				default:
					try {
						switch (target) {
							case AppDetails: {
								final Intent intent = new Intent(activity, UserInfoActivity.class);

								intent.putExtra(UserInfoActivity.USER_ID, ((JSONObject) feeds.get(position)).getString("userId"));
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									android.os.Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
									activity.startActivity(intent, opts);
								} else
									activity.startActivity(intent);
							}
								break;
							case UserDetails:
								// Other types open the app named by the record's appId key.
								final Intent intent = new Intent(activity, AppDetailsActivity.class);
								intent.putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", ((JSONObject) feeds.get(position)).getString("appId"));
								intent.setAction(Intent.ACTION_VIEW);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									android.os.Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
									activity.startActivity(intent, opts);
								} else
									activity.startActivity(intent);

								break;
							default:
						}
					} catch (JSONException e) {
						Log.d(tag, "onItemClick", e);
					}
			}
		} else {
			// initiate a request to get next array of feeds
			GetAppFeedsParcel parcel = null;
			// The request asks for 20 records, the same size the constructor uses to guess
			// hasMore, starting at the current cursor. Main requests also carry categoryId.
			switch (scope) {
				case General: {
					parcel = new GetAppGeneralFeedsParcel(activity.getPeltenorApplicationName(), appId, 20, cursor, byUserId);
				}
					break;
				case Main: {
					parcel = new GetAppMainFeedsParcel(activity.getPeltenorApplicationName(), appId, 20, cursor, byUserId, categoryId);
				}
					break;
			}
			// Nothing here changes feeds, cursor or hasMore; those change only through the
			// caller's list and the two setters.
			activity.sendRequestToServer(parcel, null);
		}
	}

	/**
	 * Sets the position from which the next footer request starts.
	 */
	public void setCursor(final long cursor) {
		this.cursor = cursor;
	}

	// holds category id
	private String categoryId = null;
	/**
	 * Shared by every row: the listener fades loaded images in. The options stretch the image to
	 * the view and show the default avatar while loading, for an empty URL and on failure.
	 */
	final FadeInImageListener listener = new FadeInImageListener();
	final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED).showStubImage(R.drawable.avatar_default).showImageForEmptyUri(R.drawable.avatar_default)
			.showImageOnFail(R.drawable.avatar_default).build();

	@Override
	public void onClick(final View v) {
		// Only the type icon registers this listener, and only on Review and Question rows, where
		// its tag holds the record id.
		switch (v.getId()) {
			case R.id.imageType: {// select the feed message with the clicked id
				final String feedId = (String) v.getTag(R.id.review_id);
				if (!TextUtils.isEmpty(feedId))
					try {
						// The record is found by id rather than position, since the tag holds only
						// the id; the first match is selected.
						for (final Object object : feeds) {
							final JSONObject jsonObject = (JSONObject) object;
							if (jsonObject.has("id") && feedId.equals(jsonObject.getString("id"))) {
								activity.setSelectedFeedMessage(jsonObject);
								break;
							}
						}
					} catch (Exception e) {
						Log.d(tag, "onClick", e);
					}
			}
				break;
		}
	}
}
