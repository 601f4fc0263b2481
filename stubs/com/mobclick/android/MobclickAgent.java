/*
 * Stand-in for the usage-analytics SDK that the app calls (com.mobclick.android), which no
 * registry serves. It records and sends nothing: it only lets the app's calls run.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
