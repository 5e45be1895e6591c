/*
 * Shows one feed message with its author's profile and a collapsible list of comments or answers.
 * The message JSON arrives as a string argument. Once the service binds, onBoundToService parses
 * it and sends requests for the author's profile, the signed-in user's profile and the message's
 * comments. onServerReponse routes each reply by parcel class: the author profile fills the header
 * through updateUserDetails, and the comment list triggers a batch lookup of authors not yet
 * cached. Those profiles go into the userProfiles map that CommentListAdapter reads. The listeners
 * in this package read this fragment's package-private fields.
 */
package com.peltenor.appcurl.appdetail;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.AppBaseActivity;
import com.peltenor.appcurl.KiipMoment;
import com.peltenor.appcurl.adapter.CommentListAdapter;
import com.peltenor.appcurl.fragment2.LoadingFragment;
import com.peltenor.appcurl.parcel.app.AddEntityCommentParcel;
import com.peltenor.appcurl.parcel.app.GetEntityCommentsParcel;
import com.peltenor.appcurl.parcel.user.GetUserProfileParcel;
import com.peltenor.appcurl.parcel.user.GetUserProfilesParcel;
import com.peltenor.appcurl.view.CollapsableListView;
import com.peltenor.appcurl.view.ExpanderBarView;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.prefs.FadeInImageListener;
import com.peltenor.service.prefs.FeedType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows in-depth details about a public message entry.
 */
public class MessageDetailsFragment extends LoadingFragment {
    /**
     * AvatarClickListener also logs under this tag.
     */
    static final String TAG = MessageDetailsFragment.class.getSimpleName();

    /**
     * Parsed from the argument string in onBoundToService; it is null when parsing fails, and then
     * no request is sent.
     */
    JSONObject messageJson;
    /**
     * The message author's profile, filled from the profile reply whose parcel carries a non-empty
     * user tag.
     */
    JSONObject userJson;
    /**
     * Starts as Review; updateUserDetails replaces it when the message's type key maps to a known
     * FeedType.
     */
    FeedType feedType = FeedType.Review;
    /**
     * The signed-in user's profile, from the request sent with a null user tag;
     * ComposeClickListener hands it to the comment dialog.
     */
    JSONObject currentUserJson;

    /** Caches the user profiles of the comment authors, keyed by user id. */
    private Map userProfiles = new HashMap();
    /**
     * Holds the comment JSON objects. This same instance is given to CommentListAdapter, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList comments = new ArrayList();
    private CollapsableListView commentList = null;
    final FadeInImageListener loadListener = new FadeInImageListener();
    /**
     * Loading, empty-URL and failed-load states all show the default avatar drawable.
     */
    final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .showStubImage(R.drawable.avatar_default)
        .showImageForEmptyUri(R.drawable.avatar_default)
        .showImageOnFail(R.drawable.avatar_default)
        .build();
    
    /**
     * Finds the list once and caches it; after that, the root passed in is ignored.
     */
    private CollapsableListView getCommentList(View root) {
        if (commentList == null) {
            commentList = (CollapsableListView)root.findViewById(R.id.listFeed);
        }
        return commentList;
    }

    public static Bundle createArguments(String message) {
        Bundle args = new Bundle();
        // initListeners and onBoundToService read this same key.
        args.putString("com.peltenor.appcurl.AppListActivity.FEED_MESSAGE", message);
        return args;
    }
    
    /**
     * Create a fragment for details about a public message entry.
     * 
     * @param message The message JSON with information required to look up more details.
     * @return The fragment.
     */
    public static MessageDetailsFragment newInstance(String message){
        MessageDetailsFragment instance = new MessageDetailsFragment();
        instance.setArguments(createArguments(message));
        return instance;
    }

    protected AppBaseActivity getAppActivity() {
        return (AppBaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.message_details_fragment, container, false);
        bindArguments(getArguments(), false);
        initListeners(fragView);
        return fragView;
    }

    private void initListeners(View frag) {
        String message = getPendingArguments().getString("com.peltenor.appcurl.AppListActivity.FEED_MESSAGE");
        // With no message string nothing is wired, so both expander bars and the compose button
        // get no handlers.
        if (!TextUtils.isEmpty(message)) {
            ExpanderBarView expandBar;
            
            // show/hide the additional review text details.
            expandBar = (ExpanderBarView)frag.findViewById(R.id.btnExpandMessage);
            expandBar.setOnExpanderListener(new ExpanderListener(this));
    
            // this brings up the dialog to add a comment for the feed (or answer for review).
            (frag.findViewById(R.id.btnAddComment)).setOnClickListener(new ComposeClickListener(this));
            
            // show/hide the feed comments list (or answers for reviews)
            expandBar = (ExpanderBarView)frag.findViewById(R.id.btnExpandFeed);
            // The feed expander bar is handed to the list, not given a listener here.
            getCommentList(frag).setExpandBar(expandBar);
        }
    }

