/*
 * Checks which screen the launcher HomeActivity starts. On a fresh install it opens LoginActivity.
 * With a saved token it opens LoadingActivity, which reloads stations and finishes, or which
 * clears a refused token and starts LoginActivity.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.prisafen.torolynxbarcode.Activities.HomeActivity;
import com.prisafen.torolynxbarcode.Activities.LoadingActivity;
import com.prisafen.torolynxbarcode.Activities.LoginActivity;
import com.prisafen.torolynxbarcode.util.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens Login, or with a saved token the Loading screen. */
public class StartTest extends AppHarness {

    @Test
    public void freshInstallOpensLogin() {
        assertEquals(AppDelegate.class, RuntimeEnvironment.getApplication().getClass());
        launch(HomeActivity.class, null);
        nextStarted(LoginActivity.class);
    }

    @Test
    public void savedTokenLoadsStationsThenClosesOntoHome() {
        logIn();
        // Stations are deleted first, so the 14 found afterwards can only come from the load that
        // LoadingActivity runs.
        new com.prisafen.torolynxbarcode.Database.ModelObjects.Station().deleteAll();
        launch(HomeActivity.class, null);
        Intent loading = nextStarted(LoadingActivity.class);

        long start = System.currentTimeMillis();
        LoadingActivity activity = launch(LoadingActivity.class, loading);
        waitFor(activity::isFinishing);
        // At least 900 ms must pass between launching the loading screen and its finishing.
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertEquals(14, new com.prisafen.torolynxbarcode.Database.ModelObjects.Station().getAll().size());
    }

    @Test
    public void refusedTokenOpensLogin() {
        AppPreferences.setToken("refused");
        launch(HomeActivity.class, null);
        LoadingActivity activity = launch(LoadingActivity.class, nextStarted(LoadingActivity.class));
        waitFor(activity::isFinishing);
        // The token is cleared separately from the screen finishing, so the test waits for it on
        // its own before expecting LoginActivity.
        waitFor(() -> AppPreferences.getToken() == null);
        nextStarted(LoginActivity.class);
    }
}
