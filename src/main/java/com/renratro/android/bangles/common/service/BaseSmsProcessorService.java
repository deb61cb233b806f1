/*
 * Executes remote commands that arrived by SMS and were stored in a persistent string queue. Each
 * start drains the queue on the main thread, matches every entry case-insensitively against the
 * MESSAGETYPE constants, and dispatches it to a helper that usually starts a component named by a
 * subclass hook, such as a lock, wipe, sync or location service. A command that throws is reported
 * as a failure ack queued for BaseSmsAckService. After the queue empties, one property exchange
 * sync runs if a lock or wipe command was seen, then the service stops itself and releases its
 * shared wake lock.
 */
package com.renratro.android.bangles.common.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.renratro.android.bangles.common.exception.QueueException;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.SmsUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.util.ExceptionUtil;
import com.renratro.android.util.LoggerUtil;
import com.gaborcselle.persistent.PersistentQueue;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSmsProcessorService extends Service {
	
    private static final String TAG = BaseSmsProcessorService.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseSmsProcessorService.class);
	
	private static final String LOCK_NAME = BaseSmsProcessorService.class.getName();
	/**
	 * Shared, reference-counted partial wake lock, released at the end of _onStart.
	 */
	protected static PowerManager.WakeLock mLock = null;
	
	/**
	 * Boolean extra set on intents started from an SMS command, so the target can tell how it was
	 * started.
	 */
	public static final String EXTRA_SMS_INVOKED = "smsInvoked";
	
	/**
	 * Command words compared with equalsIgnoreCase, so SYNC and sync both match. Several of them
	 * also name the operation in failure acks.
	 */
	public static final String MESSAGETYPE_WIPE = "wipe";
	public static final String MESSAGETYPE_WIPE_ALL = "wipeall";
	public static final String MESSAGETYPE_LOCK = "lock";
	public static final String MESSAGETYPE_ALERT = "soundalert";
	public static final String MESSAGETYPE_SYNC = "sync";
	public static final String MESSAGETYPE_SENDLOGS = "SendLogs";
	public static final String MESSAGETYPE_CHECKIN = "checkin";
	public static final String MESSAGETYPE_UNLOCK = "unlock";
	public static final String MESSAGETYPE_POLLACTIONQUEUE = "poll_action_queue";
	public static final String MESSAGETYPE_GPS_REFRESH = "gpsrefresh";
	public static final String MESSAGETYPE_DELETE = "delete";
	public static final String MESSAGETYPE_RESET = "reset";
	
	public static synchronized PowerManager.WakeLock getLock(Context context) {
        if (mLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            mLock.setReferenceCounted(true);
        }
        return mLock;
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Catching Throwable keeps an error from propagating out of onStart on the main thread; it
		// is only logged.
		try {
			this._onStart(intent, startId);
		} catch (Throwable t) {
			s_logger.error("OnStart method failed", t);
		}
	}
	
	private void _onStart(Intent intent, int startId) {
		boolean doPropertyExchangeSync = false;
		
		ApplicationPreferences appPreferences = new ApplicationPreferences(this.getApplicationContext());
		PersistentQueue<String> smsQueue = null;
		try {
			smsQueue = SmsUtils.retrieveSmsQueue(getApplicationContext());
		} catch (QueueException e) {
			s_logger.error("Failed to retrieve sms queue", e);
		}
		if (smsQueue != null) {
			while (!smsQueue.isEmpty()) {
				// Each command is peeked, handled, then removed in the finally block. It leaves
				// the queue whether it succeeds or throws, so a failing command is not retried.
				String command = smsQueue.peek();
	
				// op names the command in a failure ack. Delete reports as wipe, the checkin,
				// reset, unlock and poll branches leave it as unknown, and an unmatched command
				// reports its own text.
				String op = "unknown";
				boolean status = false;
				try {
					if (command.equalsIgnoreCase(MESSAGETYPE_SYNC)) {
						op = MESSAGETYPE_SYNC;
						syncPhone(this.getApplicationContext());
					} else if (command.equalsIgnoreCase(MESSAGETYPE_LOCK)) {
						op = MESSAGETYPE_LOCK;
						lockPhone(this.getApplicationContext(), true);
						// Lock and wipe set this flag, so one property exchange sync runs after
						// the loop however many such commands were queued.
						doPropertyExchangeSync = true;
					} else if (command.equalsIgnoreCase(MESSAGETYPE_ALERT)) {
						op = MESSAGETYPE_ALERT;
						alertPhone(this.getApplicationContext());
					} else if (command.equalsIgnoreCase(MESSAGETYPE_WIPE)) {
						op = MESSAGETYPE_WIPE;
						// Wipe first starts the lock service without the sendAck extra, then
						// starts the wipe.
						lockPhone(this.getApplicationContext(), false);
						wipePhone(this.getApplicationContext(), appPreferences);
						doPropertyExchangeSync = true;
					} else if (command.equalsIgnoreCase(MESSAGETYPE_DELETE)) {
						// Delete runs the wipe path without the lock step.
						op = MESSAGETYPE_WIPE;
						wipePhone(this.getApplicationContext(), appPreferences);
					} else if (command.equalsIgnoreCase(MESSAGETYPE_SENDLOGS)) {
						op = MESSAGETYPE_SENDLOGS;
						LoggerUtil.sendLogsToServer();
					} else if (command.equalsIgnoreCase(MESSAGETYPE_GPS_REFRESH)){
						op = MESSAGETYPE_GPS_REFRESH;
						refreshGps(this.getApplicationContext());
					}
					else if (command.equalsIgnoreCase(MESSAGETYPE_CHECKIN)) {
						checkIn(this.getApplicationContext());
					} else if (command.equalsIgnoreCase(MESSAGETYPE_RESET)) {
						reset(this.getApplicationContext());
					} else if (command.equalsIgnoreCase(MESSAGETYPE_UNLOCK)) {
						unlock(this.getApplicationContext());
					} else if (command.equalsIgnoreCase(MESSAGETYPE_POLLACTIONQUEUE)) {
						pollActionQueue(this.getApplicationContext());
					} else {
						op = command;
						s_logger.warn("Unexpected command: [" + command + "]");
					}
				} catch (Throwable t) {
					s_logger.info("Failed operation", t);
					String content = "Failed to start operation: " + ExceptionUtil.getStackTraceAsString(t);
					// status stays false on every path, so the ack status here is failure.
					String ackStatus = (status) ? "success" : "failure";
					
					try {
						SmsUtils.queueAck(this.getApplicationContext(), op, ackStatus, content);
						
						// start SmsAckService
						BaseSmsAckService.getLock(this.getApplicationContext()).acquire();
						// The ack service's lock is acquired before the start, and
						// BaseSmsAckService releases it at the end of its handler.
						Intent ackServiceIntent = new Intent(this.getApplicationContext(), getSmsAckService());
						this.getApplicationContext().startService(ackServiceIntent);
					} catch (QueueException e) {
						s_logger.error("Failed to queue ack", e);
					}
					
				} finally {
					try {
						smsQueue.remove();
					} catch (IOException e) {
						s_logger.error("Failed to pop from sms queue", e);
					}
				}
			}
		}
		
		if (doPropertyExchangeSync)
			doPropertyExchangeSync();
		
		this.stopSelf();
		PowerManager.WakeLock wakeLock = BaseSmsProcessorService.getLock(this);
		// Released only if held, since a start without a prior acquire leaves the count at zero.
		if (true == wakeLock.isHeld()) {
			wakeLock.release();
		} else {
			s_logger.warn("Attempted to release wakelock, but it was NOT held.");
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void reset(Context context) {
		AppStateUtils.resetEverything(context);
	}
	
	/**
	 * Prefers the property exchange service. The sync service is started with the
	 * PROPERTY_EXCHANGE action only when the subclass gives no property exchange service, and with
	 * neither, check-in does nothing.
	 */
	protected void checkIn(Context context) {
		//Call default check-in unless the provider has a PropertyExchange Sync setup
		if(getPropertyExchangeSyncService() != null) {
			doPropertyExchangeSync();
        } else if(getSyncService() != null) {
            Intent intent = new Intent(context, getSyncService());
            intent.setAction("com.renratro.android.bangles.common.service.PROPERTY_EXCHANGE");
            BaseSyncService.getLock(context);
            context.startService(intent);
        }
	}
	
	
	/**
	 * wipe ALL the user info
	 * @param context
	 */
	private void wipePhone(Context context, ApplicationPreferences appPreferences)
	{
		s_logger.info("Wiping phone");
		// Without a wipe service nothing happens, not even the wipe flag. Otherwise STATE_WIPE is
		// added after either branch, so a second wipe command with sync-on-wipe enabled takes the
		// deletePhone branch.
		if(getWipeService() != null) {
			if (getSyncService() != null && doSyncOnWipe()) {
				// Bit test: when the state holds STATE_WIPE among other bits, the mask leaves
				// exactly STATE_WIPE.
				if((appPreferences.getAppState()  & AppConstants.STATE_WIPE) == AppConstants.STATE_WIPE) {
					//If wipe is already in progress, don't sync, as it should eventually be done below.
					s_logger.info("In wipePhone, already in wipe state, thus no sync");
					deletePhone(context, appPreferences);
				} else {
					// Sync comes before the wipe: the sync service gets wipeAfterSync, plus
					// reset_application when resetAppOnWipe returns true, and its wake lock is
					// acquired before the start.
					Intent intent = new Intent(context, getSyncService());
					intent.setAction("com.renratro.android.bangles.common.service.AUTO_SYNC");
                    //set "wipe after sync" flag
                    intent.putExtra("wipeAfterSync", true);
                    if (resetAppOnWipe()) {
                    	intent.putExtra("reset_application", true);
                    }
                    BaseSyncService.getLock(context).acquire();
                    s_logger.info("starting SyncService Intent with ACTION_AUTO_SYNC and EXTRA_WIPE_AFTER_SYNC");
                    context.startService(intent);
				}
			} else {
				// Without sync-on-wipe or a sync service, the wipe service starts at once.
				deletePhone(context, appPreferences);
			}
			//set wipe-started flag
			appPreferences.addAppState(AppConstants.STATE_WIPE);
		}
	}
	
	/**
	 * Starts the wipe service after acquiring BaseWipeService's wake lock; a null wipe service
	 * makes this a no-op.
	 */
	private void deletePhone(Context context, ApplicationPreferences appPreferences) {
		//starts WipeService
		if(getWipeService() != null) {
            BaseWipeService.getLock(context).acquire();
			context.startService(new Intent(context, getWipeService()));
		}
	}
	
	private void deleteAllSMS(Context context) {
	}
	
	private void deleteContacts(Context context, ApplicationPreferences appPreferences) 
	{
	}
	
	
	/**
	 * Starts the sound alarm activity, if the subclass provides one
	 */
	private void alertPhone(Context context)
	{
		
		s_logger.info("Alerting phone");
		Class<?> alertClass = getSoundAlarmActivityClass();
		if (alertClass != null)			//allow null value (eg not needed by non-phone devices)
		{
			// NEW_TASK is required to start an activity from a service context. SINGLE_TOP reuses
			// the alarm activity if it is already on top instead of stacking another.
			Intent intent = new Intent(context, getSoundAlarmActivityClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			//sound invoked from sms flag
			intent.putExtra(EXTRA_SMS_INVOKED, true);
			
			context.startActivity(intent);
		}
		
	}
	
	protected void syncPhone(Context context)
	{
		Class<?> syncActivity = getSyncActivityClass();
		if (syncActivity != null)			//allows for possibility getSyncActivityClass returning null for non-phone devices
		{
			Intent intent = new Intent(context, getSyncActivityClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("INVOKEDFROM", getSyncActivityClass().getName());	//for debug only - log for who started this activity
			intent.putExtra("autosync", true);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Do not alter the Locked flag, since lock/wipe from sms is idempotent
	 * i.e. can be called anytime, the lock here is just to push the user into lock
	 * activity, so it doesn't matter if it was already locked before
	 * @param context
	 */
	protected void lockPhone(Context context, boolean needAck)
	{
		// With no lock service, nothing happens. Otherwise it enables the boot receiver, adds
		// STATE_LOCK to the app state, and starts the lock service with its wake lock held.
		// needAck is true for a lock command and false when called from the wipe branch.
		if(getLockService() != null) {
			Log.d(TAG, "LockService class name: " + getLockService().getName());
			
			// enable boot receiver
			AppStateUtils.enableComponent(context, getBootLockReceiver().getName());
			
			// mark the secure state and start the lock service
			ApplicationPreferences appPrefs = new ApplicationPreferences(context);
			appPrefs.addAppState(AppConstants.STATE_LOCK);
			Intent intent = new Intent(context, getLockService());
			if(needAck) {
				intent.putExtra("sendAck", true);
			}
			BaseLockService.getLock(context).acquire();
			context.startService(intent);
		}
	}

	protected void refreshGps(Context context) {
		// Starts the location service flagged as SMS-invoked, after acquiring
		// BaseLocationService's wake lock; a null hook turns GPS refresh off.
		if(getLocationService() != null) {
			Intent gpsRefreshIntent = new Intent(context, getLocationService());
			gpsRefreshIntent.putExtra(EXTRA_SMS_INVOKED, true);
			BaseLocationService.getLock(context).acquire();
			context.startService(gpsRefreshIntent);
		}
	}
	
	/**
	 * Hook defaulting to false, which sends every wipe straight to deletePhone; subclasses return
	 * true to sync first.
	 */
	protected boolean doSyncOnWipe() {
		return false;
	}
	
	/**
	 * Read only on the sync-first wipe path, to add reset_application to the sync intent.
	 */
	protected boolean resetAppOnWipe() {
		return false;
	}

	protected void unlock(Context context) {
        //unlock via the com.renratro.android.bangles.UNLOCK intent
        Intent unlockIntent = new Intent("com.renratro.android.bangles.UNLOCK");
  		// The implicit UNLOCK intent goes to whatever activity handles that action, and NEW_TASK
  		// is required because the context is not an activity. If nothing resolves, startActivity
  		// throws and the loop queues a failure ack.
  		unlockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  		context.startActivity(unlockIntent);
	}
	
    /**
     * Also called by checkIn. A null property exchange service makes this a no-op; otherwise that
     * service's lock is acquired before the start.
     */
    public void doPropertyExchangeSync()
    {
        //Call property exchange Sync
        if(getPropertyExchangeSyncService() != null) {
            Intent intent = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
            BasePropertyExchangeSyncService.getLock(getApplicationContext()).acquire();
            startService(intent);
        }
        
    }
	
	
	
	/**
	 * Starts the check-in service directly, with no wake lock taken.
	 */
	private void pollActionQueue(Context context) {
		Intent intent = new Intent(context, getCheckInService());
		context.startService(intent);
	}
	
	/**
	 * Component hooks for subclasses. The wipe, sync, sync activity, lock, location, property
	 * exchange and sound alarm hooks are checked for null above, and a null one switches off the
	 * command that uses it.
	 */
	protected abstract Class<?> getCheckInService();
	protected abstract Class<?> getWipeService();
	protected abstract Class<?> getSyncService();
	protected abstract Class<?> getSyncActivityClass();
	protected abstract Class<?> getBootLockReceiver();
	protected abstract Class<?> getLockService();
	protected abstract Class<?> getLocationService();
	protected abstract Class<?> getSmsAckService();
	protected abstract Class<?> getPropertyExchangeSyncService();
	protected abstract Class<?> getSoundAlarmActivityClass();
}
