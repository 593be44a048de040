/*
 * Entry screen. With ads off it goes straight to MainActivity. With ads on it shows a start page,
 * opens Pread for a result, and while visible records the microphone on a background thread,
 * keeping the loudest positive sample. Tapping start or pressing back calls checkout, which turns
 * that peak into an amplitude limit and passes it to MainActivity. isRecording and audioRecord are
 * shared between the recorder thread and stopAudioRecording. Creating and stopping the recorder
 * both lock the activity, so a stop either comes before the recorder exists or finds and releases
 * it.
 */
package com.selvoro.talking;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.AdSelect;
import com.selvoro.marketing.Pread;
import com.selvoro.marketing.VideoInit;
import com.selvoro.marketing.WallUtils;
import com.selvoro.settings.MyApplication;
import com.selvoro.talking.sweetlittletalkingprincess.R;

public class StartActivity  extends Activity implements View.OnClickListener{
	
	private AudioRecord audioRecord;
	private volatile boolean isRecording;
	
	private volatile int voiceSensity;
	private Ad ad;
	private AdSelect ads;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (MyApplication.Ads) {
			setContentView(R.layout.start);
			
			findViewById(R.id.ImageViewStart).setOnClickListener(this);
			
			findViewById(R.id.ImageViewMainOptions).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), UserPreferencesActivity.class));
				}
			});
			
			ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutStartAd));
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			ads = new AdSelect(this);
			ads.createCache();
			startActivityForResult(new Intent(this, Pread.class), 1);
		} else {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}				
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (MyApplication.Ads) {
			// The peak and the flag are reset before the thread starts, so each visit measures
			// again from zero.
			voiceSensity = 0;
			isRecording = true;

			Thread thread = new Thread(){
				
				@Override
				public void run() {

					int buffersizebytes = AudioRecord.getMinBufferSize(Voice.AUDIO_FREQUENCY_DEFAULT, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

					// A stop that came first leaves no recorder to make; one that comes later finds it
					synchronized (StartActivity.this) {
						if (!isRecording)
							return;
						audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, Voice.AUDIO_FREQUENCY_DEFAULT, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffersizebytes);
					}

					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						audioRecord.startRecording();

						short[] buffer = new short[buffersizebytes];
						int bufferReadResult;

						// The first buffer is read and thrown away; the peak comes only from later
						// reads.
						audioRecord.read(buffer, 0, buffersizebytes);

						// Track the loudest sample as the automatic amplitude limit
						while (isRecording) {
							bufferReadResult = audioRecord.read(buffer, 0, buffersizebytes);
							for (int i = 0; i < bufferReadResult; i++) {
								// Only positive peaks raise the value; it is written from this thread
								// while checkout reads it on the main thread.
								if (buffer[i] > voiceSensity) {
									voiceSensity = buffer[i];
								}
							}
						}
					}
				}		
			};
			thread.start();
			
			WallUtils.startAudioRecording();

			ad.start(0);
		}
	}	

	@Override
	protected void onResume() {
		super.onResume();

		if (ad != null)
			ad.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ad != null)
			ad.pause();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (MyApplication.Ads) {
			stopAudioRecording();

			ad.stop();
		}
		
		// This runs even with ads off, while the matching start call only runs with ads on.
		WallUtils.stopAudioRecording();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (MyApplication.Ads)
			ad.destroy(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 1 matches the Pread launch in onCreate. The result code and data are not
		// checked.
		case 1:
			VideoInit.getInstance(this);
			break;
		}
	}
		
	private void checkout() {
		// isFinishing stops a second tap or back press from launching MainActivity again after the
		// first one.
		if (!isFinishing()) {
			stopAudioRecording();
			if (voiceSensity < Voice.AMPLITUDE_VERY_QUIET)
				voiceSensity = Voice.AMPLITUDE_VERY_QUIET;

			// After the lower clamp, 10% of the headroom up to Short.MAX_VALUE is added, dividing
			// by 100 before multiplying. For a peak of 5000, (32767 - 5000) / 100 = 277, times 10
			// is 2770, giving 7770 before the upper clamp.
			voiceSensity += ((Short.MAX_VALUE - voiceSensity) / 100) * 10;

			if (voiceSensity > Voice.AMPLITUDE_MAXIMUM)
				voiceSensity = Voice.AMPLITUDE_MAXIMUM;

			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra(Voice.INTENT_EXTRA_AUTO, voiceSensity);
			startActivity(intent);

			finish();
		}
	}
	
	/**
	 * The isRecording check makes a second call do nothing, as when checkout is followed by
	 * onStop. If the thread has not created the recorder yet, audioRecord is still null; the
	 * thread then sees the cleared flag and returns without creating one.
	 */
	private synchronized void stopAudioRecording() { 
		if (isRecording) {
			isRecording = false;

			if (audioRecord != null) {
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					audioRecord.stop();
				}
				audioRecord.release();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		checkout();
	}

	@Override
	public void onClick(View view) {
		checkout();
	}
}
