/*
 * Gives BaseWipeService the SmsAckService and AlarmReceiver classes. It returns null for both the
 * contacts delete where clause and its selection arguments.
 */
package com.renratro.android.mobilebackup.service;

import com.renratro.android.bangles.common.service.BaseWipeService;
import com.renratro.android.mobilebackup.receiver.AlarmReceiver;

public class WipeService extends BaseWipeService
{
	/**
	 * Kept null to pair with the null where clause below, since selection arguments only fill
	 * placeholders in a where clause.
	 */
	@Override
	protected String[] getDeleteContactsSelectionArgs()
	{
		return null;
	}

	@Override
	protected String getDeleteContactsWhereClause()
	{
		return null;
	}

	@Override
	protected Class<?> getSmsAckService()
	{
		return SmsAckService.class;
	}

	@Override
	protected Class<?> getAlarmReceiver()
	{
		return AlarmReceiver.class;
	}
}
