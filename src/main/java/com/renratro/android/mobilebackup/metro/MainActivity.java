package com.renratro.android.mobilebackup.metro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/*
 * Launches the upgrade launcher activity, or opens the default upgrade url
 * when that activity class is not available.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClassLoader CL = getClassLoader();
		Intent intent = null;
		// The launcher class name comes from a string resource. If it cannot be loaded, the
		// default upgrade URL is opened with ACTION_VIEW instead.
		try {
			intent = new Intent(this,
					CL.loadClass(getString(R.string.upgrade_launcher_activity)));
		} catch (ClassNotFoundException e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(getString(R.string.upgrade_default_url)));
		} finally {
			startActivity(intent);
		}
		// This activity only forwards to another screen and then closes itself.
		finish();
	}
}
