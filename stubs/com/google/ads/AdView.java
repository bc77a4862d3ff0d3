// Stand-in for legacy AdMob (not served by any registry here): a view from the layout where
// loadAd shows a plain "Ad" placeholder and tells the listener.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * The request is ignored and nothing is fetched, where AdMob loads a real ad.
	 */
	public void loadAd(AdRequest request) {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 224, 130));
		if (adListener != null) {
			adListener.onReceiveAd(this);
		}
	}
}
