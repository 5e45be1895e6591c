/*
 * Base for profile tiles. The constructor inflates the subclass's layout into the tile itself.
 * bind stores the host, id and JSON data, clears the pending image list, then calls updateView.
 * Inflation runs inside the super constructor, so getStaticLayoutResource must not depend on
 * subclass fields. The context must be an Activity, or the cast throws.
 */
package com.peltenor.appcurl.view.profile;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.service.prefs.FadeInImageListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseTile extends RelativeLayout
implements TileListener {
	private static final String TAG = BaseTile.class.getSimpleName();
	
	protected LoadingFragment host;
	protected String dataId;
	protected JSONObject data;
	
	protected final FadeInImageListener imageListener = new FadeInImageListener();
	protected List imagesToLoad = new ArrayList<>();

	public BaseTile(Context context) {
		super(context);
		Activity activity = (Activity) getContext();
		activity.getLayoutInflater().inflate(getStaticLayoutResource(), this, true);
	}
	
	protected abstract int getStaticLayoutResource();
	
	public abstract TileSize getTileSize();
	
	protected abstract void updateView();
	
	public void bind(LoadingFragment host, String dataId, JSONObject data) {
		this.dataId = dataId;
		this.data = data;
		this.host = host;
		this.imagesToLoad.clear();
		updateView();
	}
	
	public String getDataId() {
		return dataId;
	}
	
	public List getImagesToLoad() {
		return imagesToLoad;
	}
}
