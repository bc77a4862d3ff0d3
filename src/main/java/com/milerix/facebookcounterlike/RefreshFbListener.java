package com.milerix.facebookcounterlike;

import android.content.Context;

import com.milerix.fbutils.FbUserSessionData;

import java.util.Map;

/**
 * Told when a RefreshFbData run ends: the data keyed by user id, or the error message. giveBack is
 * whatever the caller handed to the refresher.
 */
public interface RefreshFbListener {

	/**
	 * Called on the refresher's own thread, not on the main thread.
	 */
	void refreshFinishOk(Map<String, FbUserSessionData> result, Context context, Object giveBack);

	/**
	 * error may be null when the exception carried no message.
	 */
	void refreshError(String error, Context context, Object giveBack);
}