    /** 
     * Calculate whether a "Expand for more" button is needed for the reviews details.
     */
    private void updateMessageHeight() {
        View frag = getView();
        // getView is null before the view exists or after it is gone, so a late posted call does
        // nothing.
        if (frag != null) {
            ExpanderBarView expandBar;
            TextView messageText;
            
            expandBar = (ExpanderBarView)frag.findViewById(R.id.btnExpandMessage);
            messageText = (TextView)frag.findViewById(R.id.textMessage);

            // Text no taller than collapsed_height needs no expander. INVISIBLE keeps the bar's
            // space in the layout. Taller text starts collapsed.
            // The lines give the full height even while the collapsed box cuts the text off.
            if (!(messageText.getLineCount() * messageText.getLineHeight() > getResources().getDimension(R.dimen.collapsed_height))) {
                // For example, with a 40 px line height and a collapsed_height of 120 px, three
                // lines give 120 and hide the bar, while four lines give 160 and show it.
                expandBar.setVisibility(View.INVISIBLE);
            } else {
                expandBar.setVisibility(View.VISIBLE);
                // This runs on every resume and after each text update, so a bar the user expanded
                // is set back to collapsed each time.
                expandBar.setExpanded(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the expander on every resume; updateUserDetails also posts the same check after
        // it sets the text.
        updateMessageHeight();
    }
    
    /**
     * Releases the avatar bitmap and detaches the comment adapter when stopped. A new adapter is
     * attached only in onBoundToService.
     */
    @Override
    public void onStop() {
        ((ImageView)getView().findViewById(R.id.imageAvatar)).setImageBitmap(null);
        getCommentList(getView()).setAdapter(null);
        super.onStop();
    }

    /**
     * Fills the header from userJson and messageJson, then replaces the loading indicator with the
     * content. It runs when the author's profile reply arrives.
     */
    protected void updateUserDetails()  {
        try {
            View frag = getView();
            if ((frag != null)&&(userJson != null)) {
                TextView userText, locationText, subheaderText, appmessageText;
                String userName;

                // Full name is preferred, then username; with neither, the name field is cleared.
                if (userJson.has("fullname")) {
                    userName = userJson.getString("fullname");
                } else if (userJson.has("username")) {
                    userName = userJson.getString("username");
                } else {
                    userName = null;
                }

                userText = (TextView)frag.findViewById(R.id.textUserName);
                userText.setText(userName);

                locationText = (TextView)frag.findViewById(R.id.textLocation);
                if (userJson.has("location")) {
                    locationText.setText(userJson.getString("location"));
                } else {
                    locationText.setText(null);
                }

                subheaderText = (TextView)frag.findViewById(R.id.textSubheader);
                if (userJson.has("motto")) {
                    subheaderText.setText(userJson.getString("motto"));
                } else {
                    subheaderText.setText(null);
                }

                ImageView image = (ImageView)frag.findViewById(R.id.imageAvatar);
                image.setVisibility(View.VISIBLE);
                // The avatar becomes clickable only when both a large-avatar URL and an id are
                // present, the same id checks AvatarClickListener repeats on tap.
                if ((userJson!= null)&&(userJson.has("avatar_large"))&&
                        (!TextUtils.isEmpty(userJson.getString("avatar_large")))&&
                        (userJson.has("id"))&&(!TextUtils.isEmpty(userJson.getString("id")))) {

                    ImageLoader.getInstance().displayImage(userJson.getString("avatar_large"), image, displayOptions, loadListener);

                    // clicking allows entering the user profile info page.
                    image.setOnClickListener(new AvatarClickListener(this));
                    image.setClickable(true);
                } else {
                    // Without a URL or an id the default drawable shows, and any click handler
                    // from an earlier call is removed.
                    image.setImageResource(R.drawable.avatar_default);
                    image.setClickable(false);
                    image.setOnClickListener(null);
                }

                // lookup the feed type.
                feedType = FeedType.Review;
                // An empty, missing or unrecognised type leaves the Review default in place,
                // because fromKey returning null is ignored.
                if ((messageJson.has("type"))&&(!TextUtils.isEmpty(messageJson.getString("type")))) {
                    FeedType type = FeedType.fromKey(messageJson.getString("type"));
                    if (type != null) {
                        feedType = type;
                    }
                }

                ((ImageView)frag.findViewById(R.id.imageMessageType)).setImageResource(feedType.getIconRes());
                TextView commentText = (TextView)frag.findViewById(R.id.textComments);
                Button commentButton = (Button)frag.findViewById(R.id.btnAddComment);

                // Only Question and Review relabel the header and button; other types keep the
                // labels from the layout or an earlier call.
                switch (feedType) {
                    case Question:
                        commentText.setText(R.string.label_answers);
                        commentButton.setText(R.string.btn_add_answer);
                        break;
                    case Review:
                        commentText.setText(R.string.label_comments);
                        commentButton.setText(R.string.btn_add_comment);
                        break;
                    default:
                        break;
                }
                
                appmessageText = (TextView)frag.findViewById(R.id.textMessageTitle);
                // A missing or empty title falls back to the feed type's display name.
                if ((messageJson.has("title"))&&(!TextUtils.isEmpty(messageJson.getString("title")))) {
                    appmessageText.setText(messageJson.getString("title"));
                } else {
                    appmessageText.setText(getString(feedType.getNameRes()));
                }
                
                // set the review (or comment) text
                appmessageText = (TextView)frag.findViewById(R.id.textMessage);
                // Review text takes precedence over comment text; with neither, the field is
                // cleared.
                if (messageJson.has("review")) {
                    appmessageText.setText(messageJson.getString("review"));
                } else if (messageJson.has("comment")) {
                    appmessageText.setText(messageJson.getString("comment"));
                } else {
                    appmessageText.setText(null);
                }
                // The text's height is known only once it is laid out.
                appmessageText.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMessageHeight();
                    }
                });

                // remove the progress bar message.
                showContentDelayed();
            }                
        } catch (Exception err) {
            // An exception skips the remaining steps, including showContentDelayed.
            Log.d(TAG, "updateUserDetails", err);
        }
    }
    
