package com.peltenor.service;

import com.peltenor.appcurl.R;

/**
 * Layout resource ids, taken from the generated R.
 */
public final class LayoutIds {
    public static final int account_screen = R.layout.account_screen;
    public static final int login_screen = R.layout.login_screen;
    public static final int menu_frame = R.layout.menu_frame;
    public static final int privacy_settings = R.layout.privacy_settings;
    public static final int recover_password_screen = R.layout.recover_password_screen;
    public static final int service_test = R.layout.service_test;
    public static final int signin_screen = R.layout.signin_screen;
    public static final int statistics = R.layout.statistics;
    public static final int user_profile_screen = R.layout.user_profile_screen;
}
