/*
 * Supplies the main menu's layout, buttons, sync-info views and target activities to
 * BaseMainMenuActivity, and relabels the five menu buttons from string resources. Every button is
 * exposed twice, as a looked-up view and as its raw id, and both must name the same id. The
 * sync-info hooks turn arguments into localized sentences, and the activity-class hooks give the
 * screen each choice opens.
 */
package com.renratro.android.mobilebackup.activity;

import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseMainMenuActivity;
import com.renratro.android.mobilebackup.metro.R;

/**
 * Display a list of options such as backup, setup, help, about, exit.
 * 
 */

public class MainMenuActivity extends BaseMainMenuActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// Labels are reapplied on every resume, not just once, so they are re-read from the
		// current string resources each time the menu comes back to the foreground.
		setupButtons();
	}

	/**
	 * Each getter uses findViewById, which returns null when the id is absent from the current
	 * layout, so a missing button would make its setText call throw.
	 */
	public void setupButtons() {
		getBackupButton().setText(R.string.STRING_BACKUP);
		getSettingsButton().setText(R.string.STRING_SETUP);
		getHelpButton().setText(R.string.STRING_HELP_TITLE);
		getAboutButton().setText(R.string.STRING_ABOUT);
		getExitButton().setText(R.string.STRING_EXIT);
	}

	@Override
	protected Class<?> getAboutActivityClass() {
		return AboutActivity.class;
	}

	@Override
	protected Button getAboutButton() {
		return (Button) findViewById(R.id.button_about);
	}

	@Override
	protected int getAboutButtonId() {
		return R.id.button_about;
	}

	@Override
	protected Button getBackupButton() {
		return (Button) findViewById(R.id.button_backup);
	}

	@Override
	protected int getBackupButtonId() {
		return R.id.button_backup;
	}

	@Override
	protected Button getExitButton() {
		return (Button) findViewById(R.id.button_exit);
	}

	@Override
	protected int getExitButtonId() {
		return R.id.button_exit;
	}

	@Override
	protected Class<?> getGPSSettingsActivityClass() {
		return GPSSettingsActivity.class;
	}

	@Override
	protected Class<?> getHelpActivityClass() {
		return HelpActivity.class;
	}

	@Override
	protected Button getHelpButton() {
		return (Button) findViewById(R.id.button_help);
	}

	@Override
	protected int getHelpButtonId() {
		return R.id.button_help;
	}

	@Override
	protected TextView getLastBackupInfoTextView() {
		return (TextView) findViewById(R.id.textview_lastbackupinfo);
	}

	@Override
	protected String getLastSyncInfoNeverText() {
		return getString(R.string.STRING_LAST_SYNC_INFO_NEVER);
	}

	@Override
	protected String getLastSyncInfoText(Object... args) {
		// The varargs array is forwarded intact as format arguments, so its order must match the
		// placeholders in the STRING_LAST_SYNC_INFO pattern.
		return getString(R.string.STRING_LAST_SYNC_INFO, args);
	}

	@Override
	protected String getNextSyncInfoNeverText() {
		return getString(R.string.STRING_NEXT_SYNC_INFO_NEVER);
	}

	@Override
	protected String getNextSyncInfoText(Object... args) {
		// Forwards its arguments the same way as getLastSyncInfoText, here for the next scheduled
		// sync.
		return getString(R.string.STRING_NEXT_SYNC_INFO, args);
	}

	@Override
	protected int getLayout() {
		return R.layout.layout_mainmenu;
	}

	@Override
	protected TextView getNextBackupTextView() {
		return (TextView) findViewById(R.id.textview_nextbackupinfo);
	}

	@Override
	protected Class<?> getSecretMenuActivityClass() {
		return SecretMenuActivity.class;
	}

	@Override
	protected Class<?> getSettingsActivityClass() {
		return SettingsActivity.class;
	}

	@Override
	protected Button getSettingsButton() {
		return (Button) findViewById(R.id.button_settings);
	}

	@Override
	protected int getSettingsButtonId() {
		return R.id.button_settings;
	}

	@Override
	protected Class<?> getSyncActivityClass() {
		return SyncActivity.class;
	}

	/**
	 * 0 is never a valid Android resource id, so it can serve as the answer that no text exists.
	 */
	@Override
	protected int noDataOptionsSelectedTextID() {
		// no message here
		return 0;
	}

	@Override
	protected String getMountWarningText() {
		return getString(R.string.MOUNT_WARNING);
	}

}
