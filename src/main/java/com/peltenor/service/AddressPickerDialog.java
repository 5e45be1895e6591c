/*
 * Shows a list dialog of address strings taken from the host MyProfileActivity's addressMatches
 * list. Tapping an entry dismisses the dialog, writes that string into the location EditText, sets
 * the activity's hasLocation flag and moves focus to the field. The host must be a
 * MyProfileActivity, and addressMatches must be filled before the dialog is created.
 */
package com.peltenor.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import java.util.ArrayList;

public class AddressPickerDialog extends DialogFragment {
	
	public static AddressPickerDialog newInstance() {
        return new AddressPickerDialog();
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		ArrayList<String> addresses=((MyProfileActivity)this.getActivity()).addressMatches;
		AlertDialog alertDialog=null;
		
		// When the list is null or empty, no builder is made and onCreateDialog returns null.
		if(addresses!=null&&addresses.size()>0){
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
	        builder.setTitle(getString(StringIds.pick_address_match));
	        builder.setItems(addresses.toArray(new String[addresses.size()]), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// The 'which' argument contains the index position
	                // of the selected item
	            	dialog.dismiss();
	            	
	            	EditText editText=(EditText)AddressPickerDialog.this.getActivity().findViewById(ViewIds.editTextLocation);	        		
	        		// The list is read from the activity again at click time, so the index which
	        		// is looked up in the list as it is then.
	        		editText.setText((CharSequence)((MyProfileActivity)AddressPickerDialog.this.getActivity()).addressMatches.get(which));	
	        		((MyProfileActivity)AddressPickerDialog.this.getActivity()).hasLocation=true;
	        		editText.requestFocus();
	            }
	        });
		
	        alertDialog=builder.create();
		}
        return alertDialog;
	}

}
