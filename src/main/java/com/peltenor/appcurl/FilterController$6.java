package com.peltenor.appcurl;

import android.view.View;

class FilterController$6
    implements android.view.View.OnClickListener
{
    final FilterController controller;

    FilterController$6(FilterController filtercontroller)
    {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Selects every category, keyed by column 0 of each row, and leaves the cursor past its
        // last row. A missing or empty cursor keeps the selection, though the buttons still
        // refresh.
        if(controller.cursor != null && controller.cursor.moveToFirst())
        {
            controller.selectedCategories.clear();
            do
            {
                controller.selectedCategories.put(controller.cursor.getInt(0), true);
            } while(controller.cursor.moveToNext());
            if(controller.getCategoryList() != null)
            {
                CategoriesAdapter categoriesadapter = (CategoriesAdapter)controller.getCategoryList().getAdapter();
                if(categoriesadapter != null)
                {
                    categoriesadapter.notifyDataSetChanged();
                }
            }
        }
        controller.updateSelectButtons();
    }
}
