/*
 * Opens a date picker preset to the birthday stored in the host MyProfileActivity, or to today
 * when getBirthdayDate returns null. The chosen date goes back through updateBirthday.
 */
package com.peltenor.service;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class BirthdayPickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Calendar cal=Calendar.getInstance();
		Date date=((MyProfileActivity)this.getActivity()).getBirthdayDate();
		if(date!=null){
			cal.setTime(date);
		}
		
	    int year=cal.get(Calendar.YEAR);
	    // Calendar.MONTH is zero-based (January is 0), which is what DatePickerDialog expects and
	    // what onDateSet hands back, so updateBirthday gets the month in that form.
	    int month=cal.get(Calendar.MONTH);
	    int day=cal.get(Calendar.DAY_OF_MONTH);
		
	    // Create a new instance of DatePickerDialog and return it
	    return new DatePickerDialog(getActivity(), this, year, month, day);
	    }

	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	
	    	// Do something with the date chosen by the user
	    	((MyProfileActivity)this.getActivity()).updateBirthday(year, month, day);
	    }
}
