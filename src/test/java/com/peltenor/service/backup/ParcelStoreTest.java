/*
 * Round-trips RequestParcel queues through ParcelStore. One instance writes with replaceAllParcels
 * and a separate instance reads with takeAllParcels, so the data has to pass through storage
 * rather than object memory. The first test checks a null user tag, a value containing '|', and
 * that CreateParcelAs rebuilds the GetUserProfileParcel subclass. The second stores 1001 parcels
 * and expects all of them back.
 */
package com.peltenor.service.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.peltenor.service.PeltenorServiceApplication;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.user.GetUserProfileParcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
public class ParcelStoreTest {

    @Test
    public void packedParcelSurvivesTheStore() {
        // no user tag (null) and a '|' in a value: both must come back as they were
        RequestParcel parcel = new GetUserProfileParcel("com.example.app.Screen", null);
        parcel.addParameter("q", "a|b");
        ArrayList<RequestParcel> queue = new ArrayList<RequestParcel>();
        queue.add(parcel);

        new ParcelStore(RuntimeEnvironment.getApplication()).replaceAllParcels(queue);
        ArrayList<RequestParcel> restored = new ArrayList<RequestParcel>();
        new ParcelStore(RuntimeEnvironment.getApplication()).takeAllParcels(restored);

        assertEquals(1, restored.size());
        assertEquals(parcel, restored.get(0));
        assertNull(restored.get(0).getUserTag());
        assertEquals("a|b", restored.get(0).getParameter("q"));
        // The restored parcel must still let CreateParcelAs pick the GetUserProfileParcel class.
        assertEquals(GetUserProfileParcel.class, RequestParcel.CreateParcelAs(restored.get(0)).getClass());
    }

    @Test
    public void everyStoredParcelIsTakenBack() {
        ArrayList<RequestParcel> queue = new ArrayList<RequestParcel>();
        // Parcels carry user tags "0" to "1000"; list equality needs the same order as well as the
        // same count, so the store must give back every row in insertion order.
        for (int i = 0; i < 1001; i++)
            queue.add(new GetUserProfileParcel("com.example.app.Screen", "" + i));

        new ParcelStore(RuntimeEnvironment.getApplication()).replaceAllParcels(queue);
        ArrayList<RequestParcel> restored = new ArrayList<RequestParcel>();
        new ParcelStore(RuntimeEnvironment.getApplication()).takeAllParcels(restored);

        assertEquals(queue, restored);
    }
}
