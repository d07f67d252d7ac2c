/*
 * Drives the Test Station screen end to end with Robolectric. A decoder found by scanning is
 * handed to the Replace screen, whose second test button starts Test Station. The test then checks
 * the screen's labels, its On and Off commands, a rejected token and a lost connection. The token
 * and connection are changed only after the commands have been checked, so indices 0 and 1 of the
 * recorded commands are read as On and then Off.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prisafen.torolynxbarcode.Activities.LoginActivity;
import com.prisafen.torolynxbarcode.Activities.ReplaceDecoderActivity;
import com.prisafen.torolynxbarcode.Activities.TestStationActivity;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.api.ApiManager;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Test Station, opened from Replace's test button, sends On and Off to the station. */
public class TestStationTest extends AppHarness {

    /** Presses a button and returns the alert it shows. */
    private static String press(View button) {
        button.performClick();
        return waitForAlert();
    }

    @Test
    public void onAndOffSendCommandsUntilOfflineOrRefused() {
        logIn();
        // A one-element array lets the anonymous callback hand the decoder back, since a captured
        // local must be effectively final.
        Decoder[] found = {null};
        WebService.getInstance().scanDecoder("BEEF", new WebService.DecoderCallback() {
            @Override
            public void onDecoder(Decoder decoder) {found[0] = decoder;}

            @Override
            public void onResult(boolean authFailed, boolean networkError) {}
        });
        // The scan answers through the callback, so the test waits for onDecoder to fill the slot
        // before reading decoderID.
        waitFor(() -> found[0] != null);
        ReplaceDecoderActivity replace = launch(ReplaceDecoderActivity.class,
                new Intent(app(), ReplaceDecoderActivity.class).putExtra("OldDecoder", found[0].decoderID));
        ((EditText) replace.findViewById(R.id.replace_decoder_new_decoder_field)).setText("C0DE");
        replace.findViewById(R.id.replace_decoder_test2_button).performClick();

        // The intent the Replace screen started is built into a new activity, and the controller
        // is kept so the activity can be paused and resumed later.
        ActivityController<TestStationActivity> controller =
                Robolectric.buildActivity(TestStationActivity.class, nextStarted(TestStationActivity.class)).setup();
        TestStationActivity test = controller.get();
        int[] labels = {R.id.test_station_group_label, R.id.test_station_station_group_label, R.id.test_station_station_label,
                R.id.test_station_serial_number_label, R.id.test_station_offset_label};
        // Values pair with labels by index; the serial number is the C0DE typed on the Replace
        // screen.
        String[] values = {"1", "2", "2", "C0DE", "2"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(values[i], ((TextView) test.findViewById(labels[i])).getText().toString());
        }

        assertEquals(string(R.string.global_processed_message), press(test.findViewById(R.id.test_station_on_button)));
        assertEquals(string(R.string.global_processed_message), press(test.findViewById(R.id.test_station_off_button)));
        assertTrue(server.commands().get(0).startsWith("*853"));
        assertTrue(server.commands().get(1).startsWith("*854"));

        // After a token the server refuses, pressing On must clear the stored token, toast the
        // unauthorized message and start the login screen.
        ApiManager.setAuthToken("bad");
        test.findViewById(R.id.test_station_on_button).performClick();
        waitFor(() -> AppPreferences.getToken() == null);
        assertEquals(string(R.string.global_unauthorized), ShadowToast.getTextOfLatestToast());
        nextStarted(LoginActivity.class);

        // Once offline, the activity is cycled through pause and resume, and both buttons must
        // then be disabled.
        setConnected(false);
        controller.pause().resume();
        assertFalse(test.findViewById(R.id.test_station_on_button).isEnabled());
        assertFalse(test.findViewById(R.id.test_station_off_button).isEnabled());
    }
}
