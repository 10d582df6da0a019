/*
 * Stand-in for the AppBrain SDK (an ad service, not rebuilt here): the offer wall is a plain
 * placeholder dialog.
 */
package com.appbrain;

import android.app.AlertDialog;
import android.content.Context;

public class AppBrain {

	public static void initApp(Context context) {
	}

	public static AppBrain getAds() {
		return new AppBrain();
	}

	public void showOfferWall(Context context) {
		new AlertDialog.Builder(context).setTitle("Offer wall")
				.setMessage("The offer wall would show here.")
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
