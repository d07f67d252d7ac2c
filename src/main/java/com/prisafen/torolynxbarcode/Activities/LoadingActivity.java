/*
 * Shows a splash screen while stations load through the web service, keeping it up for at least
 * one second. Both callbacks lead into finishWhenReady, which either finishes now or reschedules
 * itself on a Timer for the time still missing. Login is opened only when onResult reports
 * invalid; onComplete just finishes. Leaving by back takes two presses.
 */
package com.prisafen.torolynxbarcode.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.prisafen.torolynxbarcode.AppDelegate;
import com.prisafen.torolynxbarcode.R;
import com.prisafen.torolynxbarcode.api.WebService;
import com.prisafen.torolynxbarcode.util.AnalyticsTracker;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {
	
    private Date startTime;
    private int backPressCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		
		getActionBar().hide();
		
		//wait at least one second after load finishes before dismissing this screen
		startTime = new Date();
		
		// onComplete passes false, so a full load never opens login; onResult passes its invalid
		// flag and ignores timeout.
		WebService.getInstance().loadStations(true, new WebService.SyncCallback() {
			
			@Override
			public void onComplete() {
				finishWhenReady(false);
			}
			
			@Override
			public void onResult(boolean invalid, boolean timeout) {
				finishWhenReady(invalid);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Resetting on resume means the first back press after returning warns again instead of
		// leaving.
		backPressCount = 0;
	    super.onResume();
	    AnalyticsTracker.trackScreen("Loading");
	}
	
	@Override
    public void onBackPressed() {
		
		// The second press starts the launcher's home intent instead of finishing, so this
		// activity stays in its task.
		if(backPressCount >= 1) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else {
			Toast.makeText(this, R.string.global_back_pressed, Toast.LENGTH_SHORT).show();
			backPressCount += 1;
		}
	}
	
	private void finishWhenReady(final Boolean allowNext) {
		
		long curTime = new Date().getTime();
	    long timeInterval = curTime - startTime.getTime();
	    // Integer division truncates: 999 ms gives 0 and waits, 1000 ms gives 1 and finishes.
	    long timeSeconds = timeInterval / 1000;
	    
	    if(timeSeconds >= 1) {
	    	finish();
	    	if(allowNext) ((AppDelegate)getApplication()).showLogin();
	    }
	    else {
	    	final Timer timer = new Timer();
	    	TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// The timer runs this task once, so its thread is ended here.
					timer.cancel();
					finishWhenReady(allowNext);
				}
	        };
	        
	        // Here timeInterval is under 1000, so the delay is positive: 400 ms elapsed gives 600
	        // ms, after which the repeat call sees at least one second.
	        long delay =  (1 * 1000) - timeInterval;
	        timer.schedule(timerTask, delay);
	    }
	}
}
