// Stand-in for the Facebook SDK 3 sign-in (not served by any registry here). A session loads a
// token cached by an earlier open; opening with it succeeds at once, otherwise the login hands out
// the token of the system property facebook.token, and fails without it. Every state change is
// told to the open request's callback and to the added ones.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Session implements Serializable {

	private static final String CACHE = "FacebookTokenCache";
	private static final String TOKEN = "token";
	private static Session activeSession;

	private transient Context context;
	private transient List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;
	private String applicationId;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		/**
		 * The activity is ignored and no login screen shows; the SDK logs in from it.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
		this.context = context.getApplicationContext();
		applicationId = context.getPackageName();
		accessToken = cache().getString(TOKEN, null);
		state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setPermissions(permissions).setCallback(callback));
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putSerializable(CACHE, session);
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		if (state != SessionState.CREATED_TOKEN_LOADED) {
			// The SDK would ask the user to log in; here the token is read from the facebook.token
			// property.
			accessToken = System.getProperty("facebook.token");
			if (accessToken == null || accessToken.length() == 0) {
				accessToken = null;
				change(SessionState.CLOSED_LOGIN_FAILED, new Exception("no account to log in with"));
				return;
			}
		}
		change(SessionState.OPENING, null);
		cache().edit().putString(TOKEN, accessToken).commit();
		change(SessionState.OPENED, null);
	}

	public void closeAndClearTokenInformation() {
		cache().edit().remove(TOKEN).commit();
		accessToken = null;
		change(SessionState.CLOSED, null);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// The login finishes without a screen of its own, so no result is ever waited for.
		return false;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getApplicationId() {
		return applicationId;
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
	}

	private void change(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}
}
