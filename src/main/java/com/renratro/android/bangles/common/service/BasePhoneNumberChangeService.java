package com.renratro.android.bangles.common.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.renratro.android.bangles.common.utils.NetworkUtils;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Waits up to two minutes for a network, then starts the property exchange sync service. A
 * screen-bright wake lock is held while the intent is handled.
 */
public abstract class BasePhoneNumberChangeService extends IntentService {

	private static final Logger s_logger = LoggerFactory.getLogger(BasePhoneNumberChangeService.class);
	private static final String TAG = BasePhoneNumberChangeService.class.getSimpleName();
	private static final long NETWORK_CHECK_TIME = 2 * 60 * 1000; // 2 min
	
	private static final String LOCK_NAME = BasePhoneNumberChangeService.class.getName();
	private static PowerManager.WakeLock lock = null;

	public static synchronized PowerManager.WakeLock getLock(Context ctx) {
		if (lock == null) {
			PowerManager mgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			lock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME);
			lock.setReferenceCounted(true);
		}
		return (lock);
	}

	public BasePhoneNumberChangeService() {
		super("PhoneNumberChangeService");
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		// Acquire is skipped when the lock is already held, so this start adds no second count;
		// onHandleIntent releases once.
		if (!getLock(this).isHeld()) {
			BasePhoneNumberChangeService.getLock(this).acquire();
		}
		super.onStart(intent, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			doWork(intent);
		} finally {
			if (getLock(this).isHeld()) {
				getLock(this).release();
			}
		}
	}

	protected void doWork(Intent intent) {
		// wait for data connection before sending request
		long startTime = System.currentTimeMillis();
		// Checks every 10 s and gives up after about 2 minutes. The sync is started even if no
		// network appeared.
		while (!NetworkUtils.isNetworkAvailable(getApplicationContext()) && 
				System.currentTimeMillis() - startTime <= NETWORK_CHECK_TIME) {
			try {
				Thread.sleep(10000);
			} catch (Exception e) {
			}
		}

		// fire off property exchange intent;
		if (getPropertyExchangeSyncService() != null) {
			Intent svc = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
			// Acquired before startService so the device stays awake until that service's
			// onHandleIntent releases it.
			BasePropertyExchangeSyncService.getLock(getApplicationContext()).acquire();
			startService(svc);
		}
	}

	protected abstract Class<?> getPropertyExchangeSyncService();
}
