/*
 * Fills the failure screen for BaseSyncFailedActivity with its layout, OK button, error-code view
 * and formatted error-code text, and names the main menu as the screen to return to.
 */
package com.renratro.android.mobilebackup.activity;

import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseSyncFailedActivity;
import com.renratro.android.mobilebackup.metro.R;

/**
 * This activity is launched when sync fails with an error code and a message.
 * 
 * 
 */
public class SyncFailedActivity extends BaseSyncFailedActivity {

	@Override
	protected int getLayout() {
		return R.layout.layout_sync_failed;
	}

	@Override
	protected Button getOkButton() {
		return (Button) findViewById(R.id.button_result_ok);
	}

	@Override
	protected TextView getErrorCodeTextView() {
		return (TextView) findViewById(R.id.textview_error_code);
	}

	@Override
	protected String getErrorCodeText(Object... args) {

		String errorCodeText = null;

		// Only the first argument is used. With null or no arguments the code is shown as "-1":
		// args {42} formats 42 into ERROR_CODE, while an empty call formats "-1".
		if (args != null && args.length > 0) {
			errorCodeText = getString(R.string.ERROR_CODE, args[0]);
		} else {
			errorCodeText = getString(R.string.ERROR_CODE, "-1");
		}

		return errorCodeText;
	}

	@Override
	protected Class<?> getMainMenuActivityClass() {
		return MainMenuActivity.class;
	}

}
