package com.selvoro.marketing;

import android.app.Activity;

/**
 * Starts the video ad SDK once per process.
 */
public class VideoInit {
	private static VideoInit instance;

	private VideoInit(Activity activity) {
		BrightRollOld.init(activity);
	}

	/**
	 * Synchronized, so that first calls from two threads create one instance. Later activities are
	 * ignored.
	 */
	public static synchronized VideoInit getInstance(Activity activity) {
		if (instance == null) {
			instance = new VideoInit(activity);
		}
		return instance;
	}
}
