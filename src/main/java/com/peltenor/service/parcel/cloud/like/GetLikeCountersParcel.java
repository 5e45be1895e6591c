package com.peltenor.service.parcel.cloud.like;

/**
 * Requests like and share counters for a list of entities
 */
public class GetLikeCountersParcel extends LikeShareBaseParcel {

  public GetLikeCountersParcel() { }

  /**
   * Posts to "<operation>/find" with the ids under the entity name, e.g. "like/find" with {"file":
   * [...]}.
   */
  public GetLikeCountersParcel(final String application, final LikeShareBaseParcel.LikeShareOperation operation, final EntityType entityType, String[] filesIds) {
    super(application, operation, entityType, filesIds);
  }
}