    @Override
    public void onBoundToService() {
		super.onBoundToService();
		try {
		    // show an activity progress bar.
		    showLoading();
		    try {
		        // A missing or malformed argument leaves messageJson null, and then no request is
		        // sent.
		        messageJson = new JSONObject(getPendingArguments().getString("com.peltenor.appcurl.AppListActivity.FEED_MESSAGE"));
		    } catch (Exception err) {
		        Log.d(TAG, "onBoundToService", err);
		        messageJson = null;
		    }

		    if (messageJson != null) {
		        // getString throws if userId is absent; the outer catch only logs it, so nothing
		        // is requested.
		        String userTag = messageJson.getString("userId");
		        // Cleared until the reply arrives, so an avatar tap in the meantime finds no id
		        // and does nothing.
		        userJson = null;
		        // The non-empty user tag lets onServerReponse tell this reply apart from the
		        // current-user request sent next.
		        sendRequest(new GetUserProfileParcel(getApplicationName(), userTag), null);

		        // look up the current user's profile.
                sendRequest(new GetUserProfileParcel(getApplicationName(), null), null);
                View myView = getView();
                if ((myView != null)&&(getCommentList(myView) != null)) {
                    try {
                        comments .clear();
                        // The adapter shares the comments list and the userProfiles map, so later
                        // replies fill them in place and onDataSetChanged only needs to notify.
                        CommentListAdapter adapter = new CommentListAdapter(getAppActivity(), comments, userProfiles);
                        getCommentList(myView).setAdapter( adapter);
                        getCommentList(myView).setOnItemClickListener(adapter);
                        sendRequest(new GetEntityCommentsParcel(getApplicationName(), messageJson.getString("type"), messageJson.getString("id")), null);
                    } catch (Exception e) {
                        // Unlike the other failures here, this one shows an error dialog instead
                        // of only being logged.
                        getMainActivity().showErrorDialog(e.getLocalizedMessage());
                    }
                }
		    }
        } catch (Exception err) {
            Log.d(TAG, "onBoundToService", err);
        }
    }

    @Override
    public void onDataSetChanged(String table, String whereClause) {
        // Refreshes the comment list for FEED_LIST_TABLE changes; this fragment also calls it
        // directly after comment and profile replies.
        super.onDataSetChanged(table, whereClause);
        View myView = getView();
        if ((myView != null)&&("FEED_LIST_TABLE".equals(table))&&(getCommentList(myView) != null)) {
            CommentListAdapter adapter = (CommentListAdapter)getCommentList(myView).getAdapter();
            if (adapter != null) {
                try {
                    adapter.notifyDataSetChanged();
                    ExpanderBarView expandBar = (ExpanderBarView)myView.findViewById(R.id.btnExpandFeed);
                    // Fewer than 10 comments expand the list automatically; with 10 or more, the
                    // bar's current state is left as it is.
                    if ((!expandBar.isExpanded())&&(comments.size() < 10)) {
                        expandBar.setExpanded(true);
                    }
                    ViewGroup.LayoutParams layoutParams = getCommentList(myView).getLayoutParams();

                    // Raises the list to collapsed_height once it has comments. A height of 0, or
                    // WRAP_CONTENT (-2), compares smaller and is replaced; a larger height or an
                    // empty list is left alone.
                    if ((layoutParams.height <  (int)getResources().getDimension(R.dimen.collapsed_height))&&(!comments.isEmpty())) {
                        layoutParams.height = (int)getResources().getDimension(R.dimen.collapsed_height);
                        getCommentList(myView).setLayoutParams(layoutParams);
                        getCommentList(myView).requestLayout();
                    }
                } catch(Exception errors) {
                    getServiceActivity().showErrorDialog(errors.getLocalizedMessage());
                }
            }
        }
    }

