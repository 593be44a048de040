package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Runs the video ad screens before the screen named in "ExtraActivityTarget" opens;
 * "*TERMINATE*" opens nothing afterwards. Applifier goes first, and when it played nothing,
 * BrightRollOld has its turn. Within "time_override" ms of the last run (one minute unless given)
 * the target opens at once.
 */
public class VideoAd extends Activity {
	public static final String EXTRA_TARGET = "ExtraActivityTarget";
	public static final String EXTRA_TIME_OVERRIDE = "time_override";
	public static final String TERMINATE = "*TERMINATE*";
	/**
	 * This is 60 000 ms.
	 */
	private static final long TIME_BETWEEN_VIDEOS = 60 * 1000;

	/**
	 * Kept for the process. 0 means no video has run yet.
	 */
	private static long lastVideoAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final long now = System.currentTimeMillis();
		// The time_override extra replaces the one minute. Here checkout goes straight to the
		// target, since this screen is not Applifier.
		if (lastVideoAd > 0 && now - lastVideoAd < getIntent().getLongExtra(EXTRA_TIME_OVERRIDE, TIME_BETWEEN_VIDEOS)) {
			checkout(this, false);
		} else {
			// The time is taken when the run starts, not when it ends.
			lastVideoAd = now;
			startVideoScreen(this, Applifier.class);
			// This screen closes, and the video screen carries its extras on.
			finish();
		}
	}

	/**
	 * Called once by each video screen when it is done.
	 */
	public static void checkout(Activity activity, boolean videoPlayed) {
		// Only Applifier's empty result falls back to BrightRollOld. BrightRollOld's checkout
		// always goes on to the target.
		if (!videoPlayed && activity instanceof Applifier) {
			startVideoScreen(activity, BrightRollOld.class);
		} else {
			final String target = activity.getIntent().getStringExtra(EXTRA_TARGET);
			if (target != null && !target.equals(TERMINATE)) {
				Intent intent = new Intent();
				// The target is a full class name inside this app.
				intent.setClassName(activity, target);
				activity.startActivity(intent);
			}
		}
		// The calling screen is finished in every case.
		activity.finish();
	}

	private static void startVideoScreen(Activity activity, Class<?> screen) {
		Intent intent = new Intent(activity, screen);
		// All extras are copied, so the target and time_override reach each screen in the chain.
		intent.putExtras(activity.getIntent());
		activity.startActivity(intent);
	}
}
