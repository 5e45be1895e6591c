/*
 * Dialog for posting an app review with a title, comment and star rating. Its arguments come from
 * BaseDialog.buildArguments, and onCreateDialog builds the form. The post button sends an
 * AddAppReviewParcel with the app id from the arguments, then records a REVIEW Kiip moment. The
 * inherited bindViews fills in the avatar, name and app title on resume.
 */
package com.peltenor.appcurl.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.peltenor.appcurl.KiipMoment;
import com.peltenor.appcurl.R;
import com.peltenor.appcurl.parcel.app.AddAppReviewParcel;

import org.json.JSONObject;

public class ReviewAppDialog  extends BaseDialog {

	//-------------------------------------------------------------------
	//
	//   Init
	//
	//-------------------------------------------------------------------

	public static ReviewAppDialog newInstance(
			String  applicationClass, 
			JSONObject currentUserProfile, JSONObject appDetails, 
			int x, int y) {
		
		final ReviewAppDialog dialogFragment = new ReviewAppDialog();
		dialogFragment.setArguments(buildArguments(applicationClass, 
				currentUserProfile, appDetails, x, y));
		return dialogFragment;
	}


	//-------------------------------------------------------------------
	//
	//   Lifecycle
	//
	//-------------------------------------------------------------------

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		

		//set title
		builder.setTitle(getString(R.string.title_review_app));
		
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.button_post), new DialogInterface.OnClickListener() {
				@Override 
				public void onClick(final DialogInterface dialog, int which) {
					String msg = null;
					try {
						AlertDialog dlg = (AlertDialog) dialog;

						EditText editTitle   = (EditText) dlg.findViewById(R.id.editTitle);
						EditText editComment = (EditText) dlg.findViewById(R.id.edit1);
						RatingBar ratingBar  = (RatingBar)dlg.findViewById(R.id.rating1);

						String  title        = editTitle.getText().toString();
						String  comment      = editComment.getText().toString();
						// RatingBar returns a float, which is widened to double. The rating is not
						// validated, so whatever the bar shows, including 0, is sent; only the
						// title is checked and the comment may be empty.
						double  rating       = ratingBar.getRating();
						
						if (!TextUtils.isEmpty(title)) {
							getServiceActivity().sendRequestToServer(
									new AddAppReviewParcel(getServiceActivity().getPeltenorApplicationName(),
											getArguments().getString("appId"), 
											title, comment, rating), null			
									);

							// Runs only when sendRequestToServer returned without throwing; an
							// exception skips it and reports its message instead.
							saveKiipMoment(KiipMoment.REVIEW);
						} else {
							msg = getString(R.string.err_enter_title);						
						}


					} catch (Exception e) {
						msg = e.getLocalizedMessage();
					}
					finally {
						// Dismissing in finally closes the form even on the empty-title error, so
						// the user must reopen it and the entered text is lost.
						dialog.dismiss(); //close comment dialog
					}

					if (msg != null) {
						getServiceActivity().showErrorDialog(msg);
					}
				}

			});

		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				@Override 
				public void onClick(final DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The layout must supply editTitle, edit1 and rating1, the ids the post handler casts. A
		// layout missing one fails inside the try block and closes the dialog without sending
		// anything.
		View layoutView         = inflater.inflate(R.layout.review_app_dialog, null);		
		builder.setView(layoutView);

		return builder.create();		
	}	
	
}
