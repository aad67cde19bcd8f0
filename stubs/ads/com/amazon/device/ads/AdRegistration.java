// Stand-in for the ad SDK's AdRegistration: not the real SDK. It keeps what it is told and registers nothing.
package com.amazon.device.ads;

public final class AdRegistration {
	private static String appKey;
	private static boolean testing;

	private AdRegistration() {
	}

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void enableTesting(boolean enable) {
		testing = enable;
	}
}
