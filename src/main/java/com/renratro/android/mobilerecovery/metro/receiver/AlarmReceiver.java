package com.renratro.android.mobilerecovery.metro.receiver;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.receiver.BaseAlarmReceiver;
import com.renratro.android.bangles.common.utils.NotificationData;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.activity.SyncActivity;
import com.renratro.android.mobilerecovery.metro.activity.UpgradeActivity;
import com.renratro.android.mobilerecovery.metro.resources.SyncResourceBundleImpl;
import com.renratro.android.mobilerecovery.metro.service.LocationService;
import com.renratro.android.mobilerecovery.metro.service.LocationSyncService;
import com.renratro.android.mobilerecovery.metro.service.LockService;
import com.renratro.android.mobilerecovery.metro.service.PropertyExchangeSyncService;
import com.renratro.android.mobilerecovery.metro.service.SmsAckService;
import com.renratro.android.mobilerecovery.metro.service.SyncService;
import com.renratro.android.mobilerecovery.metro.settings.FeaturesManager;
import com.renratro.android.sync.resources.SyncResourceBundle;

/**
 * Receives the various alarms that this app makes use of
 * 
 */
public class AlarmReceiver extends BaseAlarmReceiver {

	@Override
	protected Class<?> getSmsAckService() {
		return SmsAckService.class;
	}

	@Override
	protected Class<?> getAlarmReceiverClass() {
		// Returns its own class, so alarms it schedules come back to this receiver.
		return AlarmReceiver.class;
	}

	@Override
	protected Class<?> getSyncActivityClass() {
		return SyncActivity.class;
	}

	@Override
	protected Class<?> getLocationSyncService() {
		return LocationSyncService.class;
	}

	@Override
	protected Class<?> getLocationServiceClass() {
		return LocationService.class;
	}

	@Override
	protected Class<?> getLockService() {
		return LockService.class;
	}

	@Override
	protected Class<?> getPropertyExchangeSyncService() {
		return PropertyExchangeSyncService.class;
	}

	@Override
	protected BaseFeaturesManager getFeaturesManager(Context context) {
		return new FeaturesManager(context);
	}

	/**
	 * Starts an auto sync in SyncService, carrying the common auto-sync action string.
	 */
	protected void syncContacts(ApplicationPreferences appPreferences, Context context) {
		Intent intent = new Intent(context, SyncService.class);
		intent.setAction("com.renratro.android.bangles.common.service.AUTO_SYNC");
		// The lock is taken before startService, so it is already held when SyncService begins.
		// Each call acquires once; nothing in this method releases it.
		SyncService.getLock(context).acquire();
		context.startService(intent);
	}

    @Override
    protected SyncResourceBundle getSyncResourceBundle(Context context) {
        return new SyncResourceBundleImpl(context);
    }

    /**
     * Uses the same arguments as BootBroadcastReceiver.getNotificationData; keep the two in step.
     */
    @Override
    public NotificationData getNotificationData(Context context) {
        return new NotificationData(context, 
                                    UpgradeActivity.class, 
                                    111111, 
                                    R.drawable.icon, 
                                    R.string.APP_NAME, 
                                    R.string.upgrade_notification_string);
    }
}
