/*
 * Wraps the server API for the app: login and token checks, syncing courses, groups, satellites
 * and stations into the local database, decoder lookups and uploads, and station test commands.
 * Each call starts a Retrofit request with an anonymous callback. On success the JSON goes to a
 * model's loadFromJson, and only after that load finishes is the caller's callback run and the
 * timings sent to analytics. Each failure goes through handleError, which reports auth and network
 * state through the ResultCallback base that all callback interfaces extend. The auth token is
 * kept in both AppPreferences and ApiManager and is set or cleared in both together. Satellite
 * sync runs courses, then groups per course, then satellites per group, and a busy flag per sync
 * stops a second request from starting while one runs.
 */
package com.prisafen.torolynxbarcode.api;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.bitsuites.database.modelobjects.ModelObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prisafen.torolynxbarcode.AppDelegate;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Course;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Group;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Satellite;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.util.AnalyticsTracker;
import com.prisafen.torolynxbarcode.util.AppPreferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

/**
 * One shared object, reached through getInstance since the constructor is private, so the busy
 * flags and pending callbacks below are shared by all callers.
 */
public class WebService
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static WebService instance = null;

    /**
     * True from the moment a station request starts until its JSON is loaded or the request fails.
     * While it is set, loadStations stores the caller as pending instead of starting a second
     * request.
     */
    private boolean stationsLoading = false;
    /**
     * Same role as stationsLoading, but it covers the whole course, group and satellite chain
     * started by loadSatellites.
     */
    private boolean groupsLoading = false;
    /**
     * Set whenever a connectivity check finds no network. The next check that finds a network
     * clears it and re-pings the token once. Starting while online leaves it false, so no ping
     * happens at creation.
     */
    private boolean wasDisconnected = false;

    /**
     * Holds at most one waiting caller per sync. A later caller arriving during the same load
     * replaces the one stored here, and only the stored one is told when the load ends.
     */
    private SyncCallback pendingStationsCallback;
    private SyncCallback pendingGroupsCallback;

    /**
     * Runs one connectivity check at creation. It broadcasts the current status and sets
     * wasDisconnected when there is no network.
     */
    private WebService()
    {
        onConnectivityChanged();
    }

    public static WebService getInstance()
    {
        if(WebService.instance == null)
            WebService.instance = new WebService();
        return WebService.instance;
    }

    /**
     * Each call broadcasts the status locally before anything else. A ping follows only on the
     * change from offline to online, and only when ApiManager holds a token. Further online
     * notifications after that do nothing more until the device goes offline again.
     */
    public void onConnectivityChanged()
    {
        //Notify of Conectivity Status Changed
        Intent connectivityChangedIntent = new Intent("ConnectivityStatusChangedNotification");
        LocalBroadcastManager.getInstance(AppDelegate.getInstance()).sendBroadcast(connectivityChangedIntent);


        if(isConnected())
        {
            if(wasDisconnected)
            {
                wasDisconnected = false;
                if(ApiManager.hasAuthToken()) //Re-check the saved token after reconnecting
                    this.pingToken(false, null);
            }
        }
        else
        {
            wasDisconnected = true;
        }
    }

    /**
     * Gives true only when an active network exists and reports itself connected. No active
     * network at all gives false.
     */
    public boolean isConnected()
    {
        ConnectivityManager conMgr = (ConnectivityManager) AppDelegate.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Turns any Retrofit failure into the two flags of ResultCallback. A network failure gives
     * (false, true). A 401 gives (true, false) and clears the token. Any other failure, such as a
     * 500, gives (false, false). The error is logged with its status code first.
     */
    private void handleError(String title, RetrofitError error, ResultCallback callback)
    {
        // Stays 0 when the failure carries no HTTP response, as with a network error, so the log
        // then shows 0.
        int responseCode = 0;
        boolean authFailed = false;
        boolean isNetworkError = false;

        if(error.getResponse() != null)
        {
            responseCode = error.getResponse().getStatus();
        }

        Log.e("WebService", title + ": " + Integer.toString(responseCode) + " " + error);

        // Checked before the status code, so a network failure is never treated as an auth
        // failure.
        if (error.getKind().equals(RetrofitError.Kind.NETWORK))
        {
            isNetworkError = true;
            authFailed = false;
        }
        else if(responseCode == 401)
        {
            // A 401 means the server rejected the token. It is removed from both stores, so later
            // requests go without it until the next login.
            AppPreferences.setToken(null);
            ApiManager.setAuthToken(null);
            authFailed = true;
        }

        // Callers may pass null, in which case the failure is only logged.
        if(callback != null)
        {
            callback.onResult(authFailed, isNetworkError);
        }
    }

    /**
     * Sends the app, device and Base64-encoded credentials to the login endpoint. The returned
     * token is stored, then checked through fetchSatelliteType before the caller is told whether
     * it is valid.
     */
    public void login2(String username, String password, final TokenCheckCallback callback)
    {
        final Date startTime = new Date();

        // The user and password are joined as user:password. For example, "bob" and "pw" become
        // "bob:pw", which is sent Base64-encoded as the Credentials entry.
        String credentialsString = username + ":" + password;

        Map<String,String> credentials = new HashMap<String, String>();
        credentials.put("AppName", "Lynx Barcode");
        credentials.put("AppVersion", "1.3.1");
        // The device ID from AppPreferences and the device model identify this handset to the
        // server.
        credentials.put("DeviceID", AppPreferences.getLocalDeviceId());
        credentials.put("DeviceName", Build.MODEL);
        credentials.put("DevicePlatform", "Android");
        credentials.put("DevicePlatformVersion", Integer.toString(Build.VERSION.SDK_INT));

        try
        {
            byte[] data = credentialsString.getBytes("UTF-8");
            String base64String = Base64.encodeToString(data, Base64.DEFAULT);
            credentials.put("Credentials", base64String);
        }
        catch (UnsupportedEncodingException e1)
        {
            // UTF-8 support is required of every Java platform, so this branch is not expected to
            // run. If it did, the request would still go out, without a Credentials entry.
            e1.printStackTrace();
        }
        ApiManager.getApi().login(credentials, new Callback<String>()
        {
            @Override
            public void success(String token, Response response)
            {
                loginSuccess(token, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failed to Login", error, callback);
            }

            public void loginSuccess(String token, Response response)
            {
                Date finishedAPI = new Date();

                // The token arrives wrapped in quotes, so all quote marks are stripped before it
                // is saved. For example, "abc" with quotes becomes abc.
                String clean = token.replaceAll("\"", "");
                AppPreferences.setToken(clean);
                ApiManager.setAuthToken(clean);

                // The token is only kept if the satellite type is a compact one. In that case a
                // forced full sync starts; for any other type the token is cleared again. The
                // caller hears the result before either of these happens.
                WebService.this.fetchSatelliteType(new WebService.TokenCheckCallback()
                {
                    @Override
                    public void onBoolean(Boolean isValid)
                    {
                        if(callback != null)
                            callback.onBoolean(isValid);

                        if(isValid)
                        {
                            WebService.this.syncAll(true);
                        }
                        else
                        {
                            AppPreferences.setToken(null);
                            ApiManager.setAuthToken(null);
                        }
                    }

                    @Override
                    public void onResult(boolean authFailed, boolean networkError)
                    {
                        if(callback != null)
                            callback.onResult(authFailed, networkError);
                    }
                });

                // Runs right after the type request is sent, not when it answers, so the logged
                // time covers only the login call and its handling.
                WebService.this.logTiming("Login", startTime, finishedAPI);
            }
        });
    }

    /**
     * Returns true and puts the saved token into ApiManager when one exists. Nothing is checked
     * with the server here; pingToken does that.
     */
    public Boolean loadSavedToken()
    {
        Boolean hasToken = false;

        String savedToken = AppPreferences.getToken();
        if(savedToken != null)
        {
            ApiManager.setAuthToken(savedToken);
            hasToken = true;
        }

        return hasToken;
    }

    /**
     * Pings the server with the current token, then repeats the satellite type check used at
     * login. A compact type starts syncAll with forceSync. Failures reach the callback through
     * handleError.
     */
    public void pingToken(final boolean forceSync, final SyncCallback callback)
    {
        final Date startTime = new Date();

        ApiManager.getApi().ping(new Callback<Response>()
        {
            @Override
            public void success(Response response, Response response2)
            {
                pingSuccess(response, response2);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failed to Ping Token", error, callback);
            }

            public void pingSuccess(Response response, Response response2)
            {
                Date finishedAPI = new Date();

                WebService.this.fetchSatelliteType(new TokenCheckCallback()
                {
                    @Override
                    public void onBoolean(Boolean isValid)
                    {
                        // An unsuitable satellite type clears the token and reports
                        // onResult(false, false), which flags neither an auth nor a network
                        // failure.
                        if(!isValid)
                        {
                            AppPreferences.setToken(null);
                            ApiManager.setAuthToken(null);

                            if(callback != null)
                                callback.onResult(false,false);
                        }
                        else
                        {
                            // The sync is only started here, and onComplete follows at once
                            // without waiting for it.
                            WebService.this.syncAll(forceSync);

                            if(callback != null)
                                callback.onComplete();
                        }
                    }

                    @Override
                    public void onResult(boolean authFailed, boolean networkError)
                    {
                        if(callback != null)
                            callback.onResult(authFailed, networkError);
                    }
                });

                // Logged once the ping answers; the satellite type request is still running at
                // this point.
                WebService.this.logTiming("Ping Token", startTime, finishedAPI);

            }
        });
    }

    /**
     * Asks the server for the satellite type, stores it, and reports through onBoolean whether it
     * is a compact type. Both login2 and pingToken use that answer to decide whether the token is
     * kept.
     */
    public void fetchSatelliteType(final TokenCheckCallback callback)
    {
        final Date startTime = new Date();

        ApiManager.getApi().satelliteType(new Callback<Number>()
        {
            @Override
            public void success(Number satelliteType, Response response)
            {
                satelliteTypeSuccess(satelliteType, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failed Satellite Type", error, callback);
            }

            public void satelliteTypeSuccess(Number satelliteType, Response response)
            {
                // Stored whatever the value is. testStation later reads it back to choose the
                // group format.
                AppPreferences.setSatelliteType(satelliteType.intValue());

                Date finishedAPI = new Date();

                boolean isCompact = false;
                int type = satelliteType.intValue();
                // Types 9 to 13 inclusive count as compact. For example, 9 and 13 give true, while
                // 8 and 14 give false.
                if(type >= 9 && type <= 13)
                {
                    isCompact = true;
                }

                if(callback != null)
                    callback.onBoolean(isCompact);

                WebService.this.logTiming("Satellite Type", startTime, finishedAPI);
            }
        });
    }

    /**
     * Clears the token from both stores, then wipes all synced tables and the offline CSV folder.
     */
    public void logout()
    {
        AppPreferences.setToken(null);
        ApiManager.setAuthToken(null);

        this.clearLocalData();
    }

    /**
     * Deletes every row of the five model tables, then every file in the offline CSV folder, then
     * the folder itself.
     */
    public void clearLocalData()
    {
        new Course().deleteAll();
        new Decoder().deleteAll();
        new Group().deleteAll();
        new Satellite().deleteAll();
        new Station().deleteAll();

        // The offline CSV files live in an OfflineCSVs folder at the root of external storage.
        File outputDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/OfflineCSVs/");
        // A directory can only be deleted once it is empty
        File[] csvFiles = outputDir.listFiles();
        // listFiles returns null when the folder is missing or cannot be read, so the loop is
        // skipped and only the folder delete is tried.
        if(csvFiles != null)
        {
            for(File csvFile : csvFiles)
                csvFile.delete();
        }
        outputDir.delete();
    }

    /**
     * Drops all decoders and undoes the local edits of each station flagged with infoChanged. It
     * then forces a full sync so stations and satellites are fetched again from the server.
     */
    public void resetStationInfoChanges()
    {
        new Decoder().deleteAll();

        // Only stations with local info changes are touched. Each one loses its decoder address
        // and offset, both set back to 0.
        List<Station> stations = new Station().fetchAll("infoChanged = 1");

        for(Station station : stations)
        {
            station.infoChanged = false;
            station.decoderAddress = 0L;
            station.decoderStationOffset = 0;
        }

        // All edited stations are saved in one call before the sync starts, so the sync begins
        // from the reset rows.
        new Station().saveAll(stations);

        syncAll(true);
    }

    /**
     * Starts both loads at once with no callbacks, so they run side by side. Each load respects
     * its own busy flag, and force skips the update-due checks.
     */
    public void syncAll(Boolean force)
    {
        loadSatellites(force, null);
        loadStations(force, null);
    }

    /**
     * Downloads the station list and loads it into the Station table, unless a load is already
     * running or the data is not due yet. Callers are told in order: the caller that started the
     * load first, then any pending one.
     */
    public void loadStations(final Boolean forced, final SyncCallback callback)
    {
        if(this.stationsLoading)
        {
            if(callback != null)
            {
                // A caller with no callback is simply dropped here, because the running load
                // already covers it.
                this.pendingStationsCallback = callback;
            }
        }
        else if(!forced && !AppPreferences.isStationUpdateDue())
        {
            // Not forced and not due: the caller is told the load is done without any request
            // being made.
            if(callback != null)
                callback.onComplete();
        }
        else
        {
            this.stationsLoading = true;

            final Date startTime = new Date();

            ApiManager.getApi().stations(new Callback<JsonElement>()
            {
                @Override
                public void success(JsonElement stationList, Response response)
                {
                    stationsSuccess(stationList, response);
                }

                @Override
                public void failure(RetrofitError error)
                {
                    // The flag is cleared and the pending caller taken before reporting. That way
                    // a failure callback that calls loadStations again starts a fresh load instead
                    // of being queued behind a finished one.
                    WebService.this.stationsLoading = false;
                    SyncCallback pending = WebService.this.pendingStationsCallback;
                    WebService.this.pendingStationsCallback = null;
                    handleError("Failure To Load Stations", error, callback);
                    if(pending != null)
                        handleError("Failure To Load Stations", error, pending);
                }

                public void stationsSuccess(JsonElement stationList, Response response)
                {
                    Date finishedAPI = new Date();

                    Station stationModel = new Station();
                    stationModel.loadFromJson(stationList, new ModelObject.LoadCallback()
                    {
                        @Override
                        public void onLoaded()
                        {
                            // The update time is stored only after the JSON has been loaded, so a
                            // failed request leaves the previous time in place.
                            AppPreferences.setStationLastUpdate(new Date());

                            if(callback != null)
                                callback.onComplete();
                            if(WebService.this.pendingStationsCallback != null)
                            {
                                WebService.this.pendingStationsCallback.onComplete();
                                WebService.this.pendingStationsCallback = null;
                            }

                            // Cleared only after both callbacks have run.
                            WebService.this.stationsLoading = false;

                            WebService.this.logTiming("Get Stations", startTime, finishedAPI);
                        }
                    });
                }
            });
        }
    }

    /**
     * Refreshes courses and groups, then fetches satellites for every stored group. It keeps the
     * same busy-flag, pending-caller and update-due rules as loadStations, using the group flags
     * and the satellite group update time.
     */
    public void loadSatellites(final Boolean forced, final SyncCallback callback)
    {
        if(this.groupsLoading)
        {
            if (callback != null) {
                this.pendingGroupsCallback = callback;
            }
        }
        else if(!forced && !AppPreferences.isSatelliteGroupUpdateDue())
        {
            if(callback != null)
                callback.onComplete();
        }
        else
        {
            this.groupsLoading = true;
            // Courses and groups are refreshed first, so the group list read below reflects the
            // server.
            this.loadCoursesAndGroups(new WebService.SyncCallback()
            {
                @Override
                public void onComplete()
                {
                    final List<Group> groups = new Group().getAll();
                    // A one-element array serves as the counter because the anonymous callbacks
                    // can only capture final locals. All group requests run at once, and the stage
                    // ends when the count reaches the group count, for example on the third answer
                    // when there are three groups.
                    final int[] count = {0};
                    for(Group group : groups)
                    {
                        WebService.this.loadSatellitesForGroup(group, new WebService.SyncCallback()
                        {
                            @Override
                            public void onComplete()
                            {
                                count[0]++;
                                if(count[0] == groups.size())
                                {
                                    AppPreferences.setSatelliteGroupLastUpdate(new Date());

                                    if(callback != null)
                                        callback.onComplete();
                                    if(WebService.this.pendingGroupsCallback != null)
                                    {
                                        WebService.this.pendingGroupsCallback.onComplete();
                                        WebService.this.pendingGroupsCallback = null;
                                    }

                                    WebService.this.groupsLoading = false;
                                }
                            }

                            @Override
                            public void onResult(boolean authFailed, boolean networkError)
                            {
                                // Failures count toward the total as well. If the last answer to
                                // arrive is a failure, callers get onResult with that answer's
                                // flags and the update time is not stored.
                                count[0]++;
                                if(count[0] == groups.size())
                                {
                                    if(callback != null)
                                        callback.onResult(authFailed, networkError);
                                    if(WebService.this.pendingGroupsCallback != null)
                                    {
                                        WebService.this.pendingGroupsCallback.onResult(authFailed, networkError);
                                        WebService.this.pendingGroupsCallback = null;
                                    }

                                    WebService.this.groupsLoading = false;
                                }
                            }
                        });
                    }
                    // With no groups no answer will come, so the stage ends here.
                    if(groups.isEmpty())
                    {
                        AppPreferences.setSatelliteGroupLastUpdate(new Date());

                        if(callback != null)
                            callback.onComplete();
                        if(WebService.this.pendingGroupsCallback != null)
                        {
                            WebService.this.pendingGroupsCallback.onComplete();
                            WebService.this.pendingGroupsCallback = null;
                        }

                        WebService.this.groupsLoading = false;
                    }
                }

                @Override
                public void onResult(boolean authFailed, boolean networkError)
                {
                    // Course or group loading failed, so the satellite stage never starts. Callers
                    // get the flags and the busy flag is cleared so a later call can retry.
                    if(callback != null)
                        callback.onResult(authFailed, networkError);
                    if(WebService.this.pendingGroupsCallback != null)
                    {
                        WebService.this.pendingGroupsCallback.onResult(authFailed, networkError);
                        WebService.this.pendingGroupsCallback = null;
                    }

                    WebService.this.groupsLoading = false;
                }
            });
        }
    }

    /**
     * Fetches the satellites of one group by its groupID and loads them into the Satellite table.
     * The callback runs only after that load.
     */
    public void loadSatellitesForGroup(final Group group, final SyncCallback callback)
    {
        final Date startTime = new Date();

        ApiManager.getApi().satellites(group.groupID, new Callback<JsonElement>()
        {
            @Override
            public void success(JsonElement satelliteList, Response response)
            {
                satellitesSuccess(satelliteList, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failure To Load Satellite", error, callback);
            }

            public void satellitesSuccess(JsonElement satelliteList, Response response)
            {
                Date finishedAPI = new Date();

                Satellite satelliteModel = new Satellite();
                satelliteModel.loadFromJson(satelliteList, new ModelObject.LoadCallback()
                {
                    @Override
                    public void onLoaded()
                    {
                        if(callback != null)
                            callback.onComplete();

                        WebService.this.logTiming("Load Satellite", startTime, finishedAPI);
                    }
                });
            }
        });
    }

    /**
     * Loads courses, then requests the groups of every stored course in parallel. The callback
     * fires once all group requests have answered, or at once when there are no courses.
     */
    public void loadCoursesAndGroups(final SyncCallback callback)
    {
        this.loadCourses(new SyncCallback()
        {
            @Override
            public void onComplete()
            {
                final List<Course> courses = new Course().getAll();
                // Same counting scheme as in loadSatellites. Successes and failures both count,
                // and the last answer decides whether onComplete or onResult is called.
                final int[] count = {0};
                for(Course course : courses)
                {
                    WebService.this.loadGroupsForCourse(course, new SyncCallback()
                    {
                        @Override
                        public void onComplete()
                        {
                            count[0]++;
                            if(count[0] == courses.size())
                            {
                                if(callback != null)
                                    callback.onComplete();
                            }
                        }

                        @Override
                        public void onResult(boolean authFailed, boolean networkError)
                        {
                            count[0]++;
                            if(count[0] == courses.size())
                            {
                                if(callback != null)
                                    callback.onResult(authFailed, networkError);
                            }
                        }
                    });
                }
                // With no courses no group answer will come, so the caller is told here.
                if(courses.isEmpty() && callback != null)
                    callback.onComplete();
            }

            @Override
            public void onResult(boolean authFailed, boolean networkError)
            {
                // A failed course request skips the group stage entirely and passes its flags
                // straight on.
                if(callback != null)
                    callback.onResult(authFailed, networkError);
            }
        });
    }

    /**
     * Fetches all courses and loads them into the Course table. onComplete runs only after that
     * load.
     */
    public void loadCourses(final SyncCallback callback)
    {
        final Date startTime = new Date();

        ApiManager.getApi().courses(new Callback<JsonElement>()
        {
            @Override
            public void success(JsonElement courseList, Response response)
            {
                coursesSuccess(courseList, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failure To Load Courses", error, callback);
            }

            public void coursesSuccess(JsonElement courseList, Response response)
            {
                Date finishedAPI = new Date();

                Course courseModel = new Course();
                courseModel.loadFromJson(courseList, new ModelObject.LoadCallback()
                {
                    @Override
                    public void onLoaded()
                    {
                        if(callback != null)
                            callback.onComplete();

                        WebService.this.logTiming("Load Courses", startTime, finishedAPI);
                    }
                });
            }
        });
    }

    /**
     * Fetches the groups of one course by its courseID and loads them into the Group table.
     * onComplete runs only after that load.
     */
    public void loadGroupsForCourse(final Course course, final SyncCallback callback)
    {
        final Date startTime = new Date();

        ApiManager.getApi().groups(course.courseID, new Callback<JsonElement>()
        {
            @Override
            public void success(JsonElement groupList, Response response)
            {
                groupsSuccess(groupList, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failure To Load Group", error, callback);
            }

            public void groupsSuccess(JsonElement groupList, Response response)
            {
                Date finishedAPI = new Date();

                Group groupModel = new Group();
                groupModel.loadFromJson(groupList, new ModelObject.LoadCallback() {
                    @Override
                    public void onLoaded() {
                        if (callback != null)
                            callback.onComplete();

                        WebService.this.logTiming("Load Group", startTime, finishedAPI);
                    }
                });
            }
        });
    }

    /**
     * Looks up a decoder on the server by the scanned barcode, stores the result, and hands the
     * stored row to onDecoder.
     */
    public void scanDecoder(String barcode, final DecoderCallback callback)
    {
        final Date startTime = new Date();

        // The barcode is read as hexadecimal, so "1A" gives 26. A barcode that is not valid hex
        // makes Long.parseLong throw NumberFormatException before any request is sent.
        final long decoderId = Long.parseLong(barcode, 16);
        ApiManager.getApi().findDecoder(decoderId, new Callback<JsonElement>()
        {
            @Override
            public void success(JsonElement decoderList, Response response)
            {
                decoderSuccess(decoderList, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failure To Scan Decoder", error, callback);
            }

            public void decoderSuccess(JsonElement decoderList, Response response)
            {
                Date finishedAPI = new Date();

                Decoder decoderModel = new Decoder();

                decoderModel.loadFromJson(decoderList, new ModelObject.LoadCallback()
                {
                    @Override
                    public void onLoaded()
                    {
                        // After loading, the decoder is read back from the table by its ID, so the
                        // caller gets the stored row for the scanned code rather than the raw
                        // JSON.
                        Decoder decoder = (Decoder)new Decoder().fetchFirst("decoderID = " + String.valueOf(decoderId));

                        if(callback != null)
                            callback.onDecoder(decoder);

                        WebService.this.logTiming("Scan Decoder", startTime, finishedAPI);
                    }
                });
            }
        });
    }


    /**
     * Builds "*" + code + group + satellite + decoder address + station offset + "#". For example,
     * with turnOn false, group 5, satellite 2, decoder address "7", variant 3, type 10 and offset
     * "1", the result is "*8540520071#". With other satellite types the group is not padded, giving
     * "*854520071#".
     */
    public void testStation(int groupNum, int satelliteNum, String decoderAddress, String stationOffset, boolean turnOn, final BooleanCallback callback)
    {
        final Date startTime = new Date();

        // The satellite variant is the length the decoder address must have in the command.
        int satelliteVariant = AppPreferences.getSatelliteVariant();

        // Pad or cut the decoder address to the expected length
        while (decoderAddress.length() != satelliteVariant)
        {
            // Addresses that are too short get leading zeros one at a time, so "7" with variant 3
            // becomes "007". Addresses that are too long keep their first characters, so "12345"
            // becomes "123".
            if (decoderAddress.length() < satelliteVariant)
            {
                decoderAddress = "0" + decoderAddress;
            }
            else
            {
                decoderAddress = decoderAddress.substring(0, satelliteVariant);
            }
        }

        // 853 is used when turnOn is true, and 854 when it is false.
        int code = turnOn ? 853 : 854;

        String testCommand = "*";
        testCommand = testCommand + String.valueOf(code);
        String group = String.valueOf(groupNum);
        int satelliteType = AppPreferences.getSatelliteType();
        if(satelliteType == 10 || satelliteType == 12 || satelliteType == 13)
        {
            // For these satellite types the group is padded to at least two digits, so 5 becomes
            // "05" while 123 stays "123". The satellite is never padded.
            group = String.format("%02d", groupNum);
        }
        testCommand = testCommand + group;
        testCommand = testCommand + String.valueOf(satelliteNum);
        testCommand = testCommand + decoderAddress;
        testCommand = testCommand + stationOffset + "#";

        // The command is sent as a JSON object with a single Ids property, for example
        // {"Ids":"*8540520071#"}.
        JsonObject body = new JsonObject();
        body.addProperty("Ids", testCommand);

        ApiManager.getApi().hhriCmd(new TypedString(body.toString()), new Callback<Number>()
        {
            @Override
            public void success(Number responseValue, Response response)
            {
                testSuccess(responseValue, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failure To Test Station", error, callback);
            }

            public void testSuccess(Number responseValue, Response response)
            {
                Date finishedAPI = new Date();

                boolean success = true;
                // Only a reply of exactly 1 counts as success; any other number reports false.
                if(responseValue.intValue() != 1)
                {
                    success = false;
                }

                if(callback != null)
                    callback.onBoolean(success);

                WebService.this.logTiming("Test Station", startTime, finishedAPI);
            }
        });
    }

    /**
     * Uploads every decoder marked userList = 1 in a single JSON array. On a reply of 1, the
     * uploaded decoders are marked clean and saved.
     */
    public void sendNewDecoders(final BooleanCallback callback)
    {
        final Date startTime = new Date();

        // The list is kept final so the success handler marks exactly the decoders that were sent.
        // With no such decoders, an empty array is sent.
        final List<Decoder> newDecoders = new Decoder().fetchAll("userList = 1");

        JsonArray jsonArray = new JsonArray();
        for(Decoder decoder : newDecoders)
        {
            jsonArray.add(decoder.toJsonObject());
        }

        ApiManager.getApi().sendDecoders(new TypedString(jsonArray.toString()), new Callback<Number>()
        {
            @Override
            public void success(Number responseValue, Response response)
            {
                sendDecodersSuccess(responseValue, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failure To Send New Decoders", error, callback);
            }

            public void sendDecodersSuccess(Number responseValue, Response response)
            {
                Date finishedAPI = new Date();

                // Any reply other than 1 leaves the decoders unchanged, so they are sent again on
                // the next call.
                boolean success = responseValue.intValue() == 1;

                // Set all these decoders to dirty = false
                // Then update in database
                if (success)
                {
                    for (Decoder decoder : newDecoders)
                    {
                        decoder.dirty = false;
                    }
                    new Decoder().saveAll(newDecoders);
                }

                if(callback != null)
                    callback.onBoolean(success);

                WebService.this.logTiming("Send New Decoders", startTime, finishedAPI);
            }
        });
    }

    /**
     * Uploads one decoder as JSON to the replace endpoint. On a reply of 1, that same object is
     * marked clean and saved.
     */
    public void sendReplacementDecoder(final Decoder replacementDecoder, final BooleanCallback callback)
    {
        final Date startTime = new Date();

        ApiManager.getApi().replaceDecoder(new TypedString(replacementDecoder.toJsonObject().toString()), new Callback<Number>()
        {
            @Override
            public void success(Number responseValue, Response response)
            {
                replacementSuccess(responseValue, response);
            }

            @Override
            public void failure(RetrofitError error)
            {
                handleError("Failure To Send Replacement Decoder", error, callback);
            }

            public void replacementSuccess(Number responseValue, Response response)
            {
                Date finishedAPI = new Date();

                boolean success = responseValue.intValue() == 1;

                if(success)
                {
                    replacementDecoder.dirty = false;
                    replacementDecoder.save();
                }

                if(callback != null)
                    callback.onBoolean(success);

                WebService.this.logTiming("Send Replacement Decoder", startTime, finishedAPI);
            }
        });
    }

    /**
     * Sends three analytics events per call. API time runs from the request start to the answer.
     * System time runs from the answer to now and covers the local database load. Total time is
     * the sum of both. For example, start at 0 ms, answer at 300 and now at 350 give 300, 50 and
     * 350.
     */
    private void logTiming(String name, Date apiStartTime, Date apiEndTime)
    {
        AnalyticsTracker.trackEvent("WebService", name, "API Time Millieconds", apiEndTime.getTime() - apiStartTime.getTime());
        AnalyticsTracker.trackEvent("WebService", name, "System Time Milliseconds", (new Date().getTime() - apiEndTime.getTime()));
        AnalyticsTracker.trackEvent("WebService", name, "Total Time Milliseconds", (new Date().getTime() - apiStartTime.getTime()));
    }

    /**
     * Base of every callback type here, which lets handleError report a failure to any of them.
     */
    public interface ResultCallback
    {
        void onResult(boolean authFailed, boolean networkError);
    }

    /**
     * Used by the sync and ping calls. onComplete means the data was loaded; onResult means a
     * request failed.
     */
    public interface SyncCallback extends WebService.ResultCallback
    {
        void onComplete();
    }

    /**
     * Used by the token checks. onBoolean carries whether the satellite type is compact, which the
     * callers treat as the token being valid.
     */
    public interface TokenCheckCallback extends WebService.ResultCallback
    {
        void onBoolean(Boolean isValid);
    }

    /**
     * Used by the upload and test calls. onBoolean is true only when the server replied 1.
     */
    public interface BooleanCallback extends WebService.ResultCallback
    {
        void onBoolean(Boolean result);
    }

    /**
     * Used by scanDecoder. onDecoder receives the row read back from the Decoder table after the
     * load.
     */
    public interface DecoderCallback extends WebService.ResultCallback
    {
        void onDecoder(Decoder decoder);
    }
}
