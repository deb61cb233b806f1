package com.renratro.android.bangles.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.renratro.android.bangles.common.utils.StringUtils;
import com.renratro.android.widget.Toaster;

public abstract class MyEmailActivity extends BaseClientFlowActivity {
	private static final String TAG = BaseEmailActivity.class.getSimpleName();
	public boolean wasKilledByTheOS = false;
	// Static, so it survives configuration changes but is reset when the process dies.
	private static boolean sStateSavedInThisProcess = false;
	
	private EditText mEmailEditText;

	protected abstract EditText getEmailEditText();

	protected abstract int getEmailWarningId();

	@Override
	protected abstract int getLayout();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEmailEditText = getEmailEditText();
	}

	/**
	 * In case this activity was killed by the android OS
	 * while we were in the background, we need to store the state of this
	 * activity. We will use the onRestoreInstanceState() and onResume() methods to
	 * redirect the user to the MyApplicationFlowActivity.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putLong("semiPersistantFlag", 2L);
		sStateSavedInThisProcess = true;

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		long test = savedInstanceState
				.getLong("semiPersistantFlag");
		if (test == 2L && !sStateSavedInThisProcess) {
			savedInstanceState.putLong("semiPersistantFlag", 0L);
			wasKilledByTheOS = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (wasKilledByTheOS) {
			wasKilledByTheOS = false;
			try {
				Intent start = new Intent(getApplicationContext(),
						MyApplicationFlowActivity.class);
				startActivity(start);
			} catch (Throwable e) {
				finish();
			}
		}
	}
	
	@Override
	protected boolean formValidated() {

		String email = mEmailEditText.getText().toString();

		boolean isValid = false;

		if (StringUtils.isEmailValid(email)) {

			mAppPrefs.setEmail(email);

			isValid = true;
		} else {
			Toaster.showToast(getApplicationContext(), getEmailWarningId());

		}
		return isValid;
	}

}
