/*
 * Shows one category: a header read from the local data provider, plus a first page of its apps
 * and a grid of its tags, both fetched from the server once the fragment is bound. Server
 * responses fill the apps, availableTags and selectedTags lists. Each response then leads to a
 * display step, through a call to onDataSetChanged with "APP_LIST_TABLE" or "TAGS_LIST_TABLE".
 * Tapping a tag moves it between the selected and available lists and asks for related tags, while
 * tapping past the tags asks for more. The Go and All buttons open the app list with
 * searchFilters, which onBoundToService fills with platform, store and category and openAppList
 * extends with the selected tags.
 */
package com.peltenor.appcurl.category;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltenor.appcurl.AppDetailsActivity;
import com.peltenor.appcurl.AppListActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment.data.AppData;
import com.peltenor.appcurl.adapter.IconGridAdapter;
import com.peltenor.appcurl.adapter.PlainAppsAdapter;
import com.peltenor.appcurl.adapter.TagListAdapter;
import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.appcurl.parcel.GetRelatedTagsParcel;
import com.peltenor.appcurl.parcel.SearchAppsParcel;
import com.peltenor.appcurl.parcel.category.GetCategoriesCountParcel;
import com.peltenor.appcurl.parcel.category.GetCategoriesParcel;
import com.peltenor.appcurl.parcel.category.GetCategoryTagsParcel;
import com.peltenor.service.prefs.AppUtils;
import com.peltenor.service.prefs.DevicePlatform;
import com.peltenor.service.prefs.FadeInImageListener;
import com.peltenor.service.prefs.Market;
import com.peltenor.service.prefs.StoreConfig;
import com.peltenor.service.parcel.RequestParcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryDetailsFragment extends LoadingFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = CategoryDetailsFragment.class.getSimpleName();
    /**
     * A single listener shared by every instance and passed to each icon load.
     */
    private static final FadeInImageListener imageLoadingListener = new FadeInImageListener();
    /**
     * Indexed by DevicePlatform ordinal; the static block fills every slot, so any platform value
     * has options.
     */
    private static final DisplayImageOptions [] platformDisplayOptions = new DisplayImageOptions[DevicePlatform.values().length];

    static {
        for (DevicePlatform p : DevicePlatform.values()) {
            // Each platform's own icon resource is passed three times, once to each of showStubImage, showImageForEmptyUri and showImageOnFail.
            platformDisplayOptions[p.ordinal()] = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).showStubImage(p.getIconRes()).showImageForEmptyUri(p.getIconRes()).showImageOnFail(p.getIconRes()).build();
        }
    }

    /**
     * Size of the one page requested; only page 1 is asked for here.
     */
    private int pageSize = 24;
    /**
     * Shared by the app search, the tag requests and openAppList, so keys written for one are seen
     * by the others.
     */
    private Bundle searchFilters = new Bundle();
    /**
     * Passed as-is to the app search.
     */
    private String sortOrder = "pi+desc";
    /**
     * Holds the JSONObjects of the latest search response; it is cleared before each refill.
     */
    private ArrayList apps = new ArrayList();
    /**
     * Package-private; the tag adapter is built over this same list together with availableTags.
     */
    ArrayList selectedTags = new ArrayList();
    private ArrayList availableTags = new ArrayList();
    /**
     * Read only while building the header, and closed in onStop.
     */
    private Cursor categoryCursor = null;
    /**
     * Both grid fields cache their first successful lookup; a layout without the grid leaves them
     * null, and the lookup is repeated on each call.
     */
    private GridView appGridView = null;
    private GridView tagGridView = null;

    /**
     * CATEGORY_ID is always stored, and "FILTER" only when filters were given.
     */
    public static Bundle buildArguments(int categoryID, Bundle searchFilters) {
        Bundle args = new Bundle();
        if (searchFilters != null) args.putBundle("FILTER", searchFilters);
        args.putInt("CATEGORY_ID", categoryID);
        return args;
    }

    public static CategoryDetailsFragment newInstance(Bundle args) {
        CategoryDetailsFragment f = new CategoryDetailsFragment();
        f.setArguments(args);
        return f;
    }

    private GridView getAppGrid(View container) {
        if (appGridView == null) {
            appGridView = (GridView) container.findViewById(R.id.gridPopularApps);
        }
        return appGridView;
    }

    final GridView getTagGrid(View container) {
        if (tagGridView == null) {
            tagGridView = (GridView) container.findViewById(R.id.gridTags);
        }
        return tagGridView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category_details_fragment, container, false);
        bindArguments(getArguments(), false);
        bindCategoryHeader(view);
        return view;
    }

    private void bindCategoryHeader(View view) {
        try {
            // Bundle.getInt returns 0 when the key is missing, so a missing id queries category 0.
            // Column 2 holds the name and column 3 the app count.
            categoryCursor = getMainActivity().getDataProvider().queryById(null, getPendingArguments().getInt("CATEGORY_ID"));
            // With no matching row the header stays empty, and neither button pair gets a
            // listener.
            if (categoryCursor!=null && categoryCursor.moveToFirst()) {
                ImageView imageView1 = (ImageView) view.findViewById(R.id.image1);
                // Zero or less means no icon; INVISIBLE keeps the header layout in place.
                if (AppData.categoryIcons.get(getPendingArguments().getInt("CATEGORY_ID"))>0) {
                    imageView1.setImageResource(AppData.categoryIcons.get(getPendingArguments().getInt("CATEGORY_ID")));
                    imageView1.setVisibility(View.VISIBLE);
                }
                else {
                    imageView1.setVisibility(View.INVISIBLE);
                }
                TextView textName = (TextView) view.findViewById(R.id.text1);
                textName.setText(categoryCursor.getString(2));
                TextView textAppCount = (TextView) view.findViewById(R.id.textAppCount);
                textAppCount.setText(Integer.toString(categoryCursor.getInt(3)));

                Button btnAll = (Button) view.findViewById(R.id.btnAll);
                ImageView btnAllRight = (ImageView) view.findViewById(R.id.btnAllRight);
                // Both halves of each button pair share one listener, so either part responds.
                btnAll.setOnClickListener(allClickListener);
                btnAllRight.setOnClickListener(allClickListener);

                refreshTagView(view);

                Button btnGo = (Button) view.findViewById(R.id.btnGo);
                ImageButton btnGoRight = (ImageButton) view.findViewById(R.id.btnGoRight);
                btnGo.setOnClickListener(this);
                btnGoRight.setOnClickListener(this);

            }
        } catch (Exception e) {
            getMainActivity().showErrorDialog(e.getLocalizedMessage());
        }
        // Runs even after an error, so the content is revealed in every case.
        showContentDelayed();
    }

    // clears the selected tags and opens the full app list of the category
    private View.OnClickListener allClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedTags.clear();
            // The clicked view has no children, so getTagGrid finds the grid only if it was cached
            // earlier; otherwise the tags are cleared but the list does not open.
            if (view!=null && getTagGrid(view)!=null) {
                // The adapter was built with selectedTags, so it is notified after the clear.
                TagListAdapter adapter = (TagListAdapter) getTagGrid(view).getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
                refreshTagView(getView());
                openAppList();
            }
        }
    };

    final void refreshTagView(View view) {
    }

    @Override
    public void onStop() {
        // The header read the cursor when the view was made; nothing reads it after that.
        if (categoryCursor!=null) categoryCursor.close();
        categoryCursor = null;
        super.onStop();
    }

    @Override
    public void onBoundToService() {
        super.onBoundToService();
        // Without arguments nothing is requested.
        if (getPendingArguments()!=null) {
            // Filters are stored as decimal strings of enum ordinals.
            searchFilters.putString("platforms", Integer.toString(DevicePlatform.Android.ordinal()));
            // Amazon builds search the Amazon store; every other store setting falls back to
            // Google Play.
            switch (StoreConfig.store) {
                case Amazon:
                    searchFilters.putString("stores", Integer.toString(Market.Amazon.ordinal()));
                    break;
                default:
                    searchFilters.putString("stores", Integer.toString(Market.GooglePlay.ordinal()));
            }
            searchFilters.putString("categories", Integer.toString(getPendingArguments().getInt("CATEGORY_ID")));
            // Asks for page 1 with pageSize 24, in sortOrder.
            sendRequest(new SearchAppsParcel(getApplicationName(), searchFilters, sortOrder, 1, pageSize), null);
            // The tag request ends with 100 and 0; onItemClick later passes availableTags.size()
            // in the last place to load more. Nothing in this class sets "price", so that value is
            // null unless it was already present.
            sendRequest(new GetCategoryTagsParcel(getApplicationName(), getPendingArguments().getInt("CATEGORY_ID"), searchFilters.getString("platforms"), searchFilters.getString("stores"), searchFilters.getString("price"), 100,0), null);
        }
    }

    @Override
    public void onDataSetChanged(String tableName, String action) {
        Log.v(TAG, "onDataSetChanged: " + tableName + ": " + action);
        super.onDataSetChanged(tableName, action);
        try {
            View view = getView();

            // Two layouts are supported: with a gridPopularApps grid an adapter is used, and
            // otherwise each app is inflated into layoutApps by hand.
            if ("APP_LIST_TABLE".equals(tableName)) {
                if (getAppGrid(view)==null) {
                    ViewGroup layoutApps = (ViewGroup) view.findViewById(R.id.layoutApps);
                    // Old rows are removed first, so repeated responses do not stack.
                    layoutApps.removeAllViews();
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    for (JSONObject app : (ArrayList<JSONObject>)apps) {
                        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.icon_grid_item, null);
                        // Each row gets the app_link id and the app id tag, which onClick uses to
                        // open the app details.
                        viewGroup.setId(R.id.app_link);
                        viewGroup.setTag(R.id.app_id, app.getString("id"));
                        viewGroup.setOnClickListener(this);
                        ImageView imageView = (ImageView) viewGroup.findViewById(R.id.image1);
                        // A missing, empty or unparsable "platform" leaves Default; a parse
                        // failure is only logged.
                        DevicePlatform platform = DevicePlatform.Default;
                        if (app.has("platform")) {
                            String s = app.getString("platform");
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    platform = DevicePlatform.fromOrdinal(Integer.parseInt(s));
                                } catch (Exception ex) {
                                    Log.d(TAG, "platform", ex);
                                }
                            }
                        }
                        // Apps with an "icon" URL load it through the shared image loader, while
                        // the others get their platform icon directly.
                        if (app.has("icon")) {
                            ImageLoader.getInstance().displayImage(app.getString("icon"), imageView, platformDisplayOptions[platform.ordinal()], imageLoadingListener);
                        } else {
                            imageView.setImageResource(platform.getIconRes());
                        }
                        TextView textView = (TextView) viewGroup.findViewById(R.id.text1);
                        textView.setText(app.getString("title"));
                        layoutApps.addView(viewGroup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                } else {
                    // With an adapter already set, the shared apps list has changed in place, so a
                    // notify is enough.
                    IconGridAdapter adapter = (IconGridAdapter) getAppGrid(view).getAdapter();
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        // The first response builds a PlainAppsAdapter over the same apps list,
                        // and that adapter also handles item clicks.
                        PlainAppsAdapter plainAppsAdapter = new PlainAppsAdapter(getMainActivity(), apps);
                        getAppGrid(view).setAdapter(plainAppsAdapter);
                        getAppGrid(view).setOnItemClickListener(plainAppsAdapter);
                    }
                }
            }
            else if ("TAGS_LIST_TABLE".equals(tableName)) {
                // A new adapter is built on each tag change over the same two lists, and item
                // clicks go to onItemClick.
                TagListAdapter adapter = new TagListAdapter(getMainActivity(), availableTags, selectedTags);
                getTagGrid(getView()).setAdapter(adapter);
                getTagGrid(getView()).setOnItemClickListener(this);
            }
        } catch (Exception e) {
            // Any failure in either display step is only logged.
            Log.d(TAG, "onDataSetChanged", e);
        }
    }

    @Override
    public boolean onServerReponse(RequestParcel resp) {
        boolean retval = super.onServerReponse(resp);
        if (!retval) {
            // Handled as in the category list: counts are stored, and on failure the list and
            // unfiltered counts are requested again.
            if (GetCategoriesCountParcel.class.equals(resp.getClass())) {
                try {
                    ((GetCategoriesCountParcel)resp).updateCategoryCounts(getMainActivity().getDataProvider());
                    onDataSetChanged("categories", null);
                } catch (Exception e) {
                    sendRequest(new GetCategoriesParcel(getApplicationName()), null);
                    sendRequest(new GetCategoriesCountParcel(getApplicationName(), null, false), null);
                    Log.d(TAG, "onServerReponse:GetCategoriesCountParcel", e);
                }
                retval = true;
            }
            else
                if (SearchAppsParcel.class.equals(resp.getClass())) {
                try {
                    Log.v(TAG, "onServerReponse: "+resp.getParcelClassName());
                    // Cleared first, so only the latest page is shown; the resulting count is
                    // passed as the action text.
                    apps.clear();
                    ((SearchAppsParcel)resp).addResults(apps);
                    onDataSetChanged("APP_LIST_TABLE", Integer.toString(apps.size()));
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:SearchAppsParcel", e);
                }
                retval = true;
            }
            else
                if (GetCategoryTagsParcel.class.equals(resp.getClass())) {
                try {
                    // Responses whose user tag differs from the current category id, e.g. "12"
                    // while category 7 is shown, are ignored but still count as handled.
                    if (resp.getReponseJSON().has("result") && Integer.toString(getPendingArguments().getInt("CATEGORY_ID")).equals(resp.getUserTag())) {
                        // Tags are taken from the first page while availableTags is empty, and from
                        // every later page (an offset) that load-more asks for. Otherwise the grid
                        // is just rebuilt.
                        if (availableTags.isEmpty() || resp.getParameter("offset") != null) {
                            JSONArray arr = resp.getReponseJSON().getJSONArray("result");
                            for (int i = 0; i < arr.length(); i++) availableTags.add(arr.getString(i));
                        }
                        onDataSetChanged("TAGS_LIST_TABLE", Integer.toString(availableTags.size()));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetCategoryTagsParcel", e);
                }
                retval = true;
            }
            else
                if (GetRelatedTagsParcel.class.equals(resp.getClass())) {
                try {
                    // Only a response with "tagsFacet" changes anything. availableTags is then
                    // refilled by the parcel, which also gets selectedTags, and its return value
                    // is passed as the action.
                    if (resp.getReponseJSON().has("tagsFacet")) {
                        availableTags.clear();
                        onDataSetChanged("TAGS_LIST_TABLE", Integer.toString(((GetRelatedTagsParcel) resp).addNewTags(availableTags, selectedTags)));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onServerReponse:GetCategoryTagsParcel", e);
                }
                retval = true;
            }
        }
        return retval;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // selected tags come first in the grid, followed by the available ones
        if (position<availableTags.size() + selectedTags.size()) {
            if (position<selectedTags.size()) {
                String s = (String) selectedTags.get(position);
                selectedTags.remove(position);
                availableTags.add(s);
            }
            else {
                String s = (String) availableTags.get(position-selectedTags.size());
                availableTags.remove(position-selectedTags.size());
                selectedTags.add(s);
            }
            ((TagListAdapter) adapterView.getAdapter()).notifyDataSetChanged();
            refreshTagView(getView());
            // After each toggle, related tags are requested for the comma-joined selection, e.g.
            // "a,d".
            sendRequest(new GetRelatedTagsParcel(getApplicationName(), searchFilters, AppUtils.joinCollection(selectedTags, ',')), null);
        }
        else {
            // A position past both lists (e.g. 5 in the example above) asks for more category
            // tags, at offset availableTags.size(); while tags are selected, nothing happens.
            if (selectedTags.isEmpty())
                sendRequest(new GetCategoryTagsParcel(getApplicationName(), getPendingArguments().getInt("CATEGORY_ID"), searchFilters.getString("platforms"),searchFilters.getString("stores"), searchFilters.getString("price"), 100, availableTags.size()), null);
        }
    }

    final void openAppList() {
        // Selected [a, d] gives "a,d". With none selected the key is removed, because
        // searchFilters is kept between calls and would otherwise keep an old selection.
        if (selectedTags.size() > 0)
            searchFilters.putString("tags", AppUtils.joinCollection(selectedTags, ','));
        else
            searchFilters.remove("tags");
        Intent i = new Intent(getMainActivity(), AppListActivity.class);
        i.putExtra("com.peltenor.appcurl.AppListActivity.FILTER", searchFilters);
        startActivity(i);
    }

    @Override
    public void onClick(View view) {
        // btnGo and btnGoRight share one action; app rows carry the app_link id set when the rows
        // are built.
        switch (view.getId()) {
            case R.id.btnGo:
            case R.id.btnGoRight:
                openAppList();
                break;
            case R.id.app_link:
                String appID = (String) view.getTag(R.id.app_id);
                // TextUtils.isEmpty treats null as empty, so rows without an id do nothing.
                if (!TextUtils.isEmpty(appID)) {
                    Intent intent = new Intent(getActivity(), AppDetailsActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("com.peltenor.appcurl.AppListActivity.APP_ID", appID);
                    getActivity().startActivity(intent);
                }
                break;
        }
    }
}
