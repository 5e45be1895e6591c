package com.peltenor.appcurl;

import android.view.View;

class FilterController$5
    implements android.view.View.OnClickListener
{
    final FilterController controller;

    FilterController$5(FilterController filtercontroller)
    {
        this.controller = filtercontroller;
    }

    @Override
    public void onClick(View view)
    {
        // Clears every category selection, then refreshes the list adapter, when there is one, so
        // the rows show the change.
        controller.selectedCategories.clear();
        if(controller.getCategoryList() != null)
        {
            CategoriesAdapter categoriesadapter = (CategoriesAdapter)controller.getCategoryList().getAdapter();
            if(categoriesadapter != null)
            {
                categoriesadapter.notifyDataSetChanged();
            }
        }
        controller.updateSelectButtons();
    }
}
