/*
 * Drives the home screen after login. It checks that the title shows the stored user name, that
 * the three buttons and the info menu open their screens, and that Up asks for confirmation before
 * logging out. Cancelling keeps the token. Confirming clears the token and the stations, deletes
 * the offline CSV folder and opens login.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.prisafen.torolynxbarcode.Activities.AboutActivity;
import com.prisafen.torolynxbarcode.Activities.HomeActivity;
import com.prisafen.torolynxbarcode.Activities.LoginActivity;
import com.prisafen.torolynxbarcode.Activities.NewDecoderActivity;
import com.prisafen.torolynxbarcode.Activities.OldDecoderActivity;
import com.prisafen.torolynxbarcode.Activities.ReviewDecoderActivity;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.util.AppPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Home opens the three screens and About; Up logs out after confirming. */
public class HomeTest extends AppHarness {

    @Test
    public void buttonsOpenScreensAndUpLogsOut() throws Exception {
        logIn();
        AppPreferences.setCurrentUserName("crew");
        HomeActivity home = launch(HomeActivity.class, null);
        // Lets posted main-thread work run before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("crew", home.getTitle().toString());

        // The buttons are the first three children of the root layout, in this order: new, old and
        // review decoder.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        nextStarted(NewDecoderActivity.class);
        buttons.getChildAt(1).performClick();
        nextStarted(OldDecoderActivity.class);
        buttons.getChildAt(2).performClick();
        nextStarted(ReviewDecoderActivity.class);
        assertTrue(shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.menu_info, 0));
        nextStarted(AboutActivity.class);

        // A CSV file is created under external storage so the test can see that logout removes the
        // whole folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "OfflineCSVs");
        dir.mkdirs();
        new File(dir, "AddDecoders.csv").createNewFile();
        shadowOf(home).clickMenuItem(android.R.id.home);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so the token must still be present.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AppPreferences.getToken());

        shadowOf(home).clickMenuItem(android.R.id.home);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.home_logout_message), shadowOf(dialog).getMessage().toString());
        // Confirming logs out: the token, the stored stations and the CSV folder are all expected
        // to be gone, and login is expected to start.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppPreferences.getToken());
        assertTrue(new Station().getAll().isEmpty());
        assertFalse(dir.exists());
        nextStarted(LoginActivity.class);
    }
}
