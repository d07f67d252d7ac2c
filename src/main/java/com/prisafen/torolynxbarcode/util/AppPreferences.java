/*
 * Reads and writes app settings in one private SharedPreferences file, fetched through the
 * AppDelegate instance on every call and keyed by the static strings below. Setters write with
 * apply. The token and timestamp setters remove their key when given null, so later reads fall
 * back to the defaults. The update-due checks compare a stored millisecond timestamp with the
 * current time, and isTestMode caches whether Espresso is on the classpath.
 */
package com.prisafen.torolynxbarcode.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisafen.torolynxbarcode.AppDelegate;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppPreferences {

    private static String currentUserNameKey = "CurrentUserName";
    private static String useDevUrlKey = "UseDevURL";
    private static String localDeviceIdKey = "LocalDeviceID";
    private static String tokenKey = "ToroLynxBarcodeToken";
    private static String stationLastUpdateKey = "StationLastUpdate";
    private static String satelliteGroupLastUpdateKey = "SatelliteGroupLastUpdate";
    private static String satelliteTypeKey = "SatelliteType";
    private static String currentBaseApiUrlKey = "CurrentBaseAPIURL";
    /**
     * Filled lazily by isTestMode on its first call and never reset afterwards.
     */
    private static AtomicBoolean testModeCache;

    public static SharedPreferences getPreferences(){
        return AppDelegate.getInstance().getSharedPreferences("com.prisafen.torolynxbarcode", Context.MODE_PRIVATE);
    }

    public static void setUseDevUrl(boolean useDevUrl){
        getPreferences().edit().putBoolean(useDevUrlKey, useDevUrl).apply();
    }

    public static void setLocalDeviceId(String deviceId){
        getPreferences().edit().putString(localDeviceIdKey, deviceId).apply();
    }

    /**
     * On first use no id is stored, so a random UUID is created and saved; later calls return that
     * same saved string.
     */
    public static String getLocalDeviceId(){
        String id = getPreferences().getString(localDeviceIdKey, null);
        if (id == null){
            id = UUID.randomUUID().toString();
            setLocalDeviceId(id);
        }
        return id;
    }

    public static void setCurrentUserName(String userName){
        getPreferences().edit().putString(currentUserNameKey, userName).apply();
    }

    public static String getCurrentUserName(){
        // Null when no name was saved yet.
        return getPreferences().getString(currentUserNameKey, null);
    }

    public static void setCurrentBaseApiUrl(String url){
        getPreferences().edit().putString(currentBaseApiUrlKey, url).apply();
    }

    public static String getCurrentBaseApiUrl(){
        return getPreferences().getString(currentBaseApiUrlKey, null);
    }

    /**
     * Null removes the key, so getToken then returns its null default.
     */
    public static void setToken(String token){
        if (token == null)
            getPreferences().edit().remove(tokenKey).apply();
        else
            getPreferences().edit().putString(tokenKey, token).apply();
    }

    public static String getToken(){
        return getPreferences().getString(tokenKey, null);
    }

    public static void setStationLastUpdate(Date date){
        if (date == null)
            getPreferences().edit().remove(stationLastUpdateKey).apply();
        else
            getPreferences().edit().putLong(stationLastUpdateKey, date.getTime()).apply();
    }

    /**
     * Due when no timestamp was ever saved. Otherwise whole minutes come from integer division.
     * Saved at 10:00:00 and read at 10:14:59 gives 899000 ms, 899 s and 14 minutes, so it is not
     * due; at 10:15:00 it gives 15 and is due. A clock set back before the saved time gives a
     * negative count, which is not due.
     */
    public static boolean isStationUpdateDue(){
        if (!getPreferences().contains(stationLastUpdateKey))
            return true;
        Date now = new Date();
        long minutes = (now.getTime() - getPreferences().getLong(stationLastUpdateKey, 0))
                /1000 /60;
        return  minutes >= 15; //update once 15 or more minutes have passed
    }

    public static void setSatelliteGroupLastUpdate(Date date){
        if (date == null)
            getPreferences().edit().remove(satelliteGroupLastUpdateKey).apply();
        else
            getPreferences().edit().putLong(satelliteGroupLastUpdateKey, date.getTime()).apply();
    }

    /**
     * Same rule as isStationUpdateDue, applied to its own timestamp key.
     */
    public static boolean isSatelliteGroupUpdateDue(){
        if (!getPreferences().contains(satelliteGroupLastUpdateKey))
            return  true;
        Date now = new Date();
        long minutes = (now.getTime() - getPreferences().getLong(satelliteGroupLastUpdateKey, 0))
                /1000 / 60;
        return minutes >= 15;
    }

    public static void setSatelliteType(int type){
        getPreferences().edit().putInt(satelliteTypeKey, type).apply();
    }

    public static  int getSatelliteType(){
        // Returns 0 when no type has been saved.
        return getPreferences().getInt(satelliteTypeKey, 0);
    }

    /**
     * Maps a saved type of exactly 13 to 6, and every other value, including the unsaved default
     * 0, to 5.
     */
    public static int getSatelliteVariant() {
        int type = getSatelliteType();
        if (type == 13)
            return 6;
        return 5;
    }

    /**
     * Synchronized so the cache is filled once. The class lookup runs only on the first call, and
     * its result holds for the life of the process.
     */
    public synchronized static boolean isTestMode(){
        if (testModeCache == null)
            try {
                Class.forName("android.support.test.espresso.Espresso");
                testModeCache = new AtomicBoolean(true);
            } catch (ClassNotFoundException e) {
                testModeCache = new AtomicBoolean(false);
            }
        return  testModeCache.get();
    }

}
