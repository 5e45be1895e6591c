package com.peltenor.service.account;

public interface ErrorListener {
	public void onError(String message, Exception e);
}
