/*
 * Stand-in for Google Mobile Ads' AdView (an ad service, not rebuilt here): loadAd shows a plain
 * placeholder where the ad would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xFFBDBDBD);
		setText("Ad");
	}
}
