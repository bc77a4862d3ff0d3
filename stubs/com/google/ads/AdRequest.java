// Stand-in for legacy AdMob (not served by any registry here): what to ask for, and the test
// devices that get test ads.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

	/**
	 * The device is ignored, where AdMob records it for test ads.
	 */
	public AdRequest addTestDevice(String device) {
		return this;
	}
}
