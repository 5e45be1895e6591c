/*
 * Sends like, dislike, share and unshare requests for an application, and on failure swaps two
 * server errors for an item-specific one chosen by the request's final path segment before handing
 * the result to the parent class.
 */
package com.peltenor.service.parcel.cloud.like;

import com.peltenor.service.parcel.PeltenorCloudError;

/**
 * Like, dislike and share for app
 */
public class LikeShareAppParcel extends LikeShareBaseParcel {

  public LikeShareAppParcel() { }

  public LikeShareAppParcel(final String application, final LikeShareOperation operation, String appId, String comment) {
    super(application, operation, EntityType.Application, appId, comment);
  }

  @Override
  public void setResultCode(final ResultCode resultCode, final PeltenorCloudError cloudError) {
    PeltenorCloudError newError = cloudError;
    // Only a Fail with FileConflict or InvalidLogin is remapped. The leading slash in each check
    // keeps "app/7/dislike" from matching like and "app/7/unshare" from matching share, so a
    // FileConflict on "app/7/unshare" becomes ItemDidNotShared.
    if (ResultCode.Fail.equals(resultCode) && (PeltenorCloudError.FileConflict.equals(cloudError) || PeltenorCloudError.InvalidLogin.equals(cloudError))) {
      // The operation has the form "app/<id>/<op>", so each check compares its last segment.
      final String operation = getOperation();
      if (operation.endsWith("/" + LikeShareOperation.Like.getOperation())) {
        newError = PeltenorCloudError.ItemAlreadyLiked;
      } else if (operation.endsWith("/" + LikeShareOperation.Dislike.getOperation())) {
        newError = PeltenorCloudError.ItemDidNotLiked;
      } else if (operation.endsWith("/" + LikeShareOperation.Share.getOperation())) {
        newError = PeltenorCloudError.ItemRecentlyShared;
      } else if (operation.endsWith("/" + LikeShareOperation.Unshare.getOperation())) {
        newError = PeltenorCloudError.ItemDidNotShared;
      }
    }
    
    super.setResultCode(resultCode, newError);
  }
}
