// Stand-in for the ad SDK's AdRegistration: not the real SDK. There is no ad service to register with,
// so both calls do nothing.
package com.amazon.device.ads;

public final class AdRegistration {
	private AdRegistration() {
	}

	public static void setAppKey(String key) {
	}

	public static void enableTesting(boolean enable) {
	}
}
