/*
 * Plays an Applifier Impact video ad and then hands control to VideoAd.checkout, passing whether a
 * video started. A 5-second timeout, restarted on each onResume and cancelled on onStop or when a
 * video starts, calls nextActivity if nothing has begun. A failed campaign fetch, closing the ad,
 * or the back key after its lock also call nextActivity. The checkout flag lets only the first of
 * these reach VideoAd.checkout.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.applifier.impact.android.ApplifierImpact;
import com.applifier.impact.android.IApplifierImpactListener;
import com.selvoro.settings.AdCode;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Applifier extends Activity implements IApplifierImpactListener {
	private final static long TIME_BACK_BUTTON_LOCKED = 5 * 1000;
	private final static long TIMEOUT = 5 * 1000;
	private final static boolean TEST = false;
	
	private Timer timer;
	private boolean videoPlayed = false;
	private final Handler handler = new Handler();
	private ApplifierImpact applifierImpact;
	private boolean checkout = false;
	
    /**
     * Test and debug mode follow TEST; keeping the screen on and routing volume keys to the music
     * stream suit video playback.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.videoad);
    	
//      Set to true for extra log entries
    	ApplifierImpact.setDebugMode(TEST);
		ApplifierImpact.setTestMode(TEST);
		
    	applifierImpact = new ApplifierImpact(this, AdCode.APPLIFIER, this);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    };
    
    protected void onResume() {
    	super.onResume();
    	applifierImpact.changeActivity(this);
    	startTimeout();
    };
    
    protected void onStop() {
    	super.onStop();
    	stopTimeout();
    };
    
    protected void onDestroy() {
    	super.onDestroy();
    	applifierImpact.stopAll();
    };
    
    private void startTimeout() {
    	stopTimeout();
    	timer = new Timer();

        // The timer runs on its own thread, so nextActivity is posted to the UI thread through the
        // handler.
        timer.schedule(new TimerTask() {
    		public void run() {
    			handler.post(new Runnable() {
    				public void run() {
       			        nextActivity();
    				}
    			});
    		}
    	}, TIMEOUT);
    };
    
    private void stopTimeout() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		};
    };
    
    private void nextActivity() {
    	stopTimeout();
		if (!checkout) {
			checkout = true;
			VideoAd.checkout(this, videoPlayed);
		};
    };
    
    /**
     * Back does nothing until a video has played for more than 5 seconds; before any video,
     * videoStarted is 0 and back is ignored.
     */
    public void onBackPressed() {
    	if (videoStarted > 0) {
    		if (System.currentTimeMillis() > videoStarted + TIME_BACK_BUTTON_LOCKED) {
    			nextActivity();
    		};
    	};
    };

	public void onCampaignsAvailable() {
		if (!isFinishing()) {
			HashMap<String, Object> optionsMap = new HashMap<String, Object>();
			optionsMap.put("noOfferScreen", true);
			ApplifierImpact.instance.showImpact(optionsMap);
		};
	};

	public void onCampaignsFetchFailed() {
		if (!isFinishing()) {
			nextActivity();
		};
	};

	public void onImpactOpen() {};

	public void onImpactClose() {
		nextActivity();
	};

	public void onVideoCompleted(String itemKey, boolean skipped) {};
	
	private long videoStarted;
	
	public void onVideoStarted() {
		// Cancelling the timeout keeps a slow-starting video from being cut off; the
		// TextViewVideoAd text is hidden once playback begins.
		stopTimeout();
		findViewById(R.id.TextViewVideoAd).setVisibility(View.GONE);
		videoPlayed = true;
		videoStarted = System.currentTimeMillis();
	};
};
