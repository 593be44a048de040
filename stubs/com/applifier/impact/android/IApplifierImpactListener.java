package com.applifier.impact.android;

/**
 * Stand-in for the Applifier Impact video SDK's listener (see ApplifierImpact).
 */
public interface IApplifierImpactListener {
	public void onCampaignsAvailable();

	public void onCampaignsFetchFailed();

	public void onImpactOpen();

	public void onImpactClose();

	public void onVideoCompleted(String itemKey, boolean skipped);

	public void onVideoStarted();
}
