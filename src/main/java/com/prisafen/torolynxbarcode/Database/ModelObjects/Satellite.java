/*
 * Model row for a satellite, holding its IDs, its group link, status and station-count fields, and
 * message counters. getJsonKeys pairs each field name with the JSON key used on import and export,
 * and getDateFormat supplies the pattern for date values. Any name not in the mapping gets an
 * empty list, so nothing is matched for it.
 */
package com.prisafen.torolynxbarcode.Database.ModelObjects;

import com.bitsuites.database.modelobjects.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class Satellite extends ModelObject {

    /**
     * Numeric fields default to 0 and sensors defaults to false, which is what a new, unfilled row
     * holds.
     */
    public long satelliteModelTypeID = 0;
    public long groupID = 0;
    public long satelliteID = 0;
    public long systemUniqueID = 0;
    public int statusFlags = 0;
    public int maxSta = 0;
    public int nbrSta = 0;
    public int satelliteNum = 0;
    public int vPCentralLanguage = 0;
    public int vPNumMessagesSent = 0;
    public int vPNumNoReplies = 0;
    public int vPNumRetries = 0;
    public double amps = 0;
    public double nwvpStaOutputTolerance = 0;
    public boolean sensors = false;

    @Override
    public ModelObject createInstance() {return newInstance();}

    public Satellite newInstance() {return new Satellite();}
    @Override
    public List<String> getJsonKeys(String propertyName) {

        // At most one key is added, because the checks form a single else-if chain.
        List<String> keys = new ArrayList<String>();
        if (propertyName.equals("satelliteModelTypeID")) {
            keys.add("SatelliteModelTypeID");
        }
        else if (propertyName.equals("statusFlags")) {
            // Several JSON keys keep underscores, for example "Status_Flags" and
            // "NWVP_STA_Output_Tolerance", so they cannot be formed by capitalizing the field
            // name.
            keys.add("Status_Flags");
        }
        else if (propertyName.equals("maxSta")) {
            keys.add("Max_Sta");
        }
        else if (propertyName.equals("nbrSta")) {
            keys.add("Nbr_Sta");
        }
        else if (propertyName.equals("groupID")) {
            keys.add("GroupID");
        }
        else if (propertyName.equals("satelliteID")) {
            keys.add("SatelliteID");
        }
        else if (propertyName.equals("satelliteNum")) {
            keys.add("SatelliteNum");
        }
        else if (propertyName.equals("systemUniqueID")) {
            keys.add("SystemUniqueID");
        }
        else if (propertyName.equals("vPCentralLanguage")) {
            keys.add("VPCentralLanguage");
        }
        else if (propertyName.equals("vPNumMessagesSent")) {
            keys.add("VPNumMessagesSent");
        }
        else if (propertyName.equals("vPNumNoReplies")) {
            keys.add("VPNumNoReplies");
        }
        else if (propertyName.equals("vPNumRetries")) {
            keys.add("VPNumRetries");
        }
        else if (propertyName.equals("amps")) {
            keys.add("Amps");
        }
        else if (propertyName.equals("nwvpStaOutputTolerance")) {
            keys.add("NWVP_STA_Output_Tolerance");
        }
        else if (propertyName.equals("sensors")) {
            keys.add("Sensors");
        }
        else if (propertyName.equals("lynxSiteGUID")) {
            keys.add("LynxSiteGUID");
        }
        else if (propertyName.equals("satelliteName")) {
            // satelliteName uses the key "Name" instead of a capitalized form of itself.
            keys.add("Name");
        }
        else if (propertyName.equals("priority")) {
            keys.add("Priority");
        }
        else if (propertyName.equals("spare1")) {
            keys.add("Spare1");
        }
        else if (propertyName.equals("spare2")) {
            keys.add("Spare2");
        }
        else if (propertyName.equals("spare3")) {
            keys.add("Spare3");
        }
        else if (propertyName.equals("holdUntil")) {
            keys.add("Hold_Until");
        }

        return keys;
    }

    @Override
    public String getDateFormat(String propertyName) {
        // The same pattern is returned for every property: four-digit year, month and day, a
        // literal T, then 24-hour time to the second, with no zone or fraction.
        return "yyyy-MM-dd'T'HH:mm:ss";
    }
}
