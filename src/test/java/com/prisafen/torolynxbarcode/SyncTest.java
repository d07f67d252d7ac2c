/*
 * Calls WebService's sync of courses, groups, satellites and stations directly and watches the
 * test server's request count. Done records whether a load completed and whether it reported an
 * auth failure; callbacks may arrive later, so results are awaited with waitFor. The tests check
 * four things: unforced loads right after a sync send nothing, forced loads store each row once,
 * every caller waiting on a failed station load hears of the failure, and a site with no courses
 * still ends the satellite sync.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisafen.torolynxbarcode.Database.ModelObjects.Course;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Group;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Satellite;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.api.WebService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The sync of courses, groups, satellites and stations. */
public class SyncTest extends AppHarness {

    /**
     * networkError is ignored; only completion and auth failure matter to these tests.
     */
    private static class Done implements WebService.SyncCallback {
        boolean complete;
        boolean authFailed;

        @Override
        public void onComplete() {complete = true;}

        @Override
        public void onResult(boolean authFailed, boolean networkError) {this.authFailed = authFailed;}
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
        // Right after the login's sync, unforced loads complete before they return, with no
        // waiting, and make no request.
        assertEquals(true, satellites.complete && stations.complete);
        assertEquals(requests, server.requestCount());

        Done forcedSatellites = new Done();
        Done forcedStations = new Done();
        WebService.getInstance().loadSatellites(true, forcedSatellites);
        WebService.getInstance().loadStations(true, forcedStations);
        waitFor(() -> forcedSatellites.complete && forcedStations.complete);
        // The forced loads together make five requests, and the row counts match those stored at
        // login, so no row is stored twice.
        assertEquals(requests + 5, server.requestCount());
        assertEquals(1, new Course().getAll().size());
        assertEquals(3, new Satellite().getAll().size());
        assertEquals(14, new Station().getAll().size());
    }

    @Test
    public void failedStationLoadAlsoTellsTheCallerWaitingForIt() {
        // Not logged in, so the service refuses the load.
        Done first = new Done();
        Done waiting = new Done();
        WebService.getInstance().loadStations(true, first);
        // Both callers are told of the auth failure, and the second is not marked complete.
        WebService.getInstance().loadStations(true, waiting);
        waitFor(() -> first.authFailed && waiting.authFailed);
        assertEquals(false, waiting.complete);
    }

    @Test
    public void satelliteSyncEndsWhenTheSiteHasNoCourses() throws Exception {
        JsonObject site = JsonParser.parseString(Files.readString(new File("stubs/webservice/site.json").toPath())).getAsJsonObject();
        // A copy of site.json with an empty courses array is written to a temp file and served as
        // the site reply.
        site.add("courses", new JsonArray());
        File file = File.createTempFile("site", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), site.toString());
        serve(file);

        logInWithoutWaitingForSync();
        // The login's own sync is still running or has ended; either way this one must end.
        Done satellites = new Done();
        WebService.getInstance().loadSatellites(true, satellites);
        waitFor(() -> satellites.complete);
        // With no courses, the sync still completes and stores no groups.
        assertTrue(new Group().getAll().isEmpty());
    }
}
