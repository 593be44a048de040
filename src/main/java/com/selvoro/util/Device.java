package com.selvoro.util;

import android.content.Context;
import android.content.res.Configuration;

public class Device {

	/**
	 * Large and extra large screens count as tablets.
	 */
	public static boolean isTablet(Context context) {
		// Only the size bits are kept. LARGE (3) and XLARGE (4) are above SMALL and NORMAL.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
