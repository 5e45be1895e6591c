/*
 * Fixed set of three user sort choices, each with a label, an icon, a sort key string and its
 * position. All instances share the static table and the user header title.
 */
package com.peltenor.appcurl.sort;

import com.peltenor.appcurl.R;

public class UserSortOption implements SortOption {

    /**
     * Fields stay at index 0, resource ids 0 and a null key; the header title and getAll still
     * answer because they read no fields.
     */
    UserSortOption(){
    }

    UserSortOption(int index, int nameRes, int iconRes, String sortKey) {
        this.index = index;
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.sortKey = sortKey;
    }

    private int index;
    private int nameRes;
    private int iconRes;
    private String sortKey;

    /**
     * Indexes match array positions, so fromIndex(option.getIndex()) yields the same object.
     */
    private static final UserSortOption[] options = {
        new UserSortOption(0, R.string.user_sort_popular, R.drawable.sort_user_score, "pi+desc"),
        new UserSortOption(1, R.string.user_sort_newest, R.drawable.sort_user_popular, "register+desc"),
        new UserSortOption(2, R.string.user_sort_alpha, R.drawable.sort_user_alpha, "alpha+asc")};

    @Override
    public int getHeaderTitleRes() {
        return R.string.user_sort_title_header;
    }

    @Override
    public int getNameRes() {
        return nameRes;
    }

    @Override
    public int getIconRes() {
        return iconRes;
    }

    @Override
    public String getSortKey() {
        return sortKey;
    }

    @Override
    public SortOption[] getAll() {
        // The shared static array is returned as is, so writing into it changes it for everyone.
        return options;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public static SortOption fromIndex(int index) {
        // Valid indexes are 0 to 2; any other throws ArrayIndexOutOfBoundsException.
        return options[index];
    }
}
