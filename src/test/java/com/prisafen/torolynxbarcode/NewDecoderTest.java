/*
 * Exercises NewDecoderActivity, where the user enters a decoder address and assigns up to four
 * station numbers to its offsets. When logged in, the group and satellite spinners come from the
 * synced data and the fields are filled in with free stations. Saving checks the address and every
 * station, then writes the decoder and links the chosen stations to it. Without a login the
 * spinners offer other fixed choices and saving creates new station rows, which the review screen
 * then lists. The helpers share the one activity held in a field, so open must run before view,
 * type or save.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prisafen.torolynxbarcode.Activities.NewDecoderActivity;
import com.prisafen.torolynxbarcode.Activities.ReviewDecoderActivity;
import com.prisafen.torolynxbarcode.Activities.TestStationActivity;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A new decoder takes free stations of the chosen satellite and is saved with them. */
public class NewDecoderTest extends AppHarness {

    /**
     * Field and label ids are listed in offset order, so index i belongs to decoder station offset
     * i + 1.
     */
    private static final int[] FIELDS = {R.id.new_decoder_station1_field, R.id.new_decoder_station2_field,
            R.id.new_decoder_station3_field, R.id.new_decoder_station4_field};
    private static final int[] LABELS = {R.id.new_decoder_station1_label, R.id.new_decoder_station2_label,
            R.id.new_decoder_station3_label, R.id.new_decoder_station4_label};

    private NewDecoderActivity activity;

    private void open() {
        activity = launch(NewDecoderActivity.class, null);
        // Idling the main looper lets the spinner and field setup posted during launch finish
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private void type(int offset, String text) {
        view(FIELDS[offset]).setText(text);
    }

    private void save() {
        shadowOf(activity).clickMenuItem(R.id.menu_save);
    }

    @Test
    public void storedSatelliteOffersFreeStationsAndSaves() {
        logIn();
        open();
        Spinner groups = activity.findViewById(R.id.new_decoder_group_spinner);
        Spinner satellites = activity.findViewById(R.id.new_decoder_station_group_spinner);
        assertEquals(2, groups.getCount());
        assertEquals("2", groups.getItemAtPosition(1));
        // Group 2 offers one satellite and group 1 offers two; going back to group 1 also refills
        // the fields with its free stations 3 to 6.
        groups.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, satellites.getCount());
        groups.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, satellites.getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(String.valueOf(i + 3), view(FIELDS[i]).getText().toString());
            assertEquals(string(R.string.new_decoder_station_available), view(LABELS[i]).getText().toString());
        }

        save();
        assertEquals(string(R.string.global_decoder_invalid_address_message), waitForAlert());
        view(R.id.new_decoder_field).setText("C0DE5");
        // The test button for offset 2 passes the station typed there, 4, along with the address
        // text as entered.
        view(R.id.new_decoder_station2_button).performClick();
        Intent test = nextStarted(TestStationActivity.class);
        assertEquals(2, test.getIntExtra("StationOffset", 0));
        assertEquals(4, test.getIntExtra("StationNum", 0));
        assertEquals(1, test.getIntExtra("GroupNum", 0));
        assertEquals("C0DE5", test.getStringExtra("DecoderAddress"));

        // Station 1 already belongs to a decoder and 900 is not a station of this satellite, so
        // saving is refused until both are replaced.
        type(0, "1");
        type(3, "900");
        assertEquals(string(R.string.new_decoder_station_used), view(LABELS[0]).getText().toString());
        assertEquals(string(R.string.new_decoder_station_invalid), view(LABELS[3]).getText().toString());
        save();
        assertEquals(string(R.string.new_decoder_station_test_invalid_message), waitForAlert());

        type(0, "3");
        type(3, "6");
        save();
        assertEquals(string(R.string.new_decoder_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The address text is read as hexadecimal, so "C0DE5" is stored under decoderID 0xC0DE5.
        Decoder decoder = (Decoder) new Decoder().fetchFirst("decoderID = " + 0xC0DE5);
        assertTrue(decoder.userList && decoder.dirty && decoder.satelliteNum == 1);
        List<Station> stations = new Station().fetchAll("decoderAddress = " + 0xC0DE5);
        assertEquals(4, stations.size());
        for (Station station : stations) {
            assertTrue(station.infoChanged);
            // Stations 3, 4, 5 and 6 sit at offsets 1 to 4, so each offset is its station number
            // less two.
            assertEquals(station.stationNum - 2, station.decoderStationOffset);
            assertEquals(101, station.satellite);
        }
        // The total stays at 14, so saving relinked existing station rows instead of adding new
        // ones.
        assertEquals(14, new Station().getAll().size());
    }

    @Test
    public void standaloneSavesFourNewStationsAndReviewListsThem() {
        open();
        // Without a login the group spinner holds nine entries and the satellite spinner four, and
        // offset 4 starts with station 4.
        assertEquals(9, ((Spinner) activity.findViewById(R.id.new_decoder_group_spinner)).getCount());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.new_decoder_station_group_spinner)).getCount());
        assertEquals("4", view(FIELDS[3]).getText().toString());
        view(R.id.new_decoder_field).setText("BEE");
        save();
        // Here saving inserts four new station rows, and the review list shows one row for each.
        assertEquals(4, new Station().getAll().size());
        ReviewDecoderActivity review = launch(ReviewDecoderActivity.class, null);
        assertEquals(4, ((ListView) review.findViewById(R.id.review_decoder_reivew_list)).getAdapter().getCount());
    }
}
