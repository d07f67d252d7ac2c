/*
 * Runs the signed-in user's home screen: creation first notifies the application object, and every
 * resume records a "Home" screen view and sets the title to the stored user name. The Up arrow is
 * turned into a logout request behind a confirmation dialog. Confirming calls the web service
 * logout and then the application's login display. The info menu item opens AboutActivity, and
 * three layout-bound handlers each open one decoder screen.
 */
package com.prisafen.torolynxbarcode.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.prisafen.torolynxbarcode.AppDelegate;
import com.prisafen.torolynxbarcode.R;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AnalyticsTracker;
import com.prisafen.torolynxbarcode.util.AppPreferences;

public class HomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast requires the manifest to name AppDelegate as the application class, or it
		// throws ClassCastException.
		AppDelegate appDelegate = (AppDelegate)getApplication();
		appDelegate.onHomeCreated();
		
		setContentView(R.layout.activity_home);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		AnalyticsTracker.trackScreen("Home");
		// Set on each resume, not once in onCreate, so the name stored while another screen was on
		// top is shown on return.
		setTitle(AppPreferences.getCurrentUserName());
	}
	
	//show logout button (left) and info (right)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_info, menu);
		MenuItem infoItem = menu.findItem(R.id.menu_info);
		// Forces the info item into the action bar instead of the overflow menu.
		infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
        // The Up arrow enabled in onCreate does not navigate back here; it only opens the logout
        // confirmation.
        case android.R.id.home:
            // This is called when the Home (Up) button is pressed in the action bar.
        	showLogoutDialog();
            break;
            
        case R.id.menu_info:
        	startActivity(new Intent(this, AboutActivity.class));
        	break;
        	
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }
	
	//verify that user wants to logout
	private void showLogoutDialog() {
		
		// Logout only happens from the positive button; cancelling leaves the session as it was.
		new AlertDialog.Builder(this)
	    .setTitle(R.string.home_logout_title)
	    .setMessage(R.string.home_logout_message)
	    .setPositiveButton(R.string.home_logout_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The logout call runs before the login display is requested.
				WebService.getInstance().logout();
				((AppDelegate)getApplication()).showLogin();
			}
	    })
	    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}
	    })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
	}
	
	//home screen actions
	public void newDecoderAction(View view) {
		// Public with a single View parameter, the form onClick handlers named in a layout need.
		startActivity(new Intent(this, NewDecoderActivity.class));
	}
	public void replaceDecoderAction(View view) {
		startActivity(new Intent(this, OldDecoderActivity.class));
	}
	public void reviewDecoderAction(View view) {
		startActivity(new Intent(this, ReviewDecoderActivity.class));
	}
}
