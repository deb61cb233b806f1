/*
 * Configures BaseSyncActivity's backup progress screen with its layout, its progress and cancel
 * text, and the service class that runs the backup. It also names the failure and result screens,
 * the start and main-menu screens, and the alarm receiver for the base class to use.
 */
package com.renratro.android.mobilebackup.activity;

import com.renratro.android.bangles.common.activity.BaseSyncActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilebackup.receiver.AlarmReceiver;
import com.renratro.android.mobilebackup.resources.SyncResourceBundleImpl;
import com.renratro.android.mobilebackup.service.SyncService;
import com.renratro.android.sync.resources.SyncResourceBundle;

/**
 * Sync activity, fires off a service to process backup.
 * 
 */

public class SyncActivity extends BaseSyncActivity {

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
	protected SyncResourceBundle getSyncResourceBundle() {
		// Built on the application context rather than this activity, and newly created on each
		// call.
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
		// MainActivity is the splash and setup screen, distinct from the main menu returned
		// further down.
		return MainActivity.class;
	}

	@Override
	protected String getBackupCanceledText() {
		return getString(R.string.CANCELLED_SYNC);
	}

	@Override
	protected Class<?> getMainMenuActivityClass() {
		return MainMenuActivity.class;
	}

	@Override
	protected String getOutOfMemoryMessage() {
		return getString(R.string.NO_SPACE_LEFT);
	}

	@Override
	protected Class<?> getSyncService() {
		return SyncService.class;
	}

	@Override
	protected String getSyncCancelString() {
		return getString(R.string.CANCEL_SYNC);
	}

	@Override
	protected Class<?> getAlarmReceiverClass() {
		return AlarmReceiver.class;
	}

}
