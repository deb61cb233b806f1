package com.renratro.android.mobilerecovery.metro.service;

import com.renratro.android.bangles.common.service.BaseLocationSyncService;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;

/**
 * Location sync hooks. Only the alarm receiver is set; lock, boot-lock, wipe and property-exchange
 * return null.
 */
public class LocationSyncService extends BaseLocationSyncService {
    

	@Override
	protected Class<?> getLockService() {
		return null;
	}

	@Override
	protected Class<?> getBootLockReceiver() {
		return null;
	}

	@Override
	protected Class<?> getWipeService() {
		return null;
	}

	@Override
	protected Class<?> getAlarmReceiver() {
		return AlarmReceiver.class;
	}

	@Override
	protected Class<?> getPropertyExchangeSyncService() {
		return null;
	}
}
