package com.peltenor.appcurl;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.SearchView;

import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

/**
 * The search box of a screen. Robolectric's SearchManager knows no searchable activities; this
 * shadow finds them in the manifest as the system does: the screen's or the application's
 * android.app.default_searchable, or the screen itself, and that activity's android.app.searchable.
 */
@Implements(SearchManager.class)
public class SearchBox {

	/** The SearchView in the screen's action bar. */
	public static SearchView of(Activity screen) {
		return find(screen.getWindow().getDecorView());
	}

	private static SearchView find(View view) {
		if (view instanceof SearchView) {
			return (SearchView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SearchView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName screen) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		Bundle meta = pm.getActivityInfo(screen, PackageManager.GET_META_DATA).metaData;
		if (meta == null || !meta.containsKey("android.app.searchable")) {
			if (meta == null || !meta.containsKey("android.app.default_searchable")) {
				meta = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			}
			screen = new ComponentName(context, meta.getString("android.app.default_searchable"));
			meta = pm.getActivityInfo(screen, PackageManager.GET_META_DATA).metaData;
		}
		Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
		parse.setAccessible(true);
		return (SearchableInfo) parse.invoke(null, context, context.getResources().getXml(meta.getInt("android.app.searchable")), screen);
	}

	/**
	 * Robolectric's ShadowFilter filters at once on the caller's thread; without it the search box
	 * asks for suggestions on the filter's own thread, as on a device.
	 */
	@Implements(Filter.class)
	public static class FilterThread {
	}
}
