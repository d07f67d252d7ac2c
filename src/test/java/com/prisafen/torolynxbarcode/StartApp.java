package com.prisafen.torolynxbarcode;

import android.app.Activity;
import android.content.Intent;

import com.prisafen.torolynxbarcode.Activities.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): starts the stand-in, launches the
 * manifest's launcher activity as the app starts, and prints the screen that opens.
 */
public class StartApp extends AppHarness {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        launch(HomeActivity.class, null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = launch((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        System.out.println("Opened " + screen.getClass().getSimpleName() + ", titled \"" + screen.getTitle()
                + "\", against the web-service stand-in at " + server.rootUrl());
    }
}
