/*
 * Base screen where the user picks a PIN or password, in some modes together with a phone number
 * or email as the account identifier. onCreate reads the intent action to choose the mode,
 * collects the views that subclasses supply and fills or hides the identifier field. formValidated
 * runs its checks in a fixed order, shows a toast for the first one that fails and, on success,
 * writes the password and account data to mAppPrefs. The save and restore callbacks share a static
 * flag with onResume so that a restore after process death sends the user to
 * MyApplicationFlowActivity.
 */
package com.renratro.android.bangles.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.StringUtils;
import com.renratro.android.util.Md5Util;
import com.renratro.android.widget.Toaster;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import java.util.UUID;

public abstract class MyChoosePinActivity extends BaseClientFlowActivity {
	private static final Logger s_logger = LoggerFactory
			.getLogger(BaseChoosePinActivity.class);

	private EditText mAccountIdentifierEditText;
	private EditText mPasswordEditText;
	private EditText mPasswordConfirmEditText;
	private TextView mEnterPhoneNumberTextView;

	/**
	 * Message code handled by mHandler, which empties both password fields.
	 */
	public static final int MESSAGE_AUTH_ERROR_CLEAR_PASS = 1000;
	protected boolean mUsesEmail = false;
	/**
	 * Picks which setup hook onCreate calls; nothing shown here sets it, so it stays true unless a
	 * subclass changes it.
	 */
	protected boolean mNewUser = true;
	protected String mNextScreen = null;
	protected boolean mUsesPhoneNumber = false;

	protected abstract int getPasswordWarningId();

	protected abstract int getConfirmPasswordWarningId();

	protected abstract int getNoAccountWarningId();

	protected abstract int getEmailWarningId();

	protected abstract EditText getAccountIdentifierEditText();

	protected abstract EditText getPasswordEditText();

	protected abstract EditText getPasswordConfirmEditText();

	protected abstract TextView getAccountIdentifierTextView();

	/**
	 * Inclusive bounds on password length: with a min of 4 and a max of 8, "123" is rejected and
	 * "1234" is accepted.
	 */
	protected abstract int getPINMin();

	protected abstract int getPINMax();

	@Override
	protected abstract int getLayout();

	protected abstract String getProgressTitle();

	@Override
	protected abstract String getProgressMessage();

	protected boolean usesEmailAsAccountIdentifier() {
		return false;
	}
	
	protected String getFormattedPhoneNumber(String phoneNumber) {
		return phoneNumber;
	}

	/**
	 * Created with the no-argument Handler constructor during construction, so it posts to the UI
	 * thread's looper. The fields are cleared after the current validation call returns, not
	 * inside it.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case MESSAGE_AUTH_ERROR_CLEAR_PASS: {
				if (mPasswordEditText != null) {
					mPasswordEditText.setText("");
				}
				if (mPasswordConfirmEditText != null) {
					mPasswordConfirmEditText.setText("");
				}
			}
				break;
			}
		}
	};

	/**
	 * Set only by onRestoreInstanceState and consumed once by onResume.
	 */
	public boolean wasKilledByTheOS = false;
	// Static, so it survives configuration changes but is reset when the process dies.
	private static boolean sStateSavedInThisProcess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (intent != null) {
			String action = intent.getAction();

			// Without an intent, or with an unrecognised action, both mode flags keep their false
			// defaults, the same as the PASSWORD action. No branch sets both flags.
			if ("com.renratro.android.bangles.EMAIL_PASSWORD"
					.equals(action)) {
				mUsesEmail = true;
			} else if ("com.renratro.android.bangles.PHONE_PASSWORD"
					.equals(action)) {
				mUsesPhoneNumber = true;
			} else if ("com.renratro.android.bangles.PASSWORD"
					.equals(action)) {
				mUsesEmail = false;
				mUsesPhoneNumber = false;
			}
		}

		mAccountIdentifierEditText = getAccountIdentifierEditText();
		mPasswordEditText = getPasswordEditText();
		mPasswordConfirmEditText = getPasswordConfirmEditText();
		mEnterPhoneNumberTextView = getAccountIdentifierTextView();

		String phoneNumber = mAppPrefs.getPhoneNumber();

		// In plain password mode the identifier field and its label are hidden. They come back
		// only when no phone number is stored, so the user can type one in.
		if (mAccountIdentifierEditText != null && !mUsesPhoneNumber
				&& !mUsesEmail) {

			mAccountIdentifierEditText.setVisibility(View.GONE);

			if (mEnterPhoneNumberTextView != null) {
				mEnterPhoneNumberTextView.setVisibility(View.GONE);
			}

			s_logger.debug("Setting phoneNumber: " + phoneNumber);

			// If the phone number wasn't auto populated as expected
			if (phoneNumber == null) {
				mAccountIdentifierEditText.setVisibility(View.VISIBLE);
				if (mEnterPhoneNumberTextView != null) {
					mEnterPhoneNumberTextView.setVisibility(View.VISIBLE);
				}
			}

		}

