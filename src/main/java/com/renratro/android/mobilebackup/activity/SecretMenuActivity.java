/*
 * Binds the hidden maintenance screen's buttons and source-version label for
 * BaseSecretMenuActivity, and names the properties screen and wipe service it launches. As in the
 * other screens, each button getter and its id method must agree on the same view id. Many hooks
 * answer null or 0 because this layout has no such spinner, button, text view or value list.
 */
package com.renratro.android.mobilebackup.activity;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseSecretMenuActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilebackup.service.WipeService;

/**
 * Hidden menu with maintenance actions such as deleting contacts, reset,
 * sending logs and displaying properties.
 * 
 */

public class SecretMenuActivity extends BaseSecretMenuActivity {

	@Override
	protected Button getDeleteContactsButton() {
		return (Button) findViewById(R.id.button_delAddBook);
	}

	@Override
	protected Button getResetButton() {
		return (Button) findViewById(R.id.button_reset);
	}

	@Override
	protected Button getSendLogsButton() {
		return (Button) findViewById(R.id.button_sendLogs);
	}

	@Override
	protected int getLayout() {
		return R.layout.layout_secret_menu;
	}

	@Override
	protected int getDeleteContactsButtonId() {
		return R.id.button_delAddBook;
	}

	@Override
	protected int getResetButtonId() {
		return R.id.button_reset;
	}

	@Override
	protected int getSendLogsButtonId() {
		return R.id.button_sendLogs;
	}

	@Override
	protected Spinner getAlgSpinner() {
		// This hook and the others here that return null or 0 mark controls the layout does not
		// contain, such as the spinners, the environment choices and the save and cancel buttons.
		return null;
	}

	@Override
	protected Spinner getBackoffSpinner() {
		return null;
	}

	@Override
	protected Button getCancelButton() {
		return null;
	}

	@Override
	protected ViewGroup getGpsSettingsLayout() {
		return null;
	}

	@Override
	protected Spinner getIncrementalSpinner() {
		return null;
	}

	@Override
	protected Spinner getMaxBackoffSpinner() {
		return null;
	}

	@Override
	protected Button getSaveButton() {
		return null;
	}

	@Override
	protected int getCancelButtonId() {
		// 0 stands for no id, since Android never assigns 0 as a resource id.
		return 0;
	}

	@Override
	protected int[] getIncrementalValues() {
		return null;
	}

	@Override
	protected int[] getMaxBackOffValues() {
		return null;
	}

	@Override
	protected int getSaveButtonId() {
		return 0;
	}

	@Override
	protected Button getDisplayPropertiesButton() {
		return (Button) findViewById(R.id.button_properties);
	}

	@Override
	protected int getDisplayPropertiesButtonId() {
		return R.id.button_properties;
	}

	@Override
	protected Class<?> getPropertiesDisplayActivityClass() {
		return DisplayPropertiesActivity.class;
	}

	@Override
	protected TextView getCurrentBatteryLevelTextView() {
		return null;
	}

	@Override
	protected TextView getSourceVersionTextView() {
		// Unlike the battery-level view just above, this view exists in the layout and is found by
		// lookup.
		return (TextView) findViewById(R.id.tv_sourceversion);
	}

	@Override
	protected Spinner getEnvironmentSpinner() {
		return null;
	}

	@Override
	protected String[] getEnvironmentUrl() {
		return null;
	}

	@Override
	protected Class<?> getWipeService() {
		return WipeService.class;
	}

}
