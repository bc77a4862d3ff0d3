package com.milerix.facebookcounterlike;

import android.content.Context;

/**
 * Told on each tick of a RefreshIconExecuter, to turn the refresh icon of a widget.
 */
public interface RefreshIconListener {

	/**
	 * Called once per tick, for the widget id the executer was given.
	 */
	void refreshIcon(Context context, int widgetId);
}
