package com.renratro.android.mobilerecovery.metro.service;

import com.renratro.android.bangles.common.service.BaseWipeService;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;

/**
 * Wipe hooks: alarms go to AlarmReceiver, acknowledgements go to SmsAckService, and no recent
 * event is stored.
 */
public class WipeService extends BaseWipeService {

	@Override
	protected Class<?> getAlarmReceiver() {
		return AlarmReceiver.class;
	}

	@Override
	protected Class<?> getSmsAckService() {
		return SmsAckService.class;
	}

	/**
	 * Returns null together with recent events being off, the same pairing as in LocationService.
	 */
	@Override
	protected String getWipeRecentEventString() {
		return null;
	}

	@Override
	protected boolean storeRecentEventsEnabled() {
		return false;
	}
}
