package com.renratro.android.mobilerecovery.metro.receiver;

import com.renratro.android.bangles.common.receiver.BaseMessageReceiver;
import com.renratro.android.mobilerecovery.metro.service.SmsProcessorService;

/**
 * Hands incoming messages to this app's SmsProcessorService.
 */
public class MessageReceiver extends BaseMessageReceiver {

	@Override
	protected Class<?> getSmsProcessorService() {
		return SmsProcessorService.class;
	}
}
