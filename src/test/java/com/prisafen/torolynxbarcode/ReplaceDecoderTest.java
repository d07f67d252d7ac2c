/*
 * Follows a decoder replacement from lookup to save. OldDecoderActivity looks up an address on the
 * server and starts ReplaceDecoderActivity with what it found. That screen shows the old decoder's
 * group, satellite and stations and offers a test for each station. On Replace it sends the new
 * address and stores the replacement decoder locally. A later forced station sync shows that the
 * server moved the stations to the new address, and a changed local copy of the old decoder makes
 * the next replacement fail.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prisafen.torolynxbarcode.Activities.HomeActivity;
import com.prisafen.torolynxbarcode.Activities.OldDecoderActivity;
import com.prisafen.torolynxbarcode.Activities.ReplaceDecoderActivity;
import com.prisafen.torolynxbarcode.Activities.TestStationActivity;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.api.WebService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Replace shows the found decoder, tests its stations and moves them to a new address. */
public class ReplaceDecoderTest extends AppHarness {

    /**
     * Joins the texts of the given views with single spaces; trim drops the space placed before
     * the first one.
     */
    private static String text(ReplaceDecoderActivity activity, int... ids) {
        String text = "";
        for (int id : ids) {
            text += " " + ((TextView) activity.findViewById(id)).getText();
        }
        return text.trim();
    }

    /** Types the new address, presses Replace and returns the dialog shown after the request. */
    private static AlertDialog replace(ReplaceDecoderActivity activity, String address) {
        ((EditText) activity.findViewById(R.id.replace_decoder_new_decoder_field)).setText(address);
        activity.replaceDecoderAction(null);
        // A progress dialog shows while the request runs, so waiting for a showing dialog that is
        // not a ProgressDialog skips past it to the result alert.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void replacesFoundDecoder() {
        logIn();
        OldDecoderActivity find = launch(OldDecoderActivity.class, null);
        ((EditText) find.findViewById(R.id.old_decoder_field)).setText("BEEF");
        find.findDecoderAction(null);
        // The lookup answers in the background, so the test waits for the started activity on the
        // application before taking it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent found = nextStarted(ReplaceDecoderActivity.class);

        ReplaceDecoderActivity activity = launch(ReplaceDecoderActivity.class, found);
        // The labels read old address, group, satellite, then stations 1 to 4 at offsets 1 to 4.
        assertEquals("BEEF 1 2 1 2 3 4", text(activity, R.id.replace_decoder_old_address_label, R.id.replace_decoder_group_label,
                R.id.replace_decoder_station_group_label, R.id.replace_decoder_station1_label, R.id.replace_decoder_station2_label,
                R.id.replace_decoder_station3_label, R.id.replace_decoder_station4_label));

        ((EditText) activity.findViewById(R.id.replace_decoder_new_decoder_field)).setText("CAFE");
        activity.findViewById(R.id.replace_decoder_test2_button).performClick();
        Intent test = nextStarted(TestStationActivity.class);
        // This is station 2 on satellite 2 of group 1 at offset 2, to be tested under the new
        // address just typed.
        assertEquals("2 2 1 2 CAFE", test.getIntExtra("StationNum", 0) + " " + test.getIntExtra("SatelliteNum", 0) + " "
                + test.getIntExtra("GroupNum", 0) + " " + test.getIntExtra("StationOffset", 0) + " " + test.getStringExtra("DecoderAddress"));

        assertEquals(string(R.string.global_decoder_invalid_address_message), shadowOf(replace(activity, "")).getMessage().toString());

        AlertDialog processed = replace(activity, "CAFE");
        assertEquals(string(R.string.global_processed_message), shadowOf(processed).getMessage().toString());
        Decoder saved = (Decoder) new Decoder().fetchFirst("decoderID = " + 0xCAFE);
        // The saved decoder is marked as a replacement, is kept off the user list, needs no later
        // send, and keeps station 4 at offset 4.
        assertTrue(saved.replacement && !saved.userList && !saved.dirty && saved.stationOffset4 == 4);
        // Confirming the processed alert leads on to HomeActivity.
        processed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        nextStarted(HomeActivity.class);

        boolean[] synced = {false};
        // A forced station sync pulls back the server's state, where all four stations now sit
        // under satellite 102 and address 0xCAFE.
        WebService.getInstance().loadStations(true, new WebService.SyncCallback() {
            @Override
            public void onComplete() {synced[0] = true;}

            @Override
            public void onResult(boolean authFailed, boolean networkError) {}
        });
        waitFor(() -> synced[0]);
        assertEquals(4, new Station().fetchAll("satellite = 102 AND decoderAddress = " + 0xCAFE).size());

        // The old decoder stored here no longer drives station 4, so the stand-in holds no match.
        Decoder old = (Decoder) new Decoder().fetchFirst("decoderID = " + 0xBEEF);
        old.stationOffset4 = -1;
        old.update();
        // The intent from the lookup is reused, so the screen reads the changed local decoder,
        // hides station 4 and refuses the replacement.
        activity = launch(ReplaceDecoderActivity.class, found);
        assertEquals(View.GONE, activity.findViewById(R.id.replace_decoder_station4_view).getVisibility());
        assertEquals(string(R.string.global_not_processed_message), shadowOf(replace(activity, "D00D")).getMessage().toString());
    }
}
