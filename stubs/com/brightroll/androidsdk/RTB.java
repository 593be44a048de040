package com.brightroll.androidsdk;

import android.app.Activity;

/**
 * Stand-in for the BrightRoll SDK's bidding settings (see Ad): the values are taken and not used.
 */
public class RTB {

	public static void init(Activity activity) {
	}

	public void setAppUrl(String appUrl) {
	}

	public void setAppName(String appName) {
	}

	public void setHasPrivacyPolicy(boolean hasPrivacyPolicy) {
	}

	public void setPaid(boolean paid) {
	}

	public void setAppCategories(String[] categories) {
	}

	public void setSectionCategories(String[] categories) {
	}

	public void setPageCategories(String[] categories) {
	}

	public void setUserAge(String age) {
	}

	public void setUserGender(String gender) {
	}
}
