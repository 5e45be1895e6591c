/*
 * Shows three groups related to one app: its tags, other apps used alongside it, and the users who
 * use it. Once the service is bound, empty adapters go onto the two icon grids, their sections are
 * hidden, and one request per group is sent for the app id taken from the arguments. Replies come
 * back through onServerReponse, which fills the shared lists and calls onDataSetChanged to show a
 * section only once it has items and to give its grid at least one row of height. Tapping a tag
 * opens the app list filtered by that tag and the app's categories.
 */
package com.peltenor.appcurl.appdetail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.peltenor.appcurl.AppBaseActivity;
import com.peltenor.appcurl.AppListActivity;
import com.peltenor.appcurl.FilterController;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.adapter.AlsoUsedAdapter;
import com.peltenor.appcurl.adapter.IconGridAdapter;
import com.peltenor.appcurl.adapter.UserGridAdapter;
import com.peltenor.appcurl.adapter.TagListAdapter;
import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.appcurl.parcel.app.GetAppAlsoUsedParcel;
import com.peltenor.appcurl.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.appcurl.parcel.user.GetUserProfilesParcel;
import com.peltenor.appcurl.parcel.user.GetUsersWhoUseAppParcel;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.prefs.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppRelatedFragment extends LoadingFragment implements AdapterView.OnItemClickListener
{
    private final static String logTag=AppRelatedFragment.class.getSimpleName();
    /**
     * Full-details reply, kept so a tag click can add the app's categories to the search filter.
     */
    private JSONObject      appDetails;
    /**
     * Tag strings in grid order, so a click position indexes straight into it.
     */
    private ArrayList       tags;
    private String          appId;
    /**
     * Apps also used, appended reply by reply; its size alone decides whether that section shows.
     */
    private ArrayList       appUsedList =new ArrayList();
    private JSONArray       userIds=null;
    /**
     * Profile objects of users of this app, appended as profile replies come in and cleared on
     * each bind.
     */
    private ArrayList       usersUseList=new ArrayList();

    private GridView tagsGrid=null;
    private GridView appUsedGrid =null;
    private GridView usersWhoUseGrid =null;

    /**
     * The key holds the app id; loadAppId and onBoundToService read it back under the same key.
     */
    public static Bundle createArguments(String appId)
    {
        Bundle args = new Bundle();
        args.putString("com.peltenor.appcurl.AppListActivity.APP_ID", appId);
        return args;
    }

    /**
     * Builds the fragment with its arguments already set, so onCreateView can read the app id.
     */
    public static AppRelatedFragment newInstance(String appId)
    {
        AppRelatedFragment toReturn=new AppRelatedFragment();
        toReturn.setArguments(createArguments(appId));
        return toReturn;
    }

    private GridView getTagsGrid(View v)
    {
        if (v != null)
        {
            tagsGrid =(GridView)v.findViewById(R.id.gridTags);
        }
        return tagsGrid;
    }

    private GridView getAppUsedGrid(View v)
    {
        // All three look the grid up in each view passed in, as the fragment's view is made anew
        // when it returns, and keep the last one found for a null view.
        if (v!=null)
        {
            appUsedGrid =(GridView)v.findViewById(R.id.gridAppUsed);
        }
        return appUsedGrid;
    }

    private GridView getUsersWhoUseGrid(View v)
    {
        if (v != null)
        {
            usersWhoUseGrid =(GridView)v.findViewById(R.id.gridUsersWhoUse);
        }
        return usersWhoUseGrid;
    }

    protected AppBaseActivity getAppActivity()
    {
        return (AppBaseActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated unattached, as the fragment host adds it to the container itself.
        View toReturn=inflater.inflate(R.layout.app_related_fragment, container, false);
        // Arguments are bound before loadAppId, which reads the id from the pending arguments
        // rather than from getArguments directly.
        bindArguments(getArguments(),false);
        loadAppId(toReturn);
        return toReturn;
    }

    private void loadAppId(View v)
    {
        appId=getPendingArguments().getString("com.peltenor.appcurl.AppListActivity.APP_ID");
    }

    @Override
    public void onBoundToService()
    {
        Log.d(logTag, "onBoundToService");
        super.onBoundToService();
        try
        {
            // The id is read again here because the service may bind after the view was made, and
            // this is where the requests go out.
            showLoading();
            appId = getPendingArguments().getString("com.peltenor.appcurl.AppListActivity.APP_ID");
            View v = getView();
            // Each group is only set up when its grid is in the current layout; a null view or a
            // layout without the grid skips it.
            if (getAppUsedGrid(v) != null)
            {
                try
                {
                    // Clearing before a fresh adapter means a rebind after onStop starts from an
                    // empty list instead of adding the same items twice.
                    appUsedList.clear();
                    IconGridAdapter        appsAlsoUsedAdapter = new AlsoUsedAdapter(getAppActivity(), appUsedList, appId);
                    getAppUsedGrid(v).setAdapter(appsAlsoUsedAdapter);
                    getAppUsedGrid(v).setOnItemClickListener(appsAlsoUsedAdapter);
                    // With an empty id no request is sent, so the section stays hidden.
                    if (!TextUtils.isEmpty(appId))
                    {
                        //Fetch Apps Also Used
                        GetAppAlsoUsedParcel related = new GetAppAlsoUsedParcel(getApplicationName(), appId, 8, appsAlsoUsedAdapter.getPage());
                        // Asks for a page of 8; the reply handler compares the count added with
                        // the same 8 to tell the adapter whether more pages may follow.
                        sendRequest(related, null);
                    }
                    ((ViewGroup) v.findViewById(R.id.layoutAppsAlsoUsed)).setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    getServiceActivity().showErrorDialog(e.getLocalizedMessage());
                }

            }
            if (getUsersWhoUseGrid(v) != null)
            {
                try
                {
                    usersUseList.clear();
                    UserGridAdapter usersWhoUseAdapter=new UserGridAdapter(getAppActivity(), usersUseList);
                    getUsersWhoUseGrid(v).setAdapter(usersWhoUseAdapter);
                    getUsersWhoUseGrid(v).setOnItemClickListener(usersWhoUseAdapter);
                    // This request returns only user ids; the profiles that fill usersUseList come
                    // in a separate GetUserProfilesParcel reply.
                    if (!TextUtils.isEmpty(appId))
                    {
                        //Fetch Users Who Use this App
                        GetUsersWhoUseAppParcel related = new GetUsersWhoUseAppParcel(getApplicationName(), appId);
                        sendRequest(related, null);
                    }
                    ((ViewGroup) v.findViewById(R.id.layoutUsersWhoUse)).setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    getServiceActivity().showErrorDialog(e.getLocalizedMessage());
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure outside the two inner blocks is only logged, so a bad bind leaves the
            // sections hidden without a dialog.
            Log.d(logTag,"onBoundToService", ex);
        }
    }

    /**
     * For APP_USED_LIST_TABLE the second argument carries "true" or "false" for whether more pages
     * exist, not an app id; for USERS_WHO_USE_TABLE it carries a count that this method does not
     * read.
     */
    @Override
    public void onDataSetChanged(String tableName,String appId)
    {
        super.onDataSetChanged(tableName,appId);
        View v = getView();
        if ("APP_USED_LIST_TABLE".equals(tableName))
        {
            if (getAppUsedGrid(v)!=null)
            {
                IconGridAdapter appsAlsoUsedAdapter = (IconGridAdapter) getAppUsedGrid(v).getAdapter();
                if (appsAlsoUsedAdapter!=null)
                {
                    try
                    {
                        //Show or Hide detail Group Dependant on if we have Items
                        ((ViewGroup) v.findViewById(R.id.layoutAppsAlsoUsed)).setVisibility(appUsedList.size() == 0 ? View.GONE : View.VISIBLE);
                        Log.d(logTag,"appUsedList.size()="+appUsedList.size());
                        // parseBoolean gives true only for "true" in any case, so 8 items added
                        // gives "true" and more pages, while 5 gives "false".
                        appsAlsoUsedAdapter.setHasMore(Boolean.parseBoolean(appId));
                        appsAlsoUsedAdapter.notifyDataSetChanged();
                        ViewGroup.LayoutParams params=getAppUsedGrid(v).getLayoutParams();
                        // Grows the grid to one column width when its height is at most that width
                        // and there are items; WRAP_CONTENT (-2) and MATCH_PARENT (-1) count as at
                        // most it too, so those get a fixed one-row height.
                        if ((params.height<=(int)getResources().getDimension(R.dimen.icon_grid_column_width))&&(!appUsedList.isEmpty()))
                        {
                            params.height=(int)getResources().getDimension(R.dimen.icon_grid_column_width);
                            getAppUsedGrid(v).setLayoutParams(params);
                            getAppUsedGrid(v).requestLayout();
                        }
                    }
                    catch (Exception e)
                    {
                        getServiceActivity().showErrorDialog(e.getLocalizedMessage());
                    }
                }
            }
        }
        else if ("USERS_WHO_USE_TABLE".equals(tableName))
        {
            if (getUsersWhoUseGrid(v)!=null)
            {
                UserGridAdapter usersWhoUseAdapter = (UserGridAdapter) getUsersWhoUseGrid(v).getAdapter();
                if (usersWhoUseAdapter!=null)
                {
                    try
                    {
                        //Show or Hide detail Group Dependant on if we have Items
                        ((ViewGroup) v.findViewById(R.id.layoutUsersWhoUse)).setVisibility(usersUseList.size() > 0 ? View.VISIBLE : View.GONE);
                        Log.d(logTag,"usersUseList.size()="+usersUseList.size());
                        usersWhoUseAdapter.notifyDataSetChanged();
                        ViewGroup.LayoutParams params=getUsersWhoUseGrid(v).getLayoutParams();
                        // Same height rule as the apps grid: a non-empty list forces at least one
                        // column width of height.
                        if ((params.height<=(int)getResources().getDimension(R.dimen.icon_grid_column_width))&&(!usersUseList.isEmpty()))
                        {
                            params.height=(int)getResources().getDimension(R.dimen.icon_grid_column_width);
                            getUsersWhoUseGrid(v).setLayoutParams(params);
                            getUsersWhoUseGrid(v).requestLayout();
                        }
                   }
                    catch (Exception e)
                    {
                        getServiceActivity().showErrorDialog(e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Called with the response to a {@link RequestParcel} request.
     * @param parcel response data
     * @return true if the response was handled
     */
    @Override
    public boolean onServerReponse(RequestParcel parcel)
    {

        // The parent class gets the first chance, and only unhandled replies with a JSON body are
        // checked here.
        boolean handled=super.onServerReponse(parcel);
        if ((!handled)&&(parcel.getReponseJSON()!=null))
        {
            // The class must match exactly, so a subclass of one of these parcels falls through
            // unhandled.
            if (GetAppFullDetailsParcel.class.equals(parcel.getClass()))
            {
                try
                {
                    appDetails=parcel.getReponseJSON();
                    if (appDetails.has("tags"))
                    {
                        tags=new ArrayList();
                        // The tag strings are copied into the new list, which then backs the tags
                        // grid's adapter.
                        AppUtils.addAllJsonStrings(appDetails.getJSONArray("tags"),tags);
                        TagListAdapter adapter=new TagListAdapter(getAppActivity(),tags,null);
                        getTagsGrid(getView()).setAdapter(adapter);
                        getTagsGrid(getView()).setOnItemClickListener(this);
                    }
                }
                catch (Exception e)
                {
                    Log.d(logTag, "onServerReponse:GetAppFullDetailsParcel", e);
                }
                // Marked handled even when parsing throws, so a broken reply is logged and goes no
                // further.
                handled=true;
            }
            else
            if (GetAppAlsoUsedParcel.class.equals(parcel.getClass()))
            {
                try
                {
                    // The returned count is how many items this reply added, and that count
                    // decides whether another page is offered.
                    int addCount=((GetAppAlsoUsedParcel)parcel).addAlsoUsedItems(appUsedList);
                    onDataSetChanged("APP_USED_LIST_TABLE",Boolean.toString(addCount >= 8));
                }
                catch (Exception e)
                {
                    Log.d(logTag, "onServerReponse:GetAppAlsoUsedParcel", e);
                }
                handled=true;
            }
            else
            if (GetUsersWhoUseAppParcel.class.equals(parcel.getClass()))
            {
                try
                {
                    // A reply without userIDs is still marked handled but leaves the adapter's id
                    // list unchanged.
                    if (parcel.getReponseJSON().has("userIDs"))
                    {
                        userIds=parcel.getReponseJSON().getJSONArray("userIDs");
                        if (getUsersWhoUseGrid(getView())!=null)
                        {
                            UserGridAdapter adapter=(UserGridAdapter)getUsersWhoUseGrid(getView()).getAdapter();
                            if(adapter!=null)
                            {
                                adapter.setIdList(userIds);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.d(logTag, "onServerReponse:GetUsersWhoUseAppParcel", e);
                }
                handled=true;
            }
            else
            if (GetUserProfilesParcel.class.equals(parcel.getClass()))
            {
                try
                {
                    // Every object in result is added, whether or not it has an avatar URL.
                    if (parcel.getReponseJSON().has("result"))
                    {
                        JSONArray result=parcel.getReponseJSON().getJSONArray("result");
                        int count=result.length();
                        List urlList=new ArrayList();
                        for (int i=0;i<result.length();i++)
                        {
                            JSONObject userObject=result.getJSONObject(i);
                            if (userObject.has("avatar_large"))
                            {
                                String url=userObject.getString("avatar_large");
                                if (!TextUtils.isEmpty(url))
                                {
                                    urlList.add(url);
                                }
                            }
                            usersUseList.add(userObject);
                        }
                        // The count is the number of profiles in this one reply, not the running
                        // total in usersUseList.
                        onDataSetChanged("USERS_WHO_USE_TABLE",Integer.toString(count));
                    }
                }
                catch (Exception e)
                {
                    Log.d(logTag, "onServerReponse:GetUserProfilesParcel", e);
                }
                handled=true;
            }
        }
        return handled;
    }

    @Override
    public void onLowMemory()
    {
        // Dropping the adapters frees their data under memory pressure; onBoundToService makes new
        // ones.
        View v=getView();
        if (v!=null)
        {
            getAppUsedGrid(v).setAdapter(null);
            getUsersWhoUseGrid(v).setAdapter(null);
        }
        super.onLowMemory();
    }

    @Override
    public void onStop()
    {
        // Same release as onLowMemory, done whenever the fragment stops.
        View v=getView();
        if (v!=null)
        {
            getAppUsedGrid(v).setAdapter(null);
            getUsersWhoUseGrid(v).setAdapter(null);
        }
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        try
        {
            // Starts from the default filter, then adds the clicked tag and, when known, the app's
            // category ids.
            Bundle anotherArgs=new Bundle();
            //Set application filter defaults
            FilterController.loadDefaults(getActivity(),anotherArgs,false);
            //Now add search
            anotherArgs.putString("tags", (String)tags.get(position));
            if ((appDetails!=null)&&(appDetails.has("categories")))
            {
                JSONArray jsonArray=appDetails.getJSONArray("categories");
                if (jsonArray.length()>0)
                {
                    StringBuilder catIds = new StringBuilder();
                    // Joins the category ids with commas, so [{"id":3},{"name":"x"},{"id":7}]
                    // gives "3,7"; entries with no id are skipped, and no categories key is added
                    // if none have one.
                    for (int i=0;i<jsonArray.length();i++)
                    {
                        JSONObject catObject=jsonArray.getJSONObject(i);
                        if (catObject.has("id"))
                        {
                            if (catIds.length()>0)
                            {
                                catIds.append(",");
                            }
                            catIds.append(catObject.getInt("id"));
                        }
                    }
                    if (catIds.length()>0)
                    {
                        anotherArgs.putString("categories", catIds.toString());
                    }
                }
            }
            // The filter bundle goes in as one extra under the list activity's FILTER key.
            Intent intent = new Intent(getAppActivity(),AppListActivity.class);
            intent.putExtra("com.peltenor.appcurl.AppListActivity.FILTER",anotherArgs);
            startActivity(intent);
        }
        catch (Exception e)
        {
            // A failure while building the filter is only logged, and no activity is started.
            Log.d(logTag, "onItemClick", e);
        }
    }
}
