/*
 * Collects a username and password, checks both are non-blank, and calls the web service login
 * while a progress dialog shows. onResult turns failure into one of three alerts: invalid
 * credentials, timeout, or a generic error. onBoolean with true compares the entered name with the
 * stored one ignoring case; a different user has local data cleared, is saved, and is sent to
 * Home, while the same user is saved and this screen finishes. False shows an invalid-platform
 * alert. Done on the password keyboard runs the same login path, and back needs two presses.
 */
package com.prisafen.torolynxbarcode.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisafen.torolynxbarcode.AppDelegate;
import com.prisafen.torolynxbarcode.R;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AnalyticsTracker;
import com.prisafen.torolynxbarcode.util.AppPreferences;

public class LoginActivity extends Activity implements TextView.OnEditorActionListener {
	
	/**
	 * Set in onCreate; loginAction reads both, so it must not run before onCreate.
	 */
	EditText usernameField;
	EditText passwordField;
	
	private int backPressCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		usernameField = (EditText)findViewById(R.id.login_username);
		
		passwordField = (EditText)findViewById(R.id.login_password);
		// Only the password field listens, so Done there submits the form.
		passwordField.setOnEditorActionListener(this);
		
		//prefill username with most recent
		String recentUsername = AppPreferences.getCurrentUserName();
		// A null stored name leaves the field blank.
		if(recentUsername != null) usernameField.setText(recentUsername);
	}
	
	@Override
	protected void onResume() {
		backPressCount = 0;
	    super.onResume();
	    AnalyticsTracker.trackScreen("Login");
	}
	
	//show info button (right)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_info, menu);
		MenuItem infoItem = menu.findItem(R.id.menu_info);
		infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	private boolean isEmpty(EditText text) {
		// Whitespace-only text counts as empty: "  " trims to length 0. Text sent to login is not
		// trimmed.
		return text.getText().toString().trim().length() <= 0;
	}
	
	public void loginAction(View view) {
		
		//verify username/password entered
		if(isEmpty(usernameField)) {
			AppDelegate.showAlert(R.string.global_missing_info, R.string.login_no_username, this);
		}
		else if(isEmpty(passwordField)) {
			AppDelegate.showAlert(R.string.global_missing_info, R.string.login_no_password, this);
		}
		else {
			// Both callback methods dismiss this dialog first; a callback path without dismiss
			// would leave it on screen.
			final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.login_logging_in));
			
			// Captured final for the callback, which compares and stores it; the password is read
			// once and not kept.
			final String username = usernameField.getText().toString();
			WebService.getInstance().login2(username, passwordField.getText().toString(), new WebService.TokenCheckCallback() {
				
				@Override
				public void onResult(boolean invalid, boolean timeout) {
					pd.dismiss();
					if(invalid) {
						AppDelegate.showAlert(R.string.login_unauthorized_title, R.string.login_unauthorized_message, LoginActivity.this);
					}
					else if(timeout) {
						AppDelegate.showAlert(R.string.global_timeout_title, R.string.global_timeout_message, LoginActivity.this);
					}
					else {
						AppDelegate.showAlert(R.string.login_error_title, R.string.login_error_message, LoginActivity.this);
					}
				}
				
				@Override
				public void onBoolean(Boolean valid) {
					pd.dismiss();
					// equalsIgnoreCase makes "Alice" after "alice" the same user, so local data is
					// kept; a null stored name never matches, so a first login takes the new-user
					// path.
					if(valid) {
						//assume different user but verify that the user names don't match
		                if(!username.equalsIgnoreCase(AppPreferences.getCurrentUserName())) {
		                	//clear old user's stuff!
		    				WebService.getInstance().clearLocalData();
		    				
		                	//continue with this user
			                AppPreferences.setCurrentUserName(username);
			                Intent homeIntent = new Intent(LoginActivity.this, HomeActivity.class);
				        	// If Home is already in the stack, activities above it are removed and
				        	// that instance is reused rather than a new one created.
				        	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        	startActivity(homeIntent);
		                }
		                else {
		                	//use same user prefs
		                	AppPreferences.setCurrentUserName(username);
		                	// Finishing returns to the activity below, which keeps the same user's
		                	// data.
		                	finish();
		                }
					}
					else {
						// A false result is reported as an invalid platform, not as bad
						// credentials.
						AppDelegate.showAlert(R.string.login_invalid_platform_title, R.string.login_invalid_platform_message, LoginActivity.this);
					}
				}
			});
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
        case R.id.menu_info:
        	startActivity(new Intent(this, AboutActivity.class));
        	break;
        	
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }
	
	@Override
	public void onBackPressed() {
		// The first press only shows a toast and counts; the second opens the launcher without
		// finishing this screen.
		if(backPressCount >= 1) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else {
			Toast.makeText(this, R.string.global_back_pressed, Toast.LENGTH_SHORT).show();
			backPressCount +=1;
		}
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Passes a null view, which loginAction never reads; returning false lets the default
		// editor handling still run.
		if(actionId == EditorInfo.IME_ACTION_DONE) loginAction(null);
		return false;
	}
}
