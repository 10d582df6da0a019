/*
 * Stand-in for Google Play's in-app billing service (a billing service, not rebuilt here): it
 * always answers "not bought"; only a test's own call to setBoughtForTest changes that.
 */
package com.android.vending.billing;

import android.content.Context;

public final class InAppBillingService {

	private static boolean bought;

	/** Asks the store to buy the product; true only when the store says it is bought. */
	public static boolean buy(Context context, String productId) {
		return bought;
	}

	public static void setBoughtForTest(boolean value) {
		bought = value;
	}
}
