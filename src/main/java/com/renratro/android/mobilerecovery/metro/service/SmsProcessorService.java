package com.renratro.android.mobilerecovery.metro.service;

import com.renratro.android.bangles.common.service.BaseSmsProcessorService;
import com.renratro.android.mobilerecovery.metro.activity.SoundAlarmActivity;
import com.renratro.android.mobilerecovery.metro.activity.SyncActivity;
import com.renratro.android.mobilerecovery.metro.receiver.BootLockReceiver;

/**
 * Maps incoming message commands to this app's services and activities. There is no check-in
 * service, so that getter returns null; the rest are all set.
 */
public class SmsProcessorService extends BaseSmsProcessorService {

    @Override
    protected Class<?> getCheckInService() {
        return null;
    }

    @Override
    protected Class<?> getBootLockReceiver() {
        // Returns BootLockReceiver, while the location, location-sync and property-exchange
        // services return null for the same hook.
        return BootLockReceiver.class;
    }

    @Override
    protected Class<?> getPropertyExchangeSyncService() {
        return PropertyExchangeSyncService.class;
    }

    @Override
    protected Class<?> getLockService() {
        return LockService.class;
    }

    @Override
    protected Class<?> getLocationService() {
        return LocationService.class;
    }

    @Override
    protected Class<?> getSmsAckService() {
        return SmsAckService.class;
    }

    @Override
    protected Class<?> getSyncService() {
        return SyncService.class;
    }

    @Override
    protected Class<?> getSyncActivityClass() {
        return SyncActivity.class;
    }

    @Override
    protected Class<?> getSoundAlarmActivityClass() {
        return SoundAlarmActivity.class;
    }

    @Override
    protected Class<?> getWipeService() {
        return WipeService.class;
    }

    /**
     * Returns true, so a sync is requested as part of a wipe.
     */
    @Override
    protected boolean doSyncOnWipe() {
        return true;
    }
}
