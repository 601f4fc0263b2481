/*
 * Shows the about screen, putting the app's version name from the package manager after the
 * about_version label, and reports each resume and pause of the screen to MobclickAgent.
 */
package com.dortalix.deliverycoming;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

/**
 * The app's name and its version from the manifest.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			// Flag 0 asks for no extra package data, since only versionName is used.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version)
					+ version);
		} catch (PackageManager.NameNotFoundException e) {
			// Only reached if the app's own package is not found; the version text is then left
			// unset.
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
