package com.selvoro.settings;

/**
 * Audience of the app as told to the ad networks; the age is unknown.
 */
public class User {
	/**
	 * Compile-time constants, inlined into the code that uses them.
	 */
	public static final int AGE = 0;
	public static final String GENDER = "";
}
