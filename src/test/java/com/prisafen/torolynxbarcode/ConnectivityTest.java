/*
 * Drives connectivity broadcasts through the running app. It checks that the Done button on the
 * old-decoder screen follows the connection state and that reconnecting starts a sync that stores
 * stations and the satellite type from the stub. With an invalid satellite type the token is
 * expected to be dropped.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.prisafen.torolynxbarcode.Activities.OldDecoderActivity;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.util.AppPreferences;

import org.junit.Test;

/** Connectivity changes reach the open screen; a reconnect re-checks the token and syncs. */
public class ConnectivityTest extends AppHarness {

    private static void changeConnection(boolean connected) {
        setConnected(connected);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper lets the receiver and any screen updates run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doneFollowsConnectionAndReconnectSyncs() {
        logIn();
        View done = launch(OldDecoderActivity.class, null).findViewById(R.id.old_decoder_done_button);
        assertTrue(done.isEnabled());
        changeConnection(false);
        assertFalse(done.isEnabled());

        // Deleting the stations and clearing the last-update time means only a full sync can bring
        // the count back to 14.
        new Station().deleteAll();
        AppPreferences.setStationLastUpdate(null);
        server.setSatelliteType(11);
        changeConnection(true);
        assertTrue(done.isEnabled());
        waitFor(() -> new Station().getAll().size() == 14);
        assertEquals(11, AppPreferences.getSatelliteType());
    }

    @Test
    public void reconnectWithInvalidSatelliteTypeDropsToken() {
        logIn();
        changeConnection(false);
        // The stub now reports type 20. After the reconnect the test expects the token gone but
        // the type still stored.
        server.setSatelliteType(20);
        changeConnection(true);
        waitFor(() -> AppPreferences.getToken() == null);
        assertEquals(20, AppPreferences.getSatelliteType());
    }
}
