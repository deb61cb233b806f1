/*
 * Supplies the base upgrade activity with its layout, its upgrade button and a default upgrade URL
 * taken from a string resource.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.widget.Button;

import com.renratro.android.bangles.common.activity.BaseUpgradeActivity;
import com.renratro.android.mobilebackup.metro.R;

public class UpgradeActivity extends BaseUpgradeActivity {

	@Override
	protected int getLayout() {
		return R.layout.layout_upgrade;
	}

	@Override
	protected Button getUpgradeButton() {
		return (Button) findViewById(R.id.button_upgrade);
	}

	@Override
	protected String getDefaultUpgradeURL() {
		return getString(R.string.upgrade_default_url);
	}

}
