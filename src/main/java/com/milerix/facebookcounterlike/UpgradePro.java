package com.milerix.facebookcounterlike;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Pro state: stored by setPro after a purchase of COUNTERLIKE_SKU. checkPro reads it when the
 * main screen starts, for isPro(c, false); isPro(c, true) reads the stored state now.
 */
public class UpgradePro {

	public static final String COUNTERLIKE_SKU = "com.milerix.facebookcounterlike.pro";
	public static final int RC_REQUEST = 10001;

	private static final String PRO_KEY = "ProVersion";
	/**
	 * Filled only by checkPro, so isPro(c, false) gives false before that has run.
	 */
	private static boolean pro = false;

	public static void checkPro(Activity activity) {
		pro = isPro(activity, true);
	}

	public static boolean isPro(Context c, boolean readNow) {
		if (!readNow) {
			return pro;
		}
		return preferences(c).getBoolean(PRO_KEY, false);
	}

	public static void setPro(Context c) {
		// commit writes synchronously, so a following isPro(c, true) reads true.
		preferences(c).edit().putBoolean(PRO_KEY, true).commit();
	}

	/**
	 * The store's public key for billing. None is made here.
	 */
	public static String blkG() {
		return "";
	}

	private static SharedPreferences preferences(Context c) {
		// Shares the preferences file named by MainActivity.SESSION_KEY with the rest of the app.
		return c.getSharedPreferences(MainActivity.SESSION_KEY, Context.MODE_PRIVATE);
	}
}
