/*
 * Builds POST requests that like, dislike, share or unshare a file or application, or that look up
 * counters for many entities, by composing the operation path and an optional JSON body in its
 * constructors. Once a response arrives, getReponseJSON turns an embedded error code other than
 * 200 into a failed result, and computeAffectedParcels names the app detail and feed parcels
 * touched by the change.
 */
package com.peltenor.service.parcel.cloud.like;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.parcel.PeltenorCloudError;
import com.peltenor.service.parcel.cloud.CloudRequestParcel;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for like, dislike and share parcels
 */
public class LikeShareBaseParcel extends CloudRequestParcel {

  public LikeShareBaseParcel() { }

  public LikeShareBaseParcel(final String application, final LikeShareOperation operation, final EntityType entityType, String entityId, String comment) {
    // An empty or null comment sends the request as Rest with no body; any other comment goes into
    // a JSON body.
    super(application, Type.Post, TextUtils.isEmpty(comment) ? ParamsType.Rest : ParamsType.PostJSONBody);
    try {
      final StringBuilder operationBuilder = new StringBuilder();
      // Produces a path such as "file/a+b/share" for entity id "a b", and URL-encoding the id
      // stops spaces and slashes from splitting the segments. If encoding throws, the outer catch
      // logs it and leaves the operation and parameters unset.
      operationBuilder.append(entityType.getEntityName())
                      .append('/')
                      .append(URLEncoder.encode(entityId, "UTF-8"))
                      .append('/')
                      .append(operation.getOperation());

      setOperation(operationBuilder.toString());

      if (!TextUtils.isEmpty(comment)) {
        final JSONObject parameters = new JSONObject();
        try {
          parameters.put("comment", comment);
          setJSONParameters(parameters);
        } catch (JSONException e) {
          Log.e("LikeShareBaseParcel", "LikeShareBaseParcel find", e);
        }
      }

    } catch (Exception e) {
      Log.e("LikeShareBaseParcel", "LikeShareBaseParcel", e);
    }
  }

  public LikeShareBaseParcel(final String application, final LikeShareOperation operation, final EntityType entityType, String[] filesIds) {
    super(application, Type.Post, ParamsType.PostJSONBody);

    final StringBuilder operationBuilder = new StringBuilder();
    // The counters lookup puts no id in the path: the operation becomes, for example, "like/find",
    // and the ids travel in the body as {"file": [...]}. Null ids give an empty array.
    operationBuilder.append(operation.getOperation())
      .append("/find");

    setOperation(operationBuilder.toString());

    final JSONArray filesIdsArray = new JSONArray();
    if (filesIds != null) {
      for (String id : filesIds) {
        filesIdsArray.put(id);
      }
    }

    final JSONObject parameters = new JSONObject();
    try {
      parameters.put(entityType.getEntityName(), filesIdsArray);
      setJSONParameters(parameters);
    } catch (JSONException e) {
      Log.e("LikeShareBaseParcel", "LikeShareBaseParcel find", e);
    }
  }

  @Override
  public JSONObject getReponseJSON() {
    super.getReponseJSON();

    // An "error" value that is not an object makes getJSONObject throw, which is only logged and
    // leaves the result code as it was. A code of 200, or no code at all, also leaves it
    // unchanged.
    if (responseJSON != null && responseJSON.has("error")) {
      try {
        final JSONObject errorJSON = responseJSON.getJSONObject("error");
        if (errorJSON.has("code") && errorJSON.getInt("code") != 200) {
          setResultCode(ResultCode.Fail, PeltenorCloudError.GeneralServerError);
        }
      } catch (JSONException e) {
        Log.e("LikeShareBaseParcel", "getReponseJSON", e);
      }
    }

    return responseJSON;
  }

  @Override
  protected String computeAffectedParcels() {
    String result = super.computeAffectedParcels();
    // A comma is added only when the parent returned something, so "X" becomes
    // "X,GetAppFullDetailsParcel,..." and an empty result yields just the three names.
    result = (TextUtils.isEmpty(result) ? "" : (result + ","));
    result += "GetAppFullDetailsParcel,GetAppGeneralFeedsParcel,GetAppMainFeedsParcel";

    return result;
  }

  public static enum EntityType {

    File("file"),
    Application("app");

    private final String entityName;

    private EntityType(final String name) {
      entityName = name;
    }

    public String getEntityName() {
      return entityName;
    }
  }

  public static enum LikeShareOperation {

    Like("like"),
    Share("share"),
    Dislike("dislike"),
    Unshare("unshare");

    private final String operation;
    private LikeShareOperation(final String operation) {
      this.operation = operation;
    }

    public String getOperation() {
      return operation;
    }
  }
}
