package com.peltenor.service.parcel.app;

import android.database.Cursor;
import android.util.Log;

import com.peltenor.service.parcel.RequestParcel.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcel used to add applications by their market ids.
 *
 */
public final class AddApplicationsParcel extends ApplicationBaseParcel {

	/**
	 * Log output tag.
	 */
	private final static String logTag = AddApplicationsParcel.class
			.getSimpleName();

	/**
	 * Creates an empty parcel.
	 */
	public AddApplicationsParcel() {
	}

	/**
	 * Builds a JSON object containing the market ids of all given
	 * applications.
	 * 
	 * @param apps
	 *            Source application cursor.
	 * @return JSON object holding the market ids array.
	 * @throws JSONException
	 *             If something is wrong with the provided cursor.
	 */
	private static JSONObject buildMarketIdsJson(final Cursor apps)
			throws JSONException {

		// Fails with IllegalArgumentException for a null or empty cursor. Rows whose column 4 is
		// null are skipped, so the array can still end up empty.
		JSONObject marketIdsJson = new JSONObject();
		try {
			JSONArray marketIDs = new JSONArray();

			if ((apps != null) && (apps.moveToFirst())) {
				do {

					if (!apps.isNull(4)) {
						marketIDs.put(apps.getString(4));
					}

				} while (apps.moveToNext());
			} else {
				throw new IllegalArgumentException();
			}

			marketIdsJson.put("marketIDs", marketIDs);

		} catch (Exception e) {
			Log.d(logTag, "cursorToJSON", e);
			// Rethrows after logging. The finally block still closes the cursor, so the caller
			// never gets it back open.
			throw e;
		} finally {
			if (apps != null) {
				apps.close();
			}
		}

		return marketIdsJson;
	}

	/**
	 * Builds an AddApplicationsParcel object.
	 * 
	 * @param application
	 *            Name of the calling application.
	 * @param profileId
	 *            Profile Id.
	 * @param apps
	 *            Source application cursor.
	 * @throws JSONException
	 *             If something is wrong with the JSON or cursor.
	 */
	public AddApplicationsParcel(final String application,
			final String profileId, final Cursor apps) throws JSONException {
		// The cursor is read and closed while the constructor arguments are built, before this
		// parcel exists.
		super(application, Type.Post, profileId, "addAppByMarketID",
				buildMarketIdsJson(apps));
	}

}
