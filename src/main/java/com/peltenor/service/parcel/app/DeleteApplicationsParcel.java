package com.peltenor.service.parcel.app;

import android.database.Cursor;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packages removal parcel.
 * 
 */
public final class DeleteApplicationsParcel extends ApplicationBaseParcel {

	/**
	 * Log output tag.
	 */
	private final static String logTag = DeleteApplicationsParcel.class
			.getSimpleName();

	/**
	 * Creates an empty parcel.
	 */
	public DeleteApplicationsParcel() {
	}

	/**
	 * Builds a JSON object containing the application ids of all given
	 * applications.
	 * 
	 * @param apps
	 *            Source application cursor.
	 * @return JSON object holding the app ids array.
	 * @throws JSONException
	 *             If something is wrong with the provided cursor.
	 */
	private static JSONObject buildAppIdsJson(final Cursor apps)
			throws JSONException {

		// Reads app ids from column 1 and skips null rows. A null or empty cursor throws
		// IllegalArgumentException, and the cursor is closed in every case.
		JSONObject appIDsJson = new JSONObject();
		try {
			JSONArray appIds = new JSONArray();

			if ((apps != null) && (apps.moveToFirst())) {
				do {

					if (!apps.isNull(1)) {
						appIds.put(apps.getString(1));
					}

				} while (apps.moveToNext());
			} else {
				throw new IllegalArgumentException();
			}

			appIDsJson.put("appIDs", appIds);

		} catch (Exception e) {
			Log.d(logTag, "cursorToJSON", e);
			// Rethrows after logging, so a null or empty cursor fails the constructor instead of
			// producing a parcel.
			throw e;
		} finally {
			if (apps != null) {
				apps.close();
			}
		}

		return appIDsJson;
	}

	/**
	 * Build a JSON Object from a JSON Array of application ids.
	 * 
	 * @param appIds
	 *            Array containing application ids to be removed.
	 * @return Json Object to be sent within the deletion parcel.
	 * @throws JSONException
	 *             If something went wrong with the generation of JSON objects.
	 */
	private static JSONObject wrapAppIdsJson(final JSONArray appIds)
			throws JSONException {
		// Unlike the cursor variant, an empty array is passed through as it is. A null array
		// leaves the object without the appIDs key, since JSONObject.put removes the mapping for a
		// null value.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("appIDs", appIds);
		} catch (Exception e) {
			Log.d(logTag, "jsonArrayToJSON", e);
			throw e;
		}

		return jsonObject;

	}

	/**
	 * Builds a DeleteApplicationsParcel object.
	 * 
	 * @param application
	 *            Name of the calling application.
	 * @param profileId
	 *            ID of the profile from which the application should be
	 *            removed.
	 * @param apps
	 *            Cursor containing the application list which should be
	 *            removed.
	 * @throws JSONException
	 *             If something is wrong with the JSON or cursor.
	 */
	public DeleteApplicationsParcel(final String application,
			final String profileId, final Cursor apps) throws JSONException {
		super(application, Type.Post, profileId, "deleteAppByAppID",
				buildAppIdsJson(apps));
	}

	/**
	 * Builds a DeleteApplicationsParcel object.
	 * 
	 * @param application
	 *            Name of the calling application.
	 * @param profileId
	 *            ID of the profile from which the application should be
	 *            removed.
	 * @param appIds
	 *            List containing the application IDs which should be removed.
	 * @throws JSONException
	 *             If something is wrong with the JSON.
	 */
	public DeleteApplicationsParcel(final String application,
			final String profileId, final JSONArray appIds)
			throws JSONException {
		// Both constructors send the same operation name under the same appIDs key, whatever the
		// source of the ids.
		super(application, Type.Post, profileId, "deleteAppByAppID",
				wrapAppIdsJson(appIds));
	}

}
