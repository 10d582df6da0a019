/*
 * Checks that the upgrade screen stores the unlock flag only when the billing stub reports a
 * purchase. First a declined buy leaves the key absent and shows the not-bought toast; then a
 * forced purchase writes true.
 */
package com.fensator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesTest {

	@After
	public void storeAnswersNotBoughtAgain() {
		InAppBillingService.setBoughtForTest(false);
	}

	@Test
	public void upgradeIsStoredOnlyWhenBought() {
		PremiumFeatures screen = Robolectric.buildActivity(PremiumFeatures.class).setup().get();
		SharedPreferences prefs = screen.getSharedPreferences(NetworkRestart.prefName, Context.MODE_PRIVATE);
		screen.findViewById(R.id.premium_buy).performClick();
		// contains is used rather than getBoolean, so a stored false would also fail the check.
		assertFalse(prefs.contains(NetworkRestart.FULL_FEATURES_UNLOCKED));
		assertEquals(screen.getString(R.string.pre_not_bought), ShadowToast.getTextOfLatestToast());

		InAppBillingService.setBoughtForTest(true);
		screen.findViewById(R.id.premium_buy).performClick();
		assertTrue(prefs.getBoolean(NetworkRestart.FULL_FEATURES_UNLOCKED, false));
	}
}
