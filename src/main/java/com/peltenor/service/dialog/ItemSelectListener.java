package com.peltenor.service.dialog;

public interface ItemSelectListener {
	public void onItemSelected(int itemId);
}
