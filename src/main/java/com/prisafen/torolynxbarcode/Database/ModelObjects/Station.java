/*
 * Model row for a station, keyed by systemUniqueID. A new station gets a fresh negative ID through
 * initDefaults and generateUniqueID. While infoChanged is set, shouldImportProperty keeps its
 * decoderAddress and decoderStationOffset from being overwritten by imported JSON. Decoder finds
 * stations by group, satellite, station number and decoderAddress.
 */
package com.prisafen.torolynxbarcode.Database.ModelObjects;

import android.database.sqlite.SQLiteDatabase;

import com.bitsuites.database.modelobjects.ModelObject;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Station extends ModelObject {

    public long decoderAddress = 0;
    public long systemUniqueID = 0;
    public long course = 0;
    public long satellite = 0;
    public int decoderStationOffset = 0;
    public int groupNum = 0;
    public int stationNum = 0;
    public int satelliteNum = 0;
    public boolean infoChanged = false;
    public boolean offline = false;

    @Override
    public ModelObject createInstance() {return newInstance();}

    public Station newInstance() {return new Station();}
    @Override
    public String getUniqueKeyName() {return "systemUniqueID";}
    /**
     * A new station gets its own unique ID, its key, before it is first saved.
     */
    @Override
    public void initDefaults() {generateUniqueID();}
    @Override
    public List<String> getJsonKeys(String propertyName) {

        List<String> keys = new ArrayList<String>();
        // The course and satellite fields map to "CourseID" and "SatelliteID".
        if (propertyName.equals("decoderAddress")) {
            keys.add("DecoderAddress");
        }
        else if (propertyName.equals("decoderStationOffset")) {
            keys.add("DecoderStationOffset");
        }
        else if (propertyName.equals("groupNum")) {
            keys.add("GroupNum");
        }
        else if (propertyName.equals("stationNum")) {
            keys.add("StationNum");
        }
        else if (propertyName.equals("systemUniqueID")) {
            keys.add("SystemUniqueID");
        }
        else if (propertyName.equals("course")) {
            keys.add("CourseID");
        }
        else if (propertyName.equals("satellite")) {
            keys.add("SatelliteID");
        }
        else if (propertyName.equals("satelliteNum")) {
            keys.add("SatelliteNum");
        }
        else if (propertyName.equals("stationDescriptor")) {
            keys.add("StationDescriptor");
        }

        return keys;
    }

    // Locally changed decoder info is not overwritten by imported values
    @Override
    public boolean shouldImportProperty(Object object, String propertyName, JsonObject jsonObject, Object jsonValue, SQLiteDatabase openDatabase) {

        // Every other property is imported; only the two decoder fields are blocked, and only
        // while infoChanged is true.
        boolean ok = true;

        if (propertyName.equals("decoderStationOffset")) {
            if (infoChanged) {
                ok = false;
            }
        }
        else if (propertyName.equals("decoderAddress")) {
            if (infoChanged) {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * A static counter shared by all Station objects in the process. It starts at 0, so the first
     * ID tried is -1.
     */
    private static long uniqueIDValue = 0;

    /**
     * For example, an address of 26 gives "1A".
     */
    public String getDecoderAddressHex() {return Long.toHexString(decoderAddress).toUpperCase();}

    // Assigns the next negative ID that no stored station uses yet
    public void generateUniqueID() {

        // The method decrements first, then recurses until no stored row holds the value. With -1
        // and -2 already stored and the counter at 0, it tries -1, then -2, and assigns -3. Each
        // attempt runs one query, and the recursion depth grows with each run of used IDs.
        --uniqueIDValue;
        Station station = new Station();
        int match = station.fetchAll(getUniqueKeyName() + " == " + String.valueOf(uniqueIDValue)).size();
        if (match > 0) {
            generateUniqueID();
        }
        else {
            this.systemUniqueID = uniqueIDValue;
        }
    }
}
