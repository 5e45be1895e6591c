package com.peltenor.service.account;

public enum AuthMode {
	Login, Registration
}
