/*
 * Renders one app record, held as JSON, into a tile. updateView reads platform, market, icon,
 * title, categories, price, rating and description from the bound data and fills the matching
 * child views. Most views are null-checked, so a layout may leave them out. Category ids are
 * turned into names through the host's data provider. A click opens the details screen for the
 * app's id. Nothing is drawn until bind has set both data and host.
 */
package com.peltenor.appcurl.view.profile;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.peltenor.appcurl.AppDetailsActivity;
import com.peltenor.appcurl.R;
import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.prefs.Market;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppTile extends BaseTile {
	private static final String TAG = AppTile.class.getSimpleName();
	
	// One set of image options per platform, with the platform icon as placeholder
	protected static final DisplayImageOptions displayOptions[] = new DisplayImageOptions[DevicePlatform.values().length];
	static {
		// The array holds one slot per platform and each slot is filled by ordinal, so
		// displayOptions[platform.ordinal()] exists for every platform. The platform icon stands
		// in while loading, for an empty URI and on failure.
		for(final DevicePlatform platform: DevicePlatform.values()) {
			displayOptions[platform.ordinal()] = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.showStubImage(platform.getIconRes())
					.showImageForEmptyUri(platform.getIconRes())
					.showImageOnFail(platform.getIconRes())
					.build();
		}
	}
	
	public AppTile(Context context) {
		super(context);
		// Through BaseTile's TileListener this tile is itself a View.OnClickListener, so a tap
		// anywhere on the tile reaches onClick below.
		setOnClickListener(this);
	}

	/**
	 * Does nothing unless both data and host are set. Any exception is logged and ends the update,
	 * so views set before the failure keep their new values and the later ones keep their old
	 * values.
	 */
	@Override
	protected void updateView() {
		Context context = getContext();
		JSONObject jsonObject = null;
		
		if (data != null) {
			try {
				if (host != null) {
					DevicePlatform platform = DevicePlatform.Default;
					// The platform arrives as a string holding an ordinal, e.g. "2" gives
					// fromOrdinal(2). A missing, empty or non-numeric value leaves Default.
					if (data.has("platform") && !TextUtils.isEmpty(data.getString("platform"))) {
						try {
							platform = DevicePlatform.fromOrdinal(
									Integer.parseInt(data.getString("platform")));
						} catch (NumberFormatException ex) {
							platform = DevicePlatform.Default;
						}
					}
					
					ImageView imageView = (ImageView) findViewById(R.id.imageOSType);
					ImageView imageMarket = (ImageView) findViewById(R.id.imageMarket);
					// For the Default platform both badges become GONE and free their space. For
					// any other platform the small platform icon is set.
					if (!DevicePlatform.Default.equals(platform)) {
						imageView.setImageResource(platform.getSmallIconRes());
						// An Android app that carries store info hides its OS badge even though
						// the icon was set.
						if (DevicePlatform.Android.equals(platform) && (
								data.has("nativeUrl") || data.has("store"))) {
							imageView.setVisibility(View.GONE);
						} else {
							imageView.setVisibility(View.VISIBLE);
						}
						
						// The market badge shows only for platforms that support both push and web
						// and carry store info. Otherwise it is INVISIBLE, which keeps its layout
						// space.
						if (platform.isSupportsPush() && platform.isSupportsWeb() && (
								data.has("nativeUrl") || data.has("store"))) {
							Market market;
							// A numeric store code wins over nativeUrl when both are present.
							if (data.has("store")) {
								market = Market.fromStore(platform, data.getInt("store"));
							} else {
								market = Market.fromNativeUrl(platform, data.getString("nativeUrl"));
							}
							if (!Market.Default.equals(market)) {
								imageMarket.setImageResource(market.getIconRes());
								imageMarket.setVisibility(View.VISIBLE);
							} else {
								imageMarket.setVisibility(View.INVISIBLE);
							}
						} else {
							imageMarket.setVisibility(View.INVISIBLE);
						}
					} else {
						imageView.setVisibility(View.GONE);
						imageMarket.setVisibility(View.GONE);
					}
					
					IconHolder iconHolder = new IconHolder(this);
					iconHolder.icon = (ImageView) findViewById(R.id.image1);
					if (iconHolder.icon != null) {
						// With a non-empty URL the loader fetches the icon using this platform's
						// options and reports to imageListener. With no URL, or an empty one, the
						// platform icon is set directly.
						if (data.has("icon")) {
							String iconUrl = data.getString("icon");
							if (!TextUtils.isEmpty(iconUrl)) {
								iconHolder.icon.setTag(R.id.image_url, iconUrl);
								ImageLoader.getInstance().displayImage(iconUrl, iconHolder.icon,
										displayOptions[platform.ordinal()], imageListener);
							} else {
								iconHolder.icon.setImageResource(platform.getIconRes());
							}
						} else {
							iconHolder.icon.setImageResource(platform.getIconRes());
						}
					}
					
					TextView textView = (TextView) findViewById(R.id.text1);
					if (textView != null) {
						textView.setText(data.has("title") ? 
								Html.fromHtml(data.getString("title")) : null);
					}
					
					textView = (TextView) findViewById(R.id.textCategories);
					if (textView != null) {
						if (data != null && data.has("categories")) {
							// Builds a comma-separated list. An entry like 7 or {"id":7} is looked
							// up, and column 2 of the first row is used. {"name":"Games"} is used
							// as is. So [7, {"name":"Games"}] gives "<looked-up text>, Games".
							// Entries that resolve to nothing add neither text nor a separator.
							JSONArray categories = data.getJSONArray("categories");
							StringBuilder s = new StringBuilder();
							// Entries are either plain category ids or objects with a name or an id
							for (int i = 0; i < categories.length(); i++) {
								try {
									// getInt throws JSONException for a non-numeric entry, which
									// sends it to the object branch below.
									int category = categories.getInt(i);
									Cursor cursor = null;
									try {
										cursor = host.getDataProvider().queryById(null, category);
										if (cursor != null && cursor.moveToFirst()) {
											if (s.length() > 0) {
												s.append(", ");
											}
											s.append(cursor.getString(2));
										}
									} catch (Exception ex) {
										Log.d(TAG, "getView:getCategory", ex);
									} finally {
										if (cursor != null) {
											cursor.close();
										}
									}
								} catch (JSONException ex) {
									jsonObject = categories.getJSONObject(i);
									if (jsonObject.has("name")) {
										if (s.length() > 0) {
											s.append(", ");
										}
										s.append(jsonObject.getString("name"));
									} else if (jsonObject.has("id")) {
										int category = jsonObject.getInt("id");
										Cursor cursor = null;
										try {
											cursor = host.getDataProvider().queryById(null, category);
											if (cursor != null && cursor.moveToFirst()) {
												if (s.length() > 0) {
													s.append(", ");
												}
												s.append(cursor.getString(2));
											}
										} catch (Exception ex2) {
											Log.d(TAG, "getView:getCategory", ex2);
										} finally {
											if (cursor != null) {
												cursor.close();
											}
										}
									}
								}
							}
							textView.setText(s.toString());
							textView.setVisibility(View.VISIBLE);
						} else {
							textView.setVisibility(View.GONE);
						}
					}
					
					textView = (TextView) findViewById(R.id.price1);
					try {
						if (textView != null && data.has("price")) {
							textView.setVisibility(View.VISIBLE);
							// The price is parsed from its string form. Zero or below shows the
							// free label; otherwise it shows two decimals, e.g. "1.5" becomes
							// $1.50. A non-numeric price hides the view.
							Double price = Double.parseDouble(data.getString("price"));
							if (price <= 0) {
								textView.setText(context.getString(R.string.btn_cost_free));
								textView.setTextColor(context.getResources().getColor(R.color.price_free));
							} else {
								textView.setText(String.format("$%.2f", price));
								textView.setTextColor(context.getResources().getColor(R.color.price_value));
							}
						} else {
							textView.setVisibility(View.INVISIBLE);
						}
					} catch (NumberFormatException notprice) {
						textView.setVisibility(View.INVISIBLE);
					}
					
					RatingBar ratingBar = (RatingBar) findViewById(R.id.rating1);
					if (ratingBar != null) {
						ratingBar.setRating(data.has("rating") ? (float)data.getDouble("rating") : 0f);
					}
					
					textView = (TextView) findViewById(R.id.textDescription);
					if (textView != null) {
						textView.setText(data.has("description") ? 
								Html.fromHtml(data.getString("description")) : null);
					}
					
				}
			} catch (JSONException ex) {
				Log.d(TAG, "updateView", ex);
			} catch (Exception ex) {
				Log.d(TAG, "updateView", ex);
			}
		}
	}
	
	/**
	 * Needs data with an "id" and a host. Sets the pressed background, then opens
	 * AppDetailsActivity with the id under the APP_ID extra. On API 16 and later the screen scales
	 * up from this tile's bounds (0,0 to width,height). Older versions start it without the
	 * animation.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onClick(View v) {
		if (data != null && data.has("id") && host != null) {
			try {
				setBackgroundResource(R.drawable.data_panel_bg_press);
				
				Intent intent = new Intent(host.getActivity(), AppDetailsActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", data.getString("id"));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					ActivityOptions options = ActivityOptions.makeScaleUpAnimation(
							this, 0, 0, this.getWidth(), this.getHeight());
					host.getActivity().startActivity(intent, options.toBundle());
				} else {
					host.getActivity().startActivity(intent);
				}
			} catch (JSONException ex) {
				Log.d(TAG, "onClick", ex);
			}
		}
	}
}
