/*
 * Plays a full-screen frame animation with sound from the asset folder named by
 * WallLib.talkingTarget. onCreate reads loop and frame-rate settings from config.txt, loads
 * background.jpg, adds every file in the ani subfolder as a frame and prepares sound.ogg, then
 * starts both together and reports the item to the server. A non-looping animation schedules its
 * own end, a tap on the animation acts as back, and onBackPressed cancels any pending end,
 * launches VideoAd with the "*TERMINATE*" target and finishes.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.selvoro.util.ServerComm;
import com.selvoro.util.ServerComm.OnServerCommListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FrameAni extends Activity {
	private static final String SERVER_URL = "https://ads.example/android/ad/pread/bl.pl?";
	private MediaPlayer mp;
	private String talkingTarget;
	private String talkingName;
	/**
	 * Frames per second; stays 10 unless config.txt sets it.
	 */
	private int frameRate = 10;
	private boolean loop = false;
	private Handler aniEnd;
	private Runnable aniEndRun;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.framewall_animation);
		talkingTarget = WallLib.talkingTarget;
		// Drops "framewall" plus one separator character, e.g. "framewall/cat" becomes "cat".
		talkingName = talkingTarget.substring("framewall".length() + 1);

		/*
		 * Get config
		 */
		try {
			InputStream in = getAssets().open(talkingTarget + File.separator + "config.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String s;
			while ((s = br.readLine()) != null) {
				// Each line is read as key=value, e.g. "framerate=20" sets frameRate to 20. Other
				// keys are ignored, and a missing config.txt leaves the defaults.
				String[] temp = s.trim().split("=");
				switch (temp[0]) {
				case "loop":
					loop = Boolean.parseBoolean(temp[1]);
					break;
				case "framerate":
					frameRate = Integer.parseInt(temp[1]);
					break;
				}
			}
			in.close();
		} catch (IOException e1) {}

		ImageView bg = (ImageView) findViewById(R.id.img_ani_bg);
		// getImageBitmap returns null when the asset cannot be opened.
		Drawable bgp = new BitmapDrawable(getResources(), getImageBitmap(talkingTarget + File.separator + "background.jpg"));
		bg.setScaleType(ScaleType.FIT_XY);
		bg.setImageDrawable(bgp);

		/*
		 * Create animation
		 */
		ImageView animation = (ImageView) findViewById(R.id.img_ani_ani);
		animation.setScaleType(ScaleType.CENTER_CROP);
		animation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		AnimationDrawable ani = new AnimationDrawable();
		String[] frames = null;
		try {
			// Frames are added in the order the asset list returns them, each shown 1000/frameRate
			// ms: 10 fps gives 100 ms, and 15 fps gives 66 ms because the cast truncates 66.67.
			frames = getAssets().list(talkingTarget + File.separator + "ani");
			for (int i = 0; i < frames.length; i++) {
				Drawable d = new BitmapDrawable(getResources(), getImageBitmap(talkingTarget + File.separator + "ani" + File.separator + frames[i]));
				ani.addFrame(d, (int) (1000 / (float) frameRate));
			}
			// Without looping, the drawable stops on its last frame.
			ani.setOneShot(!loop);
		} catch (IOException e) {}

		mp = new MediaPlayer();
		// The sound is prepared synchronously here, so it is ready when mp.start runs below; its
		// looping follows the same config flag.
		try {
			AssetFileDescriptor d = getAssets().openFd(talkingTarget + File.separator + "sound.ogg");
			mp.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
			d.close();
			mp.prepare();
			mp.setVolume(1, 1);
			mp.setLooping(loop);
		} catch (IOException e) {}

		if (!loop) {
			aniEnd = new Handler();
			aniEndRun = new Runnable() {
				@Override
				public void run() {
					onBackPressed();
				}
			};
			// The total frame time plus 500 ms, e.g. 20 frames at 10 fps gives 20 × 100 + 500 =
			// 2500 ms.
			final long endAniTime = (long) (ani.getNumberOfFrames() * (1000 / (float) frameRate) + 500);
			aniEnd.postDelayed(aniEndRun, endAniTime);
		}

		// The sound and the animation start together.
		mp.start();
		animation.setImageDrawable(ani);
		ani.start();

		reportToServer(talkingName);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// mp can be null here because onStop releases the player and clears it.
		if (mp != null) {
			mp.pause();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Removing the pending end keeps a tap followed by the timer from running onBackPressed
		// twice; clearing aniEnd makes a second call skip this step.
		if (aniEnd != null) {
			aniEnd.removeCallbacks(aniEndRun);
			aniEnd = null;
		}
		showInterstitial();
		finish();
		super.onBackPressed();
	}

	/**
	 * Returns null on an I/O error; the stream is closed in finally on both paths.
	 */
	private Bitmap getImageBitmap(String filepath) {
		AssetManager am = getAssets();
		InputStream is = null;
		try {
			is = am.open(filepath);
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return null;
	}

	private void showInterstitial() {
		Intent intent = new Intent(this, VideoAd.class);
		intent.putExtra("ExtraActivityTarget", "*TERMINATE*");
		startActivity(intent);
	}

	private void reportToServer(String buttonName) {
		String url =  SERVER_URL.replace("[[APK]]", getPackageName());
		
		ServerComm comm = new ServerComm(this);
		comm.setServerUrl(url);
		comm.setServerCommListener(new OnServerCommListener() {
			@Override
			public void onServerAsciiResponse(String serverResponse) {
			}

			@Override
			public void onServerBitmapResponse(Bitmap serverResponse) {
			}
		});
		// Query parameters: the user parameters, the item name as i, then the current time in
		// milliseconds as a last part. The listener ignores both response types.
		String params =  UserInfos.UserParams(this).toString() + "&i=" + buttonName + "&" + System.currentTimeMillis();
		comm.connect(params);
	}
}
