/*
 * Lets the user swap an existing decoder for a new one. onCreate loads the old decoder from the
 * "OldDecoder" id extra, shows its address, group, satellite and up to four station offsets, and
 * caps the new-address field at the satellite-variant length. The new address is typed on the hex
 * keyboard or comes back from a 1D barcode scan in onActivityResult. Test buttons open
 * TestStationActivity for one station slot using the typed address. The replace button copies the
 * old decoder's location and station layout onto a local record for the new address, saves it, and
 * sends it through WebService, returning to HomeActivity on success.
 */
package com.prisafen.torolynxbarcode.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bitsuites.util.Consts;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prisafen.torolynxbarcode.AppDelegate;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Station;
import com.prisafen.torolynxbarcode.R;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AnalyticsTracker;
import com.prisafen.torolynxbarcode.util.AppPreferences;
import com.prisafen.torolynxbarcode.util.CustomKeyboard;

public class ReplaceDecoderActivity extends Activity {
  EditText addressField;
  CustomKeyboard keyboard;
  TextView oldAddressLabel;
  TextView groupLabel;
  TextView stationGroupLabel;
  View station1View;
  View station2View;
  View station3View;
  View station4View;

  TextView station1Label;
  TextView station2Label;
  TextView station3Label;
  TextView station4Label;

  Button test1Button;
  Button test2Button;
  Button test3Button;
  Button test4Button;

