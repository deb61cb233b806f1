/*
 * Fills in the hooks of the base sync activity. It supplies the progress layout and its title and
 * message, the strings for cancel, cancelled and out-of-space, and a resource bundle for sync
 * text. It also names the classes involved: the sync service, the alarm receiver, the failure and
 * result screens, and the main and main-menu activities.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import com.renratro.android.bangles.common.activity.BaseSyncActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.metro.resources.SyncResourceBundleImpl;
import com.renratro.android.mobilerecovery.metro.service.SyncService;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class SyncActivity extends BaseSyncActivity
{

	@Override
	protected int getLayout() {
		return R.layout.layout_progressbar;
	}

	@Override
	protected String getProgressMessage() {
		return getString(R.string.START_SYNC);
	}

	@Override
	protected String getProgressTitle() {
		 return getString(R.string.PROCESS_BACKUP);
	}
	
	@Override
	protected SyncResourceBundle getSyncResourceBundle()
	{
		// A new bundle is built on each call, using the application context rather than the
		// activity.
		return new SyncResourceBundleImpl(getApplicationContext());
	}

	@Override
	protected Class<?> getSyncFailedActivityClass() {
		
		return SyncFailedActivity.class;
	}

	@Override
	protected Class<?> getSyncResultActivityClass() {
		return SyncResultActivity.class;
	}

	@Override
	protected Class<?> getMainActivityClass() {
		return MainActivity.class;
	}

	@Override
	protected String getBackupCanceledText() {
		return getString(R.string.CANCELLED_SYNC);
	}

	@Override
	protected Class<?> getMainMenuActivityClass() 
	{
		return MainMenuActivity.class;
	}

	@Override
	protected String getOutOfMemoryMessage() 
	{
		return getString(R.string.NO_SPACE_LEFT);
	}

	@Override
	protected Class<?> getSyncService() 
	{
		return SyncService.class;
	}

	@Override
	protected String getSyncCancelString()
	{
		return getString(R.string.STRING_CANCEL);
	}
	
	@Override
	protected Class<?> getAlarmReceiverClass()
	{
		return AlarmReceiver.class;
	}
}
