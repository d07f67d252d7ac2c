/*
 * Lets the user register a new decoder from a hex address, a group and satellite, and one, two or
 * four station numbers. The address is typed on a custom keyboard or scanned as a 1D barcode, and
 * the group and satellite come from two chained spinners. Picking a group runs loadSatellites, and
 * picking a satellite runs loadStations, which rebuilds the list of free station numbers. Through
 * refreshOffsets it then fills the station fields with runs of consecutive free numbers, unless
 * the user has typed in them. With no stored groups, or no satellites for the chosen group, the
 * screen switches to standalone mode and offers groups 1-9 and satellites 1-4. Saving checks each
 * visible station field, saves one Station per offset and inserts the Decoder.
 */
package com.prisafen.torolynxbarcode.Activities;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bitsuites.database.modelobjects.SortOrder;
import com.bitsuites.util.Consts;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prisafen.torolynxbarcode.AppDelegate;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Group;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Satellite;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.R;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AnalyticsTracker;
import com.prisafen.torolynxbarcode.util.AppPreferences;
import com.prisafen.torolynxbarcode.util.CustomKeyboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NewDecoderActivity extends Activity {

    EditText addressField;
    CustomKeyboard keyboard;
    Spinner groupSpinner;
    Spinner satelliteSpinner;
    View station2Layout;
    View station3Layout;
    View station4Layout;
    TextView station1Label;
    TextView station2Label;
    TextView station3Label;
    TextView station4Label;
    EditText station1Field;
    EditText station2Field;
    EditText station3Field;
    EditText station4Field;
    Button station1Button;
    Button station2Button;
    Button station3Button;
    Button station4Button;
    /**
     * These three toggles act as a single choice of how many station offsets the decoder uses, and
     * numberOffsetsChanged keeps exactly one of them checked.
     */
    ToggleButton offset1Toggle;
    ToggleButton offset2Toggle;
    ToggleButton offset4Toggle;

    private List<Group> groups;
    private List<Satellite> satellites;
    private List<Station> stations;
    /**
     * Sorted station numbers counted as free for the current satellite; loadStations rebuilds it,
     * and updateStatus and fillStationOffsets both read it.
     */
    private List<Integer> stationNums;
    private int selectedGroupNum;
    private int selectedSatelliteNum;
    /**
     * Null in standalone mode; otherwise the Satellite row picked in the spinner, whose
     * satelliteID keys the station queries.
     */
    private Satellite selectedSatellite;
    /**
     * Number of station fields in use (1, 2 or 4), set by numberOffsetsChanged and read by
     * saveDecoder; refreshOffsets fills up to four fields regardless of this value.
     */
    private int offsetCount;
    /**
     * Set once the user types into any station field, and while true refreshOffsets leaves the
     * fields alone. Only picking a different satellite number resets it.
     */
    private boolean userEdited = false;
    /**
     * True only while fillStationOffsets writes a field, so the text watcher can tell those writes
     * apart from typing.
     */
    private boolean settingText = false;
    /**
     * When true, group and satellite choices come from fixed ranges instead of stored rows, and
     * findStation makes no lookups.
     */
    private boolean standaloneMode = false;
    /**
     * One-shot flag set by loadSatellites that tells the next loadGroups call to switch to
     * standalone mode; loadGroups clears it.
     */
    private boolean satellitesEmpty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_decoder);

        offsetCount = 4;

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        addressField = (EditText)findViewById(R.id.new_decoder_field);

        // The maximum address length comes from getSatelliteVariant(). The filter also applies to
        // text set from a barcode scan.
        int lengthFilter = AppPreferences.getSatelliteVariant();
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(lengthFilter);
        addressField.setFilters(filterArray);

        keyboard = new CustomKeyboard(this, R.id.custom_keyboard_view);
        Keyboard hexKeyboard = keyboard.createKeyboard(R.layout.keyboard_hex);
        keyboard.bindEditText(R.id.new_decoder_field, hexKeyboard);

        groupSpinner = (Spinner)findViewById(R.id.new_decoder_group_spinner);
        satelliteSpinner = (Spinner)findViewById(R.id.new_decoder_station_group_spinner);

        station2Layout = findViewById(R.id.new_decoder_station2_view);
        station3Layout = findViewById(R.id.new_decoder_station3_view);
        station4Layout = findViewById(R.id.new_decoder_station4_view);

        station1Label = (TextView)findViewById(R.id.new_decoder_station1_label);
        station2Label = (TextView)findViewById(R.id.new_decoder_station2_label);
        station3Label = (TextView)findViewById(R.id.new_decoder_station3_label);
        station4Label = (TextView)findViewById(R.id.new_decoder_station4_label);

        station1Button = (Button)findViewById(R.id.new_decoder_station1_button);
        station2Button = (Button)findViewById(R.id.new_decoder_station2_button);
        station3Button = (Button)findViewById(R.id.new_decoder_station3_button);
        station4Button = (Button)findViewById(R.id.new_decoder_station4_button);

        station1Field = (EditText)findViewById(R.id.new_decoder_station1_field);
        station2Field = (EditText)findViewById(R.id.new_decoder_station2_field);
        station3Field = (EditText)findViewById(R.id.new_decoder_station3_field);
        station4Field = (EditText)findViewById(R.id.new_decoder_station4_field);

        Keyboard numKeyboard = keyboard.createKeyboard(R.layout.keybaord_num);
        keyboard.bindEditText(R.id.new_decoder_station1_field, numKeyboard);
        keyboard.bindEditText(R.id.new_decoder_station2_field, numKeyboard);
        keyboard.bindEditText(R.id.new_decoder_station3_field, numKeyboard);
        keyboard.bindEditText(R.id.new_decoder_station4_field, numKeyboard);

        offset1Toggle = (ToggleButton)findViewById(R.id.new_decoder_offset1);
        offset2Toggle = (ToggleButton)findViewById(R.id.new_decoder_offset2);
        offset4Toggle = (ToggleButton)findViewById(R.id.new_decoder_offset4);

        // Starts with the four-offset toggle, so offsetCount is 4 and all station rows are
        // visible.
        numberOffsetsChanged(offset4Toggle);
        addFieldWatchers();
        // Groups load from the local database at once, and again when the satellite sync reports
        // back through either callback, so the spinners pick up synced rows.
        loadGroups();
        WebService.getInstance().loadSatellites(false, new WebService.SyncCallback() {
            @Override
            public void onResult(boolean isUnauthorized, boolean isTimeout) {
                loadGroups();
            }

            @Override
            public void onComplete() {
                loadGroups();
            }
        });

        // After the station sync, the free-number list is rebuilt for the current satellite.
        // Auto-fill still runs only if the user has not typed in the fields.
        WebService.getInstance().loadStations(false, new WebService.SyncCallback() {
            @Override
            public void onResult(boolean isUnauthorized, boolean isTimeout) {
                loadStations();
            }

            @Override
            public void onComplete() {
                loadStations();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("New Decoder");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_save);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                didHandle = true;
                break;
            case R.id.menu_save:
                saveDecoder();
                didHandle = true;
                break;
            default:
                didHandle = super.onOptionsItemSelected(item);
                break;
        }

        return didHandle;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the custom keyboard if it is showing, and leaves the screen only when
        // the keyboard is already hidden.
        if (keyboard.isKeyboardVisible()) {
            keyboard.hideKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handle Intent
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult gives null for results that are not from the barcode scanner. A null
        // content, as from a cancelled scan, is ignored.
        if (result != null) {
            if (result.getContents() != null) {
                String address = result.getContents();
                if (isValidAddress(address)) {
                    // A valid scan longer than the length limit loses its first character; e.g.
                    // with a limit of 5, a scan of 0A1B2C fills the field with A1B2C.
                    if (address.length() > AppPreferences.getSatelliteVariant()) {
                        addressField.setText(address.substring(1));
                    } else {
                        addressField.setText(address);
                    }
                } else {
                    // The invalid-address alert appears after 1000 ms on whichever activity
                    // AppDelegate reports as current, not on this instance directly.
                    Consts.UIDelay(1000, new Consts.UIDelayCallback() {
                        @Override
                        public void onDelayFinished() {
                            AppDelegate.showAlert(R.string.global_decoder_invalid_address_title, R.string.global_decoder_invalid_address_message, AppDelegate.getCurrentActivity());
                        }
                    });
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isValidAddress(String address) {
        // Accepts 1 to 6 characters made only of digits and uppercase A-F. Length is measured on
        // the trimmed text but the pattern must match the whole string, so "A1B2" passes while
        // "a1b2" and "A1B2 " fail.
        String regex = "[A-F0-9]+";
        boolean isValid;

        isValid = (address.trim().length() > 0);
        isValid &= (address.trim().length() <= 6);
        isValid &= address.matches(regex);

        return isValid;
    }
    
    private void addFieldWatchers() {
        for (int i=0; i < 4; i++) {
            // Every field gets the same watcher. A change made by typing sets userEdited, and all
            // four labels are recomputed, because a number in one field can make a later field a
            // duplicate.
            getField(i).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!settingText) {
                        userEdited = true;
                    }
                    for (int j = 0; j < 4; j++) {
                        updateStatus(j);
                    }
                }
            });
        }
    }

    private void loadGroups() {
        // prepare the groups for loading
        groups = new Group().findAll(Arrays.asList(new SortOrder("groupNum", true)));
        standaloneMode = false;

        // if the selected group had no satellites, fall back to manual group entry
        if (satellitesEmpty) {
            standaloneMode = true;
            satellitesEmpty = false;
        }

        // if there are no groups, user must manually set groups
        if (groups == null || groups.size() <= 0) {
            standaloneMode = true;
        }

        List<String> groupNumbers = new ArrayList<String>();

        // if standalone mode, let user make all the manual changes
        if (standaloneMode) {
            stations = null;
            // offer groups 1-9
            for (int i = 1; i <= 9; i++) {
                groupNumbers.add(String.valueOf(i));
            }
            // otherwise use the stored groups
        } else {
            for (Group group : groups) {
                groupNumbers.add(String.valueOf(group.groupNum));
            }
        }

        // The listener hands the chosen position to loadSatellites. Outside standalone mode it
        // indexes groups; in standalone mode position 0 means group 1.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_center, groupNumbers);
        adapter.setDropDownViewResource(R.layout.spinner_center);
        groupSpinner.setAdapter(adapter);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadSatellites(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });
    }

    private void loadSatellites(int groupPosition) {
        List<String> satelliteNumbers = new ArrayList<String>();
        if (standaloneMode) {
            // Standalone positions map straight to numbers, so position 0 is group 1 and position
            // 8 is group 9.
            selectedGroupNum = groupPosition + 1;

            for (int i = 1; i <= 4; i++) {
                satelliteNumbers.add(String.valueOf(i));
            }
        } else {
            Group selectedGroup = groups.get(groupPosition);
            selectedGroupNum = selectedGroup.groupNum;
            // These are the satellites whose groupID matches the selected group, sorted by
            // satelliteNum ascending; satellite spinner positions index this list.
            satellites = new Satellite().findAllWhere(Arrays.asList(new SortOrder("satelliteNum", true)), "groupID = " + String.valueOf(selectedGroup.groupID));

            // if there are no satellites, user must manually set satellites
            if ((satellites == null) || (satellites.size() <= 0)) {
                satellitesEmpty = true;
                // reload the group so we can show UI for manual configuration
                loadGroups();
                // The satellite spinner is left as it was here. The rebuilt group list in
                // standalone mode calls back into this method, which then offers satellites 1-4.
                return;
            }

            for (Satellite satellite : satellites) {
                satelliteNumbers.add(String.valueOf(satellite.satelliteNum));
            }
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_center, satelliteNumbers);
        adapter.setDropDownViewResource(R.layout.spinner_center);
        satelliteSpinner.setAdapter(adapter);
        satelliteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a different satellite number clears userEdited, so the station fields
                // are filled again. Reselecting the same number keeps the user's entries.
                if (standaloneMode) {
                    selectedSatellite = null;
                    if (selectedSatelliteNum != (position + 1)) {
                        userEdited = false;
                    }
                    selectedSatelliteNum = position + 1;
                } else {
                    Satellite newSatellite = satellites.get(position);
                    if (selectedSatelliteNum != newSatellite.satelliteNum) {
                        userEdited = false;
                    }
                    selectedSatelliteNum = newSatellite.satelliteNum;
                    selectedSatellite = newSatellite;
                }
                loadStations();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do here
            }
        });
    }

    private void loadStations() {
        stationNums = new ArrayList<Integer>();

        // Stored rows are used only when a satellite row is selected, outside standalone mode, and
        // when at least one stored station has offline == 0. Otherwise every number from 1 to 800
        // counts as free.
        if (selectedSatellite != null && !standaloneMode && new Station().fetchAll("offline == 0").size() > 0) {
            // Free stations are those on this satellite whose decoderAddress is 0. saveDecoder
            // sets that field on each station it saves.
            stations = new Station().fetchAll("satellite = " + String.valueOf(selectedSatellite.satelliteID) + " AND decoderAddress = 0");
            if (stations != null) {
                for (Station station : stations) {
                    stationNums.add(station.stationNum);
                }
            }
        } else {
            stations = null;
            for (int i = 1; i <= 800; i++) {
                stationNums.add(i);
            }
        }

        // fillStationOffsets needs this ascending order, because it finds runs by comparing each
        // number with the next one expected.
        Collections.sort(stationNums);
        refreshOffsets();
    }

    private void refreshOffsets() {
        // unless the user typed stations, fill the fields with free consecutive stations, largest runs first
        if (!userEdited) {
            // Fields that no run reaches keep their previous text.
            List<Integer> stationList = new ArrayList<Integer>();
            // Run lengths go from 4 down to 1, each repeated while it still fits in four fields.
            // E.g. with free stations 3,4,5,9,10 there is no run of 4, so 3,4,5 fill fields 1-3
            // and the single-station pass puts 9 in field 4.
            for (int i = 4; i > 0; i--) {
                // Starting at -1 guarantees at least one attempt per run length, and the loop
                // stops once a pass adds nothing.
                int previousCount = -1;
                while ((i + stationList.size() <= 4) && (previousCount != stationList.size())) {
                    previousCount = stationList.size();
                    stationList = fillStationOffsets(i, stationList);
                }
            }
        }

        // Labels are refreshed even when the user has edited the fields, since the free-station
        // list may have changed.
        for (int i = 0; i < 4; i++) {
            updateStatus(i);
        }
    }

    /**
     * Sets one field's label and returns whether its number can be used. The number must be 1 to
     * 800 and, outside test mode, in the free list and unequal to any earlier field. An empty
     * field reads as 0 and shows as invalid.
     */
    private boolean updateStatus(int offset) {
        boolean isValid = false;
        TextView label = getLabel(offset);
        int stationNum = getOffsetValue(offset);

        if (stationNum >= 1 && stationNum <= 800) {
            // Test mode skips both the free-list check and the duplicate check.
            if (AppPreferences.isTestMode()) {
                label.setText(getString(R.string.new_decoder_station_available));
                isValid = true;
            } else if (!isStationInList(stationNum) || isDuplicateOffset(offset)) {
                label.setText(getString(R.string.new_decoder_station_used));
            } else {
                label.setText(getString(R.string.new_decoder_station_available));
                isValid = true;
            }
        } else {
            label.setText(getString(R.string.new_decoder_station_invalid));
        }

        return isValid;
    }

    private boolean isDuplicateOffset(int offset) {
        boolean isDupe = false;
        int stationNum = getOffsetValue(offset);

        // Only earlier fields are compared, so the first of two equal numbers stays available and
        // the later one is marked used; e.g. fields 12, 12 give available, used.
        for (int i  = 0; i < offset; i++) {
            int curStationNum = getOffsetValue(i);
            if (stationNum == curStationNum) {
                isDupe = true;
                break;
            }
        }

        return isDupe;
    }

    private int getOffsetValue(int offset) {
        EditText stationField = getField(offset);
        int stationNum = 0;
        // Empty text yields 0, which updateStatus treats as out of range.
        if (!stationField.getText().toString().isEmpty()) {
            stationNum = Integer.valueOf(stationField.getText().toString());
        }

        return stationNum;
    }

    private boolean isStationInList(int station) {
        return stationNums.contains(station);
    }

    // looks for a run of offsetCount consecutive free stations and writes it into the next empty fields
    private List<Integer> fillStationOffsets(int offsetCount, List<Integer> offsetList) {
        int start = 0;
        int count = 0;

        if (stationNums != null) {
            for (Integer station : stationNums) {
                // A number already placed in a field breaks the current run, so the next run
                // starts after it.
                if (offsetList.contains(station)) {
                    count = 0;
                } else if (count == 0) {
                    start = station;
                    count++;
                } else if (((start + count) == station)) {
                    count++;
                } else {
                    start = station;
                    count = 1;
                }

                // The first run that reaches the wanted length wins, so lower station numbers come
                // first.
                if (count == offsetCount) {
                    break;
                }
            }
        }

        // If no run of this length exists, nothing is written and the list comes back unchanged,
        // which ends the caller's loop for this length.
        if (count == offsetCount) {
            for (int i = 0; i < offsetCount; i++) {
                // Each write goes into the next unused field, whose index is the current list
                // size, with settingText set so the watcher does not mark the fields as
                // user-edited.
                settingText = true;
                getField(offsetList.size()).setText(String.valueOf(start + i));
                settingText = false;
                offsetList.add(start + i);
            }
        }

        return offsetList;
    }

    private EditText getField(int offset) {
        // Indexes 0-2 pick the first three fields; any other index returns the fourth. getLabel
        // maps labels the same way.
        return (offset == 0 ? station1Field : (offset == 1 ? station2Field : (offset == 2 ? station3Field : station4Field)));
    }

    private TextView getLabel(int offset) {
        return (offset == 0 ? station1Label : (offset == 1 ? station2Label : (offset == 2 ? station3Label : station4Label)));
    }

    private Station findStation(int offset) {
        Station station = null;

        // Looks up the stored station with the field's number on the selected satellite. It
        // returns null in standalone mode, when no satellite is selected, or when no row matches.
        if (!standaloneMode && selectedSatellite != null) {
            int stationNum = Integer.valueOf(getField(offset).getText().toString());
            station = (Station)new Station().fetchFirst("satellite = " + String.valueOf(selectedSatellite.satelliteID) + " AND stationNum = " + String.valueOf(stationNum));
        }

        return station;
    }

    private Station findOrCreateStation(int offset) {
        Station station = findStation(offset);
        // With no matching row, a new station is built offline from the selected group and
        // satellite numbers and the field's number. Either way infoChanged is set before the
        // station is returned for saving.
        if (station == null) {
            station = new Station();
            station.initDefaults();
            station.offline = true;
            station.groupNum = selectedGroupNum;
            station.satelliteNum = selectedSatelliteNum;
            station.stationNum = Integer.valueOf(getField(offset).getText().toString());
        }
        station.infoChanged = true;
        return station;
    }

    private void saveDecoder() {
        // Only an empty address is rejected here; the full pattern check runs only on scanned
        // addresses.
        if (!addressField.getText().toString().isEmpty()) {
            boolean canSave = true;
            // Only the first offsetCount fields are checked and saved. The check stops at the
            // first field updateStatus rejects, whose label then shows the reason.
            for (int i = 0; i < offsetCount; i++) {
                if (!updateStatus(i)) {
                    canSave = false;
                    break;
                }
            }

            if (canSave) {
                String address = addressField.getText().toString();
                Decoder decoder = new Decoder();
                // The station loop below reads decoder.decoderID, so this setter must run first.
                decoder.setDecoderID(address);
                decoder.dirty = true;
                decoder.userList = true;
                decoder.replacement = false;
                decoder.groupNum = selectedGroupNum;
                decoder.satelliteNum = selectedSatelliteNum;

                for (int i = 0; i < offsetCount; i++) {
                    Station station = findOrCreateStation(i);
                    // Each station records the decoder and its 1-based offset, and the decoder's
                    // matching stationOffset slot gets the station number.
                    station.decoderAddress = decoder.decoderID;
                    station.decoderStationOffset = i + 1;

                    if (i == 0) {
                        decoder.stationOffset1 = station.stationNum;
                    } else if (i == 1) {
                        decoder.stationOffset2 = station.stationNum;
                    } else if (i == 2) {
                        decoder.stationOffset3 = station.stationNum;
                    } else if (i == 3) {
                        decoder.stationOffset4 = station.stationNum;
                    }
                    station.save();
                }

                // The decoder is inserted only after every station in use has been saved.
                decoder.insert();
                AppDelegate.showMessage(R.string.new_decoder_saved);
                finish();
            } else {
                // station is invalid
                AppDelegate.showAlert(R.string.new_decoder_station_test_invalid_title, R.string.new_decoder_station_test_invalid_message, this);
            }
        } else {
            // decoder address is invalid
            AppDelegate.showAlert(R.string.global_decoder_invalid_address_title, R.string.global_decoder_invalid_address_message, this);
        }
    }

    /* ACTIONS */

    public void cameraAction(View view) {
        // Starts the barcode scanner for 1D formats with the beep off; the scanned text arrives in
        // onActivityResult.
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        intentIntegrator.setPrompt(getString(R.string.global_scan_barcode));
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.initiateScan();
    }

    public void numberOffsetsChanged(View view) {
        // All three toggles are cleared before the tapped one is checked, so they act as one
        // choice even when the tapped toggle was already on.
        offset1Toggle.setChecked(false);
        offset2Toggle.setChecked(false);
        offset4Toggle.setChecked(false);

        ToggleButton button = (ToggleButton)view;
        button.setChecked(true);

        // Row 1 is always shown. Two offsets show row 2, and four show rows 2-4. A toggle other
        // than these three leaves offsetCount and the rows as they were.
        if (view == offset1Toggle) {
            offsetCount = 1;
            station2Layout.setVisibility(View.GONE);
            station3Layout.setVisibility(View.GONE);
            station4Layout.setVisibility(View.GONE);
        } else if (view == offset2Toggle) {
            offsetCount = 2;
            station2Layout.setVisibility(View.VISIBLE);
            station3Layout.setVisibility(View.GONE);
            station4Layout.setVisibility(View.GONE);
        } else if (view == offset4Toggle) {
            offsetCount = 4;
            station2Layout.setVisibility(View.VISIBLE);
            station3Layout.setVisibility(View.VISIBLE);
            station4Layout.setVisibility(View.VISIBLE);
        }
    }

    public void testButtonAction(View view) {
        // Testing a station needs a non-empty address and a station field that passes
        // updateStatus.
        if (addressField.getText().toString().isEmpty()) {
            // let the user know the decoder address is invalid
            AppDelegate.showAlert(R.string.global_decoder_invalid_address_title, R.string.global_decoder_invalid_address_message, this);
        } else {
            int offset = 0;
            // Buttons 2-4 map to offsets 1-3; any other view, including the first button, tests
            // offset 0.
            if (view == station2Button) {
                offset = 1;
            } else if (view == station3Button) {
                offset = 2;
            } else if (view == station4Button) {
                offset = 3;
            }

            if (updateStatus(offset)) {
                Intent intent = new Intent(this, TestStationActivity.class);
                // StationOffset is 1-based, as is decoderStationOffset when saving.
                intent.putExtra("StationOffset", offset+1);
                intent.putExtra("DecoderAddress", addressField.getText().toString());
                // A stored station supplies its own station, satellite and group numbers.
                // Otherwise they come from the field and the current spinner choices.
                Station station = findStation(offset);
                if (station != null) {
                    intent.putExtra("StationNum", station.stationNum);
                    intent.putExtra("SatelliteNum", station.satelliteNum);
                    intent.putExtra("GroupNum", station.groupNum);
                } else {
                    intent.putExtra("StationNum", Integer.valueOf(getField(offset).getText().toString()));
                    intent.putExtra("SatelliteNum", selectedSatelliteNum);
                    intent.putExtra("GroupNum", selectedGroupNum);
                }
                startActivity(intent);
            } else {
                // let the user know the test was unsuccessful
                AppDelegate.showAlert(R.string.new_decoder_station_test_invalid_title, R.string.new_decoder_station_test_invalid_message, this);
            }
        }
    }

}
