/*
 * Supplies the user info pager with one fragment per tab, built on demand by ensureTab and kept in
 * a SparseArray keyed by tab index. getCount is the number of fragments made so far, and getItem
 * looks one up by index. Pager positions therefore match tab indexes only when tabs are made from
 * 0 upward without gaps. After tabs are added, both the pager and the activity's tab strip must be
 * told, which ensureTab with refresh or refreshTabs does. getView builds each tab's label button.
 */
package com.peltenor.appcurl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.View;

import com.peltenor.appcurl.profile.GeneralFeedFragment;
import com.peltenor.appcurl.profile.UserAppListFragment;
import com.peltenor.appcurl.profile.UserRelationFragment;
import com.astuetz.viewpager.extensions.SwipeyTabButton;
import com.astuetz.viewpager.extensions.TabsAdapter;

public class UserInfoPagerAdapter extends FragmentPagerAdapter implements TabsAdapter {

    /**
     * Source of the user id, the tab strip and the layout inflater.
     */
    final UserInfoActivity activity;
    /**
     * Raw SparseArray of Fragment values; getItem casts them on the way out.
     */
    private SparseArray fragments = new SparseArray();

    public UserInfoPagerAdapter(UserInfoActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    /**
     * Creates the fragment for a tab once; later calls for the same index do nothing. Without
     * refresh, neither notifyDataSetChanged() nor activity.tabs.notifyDatasetChanged() runs; refreshTabs runs both.
     */
    public void ensureTab(int tabIndex, boolean refresh) {
        if (!hasTab(tabIndex)) {
            Fragment frag = createFragment(tabIndex);
            fragments.put(tabIndex, frag);
            if (refresh) {
                notifyDataSetChanged();
                activity.tabs.notifyDatasetChanged();
            }
        }
    }

    /**
     * Notifies both the pager and the tab strip. Use it after one or more ensureTab calls made
     * without refresh.
     */
    public void refreshTabs() {
        notifyDataSetChanged();
        activity.tabs.notifyDatasetChanged();
    }

    public boolean hasTab(int tabIndex) {
        return fragments.get(tabIndex) != null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Relation fragments take 0 for following and 1 for followers. Any other index yields null.
     */
    public Fragment createFragment(int tabIndex) {
        Fragment resultFragment = null;

        switch (tabIndex) {
            case UserInfoActivity.TAB_FEED:
                resultFragment = GeneralFeedFragment.newInstance(activity.userId);
                break;
            case UserInfoActivity.TAB_APPS:
                resultFragment = UserAppListFragment.newInstance(activity.userId);
                break;
            case UserInfoActivity.TAB_FOLLOWING:
                resultFragment = UserRelationFragment.newInstance(activity.userId, 0);
                break;
            case UserInfoActivity.TAB_FOLLOWERS:
                resultFragment = UserRelationFragment.newInstance(activity.userId, 1);
                break;
        }

        return resultFragment;
    }

    @Override
    public Fragment getItem(int tabIndex) {
        return (Fragment) fragments.get(tabIndex);
    }

    @Override
    public View getView(int tabIndex) {
        // Inflated with no parent. An index outside the four tabs keeps the layout's own text.
        SwipeyTabButton view = (SwipeyTabButton) activity.getLayoutInflater().inflate(R.layout.tab_swipey, null);

        switch (tabIndex) {
            case UserInfoActivity.TAB_FEED:
                view.setText(activity.getString(R.string.tab_feeds));
                break;
            case UserInfoActivity.TAB_APPS:
                view.setText(activity.getString(R.string.tab_apps));
                break;
            case UserInfoActivity.TAB_FOLLOWING:
                view.setText("" + activity.getString(R.string.tab_following));
                break;
            case UserInfoActivity.TAB_FOLLOWERS:
                view.setText("" + activity.getString(R.string.tab_followers));
                break;
        }

        return view;
    }
}
