package com.peltenor.service;

import com.peltenor.appcurl.R;

/**
 * Drawable resource ids, taken from the generated R.
 */
public final class DrawableIds {
    public static final int avatar_default = R.drawable.avatar_default;
    public static final int feed_ask = R.drawable.feed_ask;
    public static final int feed_comment = R.drawable.feed_comment;
    public static final int feed_install = R.drawable.feed_install;
    public static final int feed_like = R.drawable.feed_like;
    public static final int feed_review = R.drawable.feed_review;
    public static final int feed_share = R.drawable.feed_share;
    public static final int market_amazon = R.drawable.market_amazon;
    public static final int market_google_play = R.drawable.market_google_play;
    public static final int market_itunes = R.drawable.market_itunes;
    public static final int market_nook = R.drawable.market_nook;
    public static final int notification_default = R.drawable.notification_default;
    public static final int os_android = R.drawable.os_android;
    public static final int os_android_small = R.drawable.os_android_small;
    public static final int os_ios = R.drawable.os_ios;
    public static final int os_ios_small = R.drawable.os_ios_small;
}
