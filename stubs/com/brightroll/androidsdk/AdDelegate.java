package com.brightroll.androidsdk;

import android.app.Activity;

/**
 * Stand-in for the BrightRoll video SDK's delegate (see Ad).
 */
public interface AdDelegate {
	public void adDismissed(Ad ad);

	public void adFetchFailed(Ad ad);

	public void adFetched(Ad ad);

	public Activity getAdActivity();

	public void adDidClick();

	public void adDidImpression();

	public void adDidFirstQuartile();

	public void adDidMidpoint();

	public void adDidThirdQuartile();

	public void adDidCompletion();
}
