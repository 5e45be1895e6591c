/*
 * Dialog for adding a comment or answer to a feed entry. The feed type is stored as an enum
 * ordinal and the entry as a JSON string. The type picks the title in onCreateDialog and the field
 * hint in bindViews, and the post button sends an AddEntityCommentParcel built from the entry's
 * "type" and "id". No appDetails key is written, so the inherited bindViews hides an app title
 * view if the layout has one.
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

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.parcel.app.AddEntityCommentParcel;
import com.peltenor.service.prefs.FeedType;

import org.json.JSONObject;

public class FeedCommentDialog  extends BaseDialog {

	//-------------------------------------------------------------------
	//
	//   Init
	//
	//-------------------------------------------------------------------


	public static FeedCommentDialog create(FeedType type,
			JSONObject  entityDetails, JSONObject currentUserProfile) {
 		
		final FeedCommentDialog dialogFragment = new FeedCommentDialog();
		Bundle b = new Bundle();
		// The ordinal is turned back into a FeedType with values()[ordinal], so reordering the
		// enum changes which type a stored number stands for.
		b.putInt("feed_type", type.ordinal());
		if (entityDetails != null) {
			b.putString("msg_details", entityDetails.toString());			
		}
		if (currentUserProfile != null) {
			b.putString("currentUserProfile", currentUserProfile.toString());	
		}
		dialogFragment.setArguments(b);
		return dialogFragment;
	}


	//-------------------------------------------------------------------
	//
	//   Lifecycle
	//
	//-------------------------------------------------------------------

	@Override protected void bindViews() {
		super.bindViews();
		
		//set edit hint
		if (getDialog() != null) {
			// getDialog() is null until the dialog exists, so the first call may skip this
			// block.
			FeedType type = FeedType.values()[getArguments().getInt("feed_type")];
			EditText editComment = (EditText) getDialog().findViewById(R.id.edit1);

			// For types other than Review and Question, the field keeps whatever hint the layout
			// gives it.
			switch (type) {

			case Review:
				editComment.setHint(getString(R.string.hint_add_comment));
				break;

			case Question:
				editComment.setHint(getString(R.string.hint_add_answer));
				break;

			default:
				break;
			}
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		

		//set title
		FeedType type = FeedType.values()[getArguments().getInt("feed_type")];
		// Only Review and Question get a title; any other type shows the dialog without one.
		switch (type) {

		case Review:
			builder.setTitle(getString(R.string.title_add_comment));
			break;

		case Question:
			builder.setTitle(getString(R.string.title_add_answer));
			break;

		default:
			break;
		}

		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.button_post), new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(final DialogInterface dialog, int which) {
				String msg = null;
				try {
					AlertDialog dlg = (AlertDialog) dialog;
					EditText editComment = (EditText) dlg.findViewById(R.id.edit1);

					// An empty comment shows err_enter_comment after the dialog closes, since the
					// finally block dismisses it in every case.
					String comment       = editComment.getText().toString();

					if (!TextUtils.isEmpty(comment)) {
						FeedType type = FeedType.values()[getArguments().getInt("feed_type")];
						JSONObject  messageDetails = null;

						if (getArguments().containsKey("msg_details")) {
							messageDetails = new JSONObject(getArguments().getString("msg_details"));
						}

						// If there are no msg_details, or the type is neither Review nor Question,
						// nothing is sent and no error is shown, yet the dialog still closes.
						// Review and Question build identical parcels; the switch only limits
						// which types send.
						if (messageDetails != null) {

							switch (type) {

							case Review:
								// A missing "type" or "id" makes getString throw a JSONException,
								// whose message is then shown as the error.
								getServiceActivity().sendRequestToServer(
										new AddEntityCommentParcel(getServiceActivity().getPeltenorApplicationName(),
												messageDetails.getString("type"), 
												messageDetails.getString("id"), 
												comment), null			
										);

								break;

							case Question:
								getServiceActivity().sendRequestToServer(
										new AddEntityCommentParcel(getServiceActivity().getPeltenorApplicationName(),
												messageDetails.getString("type"),  
												messageDetails.getString("id"), 
												comment), null			
										);

								break;

							default:
								break;
							}
						}

					} else {
						msg = getString(R.string.err_enter_comment);						
					}


				} catch (Exception e) {
					msg = e.getLocalizedMessage();
				}
				finally {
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
		// Inflated with a null parent since the builder attaches the view; both the hint code and
		// the post handler look up edit1 in this layout.
		View layoutView         = inflater.inflate(R.layout.add_comment_dialog, null);		
		builder.setView(layoutView);

		return builder.create();		
	}
}
