/*
 * Abstract screen on which the user chooses a PIN, optionally with a phone number, email or
 * account id. Subclasses supply the layout, widgets, ids, length limits and login task. onCreate
 * reads intent extras that pick the mode and wires both buttons to one listener. On OK the
 * listener validates the input, stores it in ApplicationPreferences, then either messages the flow
 * activity to move forward or runs the login task. Failed checks post
 * MESSAGE_AUTH_ERROR_CLEAR_PASS to mHandler, and back paths finish with the failure result.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.bangles.common.task.BaseLoginTask;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.StringUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.util.Md5Util;
import com.renratro.android.widget.Toaster;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import java.util.UUID;

/**
 * BaseChoosePinActivity This represents the choose pin screen.
 */
public abstract class BaseChoosePinActivity extends Activity
{
	/**
	 * Intent extra keys read in onCreate; the field defaults below apply when an extra is absent.
	 */
	public final static String EXTRA_USES_EMAIL = "usesEmail";
	public final static String EXTRA_NEW_USER = "newUser";
	public final static String EXTRA_NEXT_SCREEN = "nextScreen";
	public final static String EXTRA_USES_ACCOUNTID = "usesAccountId";
	
	
	private static final String TAG = BaseChoosePinActivity.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseChoosePinActivity.class);

	// //////////////////////
	// private members //
	// //////////////////////

	private Messenger mAppFlowMessenger;

	private EditText mPhoneNumberEditText;
	private EditText mPasswordEditText;
	private EditText mConfirmPasswordEditText;
	private TextView mEnterPhoneNumberTextView;
	private Button mOkButton;
	private Button mBackButton;
	
	protected boolean mUsesEmail = false;
	protected boolean mNewUser = true;
	protected String mNextScreen = null;
	protected boolean mUsesAccountId = false;
	
	/**
	 * Result codes this screen sets, and also the codes onActivityResult expects back from child
	 * screens.
	 */
	public static final int RESULT_CODE_CHOOSE_PIN_SUCCESS = 2000;
	public static final int RESULT_CODE_CHOOSE_PIN_FAILED = 2001;
	public static final int MESSAGE_AUTH_ERROR_CLEAR_PASS = 1000;

	/**
	 * Runs on the main thread. Each field is null-checked because subclasses may return null
	 * widgets, such as a screen without a confirm field.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message m)
		{
			switch (m.what)
			{
				case MESSAGE_AUTH_ERROR_CLEAR_PASS:
				{
					if (mPasswordEditText != null)
					{
						mPasswordEditText.setText("");
					}
					
					if (mConfirmPasswordEditText != null)
					{
						mConfirmPasswordEditText.setText("");
					}
				}
				break;
			}
		}
	};

	// /////////////////////////////
	// ACTIVITY LIFE CYCLE //
	// /////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		if (intent != null)
		{
			mUsesEmail = intent.getBooleanExtra(EXTRA_USES_EMAIL, false);
			mNewUser = intent.getBooleanExtra(EXTRA_NEW_USER, true);
			mNextScreen = intent.getStringExtra(EXTRA_NEXT_SCREEN);
			mUsesAccountId = intent.getBooleanExtra(EXTRA_USES_ACCOUNTID, false);

			// The flow Messenger arrives under the key "handler" and is the only channel used for
			// forward and backward transitions.
			mAppFlowMessenger = (Messenger) intent.getParcelableExtra("handler");
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());

		Log.d(TAG, "Parent activity: " + getCallingActivity());

		final ApplicationPreferences appPreferences = new ApplicationPreferences(this);

		mOkButton = getOkButton();
		mBackButton = getBackButton();
		mPhoneNumberEditText = getPhonenumberEditText();
		mPasswordEditText = getPasswordEditText();
		mConfirmPasswordEditText = getConfirmPasswordEditText();
		mEnterPhoneNumberTextView = getPhonenumberTextView();

		final String phoneNumber = appPreferences.getPhoneNumber();
		
		// In phone-number mode the number entry stays hidden when a number is already stored, and
		// is shown only when none is stored. A non-null phone field implies its label view is
		// non-null too.
		if (!mUsesAccountId && !mUsesEmail)
		{
			if (mPhoneNumberEditText != null)
			{
				mPhoneNumberEditText.setVisibility(View.GONE);
				mEnterPhoneNumberTextView.setVisibility(View.GONE);
				
				s_logger.debug("Setting phoneNumber: " + phoneNumber);
				if (phoneNumber == null)
				{
					mPhoneNumberEditText.setVisibility(View.VISIBLE);
					mEnterPhoneNumberTextView.setVisibility(View.VISIBLE);
				}
			}
		}

		// In account-id mode both the phone and password fields are used without null checks, so a
		// subclass using this mode must supply them. Once a stored number fills the id, focus
		// moves to the password.
		if (mUsesAccountId)
		{
			// Pre-populate the account id with the stored phone number if it is a valid one.
			if (phoneNumber != null && PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber))
			{
				mPhoneNumberEditText.setText(phoneNumber);				
				
				mPasswordEditText.requestFocus();
			}				
		}
		

		// Both buttons share one listener class, which tells them apart by comparing the view id
		// with getOkButtonId and getBackButtonId.
		if (mOkButton != null)
			mOkButton.setOnClickListener(new ChoosePinOnClickListener(this));

		if (mBackButton != null)
			mBackButton.setOnClickListener(new ChoosePinOnClickListener(this));

		if (mNewUser)
		{
			setupViewForNewUser();
		}
		else
		{
			setupViewForReturnUser();
		}
	}

	/**
	 * Hooks called at the end of onCreate, after every widget field has been fetched.
	 */
	protected void setupViewForNewUser()
	{
		
	}
	
	protected void setupViewForReturnUser()
	{
		
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int responseCode, final Intent data)
	{

		// Only security and terms-and-conditions children are handled. Success forwards the
		// child's data and closes this screen. Failure clears the password fields and keeps the
		// screen open.
		switch (requestCode)
		{
			case BaseApplicationFlowActivity.REQUEST_SECURITY:
			case BaseApplicationFlowActivity.REQUEST_TANDC:
			{
				switch (responseCode)
				{
					case RESULT_CODE_CHOOSE_PIN_SUCCESS:
					{
						setResult(RESULT_CODE_CHOOSE_PIN_SUCCESS, data);
						finish();
					}
					break;

					case RESULT_CODE_CHOOSE_PIN_FAILED:
					{
						mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);
					}
					break;
				}
			}
			break;
		}
	}

	// /////////////////////////
	// SCREEN ABSTRACTIONS //
	// /////////////////////////
	
	protected abstract int getLayout();
	
	protected abstract Button getOkButton();

	protected abstract Button getBackButton();

	protected abstract EditText getPasswordEditText();

	protected abstract EditText getConfirmPasswordEditText();
	
	protected abstract BaseLoginTask getLoginTask(Activity activity, ProgressDialog progressDialog);
	
	protected abstract EditText getPhonenumberEditText();
	
	protected abstract TextView getPhonenumberTextView();
	
	
	protected abstract int getNoAccountWarningId();

	protected abstract int getPasswordWarningId();

	protected abstract int getEmailWarningId();
	
	protected abstract int getConfirmPasswordWarningId();
	
	protected abstract int getOkButtonId();

	protected abstract int getBackButtonId();

	protected abstract int getPINMin();

	protected abstract int getPINMax();
	
	protected abstract String getProgressTitle();

	protected abstract String getProgressMessage();
	
	// //////////////////
	// KEY EVENTS //
	// //////////////////

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// Other keys return false. For back, the finally block sets the failure result and
		// finishes even if the flow messenger throws RemoteException.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			final Message m = new Message();
			m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_BACKWARD;

			try
			{
				mAppFlowMessenger.send(m);
			}
			catch (final RemoteException e)
			{
				e.printStackTrace();
			}
			finally
			{
				setResult(RESULT_CODE_CHOOSE_PIN_FAILED);
				finish();
			}

			handled = true;
		}

		return handled;
	}

	private class ChoosePinOnClickListener implements OnClickListener
	{
		private final BaseChoosePinActivity mActivity;

		public ChoosePinOnClickListener(final BaseChoosePinActivity activity)
		{
			mActivity = activity;
		}

		public void onClick(View view)
		{
			int id = view.getId();
			

			// Checks run in a fixed order, and the first one that fails shows a toast and stops:
			// account id, email, confirmation match, then PIN length. For example, with limits 4
			// and 8, "123" fails the length check and both fields are cleared.
			if (id == getOkButtonId())
			{
				String password = mPasswordEditText.getText().toString();
				String phonenumber = null;
				
				if (mPhoneNumberEditText != null)
				{
					phonenumber = mPhoneNumberEditText.getText().toString();
				}
				
				// The account id must be exactly 10 characters. "5551234567" passes, while any
				// shorter or longer entry shows the no-account warning.
				if (mUsesAccountId && (phonenumber == null || "".equals(phonenumber) || (phonenumber.length() != 10)))
				{
					Toaster.showToast(getApplicationContext(), getNoAccountWarningId());
				}
				else if (!mUsesAccountId && mUsesEmail && !StringUtils.isEmailValid(phonenumber))
				{
					Toaster.showToast(getApplicationContext(), getEmailWarningId());
				}
				else if (mConfirmPasswordEditText != null && !password.equals(mConfirmPasswordEditText.getText().toString()))
				{
					Toaster.showToast(getApplicationContext(), getConfirmPasswordWarningId());
					
					mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);
				}
				else if (password.length() < getPINMin() || password.length() > getPINMax())
				{
					s_logger.info("Invalid PIN chosen");

					Toaster.showToast(getApplicationContext(), getPasswordWarningId());

					mHandler.sendEmptyMessage(MESSAGE_AUTH_ERROR_CLEAR_PASS);
				}
				else
				{
					final ApplicationPreferences appPreferences = new ApplicationPreferences(getApplicationContext());

					// Generate a HandshakeToken for this user and Endpoint.
					if (mUsesEmail)
					{
						// The token is an MD5 of a fixed prefix, the email and a random UUID, so
						// it differs on every submit, even for the same email.
						final String handshakeToken = Md5Util.generateMd5HashString(("socks" + phonenumber + UUID.randomUUID()).getBytes());

						s_logger.debug("Generated HandshakeToken");
						// In email mode the entered text is stored as both the account identifier
						// and the email. The token is stored only when no C2DM sender identifier
						// exists for the SDK version.
						appPreferences.setAccountIdentifier(phonenumber);
						appPreferences.setEmail(phonenumber);
						
						if (appPreferences.getC2DMSenderIdentifier(AppStateUtils.getSDKVersion()) == null)
						{
							appPreferences.setHandshakeToken(handshakeToken);
						}
					}
					else if (mUsesAccountId)
					{
						appPreferences.setPhoneNumber(phonenumber);
					}
					
					
					// The password is stored in every mode before any transition or login starts.
					appPreferences.setPassword(password);

					// Go directly to the next activity.
					if (BaseApplicationFlowActivity.getSpecialTransitionScreen())
					{
						final Message m = new Message();
						m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_FORWARD;
						m.obj = BaseChoosePinActivity.this;

						try
						{
							mAppFlowMessenger.send(m);
						}
						catch (final RemoteException e)
						{
							e.printStackTrace();
						}
					}
					// Use the Login task to do the dirty work.
					else
					{
						// The dialog cannot be cancelled, so the user cannot dismiss it while the
						// login task runs.
						final ProgressDialog progressDialog = new ProgressDialog(BaseChoosePinActivity.this);
						progressDialog.setIndeterminate(false);
						progressDialog.setCancelable(false);
						progressDialog.setTitle(getProgressTitle());
						progressDialog.setMessage(getProgressTitle());
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMax(100);
						progressDialog.show();

						final BaseLoginTask loginTask = getLoginTask(mActivity, progressDialog);
						// The task receives mHandler, the same handler that clears both password
						// fields on MESSAGE_AUTH_ERROR_CLEAR_PASS.
						loginTask.setHandler(mHandler);
						loginTask.execute();
					}
				}
			}
			else if (id == getBackButtonId())
			{
				// The back button reuses the back-key path with a synthetic key event, so both
				// paths notify the flow and finish with the failure result.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		}
	}
}
