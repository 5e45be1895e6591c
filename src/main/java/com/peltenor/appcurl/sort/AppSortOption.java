/*
 * Fixed set of three app sort choices, each pairing a label, an icon and a sort key string with
 * its position. Every instance shares the same static table and the same app header title.
 */
package com.peltenor.appcurl.sort;

import com.peltenor.appcurl.R;

public class AppSortOption implements SortOption {

    /**
     * Leaves index 0, resource ids 0 and a null key; getAll and getHeaderTitleRes still work
     * because they ignore the fields.
     */
    AppSortOption(){
    }

    AppSortOption(int index, int nameRes, int iconRes, String sortKey) {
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
     * Each entry's index equals its array position, so fromIndex(option.getIndex()) returns the
     * same option.
     */
    private static final AppSortOption[] options = {
            new AppSortOption(0, R.string.app_sort_river, R.drawable.sort_river, "lta+desc"),
            new AppSortOption(1, R.string.app_sort_popular, R.drawable.sort_popular, "pi+desc"),
            new AppSortOption(2, R.string.app_sort_newest, R.drawable.sort_newest, "pdate+desc")};

    @Override
    public int getHeaderTitleRes() {
        return R.string.app_sort_title_header;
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
        // Returns the shared array itself, so writing into it changes the table for every caller.
        return options;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public static SortOption fromIndex(int index) {
        // Only 0 to 2 are valid; any other index throws ArrayIndexOutOfBoundsException.
        return options[index];
    }
}
