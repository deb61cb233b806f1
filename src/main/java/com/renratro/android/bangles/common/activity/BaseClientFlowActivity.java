package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.task.LoginResultsWrapper;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.exception.LoginException;
import com.renratro.android.sync.service.JabberService;
import com.renratro.android.widget.Toaster;

import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseClientFlowActivity extends Activity implements OnClickListener
{
	private static final String TAG = BaseClientFlowActivity.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseClientFlowActivity.class);

	// Actions that this class understands.
	private static final String CLIENT_ACTION_FINISH_SELF = "FINISH_SELF";
	private static final String CLIENT_ACTION_FINISH_ALL = "FINISH_ALL";
	private static final String CLIENT_ACTION_VALIDATE = "VALIDATE";
	private static final String CLIENT_ACTION_LOGIN = "LOGIN";
	private static final String CLIENT_ACTION_COMPLETE = "COMPLETE";

	// protected members
	protected ApplicationPreferences mAppPrefs;
	protected Messenger mMessenger;
	protected Message mMessage;
	protected boolean mNewUser = true;

	// private members
	private Dialog mDialog;
	private BroadcastReceiver mReceiver;
	private String mLeftTransition;
	private String mRightTransition;
	private boolean mSetupComplete = false;
	private ArrayList<String> mLeftActions = new ArrayList<String>();
	private ArrayList<String> mRightActions = new ArrayList<String>();
	private LoginTask mLoginTask = null;

	// dialogs
	private static final int DIALOG_IN_PROGRESS = 1000;
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Remove the title bar.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());

		// Grab our messenger and the left and right transitions.
		Intent intent = getIntent();
		if (intent != null)
		{
			try
			{
				// Grab the messenger and the left/right transitions.
				mMessenger = (Messenger) intent.getParcelableExtra("messenger");
				mLeftTransition = intent.getStringExtra("left");
				mRightTransition = intent.getStringExtra("right");
			}
			catch (Throwable t)
			{
				s_logger.error(t.getMessage(), t);
			}
		}

		// Grab a reference to the ApplicationPreferences and start listening for intents. This has to happen before the UI is customized. This
		// way if the UI wants to grab any of these members they can.
		mAppPrefs = new ApplicationPreferences(this);
		mReceiver = new FinishActivityReceiver();
		IntentFilter intentFilter = new IntentFilter("com.renratro.android.bangles.SETUP_COMPLETE");
		intentFilter.addAction("com.renratro.android.bangles.FINISH_ALL_ACTIVITY");
		this.registerReceiver(mReceiver, intentFilter);

		// Use the Action Bar if we were passed actions.
		if (getLeftButton() != null)
		{
			extractActions(mLeftTransition, mLeftActions);
			getLeftButton().setOnClickListener(this);
		}
		if (getRightButton() != null)
		{
			extractActions(mRightTransition, mRightActions);
			getRightButton().setOnClickListener(this);
		}

		// Reattach to a login task that survived a configuration change and keep showing its progress.
		mLoginTask = (LoginTask) getLastNonConfigurationInstance();
		if (mLoginTask != null)
		{
			mLoginTask.mActivity = this;
			showDialog(DIALOG_IN_PROGRESS);
		}

		// Any special customizations to the UI can happen here. This is useful
		// if the GUI works differently based on certain conditions.
		customizeUI();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return mLoginTask;
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_IN_PROGRESS:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.setMessage(getProgressMessage());
				dialog = pd;
			}
			break;
		}

		return dialog;
	}

	protected abstract int getLayout();

	protected abstract Button getLeftButton();

	protected abstract Button getRightButton();
	
	protected abstract int getLeftButtonId();
	
	protected abstract int getRightButtonId();
	
	protected abstract String getProgressMessage();

	protected abstract boolean formValidated();

	// This method allows subclasses to customize the UI once the screen is set up.
	protected void customizeUI()
	{

	}

	// This takes care of the forward button.
	protected void forwardButtonClicked()
	{
		if (formValidated())
		{
			mMessage = new Message();
			mMessage.what = MyApplicationFlowActivity.MESSAGE_FORWARD;

			try
			{
				mMessenger.send(mMessage);
			}
			catch (RemoteException e)
			{
				s_logger.error("Problem sending message back to the app flow activity", e);
			}
		}
	}

	// This takes care of the back button.
	protected void backwardButtonClicked()
	{
		// Ask the application flow activity to transition us to the previous
		// activity.
		mMessage = new Message();
		mMessage.what = MyApplicationFlowActivity.MESSAGE_BACKWARD;

		try
		{
			mMessenger.send(mMessage);
		}
		catch (RemoteException e)
		{
			s_logger.error("Problem sending message back to the app flow activity", e);
		}
	}

	// This method extracts our transition actions.
	private void extractActions(String action, ArrayList<String> actions)
	{
		int start = -1;
		int end = -1;
		String actionString = null;
		String[] list = null;

		// See if there are actions that we need to parse.
		if (action != null)
		{
			start = action.indexOf("(");
			end = action.lastIndexOf(")");
		}

		if (start > -1 && end > -1)
		{
			actionString = action.substring(start + 1, end);
		}
		else
		{
			actionString = null;
		}

		if (actionString != null)
		{
			list = actionString.split(",");

			for (String actionName : list)
			{
				actions.add(actionName);
			}
		}
		else
		{
			s_logger.info("There was no actions that need be performed for this screen");
		}
	}

	// This method processes specific actions.
	private boolean processAction(String action)
	{
		boolean result = false;

		if (action.equals(CLIENT_ACTION_FINISH_SELF))
		{
			// Finish this screen.
			finish();

			result = true;
		}
		else if (action.equals(CLIENT_ACTION_VALIDATE))
		{
			// Validate the form.
			result = formValidated();
		}
		else if (action.equals(CLIENT_ACTION_LOGIN))
		{
			// Login.
			result = login();

			// The login action must be the last thing done and then after it
			// responds it is assumed the sync was also successful.
		}
		else if (action.equals(CLIENT_ACTION_COMPLETE))
		{
			// Setup complete. Notify the parent application.
			setupComplete();
		}
		else if (action.equals(CLIENT_ACTION_FINISH_ALL))
		{
			// Finish.
			Intent finish = new Intent("com.renratro.android.bangles.FINISH_ALL_ACTIVITY");
			sendBroadcast(finish);
			finish();
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;

		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Ask the application flow activity to transition us to the previous
			// activity.
			mMessage = new Message();
			mMessage.what = MyApplicationFlowActivity.MESSAGE_BACKWARD;

			try
			{
				mMessenger.send(mMessage);
			}
			catch (RemoteException e)
			{
				s_logger.error("Problem sending message back to the app flow activity", e);
			}

			result = true;
		}

		return result;
	}

	@Override
	public void onClick(View view)
	{
		// Keep track of the actions and new screen to transition to.
		ArrayList<String> actions = null;
		String newScreenString = "*"; // Default to no screen.

		// Which button?
		int id = view.getId();
		if (getLeftButtonId() == id)
		{
			actions = mLeftActions;
			newScreenString = mLeftTransition.substring(0, 1);
		}
		else if (getRightButtonId() == id)
		{
			final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(findViewById(id).getWindowToken(), 0);
			
			actions = mRightActions;
			newScreenString = mRightTransition.substring(0, 1);
		}

		// Did we have actions?
		if (actions != null)
		{
			// Get the actions that are associated with this button. For each
			// action, see if we need to process the result to determine if the
			// next action should be processed.
			for (String action : actions)
			{
				if (!processAction(action)) return;
			}
		}

		// Send the message to the flow activity.
		try
		{
			int newScreen = Integer.parseInt(newScreenString);
			mMessage = new Message();
			mMessage.what = MyApplicationFlowActivity.MESSAGE_MOVE_TO_SCREEN;
			mMessage.arg1 = newScreen;

			try{
				mMessenger.send(mMessage);
			} 
			catch (Exception re){
				s_logger.error("Problem sending message failed, the app flow activity dead ", re);
				Intent start = new Intent(getApplicationContext(), MyApplicationFlowActivity.class);
				startActivity(start);
			}
		}
		catch (NumberFormatException e)
		{
			s_logger.error("NumberFormationException: ", e);
		}catch (Exception oe){
			s_logger.error(oe.getMessage(), oe);
		}
	}

	protected void setupComplete()
	{
		setupProperties();

		// Inform the flow activity that we are complete.
		mMessage = new Message();
		mMessage.what = MyApplicationFlowActivity.MESSAGE_APP_FLOW_COMPLETE_SUCCESS;
		mMessage.arg1 = mNewUser == true ? 1 : 0;

		try
		{
			mMessenger.send(mMessage);
		}
		catch (RemoteException e)
		{
			s_logger.error("Problem sending message back to the app flow activity", e);
		}
	}

	protected void setupProperties()
	{

	}

	// Do the login sync in a background thread.
	protected boolean login()
	{
		if (formValidated())
		{
			// Use the AsyncTask to do the login sync.
			mLoginTask = new LoginTask();
			mLoginTask.execute();

			// Login eventually ends with a setupComplete() call.
		}

		return false;
	}

	// This method is implemented by subclasses and will clear out layout variables that hold some state information.
	protected void clearFields()
	{

	}

	// Called with the result of the Login Action. Subclasses can override this to learn the details of the login.
	protected void notifyLoginComplete(LoginResultsWrapper loginResults)
	{
		s_logger.debug("Login Complete: " + loginResults);
	}

	// This class takes care of the actual login details needed to properly sync down data for an individual user.
	private class LoginTask extends AsyncTask<Void, Void, LoginResultsWrapper>
	{
		// The screen that shows this task; a screen recreated by a configuration change takes it over.
		private BaseClientFlowActivity mActivity = BaseClientFlowActivity.this;

		@Override
		protected void onPreExecute()
		{
			showDialog(DIALOG_IN_PROGRESS);
		}

		@Override
		protected LoginResultsWrapper doInBackground(Void... params)
		{
			// Obtain a handle to the JabberService and then fire up the login.
			BaseApplication application = (BaseApplication) getApplication();
			JabberService jabberService = application.getJabberService();
			LoginResultsWrapper results = new LoginResultsWrapper();

			try
			{
				results.loginResults = jabberService.doLogin(true, MyApplicationFlowActivity.getAllOptionalParameters());
			}
			catch (LoginException e)
			{
				s_logger.error("Failed to login", e);
				results.errorMessage = e.getMessage();
			}

			// Send a message back so the subclass knows the result of the
			// login.
			notifyLoginComplete(results);

			return results;
		}

		@Override
		protected void onPostExecute(LoginResultsWrapper loginResultWrapper)
		{
			mActivity.dismissDialog(DIALOG_IN_PROGRESS);

			if (loginResultWrapper.loginResults != null)
			{
				if (loginResultWrapper.loginResults.authenticated)
				{
					// Write some data to the ApplicationPreferences so we know this account is configured.
					if (loginResultWrapper.loginResults.subscriptionLevel != null){
						mAppPrefs.setSubLevel(loginResultWrapper.loginResults.subscriptionLevel);
					}					
					mAppPrefs.setSessionId(loginResultWrapper.loginResults.securitySessionId);

					// If the user has a contacts backup, we need to restore it.
					if (loginResultWrapper.loginResults.accountAlreadyExists || loginResultWrapper.loginResults.endpointAlreadyExists)
					{
						mAppPrefs.setCloudContactsRestoreInstruction(true);
						mActivity.mNewUser = false;
					}

					// Tell the main activity that everything is complete.
					mActivity.setupComplete();
				}
				else
				{
					s_logger.info("Request not authenticated");
				} 
			}

			if (loginResultWrapper.errorMessage != null)
			{
				Toaster.showToast(getApplicationContext(), loginResultWrapper.errorMessage);
				mActivity.clearFields();
			}

			// Take care of cleaning up the task by believing there is no
			// instance. This allows us to treat rotation as if nothing task
			// related is going on.
			mActivity.mLoginTask = null;
		}
	}

	// This class handles when we should close this activity.
	private class FinishActivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renratro.android.bangles.FINISH_ALL_ACTIVITY".equals(action) || "com.renratro.android.bangles.SETUP_COMPLETE".equals(action))
			{
				// Just finish and destroy this instance.
				finish();
			}
		}
	}
}
