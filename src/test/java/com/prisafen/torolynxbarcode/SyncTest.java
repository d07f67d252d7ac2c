package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;

import com.prisafen.torolynxbarcode.Database.ModelObjects.Course;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Group;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Satellite;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.api.WebService;

import org.junit.Test;

/** Job 3: the sync of courses, groups, satellites and stations. */
public class SyncTest extends AppHarness {

    private static class Done implements WebService.SyncCallback {
        boolean complete;

        @Override
        public void onComplete() {complete = true;}

        @Override
        public void onResult(boolean authFailed, boolean networkError) {}
    }

    @Test
    public void forcedSyncStoresRowsOnceAndRecentSyncMakesNoRequest() {
        logIn();
        assertEquals(1, new Course().getAll().size());
        assertEquals(2, new Group().getAll().size());
        Station station = (Station) new Station().fetchFirst("systemUniqueID = 3002");
        assertEquals(6699, station.decoderAddress);
        assertEquals(2, station.decoderStationOffset);

        int requests = server.requestCount();
        Done satellites = new Done();
        Done stations = new Done();
        WebService.getInstance().loadSatellites(false, satellites);
        WebService.getInstance().loadStations(false, stations);
        assertEquals(true, satellites.complete && stations.complete);
        assertEquals(requests, server.requestCount());

        Done forcedSatellites = new Done();
        Done forcedStations = new Done();
        WebService.getInstance().loadSatellites(true, forcedSatellites);
        WebService.getInstance().loadStations(true, forcedStations);
        waitFor(() -> forcedSatellites.complete && forcedStations.complete);
        assertEquals(requests + 5, server.requestCount());
        assertEquals(1, new Course().getAll().size());
        assertEquals(3, new Satellite().getAll().size());
        assertEquals(14, new Station().getAll().size());
    }
}
