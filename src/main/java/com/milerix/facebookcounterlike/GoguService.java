/*
 * Started service that redraws every widget through CounterLikeWidget.initWidget on each start
 * request and then ends that request.
 */
package com.milerix.facebookcounterlike;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Draws every widget through CounterLikeWidget.initWidget, then stops itself.
 */
public class GoguService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CounterLikeWidget.initWidget(this);
		stopSelf(startId);
		// START_NOT_STICKY means Android does not recreate the service after its process is
		// killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
