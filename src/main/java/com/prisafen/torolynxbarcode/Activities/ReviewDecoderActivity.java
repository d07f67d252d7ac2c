/*
 * Lists pending stations through StationListAdapter under five sortable header buttons, and sends
 * them to the server or, when offline, writes them to a CSV file and hands it to a share intent.
 * sortOrder holds the sort state: each header action toggles its column between Up and Down, or
 * switches to Up from another column, and applySortOrder re-sorts the adapter, resets the titles,
 * marks the active header with an arrow and enables sending only when rows exist. A local
 * broadcast receiver, registered between onResume and onPause, relabels the send button when
 * connectivity changes. The new-list menu resets pending changes through WebService and reloads
 * the list.
 */
package com.prisafen.torolynxbarcode.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.prisafen.torolynxbarcode.AppDelegate;
import com.prisafen.torolynxbarcode.Database.ModelObjects.Decoder;
import com.prisafen.torolynxbarcode.R;
import com.prisafen.torolynxbarcode.adapters.StationListAdapter;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AnalyticsTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ReviewDecoderActivity extends Activity {
  Button groupButton;
  Button stationGroupButton;
  Button stationButton;
  Button serialButton;
  Button offsetButton;

  ListView reviewList;

  Button sendButton;

  StationListAdapter adapter;

  /**
   * Starting at OffsetUp means the serialAction call in onCreate lands on SerialUp, not
   * SerialDown.
   */
  private SortOrder sortOrder = SortOrder.OffsetUp;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_review_decoder);

    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setDisplayShowHomeEnabled(false);

    groupButton = (Button)findViewById(R.id.review_decoder_group_button);
    stationGroupButton = (Button)findViewById(R.id.review_decoder_station_group_button);
    stationButton = (Button)findViewById(R.id.review_decoder_station_button);
    serialButton = (Button)findViewById(R.id.review_decoder_serial_button);
    offsetButton = (Button)findViewById(R.id.review_decoder_offset_button);

    sendButton = (Button)findViewById(R.id.review_decoder_send_button);

    reviewList = (ListView)findViewById(R.id.review_decoder_reivew_list);
    adapter = new StationListAdapter(ReviewDecoderActivity.this, getLayoutInflater());
    reviewList.setAdapter(adapter);

    // Runs the first sort, which also sets the arrow and the send button's enabled state.
    serialAction(serialButton);
  }

  @Override
  protected void onResume() {
    super.onResume();

    AnalyticsTracker.trackScreen("Review Decoders");

    // Refreshed before registering the receiver, since connectivity broadcasts sent while paused
    // are not received.
    updateSendButton();

    // Unregistered in onPause, so the label only tracks connectivity while the screen is in front.
    LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("ConnectivityStatusChangedNotification"));
  }

  @Override
  protected void onPause() {
    super.onPause();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_new_list, menu);
    // Forces the new-list item into the action bar with its text shown.
    menu.findItem(R.id.menu_new_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handled items break out and return true; unknown ids are returned from super.
    switch (item.getItemId())
    {
    case android.R.id.home:
      finish();
      break;
    case R.id.menu_new_list:
      showNewListDialog();
      break;
    default:
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  //region SortOrder enum
  public enum SortOrder {
    /**
     * Each pair maps to one header button; the Satellite pair belongs to the station group column.
     */
    GroupUp,
    GroupDown,
    SatelliteUp,
    SatelliteDown,
    StationUp,
    StationDown,
    SerialUp,
    SerialDown,
    OffsetUp,
    OffsetDown,
  }
  //endregion

  private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateSendButton();
    }
  };

  /**
   * Titles are reset and line counts worked out before an arrow is added; the arrow suffix starts
   * with a space and would otherwise make every header count as two lines.
   */
  private void applySortOrder(SortOrder order) {
    sortOrder = order;
    adapter.sortBy(sortOrder);

    groupButton.setText(R.string.global_group);
    stationGroupButton.setText(R.string.global_station_group);
    stationButton.setText(R.string.global_station);
    serialButton.setText(R.string.review_decoder_serial);
    offsetButton.setText(R.string.global_offset);

    adjustButtonLines();

    switch (sortOrder) {
      case GroupUp:
        groupButton.setText(getString(R.string.global_group) + " \u25B2");
        break;
      case GroupDown:
        groupButton.setText(getString(R.string.global_group) + " \u25BC");
        break;
      case SatelliteUp:
        stationGroupButton.setText(getString(R.string.global_station_group) + " \u25B2");
        break;
      case SatelliteDown:
        stationGroupButton.setText(getString(R.string.global_station_group) + " \u25BC");
        break;
      case StationUp:
        stationButton.setText(getString(R.string.global_station) + " \u25B2");
        break;
      case StationDown:
        stationButton.setText(getString(R.string.global_station) + " \u25BC");
        break;
      case SerialUp:
        serialButton.setText(getString(R.string.review_decoder_serial) + " \u25B2");
        break;
      case SerialDown:
        serialButton.setText(getString(R.string.review_decoder_serial) + " \u25BC");
        break;
      case OffsetUp:
        offsetButton.setText(getString(R.string.global_offset) + " \u25B2");
        break;
      case OffsetDown:
        offsetButton.setText(getString(R.string.global_offset) + " \u25BC");
        break;
    }

    // Sending is enabled only when the adapter has at least one row; an empty list greys out the
    // button.
    if (adapter.getCount() > 0) {
      sendButton.setEnabled(true);
      sendButton.setTextColor(getResources().getColor(android.R.color.white));
    } else {
      sendButton.setEnabled(false);
      sendButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }
  }

  /**
   * Titles that contain a space may wrap to two lines; single-word titles are kept to one.
   */
  private void adjustButtonLines() {
    ArrayList<Button> buttons =  new ArrayList<Button>();

    buttons.add(groupButton);
    buttons.add(stationGroupButton);
    buttons.add(stationButton);
    buttons.add(serialButton);
    buttons.add(offsetButton);

    for (Button button : buttons) {
      if (button.getText().toString().contains(" ")) {
        button.setMaxLines(2);
      } else {
        button.setMaxLines(1);
      }
    }
  }

  public void showNewListDialog() {
    new AlertDialog.Builder(this)
            .setTitle(R.string.review_decoder_new_list_title)
            .setMessage(R.string.review_decoder_new_list_message)
            .setPositiveButton(R.string.review_decoder_delete_button, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
                // Clears pending changes, reloads the rows and reapplies the current order, so the
                // list, arrows and send button match the new state; Cancel does nothing.
                WebService.getInstance().resetStationInfoChanges();

                adapter.reload();
                applySortOrder(sortOrder);
              }})
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int whichButton)
              {
              }})
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
  }

  public void groupAction(View view) {
    // The same toggle is used for every header: from GroupUp it goes to GroupDown, and from any
    // other order, GroupDown included, it goes to GroupUp.
    if (sortOrder == SortOrder.GroupUp) {
      applySortOrder(SortOrder.GroupDown);
    } else {
      applySortOrder(SortOrder.GroupUp);
    }
  }

  public void stationGroupAction(View view) {
    if (sortOrder == SortOrder.SatelliteUp) {
      applySortOrder(SortOrder.SatelliteDown);
    } else {
      applySortOrder(SortOrder.SatelliteUp);
    }
  }

  public void stationAction(View view) {
    if (sortOrder == SortOrder.StationUp) {
      applySortOrder(SortOrder.StationDown);
    } else {
      applySortOrder(SortOrder.StationUp);
    }
  }

  public void serialAction(View view) {
    if (sortOrder == SortOrder.SerialUp) {
      applySortOrder(SortOrder.SerialDown);
    } else {
      applySortOrder(SortOrder.SerialUp);
    }
  }

  public void offsetAction(View view) {
    if (sortOrder == SortOrder.OffsetUp) {
      applySortOrder(SortOrder.OffsetDown);
    } else {
      applySortOrder(SortOrder.OffsetUp);
    }
  }

  /**
   * Only the label changes here; sendToLynxAction checks connectivity again when tapped.
   */
  public void updateSendButton() {
    if (WebService.getInstance().isConnected()) {
      sendButton.setText(R.string.review_decoder_send_button);
    } else {
      sendButton.setText(R.string.review_decoder_send_button_offline);
    }
  }

  public void exportCsv() {
    // Only decoders stored with userList = 1 are exported.
    Iterator iterator = new Decoder().fetchAll("userList = 1").iterator();

    String result = "GROUP,SATELLITE,STATION,DECODERADDRESS,DECODERSTATIONOFFSET";

    FileOutputStream out = null;
    File file = null;

    while (iterator.hasNext()) {
      // Each toCsv() result is appended directly after the header, which has no line break of its
      // own.
      result += ((Decoder) iterator.next()).toCsv();
    }

    // When external storage is not writable, file stays null and the error alert below is shown.
    File root = Environment.getExternalStorageDirectory();
    if (root.canWrite()){
      File dir = new File(root.getAbsolutePath() + "/OfflineCSVs");
      dir.mkdirs();
      // Written to OfflineCSVs/AddDecoders.csv under the storage root; a new FileOutputStream
      // replaces any earlier export.
      file = new File(dir, "AddDecoders.csv");
      try {
        out = new FileOutputStream(file);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        AppDelegate.showAlert(R.string.global_not_processed_title, R.string.global_not_processed_message, this);
        return;
      }

      try {
        out.write(result.getBytes());
      } catch (IOException e) {
        e.printStackTrace();
        // A failed write clears file so nothing is shared, but the stream is still closed below.
        file = null;
      }

      try {
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Nothing is shared when the file could not be written.
    if (file == null) {
      AppDelegate.showAlert(R.string.global_not_processed_title, R.string.global_not_processed_message, this);
      return;
    }

    Uri path = Uri.fromFile(file);

    // Shares the file as an application/csv stream through ACTION_SEND without a chooser.
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
    emailIntent.setType("application/csv");
    startActivity(emailIntent);
  }

  public void sendToLynxAction(View view) {
    // Offline taps export straight to CSV; online sends that fail offer CSV export as a fallback.
    if (!WebService.getInstance().isConnected()) {
      exportCsv();

      return;
    }

    final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.review_decoder_sending));
    WebService.getInstance().sendNewDecoders(new WebService.BooleanCallback() {
      @Override
      public void onBoolean(Boolean result) {
        progressDialog.dismiss();
        if (result) {
          AppDelegate.showAlert(R.string.global_processed_title, R.string.global_processed_message, ReviewDecoderActivity.this);
        } else {
          AppDelegate.showAlert(R.string.global_not_processed_title, R.string.global_not_processed_message, ReviewDecoderActivity.this);
        }
      }

      @Override
      public void onResult(boolean isAuthorizationError, boolean isTimeout) {
        progressDialog.dismiss();
        // An authorization error logs out with no CSV offer; timeouts and other failures let the
        // user export instead.
        if (isAuthorizationError) {
          AppDelegate.showMessage(R.string.global_unauthorized);
          ((AppDelegate) getApplication()).logout();
        } else {
          int title;
          int message;

          if (isTimeout) {
            title = R.string.global_timeout_title;
            message = R.string.global_timeout_message;
          } else {
            title = R.string.global_submission_error_title;
            message = R.string.global_submission_error_message;
          }

          new AlertDialog.Builder(ReviewDecoderActivity.this)
                  .setTitle(title)
                  .setMessage(message)
                  .setPositiveButton(R.string.review_decoder_send_csv, new DialogInterface.OnClickListener()
                          {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                              exportCsv();
                            }})
                  .setNegativeButton(android.R.string.cancel, null)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .show();
        }
      }
    });
  }
}
