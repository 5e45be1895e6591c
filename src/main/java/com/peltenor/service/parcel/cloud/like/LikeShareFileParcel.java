/*
 * Sends like, dislike, share and unshare requests for a single file by fixing the entity type to
 * File.
 */
package com.peltenor.service.parcel.cloud.like;

/**
 * Like, dislike and share parcel for file
 */
public class LikeShareFileParcel extends LikeShareBaseParcel {

  public LikeShareFileParcel() { }

  public LikeShareFileParcel(final String application, final LikeShareOperation operation, String fileId, String comment) {
    super(application, operation, EntityType.File, fileId, comment);
  }
}
