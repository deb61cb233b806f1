package com.renratro.android.bangles.common.service;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.dao.LocationDao;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Uploads the stored location history to the server, deletes it once sent and re-arms the
 * location sync alarm. A failed upload keeps the history for the next run.
 */
public abstract class BaseLocationSyncService extends IntentService {
	private static final Logger s_logger = LoggerFactory.getLogger(BaseLocationSyncService.class);

	protected ApplicationPreferences mAppPrefs;

	public BaseLocationSyncService() {
		super("LocationSyncServiceWorkerThread");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAppPrefs = new ApplicationPreferences(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			LocationDao dao = new LocationDao(getApplicationContext());
			if (dao.haveLocationData()) {
				// A null location sends the whole stored history.
				((BaseApplication) getApplication()).getJabberService().doLocationSync(null, true, null);
				dao.deleteAllLocations();
			}
		} catch (Throwable t) {
			s_logger.error("Failed to sync locations", t);
		}
		AutoSyncUtils.setLocationSyncAlarm(getApplicationContext(), mAppPrefs.getGPSDefaultSyncTime(), getAlarmReceiver());
	}

	protected abstract Class<?> getLockService();

	protected abstract Class<?> getBootLockReceiver();

	protected abstract Class<?> getWipeService();

	protected abstract Class<?> getAlarmReceiver();

	protected abstract Class<?> getPropertyExchangeSyncService();
}
