package com.renratro.android.bangles.common.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.ContactsContract;

import com.renratro.android.bangles.common.exception.QueueException;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.bangles.common.utils.SmsUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.util.ExceptionUtil;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Wipes the phone's contacts by flagging every raw contact deleted, which BaseRestoreService
 * undoes. The wipe is marked in the app state, the contact auto-sync alarm is cancelled and a
 * wipe ack is queued. The shared wake lock is released when the work ends.
 */
public abstract class BaseWipeService extends IntentService {
	private static final Logger s_logger = LoggerFactory.getLogger(BaseWipeService.class);
	private static final String LOCK_NAME = BaseWipeService.class.getName();

	protected static PowerManager.WakeLock mLock = null;
	protected ApplicationPreferences mAppPrefs;

	public static synchronized PowerManager.WakeLock getLock(Context context) {
		if (mLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			mLock.setReferenceCounted(true);
		}
		return mLock;
	}

	public BaseWipeService() {
		super("WipeServiceWorkerThread");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAppPrefs = new ApplicationPreferences(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String status = SmsUtils.ACK_STATUS_SUCCESS;
		String content = "wipe=on";
		try {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.RawContacts.DELETED, 1);
			int count = getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values, null, null);
			s_logger.info("Marked " + count + " raw contacts deleted");

			mAppPrefs.addAppState(AppConstants.STATE_WIPE);
			if (storeRecentEventsEnabled()) {
				mAppPrefs.setLastRecoveryEvent(getWipeRecentEventString());
			}
			// A backup of the emptied address book would clear the server copy too.
			AutoSyncUtils.cancelAllSyncAlarm(getApplicationContext(), getAlarmReceiver());
		} catch (Throwable t) {
			s_logger.error("Failed to wipe contacts", t);
			status = SmsUtils.ACK_STATUS_FAILURE;
			content = "Failed to wipe contacts: " + ExceptionUtil.getStackTraceAsString(t);
		}

		try {
			SmsUtils.queueAck(getApplicationContext(), SmsUtils.OPERATION_WIPE, status, content);
		} catch (QueueException e) {
			s_logger.error("Failed to queue ack", e);
		}

		if (intent != null && intent.getBooleanExtra("reset_application", false)) {
			AppStateUtils.resetEverything(getApplicationContext());
		}

		PowerManager.WakeLock wakeLock = BaseWipeService.getLock(this);
		if (true == wakeLock.isHeld()) {
			wakeLock.release();
		} else {
			s_logger.warn("Attempted to release wakelock, but it was NOT held.");
		}
	}

	protected abstract Class<?> getAlarmReceiver();

	protected abstract Class<?> getSmsAckService();

	protected abstract String getWipeRecentEventString();

	protected abstract boolean storeRecentEventsEnabled();
}
