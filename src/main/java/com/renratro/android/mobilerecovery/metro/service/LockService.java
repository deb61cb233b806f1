package com.renratro.android.mobilerecovery.metro.service;

import com.renratro.android.bangles.common.service.BaseLockService;
import com.renratro.android.mobilerecovery.metro.activity.LockScreenActivity;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;

/**
 * Lock hooks: the lock screen shown is LockScreenActivity, and acknowledgements go through
 * SmsAckService.
 */
public class LockService extends BaseLockService {

	@Override
	protected Class<?> getAlarmReceiverClass() {
		return AlarmReceiver.class;
	}

	@Override
	protected Class<?> getLockScreenClass() {
		return LockScreenActivity.class;
	}

	@Override
	protected Class<?> getSmsAckService() {
		return SmsAckService.class;
	}
}
