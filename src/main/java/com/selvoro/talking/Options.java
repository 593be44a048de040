package com.selvoro.talking;

public class Options {

	// Vibration patterns per animation: initial delay, then alternating on/off times in ms
	public static final long[][] VIBRATOR_POOL = {
		{},
		{},
		{},
		{},
		{400, 50, 550, 50, 550, 50, 550, 50, 550, 50, 650, 50, 650, 50, 450, 50, 400, 50}
	};
	
}
