/*
 * Maps options menu item ids to navigation among the app's activities. handleMenuItem forwards the
 * item's id to dispatchMenuId. That method starts the chosen activity with FLAG_ACTIVITY_CLEAR_TOP
 * and then finishes the caller, so the caller leaves the back stack. The caller is passed as a
 * BaseSlidingActivity, so one dispatch can start activities, open search and finish the caller.
 */
package com.peltenor.appcurl.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.peltenor.appcurl.AppSearchActivity;
import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.CategoriesActivity;
import com.peltenor.appcurl.MyAppsActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.SocialActivity;
import com.peltenor.appcurl.UserInfoActivity;

public class MenuHelper {
    /**
     * Adds nothing to the menu; the result is always true.
     */
    public static boolean createMenu(Menu menu, Activity callerActivity) {
        return true;
    }

    public static boolean handleMenuItem(MenuItem item, BaseSlidingActivity baseActivity) {
        return dispatchMenuId(item.getItemId(), baseActivity);
    }

    public static boolean dispatchMenuId(int itemId,  BaseSlidingActivity baseActivity) {
        // Finishing is deferred until after the switch, so the new activity is started before the
        // caller finishes.
        boolean finish = false;

        // This is false only for unknown ids, so the caller can tell those apart from items
        // handled here.
        boolean handled = true;
        switch(itemId) {
            case R.id.menu_search:
                // Search opens over the current activity, which stays open.
                baseActivity.onSearchRequested();
                break;
            case R.id.menu_friends:
                // Choosing the screen already shown does nothing, yet the item is still reported
                // as handled.
                if (!(baseActivity instanceof SocialActivity)) {
                    finish = true;
                    Intent intent =  new Intent(baseActivity, SocialActivity.class);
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
                if (!(baseActivity instanceof CategoriesActivity)) {
                    finish = true;
                    Intent intent = new Intent(baseActivity, CategoriesActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    baseActivity.startActivity(intent);
                }
                break;
            case R.id.menu_my_apps:
                if (!(baseActivity instanceof MyAppsActivity)) {
                    finish = true;
                    Intent intent = new Intent(baseActivity, MyAppsActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    baseActivity.startActivity(intent);
                }
                break;
            case R.id.menu_my_profile:
                // Unlike the other screens, profile has no same-activity check, so it restarts and
                // finishes even from the profile screen. Its intent is declared at switch scope,
                // so another case cannot declare that name outside its own braces.
                finish = true;
                Intent intent = new Intent(baseActivity, UserInfoActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                baseActivity.startActivity(intent);
                break;
            case R.id.menu_exit:
                // Exit only finishes the current activity; it starts nothing.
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
