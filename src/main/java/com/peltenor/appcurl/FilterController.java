/*
 * Keeps the app filter panel's choices in one Bundle under the keys platforms, stores, price,
 * rating and categories, wires the drawer's buttons to change them, and repaints each button group
 * from that Bundle. Category choices are held separately in selectedCategories, keyed by the id in
 * cursor column 0, which CategoriesAdapter reads and edits directly. Each handler edits the Bundle
 * or the selection, calls the matching update method, then notifyListener. That call refreshes the
 * drawer handle, saves getFilters() through saveFilters and hands a fresh getFilters() copy to the
 * FilterListener. getFilters turns the stored form into a query form: the rating number becomes a
 * list and stores are matched to platforms.
 */
package com.peltenor.appcurl;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;

import com.peltenor.appcurl.util.Preferences;
import com.peltenor.appcurl.view.SelfResizableListView;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.prefs.Market;
import com.peltenor.service.prefs.StoreConfig;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.FROYO)
public class FilterController {
    static final String TAG = FilterController.class.getSimpleName();
    private final BaseSlidingActivity host;
    final View root;
    /**
     * Stored form of every filter. Platforms and stores are comma-joined enum ordinals, price
     * holds paid and/or free, and rating is a double.
     */
    final Bundle filters;
    private FilterListener listener = null;
    /**
     * Category rows for the list, and the same object the CategoriesAdapter is built on. It is
     * null when the panel is disabled or the query failed.
     */
    Cursor cursor = null;
    /**
     * When false, the content layout is hidden and categories are never loaded, restored from
     * preferences, saved or put into getFilters.
     */
    private boolean enabled = true;
    /**
     * Selected category ids. An empty map means none are chosen, and a size equal to the cursor's
     * row count is read as all chosen.
     */
    SparseBooleanArray selectedCategories = new SparseBooleanArray(100);
    private SelfResizableListView categoryList = null;
    private ImageButton handleButton;
    private Button platformAndroidButton;
    private Button platformIosButton;
    private ViewGroup marketsLayout;
    private Button googleButton;
    private Button amazonButton;
    private Button nookButton;
    private Button paidButton;
    private Button freeButton;
    private Button allRatingsButton;
    RatingBar ratingBar;
    private Button selectNoneButton;
    private Button selectAllButton;
    private View contentLayout;

    public FilterController(final BaseSlidingActivity host, View container, Bundle bundle, boolean enabled) {
        this.host = host;
        this.root = container;
        // A passed bundle is kept by reference, so edits made here show up in the caller's Bundle.
        this.filters = bundle != null ? bundle : new Bundle();
        this.enabled = enabled;

        handleButton = (ImageButton) root.findViewById(R.id.handle);

        // Closing the drawer notifies the listener again. That also saves and reports a rating
        // dropped by tapping the ratings layout, because that handler does not notify.
        SlidingDrawer slider = (SlidingDrawer) root.findViewById(R.id.slidingDrawerFilter);
        if (slider != null) {
            slider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                public void onDrawerClosed() {
                    notifyListener();
                }
            });

