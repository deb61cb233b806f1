/*
 * Fills in BaseSyncService with this app's resources and collaborators. It provides a string
 * bundle, the notification icon and layout with the ids of views inside that layout, and the
 * activities for the sync, result and failure screens. It also names the wipe service and the
 * alarm receiver.
 */
package com.renratro.android.mobilebackup.service;

import com.renratro.android.bangles.common.service.BaseSyncService;
import com.renratro.android.mobilebackup.activity.SyncActivity;
import com.renratro.android.mobilebackup.activity.SyncFailedActivity;
import com.renratro.android.mobilebackup.activity.SyncResultActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilebackup.receiver.AlarmReceiver;
import com.renratro.android.mobilebackup.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class SyncService extends BaseSyncService
{
	@Override
	protected SyncResourceBundle getSyncResourceBundle()
	{
		// Uses the application context rather than the service itself, so the bundle's stored
		// context outlives this service instance.
		return new SyncResourceBundleImpl( getApplicationContext() );
	}

	@Override
	protected int getNotificationIcon()
	{
		return R.drawable.icon;
	}

	@Override
	protected int getNotificationLayout()
	{
		// The two ids returned below come from R.id and pair with this layout; changing the layout
		// means keeping those ids in it.
		return R.layout.layout_sync_notification;
	}

	@Override
	protected int getRemoteViewTextId()
	{
		// Title view id; it goes with the progress bar id below.
		return R.id.notification_title;
	}

	@Override
	protected int getRemoteViewProgressBarId()
	{
		return R.id.notification_progress;
	}

	@Override
	protected Class<?> getSyncActivity()
	{
		return SyncActivity.class;
	}

	@Override
	protected Class<?> getSyncResultActivity()
	{
		return SyncResultActivity.class;
	}

	@Override
	protected Class<?> getSyncFailedActvitiy()
	{
		return SyncFailedActivity.class;
	}

	@Override
	protected Class<?> getWipeService()
	{
		return WipeService.class;
	}

	@Override
	protected Class<?> getAlarmReceiver()
	{
		return AlarmReceiver.class;
	}
}
