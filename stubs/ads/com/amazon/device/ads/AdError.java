// Stand-in for the ad SDK's AdError: not the real SDK, only what DashboardActivity uses.
package com.amazon.device.ads;

public class AdError {
	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
