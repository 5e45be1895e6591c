package com.peltenor.service.parcel.cache;

import android.text.TextUtils;

import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.app.AddApplicationsParcel;
import com.peltenor.service.parcel.app.GetPrivateAppListParcel;
import com.peltenor.service.parcel.app.UpdateAppStatisticsParcel;
import com.peltenor.service.parcel.service.LoginParcel;
import com.peltenor.service.parcel.storage.GetConflictFileMetadataParcel;
import com.peltenor.service.parcel.storage.GetFileMetadataParcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to manage the parcels cache.
 * 
 */
public class ParcelCache extends HashMap<Integer, LinkedList<RequestParcel>> {

	/**
	 * Log output tag.
	 */
	private static final String logTag = ParcelCache.class.getSimpleName();

	/**
	 * Thread synchronization object.
	 */
	private final static Object lock = ParcelCache.class;

	/**
	 * Parcels that must not be cached.
	 */
	private final static Map<String, String> ignoredParcels = new HashMap<String, String>();

	/**
	 * Parcels that should not flush the cache.
	 */
	private final static Map<String, String> preservedParcels = new HashMap<String, String>();

	/**
	 * Post parcels that are cached.
	 */
	private final static Map<String, String> cacheableParcels = new HashMap<String, String>();

	/**
	 * Number of cache hit.
	 */
	private int hitCount = 0;

	/**
	 * Number of cache misses.
	 */
	private int missCount = 0;

	// Initialize the ignored parcels map.
	static {
		// Only the keys of these maps are consulted, and they must equal the names
		// getParcelClassName returns. Parcels listed here are neither stored nor able to flush the
		// cache.
		ignoredParcels.put(LoginParcel.class.getSimpleName(),
				LoginParcel.class.getSimpleName());
		ignoredParcels.put(GetPrivateAppListParcel.class.getSimpleName(),
				GetPrivateAppListParcel.class.getSimpleName());
		// File sync decides uploads, downloads and conflicts on the server's current metadata.
		ignoredParcels.put(GetFileMetadataParcel.class.getSimpleName(),
				GetFileMetadataParcel.class.getSimpleName());
		ignoredParcels.put(GetConflictFileMetadataParcel.class.getSimpleName(),
				GetConflictFileMetadataParcel.class.getSimpleName());
	}

	// Initialize the preserved parcels map.
	static {
		// Post parcels listed here leave the cache untouched instead of clearing it.
		preservedParcels.put(UpdateAppStatisticsParcel.class.getSimpleName(),
				UpdateAppStatisticsParcel.class.getName());
		preservedParcels.put(AddApplicationsParcel.class.getSimpleName(),
				AddApplicationsParcel.class.getName());
	}

	// Initialize the cacheable parcels map.
	static {
		// Post parcels named here are stored like Get parcels.
		cacheableParcels.put("GetAppListByIdParcel", "GetAppListByIdParcel");
		cacheableParcels.put("GetUserProfilesParcel", "GetUserProfilesParcel");
	}

	/**
	 * Removes a service parcel from the service container.
	 * 
	 * @param id
	 *            Parcel class id.
	 * @param idPool
	 *            Pool of parcels.
	 * @param parcel
	 *            Parcel to be removed.
	 * @param removeEmptyBucket
	 *            If true and the bucket is empty, then the bucket is removed.
	 */
	private void removeParcelFromBucket(final Integer id,
			final LinkedList<RequestParcel> idPool,
			final RequestParcel parcel, final boolean removeEmptyBucket) {
		// With removeEmptyBucket false, an emptied bucket stays mapped, because storeParcel adds
		// the replacement to it right after.
		idPool.remove(parcel);

		if (idPool.isEmpty() && removeEmptyBucket) {
			remove(id);
		}
	}

	/**
	 * Removes a service parcels from the service container.
	 * 
	 * @param id
	 *            Parcel class id.
	 * @param idPool
	 *            Pool of parcels.
	 * @param outdatedParcels
	 *            Parcels to be removed.
	 */
	private void removeParcelsFromBucket(final Integer id,
			final LinkedList<RequestParcel> idPool,
			final LinkedList<RequestParcel> outdatedParcels) {

		for (RequestParcel parcel : outdatedParcels) {
			idPool.remove(parcel);
		}

		// Here an emptied bucket is always removed from the map.
		if (idPool.isEmpty()) {
			remove(id);
		}
	}

