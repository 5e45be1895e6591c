/*
 * Describes one sort choice: header title, label, icon, sort key, position and full set.
 */
package com.peltenor.appcurl.sort;

public interface SortOption {
    public int getHeaderTitleRes();
    public int getNameRes();
    public int getIconRes();
    public String getSortKey();
    public SortOption[] getAll();
    public int getIndex();
}
