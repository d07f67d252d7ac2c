/*
 * Application entry point. In onCreate it records itself as the static instance, constructs the
 * database helper, registers itself for activity lifecycle events and registers a receiver for
 * connectivity broadcasts. It tracks the last resumed activity and, after startup, routes to login
 * or loading depending on whether a saved token loads. The static helpers showMessage and
 * getInstance depend on onCreate having run.
 */
package com.prisafen.torolynxbarcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.Toast;

import com.prisafen.torolynxbarcode.Activities.LoadingActivity;
import com.prisafen.torolynxbarcode.Activities.LoginActivity;
import com.prisafen.torolynxbarcode.Database.DatabaseHelper;
import com.prisafen.torolynxbarcode.api.NetworkChangeReceiver;
import com.prisafen.torolynxbarcode.api.WebService;

/**
 * The application: opens the database, listens for connectivity changes and knows the activity in
 * front.
 */
public class AppDelegate extends Application implements Application.ActivityLifecycleCallbacks {

    private static AppDelegate instance;
    /**
     * Set only in onActivityResumed and never cleared, so it can still point to an activity that
     * has since paused or been destroyed. It is null until the first resume.
     */
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Only the constructor's side effects are used; the object is not stored here.
        new DatabaseHelper(this);
        registerActivityLifecycleCallbacks(this);
        // Registered at runtime with the application context, so the receiver lasts as long as the
        // process.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static AppDelegate getInstance() {return instance;}

    public static Activity getCurrentActivity() {return currentActivity;}

    public static void showAlert(int titleId, int messageId, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showMessage(int messageId) {
        // Uses the application as context, so it works without an activity but needs onCreate to
        // have set instance.
        Toast.makeText(instance, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Without a saved token the user logs in; with one the stations are loaded first.
     */
    public void onHomeCreated() {
        if (WebService.getInstance().loadSavedToken()) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            startActivity(new Intent(this, LoadingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            showLogin();
        }
    }

    public void showLogin() {
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void logout() {
        // The token is dropped before the login screen opens, so login starts with no saved
        // session.
        WebService.getInstance().logout();
        showLogin();
    }

    /**
     * The only lifecycle callback with a body; the others are empty.
     */
    @Override
    public void onActivityResumed(Activity activity) {currentActivity = activity;}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
