/*
 * Callback that receives the query-form filters and whether they are default.
 */
package com.peltenor.appcurl;

import android.os.Bundle;

public interface FilterListener {
    void onFiltersChanged(boolean isDefault, Bundle filters);
}
