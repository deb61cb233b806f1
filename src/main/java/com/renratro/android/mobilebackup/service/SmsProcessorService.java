/*
 * Fills in BaseSmsProcessorService with the classes it can use in this app: WipeService,
 * SmsAckService, SyncService and SyncActivity. Location, lock and sound-alarm classes are returned
 * as null. Both wipe-related flags are fixed at true.
 */
package com.renratro.android.mobilebackup.service;

import com.renratro.android.bangles.common.service.BaseSmsProcessorService;
import com.renratro.android.mobilebackup.activity.SyncActivity;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SmsProcessorService extends BaseSmsProcessorService
{
	private static final Logger s_logger = LoggerFactory.getLogger( SmsProcessorService.class );

	/**
	 * Returns null, as do the lock and sound-alarm getters below, so no class of these kinds is
	 * supplied.
	 */
	@Override
	protected Class<?> getLocationService()
	{
		return null;
	}

	@Override
	protected Class<?> getLockService()
	{
		return null;
	}

	@Override
	protected Class<?> getSoundAlarmActivityClass()
	{
		return null;
	}

	@Override
	protected Class<?> getWipeService()
	{
		return WipeService.class;
	}

	@Override
	protected Class<?> getSmsAckService()
	{
		return SmsAckService.class;
	}

	@Override
	protected Class<?> getSyncService()
	{
		return SyncService.class;
	}

	@Override
	protected Class<?> getSyncActivityClass()
	{
		return SyncActivity.class;
	}

	@Override
	protected boolean doSyncOnWipe()
	{
		return true;
	}

	@Override
	protected boolean resetAppOnWipe()
	{
		return true;
	}
}
