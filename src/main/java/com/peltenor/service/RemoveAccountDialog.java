/*
 * Asks the user to confirm account removal. Yes reads the password from the activity's password
 * field and trims it. If the password is not empty, it builds a RemoveUserAccountParcel from the
 * application name and that password and passes it to sendRequestToServer with a progress message.
 * No cancels the dialog.
 */
package com.peltenor.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.EditText;

import com.peltenor.service.parcel.user.RemoveUserAccountParcel;

/**
 * Confirmation dialog for removing the account. The password is read from the host activity's
 * layout, so the host must be an PeltenorBaseActivity.
 */
public class RemoveAccountDialog extends DialogFragment {
	
	public static RemoveAccountDialog newInstance() {
        return new RemoveAccountDialog();
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(getString(StringIds.confirm_remove_account))
	           .setCancelable(true)
	           .setPositiveButton(getString(StringIds.btn_yes), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               	
		               	// Errors in reading the field or in building and sending the request are
		               	// caught here and shown through the host's showErrorDialog, so they do not
		               	// leave the click handler.
		               	try{
		               		EditText editText=(EditText)RemoveAccountDialog.this.getActivity().findViewById(ViewIds.editTextPassword);
		    				// If the layout has no password field, Yes sends nothing and the
		    				// dialog simply closes.
		    				if(editText!=null){
		    					
		    					// Trimming makes whitespace-only input count as empty: "   "
		    					// becomes "" and fails the isEmpty check.
		    					String password=editText.getText().toString().trim();
		    					
		    					if(TextUtils.isEmpty(password)){
		    						
		    						editText.requestFocus();
		    						// The empty case is thrown so that the
		    						// IllegalArgumentException catch below shows the error text.
		    						// Focus is moved to the field first, so the user is placed
		    						// back on it.
		    						throw new IllegalArgumentException(RemoveAccountDialog.this.getString(StringIds.error_empty_field));
		    						
		    					}else {
		    						
		    			        	RemoveUserAccountParcel parcel = new RemoveUserAccountParcel(((PeltenorBaseActivity)RemoveAccountDialog.this.getActivity()).getPeltenorApplicationName(), password);
		    			        	((PeltenorBaseActivity)RemoveAccountDialog.this.getActivity()).sendRequestToServer(parcel, RemoveAccountDialog.this.getString(StringIds.removing_your_account));		    					
		    					}			
		    				}
		    							               		
		               	}catch (IllegalArgumentException iae){
		               		((PeltenorBaseActivity)RemoveAccountDialog.this.getActivity()).showErrorDialog(iae.getLocalizedMessage());
		               	}catch (Exception e){
		               		((PeltenorBaseActivity)RemoveAccountDialog.this.getActivity()).showErrorDialog(e.getMessage());
		                }
	               }
	           })
	           .setNegativeButton(getString(StringIds.btn_no), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    // cancel closes the dialog the same way as back or an outside tap, which
	                    // setCancelable(true) allows.
	                    dialog.cancel();
	               }
	           });
	    
	    return  builder.create();
	    
	}
	
}
