/*
 * Dialog for sharing an application with a message. Its arguments come from
 * BaseDialog.buildArguments, and onCreateDialog builds a single-field form. The post button sends
 * a LikeShareAppParcel with the Share operation and the app id, then records a SHARE Kiip moment.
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

import com.peltenor.appcurl.KiipMoment;
import com.peltenor.appcurl.R;
import com.peltenor.service.parcel.cloud.like.LikeShareAppParcel;
import com.peltenor.service.parcel.cloud.like.LikeShareBaseParcel.LikeShareOperation;

import org.json.JSONObject;

public class ShareAppDialog  extends BaseDialog {
	
	//-------------------------------------------------------------------
	//
	//   Init
	//
	//-------------------------------------------------------------------

	public static ShareAppDialog newInstance(
			String  applicationClass, JSONObject currentUserProfile, JSONObject appDetails, 
			int x, int y) {
		
		final ShareAppDialog dialogFragment = new ShareAppDialog();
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
		builder.setTitle(getString(R.string.title_share_app));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.button_post), new DialogInterface.OnClickListener() {
				@Override 
				public void onClick(final DialogInterface dialog, int which) {
					String msg = null;
					try {
						AlertDialog dlg = (AlertDialog) dialog;
						EditText editComment = (EditText) dlg.findViewById(R.id.edit1);

						String  comment      = editComment.getText().toString();

						// Here the comment is the required field; an empty one shows
						// err_enter_comment after the dialog has closed.
						if (!TextUtils.isEmpty(comment)) {
							getServiceActivity().sendRequestToServer(
									new LikeShareAppParcel(
											getServiceActivity().getPeltenorApplicationName(),
											LikeShareOperation.Share,
											getArguments().getString("appId"), 
											comment), null			
									);

							// Recorded only when sendRequestToServer returned normally; an
							// exception goes to the catch, and its localized message becomes the
							// error text.
							saveKiipMoment(KiipMoment.SHARE);

						} else {
							msg = getString(R.string.err_enter_comment);						
						}


					} catch (Exception e) {
						msg = e.getLocalizedMessage();
					}
					finally {
						// Dismissal sits in finally, so every outcome of the post button closes
						// the dialog before any error dialog is shown.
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
					// Uses cancel rather than dismiss, so any cancel listener on the dialog runs
					// before it closes.
					dialog.cancel();
				}
			});

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with a null parent since the builder attaches the view; share_app_dialog must
		// contain edit1 for the post handler.
		View layoutView         = inflater.inflate(R.layout.share_app_dialog, null);		
		builder.setView(layoutView);

		return builder.create();		
	}
}