	/**
	 * Stores the data received from the server.
	 * 
	 * @param serviceParcel
	 *            The parcel to be cached.
	 */
	private void storeParcel(final RequestParcel serviceParcel) {

		// Counts buckets, not parcels. Beyond 1000 of them, every parcel that is unanswered or was
		// answered more than one hour (3,600,000 ms) ago is dropped.
		if (this.size() > 1000) {
			removeOldParcels(1000 * 60 * 60);
		}

		final String affectedParcels = serviceParcel.getAffectedParcels();
		if (!TextUtils.isEmpty(affectedParcels)) {
			// Affected names are removed before storing, e.g. "A,B" removes cached parcels of
			// classes A and B.
			removeAffectedParcels(Arrays.asList(affectedParcels.split(",")));
		}

		synchronized (lock) {

			// Buckets are keyed by hashCode and parcels inside a bucket are told apart by equals,
			// so equal parcels must share a hashCode.
			final Integer serviceParcelId = serviceParcel.hashCode();

			LinkedList<RequestParcel> idPool;
			RequestParcel currentParcel;
			if (containsKey(serviceParcelId)) {
				idPool = get(serviceParcelId);

				// Looking for the right parcel to persist its response.
				for (Iterator<RequestParcel> iterator = idPool.iterator(); iterator
						.hasNext();) {

					currentParcel = iterator.next();

					if (serviceParcel.equals(currentParcel)) {

						// The identical parcels will be ignored.
						if (serviceParcel == currentParcel) {
							// The same instance is already stored. Returning keeps it from being
							// added twice.
							return;
						} else {
							// An equal but different parcel is replaced. Only the first match is
							// removed.
							removeParcelFromBucket(serviceParcelId, idPool,
									currentParcel, false);
							break;
						}
					}
				}

			} else {
				idPool = new LinkedList<RequestParcel>();
				put(serviceParcelId, idPool);
			}

			// Add the parcel to the cache.
			serviceParcel.comress();
			idPool.add(serviceParcel);

			return;
		}
	}

	/**
	 * Caches a parcel.
	 * 
	 * @param serviceParcel
	 *            The parcel to be cached.
	 */
	public void put(final RequestParcel serviceParcel) {

		// Null parcels, file parcels and ignored classes are skipped: they are neither stored nor
		// cause a flush.
		if ((serviceParcel != null) && (!serviceParcel.isFileParcel())
				&& (!ignoredParcels.containsKey(serviceParcel
						.getParcelClassName()))) {
			switch (serviceParcel.getType()) {
			case Get:
				// Get operations are always cached.
				this.storeParcel(serviceParcel);
				break;

			case Post:
				if (cacheableParcels.containsKey(serviceParcel
						.getParcelClassName())) {
					this.storeParcel(serviceParcel);
				} else if (!preservedParcels.containsKey(serviceParcel
						.getParcelClassName())) {
					// Any other Post empties the whole cache, as does every type other than Get
					// and Post below.
					clear();
				}
				break;

			default:
				// Any other operation flushes the cache.
				clear();
				break;
			}
		}
	}

