/*
 * Sends queued SMS acknowledgements to the server on a worker thread and schedules a retry when
 * sending fails. Acks sit in a persistent queue: each is peeked, sent through the application's
 * JabberService, and only then removed, so a send that throws leaves it in the queue. After any
 * failure, an alarm broadcast to the subclass's receiver is set two minutes ahead. Starters
 * acquire the shared wake lock from getLock before startService, and the handler releases it at
 * the end.
 */
package com.renratro.android.bangles.common.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.exception.QueueException;
import com.renratro.android.bangles.common.utils.SmsUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.service.JabberService;
import com.gaborcselle.persistent.PersistentQueue;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSmsAckService extends IntentService {
	public static final String INTENT_SEND_SMS_ACK = "com.renratro.android.bangles.SEND_SMS_ACK";
	private static final Logger s_logger = LoggerFactory.getLogger(BaseSmsAckService.class);
	private static final String LOCK_NAME = BaseSmsAckService.class.getName();
	private static final long RETRY_DELAY = 120000; //2 minute retry delay
	
	/**
	 * Shared, reference-counted partial wake lock. getLock is public so that the code starting
	 * this service can acquire it first.
	 */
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
	
	public BaseSmsAckService() {
		super("SmsAckServiceWorkerThread");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mAppPrefs = new ApplicationPreferences(this);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		// Catching Throwable keeps a failure from escaping the worker thread; it is only logged.
		try {
			this._onHandleIntent(intent);
		} catch (Throwable t) {
			s_logger.error("OnHandleIntent method failed", t);
		}
	}
	
	private void _onHandleIntent(Intent intent) {
		PersistentQueue<SmsUtils.AckDTO> ackQueue = null;
		try {
			ackQueue = SmsUtils.retrieveAckQueue(getApplicationContext());
		} catch (QueueException e) {
			s_logger.error("Failed to retrieve ack queue", e);
		}
		if (ackQueue != null) {
			BaseApplication app = (BaseApplication)this.getApplication();
			JabberService jabberService = app.getJabberService();
			boolean scheduleRetry = false;
			try {
                
				// The head of the queue is removed only after doServerAck returns without
				// throwing. An ack whose send throws therefore stays queued for a later run.
				while (!ackQueue.isEmpty()) {
		            SmsUtils.AckDTO ack = ackQueue.peek();
		            s_logger.debug("Sending ack back to server: " + ack);
		            jabberService.doServerAck(ack.operation, ack.status, ack.content, ack.timestamp, true);
		            
		            try {
		    			// If removal fails, the loop stops instead of sending the same head again,
		    			// and a retry is scheduled.
		    			ackQueue.remove();
		    		} catch (IOException e) {
		    			s_logger.error("Failed to remove message from queue", e);
		    			scheduleRetry = true;
		    			break;
		    		}
                }
			} catch (Throwable t) {
				s_logger.error("Failed to send ack to server", t);
				scheduleRetry = true;
			}
			if (true == scheduleRetry) {
				Intent intentSms = new Intent("sms_ack", null, getApplicationContext(), getAlarmReceiver());
				// FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent before this one is
				// made, so repeated failures leave one pending retry. Example: a failure at time T
				// wakes the device and fires the receiver at T + 120000 ms.
				PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intentSms, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				// Schedule the alarm!
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY, sender);
			}
		} else {
			s_logger.warn("AckQueue is null");
		}
		
		// This release is reached whether or not acks remain. The warning covers a start that had
		// no matching acquire.
		PowerManager.WakeLock wakeLock = BaseSmsAckService.getLock(this);
		if (true == wakeLock.isHeld()) {
			wakeLock.release();
		} else {
			s_logger.warn("Attempted to release wakelock, but it was NOT held.");
		}
	}
	
	/**
	 * Subclass hook giving the broadcast receiver that the retry alarm targets.
	 */
	protected abstract Class<?> getAlarmReceiver();
}
