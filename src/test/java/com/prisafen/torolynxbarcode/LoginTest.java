/*
 * Drives LoginActivity against the test server and checks where each outcome leads. A first
 * successful login records the user name, opens HomeActivity titled with it, and syncs courses,
 * groups, satellites and stations into the local database. Logging in again as the same user only
 * finishes the login screen. Each refusal or failure ends in its own alert message: blank fields,
 * a bad password, an unsupported satellite type, an error reply or no reply at all.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.prisafen.torolynxbarcode.Activities.HomeActivity;
import com.prisafen.torolynxbarcode.Activities.LoginActivity;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Course;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Group;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Satellite;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.util.AppPreferences;

import org.junit.Test;

/** Logging in from the Login screen the app opens. */
public class LoginTest extends AppHarness {

    /**
     * Each call launches a fresh LoginActivity, so every attempt starts from its own screen rather
     * than an earlier attempt's state.
     */
    private LoginActivity openLogin(String user, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        return login;
    }

    @Test
    public void newUserGoesHomeAndSyncsThenSameUserOnlyClosesLogin() {
        launch(HomeActivity.class, null);
        // A fresh HomeActivity with no logged-in user starts LoginActivity, whose username field
        // starts empty.
        LoginActivity login = launch(LoginActivity.class, nextStarted(LoginActivity.class));
        assertEquals("", ((EditText) login.findViewById(R.id.login_username)).getText().toString());

        openLogin("crew", "field123").loginAction(null);
        waitFor(() -> "crew".equals(AppPreferences.getCurrentUserName()));
        HomeActivity home = launch(HomeActivity.class, nextStarted(HomeActivity.class));
        assertEquals("crew", home.getTitle().toString());
        // The sync after login runs in the background, so the test waits until all 14 stations and
        // 3 satellites are stored before it checks the single course and the two groups.
        waitFor(() -> new Station().getAll().size() == 14 && new Satellite().getAll().size() == 3);
        assertEquals(1, new Course().getAll().size());
        assertEquals(2, new Group().getAll().size());

        LoginActivity again = openLogin("crew", "field123");
        again.loginAction(null);
        waitFor(again::isFinishing);
    }

    @Test
    public void refusedLoginsShowTheirAlerts() {
        // A username of one space is refused just like an empty one.
        openLogin(" ", "field123").loginAction(null);
        assertEquals(string(R.string.login_no_username), waitForAlert());
        openLogin("crew", "").loginAction(null);
        assertEquals(string(R.string.login_no_password), waitForAlert());

        ((EditText) openLogin("crew", "wrong").findViewById(R.id.login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Pressing Done on the password field submits the login the same way the button does.
        assertEquals(string(R.string.login_unauthorized_message), waitForAlert());

        // With the server reporting satellite type 20, the login is refused on platform grounds
        // and no token is kept.
        server.setSatelliteType(20);
        openLogin("crew", "field123").loginAction(null);
        assertEquals(string(R.string.login_invalid_platform_message), waitForAlert());
        assertNull(AppPreferences.getToken());
    }

    @Test
    public void serverErrorsShowTheirAlerts() {
        // Pointing api.rootUrl at a path the server does not serve gives an error reply. After
        // server.stop() no reply comes at all, so the alert turns to the timeout message.
        System.setProperty("api.rootUrl", server.rootUrl() + "missing/");
        openLogin("crew", "field123").loginAction(null);
        assertEquals(string(R.string.login_error_message), waitForAlert());

        server.stop();
        openLogin("crew", "field123").loginAction(null);
        assertEquals(string(R.string.global_timeout_message), waitForAlert());
    }
}
