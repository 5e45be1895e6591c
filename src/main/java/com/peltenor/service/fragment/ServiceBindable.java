/*
 * Takes arguments for later use; refreshBinding asks the implementer to re-run its
 * bound-to-service handling.
 */
package com.peltenor.service.fragment;

import android.os.Bundle;

public interface ServiceBindable {
    void bindArguments(Bundle args, boolean refreshBinding);
}
