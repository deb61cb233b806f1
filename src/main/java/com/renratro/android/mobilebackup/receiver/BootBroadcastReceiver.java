/*
 * Tells BaseBootBroadcastReceiver to use this app's AlarmReceiver class, and supplies no lock
 * service class.
 */
package com.renratro.android.mobilebackup.receiver;

import com.renratro.android.bangles.common.receiver.BaseBootBroadcastReceiver;

public class BootBroadcastReceiver extends BaseBootBroadcastReceiver
{

	@Override
	protected Class<?> getAlarmReceiverClass()
	{
		return AlarmReceiver.class;
	}

	@Override
	protected Class<?> getLockService()
	{	
		return null;
	}
}
