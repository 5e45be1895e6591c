package com.peltenor.appcurl.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.peltenor.appcurl.AppSearchActivity;
import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.SocialActivity;

public class MenuHelper {
    /**
     * Adds no items and always reports the menu as ready to show.
     */
    public static boolean createMenu(Menu menu, Activity callerActivity) {
        return true;
    }

    public static boolean handleMenuItem(MenuItem item, BaseSlidingActivity baseActivity) {
        return dispatchMenuId(item.getItemId(), baseActivity);
    }

    /**
     * Categories, My apps and My profile are started by class name.
     * Returns false only for ids this switch does not know. A branch that opens another screen,
     * and exit, finish the caller afterwards. Picking the screen already shown does nothing.
     */
    public static boolean dispatchMenuId(int itemId,  BaseSlidingActivity baseActivity) {
        boolean finish = false;

        boolean handled = true;
        switch(itemId) {
            case R.id.menu_search:
                baseActivity.onSearchRequested();
                break;
            case R.id.menu_friends:
                if (!(baseActivity instanceof SocialActivity)) {
                    finish = true;
                    Intent intent =  new Intent(baseActivity, SocialActivity.class);
                    // CLEAR_TOP brings back an existing instance of the target in the task and
                    // drops the screens above it, so repeated menu hops do not stack up.
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    baseActivity.startActivity(intent);
                }
                break;
            case R.id.menu_main:
                if (!(baseActivity instanceof AppSearchActivity)) {
                    finish = true;
                    Intent intent = new Intent(baseActivity, AppSearchActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    baseActivity.startActivity(intent);
                }
                break;
            case R.id.menu_categories:
                if (!baseActivity.getClass().getName().equals("com.peltenor.appcurl.CategoriesActivity")) {
                    finish = true;
                    Intent intent = new Intent().setClassName(baseActivity, "com.peltenor.appcurl.CategoriesActivity");
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    baseActivity.startActivity(intent);
                }
                break;
            case R.id.menu_my_apps:
                if (!baseActivity.getClass().getName().equals("com.peltenor.appcurl.MyAppsActivity")) {
                    finish = true;
                    Intent intent = new Intent().setClassName(baseActivity, "com.peltenor.appcurl.MyAppsActivity");
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    baseActivity.startActivity(intent);
                }
                break;
            case R.id.menu_my_profile:
                // Unlike the other screens, the profile is opened even from itself. Its caller is
                // then finished and replaced.
                finish = true;
                Intent intent = new Intent().setClassName(baseActivity, "com.peltenor.appcurl.UserInfoActivity");
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                baseActivity.startActivity(intent);
                break;
            case R.id.menu_exit:
                // Exit only finishes the calling activity and opens nothing.
                finish = true;
                break;
            default:
                handled = false;
                break;
        }

        if (finish) baseActivity.finish();
        return handled;
    }
}
