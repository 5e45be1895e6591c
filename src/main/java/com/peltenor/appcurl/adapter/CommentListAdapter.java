/*
 * Feeds a list view with comments, joining each JSONObject comment to its author through the
 * usersById map by the comment's userId. getView inflates a row or reuses one, caching the avatar
 * view in a CommentViewHolder, then fills in the name, text, avatar and timestamp. Tapping a row
 * opens the author's profile screen. The comments list and user map are kept by reference, so
 * changes the caller makes appear after notifyDataSetChanged.
 */
package com.peltenor.appcurl.adapter;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.peltenor.appcurl.BaseSlidingActivity;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.UserInfoActivity;
import com.peltenor.service.prefs.FadeInImageListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public final class CommentListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	private static final String tag = CommentListAdapter.class.getSimpleName();
	
	//image loading listener
	final FadeInImageListener imageLoader = new FadeInImageListener();
	
	//list images display options
	final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
	.showStubImage(R.drawable.avatar_default)
	.showImageForEmptyUri(R.drawable.avatar_default)
	.showImageOnFail(R.drawable.avatar_default)
	.build();
	
	private final BaseSlidingActivity context;

	//list of comments received from server
	private final ArrayList comments;
	
	//list of users received from server
	private final Map usersById;
	
	public CommentListAdapter(BaseSlidingActivity context, ArrayList comments, Map usersById) {
		this.context = context;
		this.comments = comments;
		this.usersById = usersById;
	}

	@Override
	public int getCount()
	{
		return comments.size();
	}

	@Override
	public Object getItem(int position)
	{
		return position < comments.size() ? comments.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CommentViewHolder holder;

		// A new view gets a holder stored as its tag and a reused view returns it, so the avatar
		// is looked up only once per view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, null);

			holder = new CommentViewHolder(this);
			holder.imageView = (ImageView)convertView.findViewById(R.id.image1);

			convertView.setTag(holder);
		} 
		else {
			holder = (CommentViewHolder)convertView.getTag();
		}

		// Any JSON or view error is caught below and logged, and the row stays as far as it had
		// been filled.
		try {
			ViewGroup layout2 = (ViewGroup)convertView.findViewById(R.id.layout2);
			TextView textMoreItems = (TextView)convertView.findViewById(R.id.textMoreItems);
			
			if (position < comments.size()) {
				layout2.setVisibility(View.VISIBLE);
				textMoreItems.setVisibility(View.GONE);
				
				JSONObject user = null;
				final JSONObject comment = (JSONObject)comments.get(position);
				
				// The author is found only when the comment has a userId that the map holds;
				// otherwise user stays null, the name is hidden and the default avatar is set.
				if(comment.has("userId") && usersById.containsKey(comment.getString("userId"))) {
					user = (JSONObject)usersById.get(comment.getString("userId"));
				}
				
				TextView userName = (TextView)convertView.findViewById(R.id.textUserName);
				
				// The name falls back from fullname to username. When both are missing or empty
				// the view is hidden, so a recycled row never keeps an earlier author's name.
				if(user != null && user.has("fullname") && !TextUtils.isEmpty(user.getString("fullname"))) {
					userName.setText(user.getString("fullname"));
					userName.setVisibility(View.VISIBLE);
				}else if(user != null && user.has("username") && !TextUtils.isEmpty(user.getString("username"))){
					userName.setText(user.getString("username"));
					userName.setVisibility(View.VISIBLE);
				}else {
					userName.setVisibility(View.GONE);
				}
				
				TextView text1 = (TextView)convertView.findViewById(R.id.textValue);
				// A comment without text clears the view instead of leaving recycled text.
				text1.setText(comment.has("comment") ? comment.getString("comment") :  null);
				
				holder.imageView.setVisibility(View.VISIBLE);
				// avatar_large is preferred over avatar, and with neither the default drawable is
				// set directly without loading.
				if(user != null && user.has("avatar_large")) {
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.getString("avatar_large"), holder.imageView, displayOptions, imageLoader);
				}else if(user != null && user.has("avatar")){
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.getString("avatar"), holder.imageView, displayOptions, imageLoader);
				}else {
					holder.imageView.setImageResource(R.drawable.avatar_default);
				}

				TextView textTimestamp = (TextView)convertView.findViewById(R.id.textTimestamp);
				
				try {
					if(comment.has("date")) {
						// date holds epoch milliseconds as a string, so "86400000" is one day
						// after the epoch, shown as the device's medium date, a space, then its
						// time format. A non-numeric value is caught and clears the timestamp.
						final Date date = new Date(Long.parseLong(comment.getString("date")));
						textTimestamp.setText(new StringBuilder()
						.append(DateFormat.getMediumDateFormat(context).format(date))
						.append(" ")
						.append(DateFormat.getTimeFormat(context).format(date))
						.toString());
					}else {
						textTimestamp.setText(null);
					}

				}catch (Exception e) {
					textTimestamp.setText(null);
				}
			}else {
				layout2.setVisibility(View.GONE);
				textMoreItems.setVisibility(View.VISIBLE);
				textMoreItems.setText(String.format(context.getString(R.string.text_get_more_items_tail), 20));
			}			
		} catch (Exception e) {
			Log.d(tag, "getView", e);
		}

		return convertView;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		// Opens the profile of the tapped comment's author, scaling up from the row on Jelly Bean
		// and later. A comment without userId is logged and ignored.
		try {
			Intent intent = new Intent(context, UserInfoActivity.class);
			intent.putExtra(UserInfoActivity.USER_ID, ((JSONObject)comments.get(position)).getString("userId"));
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(view, 0,0, view.getWidth(), view.getHeight());
			    Bundle bndlanimation = opts.toBundle();
			    context.startActivity(intent, bndlanimation); 
			}else {
				context.startActivity(intent);
			}
		} catch(JSONException e) {
			Log.d(tag, "onItemClick", e);
		}
	}
}
