// Stand-in for OpenIAB billing (not served by any registry here): no store is reached. Setup
// succeeds and a purchase answers unpaid; only a test's own call to answerPaidOnce makes the next
// purchase of that SKU answer paid.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class OpenIabHelper {
	private static final Set<String> paidOnce = new HashSet<String>();

	public OpenIabHelper(Context context, Map<String, String> storeKeys) {
	}

	public static void answerPaidOnce(String sku) {
		paidOnce.add(sku);
	}

	public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
		if (paidOnce.remove(sku)) {
			listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid"), null);
		}
	}

	public void dispose() {
		// no store service is bound, so there is nothing to release
	}

	/**
	 * Always false, while OpenIAB returns true for its own purchase request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
