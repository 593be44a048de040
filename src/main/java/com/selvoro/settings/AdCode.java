package com.selvoro.settings;

import com.selvoro.marketing.BrightRollOld;

/**
 * Placement codes of the video ad networks and the audience this app is targeted at.
 */
public class AdCode {
	/**
	 * These compile-time constants are inlined where they are used. A change needs those users
	 * rebuilt.
	 */
	public static final String APPLIFIER = "sweetlittletalkingprincess";
	/**
	 * There is one BrightRoll placement for phones and one for tablets.
	 */
	public static final int BRIGHTROLL = 1;
	public static final int BRIGHTROLL_TABLET = 2;
	public static final String[] BRIGHTROLL_APPCATEGORIES = BrightRollOld.KIDS_APPCATEGORIES;
	public static final String[] BRIGHTROLL_SECTIONCATEGORIES = BrightRollOld.KIDS_SECTIONCATEGORIES;
	public static final String[] BRIGHTROLL_PAGECATEGORIES = BrightRollOld.KIDS_PAGECATEGORIES;
}
