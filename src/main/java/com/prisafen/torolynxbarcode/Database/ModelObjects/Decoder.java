/*
 * Model row for a decoder, holding its address, group and satellite numbers, and up to four
 * station slots. On JSON import, getJsonKeys supplies the keys for the plain fields, while
 * getExtraContentValues turns the "Offsets" array into the slot columns. getStation and
 * getStations look up Station rows whose group, satellite and decoderAddress match this decoder.
 * toJsonObject and toCsv write the decoder back out, and both skip slots that are not positive.
 */
package com.prisafen.torolynxbarcode.Database.ModelObjects;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.bitsuites.database.modelobjects.ModelObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Decoder extends ModelObject {

    /**
     * The decoder address, read from and written to JSON as "Address"; setDecoderID parses it from
     * hex.
     */
    public long decoderID = 0;
    public long latitude = 0;
    public long longitude = 0;
    public int groupNum = 0;
    public int satelliteNum = 0;
    public boolean dirty = false;
    public boolean replacement = false;
    public boolean userList = false;
    /**
     * A value of -1 marks an empty slot; only positive values are exported or added to the station
     * lookup beyond slot 1.
     */
    public int stationOffset1 = -1;
    public int stationOffset2 = -1;
    public int stationOffset3 = -1;
    public int stationOffset4 = -1;

    @Override
    public ModelObject createInstance() {return newInstance();}

    public Decoder newInstance() {return new Decoder();}
    @Override
    public List<String> getJsonKeys(String propertyName) {
        List<String> keys = new ArrayList<String>();
        if (propertyName.equals("decoderID")) {
            // The JSON names differ from the field names: groupNum is "Gateway" and satelliteNum
            // is "StationGroup".
            keys.add("Address");
        }
        else if (propertyName.equals("groupNum")) {
            keys.add("Gateway");
        }
        else if (propertyName.equals("satelliteNum")) {
            keys.add("StationGroup");
        }
        else if (propertyName.equals("latitude")) {
            keys.add("Latitude");
        }
        else if (propertyName.equals("longitude")) {
            keys.add("Longitude");
        }

        return keys;
    }

    // Maps the "Offsets" array of the JSON decoder to the stationOffset1..4 columns
    @Override
    public ContentValues getExtraContentValues(Object object, JsonObject jsonObject, SQLiteDatabase openDatabase) {

        ContentValues contentValues = new ContentValues();
        // Without an "Offsets" key, an empty set of values is returned.
        if (jsonObject.has("Offsets")) {

            JsonArray offsetValues = jsonObject.getAsJsonArray("Offsets");
            for (int offsetCount = 0; offsetCount < offsetValues.size(); ++offsetCount) {

                JsonObject stationObj = offsetValues.get(offsetCount).getAsJsonObject();

                // Entries missing either key are skipped, and offsets outside 1 to 4 are ignored;
                // if an offset repeats, the later entry wins because put overwrites. For example,
                // {"Offset":2,"Station":7} sets stationOffset2 to 7.
                if (stationObj.has("Offset") && stationObj.has("Station")) {
                    int offset = stationObj.get("Offset").getAsInt();
                    int stationVal = stationObj.get("Station").getAsInt();
                    if (offset == 1) {
                        contentValues.put("stationOffset1", stationVal);
                    } else if (offset == 2) {
                        contentValues.put("stationOffset2", stationVal);
                    } else if (offset == 3) {
                        contentValues.put("stationOffset3", stationVal);
                    } else if (offset == 4) {
                        contentValues.put("stationOffset4", stationVal);
                    }
                }
            }
        }

        return contentValues;
    }

    /**
     * Parses base 16, so "1A" becomes 26; a non-hex string throws NumberFormatException.
     */
    public void setDecoderID(String decoderIDStr) {decoderID = Long.parseLong(decoderIDStr, 16);}
    /**
     * The reverse of setDecoderID: 26 gives "1A".
     */
    public String getDecoderIDHex() {return Long.toHexString(decoderID).toUpperCase();}

    public Station getStation(int offset) {

        // Any offset other than 2, 3 or 4, including out-of-range values, falls back to slot 1.
        int stationNum = stationOffset1;
        if (offset == 2) {
            stationNum = stationOffset2;
        } else if (offset == 3) {
            stationNum = stationOffset3;
        } else if (offset == 4) {
            stationNum = stationOffset4;
        }

        // The decoder's ID is matched against the station's decoderAddress column.
        return (Station)new Station().fetchFirst("groupNum = " + String.valueOf(groupNum) + " AND satelliteNum = " + String.valueOf(satelliteNum) + " AND stationNum = " + String.valueOf(stationNum) + " AND decoderAddress = " + String.valueOf(decoderID));
    }

    public List<Station> getStations() {

        // Slot 1 always goes into the IN list, while slots 2 to 4 are added only when positive.
        // For example, slots 5, -1, 8, -1 give "stationNum IN (5,8)".
        String criteria = "groupNum = " + String.valueOf(groupNum) + " AND satelliteNum = " + String.valueOf(satelliteNum) + " AND decoderAddress = " + String.valueOf(decoderID) + " AND stationNum IN (" + String.valueOf(stationOffset1);
        if (stationOffset2 > 0) {
            criteria = criteria + "," + String.valueOf(stationOffset2);
        }
        if (stationOffset3 > 0) {
            criteria = criteria + "," + String.valueOf(stationOffset3);
        }
        if (stationOffset4 > 0) {
            criteria = criteria + "," + String.valueOf(stationOffset4);
        }
        criteria += ")";

        return new Station().fetchAll(criteria);
    }

    public JsonObject toJsonObject() {

        JsonObject decoderObj = new JsonObject();
        JsonArray offsets = new JsonArray();

        // The address is written as a decimal number, not as the hex form used by setDecoderID.
        decoderObj.addProperty("Address", decoderID);
        decoderObj.addProperty("Gateway", groupNum);
        decoderObj.addProperty("StationGroup", satelliteNum);

        if (stationOffset1 > 0) {
            JsonObject offsetObj = new JsonObject();
            offsetObj.addProperty("Station", stationOffset1);
            offsetObj.addProperty("Offset", 1);
            offsets.add(offsetObj);
        }
        if (stationOffset2 > 0) {
            JsonObject offsetObj = new JsonObject();
            offsetObj.addProperty("Station", stationOffset2);
            offsetObj.addProperty("Offset", 2);
            offsets.add(offsetObj);
        }
        if (stationOffset3 > 0) {
            JsonObject offsetObj = new JsonObject();
            offsetObj.addProperty("Station", stationOffset3);
            offsetObj.addProperty("Offset", 3);
            offsets.add(offsetObj);
        }
        if (stationOffset4 > 0) {
            JsonObject offsetObj = new JsonObject();
            offsetObj.addProperty("Station", stationOffset4);
            offsetObj.addProperty("Offset", 4);
            offsets.add(offsetObj);
        }

        // The "Offsets" array is always present, even when it is empty because no slot is
        // positive.
        decoderObj.add("Offsets", offsets);
        return decoderObj;
    }

    /**
     * Each positive slot adds one line, starting with a newline, in the order group, satellite,
     * station, decoder ID (decimal) and offset. Group 1, satellite 2, slot 1 = 5 and ID 26 give
     * "\n1,2,5,26,1". With no positive slot, the result is an empty string.
     */
    public String toCsv() {
        String csv = "";
        if (stationOffset1 > 0) {
            csv += "\n" + String.valueOf(groupNum) + "," + String.valueOf(satelliteNum) + "," + String.valueOf(stationOffset1) + "," + String.valueOf(decoderID) + ",1";
        }
        if (stationOffset2 > 0) {
            csv += "\n" + String.valueOf(groupNum) + "," + String.valueOf(satelliteNum) + "," + String.valueOf(stationOffset2) + "," + String.valueOf(decoderID) + ",2";
        }
        if (stationOffset3 > 0) {
            csv += "\n" + String.valueOf(groupNum) + "," + String.valueOf(satelliteNum) + "," + String.valueOf(stationOffset3) + "," + String.valueOf(decoderID) + ",3";
        }
        if (stationOffset4 > 0) {
            csv += "\n" + String.valueOf(groupNum) + "," + String.valueOf(satelliteNum) + "," + String.valueOf(stationOffset4) + "," + String.valueOf(decoderID) + ",4";
        }
        return csv;
    }
}