	/**
	 * Returns a cached parcel (if found).
	 * 
	 * @param serviceParcel
	 *            The service parcel to be found in the cache.
	 * @return A copy of the cached service parcel, or null.
	 */
	public RequestParcel get(final RequestParcel serviceParcel) {

		RequestParcel cachedParcel = null;

		if (serviceParcel != null) {
			// Only Get parcels are ever looked up. Every other type misses.
			switch (serviceParcel.getType()) {
			case Get:
				synchronized (lock) {
					final Integer serviceParcelId = serviceParcel.hashCode();

					if (containsKey(serviceParcelId)) {
						LinkedList<RequestParcel> idPool = get(serviceParcelId);

						RequestParcel currentParcel;

						for (Iterator<RequestParcel> iterator = idPool
								.iterator(); iterator.hasNext();) {
							currentParcel = iterator.next();

							if (serviceParcel.equals(currentParcel)) {

								// Outdated or unanswered parcels are dropped.
								if (currentParcel.getResponseReceived() == 0
										|| (System.currentTimeMillis() - currentParcel
												.getResponseReceived() > 1000 * 60 * 60)) {
									// Returning right after the removal keeps the iterator from
									// being advanced over the changed list. The bucket stays
									// mapped even if it is now empty.
									idPool.remove(currentParcel);
									return null;
								}

								try {
									// Callers get a clone carrying their own application, not the
									// stored instance. A failed clone or a clone without a class
									// name counts as a miss.
									cachedParcel = (RequestParcel) currentParcel
											.clone();
									if (TextUtils.isEmpty(cachedParcel
											.getParcelClassName())) {
										cachedParcel = null;
									}

									if (cachedParcel != null) {
										cachedParcel
												.setApplication(serviceParcel
														.getApplication());
									}
								} catch (Exception e) {
									cachedParcel = null;
								}

								break;
							}
						}
					}
				}
				break;
			default:
				cachedParcel = null;
				break;
			}
		}

		return cachedParcel;
	}

	/**
	 * Resets the service container.
	 */
	@Override
	public void clear() {
		// Synchronized because storeParcel, get and the removal methods share this class-wide
		// lock.
		synchronized (lock) {
			super.clear();
		}
	}

	/**
	 * Removes all parcels that received a response more than tolerance
	 * milliseconds before.
	 * 
	 * @param tolerance
	 *            Time interval in milliseconds before which the parcels are
	 *            considered to be out dated.
	 */
	public void removeOldParcels(final long tolerance) {

		final long now = System.currentTimeMillis();

		RequestParcel currentParcel;
		final LinkedList<RequestParcel> outdatedParcels = new LinkedList<RequestParcel>();

		LinkedList<RequestParcel> idPool;
		// Outdated parcels are collected first and removed after the scan, so a bucket is not
		// changed while it is iterated.
		synchronized (lock) {
			// Iterate over a copy, since empty buckets are removed.
			for (Integer id : new ArrayList<Integer>(keySet())) {
				idPool = get(id);
				outdatedParcels.clear();

				for (Iterator<RequestParcel> iterator = idPool.iterator(); iterator
						.hasNext();) {
					currentParcel = iterator.next();

					// Unanswered parcels (responseReceived 0) are always dropped, whatever the
					// tolerance.
					if (currentParcel.getResponseReceived() == 0
							|| (now - currentParcel.getResponseReceived() > tolerance)) {
						// The response was not received or it timed out.
						outdatedParcels.add(currentParcel);
					}
				}

				// Removes the outdated parcels.
				if (!outdatedParcels.isEmpty()) {
					removeParcelsFromBucket(id, idPool, outdatedParcels);
				}

			}
		}
	}

	/**
	 * Removes all parcels with responses considered to be affected by new data
	 * available on the server.
	 * 
	 * @param affectedParcels
	 *            List of classes containing names of affected parcel.
	 */
	public void removeAffectedParcels(final List affectedParcels) {
		RequestParcel currentParcel;
		final LinkedList<RequestParcel> outdatedParcels = new LinkedList<RequestParcel>();

		LinkedList<RequestParcel> idPool;
		synchronized (lock) {
			// Iterate over a copy, since empty buckets are removed.
			for (Integer id : new ArrayList<Integer>(keySet())) {
				idPool = get(id);
				outdatedParcels.clear();

				for (Iterator<RequestParcel> iterator = idPool.iterator(); iterator
						.hasNext();) {
					currentParcel = iterator.next();

					final String parcelClassName = currentParcel
							.getParcelClassName();
					// Elements are cast to String, so the list must hold class names only.
					for (Iterator iteratorAffected = affectedParcels.iterator(); iteratorAffected
							.hasNext();) {
						final String affectedParcelClassName = (String) iteratorAffected
								.next();

						if (parcelClassName.equals(affectedParcelClassName)) {
							outdatedParcels.add(currentParcel);
							break;
						}
					}
				}

				// Removes the affected parcels.
				if (!outdatedParcels.isEmpty()) {
					removeParcelsFromBucket(id, idPool, outdatedParcels);
				}

			}
		}
	}
}
