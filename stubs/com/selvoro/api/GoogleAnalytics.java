package com.selvoro.api;

import android.app.Activity;

/**
 * Stand-in for the analytics library, which is not part of this project: screen starts and stops
 * are not reported anywhere.
 */
public class GoogleAnalytics {

	public static void activityStart(Activity activity) {
	}

	public static void activityStop(Activity activity) {
	}
}
