/*
 * Checks ReviewDecoderActivity, which lists each station linked to a stored decoder as one row and
 * sorts the rows by any column. Online it sends the list to the server; offline it writes the list
 * to a CSV file and shares it. Decoders are stored directly through save, which mirrors what New
 * Decoder writes, so each test starts from known rows. Online, sending clears every dirty flag and
 * the server can then look up each decoder. Offline, the tests check the CSV's contents, the share
 * intent, and the New List menu item that empties everything. A last test makes the CSV unwritable
 * in two ways and expects an alert and no share.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prisafen.torolynxbarcode.Activities.ReviewDecoderActivity;
import com.prisafen.torolynxbarcode.Additions.AutofitButtonView;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.api.WebService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Review lists, sorts and sends the user's decoders, and starts a new list. */
public class ReviewTest extends AppHarness {

    /**
     * HEADERS, TITLES and CELLS are parallel: index i gives a sort button, its plain title and the
     * cell id of the same column in each row.
     */
    private static final int[] HEADERS = {R.id.review_decoder_group_button, R.id.review_decoder_station_group_button,
            R.id.review_decoder_station_button, R.id.review_decoder_serial_button, R.id.review_decoder_offset_button};
    private static final int[] TITLES = {R.string.global_group, R.string.global_station_group, R.string.global_station,
            R.string.review_decoder_serial, R.string.global_offset};
    private static final int[] CELLS = {R.id.cell_review_group, R.id.cell_review_station_group, R.id.cell_review_station,
            R.id.cell_review_serial, R.id.cell_review_offset};

    /** Stores a decoder on the user list and links its two stations to it, as New Decoder saves them. */
    private static void save(long id, int group, int satellite, int station1, int station2) {
        Decoder decoder = new Decoder();
        decoder.decoderID = id;
        // dirty marks the decoder as still to be sent, which the online send below clears.
        decoder.dirty = decoder.userList = true;
        decoder.groupNum = group;
        decoder.satelliteNum = satellite;
        decoder.stationOffset1 = station1;
        decoder.stationOffset2 = station2;
        decoder.insert();
        // Offsets 1 and 2 take station1 and station2 of the given group and satellite. Each
        // station must already exist in the synced data, since the fetched row is used directly.
        for (int offset = 1; offset <= 2; offset++) {
            Station station = (Station) new Station().fetchFirst("groupNum = " + group + " AND satelliteNum = " + satellite
                    + " AND stationNum = " + (offset == 1 ? station1 : station2));
            station.decoderAddress = id;
            station.decoderStationOffset = offset;
            station.infoChanged = true;
            station.save();
        }
    }

