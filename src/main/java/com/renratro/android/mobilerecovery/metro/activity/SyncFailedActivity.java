/*
 * Fills in the base sync-failure screen: its layout, the error code view with its formatted text,
 * the OK button, and the main menu activity.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseSyncFailedActivity;
import com.renratro.android.mobilebackup.metro.R;

public class SyncFailedActivity extends BaseSyncFailedActivity
{

	@Override
	protected String getErrorCodeText(Object... args) {
		// Only args[0] is used as the format argument, so callers must pass at least one value, or
		// the array access throws.
		return getString(R.string.ERROR_CODE, args[0]);
	}

	@Override
	protected TextView getErrorCodeTextView() {
		return (TextView) findViewById(R.id.textview_error_code);
	}

	@Override
	protected int getLayout() {
		return R.layout.layout_sync_failed;
	}

	@Override
	protected Button getOkButton() {
		return (Button) findViewById(R.id.button_result_ok);
	}

	@Override
	protected Class<?> getMainMenuActivityClass() {
		return MainMenuActivity.class;
		
	}

}
