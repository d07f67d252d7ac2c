/*
 * Lets the user switch one decoder station on or off remotely. onCreate reads the decoder address,
 * the one-based station offset and the station's group, satellite and station numbers from the
 * intent extras and shows them. testStationAction sends these values with the on or off choice to
 * WebService.testStation and shows an alert for the outcome. Both buttons are enabled only while
 * WebService reports a connection, checked again in onResume and on each connectivity broadcast
 * while the screen is visible.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prisafen.torolynxbarcode.AppDelegate;
import com.prisafen.torolynxbarcode.R;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AnalyticsTracker;

public class TestStationActivity extends Activity {
  Button onButton;
  Button offButton;

  int stationNum;
  int satelliteNum;
  int groupNum;

  private String decoderAddress;
  /**
   * One-based offset from the caller, 1 to 4 from ReplaceDecoderActivity; 0 when the extra is
   * missing. It is sent to the server as a string.
   */
  int stationOffset = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test_station);

    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setDisplayShowHomeEnabled(false);

    onButton = (Button)findViewById(R.id.test_station_on_button);
    offButton = (Button)findViewById(R.id.test_station_off_button);

    // Missing extras fall back to an empty string or 0; getExtras() itself is assumed to be
    // non-null.
    decoderAddress = getIntent().getExtras().getString("DecoderAddress", "");
    stationOffset = getIntent().getExtras().getInt("StationOffset", 0);

    stationNum = getIntent().getExtras().getInt("StationNum", 0);
    satelliteNum = getIntent().getExtras().getInt("SatelliteNum", 0);
    groupNum = getIntent().getExtras().getInt("GroupNum", 0);

    populateLabels();
  }

  @Override
  protected void onResume() {
    super.onResume();

    AnalyticsTracker.trackScreen("Test Decoder");

    refreshButtons();

    // Paired with the unregister in onPause, so broadcasts are handled only while visible;
    // refreshButtons above catches changes made while paused.
    LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("ConnectivityStatusChangedNotification"));
  }

  @Override
  protected void onPause() {
    super.onPause();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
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

  private void populateLabels() {
    TextView groupLabel = (TextView)findViewById(R.id.test_station_group_label);
    TextView stationGroupLabel = (TextView)findViewById(R.id.test_station_station_group_label);
    TextView stationLabel = (TextView)findViewById(R.id.test_station_station_label);
    TextView serialLabel = (TextView)findViewById(R.id.test_station_serial_number_label);
    TextView offsetLabel = (TextView)findViewById(R.id.test_station_offset_label);

    groupLabel.setText(String.valueOf(groupNum));
    stationGroupLabel.setText(String.valueOf(satelliteNum));
    stationLabel.setText(String.valueOf(stationNum));
    serialLabel.setText(decoderAddress);
    offsetLabel.setText(String.valueOf(stationOffset));
  }

  public void refreshButtons() {
    onButton.setEnabled(WebService.getInstance().isConnected());
    // The off button copies the on button's state, so both follow connectivity together.
    offButton.setEnabled(onButton.isEnabled());
  }

  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshButtons();
    }
  };

  public void testStationAction(View view) {
    final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.test_station_testing));
    // Both buttons share this handler; comparing the view with onButton gives true for on and
    // false for any other view, offButton included.
    WebService.getInstance().testStation(groupNum, satelliteNum, decoderAddress, String.valueOf(stationOffset), (view == onButton), new WebService.BooleanCallback() {
      @Override
      public void onBoolean(Boolean result) {
        progressDialog.dismiss();
        if (result) {
          AppDelegate.showAlert(R.string.global_processed_title, R.string.global_processed_message, TestStationActivity.this);
        } else {
          AppDelegate.showAlert(R.string.global_not_processed_title, R.string.global_not_processed_message, TestStationActivity.this);
        }
      }

      @Override
      public void onResult(boolean isAuthorizationError, boolean isTimeout) {
        progressDialog.dismiss();
        // An authorization error logs the user out; otherwise a timeout and any other failure get
        // different alerts.
        if (isAuthorizationError) {
          AppDelegate.showMessage(R.string.global_unauthorized);
          ((AppDelegate) getApplication()).logout();
        } else {
          if (isTimeout) {
            AppDelegate.showAlert(R.string.global_timeout_title, R.string.global_timeout_message, TestStationActivity.this);
          } else {
            AppDelegate.showAlert(R.string.global_submission_error_title, R.string.global_submission_error_message, TestStationActivity.this);
          }
        }
      }
    });
  }
}