    @Override
    public boolean onServerReponse(RequestParcel parcel) {        
        String token;
        JSONObject json;
        boolean handled = super.onServerReponse(parcel);
        if (!handled) {
            if (GetUserProfileParcel.class.equals(parcel.getClass())) {
                try {
                    // A non-empty tag marks the author's profile; an empty tag marks the signed-in
                    // user's profile.
                    if (!TextUtils.isEmpty(token = parcel.getUserTag())) {
                        userJson = parcel.getReponseJSON();
                        updateUserDetails();
                    } else {
                        currentUserJson = parcel.getReponseJSON();
                    }                    
                } catch(Exception err) {
                    Log.d(TAG, "onServerReponse:GetUserProfileParcel", err);
                }
                handled = true;
            } else if (GetEntityCommentsParcel.class.equals(parcel.getClass())) {
                try {
                    // Clearing keeps the adapter's list instance while dropping comments from the
                    // previous load, for example when a new comment triggers a reload.
                    comments.clear();
                    ((GetEntityCommentsParcel)parcel).parseComments(comments);
                    JSONArray userIds = new JSONArray();
                    for (JSONObject resultObj : (ArrayList<JSONObject>) comments) {
                        if (resultObj.has("userId")) {
                            // Ids already in userProfiles are skipped, so a reload asks only for
                            // authors not seen before.
                            if((!TextUtils.isEmpty(token = resultObj.getString("userId")))&&(!userProfiles.containsKey(token))) {
                                userIds.put(token);
                            }
                        }
                    }
                    // When every author is cached, no request goes out. The list refreshes right
                    // away in both cases, and again when the profiles arrive.
                    if (userIds.length() > 0) {
                        sendRequest(new GetUserProfilesParcel(getApplicationName(), userIds), null);
                    }
                    onDataSetChanged("FEED_LIST_TABLE", null);
                } catch (Exception err) {
                    Log.d(TAG, "onServerReponse:GetEntityCommentsParcel", err);
                }
                handled = true;
            } else if (AddEntityCommentParcel.class.equals(parcel.getClass())) {
                try {
                    // After a comment is added, the whole comment list is fetched again rather
                    // than the new comment being inserted locally.
                    sendRequest(new GetEntityCommentsParcel(getApplicationName(), messageJson.getString("type"), messageJson.getString("id")), null);
                    // saving a comment qualifies for an award
                    ((AppBaseActivity)getActivity()).saveKiipMoment(KiipMoment.COMMENT);
                } catch (Exception err) {
                    Log.d(TAG, "onServerReponse:GetEntityCommentsParcel", err);
                }
                handled = true;
            } else if (GetUserProfilesParcel.class.equals(parcel.getClass())) {
                try {
                    if ((json = parcel.getReponseJSON()).has("result")) {
                        JSONObject resultObj;
                        JSONArray results = json.getJSONArray("result");
                        List avatars = new ArrayList();
                        for (int xref = 0; xref < results.length(); xref++) {
                            // The first profile stored for an id is kept; later replies don't
                            // overwrite it.
                            if ((resultObj = results.getJSONObject(xref)).has("id")&&(!userProfiles.containsKey(resultObj.getString("id")))) {
                                userProfiles.put(resultObj.getString("id"), resultObj);
                                if (resultObj.has("avatar")) {
                                    token = resultObj.getString("avatar");
                                    if (!TextUtils.isEmpty(token)) {
                                        avatars.add(token);
                                    }
                                }
                            }
                        }
                        // Refreshes the list so the adapter can use the newly cached author
                        // profiles.
                        onDataSetChanged("FEED_LIST_TABLE", null);
                    }
                } catch(Exception err) {
                    Log.d(TAG, "onServerReponse:GetUserProfilesParcel", err);
                }
                handled = true;
            }
        }
        return handled;
    }
}
