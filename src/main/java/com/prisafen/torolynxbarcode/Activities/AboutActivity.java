package com.prisafen.torolynxbarcode.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.prisafen.torolynxbarcode.R;
import com.prisafen.torolynxbarcode.api.ApiManager;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AppPreferences;

/**
 * Shows the version and external links. Leaving this screen can force a new login when the API
 * endpoint has changed.
 */
public class AboutActivity extends Activity {

    TextView apiStatusText;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		//add version to view
		TextView version = (TextView)findViewById(R.id.about_version);
		version.setText(getString(R.string.about_version)+" 1.3.1 (121)");
		
		//hide API endpoint picker
		View apiViewGroup = findViewById(R.id.about_api_view);
		// The endpoint picker stays hidden, so the dev-URL switch inside it cannot be reached from
		// this screen.
		apiViewGroup.setVisibility(View.GONE);
	}
	
	//launch custom url from resources
	public void askToroAction(View view) {
		Uri askToroUri = Uri.parse(getString(R.string.ask_toro_url));
		Intent askToroIntent = new Intent(Intent.ACTION_VIEW, askToroUri);
		startActivity(askToroIntent);
	}
	
	//launch privacy policy custom url
	public void privacyPolicyAction(View view) {
		Uri ppUri = Uri.parse(getString(R.string.privacy_policy_url));
		Intent ppIntent = new Intent(Intent.ACTION_VIEW, ppUri);
		startActivity(ppIntent);
	}
	
	//launch eula custom url
	public void eulaAction(View view) {
		Uri eulaUri = Uri.parse(getString(R.string.eula_url));
		Intent eulaIntent = new Intent(Intent.ACTION_VIEW, eulaUri);
		startActivity(eulaIntent);
	}
	
	//update dev url setting triggered by switch on/off
	public void useDevChangedAction(View view) {
		boolean useDev = ((Switch)view).isChecked();
		AppPreferences.setUseDevUrl(useDev);
		apiStatusText.setText(ApiManager.getBaseUrl());
	}
	
	//for toolbar back button
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
        // Up goes through onBackPressed, so the toolbar and the hardware back button both run the
        // endpoint check.
        case android.R.id.home:
            // This is called when the Home (Up) button is pressed in the action bar.
            onBackPressed();
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }
	
	@Override
	public void onBackPressed() {
		
		//check for different endpoint and logout if necessary
    	if(ApiManager.refreshEndpoint()) {
			// A true result drops the session and opens login instead of returning. CLEAR_TOP with
			// SINGLE_TOP reuses an existing LoginActivity and removes the screens above it.
			WebService.getInstance().logout();
			
			Intent loginIntent = new Intent(AboutActivity.this, LoginActivity.class);
	        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity(loginIntent);
		}
    	else {
    		finish();
    	}
    }
}
