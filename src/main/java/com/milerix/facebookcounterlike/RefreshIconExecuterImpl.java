/*
 * Repeating timer on the main thread: start schedules the first tick TICK_MILLIS later, each run
 * calls refreshIcon and posts itself again, and stop removes the pending post, which breaks the
 * chain.
 */
package com.milerix.facebookcounterlike;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Calls the listener's refreshIcon on the main looper every TICK_MILLIS until stop.
 */
public class RefreshIconExecuterImpl implements RefreshIconExecuter, Runnable {

	private static final long TICK_MILLIS = 300;

	/**
	 * Bound to the main looper, so refreshIcon runs on the UI thread whichever thread calls start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final int widgetId;
	private final RefreshIconListener listener;

	public RefreshIconExecuterImpl(Context context, int widgetId, RefreshIconListener listener) {
		this.context = context;
		this.widgetId = widgetId;
		this.listener = listener;
	}

	@Override
	public void start() {
		handler.postDelayed(this, TICK_MILLIS);
	}

	@Override
	public void stop() {
		// removeCallbacks drops every queued post of this runnable, so no further tick runs after
		// stop.
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		listener.refreshIcon(context, widgetId);
		handler.postDelayed(this, TICK_MILLIS);
	}
}
