/*
 * The upgrade screen's buy button asks InAppBillingService.buy for the FULL_FEATURES_UNLOCKED
 * product. On success it commits true under that key in the NetworkRestart.prefName preferences;
 * otherwise it shows a not-bought toast and writes nothing, so the key stays absent rather than
 * false.
 */
package com.fensator.network;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.vending.billing.InAppBillingService;

/** The upgrade screen: buys the full package; only a bought one is stored as unlocked. */
public class PremiumFeatures extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_features);
		findViewById(R.id.premium_buy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// commit writes synchronously before the click handler returns, so anything that
				// reads the flag right after the purchase already sees it.
				if (InAppBillingService.buy(PremiumFeatures.this,
						NetworkRestart.FULL_FEATURES_UNLOCKED))
					getSharedPreferences(NetworkRestart.prefName, Context.MODE_PRIVATE).edit()
							.putBoolean(NetworkRestart.FULL_FEATURES_UNLOCKED, true).commit();
				else
					Toast.makeText(PremiumFeatures.this, R.string.pre_not_bought,
							Toast.LENGTH_SHORT).show();
			}
		});
	}
}
