/*
 * Shows one talking item from the framewall assets and drives it by voice. onCreate lists the
 * framewall folder and finds the item's index. Each onResume builds a new Voice and WallUtils,
 * starts random talk and listening, and loads the item's images. Voice callbacks then switch the
 * character between the "l", "t" and "w" animations. Navigation buttons go through
 * showInterstitial, which moves the index in a circle, stores the new name in
 * WallLib.talkingTarget and launches VideoAd with this class or "*TERMINATE*" as the next target.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selvoro.marketing.Voice.OnVoiceListener;
import com.selvoro.marketing.WallUtils.OnTalkListener;
import com.selvoro.util.Store;

import java.io.File;
import java.io.IOException;

public class FrameDetail extends Activity implements OnVoiceListener, OnTalkListener {
	/**
	 * Static flags shared across instances; buttonsBlocked makes onButtonClicked ignore clicks,
	 * and the voice callbacks clear it.
	 */
	public static boolean buttonsBlocked;
	public static boolean isRandomSound;
	public static boolean isIdle;
	public static boolean isTalking;
	private Voice voice;
	private Ad ad;
	private String talking;
	/**
	 * Index into aniList of the item shown; showInterstitial moves it to step backward or forward.
	 */
	private int currentId;
	private String[] aniList;
	private WallUtils item;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.framewall_detail1);

		//Here the path to your local assets folder
		String path = "framewall";

		try {
			// Entry names in the framewall folder; their order sets the backward and forward
			// sequence.
			aniList = getAssets().list(path);
		} catch (IOException e1) {}

		isRandomSound = false;

		talking = WallLib.talkingTarget;
		System.out.println("Talking: " + talking);
		// The name is matched without regard to case, and the index falls back to 0 when no entry
		// matches.
		currentId = getCurrentAni(talking);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (ad != null) {
			ad.start(0);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume can run many times, so any earlier Voice is released before a new one is made.
		if (voice != null) {
			voice.release();
		}

		/**
		 * Voice recognition
		 */
		voice = new Voice(this, talking);
		voice.setAmplitudeLimitAutomatically(WallLib.extraAuto);
		voice.readPreferences();
		voice.setRandom(true);
		voice.setOnVoiceListener(this);

		if (ad != null) {
			ad.resume();
		}

		// A new WallUtils is made on each resume; onPause detaches its listener.
		item = new WallUtils(this);
		item.setOnTalkListener(this);

		/**
		 * Character loading
		 */
		if (item != null) {
			item.startRandomTalk((ImageView) findViewById(R.id.img_a_char));
		}

		// True only while resumed; onPause and onDestroy set it back to false.
		WallLib.isAlive = true;

		/**
		 * Idling
		 */
		voice.listen(false);

		/**
		 * Load content
		 */
		showTalking();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ad != null) {
			ad.pause();
		}

		if (voice != null) {
			// The listener is detached before stopping, so no callbacks reach a paused activity.
			voice.setOnVoiceListener(null);
			voice.stop();
		}

		item.setOnTalkListener(null);
		WallLib.isAlive = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (ad != null) {
			ad.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (voice != null) {
			voice.release();
		}
		if (ad != null) {
			ad.destroy(false);
		}
		WallLib.isAlive = false;
	}

	@Override
	public void onBackPressed() {
		showInterstitial(0);
		finish();
		super.onBackPressed();
	}

	/**
	 * Button clicked listener
	 */
	public void onButtonClicked(View v) {
		if (!buttonsBlocked) {
			if (v.getId() == R.id.img_a_char) {
				item.makeRandomSound((ImageView) findViewById(R.id.img_a_char));
			} else if (v.getId() == R.id.img_b_backward) {
				showInterstitial(-1);
			} else if (v.getId() == R.id.img_b_forward) {
				showInterstitial(1);
			} else if (v.getId() == R.id.img_b_download) {
				if (talking != null) {
					// Uses the text after the first '.', e.g. "x.app.name" gives "app.name".
					String link = Store.getProductLink(talking.substring(talking.indexOf(".") + 1), "");
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
			} else if (v.getId() == R.id.img_b_back) {
				showInterstitial(0);
				finish();
			} else if (v.getId() == R.id.img_b_home) {
				showInterstitial(0);
				// Makes FrameWall finish itself in its next onResume, so home leaves the wall too.
				FrameWall.backQuit = true;
				finish();
			}
		}
	}

	private void showTalking() {
		item.setTalking("framewall" + File.separator + talking);
		item.addTalkingItem((ImageView) findViewById(R.id.img_a_bg), (ImageView) findViewById(R.id.img_a_char));
	}

	/**
	 * Linear search over aniList; returns 0 when nothing matches.
	 */
	private int getCurrentAni(String current) {
		for (int i = 0; i < aniList.length; i++) {
			if (aniList[i].equalsIgnoreCase(current)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Action 0 ends the chain; 1 and -1 step through aniList with wraparound, e.g. with 4 items,
	 * forward from 3 gives 0 and backward from 0 gives 3. VideoAd receives time_override 0 and
	 * opens the target afterwards.
	 */
	private void showInterstitial(int action) {
		String target = "*TERMINATE*";
		if (action != 0) {
			if (voice != null) {
				voice.release();
			}
			target = FrameDetail.class.getName();
			if (action == 1) {
				currentId++;
				if (currentId >= aniList.length) {
					currentId = 0;
				}
			} else if (action == -1) {
				currentId--;
				if (currentId < 0) {
					currentId = aniList.length - 1;
				}
			}
			// The next FrameDetail, started through VideoAd, reads this name in onCreate.
			WallLib.talkingTarget = aniList[currentId];
		}

		Intent intent = new Intent(getApplicationContext(), VideoAd.class);
		intent.putExtra("time_override", 0L);
		intent.putExtra("ExtraActivityTarget", target);
		startActivity(intent);
		finish();
	}

	/**
	 * Blocks the buttons for at most 5 seconds
	 */
	private void lockButtons(boolean lock) {
		Handler handler = null;
		Runnable runnable = null;
		if (lock) {
			buttonsBlocked = true;
			handler = new Handler();
			runnable = new Runnable() {
				@Override
				public void run() {
					buttonsBlocked = false;
				}
			};
			// Posting the clearing Runnable ends the lock after 5000 ms even if no voice callback
			// clears it first.
			handler.postDelayed(runnable, 5000);
		} else {
			buttonsBlocked = false;
			handler.removeCallbacks(runnable);
		}
	}

	/**
	 * Voice triggers
	 */
	@Override
	public void OnRecordStart() {
		System.out.println("VOICE: OnRecordStart()");
		// While a random sound plays, recording events do not change the animation.
		if (!isRandomSound) {
			item.runAnimation((ImageView) findViewById(R.id.img_a_char), "l");
		}
	}

	@Override
	public void OnRecordStop() {
		System.out.println("VOICE: OnRecordStop()");
		if (!isRandomSound) {
			// Plays back the last recording at the first output frequency while the character runs
			// the "t" animation.
			voice.play(voice.getLastVoiceID(), Voice.AUDIO_FREQUENCY_OUT[0], 0);
			item.runAnimation((ImageView) findViewById(R.id.img_a_char), "t");
		}
	}

	/**
	 * Player
	 */
	@Override
	public void OnPlayStart(int sequence) {
		System.out.println("VOICE: OnPlayStart(" + sequence + ")");
		buttonsBlocked = false;
	}

	@Override
	public void OnPlayStop(int sequence) {
		System.out.println("VOICE: OnPlayStop(" + sequence + ")");
		buttonsBlocked = false;
		// After playback, listening resumes and the character returns to the "w" animation.
		voice.listen(false);
		item.runAnimation((ImageView) findViewById(R.id.img_a_char), "w");
	}

	@Override
	public void OnError() {
		System.out.println("VOICE: OnError()");
		buttonsBlocked = false;
		voice.listen(false);
		item.runAnimation((ImageView) findViewById(R.id.img_a_char), "w");
	}

	// Random talk
	@Override
	public void OnRandomTalkStart() {
		System.out.println("VOICE: OnRandomTalkStart()");
		buttonsBlocked = false;
		// isRandomSound stays true until OnRandomTalkEnd, so OnRecordStart and OnRecordStop skip
		// their animation and playback in the meantime.
		isRandomSound = true;
		voice.listen(true);
		item.runAnimation((ImageView) findViewById(R.id.img_a_char), "t");
	}

	@Override
	public void OnRandomTalkEnd() {
		System.out.println("VOICE: OnRandomTalkEnd()");
		isTalking = false;
		buttonsBlocked = false;
		isRandomSound = false;
		voice.listen(false);
		item.runAnimation((ImageView) findViewById(R.id.img_a_char), "w");
	}

}
