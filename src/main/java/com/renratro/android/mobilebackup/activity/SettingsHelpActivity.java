/*
 * Gives BaseSettingsHelpActivity the layout for the settings help screen, and all other behaviour
 * is inherited.
 */
package com.renratro.android.mobilebackup.activity;

import com.renratro.android.bangles.common.activity.BaseSettingsHelpActivity;
import com.renratro.android.mobilebackup.metro.R;

public class SettingsHelpActivity extends BaseSettingsHelpActivity {

	@Override
	protected int getLayout() {
		return R.layout.layout_settingshelp;
	}

}
