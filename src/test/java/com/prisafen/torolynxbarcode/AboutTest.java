/*
 * Checks the About screen after logging in: the version text, the three link rows that each start
 * a view intent for their URL, and what Up does once the API root URL no longer matches the one
 * logged in against. There it expects the token cleared and the login screen started while About
 * stays open, and a later back press finishes it.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisafen.torolynxbarcode.Activities.AboutActivity;
import com.prisafen.torolynxbarcode.Activities.LoginActivity;
import com.prisafen.torolynxbarcode.util.AppPreferences;

import org.junit.Test;

/** About shows the version, opens the three links and logs out when the API root changed. */
public class AboutTest extends AppHarness {

    @Test
    public void linksAndLeavingAfterApiRootChange() {
        logIn();
        AboutActivity about = launch(AboutActivity.class, null);
        assertEquals(string(R.string.about_version) + " 1.3.1 (121)",
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // The root layout's first child is skipped; children 1 to 3 are the link rows, in the same
        // order as urls.
        ViewGroup views = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        int[] urls = {R.string.ask_toro_url, R.string.privacy_policy_url, R.string.eula_url};
        for (int i = 0; i < urls.length; i++) {
            views.getChildAt(i + 1).performClick();
            Intent link = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(string(urls[i]), link.getDataString());
        }

        // Pointing the API root somewhere else before pressing Up is what triggers the logout path
        // this test expects.
        System.setProperty("api.rootUrl", "http://127.0.0.1:9/");
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertNull(AppPreferences.getToken());
        nextStarted(LoginActivity.class);
        assertFalse(about.isFinishing());

        // Back is what finishes About; Up only started login.
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }
}
