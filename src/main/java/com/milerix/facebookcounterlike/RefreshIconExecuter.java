package com.milerix.facebookcounterlike;

/**
 * Ticks a RefreshIconListener from start until stop.
 */
public interface RefreshIconExecuter {

	void start();

	/**
	 * After stop, no more ticks reach the listener until start is called again.
	 */
	void stop();
}
