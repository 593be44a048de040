package com.selvoro.settings;

import android.app.Application;

/**
 * The application of this free package: ads are shown.
 */
public class MyApplication extends Application {

	/**
	 * FREE with Ads true: this package shows ads.
	 */
	public enum Type { FREE, PREMIUM }

	/**
	 * Public and not final, so it can be changed at run time.
	 */
	public static boolean Ads = true;

	public static Type type = Type.FREE;
}