		if (mUsesPhoneNumber) {
			// The field is prefilled only when the stored number passes isGlobalPhoneNumber, and
			// focus then moves to the password field.
			if (phoneNumber != null
					&& PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
				mAccountIdentifierEditText
						.setText(getFormattedPhoneNumber(phoneNumber));
				mPasswordEditText.requestFocus();
			}
		}

		if (mNewUser) {
			setupViewForNewUser();
		} else {
			setupViewForReturnUser();
		}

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
		// A value of 2 marks that a save took place; restore compares against it.
		savedInstanceState.putLong("semiPersistantFlag", 2L);
		sStateSavedInThisProcess = true;

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		long test = savedInstanceState
				.getLong("semiPersistantFlag");
		// The static flag survives rotation in the same process but resets when the process dies.
		// After a rotation it is true and there is no redirect; after process death it is false,
		// so a saved 2 means the OS killed the process.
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
			// If starting the flow activity throws anything, this screen finishes instead.
			try {
				Intent start = new Intent(getApplicationContext(),
						MyApplicationFlowActivity.class);
				startActivity(start);
			} catch (Throwable e) {
				finish();
			}
		}
	}

	protected void setupViewForNewUser() {

	}

	protected void setupViewForReturnUser() {

	}

	@Override
	protected boolean formValidated() {

		String accountIdentifier = null;
		String password = null;
		String passwordConfirm = null;

		boolean validated = false;

		if (mAccountIdentifierEditText != null) {
			accountIdentifier = mAccountIdentifierEditText.getText().toString();

			// For example, "(555) 123-4567" becomes "5551234567", which has the 10 digits the next
			// check requires.
			if (mUsesPhoneNumber) {
				// Strips away all non-digits from the phone number that the
				// user entered
				accountIdentifier = accountIdentifier.replaceAll("[^\\d]", "");
			}
		}

		if (mPasswordEditText != null) {
			password = mPasswordEditText.getText().toString();
		}

		if (mPasswordConfirmEditText != null) {
			passwordConfirm = mPasswordConfirmEditText.getText().toString();
		}

		// Validation: Make sure the user didn't forget something
		if (mUsesPhoneNumber
				&& ((accountIdentifier == null)
						|| "".equals(accountIdentifier) || (accountIdentifier
						.length() != 10))) {
			Toaster.showToast(getApplicationContext(), getNoAccountWarningId());
		}

		else if (!mUsesPhoneNumber && mUsesEmail
				&& !(StringUtils.isEmailValid(accountIdentifier))) {

			Toaster.showToast(getApplicationContext(), getEmailWarningId());

		} else if (mPasswordConfirmEditText != null
				&& !(password.equals(passwordConfirm))) {
			Toaster.showToast(getApplicationContext(),
					getConfirmPasswordWarningId());

			mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);

		} else if ((password.length() < getPINMin())
				|| (password.length() > getPINMax())) {
			Toaster.showToast(getApplicationContext(), getPasswordWarningId());

			mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);
		} else {
			// Validation passed, so commit the changes
			validated = true;

			// Defaults to false. The token is an MD5 of the salt, the identifier and a random
			// UUID, so it differs on every call. It is stored only when no C2DM sender identifier
			// exists for this SDK version. The account identifier comes from the stored email, not
			// from the text field.
			if (usesEmailAsAccountIdentifier()) {
				String handshakeToken = Md5Util
						.generateMd5HashString(("HANDSHAKE_SALT_PLACEHOLDER" + accountIdentifier + UUID.randomUUID())
								.getBytes());

				s_logger.debug("Generated HandshakeToken");

				if (mAppPrefs.getC2DMSenderIdentifier(AppStateUtils
						.getSDKVersion()) == null) {
					mAppPrefs.setHandshakeToken(handshakeToken);
				}

				// Since, the user is logging in with their email we set it as
				// the accountIdentifer
				mAppPrefs.setAccountIdentifier(mAppPrefs.getEmail());

			} else {
				// Otherwise the entered identifier, which is digits only in phone mode, is passed
				// on under the "email-address" key.
				if (accountIdentifier != null) {
					MyApplicationFlowActivity
							.addOptionalParameter(
									"email-address",
									accountIdentifier);
				}
			}

			mAppPrefs.setPassword(password);

		}

		return validated;
	}

	@Override
	protected void clearFields() {
		if (mPasswordEditText != null) {
			mPasswordEditText.setText("");
		}

		if (mPasswordConfirmEditText != null) {
			mPasswordConfirmEditText.setText("");
		}

		// Also clears the stored password, not only the visible fields.
		mAppPrefs.setPassword(null);

	}
}
