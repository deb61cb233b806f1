package com.renratro.android.bangles.common.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.renratro.android.bangles.common.exception.QueueException;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.bangles.common.utils.SmsUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.util.ExceptionUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Base service that keeps the lock screen in front. A worker thread relaunches the lock activity
 * until the static lock status leaves -1, then may queue an ack and stops. Subclasses supply the
 * lock screen, ack and alarm receiver classes.
 */
public abstract class BaseLockService extends Service {
	private static final String TAG = BaseLockService.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory
			.getLogger(BaseLockService.class);
	private static final String KEYGUARD_UTIL = "keyguard_util";

	private static final String LOCK_NAME = BaseLockService.class.getName();
	/**
	 * One wake lock is shared by every instance. It is created by getLock and is reference
	 * counted, so each acquire needs its own release.
	 */
	private static PowerManager.WakeLock lock = null;
	
	private ActivityManager mActivityManager;
	private List<ActivityManager.RunningTaskInfo> mTasks;
	private String mEmergencyDialer;
	private Intent mLockPhone;
	private KeyguardManager mKeyguardManager ;
	private ApplicationPreferences mPrefs = null;

	/**
	 * -1 means the lock is still in force, and the loop in onStart runs only while it stays -1. A
	 * failed loop sets 0. SmsUtils.getAckStatus maps the final value to the ack status.
	 */
	private static int sLockStatus = -1;
	private static String sLockContent = null;
	public static final AtomicBoolean sMutex = new AtomicBoolean(true);
	
    private long lockSleep;
    private long lockAlarmDelay;
    
    // class name constants
	private String mInCallScreen = "com.android.phone.InCallScreen";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Lazily creates one screen-bright wake lock that also turns the screen on when acquired.
	 * Synchronized so two callers cannot each create a lock.
	 */
	public static synchronized PowerManager.WakeLock getLock(Context ctx) {
		if (lock == null) {
			PowerManager mgr = (PowerManager) ctx
					.getSystemService(Context.POWER_SERVICE);
			lock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME);
			lock.setReferenceCounted(true);
		}
		return (lock);
	}

	@Override
	public void onCreate() {		
		try {
			super.onCreate();
			mLockPhone = new Intent(this, getLockScreenClass());
			mLockPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mPrefs = new ApplicationPreferences(this);
			mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			lockSleep = mPrefs.getLockSleep();
			lockAlarmDelay = mPrefs.getLockAlarmDelay();
			// Throws if no activity answers the dialer action. The catch then queues a failure
			// ack, and disableKeyguard is skipped.
			findEmergencyDialerClassName();
			disableKeyguard();		
		} catch (Throwable t) {
			queueAck("failure", "Failed to invoke OnCreate(): " + ExceptionUtil.getStackTraceAsString(t));
		}		
	}

	@Override
	public void onStart(final Intent intent, final int startId) {	
		Thread lockThread = new Thread() {
			@Override
			public void run() {
				try {
					// Each pass waits lockSleep ms, checks the top task and re-arms the lock
					// alarm. With lockSleep of 0 or less there is no pause between passes.
					while (-1 == getLockStatus()) {
						try {
							if (lockSleep > 0) {
								Thread.sleep(lockSleep);
							}
						} catch (InterruptedException ie) {
						}
						// Only the top task is needed. An empty list or other failure here ends
						// the loop through the catch, which records status 0 and the stack trace.
						mTasks = mActivityManager.getRunningTasks(1);
						String className = mTasks.get(0).topActivity.getClassName();
						// do not start lock activity if we are on locked, emergency dialer, or an active call screens
						if (!className.equals(getLockScreenClass().getName()) && !className.equals(mEmergencyDialer) && !className.equals(mInCallScreen)) {
							startActivity(mLockPhone);
						}
						AutoSyncUtils.setLockAlarm(getApplicationContext(), lockAlarmDelay, getAlarmReceiverClass());
					}
				} catch (Throwable t) {
					setLockStatus(0);
					setLockContent("Failed to start lock activity: " + ExceptionUtil.getStackTraceAsString(t));
				}

				// send ack
				if (intent.getBooleanExtra("sendAck", false)) {
					// The ack carries whatever status and content are current when the loop ends.
					queueAck(SmsUtils.getAckStatus(getLockStatus()), getLockContent());
				}
				
				// stopSelf(startId) stops the service only if no later start has arrived, so
				// overlapping starts keep it running.
				stopSelf(startId);
			}
		};

		try {
			lockThread.start();
		} catch (Throwable t) {
			// If the thread never starts, it cannot send its ack, so the failure is queued here.
			queueAck("failure", "Failed to start lock thread: " + ExceptionUtil.getStackTraceAsString(t));
		}
	}

	private void disableKeyguard() {
		// The keyguard is disabled only while it is restricting input.
		if(mKeyguardManager.inKeyguardRestrictedInputMode()){
			KeyguardManager.KeyguardLock lock = mKeyguardManager.newKeyguardLock(KEYGUARD_UTIL); 
			lock.disableKeyguard();
		}
	}

	private void findEmergencyDialerClassName() {
		Intent callingIntent = new Intent();
		callingIntent.setAction("com.android.phone.EmergencyDialer.DIAL");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> callingList = pm.queryIntentActivities(callingIntent, 0);
		ActivityInfo ai = callingList.get(0).activityInfo;
		mEmergencyDialer = ai.name;
		Log.d(TAG, "Emergency dialer name: " + mEmergencyDialer);
	}

	public synchronized static void setLockStatus(int status) {
		sLockStatus = status;
	}

	public synchronized static int getLockStatus() {
		return sLockStatus;
	}

	public synchronized static void setLockContent(String content) {
		sLockContent = content;
	}

	public synchronized static String getLockContent() {
		return sLockContent;
	}

	protected abstract Class<?> getSmsAckService();
	protected abstract Class<?> getLockScreenClass();
	protected abstract Class<?> getAlarmReceiverClass();
	
	/**
	 * Queue failures are only logged; callers are not told.
	 */
	protected void queueAck(String status, String message) {
		Log.d(TAG, "Queuing ack to server");
		try {
			SmsUtils.queueAck(getApplicationContext(), "lock", status, message);
		} catch (QueueException qe) {
			s_logger.error("Failed to queue ack", qe);
		}
	}

	@Override
	public void onDestroy() {

		// Releases a single reference even if several acquires are outstanding. The isHeld check
		// avoids the exception a reference-counted lock throws when released while not held.
		if (BaseLockService.getLock(this).isHeld())
			BaseLockService.getLock(this).release();

		super.onDestroy();
	}
}