  /**
   * Loaded once in onCreate; populateLabels, getStation, testButtonAction and replaceDecoderAction
   * all read it, so it must be set before any of them run.
   */
  Decoder currentDecoder;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_replace_decoder);

    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setDisplayShowHomeEnabled(false);

    addressField = (EditText)findViewById(R.id.replace_decoder_new_decoder_field);
    // The satellite variant serves as the maximum number of characters the field accepts; with a
    // value of 5, "ABCDE" fits but a sixth character is blocked.
    int countOfDigits = AppPreferences.getSatelliteVariant();
    InputFilter[] filterArray = new InputFilter[1];
    filterArray[0] = new InputFilter.LengthFilter(countOfDigits);
    addressField.setFilters(filterArray);

    // Binds the hex key layout to the address field, so typed input is limited to what that layout
    // offers.
    keyboard = new CustomKeyboard(this, R.id.custom_keyboard_view);
    keyboard.bindEditText(R.id.replace_decoder_new_decoder_field, keyboard.createKeyboard(R.layout.keyboard_hex));

    oldAddressLabel = (TextView)findViewById(R.id.replace_decoder_old_address_label);
    groupLabel = (TextView)findViewById(R.id.replace_decoder_group_label);
    stationGroupLabel = (TextView)findViewById(R.id.replace_decoder_station_group_label);
    station1View = findViewById(R.id.replace_decoder_station1_view);
    station2View = findViewById(R.id.replace_decoder_station2_view);
    station3View = findViewById(R.id.replace_decoder_station3_view);
    station4View = findViewById(R.id.replace_decoder_station4_view);
    station1Label = (TextView)findViewById(R.id.replace_decoder_station1_label);
    station2Label = (TextView)findViewById(R.id.replace_decoder_station2_label);
    station3Label = (TextView)findViewById(R.id.replace_decoder_station3_label);
    station4Label = (TextView)findViewById(R.id.replace_decoder_station4_label);

    test1Button = (Button)findViewById(R.id.replace_decoder_test1_button);
    test2Button = (Button)findViewById(R.id.replace_decoder_test2_button);
    test3Button = (Button)findViewById(R.id.replace_decoder_test3_button);
    test4Button = (Button)findViewById(R.id.replace_decoder_test4_button);

    // Id of the decoder being replaced, with -1 if the extra is absent; getExtras() itself is
    // assumed to be non-null.
    long id = getIntent().getExtras().getLong("OldDecoder", -1);

    currentDecoder = (Decoder) new Decoder().fetchFirst( "decoderID = " + id);

    populateLabels();
  }

  @Override
  protected void onResume() {
    super.onResume();

    AnalyticsTracker.trackScreen("Replace Decoder");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // A first back press only dismisses the custom keyboard when it is showing; leaving the screen
    // takes a second press.
    if (keyboard.isKeyboardVisible()) {
      keyboard.hideKeyboard();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // parseActivityResult gives null for results that are not from the scanner, so those skip
    // straight to super.
    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    if (scanResult != null) {
      if (null != scanResult.getContents()) {
        final String result = scanResult.getContents();
        // A scan must be 1 to 6 uppercase hex characters; when it is longer than the satellite
        // variant, the first character is dropped, e.g. variant 5 and scan "0ABCDE" put "ABCDE" in
        // the field.
        if (isValidAddress(result)) {
          if (result.length() > AppPreferences.getSatelliteVariant()) {
            addressField.setText(result.substring(1));
          } else {
            addressField.setText(result);
          }
        } else {
          // The invalid-address alert waits 1000 ms and is shown on whichever activity AppDelegate
          // reports as current at that moment.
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

  /**
   * Fills the header labels and hides each station row whose offset is zero or negative, so only
   * slots in use are shown and can be tested.
   */
  private void populateLabels() {
    oldAddressLabel.setText(currentDecoder.getDecoderIDHex());
    groupLabel.setText(String.valueOf(currentDecoder.groupNum));
    stationGroupLabel.setText(String.valueOf(currentDecoder.satelliteNum));

    if (currentDecoder.stationOffset1 > 0) {
      station1Label.setText(String.valueOf(currentDecoder.stationOffset1));
    } else {
      station1View.setVisibility(View.GONE);
    }

    if (currentDecoder.stationOffset2 > 0) {
      station2Label.setText(String.valueOf(currentDecoder.stationOffset2));
    } else {
      station2View.setVisibility(View.GONE);
    }

    if (currentDecoder.stationOffset3 > 0) {
      station3Label.setText(String.valueOf(currentDecoder.stationOffset3));
    } else {
      station3View.setVisibility(View.GONE);
    }

    if (currentDecoder.stationOffset4 > 0) {
      station4Label.setText(String.valueOf(currentDecoder.stationOffset4));
    } else {
      station4View.setVisibility(View.GONE);
    }
  }

  /**
   * Length is checked on the trimmed text but the pattern on the untrimmed text, so "ABC" passes
   * while " ABC", "abc" and "1234567" fail.
   */
  private boolean isValidAddress(String address) {
    return address.trim().length() > 0 && address.trim().length() <= 6 && address.matches("[A-F0-9]+");
  }

  /**
   * Turns the zero-based button index into the one-based station number passed to
   * Decoder.getStation; test button 1 gives index 0 and requests station 1.
   */
  private Station getStation(int offset) {
    return currentDecoder.getStation(offset + 1);
  }

  /**
   * Opens the ZXing scanner for one-dimensional formats without a beep; the scan comes back
   * through onActivityResult.
   */
  public void cameraAction(View view) {
    IntentIntegrator integrator = new IntentIntegrator(this);
    integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
    integrator.setPrompt(getString(R.string.global_scan_barcode));
    integrator.setBeepEnabled(false);
    integrator.initiateScan();
  }

  public void testButtonAction(View view) {
    // This test only checks that the field is not empty, not that it passes isValidAddress.
    if (addressField.getText().toString().isEmpty()) {
      AppDelegate.showAlert(R.string.global_decoder_invalid_address_title, R.string.global_decoder_invalid_address_message, this);
    } else {
      // Any view other than test buttons 2 to 4 falls through to offset 0, the first slot.
      int offset = 0;
      if (view == test2Button) {
        offset = 1;
      } else if (view == test3Button) {
        offset = 2;
      } else if (view == test4Button) {
        offset = 3;
      }

      // Sends the one-based offset, the new address as typed and the group, satellite and station
      // numbers taken from the old decoder's station in that slot.
      Intent intent = new Intent(this, TestStationActivity.class);
      intent.putExtra("StationOffset", offset + 1);
      intent.putExtra("DecoderAddress", addressField.getText().toString());
      Station station = getStation(offset);
      intent.putExtra("StationNum", station.stationNum);
      intent.putExtra("SatelliteNum", station.satelliteNum);
      intent.putExtra("GroupNum", station.groupNum);
      startActivity(intent);
    }
  }

  public void replaceDecoderAction(View view) {
    // Saving only proceeds for a 1 to 6 character uppercase hex address.
    if (!isValidAddress(addressField.getText().toString())) {
      AppDelegate.showAlert(R.string.global_decoder_invalid_address_title, R.string.global_decoder_invalid_address_message, this);
    }
    else {
      final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.replacement_decoder_updating));

      String address = addressField.getText().toString();
      // The typed address is read as base 16 to find an existing record, e.g. "1A2B" gives
      // decoderID 6699.
      Decoder decoder = (Decoder) new Decoder().fetchFirst("decoderID = " + Long.parseLong(address, 16));
      // A new Decoder is inserted only when no row has that id; an existing row is updated in
      // place.
      Boolean shouldInsert = false;
      if (null == decoder) {
        shouldInsert = true;
        decoder = new Decoder();
        decoder.setDecoderID(address);
      }
      // Flags are set and the record is saved locally before the server call, so the local row
      // exists whatever the server answers.
      decoder.dirty = true;
      decoder.userList = false;
      decoder.replacement = true;
      decoder.latitude = currentDecoder.latitude;
      decoder.longitude = currentDecoder.longitude;
      // Copies location, group, satellite and all four offsets so the new decoder takes over the
      // old one's slots unchanged.
      decoder.groupNum = currentDecoder.groupNum;
      decoder.satelliteNum = currentDecoder.satelliteNum;
      decoder.stationOffset1 = currentDecoder.stationOffset1;
      decoder.stationOffset2 = currentDecoder.stationOffset2;
      decoder.stationOffset3 = currentDecoder.stationOffset3;
      decoder.stationOffset4 = currentDecoder.stationOffset4;

      if (shouldInsert){
        decoder.insert();
      } else {
        decoder.update();
      }

      // onBoolean receives the server's answer and onResult receives the kind of failure; both
      // paths dismiss the progress dialog first.
      WebService.getInstance().sendReplacementDecoder(decoder, new WebService.BooleanCallback() {
        @Override
        public void onBoolean(Boolean result) {
          progressDialog.dismiss();
          if (result) {
            new AlertDialog.Builder(ReplaceDecoderActivity.this)
                    .setTitle(R.string.global_processed_title)
                    .setMessage(R.string.global_processed_message)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent(ReplaceDecoderActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                      }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ReplaceDecoderActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                      }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
          } else {
            AppDelegate.showAlert(R.string.global_not_processed_title, R.string.global_not_processed_message, ReplaceDecoderActivity.this);
          }
        }

        @Override
        public void onResult(boolean isAuthorizationError, boolean isTimeout) {
          progressDialog.dismiss();
          // An authorization error logs the user out; otherwise a timeout and any other failure
          // get different alerts.
          if (isAuthorizationError) {
            AppDelegate.showMessage(R.string.global_unauthorized);
            ((AppDelegate) getApplication()).logout();
          }
          else if (isTimeout) {
            AppDelegate.showAlert(R.string.global_timeout_title, R.string.global_timeout_message, ReplaceDecoderActivity.this);
          } else {
            AppDelegate.showAlert(R.string.global_submission_error_title, R.string.global_submission_error_message, ReplaceDecoderActivity.this);
          }
        }
      });
    }
  }
}
