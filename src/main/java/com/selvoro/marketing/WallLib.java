/*
 * Holds three public static fields as process-wide state, without methods.
 */
package com.selvoro.marketing;

public class WallLib {
	public static int extraAuto=-1;
	public static boolean isAlive=false;
	public static String talkingTarget;
}
