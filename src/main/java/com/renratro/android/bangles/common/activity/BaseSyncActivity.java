/*
 * Runs a sync while a horizontal progress dialog is on screen. onCreate reads the launch extras,
 * takes the sync lock and starts the sync service. onStart binds to that service, and the
 * connection callback registers mCallback and starts the sync. The service reports back through
 * mCallback, whose methods mostly post Messages to mHandler, which updates the dialog or ends the
 * activity. On completion or error, syncComplete sets the next auto-sync alarm, with a growing
 * backoff after failures, and the result or failure screen opens unless the launch was an auto
 * sync.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.renratro.android.bangles.common.service.BaseSyncService;
import com.renratro.android.bangles.common.service.ISyncService;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.aidl.ISyncCallback;
import com.renratro.android.sync.domain.SyncResults;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.util.Calendar;
import java.util.Date;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSyncActivity extends Activity
{

	private static final String TAG = BaseSyncActivity.class.getSimpleName();

	private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncActivity.class);

	/**
	 * Codes carried in msg.what from the mCallback methods to mHandler.
	 */
	public static final int						MESSAGE_SYNC_CANCEL            = 1001;
	public static final int						MESSAGE_RESET                  = 1002;
	public static final int						MESSAGE_SYNC_UPDATE_PROGRESS   = 1003;
	public static final int						MESSAGE_SYNC_UPDATE_EVENT     = 1004;
	public static final int						MESSAGE_SYNC_COMPLETE          = 1005;
	public static final int						MESSAGE_SYNC_ERROR             = 1006;
	public static final int						MESSAGE_MAX_PROGRESS           = 1007;

	/**
	 * The dialog currently owned by the activity: the progress dialog at first, or the cancelled
	 * notice once Cancel is pressed. onResume shows it, onPause dismisses it, and
	 * onServiceConnected compares it with mCancelledDialog to detect an early cancel.
	 */
	private Dialog								mDialog;
	private ProgressDialog						mProgressDialog;
	private AlertDialog							mCancelledDialog;

	private ApplicationPreferences				mAppPref;

	/**
	 * Set from the launch extras in onCreate; mFullSync is also forced on when no last sync time
	 * is stored.
	 */
	private boolean								mFullSync = false;
	private boolean								mAutoSync = false;
	private boolean								mScheduleAutoSync = false;

	/**
	 * Created during field initialisation, so it is tied to the thread that constructs the
	 * activity and all dialog changes from the callbacks happen there.
	 */
	protected Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Shows the service's error text in a non-cancelable alert; only its Ok button
				// continues, calling reset to wipe app state and restart the main activity.
				case MESSAGE_RESET:
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseSyncActivity.this);
					builder.setMessage((String) msg.obj);
					builder.setCancelable(false);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							reset();
							dialog.dismiss();
						}
					});

					AlertDialog reset = builder.create();
					reset.show();
					break;
					
				// obj is null when the message came from onProgressUpdate; in that case the
				// current message text stays as it is.
				case MESSAGE_SYNC_UPDATE_PROGRESS:
					int progress = msg.arg1;
					String event = (String) msg.obj;
					if (event != null) {
						mProgressDialog.setMessage(event);
					}
					mProgressDialog.setProgress(progress);
					break;
					
				case MESSAGE_SYNC_UPDATE_EVENT:
					event = (String) msg.obj;
					mProgressDialog.setMessage(event);
					break;
					
				// A manual sync passes the SyncResults parcelable to the result screen under
				// "SYNCRESULTS"; an auto sync shows nothing. Both finish after the alarm is
				// rescheduled.
				case MESSAGE_SYNC_COMPLETE:
					syncComplete(true);

					if (!mAutoSync)
					{
						SyncResults syncResults = (SyncResults) msg.obj;

						Intent intent = new Intent(BaseSyncActivity.this, getSyncResultActivityClass());
						Bundle bundle = new Bundle();
						bundle.putParcelable("SYNCRESULTS", syncResults);
						intent.putExtras(bundle);

						startActivity(intent);
					}

					finish();
					break;

				case MESSAGE_SYNC_ERROR:
					// The data bundle built in onError, with the error message and code, becomes
					// the failure screen's extras.
					syncComplete(false);

					if (!mAutoSync)
					{
						Intent intent = new Intent(BaseSyncActivity.this, getSyncFailedActivityClass());
						intent.putExtras(msg.peekData());
						startActivity(intent);
					}

					finish();
					break;

				case MESSAGE_SYNC_CANCEL:
					// Only navigates when the initial-setup flag is set; this case does not finish
					// the activity.
					if(mAppPref.getInitialSetupSync())
					{
						/* Initial setup sync was cancelled, so go to the main menu */
						startActivity(new Intent(getApplicationContext(), getMainMenuActivityClass()));
					}

					break;

				case MESSAGE_MAX_PROGRESS:
					int max = msg.arg1;
					mProgressDialog.setMax(max);
					break;
			}
		}
	};
	
	public static final String INTENT_EXTRA_FULLSYNC        = "fullsync";
	public static final String INTENT_EXTRA_AUTOSYNC        = "autosync";
	public static final String INTENT_EXTRA_SCHEDULE_AUTO_SYNC        = "schedule_auto_sync";
	public static final String INTENT_EXTRA_INVOKEDFROM     = "INVOKEDFROM";
	/**
	 * Backoff bounds in minutes: the first retry comes 15 minutes after a failure, and no wait
	 * exceeds 1440 minutes.
	 */
	private static final int MAX_BACKOFF = 1440;
	private static final int INITIAL_BACKOFF = 15;
	
	protected abstract String getBackupCanceledText();
	
	protected abstract String getOutOfMemoryMessage();

	protected abstract String getProgressTitle();

	protected abstract String getProgressMessage();
	
	protected abstract String getSyncCancelString();

	protected abstract int getLayout();

	protected abstract Class<?> getMainActivityClass();

	protected abstract Class<?> getMainMenuActivityClass();
	
	protected abstract Class<?> getSyncService();
	
	protected abstract Class<?> getSyncFailedActivityClass();
	
	protected abstract Class<?> getSyncResultActivityClass();
	
	protected abstract Class<?> getAlarmReceiverClass();
	
	protected abstract SyncResourceBundle getSyncResourceBundle();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(getLayout());

		Intent intent = getIntent();
		// With no extras, all three flags keep their defaults of false.
		if (intent.getExtras() != null)
		{
			mFullSync = intent.getExtras().getBoolean(INTENT_EXTRA_FULLSYNC, false);
			mAutoSync = intent.getExtras().getBoolean(INTENT_EXTRA_AUTOSYNC, false);
			mScheduleAutoSync = intent.getExtras().getBoolean(INTENT_EXTRA_SCHEDULE_AUTO_SYNC);
		}

		mAppPref = new ApplicationPreferences(getApplicationContext());
		// With no stored last sync time there is nothing to sync from incrementally, so a full
		// sync is forced whatever the extra said.
		if( !mFullSync && mAppPref.getLastSyncTime() == null )
		{
			mFullSync = true;
		}
		
		// Must happen before any service message arrives, since the handler cases use
		// mProgressDialog without a null check.
		setupProgressDialog();
		
		/* Acquire the sync lock */
		BaseSyncService.getLock(this).acquire();
		
		// The same intent is started here and bound in onStart with flags 0, which do not create
		// the service, so this start is what brings it up.
		mSyncIntent = new Intent(this, getSyncService());
		/* App state flag 16 requests scheduling of the auto sync */
		if(AppConstants.STATE_WIPE == (mAppPref.getAppState() & AppConstants.STATE_WIPE))
		{
			// Both triggers set the same extra; the state flag is removed so it applies to one
			// sync only.
			mSyncIntent.putExtra("scheduleAutoSync", true);
			mAppPref.removeAppState(AppConstants.STATE_WIPE);
		}
		
		if( mScheduleAutoSync )
		{
			mSyncIntent.putExtra("scheduleAutoSync", true);
		}
		
		mSyncIntent.setAction("com.renratro.android.bangles.common.service.MANUAL_SYNC");
		startService(mSyncIntent);
	}

	private Intent mSyncIntent;
	
	@Override
	protected void onStart()
	{
		super.onStart();
		bindService(mSyncIntent, mConnection, 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Pulls the current state from the service in case it changed while paused; before the
		// first connection this only logs.
		updateProgress();
		Log.d(TAG, "Activity is on resume");
		showDialog();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "Activity is on pause");
		// Dismissing here and showing again in onResume keeps the dialog tied to the visible
		// activity.
		dismissDialog();
	}

	@Override
	protected void onStop()
	{
		unbindService(mConnection);
		super.onStop();
		Log.d(TAG, "Activity is onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "Activity is onDestroy");
	}

	private void showDialog()
	{
		if (mDialog != null)
		{
			mDialog.show();
		}
	}

	private void dismissDialog()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}

	/**
	 * Copies the event text, progress and max straight from the service; a RemoteException is only
	 * printed and stops the remaining setters.
	 */
	private void updateProgress()
	{
		if (mService == null)
		{
			Log.d(TAG, "mService doesn't exist yet");
		} else
		{
			/* Get the current progress */
			try
			{
				mProgressDialog.setMessage(mService.getCurrentEvent());
				mProgressDialog.setProgress(mService.getCurrentProgress());
				mProgressDialog.setMax(mService.getMaxProgress());
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * The dialog starts at 0 of 100 until the service sends a max through setProgressMax, and it
	 * becomes the current mDialog.
	 */
	protected void setupProgressDialog()
	{
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(getProgressTitle());
		mProgressDialog.setMessage(getProgressMessage());
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(0);
		// Swaps in a non-cancelable cancelled notice as mDialog, then asks the service to cancel;
		// that notice is closed later by syncCancelled, which also finishes the activity.
		mProgressDialog.setButton(getSyncCancelString(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					dismissDialog();

					AlertDialog.Builder builder = new AlertDialog.Builder(BaseSyncActivity.this);
					builder.setCancelable(false);
					builder.setMessage(getBackupCanceledText());
					mCancelledDialog = builder.create();
					mDialog = mCancelledDialog;
					showDialog();

					/* Cancel the sync; if not yet connected, it is cancelled once the service connects */
					if (mService != null)
					{
						mService.cancelSync();
					}
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		});

		/* Back button pressed on Activity */
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});

		// Returning true consumes only the search key; every other key goes on to the dialog.
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				/**
				 * Consumes the search key
				 */
				return KeyEvent.KEYCODE_SEARCH == keyCode;
			}
		});

		mDialog = mProgressDialog;
	}

	protected void syncComplete(boolean success)
	{
		// Success sets the regular alarm from the stored frequency, day of month, day of week and
		// time of day, and clears the backoff so the next failure starts again at 15 minutes.
		// Failure sets a one-off retry alarm at the time from determineNextAlarm.
		if (success)
		{
			AutoSyncUtils.setAlarm(getApplicationContext(), mAppPref.getAutosyncFrequency(),mAppPref.getAutosyncDayOfMonth(),
					mAppPref.getAutosyncDayOfWeek(), mAppPref.getAutosyncTimeOfDay(), true,
					getAlarmReceiverClass());
			mAppPref.clearLastBackoff();
		} else
		{

			Date nextAlarm = determineNextAlarm(mAppPref);
			s_logger.debug("Next Alarm Time: " + nextAlarm);
			AutoSyncUtils.setAlarm(getApplicationContext(), nextAlarm.getTime(), getAlarmReceiverClass());

		}
	}

	/**
	 * Determines the next retry alarm, doubling the stored backoff up to the maximum.
	 */
	private Date determineNextAlarm(ApplicationPreferences appPreferences)
	{
		int lastBackoff = appPreferences.getLastBackoff();

		// -1 means no stored backoff. Successive failures give 15, 30, 60, 120, 240, 480 and 960
		// minutes; the next doubling to 1920 is capped at 1440, and after that the doubling branch
		// is skipped, so 1440 repeats.
		if (lastBackoff == -1)
		{
			lastBackoff = INITIAL_BACKOFF;
		} else
			if (lastBackoff < MAX_BACKOFF)
			{
				lastBackoff = lastBackoff * 2;
				if (lastBackoff > MAX_BACKOFF)
				{
					lastBackoff = MAX_BACKOFF;
				}
			}

		// Stored so that the next failure doubles from this value.
		appPreferences.setLastBackoff(lastBackoff);

		// The current time plus the backoff; for example, a backoff of 30 gives an alarm half an
		// hour from now.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, lastBackoff);
		return cal.getTime();
	}

	private void reset()
	{
		AppStateUtils.resetEverything(getApplicationContext());

		// CLEAR_TOP removes activities above an existing main activity, so the app restarts from
		// it after the wipe.
		Intent restart = new Intent(getApplicationContext(), getMainActivityClass());
		restart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(restart);
		finish();
	}

	/**
	 * Stays null until onServiceConnected; updateProgress and the Cancel button both check it.
	 */
	private ISyncService mService           = null;
	private final ServiceConnection mConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service. We are communicating with our
				// service through an IDL interface, so get a client-side
				// representation of that from the raw service object.
				mService = ISyncService.Stub.asInterface(service);

				try
				{
					Log.d(TAG, "Register the callback");
					mService.registerCallback(mCallback);
					
					// Started only after the callback is registered, so the first progress reports
					// have a listener.
					mService.startSync();
					// Cancel was pressed before the connection was established.
					if (mDialog != null && mDialog == mCancelledDialog)
					{
						mService.cancelSync();
					}
					updateProgress();
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				try
				{
					Log.d(TAG, "Unregistered the call back");
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		};

		/**
		 * Each reporting method packs its arguments into a Message for mHandler. The content-type,
		 * time and number variants ignore their input.
		 */
		private final ISyncCallback mCallback         = new ISyncCallback.Stub()
		{
			@Override
			public void onProgressUpdate(int progress) throws RemoteException
			{
				Message msg = Message.obtain();
				msg.what = MESSAGE_SYNC_UPDATE_PROGRESS;
				msg.arg1 = progress;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onProgressUpdateWithText(int progress, String currentEvent) throws RemoteException
			{
				Message msg = Message.obtain();
				msg.what = MESSAGE_SYNC_UPDATE_PROGRESS;
				msg.arg1 = progress;
				msg.obj = currentEvent;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onEventTextChange(String currentEvent) throws RemoteException
			{
				Message msg = Message.obtain();
				msg.what = MESSAGE_SYNC_UPDATE_EVENT;
				msg.obj = currentEvent;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onError(String errorMessage, String errorCode, String operation) throws RemoteException
			{
				Message msg = Message.obtain();
				/* Operation "1" requests a reset */
				if (operation != null && "1".equals(operation))
				{
					msg.what = MESSAGE_RESET;
					msg.obj = errorMessage;
				} else
				{
					msg.what = MESSAGE_SYNC_ERROR;
					Bundle bundle = new Bundle();
					bundle.putString(BaseSyncFailedActivity.INTENT_EXTRA_ERRORMESSAGE, errorMessage);
					bundle.putString(BaseSyncFailedActivity.INTENT_EXTRA_ERRORCODE, errorCode);
					msg.setData(bundle);
				}
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void onComplete(SyncResults results) throws RemoteException
			{
				Message msg = Message.obtain();
				msg.what = MESSAGE_SYNC_COMPLETE;
				msg.obj = results;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onCancel() throws RemoteException
			{
				mHandler.sendEmptyMessage(MESSAGE_SYNC_CANCEL);
			}

			@Override
			public void onProgressUpdateByContentType(int progress, int contentType)
					throws RemoteException
			{
				// do nothing
			}

			@Override
			public void onProgressUpdateTime(int progress) throws RemoteException
			{
				// do nothing
			}

			@Override
			public void onProgressUpdateNumber(int progress, int contentType)
					throws RemoteException
			{
				// do nothing
			}

			@Override
			public void setProgressMax(int max) throws RemoteException
			{
				Message msg = Message.obtain();
				msg.what = MESSAGE_MAX_PROGRESS;
				msg.arg1 = max;
				mHandler.sendMessage(msg);
			}

			@Override
			public void setProgressMaxByContentType(int max, int contentType)
					throws RemoteException
			{
				// do nothing
			}

			@Override
			public void syncCancelled() throws RemoteException
			{
				// Unlike the other callbacks, this acts directly instead of posting to mHandler:
				// it closes the cancelled notice and finishes.
				Log.d(TAG, "Sync has been cancelled, finish activity");
				mCancelledDialog.cancel();
				finish();
			}

			@Override
			public void setNumberMax(int max, int contentType) throws RemoteException
			{
				// do nothing
			}
		};
}
