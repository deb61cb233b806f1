package com.renratro.android.mobilerecovery.metro.receiver;

import com.renratro.android.bangles.common.receiver.BaseBootLockReceiver;
import com.renratro.android.mobilerecovery.metro.service.LockService;

/**
 * Points the shared boot lock handling at this app's LockService.
 */
public class BootLockReceiver extends BaseBootLockReceiver {

	@Override
	protected Class<?> getLockService() {
		return LockService.class;
	}
}
