/*
 * Hands BaseSettingsActivity the settings layout, its five buttons with their ids, and the screen
 * each button opens, plus an error screen and a text size used for Spanish. Each button getter and
 * its matching id method must return the same view id. The data-options hooks answer null and 0,
 * so this screen offers no data-options entry.
 */
package com.renratro.android.mobilebackup.activity;

import android.widget.Button;

import com.renratro.android.bangles.common.activity.BaseSettingsActivity;
import com.renratro.android.mobilebackup.metro.R;

/**
 * Settings Activity. This activity enables settings for automatic backup.
 * 
 */

public class SettingsActivity extends BaseSettingsActivity {

	@Override
	protected int getLayout() {
		return R.layout.layout_settings;
	}

	@Override
	protected Button getAccountInfoButton() {
		return (Button) findViewById(R.id.button_accountinfo);
	}

	@Override
	protected Button getAutoSyncButton() {
		return (Button) findViewById(R.id.button_autobackup);
	}

	@Override
	protected Button getChangePinButton() {
		return (Button) findViewById(R.id.button_changepin);
	}

	@Override
	protected Button getHelpButton() {
		// The help button has its own id, button_settings_help, and opens SettingsHelpActivity
		// rather than the main HelpActivity.
		return (Button) findViewById(R.id.button_settings_help);
	}

	@Override
	protected Button getLangButton() {
		return (Button) findViewById(R.id.button_language);
	}

	@Override
	protected Class<?> getAccountInfoActivityClass() {
		return AccountInfoActivity.class;
	}

	@Override
	protected int getAccountInfoButtonId() {
		return R.id.button_accountinfo;
	}

	@Override
	protected int getAutoSyncButtonId() {
		return R.id.button_autobackup;
	}

	@Override
	protected Class<?> getAutoSyncDetailsActivityClass() {
		return AutosyncDetailsActivity.class;
	}

	@Override
	protected Class<?> getChangePinActivityClass() {
		return ChangePinActivity.class;
	}

	@Override
	protected int getChangePinButtonId() {
		return R.id.button_changepin;
	}

	@Override
	protected Class<?> getErrorScreenActivityClass() {
		return ErrorScreenActivity.class;
	}

	@Override
	protected Class<?> getHelpActivityClass() {
		return SettingsHelpActivity.class;
	}

	@Override
	protected int getHelpButtonId() {
		return R.id.button_settings_help;
	}

	@Override
	protected int getLangButtonId() {
		return R.id.button_language;
	}

	@Override
	protected Class<?> getLanguageActivityClass() {
		return LanguageActivity.class;
	}

	@Override
	protected float getSpanishTextSize() {
		// A fixed float literal of 17. It is returned as is, and nothing here scales it.
		return 17.0F;
	}

	@Override
	protected Class<?> getDataOptionsActivityClass() {
		return null;
	}

	@Override
	protected Button getDataOptionsButton() {
		return null;
	}

	@Override
	protected int getDataOptionsId() {
		return 0;
	}

}
