/*
 * Gives BaseSMSReceiver this app's SmsProcessorService as its processor service class; nothing
 * else is overridden.
 */
package com.renratro.android.mobilebackup.receiver;

import com.renratro.android.bangles.common.receiver.BaseSMSReceiver;
import com.renratro.android.mobilebackup.service.SmsProcessorService;

public class SMSReceiver extends BaseSMSReceiver
{

	@Override
	protected Class<?> getSmsProcessorService()
	{
		return SmsProcessorService.class;
	}
}
