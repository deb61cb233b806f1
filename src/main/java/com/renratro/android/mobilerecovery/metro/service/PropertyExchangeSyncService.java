package com.renratro.android.mobilerecovery.metro.service;

import android.content.Context;

import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.bangles.common.utils.NotificationData;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.metro.settings.FeaturesManager;

/**
 * Property exchange hooks. The boot-lock, lock and wipe getters return null, and so does the
 * property-exchange getter, even though this class is that service.
 */
public class PropertyExchangeSyncService extends BasePropertyExchangeSyncService {
    
    @Override
    protected Class<?> getBootLockReceiver() {
        return null;
    }

    @Override
    protected Class<?> getLockService() {
        return null;
    }

    @Override
    protected Class<?> getWipeService() {
        return null;
    }

    @Override
    protected Class<?> getAlarmReceiverClass() {
        return AlarmReceiver.class;
    }
    
    @Override
    protected Class<?> getPropertyExchangeSyncService() {
        return null;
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
