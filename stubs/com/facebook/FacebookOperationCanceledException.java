// Stand-in for the Facebook SDK 3 sign-in (not served by any registry here): the user cancelled a
// login.
package com.facebook;

/**
 * This extends RuntimeException directly, where the SDK's class extends FacebookException.
 */
public class FacebookOperationCanceledException extends RuntimeException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
