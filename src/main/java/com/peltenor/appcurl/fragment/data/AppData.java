package com.peltenor.appcurl.fragment.data;

import android.util.SparseIntArray;

import com.peltenor.appcurl.R;

/**
 * Data shared by the category screens and tiles.
 */
public final class AppData {
    /**
     * Maps category id to icon drawable. CategoriesFragment, CategoryDetailsFragment,
     * CategoriesCursorAdapter and CategoryTile read it. Ids not put here, such as 22, have no icon.
     */
    public static SparseIntArray categoryIcons = new SparseIntArray(30);

    static {
        categoryIcons.put(1, R.drawable.cat_books);
        categoryIcons.put(2, R.drawable.cat_business);
        categoryIcons.put(3, R.drawable.cat_education);
        categoryIcons.put(4, R.drawable.cat_entertainment);
        categoryIcons.put(5, R.drawable.cat_finance);
        categoryIcons.put(6, R.drawable.cat_games);
        categoryIcons.put(7, R.drawable.cat_health_fitness);
        categoryIcons.put(8, R.drawable.cat_lifestyle);
        categoryIcons.put(9, R.drawable.cat_media_video);
        categoryIcons.put(10, R.drawable.cat_medical);
        categoryIcons.put(11, R.drawable.cat_music_audio);
        categoryIcons.put(12, R.drawable.cat_navigation);
        categoryIcons.put(13, R.drawable.cat_news_magazines);
        categoryIcons.put(14, R.drawable.cat_photography);
        categoryIcons.put(15, R.drawable.cat_productivity);
        categoryIcons.put(16, R.drawable.cat_shoping);
        categoryIcons.put(17, R.drawable.cat_social);
        categoryIcons.put(18, R.drawable.cat_sports);
        categoryIcons.put(19, R.drawable.cat_travel_local);
        categoryIcons.put(20, R.drawable.cat_utilities);
        categoryIcons.put(21, R.drawable.cat_weather);

        categoryIcons.put(23, R.drawable.cat_personalization);

    }
}
