/*
 * Shows a scrolling board of app, user and category tiles fetched by paged search requests, built
 * in rows and kept to a bounded number of rows. Service binding, filter changes and sort changes
 * empty the item lists and call reloadContent, which sends a search for each source enabled in
 * sourcesMask. Each response fills apps or users and reports through onDataSetChanged. That method
 * builds rows with refreshTiles only once every enabled source bit is set in pendingLoads.
 * Scrolling near either end calls loadMore, throttled through lastLoadTime, and category tiles
 * bind to tag data cached in categoryTags or fetched on demand.
 */
package com.peltenor.appcurl.sort;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.peltenor.appcurl.FilterController;
import com.peltenor.appcurl.FilterListener;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.database.CategoryDao;
import com.peltenor.appcurl.dialog.ActionMenu;
import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.appcurl.parcel.SearchAppsParcel;
import com.peltenor.appcurl.parcel.category.GetCategoryTagsParcel;
import com.peltenor.appcurl.parcel.user.SearchUsersParcel;
import com.peltenor.appcurl.util.Preferences;
import com.peltenor.appcurl.view.ObservableScrollView;
import com.peltenor.appcurl.view.ScrollListener;
import com.peltenor.appcurl.view.profile.AppTile1x2;
import com.peltenor.appcurl.view.profile.AppTile2x2;
import com.peltenor.appcurl.view.profile.BaseTile;
import com.peltenor.appcurl.view.profile.CategoryTile;
import com.peltenor.appcurl.view.profile.TileSize;
import com.peltenor.appcurl.view.profile.UserTile1x2;
import com.peltenor.appcurl.view.profile.UserTile2x2;
import com.peltenor.service.dialog.ItemSelectListener;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.prefs.Market;
import com.peltenor.service.prefs.StoreConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class TileFragment extends LoadingFragment
implements FilterListener, ScrollListener {
    /**
     * Margin in pixels applied on all four sides of every tile.
     */
    private int tileMargin;
    /**
     * Display height in pixels; added to the scroll offset to measure how close the viewport's
     * bottom edge is to the end of the board.
     */
    private int screenHeight = 0;

    private LinearLayout mainLayout;
    private ProgressBar progressBar;
    private ObservableScrollView scrollView;
    private FilterController filterPanel;

    /**
     * Scroll offset over board height, updated by onScrollChanged; refreshTiles prepends new rows
     * while it is under 0.4.
     */
    private double scrollTopRatio = 0.0;
    private double scrollBottomRatio = 0.0;
    private Handler handler = new Handler();

    /**
     * Chooses which option set the sort menu lists and which search gets the chosen sort key; the
     * other source is sent its first option's key.
     */
    private Class sortClass = AppSortOption.class;
    SortOption sortOrder = null;
    /**
     * Page of the last answered search, taken from the response's user tag; loadMore asks for the
     * one after it.
     */
    int page = 1;
    /**
     * Items asked per search in reloadContent, and also the most rows trimTiles keeps on the
     * board.
     */
    private int pageSize = 30;
    private int pageLimit = pageSize;
    /**
     * Bit 1 enables app search, bit 2 user search and bit 4 category rows; read from SOURCES_MASK,
     * default 1.
     */
    private int sourcesMask;

    private Bundle filterArgs = new Bundle();
    /**
     * Queues of search result JSON objects; nextTileView takes items from the front as it builds
     * tiles, so refreshTiles empties them.
     */
    List apps = new ArrayList();
    List users = new ArrayList();

    /**
     * Category id to tag response JSON, so later category tiles for the same id bind without a new
     * request.
     */
    private Map categoryTags = new HashMap();

    /**
     * Tiles currently on the board; tag responses rebind matching category tiles from it, and
     * removeTilesIn drops tiles whose rows are trimmed.
     */
    private List tiles = new ArrayList();

    /**
     * Bumped on every 1x2 or 2x2 tile request; its parity picks whether users or apps are tried
     * first.
     */
    private int tileCounter = 0;
    /**
     * Side of the large tile in the next grid row: true puts it on the left.
     */
    private boolean alternateFlag = false;
    /**
     * Bits of sources whose data has arrived: 1 apps, 2 users, 4 categories. It starts at 4, a
     * search clears its source's bit, and the response sets that bit again.
     */
    private int pendingLoads = 4;

    /**
     * Category rows from the data provider; reopened when the categories table changes and closed
     * in onDestroy.
     */
    public Cursor dataCursor;
    /**
     * Time of the last loadMore batch in milliseconds, or 0 when the next scroll may load at once.
     */
    private Long lastLoadTime = (long)0;

    static final String TAG = TileFragment.class.getSimpleName();
    
	/**
	 * Bundles the arguments under the keys onCreateView and initViews read: SORT_ORDER_TYPE 2
	 * sorts users, and FILTER_TYPE 1 enables the filter drawer with store defaults.
	 */
	public static Bundle createArguments(int sortOrderType, int sourcesMask, int filterType) {
		Bundle args = new Bundle();
		
		args.putInt("SORT_ORDER_TYPE", sortOrderType);
		args.putInt("SOURCES_MASK", sourcesMask);
		args.putInt("FILTER_TYPE", filterType);
		
		return args;
	}

	public static TileFragment newInstance(int sortOrderType, int sourcesMask, int filterType) {
		TileFragment fragment = new TileFragment();
		fragment.setArguments(createArguments(sortOrderType, sourcesMask, filterType));
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tileMargin = (int) getResources().getDimension(R.dimen.tile_margin);
		screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		View v = inflater.inflate(R.layout.tiles_fragment, container, false);
		
        bindArguments(getArguments(), false);
        // A sort menu kept across a configuration change calls this board, not the one destroyed.
        ActionMenu sortMenu = (ActionMenu) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_APP_SORT");
        if (sortMenu != null) {
            sortMenu.setItemListener(sortListener);
        }

        mainLayout = (LinearLayout) v.findViewById(R.id.layoutMain);
        // The board stays hidden behind the progress bar until onDataSetChanged first builds rows.
        mainLayout.setVisibility(View.INVISIBLE);
        
        progressBar = (ProgressBar) v.findViewById(R.id.progressBarLoading);
        progressBar.setVisibility(View.VISIBLE);

        scrollView = (ObservableScrollView) v.findViewById(R.id.scrollerMain);
        
        try {
        	this.sourcesMask = getArguments().getInt("SOURCES_MASK", 1);
        	switch (getArguments().getInt("SORT_ORDER_TYPE", 1)) {
        	case 2:
        		sortClass = UserSortOption.class;
        		break;
        	default:
        		sortClass = AppSortOption.class;
        		break;
        	}
        	SortOption so = (SortOption) sortClass.newInstance();
        	// Each sort class keeps its own saved index. An out-of-range index throws, and the catch
        	// falls back to option 0.
        	this.sortOrder = so.getAll()[Preferences.getInt(getActivity(), "feedSortOrder" + sortClass.getSimpleName(), 0)];
        } catch (Exception e) {//fall back to default sort option
        	try {
            	SortOption so = (SortOption) sortClass.newInstance();
            	this.sortOrder = so.getAll()[0];
            } catch (Exception e1) {

        	}
        }
        
        if (filterArgs.isEmpty()) {//initial filter
        	switch (getArguments().getInt("FILTER_TYPE", 1)) {
        	case 1://load app default preferences
        		// The default filter limits results to Android and to the configured store:
        		// Amazon, Nook, or Google Play for any other store.
        		filterArgs.putString("platforms", Integer.toString(DevicePlatform.Android.ordinal()));
            	switch (StoreConfig.store) {
            	case Amazon:
            		filterArgs.putString("stores", Integer.toString(Market.Amazon.ordinal()));
            		break;
            	case Nook:
            		filterArgs.putString("stores", Integer.toString(Market.Nook.ordinal()));
            		break;
            	default:
            		filterArgs.putString("stores", Integer.toString(Market.GooglePlay.ordinal()));
            		break;
            	}
        		break;
        	default:
        		break;
        	}
        }
        try {
        	// The cursor feeds category rows; if the query throws it stays null and no category
        	// row can be built.
        	dataCursor = getDataProvider().queryChildren(null, 0);
        } catch (Exception e) {
        	Log.d(TAG, "onCreateView", e);
        }
        initViews(v);
        return v;
	}
	
	public Bundle getFilterArgs() {
		return this.filterArgs;
	}
	
	/**
	 * Replaces the filter bundle and, once the panel exists, restores the panel from it;
	 * reloadContent later reads the filters back from the panel.
	 */
	public void setFilterArgs(Bundle args) {
		this.filterArgs = args;
		if (this.filterPanel != null) {
			filterPanel.restoreState(args);
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			if (dataCursor != null) {
				dataCursor.close();
			}
			dataCursor = null;
    		if (filterPanel != null) {
    			filterPanel.setListener(null);
    			filterPanel.refresh();
    		}
		} catch (Exception e) {
			Log.d(TAG, "onDestroy", e);
		}
		super.onDestroy();
	}
	
    /**
     * Installs the scroll listener, creates the filter panel and shows its drawer only for
     * FILTER_TYPE 1, and shows the scrolling hint until it has been dismissed once.
     */
    private void initViews(View v) {
		scrollView.setScrollViewListener(this);

        try {
			ImageButton handle = (ImageButton) v.findViewById(R.id.handle);
			SlidingDrawer filterDrawer = (SlidingDrawer) v.findViewById(R.id.slidingDrawerFilter);

			switch (getArguments().getInt("FILTER_TYPE", 1)) {
			case 1:
        		filterPanel = new FilterController(getMainActivity(), v,  filterArgs, true);
        		if (filterDrawer != null && handle != null) {
	            	filterDrawer.setVisibility(View.VISIBLE);
	            	handle.setVisibility(View.VISIBLE);
        		}
            	break;
			default:
				filterPanel = null;
				if (filterDrawer != null && handle != null) {
	            	filterDrawer.setVisibility(View.GONE);
	            	handle.setVisibility(View.GONE);
        		}
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "InitUI", e);
		}
		
        TextView helpView = (TextView) v.findViewById(R.id.helpScrolling);

        // Once hideScrollingHelp stores helpScrollingUsed, the hint stays hidden on later views.
        if (!Preferences.getBoolean(getActivity(), "helpScrollingUsed", false)) {
        	helpView.setVisibility(View.VISIBLE);
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			helpView.setAnimation(fadeOut);
        	helpView.setOnClickListener(new HelpClickListener(this));
        } else {
        	helpView.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Runs on a tap of the hint and on every scroll, but acts only while the hint is visible and
	 * not yet used. It stores the flag, sets the fade animation and posts HideHelpTask at 90% of
	 * its duration, for example 360 ms for a 400 ms animation.
	 */
	protected void hideScrollingHelp() {
		View view = getView();
		if (view != null && !Preferences.getBoolean(getActivity(), "helpScrollingUsed", false) && view.findViewById(R.id.helpScrolling).getVisibility() == View.VISIBLE) {
	    	TextView helpView = (TextView) view.findViewById(R.id.helpScrolling);
			Preferences.putBoolean(getActivity(), "helpScrollingUsed", true);
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			helpView.setAnimation(fadeOut);

			handler.postDelayed(new HideHelpTask(this), (int)(fadeOut.getDuration() * 0.9d));
		}
	}

	/**
	 * True when every bit of mask is set in value: value 5 with mask 3 gives 5 & 3 = 1, so false,
	 * while value 7 with mask 3 is true.
	 */
	private boolean hasFlags(int value, int mask) {
		return (value & mask) == mask;
	}

	/**
	 * Clears the board and requests the current page of every enabled source whose list is empty.
	 */
	final void reloadContent() {
        try {
        	showLoading();
            // Detaching the listener keeps the collapse of the emptied board from reaching
            // onScrollChanged.
            scrollView.setScrollViewListener(null);
            mainLayout.removeAllViews();
            scrollView.setScrollViewListener(this);
            
            updateTopTitle(getView());

            // A source whose list still holds items is not requested again, so its pendingLoads
            // bit is left as it was.
            if (hasFlags(this.sourcesMask, 1) && (apps == null || apps.isEmpty())) {
	            filterArgs = filterPanel != null
	            	? filterPanel.getFilters()
	            	: null;
	
	        	sendRequest(new SearchAppsParcel(
	            	getApplicationName(), 
	            	filterArgs,
	        		AppSortOption.class.equals(sortClass)
	            		? this.sortOrder.getSortKey()
	            		: AppSortOption.fromIndex(0).getSortKey(), //pick first for default app sorting
	        		page,
	        		pageSize), 
	        		null
	        	);
            	this.pendingLoads &= ~1; //clear flag
            }
            if (hasFlags(this.sourcesMask, 2) && (users == null || users.isEmpty())) {
            	filterArgs = filterPanel != null
	            	? filterPanel.getFilters()
	            	: null;
            	
            	sendRequest(new SearchUsersParcel(
                	getApplicationName(), 
                	filterArgs,
            		UserSortOption.class.equals(sortClass)
            			? this.sortOrder.getSortKey()
            			: UserSortOption.fromIndex(0).getSortKey(), //pick first for default user sorting
            		page,
            		pageSize), 
            		null
            	);
            	this.pendingLoads &= ~2; //clear flag
            }
        } catch (Exception e) {
			Log.d(TAG, "onBoundToService", e);
        }
	}

	@Override
	public void onBoundToService() {
		super.onBoundToService();
		if (filterPanel != null) {
			filterPanel.setListener(this);
		}
		if (this.apps != null) {
			this.apps.clear();
		}
		if (this.users != null) {
			this.users.clear();
		}
		reloadContent();
	}

	@Override
	public void onStop() {
		mainLayout.removeAllViews();
		super.onStop();
	}

	@Override
    public void onDataSetChanged(String tableName, String changeType) {
        super.onDataSetChanged(tableName, changeType);
        if ("APP_LIST_TABLE".equals(tableName)) {
        	this.pendingLoads |= 1;
        	if (hasFlags(pendingLoads, this.sourcesMask)) {
        		refreshTiles();
	            // The progress bar gives way to the board only on the first build.
	            if (progressBar.getVisibility() == View.VISIBLE) {
	            	progressBar.setVisibility(View.GONE);
	                mainLayout.setVisibility(View.VISIBLE);
	            }
        	}
        } else if ("USER_LIST_TABLE".equals(tableName)) {
        	this.pendingLoads |= 2;
        	if (hasFlags(pendingLoads, this.sourcesMask)) {
        		refreshTiles();
	            if (progressBar.getVisibility() == View.VISIBLE) {
	            	progressBar.setVisibility(View.GONE);
	                mainLayout.setVisibility(View.VISIBLE);
	            }
        	}
        } else if ("categories".equals(tableName)) {
        	// A category change sets bit 4 and swaps the cursor for a fresh query; it does not
        	// rebuild the board.
        	this.pendingLoads |= 4;
            try {
	        	if (dataCursor != null) {
	        		dataCursor.close();
	        	}
				dataCursor = getMainActivity().getDataProvider().queryChildren(null, 0);
            } catch (Exception e) {
            	Log.d(TAG, "onDataSetChanged:categories", e);
            }
        }
    }

	@Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        int measuredHeight = mainLayout.getMeasuredHeight();
        hideScrollingHelp();
        
        // Before the board is measured both ratios are 1.0, so a downward scroll loads and an
        // upward one does not.
        scrollBottomRatio = (measuredHeight > 0)
        	? (y + screenHeight) / (double)(mainLayout.getHeight())
        	: 1.0d;

        scrollTopRatio = measuredHeight > 0
        	? y / (double)(mainLayout.getHeight())
        	: 1.0d;

	    // && binds tighter than ||, so the test reads (down and near the bottom) or (up and near
	    // the top).
	    if (oldY < y && scrollBottomRatio >= 0.90d || (y < oldY && scrollTopRatio <= 0.05d)) {
	    	loadMore();
	    }
    }
    
    /**
     * Sends at most one batch per 20 s, unless a response or an app search error resets
     * lastLoadTime to 0. It requests page + 1 for each enabled source whatever the lists hold;
     * page itself advances from the search responses.
     */
    public void loadMore() {
    	long lt = 0;
    	synchronized (lastLoadTime) {
    		lt = lastLoadTime;
    	}
    	if (lt == 0 || System.currentTimeMillis() - lt > 20000L/* 20 secs */) {
        	if (hasFlags(sourcesMask, 2)) {
    	        filterArgs = filterPanel != null
	            	? filterPanel.getFilters()
	            	: null;

    	        // Clearing the bit first makes onDataSetChanged wait for this response before
    	        // building rows.
    	        this.pendingLoads &= ~2; //clear flag
        		sendRequest(new SearchUsersParcel(
                	getApplicationName(), 
                	filterArgs,
            		UserSortOption.class.equals(sortClass)
            			? this.sortOrder.getSortKey()
            			: UserSortOption.fromIndex(0).getSortKey(), //pick first for default user sorting
            		page + 1,
            		pageLimit), 
            		null
            	);
        	}
        	if (hasFlags(sourcesMask, 1)) {
    	        filterArgs = filterPanel != null
	            	? filterPanel.getFilters()
	            	: null;

    	        this.pendingLoads &= ~1; //clear flag
            	sendRequest(new SearchAppsParcel(
	                	getApplicationName(), 
	                	filterArgs,
	            		AppSortOption.class.equals(sortClass)
	            			? this.sortOrder.getSortKey()
	            			: AppSortOption.fromIndex(0).getSortKey(), //pick first for default app sorting
	            		page + 1,
	            		pageLimit), 
	            		null
	            );
        	}
        	
        	synchronized (lastLoadTime) {
        		lastLoadTime = System.currentTimeMillis();
        	}
    	}
    }
    
    @Override
    public void onServerResponseError(RequestParcel parcel) {
    	super.onServerResponseError(parcel);
    	// The class must match exactly, so subclasses of SearchAppsParcel do not reset the timer.
    	if (SearchAppsParcel.class.equals(parcel.getClass())) {
    		synchronized (lastLoadTime) {
			    lastLoadTime = (long)0;    			
    		}
    	}
    }
    
    @Override
    public boolean onServerReponse(RequestParcel parcel) {
    	boolean result = super.onServerReponse(parcel);
    	if (!result) {
    		if (SearchAppsParcel.class.equals(parcel.getClass())) {
	    		try {
					// The user tag of a search response carries the page number it answered.
					page = Integer.parseInt(parcel.getUserTag());
					// The list is emptied first so it holds only this page's items when the tiles
					// are built.
					apps.clear();
	    			int rowcount = ((SearchAppsParcel)parcel).addResults(apps);
	    			onDataSetChanged("APP_LIST_TABLE", Integer.toString(rowcount));
				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:SearchAppsParcel", e);
				}
	    		synchronized (lastLoadTime) {
	    			lastLoadTime = (long)0;
    				// Setting result marks the response as consumed even when parsing failed
    				// above.
    				result = true;
    			}
    		} else if (SearchUsersParcel.class.equals(parcel.getClass())) {
    			try {
    				page = Integer.parseInt(parcel.getUserTag());
    				users.clear();
					onDataSetChanged("USER_LIST_TABLE", Integer.toString(((SearchUsersParcel)parcel).parseUsers(users)));
				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:SearchAppsParcel", e);
				}
	    		synchronized (lastLoadTime) {
	    			lastLoadTime = (long)0;
    				result = true;
    			}
    		} else if (GetCategoryTagsParcel.class.equals(parcel.getClass())) {
    			try {
    				String id = parcel.getUserTag();
    				// Every tile on the board with this id is rebound below, since a random pick
    				// can show a category more than once.
    				categoryTags.put(id, parcel.getReponseJSON()); //cache
    				for (Object o : tiles) {
    					if (((BaseTile)o).getDataId().equals(id) && o instanceof CategoryTile) {
    						((BaseTile)o).bind(this, id, parcel.getReponseJSON());
    					}
    				}
				} catch (Exception e) {
					Log.d(TAG, "onServerReponse:GetCategoryTagsParcel", e);
				}
				result = true;
    		}
    	}
    	return result;
    }
    
	/**
	 * Items still waiting in both lists; a null list counts as empty.
	 */
	private int countLoadedItems() {
		return (users != null ? users.size() : 0) + (apps != null ? apps.size() : 0);
	}
	
	/**
	 * Builds one tile and removes its item from the front of apps or users; size1x4 instead builds
	 * a category tile from a random cursor row. It returns null when no list has data or building
	 * throws.
	 */
	private BaseTile nextTileView(TileSize size) {
		BaseTile v = null;
		Random r = new Random();
		JSONObject data = null;
		try {
			switch (size) {
			case size1x2:
				// alternate between users and apps
				switch (++tileCounter % 2) {
				case 0:
					if (users != null && !users.isEmpty()) {
						data = (JSONObject) users.get(0);
						users.remove(0);
						v = new UserTile1x2(getActivity());
					} else if (apps != null && !apps.isEmpty()) {
						data = (JSONObject) apps.get(0);
						apps.remove(0);
						v = new AppTile1x2(getActivity());
					}
					break;
				default:
					if (apps != null && !apps.isEmpty()) {
						data = (JSONObject) apps.get(0);
						apps.remove(0);
						v = new AppTile1x2(getActivity());
					} else if (users != null && !users.isEmpty()) {
						data = (JSONObject) users.get(0);
						users.remove(0);
						v = new UserTile1x2(getActivity());
					}
					break;
				}
				break;
			case size2x2:
				switch (++tileCounter % 2) {
				case 0:
					if (users != null && !users.isEmpty()) {
						data = (JSONObject) users.get(0);
						users.remove(0);
						v = new UserTile2x2(getActivity());
					} else if (apps != null && !apps.isEmpty()) {
						data = (JSONObject) apps.get(0);
						apps.remove(0);
						v = new AppTile2x2(getActivity());
					}
					break;
				default:
					if (apps != null && !apps.isEmpty()) {
						data = (JSONObject) apps.get(0);
						apps.remove(0);
						v = new AppTile2x2(getActivity());
					} else if (users != null && !users.isEmpty()) {
						data = (JSONObject) users.get(0);
						users.remove(0);
						v = new UserTile2x2(getActivity());
					}
					break;
				}
				break;
			case size1x4:
				try {
					// Needs a filter bundle, whose platforms, stores and price go into the tag
					// request, and a non-empty cursor.
					if (filterArgs != null && dataCursor.moveToFirst()) {
						// random category from the cursor
						dataCursor.moveToPosition(r.nextInt(dataCursor.getCount()));
						final CategoryTile tile = new CategoryTile(getActivity());
						v = tile;
						final String id = dataCursor.getString(0);
						if (categoryTags.containsKey(id)) {
							tile.bind(this, id, (JSONObject) categoryTags.get(id));							
						} else {
							tile.bind(this, id, null);
							sendRequest(new GetCategoryTagsParcel(
								getApplicationName(), 
								dataCursor.getInt(0),
				    			filterArgs.getString("platforms"),
				    			filterArgs.getString("stores"),
				    			filterArgs.getString("price"),
				    			50,
				    			0),
				    			null);
						}
					}
				} catch (Exception e) {
				    Log.d(TAG, "getNextTileView", e);
				}
				break;
			}
			// Category tiles are already bound, since data stays null for them; app and user tiles
			// bind with the id field of their JSON.
			if (v != null && data != null) {
				v.bind(this, data.getString("id"), data);
			}
		} catch (Exception e) {
		    Log.d(TAG, "getNextTileView", e);
		    v = null;
		}
		return v;
		
	}

	/**
	 * Adds a category tile as its own full-width row, at the top when prepending; nothing is added
	 * when nextTileView returns null.
	 */
	private void addTile1x4(boolean prepend) {
		BaseTile v = nextTileView(TileSize.size1x4);
		if (v != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
			if (prepend) {
				mainLayout.addView(v, 0, params);
			} else {
				mainLayout.addView(v, params);
			}
			tiles.add(v);
		}
	}
	
	/**
	 * Wraps one 1x2 tile in a horizontal row; used when fewer than two items remain for a pair.
	 */
	private void addSingleTile1x2(boolean prepend) {
		if (countLoadedItems() >= 1) {
			try {
		        BaseTile v1 = nextTileView(TileSize.size1x2);
		        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		        params1.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (v1 != null) {
					layout.addView(v1, params1);
					tiles.add(v1);
				}
				if (prepend) {
					mainLayout.addView(layout, 0, params);
				} else {
					mainLayout.addView(layout, params);
				}
			} catch (Exception e) {
				Log.d(TAG, "addSingleTile1x2", e);
			}
		}
	}
	
	/**
	 * Puts two 1x2 tiles of equal weight side by side in one row, falling back to a single tile
	 * when fewer than two items remain.
	 */
	private void addTilePair(boolean prepend) {
		if (countLoadedItems() >= 2) {
			try {
		        BaseTile v1 = nextTileView(TileSize.size1x2);
		        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		        params1.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
		        BaseTile v2 = nextTileView(TileSize.size1x2);
		        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		        params2.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (v1 != null) {
					layout.addView(v1, params1);
					tiles.add(v1);
				}
				if (v2 != null) {
					layout.addView(v2, params2);
					tiles.add(v2);
				}
				if (prepend) {
					mainLayout.addView(layout, 0, params);
				} else {
					mainLayout.addView(layout, params);
				}
			} catch (Exception e) {
				Log.d(TAG, "addTile1x2", e);
			}
		} else {
			addSingleTile1x2(prepend);
		}
	}

	/**
	 * True on API level 11 or higher.
	 */
	public static boolean hasHoneycomb() { 
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; 
	}

	public static boolean isLargeScreen(Context context) 
	{
	   // The screen size bits are compared with LARGE, so large and xlarge screens both qualify.
	   return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isLargeTablet(Context context)
	{
	   return hasHoneycomb() && isLargeScreen(context);
	}
    
	/**
	 * Builds the same two-tile row as addTilePair; refreshTiles uses it in place of the grid when
	 * users are sorted.
	 */
	private void addTilePairWithHoneycomb(boolean prepend) {
		if (countLoadedItems() >= 2) {
			try {
				isLargeTablet(getActivity());
				
		        BaseTile v1 = nextTileView(TileSize.size1x2);
		        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		        params1.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
		        BaseTile v2 = nextTileView(TileSize.size1x2);
		        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		        params2.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
				LinearLayout layout = new LinearLayout(getActivity());
				layout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (v1 != null) {
					layout.addView(v1, params1);
					tiles.add(v1);
				}
				if (v2 != null) {
					layout.addView(v2, params2);
					tiles.add(v2);
				}

				if (prepend) {
					mainLayout.addView(layout, 0, params);
				} else {
					mainLayout.addView(layout, params);
				}
			} catch (Exception e) {
				Log.d(TAG, "addTile1x2", e);
			}
		} else {
			addSingleTile1x2(prepend);
		}
	}

	/**
	 * With at least three items, builds a row with a vertical column of two 1x2 tiles beside one
	 * 2x2 tile, taking three items. With fewer items it drops to a pair or a single row.
	 */
	private void addTileGrid(boolean prepend) {
		if (countLoadedItems() >= 3) {
			try {
		        BaseTile v1 = nextTileView(TileSize.size1x2);
		        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		        params1.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
		        BaseTile v2 = nextTileView(TileSize.size1x2);
		        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		        params2.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
				LinearLayout layout1 = new LinearLayout(getActivity());
				layout1.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams paramsLayout1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				
				if (v1 != null) {
					layout1.addView(v1, params1);
					tiles.add(v1);
				}
				if (v2 != null) {
					layout1.addView(v2, params2);
					tiles.add(v2);
				}

		        BaseTile v3 = nextTileView(TileSize.size2x2);
		        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		        params3.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
				LinearLayout layout2 = new LinearLayout(getActivity());
				layout2.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams paramsLayout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// the large tile switches sides on every row
				if (alternateFlag) {
					if (v3 != null) {
						layout2.addView(v3, params3);
						tiles.add(v3);
					}
					layout2.addView(layout1, paramsLayout1);
				} else {
					layout2.addView(layout1, paramsLayout1);
					if (v3 != null) {
						layout2.addView(v3, params3);
						tiles.add(v3);
					}
				}
				alternateFlag = !alternateFlag;
				if (prepend) {
					mainLayout.addView(layout2, 0, paramsLayout2);
				} else {
					mainLayout.addView(layout2, paramsLayout2);
				}
			} catch (Exception e) {
				Log.d(TAG, "addTile1x2", e);
			}
		} else {
			addTilePair(prepend);
		}
	}

	/**
	 * Walks a removed row's view tree and drops every BaseTile in it from tiles, so later tag
	 * responses skip detached tiles; it does not descend into a tile.
	 */
	private void removeTilesIn(View v) {
		
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				View w = ((ViewGroup)v).getChildAt(i);
				if (w instanceof BaseTile) {
					tiles.remove(w);
				} else if (w instanceof ViewGroup) {
					removeTilesIn(w);
				}
			}
		}
	}

	/**
	 * Keeps at most pageSize rows by removing from the end opposite to where rows were added: the
	 * last row when prepending, the first otherwise. With 34 rows and pageSize 30, four rows go.
	 */
	private void trimTiles(boolean fromTop) {
		// The listener is off so scroll changes caused by removing rows do not reach
		// onScrollChanged.
		scrollView.setScrollViewListener(null);

		while (mainLayout.getChildCount() > this.pageSize) {
			// Tiles leave the tiles list while their row is still attached and reachable, before
			// the row itself is removed.
			removeTilesIn(mainLayout.getChildAt(fromTop ? mainLayout.getChildCount() - 1 : 0));
	    	mainLayout.removeViewAt(fromTop ? mainLayout.getChildCount() - 1 : 0);
		}
		mainLayout.requestLayout();
		
		scrollView.setScrollViewListener(this);
	}

	/**
	 * Turns every queued item into rows, then trims the board to pageSize rows. It builds two-tile
	 * rows when users are sorted, grid rows otherwise, and a category row after each when
	 * sourcesMask has bit 4.
	 */
	public void refreshTiles() {
		this.scrollView.setScrollViewListener(null);
		// near the top new rows are prepended; an empty board is built in order
		boolean fromTop = mainLayout.getChildCount() > 0 && scrollTopRatio < 0.4d;

	    while (countLoadedItems() > 0) {
			if (UserSortOption.class.equals(sortClass)) {
				addTilePairWithHoneycomb(fromTop);
			} else {
				addTileGrid(fromTop);
			}
			if (hasFlags(this.sourcesMask, 4)) {
				addTile1x4(fromTop);
			}
	    }
		
	    scrollView.setScrollViewListener(this);
	    
	    trimTiles(fromTop);
	}
	
	/**
	 * Lists every option of the current sort class; the DIALOG_APP_SORT tag lets onCreateView find
	 * the dialog again and reattach sortListener.
	 */
	public void showSortMenu() {
	    try {
	    	SortOption sorter = (SortOption) sortClass.newInstance();
			ActionMenu menu = ActionMenu.create(getString(R.string.app_sort_title), this.sortListener);

	    	for (SortOption option : sorter.getAll()) {
	    		menu.addItem(option.getNameRes(), option.getIconRes(), option.getIndex());
	    	}
	    	
    		menu.show(getActivity().getSupportFragmentManager(), "DIALOG_APP_SORT");
	    } catch (Exception e) {
	    	Log.d(TAG, "createSortMenuItems", e);
	    }
	}

	@Override
	public void onFiltersChanged(boolean preserveTag, Bundle filterBundle) {
		this.page = 1;
    	apps.clear();
    	users.clear();
    	reloadContent();
	}
	
	/**
	 * Builds up to three title lines: the sort header and option name, the names of the filtered
	 * categories, and the tag string. It also replaces filterArgs with the panel's filters, or
	 * with an empty bundle when there is no panel.
	 */
	private void updateTopTitle(View v) {
        TextView topTitle = (TextView) v.findViewById(R.id.params1);
        
        StringBuilder buffer = new StringBuilder();
        filterArgs = filterPanel != null
	            	? filterPanel.getFilters()
	            	: new Bundle();
        
        String cats = (filterArgs != null) ?  filterArgs.getString("categories") : null;
        String tags = (filterArgs != null)
        	?  filterArgs.getString("tags")
        	: null;

		buffer.append(getString(this.sortOrder.getHeaderTitleRes()))
			  .append(": ")
			  .append(getString(this.sortOrder.getNameRes()));

		if (!TextUtils.isEmpty(cats)) {
			Map catD = AppUtils.splitToMap(cats, ",");
			
			if (catD.keySet().size() > 0) {
				if (buffer.length() > 0) {
					buffer.append('\n');
				}
				buffer.append(getString(R.string.title_categories)).append(": ");
				CategoryDao dao = new CategoryDao(getMainActivity());
				int c = 0;
				for (String id : (Set<String>) catD.keySet()) {
					Cursor cursor = null;
					try {
						// Category names come from column 2 of each id's row; an id that fails to
						// parse or matches no row is skipped.
						cursor = dao.queryById(null, Integer.parseInt(id));
						if (cursor != null && cursor.moveToFirst()) {
							// c counts names written, so a comma goes only between names.
							if (c++ > 0) {
								buffer.append(", ");
							}
							buffer.append(cursor.getString(2));
						}
					} catch (Exception e) {
						Log.d(TAG, "setTopTitle", e);
					}
					finally {
						if (cursor != null) {
							cursor.close();
						}
						if (dao != null) {
							dao.close();
						}
					}
				}
			}
		}
		if (!TextUtils.isEmpty(tags)) {
			if (buffer.length() > 0) {
				buffer.append('\n');
			}
			buffer.append(getString(R.string.title_tags)).append(": ").append(tags);
		}
	
		if (topTitle != null) {
			topTitle.setText(buffer.toString());
			topTitle.setVisibility(buffer.length() > 0
				? View.VISIBLE
				: View.GONE);
		}
	}
	
	/**
	 * Created with the fragment and handed to every sort menu, including one reattached in
	 * onCreateView.
	 */
	private ItemSelectListener sortListener = new SortMenuListener(this);
}
