// Stand-in for the Facebook SDK 3 sign-in (not served by any registry here): the session states
// that the app reads.
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	/**
	 * The SDK also counts OPENED_TOKEN_UPDATED as open; that state is absent here.
	 */
	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