            slider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                public void onDrawerOpened() {
                    AppUtils.hideSoftKeyboard(host);
                }
            });
        }

        platformAndroidButton = (Button) root.findViewById(R.id.btnPlatformAndroid);
        platformIosButton = (Button) root.findViewById(R.id.btnPlatformIOS);
        marketsLayout = (ViewGroup) root.findViewById(R.id.layoutMarkets);
        googleButton = (Button) root.findViewById(R.id.btnMarketGoogle);
        amazonButton = (Button) root.findViewById(R.id.btnMarketAmazon);
        nookButton = (Button) root.findViewById(R.id.btnMarketNook);
        paidButton = (Button) root.findViewById(R.id.btnCostPaid);
        freeButton = (Button) root.findViewById(R.id.btnCostFree);
        allRatingsButton = (Button) root.findViewById(R.id.btnAllRatings);
        ratingBar = (RatingBar) root.findViewById(R.id.ratingBarRating);
        selectNoneButton = (Button) root.findViewById(R.id.btnSelectNone);
        selectAllButton = (Button) root.findViewById(R.id.btnSelectAll);
        contentLayout = root.findViewById(R.id.layout2);

        // R.id.layout2 is used without a null check, so root must contain it.
        contentLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // Preferences fill the Bundle only when the caller passed none or an empty one. A
        // non-empty bundle is used as given.
        if (this.filters.isEmpty()) {
            loadDefaults(host, this.filters, enabled);
        }

        // Each group is wired only when all of its buttons exist, so a layout may leave a group
        // out.
        if (platformAndroidButton != null && platformIosButton != null) {
            updatePlatformButtons();

            platformAndroidButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlatform(DevicePlatform.Android);
                    notifyListener();
                }
            });

            platformIosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlatform(DevicePlatform.iOS);
                    notifyListener();
                }
            });
        }

        if (googleButton != null && amazonButton != null && nookButton != null) {
            updateMarketButtons();

            googleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMarket(Market.GooglePlay, false);
                    notifyListener();
                }
            });

            amazonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMarket(Market.Amazon, false);
                    notifyListener();
                }
            });

            nookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMarket(Market.Nook, false);
                    notifyListener();
                }
            });

        }

        if (paidButton != null && freeButton != null) {
            // With no saved price, both paid and free start on. The cost buttons test with
            // contains, so the join order of the map keys does not matter.
            if (!this.filters.containsKey("price")) {
                Map<String, String> priceMap = new HashMap<String, String>();
                priceMap.put("paid", "paid");
                priceMap.put("free", "free");
                this.filters.putString("price", AppUtils.joinMapKeys(priceMap, ','));
            }
            updateCostButtons();

            paidButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles paid: paid leaves free only, free alone gains paid, and only an empty
                    // price becomes "paid".
                    String price = FilterController.this.filters.getString("price");
                    if (!TextUtils.isEmpty(price) && price.contains("paid")) {
                        filters.putString("price", "free");
                    } else if (!TextUtils.isEmpty(price) && price.contains("free")) {
                        filters.putString("price", "paid,free");
                    } else {
                        filters.putString("price", "paid");
                    }
                    updateCostButtons();
                    notifyListener();
                }
            });

            freeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the paid button: free leaves paid only, paid alone gains free, and
                    // only an empty price becomes "free".
                    String price = FilterController.this.filters.getString("price");
                    if (!TextUtils.isEmpty(price) && price.contains("free")) {
                        filters.putString("price", "paid");
                    } else if (!TextUtils.isEmpty(price) && price.contains("paid")) {
                        filters.putString("price", "paid,free");
                    } else {
                        filters.putString("price", "free");
                    }
                    updateCostButtons();
                    notifyListener();
                }
            });
        }

        if (allRatingsButton != null && ratingBar != null) {
            // This paints before the bar's listener is attached, so its setRating does not reach
            // that listener.
            updateRatingButtons();
            allRatingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No "rating" key means all ratings. updateRatingButtons then shows 0 on the
                    // bar.
                    if (filters.containsKey("rating")) {
                        filters.remove("rating");
                    }
                    updateRatingButtons();
                    notifyListener();
                }
            });

            if (this.filters.containsKey("rating")) {
                ratingBar.setRating((float) this.filters.getDouble("rating"));
            }

            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Only the user's changes are stored and reported; those made from code, such
                    // as the reset to 0 for all ratings, are not.
                    if (!fromUser) {
                        return;
                    }
                    filters.putDouble("rating", rating);
                    updateRatingButtons();
                    notifyListener();
                }
            });

            // The clicked view is this layout, whose id is never R.id.ratingBarRating, so a tap
            // here drops any stored rating. It only repaints; the change is saved and reported on
            // the next notify, such as the drawer closing. root must contain this layout whenever
            // the rating views exist.
            ViewGroup layoutRatings = (ViewGroup) root.findViewById(R.id.layoutRatings);
            layoutRatings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    if (filters.containsKey("rating")) {
                        if (id != R.id.ratingBarRating) {
                            if (filters.containsKey("rating"))
                                filters.remove("rating");
                            updateRatingButtons();
                        }

                    }

                }
            });
        }

        if (selectNoneButton != null && selectAllButton != null) {
            selectNoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the selection and the categories key both cleared, getFilters sends the
                    // fixed value it uses for an empty selection while the panel is enabled.
                    selectedCategories.clear();
                    if (filters.containsKey("categories"))
                        filters.remove("categories");

                    CategoriesAdapter adapter = (CategoriesAdapter) getCategoryList().getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    updateSelectButtons();
                    notifyListener();
                }
            });

            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing without category rows, so an empty list cannot be marked as all
                    // selected.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        selectedCategories.clear();
                        // Every row's id is put, so the map's size equals getCount and getFilters
                        // then drops the categories key.
                        do {
                            int id = cursor.getInt(0);
                            selectedCategories.put(id, true);
                        } while (cursor.moveToNext());
                        CategoriesAdapter adapter = (CategoriesAdapter) getCategoryList().getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        updateSelectButtons();
                        notifyListener();
                    }
                }
            });
        }

        if (isEnabled()) {

            if (getCategoryList() != null) {
                try {

                    // If this throws, the cursor stays null, no adapter is set and the error text
                    // is shown in a dialog.
                    cursor = host.dataProvider.queryChildren(null, 0);
                    CategoriesAdapter adapter = new CategoriesAdapter(this, host, cursor);
                    getCategoryList().setAdapter(adapter);
                    getCategoryList().setOnItemClickListener(adapter);
                } catch (Exception ex) {
                    host.showErrorDialog(ex.getLocalizedMessage());
                }
            }

            // A saved category list replaces the whole map. Without one, every row is selected and
            // the key is removed, which matches what getFilters does when all rows are chosen.
            if (this.filters.containsKey("categories") &&
                    !TextUtils.isEmpty(this.filters.getString("categories"))) {
                selectedCategories = AppUtils.parseIntSet(this.filters.getString("categories"), ",");
            } else if (cursor != null && cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    // append works like put but is quicker when ids arrive in ascending order.
                    selectedCategories.append(id, true);
                } while (cursor.moveToNext());
                this.filters.remove("categories");
            }
        }

        // This runs in both modes, so the select buttons must exist in every layout.
        updateSelectButtons();
        updateHandle();
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Looked up on first use and cached. When root has no such list it returns null and looks
     * again on the next call.
     */
    final SelfResizableListView getCategoryList() {
        if (categoryList == null) {
            categoryList = (SelfResizableListView) root.findViewById(R.id.categoryList);
        }
        return categoryList;
    }

    /**
     * Fills filters from saved preferences without overwriting a platforms or price value that is
     * already non-empty, then makes sure platforms is set, using Android's ordinal as the
     * fallback. Categories come from preferences only when enabled and the Bundle has none.
     */
    public static void loadDefaults(Context host, Bundle filters, boolean enabled) {

        String filterStr = Preferences.getString(host, "filterPlatforms");
        if (!TextUtils.isEmpty(filterStr) && !(filters.containsKey("platforms")
                && !TextUtils.isEmpty(filters.getString("platforms"))))
            filters.putString("platforms", filterStr);

        filterStr = Preferences.getString(host, "filterMarkets");
        if (!TextUtils.isEmpty(filterStr) && !(filters.containsKey("stores")
                && !TextUtils.isEmpty(filters.getString("stores"))))
            filters.putString("stores", filterStr);
        else {
            Market market = StoreConfig.store;
            filters.putString("stores", Integer.toString(market.ordinal()));
        }

        filterStr = Preferences.getString(host, "filterCost");
        if (!TextUtils.isEmpty(filterStr) && !(filters.containsKey("price")
                && !TextUtils.isEmpty(filters.getString("price"))))
            filters.putString("price", filterStr);

        // Preferences.getDouble is given 5.0 as its default. A null result removes the rating key,
        // which means all ratings.
        Double ratingDbl = Preferences.getDouble(host, "filterRating", 5.0);
        if (ratingDbl != null)
            filters.putDouble("rating", ratingDbl);
        else
            filters.remove("rating");

        if (!filters.containsKey("platforms") || TextUtils.isEmpty(filters.getString("platforms"))) {
            DevicePlatform platform = DevicePlatform.Android;
            filters.putString("platforms", Integer.toString(platform.ordinal()));
        }

        filterStr = Preferences.getString(host, "filterCategories");
        if (!TextUtils.isEmpty(filterStr) && enabled) {
            if (!filters.containsKey("categories") ||
                    TextUtils.isEmpty(filters.getString("categories"))) {
                filters.putString("categories", filterStr);
            }
        }
    }

    /**
     * Saves the query form built by getFilters, then closes the category cursor.
     */
    public void refresh() {
        Bundle savedFilters = getFilters();
        saveFilters(savedFilters);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Flips one platform in the comma-joined ordinal list. changed is true only when the platform
     * is added, and adding Android forces the configured store on through toggleMarket. Example:
     * with only iOS selected, tapping iOS empties the map, which falls back to Android alone;
     * changed stays false, so no store is forced.
     */
    void togglePlatform(DevicePlatform platform) {
        boolean changed = false;
        String key = Integer.toString(platform.ordinal());
        if (filters.containsKey("platforms")
                && !TextUtils.isEmpty(filters.getString("platforms"))) {
            Map<String, String> platforms = AppUtils.splitToMap(
                    filters.getString("platforms"), ",");
            if (platforms.containsKey(key)) {
                platforms.remove(key);
            } else {
                platforms.put(key, key);
                changed = true;
            }
            // An empty platform list is never stored because Android alone is the fallback.
            // Tapping Android when it is the only platform therefore leaves it selected.
            if (platforms.isEmpty()) {
                filters.putString("platforms", Integer.toString(DevicePlatform.Android.ordinal()));
            } else {
                filters.putString("platforms", AppUtils.joinMapKeys(platforms, ','));
            }
        } else {
            filters.putString("platforms", key);
            changed = true;
        }

        if (changed && DevicePlatform.Android.equals(platform)) {
            Market store = StoreConfig.store;
            toggleMarket(store, true);
        }

        updatePlatformButtons();
    }

    /**
     * toggleOn true only adds the store; false flips it. The list never ends up empty: turning off
     * the last store leaves the configured store in its place.
     */
    void toggleMarket(Market market, boolean toggleOn) {
        String key = Integer.toString(market.ordinal());
        if (filters.containsKey("stores")
                && !TextUtils.isEmpty(filters.getString("stores"))) {
            Map<String, String> stores = AppUtils.splitToMap(
                    filters.getString("stores"), ",");
            if (stores.containsKey(key) && !toggleOn) {
                stores.remove(key);
            } else {
                stores.put(key, key);
            }
            if (stores.isEmpty()) {
                filters.putString("stores", Integer.toString(StoreConfig.store.ordinal()));
            } else {
                filters.putString("stores", AppUtils.joinMapKeys(stores, ','));
            }
        } else {
            filters.putString("stores", key);
        }
        updateMarketButtons();
    }

    /**
     * Shows the inactive icon while isDefault holds and the active icon otherwise.
     */
    private void updateHandle() {
        if (handleButton != null) {
            handleButton.setImageResource(isDefault() ? R.drawable.filter_inactive : R.drawable.filter_active);
        }
    }

    // True when platform, store, price, rating and categories all have their default values.
    public boolean isDefault() {
        // Each negated term marks one filter as changed. Platforms and stores must equal exactly
        // the Android ordinal and the configured store's ordinal, so a list with a second entry is
        // not default. Price is default when missing, empty or holding both paid and free. Any
        // rating key counts as changed. Categories are default when the panel is disabled, or when
        // the cursor exists and its row count equals the selection size. An enabled panel with no
        // cursor is never default.
        return !(
            !(
                filters.containsKey("platforms")
                        && Integer.toString(DevicePlatform.Android.ordinal())
                        .equals(filters.getString("platforms"))
                )
                        || !(filters.containsKey("stores")
                        && Integer.toString(
                        StoreConfig.store.ordinal())
                        .equals(filters.getString("stores"))
                )
                        || (!TextUtils.isEmpty(filters.getString("price"))
                        && (TextUtils.isEmpty(filters.getString("price"))
                        || !filters.getString("price").contains("free")
                        || !filters.getString("price").contains("paid")))
                        || filters.containsKey("rating")
                        || !(!isEnabled() || (cursor != null) &&
                        (cursor.getCount() == selectedCategories.size()))

        );
    }

    /**
     * Blue marks a selected platform and grey an unselected one, and with no platforms stored both
     * are blue. The markets row shows only while Android is selected or no platforms are stored.
     */
    private void updatePlatformButtons() {
        boolean canSelect = true;
        if (filters.containsKey("platforms")
                && !TextUtils.isEmpty(filters.getString("platforms"))) {
            platformAndroidButton.setVisibility(View.VISIBLE);
            platformIosButton.setVisibility(View.VISIBLE);
            Map<String, String> platforms = AppUtils.splitToMap(
                    filters.getString("platforms"), ",");

            if (platforms.containsKey(Integer.toString(DevicePlatform.Android.ordinal()))) {
                platformAndroidButton.setBackgroundResource(R.drawable.btn_blue_bg);
            } else {
                platformAndroidButton.setBackgroundResource(R.drawable.btn_grey_bg);
                canSelect = false;
            }

            if (platforms.containsKey(Integer.toString(DevicePlatform.iOS.ordinal()))) {
                platformIosButton.setBackgroundResource(R.drawable.btn_blue_bg);
            } else {
                platformIosButton.setBackgroundResource(R.drawable.btn_grey_bg);
            }

        } else {
            platformAndroidButton.setVisibility(View.VISIBLE);
            platformIosButton.setVisibility(View.VISIBLE);
            platformAndroidButton.setBackgroundResource(R.drawable.btn_blue_bg);
            platformIosButton.setBackgroundResource(R.drawable.btn_blue_bg);
        }
        marketsLayout.setVisibility(canSelect ? View.VISIBLE : View.GONE);
    }

    /**
     * Same scheme for the three Android stores. With no stores stored, all three show blue.
     */
    private void updateMarketButtons() {

        if (filters.containsKey("stores")
                && !TextUtils.isEmpty(filters.getString("stores"))) {
            Map<String, String> markets = AppUtils.splitToMap(
                    filters.getString("stores"), ",");

            if (markets.containsKey(Integer.toString(Market.GooglePlay.ordinal()))) {
                googleButton.setBackgroundResource(R.drawable.btn_blue_bg);
            } else {
                googleButton.setBackgroundResource(R.drawable.btn_grey_bg);
            }

            if (markets.containsKey(Integer.toString(Market.Amazon.ordinal()))) {
                amazonButton.setBackgroundResource(R.drawable.btn_blue_bg);
            } else {
                amazonButton.setBackgroundResource(R.drawable.btn_grey_bg);
            }

            if (markets.containsKey(Integer.toString(Market.Nook.ordinal()))) {
                nookButton.setBackgroundResource(R.drawable.btn_blue_bg);
            } else {
                nookButton.setBackgroundResource(R.drawable.btn_grey_bg);
            }

        } else {
            googleButton.setBackgroundResource(R.drawable.btn_blue_bg);
            amazonButton.setBackgroundResource(R.drawable.btn_blue_bg);
            nookButton.setBackgroundResource(R.drawable.btn_blue_bg);
        }
    }

    /**
     * Uses substring tests, so paid,free lights both buttons and a missing or empty price lights
     * neither.
     */
    final void updateCostButtons() {
        if (!TextUtils.isEmpty(filters.getString("price"))
                && filters.getString("price").contains("free"))
            freeButton.setBackgroundResource(R.drawable.btn_blue_bg);
        else
            freeButton.setBackgroundResource(R.drawable.btn_grey_bg);
        if (!TextUtils.isEmpty(filters.getString("price"))
                && filters.getString("price").contains("paid"))
            paidButton.setBackgroundResource(R.drawable.btn_blue_bg);
        else
            paidButton.setBackgroundResource(R.drawable.btn_grey_bg);
    }

    /**
     * With a rating, the bar shows it. Without one, "all ratings" is highlighted and the bar is
     * reset to 0; it stays enabled, so a tap on it picks a minimum rating.
     */
    final void updateRatingButtons() {
        if (filters.containsKey("rating")) {
            allRatingsButton.setBackgroundResource(R.drawable.btn_grey_bg);
            ratingBar.setRating((float) filters.getDouble("rating"));
            ratingBar.setEnabled(true);
        } else {
            allRatingsButton.setBackgroundResource(R.drawable.btn_blue_bg);
            ratingBar.setRating(0);
            ratingBar.setEnabled(true);
        }
    }

    /**
     * None is blue for an empty selection. All is blue when the selection size equals the cursor's
     * row count. Both are grey for a partial choice, or when a selection exists but there is no
     * cursor.
     */
    final void updateSelectButtons() {
        if (selectedCategories.size() == 0) {
            selectNoneButton.setBackgroundResource(R.drawable.btn_blue_bg);
            selectAllButton.setBackgroundResource(R.drawable.btn_grey_bg);
        } else {
            if (cursor != null && cursor.getCount() == selectedCategories.size()) {
                selectNoneButton.setBackgroundResource(R.drawable.btn_grey_bg);
                selectAllButton.setBackgroundResource(R.drawable.btn_blue_bg);
            } else {
                selectNoneButton.setBackgroundResource(R.drawable.btn_grey_bg);
                selectAllButton.setBackgroundResource(R.drawable.btn_grey_bg);
            }
        }
    }

    /**
     * Handles only a categories change, and only when the list has an adapter. The old cursor is
     * closed, a new one is queried and handed to the adapter, so the rows and the controller share
     * the same cursor again.
     */
    public void onDataSetChanged(String whatChanged, String param) {
        if ("categories".equals(whatChanged)) {
            if (getCategoryList() != null) {
                CategoriesAdapter adapter = (CategoriesAdapter) getCategoryList().getAdapter();
                if (adapter != null) {
                    try {
                        if (cursor != null)
                            cursor.close();
                        cursor = host.dataProvider.queryChildren(null, 0);
                        adapter.changeCursor(cursor);
                    } catch (Exception e) {
                        Log.e(TAG, "onDataSetChanged", e);
                    }
                }
            }
        }
    }

    /**
     * Repaints the drawer handle from the current filters.
     */
    public void onFilterChanged(boolean isDefault) {
        updateHandle();
    }

    /**
     * Missing or empty values are saved as null. Categories are saved only when enabled. The
     * rating number comes from this controller's filters, as getFilters turns it into a list.
     */
    public void saveFilters(Bundle filters) {
        Preferences.putString(host, "filterPlatforms",
                filters.containsKey("platforms")
                        && !TextUtils.isEmpty(filters.getString("platforms"))
                        ? filters.getString("platforms")
                        : null);

        Preferences.putString(host, "filterMarkets",
                filters.containsKey("stores")
                        && !TextUtils.isEmpty(filters.getString("stores"))
                        ? filters.getString("stores")
                        : null);

        Preferences.putString(host, "filterCost",
                filters.containsKey("price")
                        && !TextUtils.isEmpty(filters.getString("price"))
                        ? filters.getString("price")
                        : null);

        Preferences.putDouble(host, "filterRating",
                filters.containsKey("rating")
                        ? Double.valueOf(this.filters.getDouble("rating"))
                        : null);

        Preferences.putString(host, "filterCategories",
                filters.containsKey("categories") && enabled
                        ? filters.getString("categories")
                        : null);
    }

    /**
     * Order matters: the handle is updated first, then the filters are saved, then the listener is
     * called. The listener gets its own getFilters copy, separate from the saved one. isDefault
     * reads the stored form, not the query form.
     */
    public void notifyListener() {
        onFilterChanged(isDefault());
        Bundle savedFilters = getFilters();
        saveFilters(savedFilters);
        if (listener != null)
            listener.onFiltersChanged(isDefault(), getFilters());
    }

    /**
     * putAll merges, so keys absent from the argument keep their current values.
     * selectedCategories is not rebuilt from a restored categories value, and nothing is saved or
     * reported here.
     */
    public void restoreState(Bundle filtersToRestore) {
        filters.putAll(filtersToRestore);
        updateSelectButtons();
        updateCostButtons();
        updateHandle();
        updateMarketButtons();
        updatePlatformButtons();
        updateRatingButtons();
    }

    public Bundle getFilters() {
        // new Bundle(bundle) copies the mappings, so the edits below leave the stored filters
        // unchanged.
        Bundle result = new Bundle(this.filters);
        if (result.containsKey("rating")) {
            // The rating becomes every whole star from its floor up to 5, clamped to 0..5. For
            // example, 3.7 gives 3,4,5; 9 gives 5; -1 gives 0,1,2,3,4,5.
            int rating = (int) this.filters.getDouble("rating");
            if (rating < 0)
                rating = 0;
            if (rating > 5)
                rating = 5;
            StringBuilder sb = new StringBuilder();
            for (; rating <= 5; ++rating) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(Integer.toString(rating));
            }
            result.putString("rating", sb.toString());
        }

        // Stores are matched to platforms only when both keys exist. iOS adds the iTunes ordinal,
        // and without iOS that ordinal is taken out.
        if (result.containsKey("platforms")
                && result.containsKey("stores")) {
            Map<String, String> platforms = AppUtils.splitToMap(
                    result.getString("platforms"), ",");
            Map<String, String> stores = AppUtils.splitToMap(
                    result.getString("stores"), ",");
            if (platforms.containsKey(Integer.toString(DevicePlatform.iOS.ordinal()))) {
                stores.put(Integer.toString(Market.iTunes.ordinal()), Integer.toString(Market.iTunes.ordinal()));
            } else {
                stores.remove(Integer.toString(Market.iTunes.ordinal()));
            }
            // With Android but none of the three Android stores, the configured store is added.
            // Without Android, Google Play and Amazon are dropped.
            if (platforms.containsKey(Integer.toString(DevicePlatform.Android.ordinal()))) {
                if (!stores.containsKey(Integer.toString(Market.GooglePlay.ordinal()))
                        && !stores.containsKey(Integer.toString(Market.Amazon.ordinal()))
                        && !stores.containsKey(Integer.toString(Market.Nook.ordinal()))) {
                    stores.put(
                            Integer.toString(StoreConfig.store.ordinal()),
                            Integer.toString(StoreConfig.store.ordinal())
                    );
                }
            } else {
                stores.remove(Integer.toString(Market.GooglePlay.ordinal()));
                stores.remove(Integer.toString(Market.Amazon.ordinal()));
            }
            result.putString("stores", AppUtils.joinMapKeys(stores, ','));
        }

        // While enabled, choosing all rows removes the key, choosing none sends the fixed value
        // below, and a partial choice sends the comma-joined ids. When disabled, the key passes
        // through as stored.
        if (isEnabled()) {
            if (!(cursor != null && cursor.getCount() == selectedCategories.size())) {
                if (selectedCategories.size() == 0) {
                    result.putString("categories", "1234235");
                } else {
                    result.putString("categories", AppUtils.joinIntKeys(selectedCategories, ','));
                }
            } else {
                result.remove("categories");
            }
        }
        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Notifies the controller when the drawer closes, the same as the anonymous listener set in
     * the constructor.
     */
    static class DrawerCloseListener
        implements SlidingDrawer.OnDrawerCloseListener
    {
        final FilterController controller;

        DrawerCloseListener(FilterController filtercontroller)
        {
            this.controller = filtercontroller;
        }

        @Override
        public void onDrawerClosed()
        {
            controller.notifyListener();
        }
    }

    /**
     * Toggles between no rating key and a rating of 5, then repaints. It saves and reports
     * nothing.
     */
    static class RatingToggleListener
        implements android.view.View.OnClickListener
    {
        final FilterController controller;

        RatingToggleListener(FilterController filtercontroller)
        {
            this.controller = filtercontroller;
        }

        @Override
        public void onClick(View view)
        {
            if(controller.filters.containsKey("rating"))
            {
                controller.filters.remove("rating");
            } else
            {
                controller.filters.putDouble("rating", 5D);
            }
            controller.updateRatingButtons();
        }
    }

    /**
     * Stores only the user's changes but repaints on every change, which puts the stored rating,
     * or 0, back on the bar.
     */
    static class RatingChangeListener
        implements android.widget.RatingBar.OnRatingBarChangeListener
    {
        final FilterController controller;

        RatingChangeListener(FilterController filtercontroller)
        {
            this.controller = filtercontroller;
        }

        @Override
        public void onRatingChanged(RatingBar ratingbar, float f, boolean flag)
        {
            if(flag)
            {
                controller.filters.putDouble("rating", f);
            }
            controller.updateRatingButtons();
        }
    }

    /**
     * Acts only while the bar is disabled: it enables the bar and starts the rating at 5.
     */
    static class RatingEnableListener
        implements android.view.View.OnClickListener
    {
        final FilterController controller;

        RatingEnableListener(FilterController filtercontroller)
        {
            this.controller = filtercontroller;
        }

        @Override
        public void onClick(View view)
        {
            if(controller.ratingBar != null && !controller.ratingBar.isEnabled())
            {
                controller.ratingBar.setEnabled(true);
                controller.filters.putDouble("rating", 5D);
                controller.updateRatingButtons();
            }
        }
    }

    /**
     * Clears the selection and repaints the list and the select buttons. It leaves the categories
     * key in place and does not notify.
     */
    static class SelectNoneListener
        implements android.view.View.OnClickListener
    {
        final FilterController controller;

        SelectNoneListener(FilterController filtercontroller)
        {
            this.controller = filtercontroller;
        }

        @Override
        public void onClick(View view)
        {
            controller.selectedCategories.clear();
            if(controller.getCategoryList() != null)
            {
                CategoriesAdapter categoriesadapter = (CategoriesAdapter)controller.getCategoryList().getAdapter();
                if(categoriesadapter != null)
                {
                    categoriesadapter.notifyDataSetChanged();
                }
            }
            controller.updateSelectButtons();
        }
    }

    /**
     * Selects every row's id when the cursor has rows. The select buttons are repainted either
     * way.
     */
    static class SelectAllListener
        implements android.view.View.OnClickListener
    {
        final FilterController controller;

        SelectAllListener(FilterController filtercontroller)
        {
            this.controller = filtercontroller;
        }

        @Override
        public void onClick(View view)
        {
            if(controller.cursor != null && controller.cursor.moveToFirst())
            {
                controller.selectedCategories.clear();
                do
                {
                    controller.selectedCategories.put(controller.cursor.getInt(0), true);
                } while(controller.cursor.moveToNext());
                if(controller.getCategoryList() != null)
                {
                    CategoriesAdapter categoriesadapter = (CategoriesAdapter)controller.getCategoryList().getAdapter();
                    if(categoriesadapter != null)
                    {
                        categoriesadapter.notifyDataSetChanged();
                    }
                }
            }
            controller.updateSelectButtons();
        }
    }

    /**
     * Scrolls the scrollMain view, when present, back to the top as the drawer opens.
     */
    static class DrawerOpenListener
        implements SlidingDrawer.OnDrawerOpenListener
    {
        final FilterController controller;

        DrawerOpenListener(FilterController filtercontroller)
        {
            this.controller = filtercontroller;
        }

        @Override
        public void onDrawerOpened()
        {
            ScrollView scrollview = (ScrollView)controller.root.findViewById(R.id.scrollMain);
            if(scrollview != null)
            {
                scrollview.scrollTo(0, 0);
            }
        }
    }
}
