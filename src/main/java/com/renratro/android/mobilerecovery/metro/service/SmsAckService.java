package com.renratro.android.mobilerecovery.metro.service;

import com.renratro.android.bangles.common.service.BaseSmsAckService;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;

/**
 * Sends acknowledgements and schedules through this app's AlarmReceiver.
 */
public class SmsAckService extends BaseSmsAckService {

	@Override
	protected Class<?> getAlarmReceiver() {
		return AlarmReceiver.class;
	}
}
