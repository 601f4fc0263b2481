/*
 * Stand-in for the ad SDK's view (com.adview), which no registry serves. It fetches no ads: it
 * shows as a plain bar with a word on it, where the ad would stand.
 */
package com.adview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdViewLayout extends TextView {

	public AdViewLayout(Activity activity, String key) {
		super(activity);
		setText("广告");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setMinHeight(48);
	}
}
