/*
 * Robolectric tests of ModelObject's JSON import and queries, using four model classes. The load
 * helper imports a JSON string and checks that the completion callback ran. Each test then reads
 * rows back through findAll, findAllWhere or fetchFirst and compares them with what the import
 * should have stored.
 */
package com.bitsuites.database.modelobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Course;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Satellite;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelObjectTest {

    private static void load(ModelObject model, String json) {
        // A one-element array lets the lambda record the call, since a lambda cannot assign a
        // local variable.
        final boolean[] loaded = {false};
        model.loadFromJson(JsonParser.parseString(json), () -> loaded[0] = true);
        // loadFromJson calls the callback before returning, so the flag is already set here
        // without waiting.
        assertTrue(loaded[0]);
    }

    @Test
    public void importInsertsThenUpdatesByUniqueKey() {
        load(new Course(), "[{\"CourseID\":1,\"SystemUniqueID\":5}]");
        // Course 1 already exists, so its SystemUniqueID becomes 6. Course 2 is new and is
        // inserted.
        load(new Course(), "[{\"CourseID\":1,\"SystemUniqueID\":6},{\"CourseID\":2,\"SystemUniqueID\":7}]");

        // Sorting by courseID ascending puts course 1 first, so index 0 holds the updated value 6.
        List<Course> courses = new Course().findAll(Arrays.asList(new SortOrder("courseID", true)));
        assertEquals(2, courses.size());
        assertEquals(6, courses.get(0).systemUniqueID);
        assertEquals(2, courses.get(1).courseID);
    }

    @Test
    public void locallyChangedStationKeepsItsDecoder() {
        // This row is saved locally with infoChanged set before any import, standing for a station
        // edited on the device.
        Station changed = new Station();
        changed.systemUniqueID = 3001;
        changed.infoChanged = true;
        changed.decoderAddress = 77;
        changed.decoderStationOffset = 2;
        changed.save();

        // The import brings a new stationNum and zero decoder values for 3001. The test expects
        // stationNum to change while the locally set decoder address 77 and offset 2 survive.
        // Station 3002 is new and takes its imported values.
        load(new Station(), "[{\"SystemUniqueID\":3001,\"StationNum\":9,\"DecoderAddress\":0,\"DecoderStationOffset\":0},"
                + "{\"SystemUniqueID\":3002,\"StationNum\":4,\"DecoderAddress\":88,\"DecoderStationOffset\":3}]");

        Station kept = (Station) new Station().fetchFirst("systemUniqueID = 3001");
        assertEquals(9, kept.stationNum);
        assertEquals(77, kept.decoderAddress);
        assertEquals(2, kept.decoderStationOffset);
        Station imported = (Station) new Station().fetchFirst("systemUniqueID = 3002");
        assertEquals(88, imported.decoderAddress);
        assertEquals(3, imported.decoderStationOffset);
    }

    @Test
    public void decoderOffsetsFillTheStationSlots() {
        // Offsets 1 and 3 name stations 5 and 7. Slots 2 and 4 have no entry and are expected to
        // hold -1, and StationGroup 2 is expected to become satelliteNum.
        load(new Decoder(), "[{\"Address\":6699,\"Gateway\":1,\"StationGroup\":2,"
                + "\"Offsets\":[{\"Offset\":1,\"Station\":5},{\"Offset\":3,\"Station\":7},{\"Offset\":9,\"Station\":8}]}]");

        Decoder decoder = (Decoder) new Decoder().fetchFirst("decoderID = 6699");
        assertEquals(2, decoder.satelliteNum);
        assertEquals(5, decoder.stationOffset1);
        assertEquals(-1, decoder.stationOffset2);
        assertEquals(7, decoder.stationOffset3);
        assertEquals(-1, decoder.stationOffset4);
    }

    @Test
    public void findAllWhereSortsTheMatchingRows() {
        load(new Satellite(), "[{\"SatelliteID\":1,\"GroupID\":11,\"SatelliteNum\":3},{\"SatelliteID\":2,\"GroupID\":11,\"SatelliteNum\":1},"
                + "{\"SatelliteID\":3,\"GroupID\":12,\"SatelliteNum\":2},{\"SatelliteID\":4,\"GroupID\":11,\"SatelliteNum\":2}]");

        // Group 11 holds satellites 1, 2 and 4 with numbers 3, 1 and 2. Satellite 3 is in group 12
        // and is excluded.
        List<Satellite> up = new Satellite().findAllWhere(Arrays.asList(new SortOrder("satelliteNum", true)), "groupID = 11");
        List<Satellite> down = new Satellite().findAllWhere(Arrays.asList(new SortOrder("satelliteNum", false)), "groupID = 11");
        // Ascending by satelliteNum, the order of numbers 1, 2, 3 gives satellite IDs 2, 4, 1.
        assertEquals(Arrays.asList(2L, 4L, 1L), Arrays.asList(up.get(0).satelliteID, up.get(1).satelliteID, up.get(2).satelliteID));
        assertEquals(3, down.get(0).satelliteNum);
        assertEquals(3, down.size());
    }
}
