/*
 * Gives BaseSmsAckService this app's AlarmReceiver class, which is its only override.
 */
package com.renratro.android.mobilebackup.service;

import com.renratro.android.bangles.common.service.BaseSmsAckService;
import com.renratro.android.mobilebackup.receiver.AlarmReceiver;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SmsAckService extends BaseSmsAckService
{
	/**
	 * Logger named after this class.
	 */
	private static final Logger s_logger = LoggerFactory.getLogger( SmsAckService.class );

	@Override
	protected Class<?> getAlarmReceiver()
	{
		return AlarmReceiver.class;
	}
}
