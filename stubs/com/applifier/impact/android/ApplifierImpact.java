package com.applifier.impact.android;

import android.app.Activity;

import java.util.HashMap;

/**
 * Stand-in for the Applifier Impact video SDK, which is not part of this project: it never has a
 * campaign, so its listener hears nothing and the video screen moves on by its own timeout.
 */
public class ApplifierImpact {
	public static ApplifierImpact instance;

	public ApplifierImpact(Activity activity, String gameId, IApplifierImpactListener listener) {
		instance = this;
	}

	public static void setDebugMode(boolean debugMode) {
	}

	public static void setTestMode(boolean testMode) {
	}

	public void changeActivity(Activity activity) {
	}

	public boolean showImpact(HashMap<String, Object> options) {
		return false;
	}

	public void stopAll() {
	}
}
