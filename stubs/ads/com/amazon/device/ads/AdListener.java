// Stand-in for the ad SDK's AdListener: not the real SDK, only the callbacks DashboardActivity implements.
package com.amazon.device.ads;

public interface AdListener {
	void onAdCollapsed(AdLayout view);

	void onAdExpanded(AdLayout view);

	void onAdFailedToLoad(AdLayout view, AdError error);

	void onAdLoaded(AdLayout view, AdProperties properties);
}
