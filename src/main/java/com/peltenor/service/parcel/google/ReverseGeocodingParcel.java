/*
 * Asks the public geocoding service for the addresses at a device location and reads the formatted
 * addresses back from its JSON response.
 */
package com.peltenor.service.parcel.google;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides http://maps.googleapis.com/maps/api/geocode/json parcel
 */
public class ReverseGeocodingParcel extends RequestParcel {

  private static final java.lang.String TAG = ReverseGeocodingParcel.class.getSimpleName();

  /** Where the geocoding requests go, a setting like StoreConfig.API_URLS. */
  public static String GEOCODING_URL = "http://maps.googleapis.com/maps/api/geocode/json";

  public ReverseGeocodingParcel() { }

  public ReverseGeocodingParcel(final String application, final Location deviceLocation) {
    super(application, Type.Get, ParamsType.Get, ResponseType.JSON);

    // Locale.US keeps the decimal separator a dot, and each coordinate gets six decimals, so
    // latitude 48.8583701 becomes "48.858370". The operation here is a full URL and is set
    // together with DomainType.OperationAsURL.
    setOperation(String.format(Locale.US, "%s?latlng=%.6f,%.6f&sensor=true", GEOCODING_URL, deviceLocation.getLatitude(), deviceLocation.getLongitude()));
    setDomainType(DomainType.OperationAsURL);
  }

  public ArrayList getListOfAddresses() {
    ArrayList result = new ArrayList();

    try {

      // Returns an empty list unless the result is Success, the status reads OK in any letter
      // case, and a results array exists. Entries with a missing or empty formatted_address are
      // skipped, and an exception keeps whatever was added before it.
      if (ResultCode.Success.equals(getResultCode()) && getReponseJSON() != null && getReponseJSON().has("status") && "OK".equalsIgnoreCase(getReponseJSON().getString("status")) && getReponseJSON().has("results")) {

        final JSONArray resultsArray = getReponseJSON().getJSONArray("results");

        for (int i = 0; i < resultsArray.length(); i++) {
          JSONObject item = resultsArray.getJSONObject(i);
          if (item.has("formatted_address") && !TextUtils.isEmpty(item.getString("formatted_address"))) {
             result.add(item.getString("formatted_address"));
          }
        }
      }

    } catch (Exception e) {
      Log.d(TAG, "getListOfAddresses", e);
    }
    return result;
  }
}
