/*
 * Kinds of feed entries, each with the key used to look it up, present and past-tense name
 * strings, and an icon. fromKey resolves a key through a map filled once in a static block.
 */
package com.peltenor.service.prefs;

import com.peltenor.service.DrawableIds;
import com.peltenor.service.StringIds;

import java.util.HashMap;
import java.util.Map;

public enum FeedType {
    Like("like", StringIds.feed_type_like, StringIds.feed_type_liked, DrawableIds.feed_like),
    Share("share", StringIds.feed_type_share, StringIds.feed_type_shared, DrawableIds.feed_share),
    Review("review", StringIds.feed_type_review, StringIds.feed_type_reviewed, DrawableIds.feed_review),
    Comment("comment", StringIds.feed_type_comment, StringIds.feed_type_commented, DrawableIds.feed_comment),
    Question("question", StringIds.feed_type_question, StringIds.feed_type_questioned, DrawableIds.feed_ask),
    /**
     * FirstSync and InstallApps share the feed_install icon.
     */
    FirstSync("first_sync", StringIds.feed_fist_sync, StringIds.feed_first_synced, DrawableIds.feed_install),
    InstallApps("install_apps", StringIds.feed_install_apps, StringIds.feed_apps_installed, DrawableIds.feed_install),
    ;
    private final String key;
    private final int nameRes;
    private final int pastNameRes;
    private final int iconRes;

    private FeedType(String key, int nameRes, int pastNameRes, int iconRes) {
        this.key = key;
        this.nameRes = nameRes;
        this.pastNameRes = pastNameRes;
        this.iconRes = iconRes;
    }

    private static final Map BY_KEY = new HashMap();

    static {
        for (FeedType v : values())
            BY_KEY.put(v.key, v);
    }

    public static FeedType fromKey(String key) {
        // Unknown or null keys return null, so callers must check the result.
        return BY_KEY.containsKey(key) ? (FeedType) BY_KEY.get(key) : null;
    }

    public int getNameRes() {
        return nameRes;
    }

    public int getPastNameRes() {
        return pastNameRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