    /** The texts of one cell over the listed rows. */
    private static List<String> column(ReviewDecoderActivity activity, int cell) {
        ListView list = activity.findViewById(R.id.review_decoder_reivew_list);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh with no view to reuse, and the one cell is read from
            // it.
            values.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(cell)).getText().toString());
        }
        return values;
    }

    private static ReviewDecoderActivity launchWithTwoDecoders() {
        // Decoder 0x2 takes stations 1 and 2 of group 2, satellite 1, and decoder 0x1F takes
        // stations 3 and 4 of group 1, satellite 2, which gives four rows.
        save(0x2, 2, 1, 1, 2);
        save(0x1F, 1, 2, 3, 4);
        return launch(ReviewDecoderActivity.class, null);
    }

    @Test
    public void listsSortsAndSendsOnline() {
        logIn();
        Button send = launch(ReviewDecoderActivity.class, null).findViewById(R.id.review_decoder_send_button);
        // With no decoders stored, send is disabled.
        assertFalse(send.isEnabled());
        assertEquals(string(R.string.review_decoder_send_button), send.getText().toString());

        ReviewDecoderActivity activity = launchWithTwoDecoders();
        assertEquals(Arrays.asList("1F", "1F", "2", "2"), column(activity, R.id.cell_review_serial));
        for (int i = 0; i < HEADERS.length; i++) {
            Button header = activity.findViewById(HEADERS[i]);
            assertEquals(1, ((AutofitButtonView) header).getAutofitHelper().getMaxLines());
            // Pressed twice each, the Offset header (offsetAction) included: up, then down.
            for (int down = 0; down < 2; down++) {
                header.performClick();
                List<String> values = column(activity, CELLS[i]);
                List<String> sorted = new ArrayList<>(values);
                // Values are compared as text, so "1F" sorts before "2"; a null comparator means
                // natural order.
                Collections.sort(sorted, down == 0 ? null : Collections.reverseOrder());
                assertEquals(sorted, values);
                for (int j = 0; j < HEADERS.length; j++) {
                    // Only the pressed header carries an arrow, pointing up after its first press
                    // and down after its second; every other header shows its plain title.
                    assertEquals(string(TITLES[j]) + (j != i ? "" : down == 0 ? " \u25B2" : " \u25BC"),
                            ((Button) activity.findViewById(HEADERS[j])).getText().toString());
                }
            }
        }

        send = activity.findViewById(R.id.review_decoder_send_button);
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals(string(R.string.global_processed_message), waitForAlert());
        // After a processed send, no decoder is still marked dirty.
        assertTrue(new Decoder().fetchAll("dirty = 1").isEmpty());

        // The local decoders are dropped first, so finding both addresses through scanDecoder
        // shows the server stored them.
        new Decoder().deleteAll();
        List<Decoder> found = new ArrayList<>();
        for (String address : new String[] {"2", "1F"}) {
            WebService.getInstance().scanDecoder(address, new WebService.DecoderCallback() {
                @Override
                public void onDecoder(Decoder decoder) {found.add(decoder);}

                @Override
                public void onResult(boolean authFailed, boolean networkError) {}
            });
        }
        waitFor(() -> found.size() == 2);
        assertFalse(found.contains(null));
    }

    @Test
    public void offlineSendExportsCsvAndNewListEmpties() throws Exception {
        logIn();
        setConnected(false);
        ReviewDecoderActivity activity = launchWithTwoDecoders();
        Button send = activity.findViewById(R.id.review_decoder_send_button);
        assertEquals(string(R.string.review_decoder_send_button_offline), send.getText().toString());
        send.performClick();
        File csv = new File(Environment.getExternalStorageDirectory(), "OfflineCSVs/AddDecoders.csv");
        // After the header there is one line per linked station: group, satellite, station,
        // decoder address in decimal (0x1F is written as 31), and the station's decoder offset.
        assertEquals(Arrays.asList("GROUP,SATELLITE,STATION,DECODERADDRESS,DECODERSTATIONOFFSET", "2,1,1,2,1", "2,1,2,2,2",
                "1,2,3,31,1", "1,2,4,31,2"), Files.readAllLines(csv.toPath()));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The file is then offered through ACTION_SEND, with its file URI as the stream.
        assertEquals(Uri.fromFile(csv), share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.menu_new_list);
        // The request count is taken before confirming, so the wait below sees only requests that
        // the new list itself makes.
        int requests = server.requestCount();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new Decoder().getAll().isEmpty());
        // Confirming a new list deletes every decoder, unlinks their stations and clears
        // infoChanged, then sends at least one request to the server; the list empties and send is
        // disabled again.
        assertTrue(new Station().fetchAll("infoChanged = 1 OR decoderAddress IN (2, 31)").isEmpty());
        waitFor(() -> server.requestCount() > requests);
        assertTrue(column(activity, R.id.cell_review_group).isEmpty());
        assertFalse(send.isEnabled());
    }

    @Test
    public void offlineSendThatCannotWriteTheCsvSharesNothing() throws Exception {
        logIn();
        setConnected(false);
        ReviewDecoderActivity activity = launchWithTwoDecoders();
        Button send = activity.findViewById(R.id.review_decoder_send_button);
        // The file cannot be opened, as a plain file stands where its folder goes.
        new File(Environment.getExternalStorageDirectory(), "OfflineCSVs").createNewFile();
        send.performClick();
        assertEquals(string(R.string.global_not_processed_message), waitForAlert());
        // External storage cannot be written.
        ShadowEnvironment.setExternalStorageDirectory(new File(activity.getCacheDir(), "missing").toPath());
        send.performClick();
        assertEquals(string(R.string.global_not_processed_message), waitForAlert());
        // Started activities queue up, so null here shows that neither failed press started a
        // share.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
