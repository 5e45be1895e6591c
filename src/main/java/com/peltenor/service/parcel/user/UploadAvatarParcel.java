/*
 * Uploads a local PNG as the current user's avatar by reusing the file-upload constructor and then
 * swapping in its own operation.
 */
package com.peltenor.service.parcel.user;

import android.text.TextUtils;

import com.peltenor.service.parcel.storage.PutFileParcel;

public class UploadAvatarParcel extends PutFileParcel {
    //-- .ctor
    public UploadAvatarParcel() {
        super();
    }

    public UploadAvatarParcel(String application, String fromLocalFilePath) {
        // The empty revision means no parent_rev or resume parameter is added, and the zero offset
        // is never stored.
        super(application, "image/png", fromLocalFilePath, "", "", 0);
        // Runs after the parent constructor and replaces the "files/" operation it built.
        setOperation("users/me/avatar");
    }

    /**
     * Returns the comma-separated names of the affected parcels
     */
    @Override
    protected String computeAffectedParcels() {
        String affectedParcels = super.computeAffectedParcels();

        affectedParcels = (TextUtils.isEmpty(affectedParcels) ? "" : affectedParcels + ",");
        affectedParcels += "GetUserProfileParcel";

        return affectedParcels;
    }
}
