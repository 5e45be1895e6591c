/*
 * Asks the user to confirm uploading a new avatar and sends the answer back to the host
 * MyProfileActivity. Yes calls uploadNewAvatar. Cancel frees and clears the activity's
 * avatarBitmap and then calls updateControls. Both handlers check that getActivity is not null,
 * since it returns null once the fragment is detached from its activity.
 */
package com.peltenor.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AvatarUploadDialog extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(StringIds.dialog_upload_avatar);
	    builder.setMessage(StringIds.dialog_sure_upload_avatar)
	           .setPositiveButton(StringIds.button_yes, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   
	            	   MyProfileActivity thisActivity=(MyProfileActivity)AvatarUploadDialog.this.getActivity();
	            	   if(thisActivity!=null){
	            		   thisActivity.uploadNewAvatar();
	            	   }
	               }
	           })
	           .setNegativeButton(StringIds.button_cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    // User cancelled the dialog
	            	   
	            	   MyProfileActivity thisActivity=(MyProfileActivity)AvatarUploadDialog.this.getActivity();
	            	   if(thisActivity!=null){	            		   
	            		   // recycle frees the bitmap's pixel memory. The null check skips it when
	            		   // no image was picked, and the field is set to null afterwards so the
	            		   // recycled bitmap is never drawn or used again.
	            		   if(thisActivity.avatarBitmap!=null){
	            			   thisActivity.avatarBitmap.recycle();	            				            			   
	            		   }
	            		   thisActivity.avatarBitmap=null;
	            		   // This runs after the field is cleared, so updateControls sees a null
	            		   // bitmap and can show the screen as having no pending avatar.
	            		   thisActivity.updateControls();
	            	   }
	               }
	           });
	    // Create the AlertDialog object and return it
	    return builder.create();
	    }

}
