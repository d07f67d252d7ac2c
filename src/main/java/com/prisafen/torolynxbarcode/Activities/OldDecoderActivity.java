/*
 * Lets the user type or scan the address of an existing decoder and asks the web service for it.
 * If the decoder is found, ReplaceDecoderActivity opens with its ID. A full sync starts when the
 * screen is created. The Done button is enabled only while WebService reports a connection:
 * onResume checks once and registers a receiver for connectivity broadcasts, which onPause
 * removes. Typed and scanned addresses pass the same hex pattern check before any lookup.
 */
package com.prisafen.torolynxbarcode.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bitsuites.util.Consts;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prisafen.torolynxbarcode.AppDelegate;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.R;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AnalyticsTracker;
import com.prisafen.torolynxbarcode.util.AppPreferences;
import com.prisafen.torolynxbarcode.util.CustomKeyboard;

public class OldDecoderActivity extends Activity {

    EditText addressField;
    CustomKeyboard keyboard;
    Button doneButton;

    /**
     * Recomputes the Done button each time a ConnectivityStatusChangedNotification broadcast
     * arrives while the receiver is registered.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDoneButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_decoder);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        addressField = (EditText)findViewById(R.id.old_decoder_field);

        // The typed length is capped by getSatelliteVariant(), and the cap also applies to scanned
        // text set into the field.
        int lengthFilter = AppPreferences.getSatelliteVariant();
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(lengthFilter);
        addressField.setFilters(filterArray);

        doneButton = (Button)findViewById(R.id.old_decoder_done_button);

        keyboard = new CustomKeyboard(this, R.id.custom_keyboard_view);
        keyboard.bindEditText(R.id.old_decoder_field, keyboard.createKeyboard(R.layout.keyboard_hex));

        // No callback is passed, so nothing on this screen waits for the sync.
        WebService.getInstance().syncAll(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("Find Decoder");
        refreshDoneButton();
        // The receiver is registered here and removed in onPause, so the button follows
        // connectivity only while the screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("ConnectivityStatusChangedNotification"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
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
        // Results that are not from the scanner, or have no content, are ignored. A valid address
        // longer than the length limit drops its first character before it fills the field.
        if (result != null) {
            if (result.getContents() != null) {
                String address = result.getContents();
                if (isValidAddress(address)) {
                    if (address.length() > AppPreferences.getSatelliteVariant()) {
                        addressField.setText(address.substring(1));
                    } else {
                        addressField.setText(address);
                    }
                } else {
                    // A scan that fails the pattern gets the invalid-address alert after 1000 ms,
                    // on AppDelegate's current activity.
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
     * Accepts 1 to 6 characters of digits and uppercase A-F, with no space anywhere in the string;
     * e.g. "0A1B" passes, "0a1b" fails.
     */
    private boolean isValidAddress(String address) {
        String regex = "[A-F0-9]+";
        boolean isValid;

        isValid = (address.trim().length() > 0);
        isValid &= (address.trim().length() <= 6);
        isValid &= address.matches(regex);

        return isValid;
    }

    public void refreshDoneButton() {
        doneButton.setEnabled(WebService.getInstance().isConnected());
    }

    public void cameraAction(View view) {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        intentIntegrator.setPrompt(getString(R.string.global_scan_barcode));
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.initiateScan();
    }

    public void findDecoderAction(View view) {
        // The pattern check runs before any network call, so an empty or lowercase address never
        // reaches scanDecoder.
        if (!isValidAddress(addressField.getText().toString())) {
            AppDelegate.showAlert(R.string.global_decoder_invalid_address_title, R.string.global_decoder_invalid_address_message, this);
        } else {
            // Both callbacks dismiss this dialog first, whether the lookup answers or the request
            // fails.
            final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.old_decoder_searching));
            WebService.getInstance().scanDecoder(addressField.getText().toString(), new WebService.DecoderCallback() {
                @Override
                public void onDecoder(Decoder decoder) {
                    dialog.dismiss();
                    // A null decoder means the address was not found. Otherwise only its decoderID
                    // is passed on, under the OldDecoder extra.
                    if (decoder == null) {
                        AppDelegate.showAlert(R.string.old_decoder_address_not_found_title, R.string.old_decoder_address_not_found_message, OldDecoderActivity.this);
                    } else {
                        Intent intent = new Intent(OldDecoderActivity.this, ReplaceDecoderActivity.class);
                        intent.putExtra("OldDecoder", decoder.decoderID);
                        startActivity(intent);
                    }
                }

                @Override
                public void onResult(boolean isUnauthorized, boolean isTimeout) {
                    dialog.dismiss();

                    // An unauthorized response shows a message and logs the user out. Timeouts and
                    // all other failures only show an alert.
                    if (isUnauthorized) {
                        AppDelegate.showMessage(R.string.global_unauthorized);
                        ((AppDelegate)getApplication()).logout();
                    } else if (isTimeout) {
                        AppDelegate.showAlert(R.string.global_timeout_title, R.string.global_timeout_message, OldDecoderActivity.this);
                    } else {
                        AppDelegate.showAlert(R.string.global_submission_error_title, R.string.global_submission_error_message, OldDecoderActivity.this);
                    }
                }
            });

        }
    }

}
