/*
 * Fills a profile tile from a JSON object and opens that user's detail screen when the tile is
 * tapped. updateView reads the data and host objects, which this class uses but does not declare,
 * and fills only the child views its layout contains, so a layout may show just some of the
 * fields. Avatars load asynchronously through the shared ImageLoader with the static
 * displayOptions. onClick needs an "id" in the same data to start UserInfoActivity.
 */
package com.peltenor.appcurl.view.profile;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.UserInfoActivity;
import com.peltenor.service.prefs.DevicePlatform;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class ProfileView extends BaseTile {

	/**
	 * Shared by every tile. The stub, empty-URI and failure cases all show avatar_default, so the
	 * image is not left blank while loading or after an error. EXACTLY_STRETCHED scales the bitmap
	 * to the view's size.
	 */
	protected static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.showStubImage(R.drawable.avatar_default)
			.showImageForEmptyUri(R.drawable.avatar_default)
			.showImageOnFail(R.drawable.avatar_default)
			.build();
	
	private static final String TAG = ProfileView.class.getSimpleName();
	
	public ProfileView(Context context) {
		super(context);
		// The tile is its own listener, so taps reach onClick below.
		setOnClickListener( this );
	}

	@Override
	protected void updateView() {
		// Without both data and host, the views keep whatever they showed before.
		if (data != null && host != null) {
			try {
				AvatarHolder holder = new AvatarHolder(this);
				holder.image = (ImageView) findViewById(R.id.image1);
				if(holder.image != null) {
				    String url = null;
				    
	                // The assignment inside the condition keeps the URL for the branch.
	                // avatar_large wins over avatar, and a missing or empty value falls through to
	                // the next choice.
	                if(data.has("avatar_large") && !TextUtils.isEmpty(url = data.getString("avatar_large"))) {
	                    // Records on the view which URL it was given, under the image_url tag.
	                    holder.image.setTag(R.id.image_url, url);
					    ImageLoader.getInstance().displayImage(url, holder.image, displayOptions, imageListener);
	                }
	                else
	                if(data.has("avatar") && !TextUtils.isEmpty(url = data.getString("avatar"))) {
	                    holder.image.setTag(R.id.image_url, url);
	                    ImageLoader.getInstance().displayImage(url, holder.image, displayOptions, imageListener);
	                }
	                else {
	                    holder.image.setImageResource(R.drawable.avatar_default);
	                }
				}
				TextView tv = (TextView) findViewById(R.id.textFullname);
				if(tv != null) {
        			// A nonempty fullname is shown as HTML. Otherwise username is shown as plain
        			// text even when it is empty, and not_available appears only when username is
        			// absent.
        			tv.setText(data.has("fullname") && !TextUtils.isEmpty(data.getString("fullname")) ?
        			        Html.fromHtml(data.getString("fullname")) : ( data.has("username") ? data.getString("username") : getContext().getString(R.string.not_available) ) );
				}
                tv = (TextView) findViewById(R.id.textLocation);
                if(tv != null) {
                    tv.setText(data.has("location") && !TextUtils.isEmpty(data.getString("location")) ?
                            Html.fromHtml(data.getString("location")) :  getContext().getString(R.string.not_available) );
                }
                tv = (TextView) findViewById(R.id.textAge);
                if(tv != null) {
        			// Only a positive value counts, and it is read as epoch milliseconds; zero,
        			// negative or missing values show not_available.
        			if(data.has("birthday") && data.getLong("birthday") > 0) {
                        Calendar birthdate = Calendar.getInstance(),
                                 now = Calendar.getInstance();
                        birthdate.setTimeInMillis(data.getLong("birthday"));
                        // Starts from the years apart and subtracts one if this year's birthday
                        // has not come yet. For example, 30 years apart with birth month index 6
                        // and current month index 4 gives 29, and the same month with birth day 15
                        // and today the 12th also gives 29.
                        int result = now.get(Calendar.YEAR) - birthdate.get(Calendar.YEAR);
                        int m1 = now.get(Calendar.MONTH);
                        int m2 = birthdate.get(Calendar.MONTH);
                        if(m2 > m1) {
                            --result;
                        }
                        else if (m1 == m2) {
                            int d1 = now.get(Calendar.DAY_OF_MONTH);
                            int d2 = birthdate.get(Calendar.DAY_OF_MONTH);
                            if(d2 > d1) 
                                --result;
                        }
                        tv.setText(Integer.toString(result));
        			}
        			else
        			    tv.setText(getContext().getString(R.string.not_available));
                    tv.setVisibility(View.VISIBLE);
                }
                tv = (TextView)findViewById(R.id.textAppCount);
                if(tv != null) {
                    // A missing count shows "0" rather than not_available.
                    tv.setText(  data.has("totalApps") ? Integer.toString(data.getInt("totalApps")) : "0" );
                }
                ViewGroup rl = (ViewGroup) findViewById(R.id.layoutDevices);
                if(rl != null) {
                    if(data.has("hasDevicesWithTypes")) {
                        // Old icons are cleared only when the key is present, so repeated updates
                        // do not pile up; without the key, the previous icons stay.
                        rl.removeAllViews();
                        JSONArray arr = data.getJSONArray("hasDevicesWithTypes");
                        for( int i = 0; i < arr.length(); i++ ) {
                            DevicePlatform platform = DevicePlatform.fromOrdinal(arr.getInt(i));
                            ImageView iv = new ImageView(getContext());
                            iv.setId(R.id.platform_image);
                            iv.setImageResource(platform.getIconRes());
                            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            l.setMargins(3, 0, 3, 0);
                            iv.setLayoutParams(l);
                            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // Inserting at index 0 puts each icon before the earlier ones, so the
                            // icons appear in reverse array order.
                            rl.addView(iv, 0);
                        }
                    }
                }
                tv = (TextView)findViewById(R.id.textDescription);
                if(tv != null) {
                    tv.setText(data.has("about_me") && !TextUtils.isEmpty(data.getString("about_me")) ? Html.fromHtml(data.getString("about_me")) : getContext().getString(R.string.not_available) );
                }
			} catch (JSONException e) {
				// Any failure stops the update at that point, so the later fields keep their old
				// content; the error is only logged.
				Log.d(TAG, "updateView", e);
			} catch (Exception e) {
				Log.d(TAG, "updateView", e);
			}
		}
	}
	
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN )
    public void onClick(View v) {
        if(data != null && data.has("id") && host != null ) {
            try {
                setBackgroundResource(R.drawable.data_panel_bg_press);
                Intent intent = new Intent(host.getActivity(), UserInfoActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra(UserInfoActivity.USER_ID, data.getString("id"));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // On Jelly Bean and later, the new screen scales up from this tile's bounds,
                    // (0, 0) to its width and height; older versions start it with no animation.
                    ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(this, 0, 0, getWidth(), getHeight());
                    Bundle options = opts.toBundle();
                    host.getActivity().startActivity(intent, options);
                }
                else
                    host.getActivity().startActivity(intent);
            } catch (JSONException e) {
                // If reading the id fails, the error is logged and no screen is started.
                Log.d(TAG, "onClick", e);
            }
        }
    }
}
