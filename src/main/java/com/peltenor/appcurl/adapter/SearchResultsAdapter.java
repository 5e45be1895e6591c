/*
 * Binds app search results, JSONObject rows from the server, into a paged list and handles taps on
 * it. getView fills each recycled row with the title, category names resolved through the
 * CategoryDao cache, price, platform and market badges, rating, like and review counts and
 * description. The position after the loaded items becomes a load-more or status row. Tapping an
 * app opens its details screen, and tapping that extra row sends a SearchAppsParcel for the next
 * page. Callers keep totalCount, page and the loading flag current through the setters, and the
 * row count depends on totalCount.
 */
package com.peltenor.appcurl.adapter;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import com.peltenor.appcurl.AppDetailsActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.database.CategoryDao;
import com.peltenor.appcurl.parcel.SearchAppsParcel;
import com.peltenor.service.PeltenorBaseActivity;
import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.prefs.FadeInImageListener;
import com.peltenor.service.prefs.Market;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class SearchResultsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	private static final String tag = SearchResultsAdapter.class.getSimpleName();
	
	//image loading listener
	final static private FadeInImageListener imageLoader = new FadeInImageListener();
	
	//list images display options
	private final static DisplayImageOptions[] displayOptions;
	
	//initialize list images display options
	static {
		//get lits of all device platforms
		final DevicePlatform[] devicePlatforms = DevicePlatform.values();
		
		//initialize lits of images display options (per device)
		displayOptions = new DisplayImageOptions[devicePlatforms.length];
		
		//iterate device platforms
		for(final DevicePlatform devicePlatform : devicePlatforms) {
			//create images display options
			displayOptions[devicePlatform.ordinal()] = new DisplayImageOptions.Builder()
			.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
			.showStubImage(devicePlatform.getIconRes())
			.showImageForEmptyUri(devicePlatform.getIconRes())
			.showImageOnFail(devicePlatform.getIconRes())
			.build();
		}
	}	
	
	//host context
	private PeltenorBaseActivity context;

	//total application count on server size 
	private int totalCount;
	
	//is page loading
	private boolean loading;
	
	//list of applications received from server
	private ArrayList items;
	
	//caching database
	private CategoryDao database;
	
	//amount of application pages received from server 
	private int page;

	/**
	 * page counts the pages already loaded, and the next load-more tap asks for page + 1.
	 * totalCount stays 0 until setTotalCount is called.
	 */
	public SearchResultsAdapter(PeltenorBaseActivity context, ArrayList items, CategoryDao database, int page)
	{
		this.context = context;
		this.items = items;
		this.database = database;
		this.page = page;
	}

	@Override
	public int getCount()
	{
		// With a known total, one extra row follows the items while more remain: 20 of 45 loaded
		// gives 21 rows, 45 of 45 gives 45. With totalCount 0 the count is always 1.
		return totalCount > 0 ? (items.size() < totalCount ? items.size() + 1 : items.size()) : 1;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null for the trailing load-more row.
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SearchViewHolder holder;

		// A new view stores its holder as the tag and a reused view returns it, so the icon view
		// is looked up once per view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, null);

			holder = new SearchViewHolder(this);
			holder.imageView = (ImageView)convertView.findViewById(R.id.image1);

			convertView.setTag(holder);
		} 
		else {
			holder = (SearchViewHolder)convertView.getTag();
		}

		// Any JSON or view error below is logged and the partly bound row is still returned.
		try {
			ViewGroup layout2 = (ViewGroup)convertView.findViewById(R.id.layout2);
			TextView textMoreItems = (TextView)convertView.findViewById(R.id.textMoreItems);
			
			if (position < items.size()) {
				layout2.setVisibility(View.VISIBLE);
				textMoreItems.setVisibility(View.GONE);
				
				JSONObject item = (JSONObject)items.get(position);
				
				TextView text1 = (TextView)convertView.findViewById(R.id.text1);
				// The title is HTML and is rendered through Html.fromHtml, and a missing title
				// clears recycled text.
				text1.setText(item.has("title") ? Html.fromHtml(item.getString("title")) : null);
				
				TextView categories = (TextView)convertView.findViewById(R.id.textCategories);
				
				// Each category entry is either an int id looked up in the cache, with column 2 of
				// the first row as its name, or an object whose name is used directly and whose id
				// is looked up otherwise. Names are joined with ", " and ids the cache lacks are
				// skipped.
				if (item != null && item.has("categories")) {
					JSONArray jArray = item.getJSONArray("categories");
					
					final StringBuilder categoryNames = new StringBuilder();
					
					for(int i = 0; i < jArray.length(); i++) {
						try {
							// getInt throws JSONException for an entry that is not a number, which
							// sends it to the object branch below.
							int catId = jArray.getInt(i);
							
							Cursor cursor = null;
							try {
								cursor = database.queryById(null, catId);
								
								if (cursor != null && cursor.moveToFirst()) {
									if (categoryNames.length() > 0) {
										categoryNames.append(", ");
									}
									categoryNames.append(cursor.getString(2));
								}
							}catch (Exception e) {
								Log.d(tag, "getView:getCategory", e);
							}finally {
								// The cursor is closed whether the lookup succeeds or fails, one
								// query per category each time the row is bound.
								if(cursor != null) {
									cursor.close();
								}
							}

						}catch (JSONException e) {
							//category given as an object instead of an id
							JSONObject catObj = jArray.getJSONObject(i);
							
							if(catObj.has("name")) {
								if (categoryNames.length() > 0) {
									categoryNames.append(", ");
								}
								categoryNames.append(catObj.getString("name"));
							}else if (catObj.has("id")) {
								int catId = catObj.getInt("id");
								
								Cursor cursor = null;
								try {
									cursor = database.queryById(null, catId);
									
									if (cursor != null && cursor.moveToFirst()) {
										if (categoryNames.length() > 0) {
											categoryNames.append(", ");
										}
										categoryNames.append(cursor.getString(2));
									}
								}catch (Exception ex) {
									Log.d(tag, "getView:getCategory", ex);
								}finally {
									if(cursor != null) {
										cursor.close();
									}
								}
							}
						}
					}
					
					categories.setText(categoryNames.toString());
					
					categories.setVisibility(View.VISIBLE);
				}else {
					categories.setVisibility(View.GONE);
				}
				
				TextView price1 = (TextView)convertView.findViewById(R.id.price1);
				
				try {
					if(item.has("price")) {
						price1.setVisibility(View.VISIBLE);
						
						// price arrives as a string. Zero or below shows the free label in the
						// free colour; otherwise it shows dollars to two decimals, so "1.5"
						// becomes $1.50. An unparsable price hides the view but keeps its space.
						Double priceValue = Double.parseDouble(item.getString("price"));
						
						if(priceValue <= 0) {
							price1.setText(context.getString(R.string.btn_cost_free));
							price1.setTextColor(context.getResources().getColor(R.color.price_free));
						}else {
							price1.setText(String.format("$%.2f", priceValue));
							price1.setTextColor(context.getResources().getColor(R.color.price_value));
						}
					}else {
						price1.setVisibility(View.INVISIBLE);
					}
				}catch(NumberFormatException e) {
					price1.setVisibility(View.INVISIBLE);
				}

				// The platform is an ordinal sent as a string. When it is missing, unparsable or
				// Default, the row shows no icon, OS badge or market badge, none of an earlier row's.
				convertView.findViewById(R.id.imageOSType).setVisibility(View.GONE);
				convertView.findViewById(R.id.imageMarket).setVisibility(View.INVISIBLE);
				holder.imageView.setImageDrawable(null);
				if (item.has("platform") && !TextUtils.isEmpty(item.getString("platform"))) {
					DevicePlatform devPlatform = DevicePlatform.Default;
	
					try {
						devPlatform = DevicePlatform.fromOrdinal(Integer.parseInt(item.getString("platform")));
					} catch (NumberFormatException e1) {
						//unparsable platform stays Default
					}
	
					if (!DevicePlatform.Default.equals(devPlatform)) {
						ImageView icon = (ImageView)convertView.findViewById(R.id.imageOSType); 
						ImageView market = (ImageView)convertView.findViewById(R.id.imageMarket);
	
						icon.setImageResource(devPlatform.getSmallIconRes());
						// Android rows get the small icon but keep it hidden, so only other
						// platforms show an OS badge.
						if (DevicePlatform.Android.equals(devPlatform)) {
							icon.setVisibility(View.GONE);
						}else {
							icon.setVisibility(View.VISIBLE);
						}
						
						if (item.has("icon")) {
							// The icon loads with this platform's display options, so its own
							// platform icon is the placeholder; with no URL the platform icon is
							// set directly.
							com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(item.getString("icon"), holder.imageView, displayOptions[devPlatform.ordinal()], imageLoader);
						}else {
							holder.imageView.setImageResource(devPlatform.getIconRes());
						}
						
						// A market badge needs a platform that supports both push and web, plus a
						// store code or native URL. store wins over nativeUrl, and a Default
						// market hides the badge.
						if (devPlatform.isSupportsPush() && devPlatform.isSupportsWeb() && (item.has("nativeUrl") || item.has("store"))) {
							Market mkt = item.has("store") ? Market.fromStore(devPlatform, item.getInt("store")) : Market.fromNativeUrl(devPlatform, item.getString("nativeUrl"));
							
							if (!Market.Default.equals(mkt)) {
								market.setImageResource(mkt.getIconRes());
								market.setVisibility(View.VISIBLE);
							}else {
								market.setVisibility(View.INVISIBLE);
							}
						}else {
							market.setVisibility(View.INVISIBLE);
						}
					}
				}

				RatingBar rating1 = (RatingBar)convertView.findViewById(R.id.rating1);
				// A missing rating resets the bar to zero so a recycled row's stars don't linger.
				rating1.setRating(item.has("rating") ? (float)item.getDouble("rating") : 0);
				
				boolean likesShow = false;
				ImageView imageLiked = (ImageView)convertView.findViewById(R.id.imageLikes);
				TextView textLikeCount = (TextView)convertView.findViewById(R.id.textLikeCount);
				
				if(item.has("likes")) {
					JSONObject likes = item.getJSONObject("likes");
					
					// The number shown is likes minus sucks, so 7 and 3 show 4. A non-zero my
					// takes the my-like colour and icon; otherwise the active style needs more
					// likes than sucks, so a tie shows inactive.
					if(likes.has("totalLikes") && likes.has("totalSucks")) {
						final int totalLikes = likes.getInt("totalLikes");
						final int totalSucks = likes.getInt("totalSucks");
						final boolean isMyLike = likes.has("my") ? likes.getInt("my") != 0 : false;
						
						textLikeCount.setText(String.valueOf(totalLikes - totalSucks));
						textLikeCount.setTextColor(context.getResources().getColor(isMyLike ? R.color.my_like_text : (totalLikes > totalSucks ? R.color.active_text : R.color.inactive_text)));
						imageLiked.setImageResource(isMyLike ? R.drawable.like_my_small : (totalLikes > totalSucks ? R.drawable.like_active_small : R.drawable.like_inactive_small));
						
						likesShow = true;
					}
				}
				
				// Without both totals the row resets to an inactive "0".
				if(!likesShow) {
					imageLiked.setImageResource(R.drawable.like_inactive_small);
					textLikeCount.setText("0");
					textLikeCount.setTextColor(context.getResources().getColor(R.color.inactive_text));
				}
				
				ImageView imageReviewed = (ImageView)convertView.findViewById(R.id.imageReviews);
				TextView textReviewCount = (TextView)convertView.findViewById(R.id.textReviewCount);
				
				if(item.has("reviewCounts")) {
					// Any positive review count uses the active colour and icon, and zero uses the
					// inactive ones.
					final int reviewCounts = item.getInt("reviewCounts");
					textReviewCount.setText(Integer.toString(reviewCounts));
					textReviewCount.setTextColor(reviewCounts > 0 ? context.getResources().getColor(R.color.active_text) : context.getResources().getColor(R.color.inactive_text));
					imageReviewed.setImageResource(reviewCounts > 0 ? R.drawable.chat_active_small : R.drawable.chat_inactive_small);
					
				}else {
					imageReviewed.setImageResource(R.drawable.chat_inactive_small);
					textReviewCount.setText("0");
					textReviewCount.setTextColor(context.getResources().getColor(R.color.inactive_text));
				}
				
				TextView description = (TextView)convertView.findViewById(R.id.textDescription);
								
				// The description view may be absent from the layout, and the row is then bound
				// without it.
				if(description != null) {
					description.setText(item.has("description") ? Html.fromHtml(item.getString("description")) : null);
				}
			}else {
				layout2.setVisibility(View.GONE);
				textMoreItems.setVisibility(View.VISIBLE);
				if(totalCount > 0) {
					// Remaining is totalCount minus items.size(). Above 20 the text offers the
					// next 20 of the remaining, otherwise the tail text with the remaining count:
					// 45 total with 20 loaded gives 20 of 25, with 40 loaded gives 5.
					int nextPageSize = totalCount - items.size(); 
					int requestPageSize = 20;
					if(nextPageSize > requestPageSize) {
						textMoreItems.setText(String.format(context.getString(R.string.text_get_more_items), requestPageSize, nextPageSize));
					}else {
						textMoreItems.setText(String.format(context.getString(R.string.text_get_more_items_tail), nextPageSize));
					}	
				}else {
					// With no total yet, the single row shows a loading message while loading is
					// set, else a no-apps message.
					textMoreItems.setText(isLoading()?R.string.loading_please_wait:R.string.now_apps_found);
				}
			}			
		} catch (Exception e) {
			Log.d(tag, "getView", e);
		}

		return convertView;
	}

	/**
	 * A positive total turns on the trailing row and paging taps, and getCount picks it up on the
	 * next notifyDataSetChanged.
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setPage(int page) {
		this.page = page;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		if(position < items.size()) {
			try {
				Intent intent = new Intent(context, AppDetailsActivity.class);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", ((JSONObject)items.get(position)).getString("id"));
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, 0,0, view.getWidth(), view.getHeight());
				    Bundle bndlanimation = opts.toBundle();
				    context.startActivity(intent, bndlanimation); 
				}else {
					context.startActivity(intent);
				}
			} catch (JSONException e) {
				Log.d(tag,"onItemClick", e);
			}	
		}else {
			// Paging runs only once a total is known, asking for 20 results with an empty bundle.
			// page is raised before the parcel is built, so repeated taps ask for successive pages
			// even before any response arrives.
			if(totalCount > 0) {
				Bundle bundle = new Bundle();
				
				SearchAppsParcel parcel = new SearchAppsParcel(context.getPeltenorApplicationName(), 
																										bundle,
																										null,
																										++page,
																										20);
				context.sendRequestToServer(parcel, null);
			}
		}
	}
	
	/**
	 * loading changes only the status row text, and only while no total is known.
	 */
	public boolean isLoading() {
		return loading;
	}
	
	public void setLoading(boolean loading) {
		this.loading = loading;
	}
}
