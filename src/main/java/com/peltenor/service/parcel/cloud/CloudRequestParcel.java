package com.peltenor.service.parcel.cloud;

import com.peltenor.service.parcel.RequestParcel;

/**
 * Base class for cloud request parcels; requests are rejected when there is no connection
 */
public class CloudRequestParcel extends RequestParcel {

  public CloudRequestParcel() { }

  public CloudRequestParcel(final String application, final Type type, final ParamsType paramsType) {
    super(application, type, paramsType, ResponseType.JSON);
    // Every cloud parcel answers in JSON and is rejected, not sent, when there is no connection.
    setNoConnectionReaction(NoConnectionReaction.Reject);
  }
}
