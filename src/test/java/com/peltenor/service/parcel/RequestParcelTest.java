/*
 * Writes a GetUserProfileParcel with a JSON response into an Android Parcel, reads it back through
 * the base CREATOR and CreateParcelAs, and checks that both the subclass and the response survive
 * the trip.
 */
package com.peltenor.service.parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.peltenor.service.PeltenorServiceApplication;
import com.peltenor.service.parcel.user.GetUserProfileParcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PeltenorServiceApplication.class)
public class RequestParcelTest {

    @Test
    public void aReplyFromAnotherProcessIsRebuiltAsItsOwnClass() throws Exception {
        RequestParcel reply = new GetUserProfileParcel("com.example.app", "1");
        reply.setReponse("{\"username\":\"anna\"}");
        Parcel wire = Parcel.obtain();
        reply.writeToParcel(wire, 0);
        // Rewinding to 0 makes the read start at the first byte written.
        wire.setDataPosition(0);

        // CREATOR yields a plain RequestParcel; CreateParcelAs rebuilds it as the class it was
        // sent as.
        RequestParcel received = RequestParcel.CreateParcelAs(RequestParcel.CREATOR.createFromParcel(wire));

        assertEquals(GetUserProfileParcel.class, received.getClass());
        assertEquals("anna", received.getReponseJSON().getString("username"));
        wire.recycle();
    }
}
