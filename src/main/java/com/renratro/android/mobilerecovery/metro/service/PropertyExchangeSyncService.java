package com.renratro.android.mobilerecovery.metro.service;

import android.content.Context;

import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.bangles.common.utils.NotificationData;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.metro.receiver.BootLockReceiver;
import com.renratro.android.mobilerecovery.metro.settings.FeaturesManager;

/**
 * Property exchange hooks: the boot-lock, lock, wipe and property-exchange getters name this app's
 * classes, so that the server's lock and wipe operations run.
 */
public class PropertyExchangeSyncService extends BasePropertyExchangeSyncService {
    
    @Override
    protected Class<?> getBootLockReceiver() {
        return BootLockReceiver.class;
    }

    @Override
    protected Class<?> getLockService() {
        return LockService.class;
    }

    @Override
    protected Class<?> getWipeService() {
        return WipeService.class;
    }

    @Override
    protected Class<?> getAlarmReceiverClass() {
        return AlarmReceiver.class;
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
     * Returns null here, unlike the receivers, which build full notification data.
     */
    @Override
    public NotificationData getNotificationData(Context context) {
        return null;
    }
}
