/*
 * Dialog that lets the user post a question about an application. The factory stores the app id,
 * profile and details through BaseDialog.buildArguments. onCreateDialog builds an alert with title
 * and comment fields, and the post button sends an AskAppQuestionParcel through the service
 * activity. The avatar, user name and app title are filled in by the inherited bindViews on
 * resume.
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
import com.peltenor.appcurl.parcel.app.AskAppQuestionParcel;

import org.json.JSONObject;

public class AskQuestionDialog  extends BaseDialog {

	//-------------------------------------------------------------------
	//
	//   Init
	//
	//-------------------------------------------------------------------

	public static AskQuestionDialog newInstance(
			String  applicationClass,
			JSONObject currentUserProfile, JSONObject appDetails, 
			int x, int y) {
 		
		// Arguments are set on the fragment before it is shown, so the framework can rebuild the
		// fragment with them if it is recreated.
		final AskQuestionDialog dialogFragment = new AskQuestionDialog();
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
		builder.setTitle(getString(R.string.title_ask_about_app));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.button_post), new DialogInterface.OnClickListener() {
				@Override 
				public void onClick(final DialogInterface dialog, int which) {
					String msg = null;
					// The finally block dismisses the dialog whatever happens. An empty title or a
					// failed send therefore closes the form first and then reports the problem
					// through showErrorDialog, and the typed text is lost.
					try {
						AlertDialog dlg = (AlertDialog) dialog;

						EditText editTitle   = (EditText) dlg.findViewById(R.id.editTitle);
						EditText editComment = (EditText) dlg.findViewById(R.id.edit1);

						String title        = editTitle.getText().toString();
						String comment       = editComment.getText().toString();

						// Only the title is required; an empty comment is sent as an empty string.
						if (!TextUtils.isEmpty(title)) {
							getServiceActivity().sendRequestToServer(
									new AskAppQuestionParcel(getServiceActivity().getPeltenorApplicationName(),
											getArguments().getString("appId"), 
											title, comment), null			
									);

							// Runs only after sendRequestToServer returns without throwing; an
							// exception skips it and its localized message becomes the error text.
							saveKiipMoment(KiipMoment.REVIEW);
														
						} else {
							msg = getString(R.string.err_enter_title);						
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


		// Inflated with a null parent because the builder attaches the view; the post handler
		// looks up editTitle and edit1 inside this layout.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layoutView         = inflater.inflate(R.layout.ask_about_app_dialog, null);		
		builder.setView(layoutView);

		return builder.create();		
	}
	
}
