/*
 * Builds a grid menu from the framewall asset folder once the layout has been measured, ending
 * with a home button that closes the screen. The banner Ad follows the activity lifecycle, and
 * WallUtils audio recording runs between onStart and onStop. The static backQuit flag, set by
 * FrameDetail's home button, makes this screen finish itself on its next onResume.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

public class FrameWall extends Activity {
	/**
	 * Items per row; with four row layouts, item i goes into row i / 3.
	 */
	public static final int ROW_SIZE = 3;
	public static boolean backQuit;

	private AudioRecord audioRecord;
	private Ad ad;
	private int voiceSensity;
	private boolean isRecording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.framewall_main);

		/*
		 * Ad
		 */
		ad = new Ad(this, (LinearLayout) findViewById(R.id.lay_tfw_main_ad));

		final LinearLayout content = (LinearLayout) findViewById(R.id.lay_framewall);

		ViewTreeObserver vto = content.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener is removed first because global layout fires repeatedly, and the
				// grid must be built only once.
				content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				init();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		ad.start(0);
		WallUtils.startAudioRecording();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (backQuit) {
			// Reset before finishing, so the flag applies to a single return.
			backQuit = false;
			finish();
		}
		ad.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ad.pause();
	}

	@Override
	public void onStop() {
		super.onStop();
		WallUtils.stopAudioRecording();
		ad.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ad.destroy(false);
	}

	private void init() {
		//Here the path to your local assets folder
		String path = "framewall";

		try {
			String[] talkingList = getAssets().list(path);
			LinearLayout rowLay = null;
			int[] rows = { R.id.lay_row1, R.id.lay_row2, R.id.lay_row3, R.id.lay_row4 };

			WallUtils item = new WallUtils(this);
			for (int i = 0; i < talkingList.length; i++) {
				// Every third item starts a new row, e.g. items 0–2 go in lay_row1 and item 3
				// starts lay_row2 (3 / 3 = 1).
				if (i % ROW_SIZE == 0) {
					rowLay = (LinearLayout) findViewById(rows[i / ROW_SIZE]);
				}
				// One WallUtils object is reused: setTalking selects the item's folder before each
				// addWallItem.
				item.setTalking(path + File.separator + talkingList[i]);
				item.addWallItem(i);
			}

			/*
			 * Home
			 */
			FrameLayout home = WallUtils.addHomeButton(this);
			home.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// The home button goes into the row that holds the last item.
			rowLay.addView(home);
		} catch (IOException e) {} catch (Exception e) {}
	}

	/*
	 * Voice recognition
	 */
	private void stopAudioRecording() {
		// Runs only while isRecording is set; the recorder is stopped only if it initialized, but
		// it is released either way.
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
}
