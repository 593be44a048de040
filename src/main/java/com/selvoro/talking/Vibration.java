package com.selvoro.talking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

/**
 * Vibrates with the pattern of Options.VIBRATOR_POOL that belongs to an animation id, when the
 * "Vibration" setting allows it.
 */
public class Vibration {

	public static final String PREFERENCES_VIBRATION = "Vibration";

	private Context context;
	private Vibrator vibrator;
	/**
	 * Vibration is on until readPreferences runs.
	 */
	private boolean enabled = true;

	public Vibration(Context context) {
		this.context = context;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void readPreferences() {
		SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// A missing setting means on.
		enabled = settings.getBoolean(PREFERENCES_VIBRATION, true);
	}

	/**
	 * Ids without an entry, or with an empty pattern, do not vibrate.
	 */
	public void vibrate(int animationId) {
		// The vibrator is null when the device has no vibrator service. Ids outside the pool are
		// ignored, not thrown on.
		if (enabled && vibrator != null && animationId >= 0 && animationId < Options.VIBRATOR_POOL.length
				&& Options.VIBRATOR_POOL[animationId].length > 0) {
			// A repeat index of -1 plays the pattern once.
			vibrator.vibrate(Options.VIBRATOR_POOL[animationId], -1);
		}
	}

	public void stop() {
		if (vibrator != null) {
			vibrator.cancel();
		}
	}
}
