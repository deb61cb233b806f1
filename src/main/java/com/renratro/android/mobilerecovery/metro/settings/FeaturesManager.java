/*
 * Supplies the concrete activity, service and receiver classes that the base features manager asks
 * for through its protected hooks. The sync activity and check-in service hooks return null, and
 * the other hooks name this package's classes, such as the lock, wipe, location and sync services.
 */
package com.renratro.android.mobilerecovery.metro.settings;

import android.content.Context;

import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.mobilerecovery.metro.activity.SoundAlarmActivity;
import com.renratro.android.mobilerecovery.metro.receiver.BootLockReceiver;
import com.renratro.android.mobilerecovery.metro.service.LocationService;
import com.renratro.android.mobilerecovery.metro.service.LockService;
import com.renratro.android.mobilerecovery.metro.service.PropertyExchangeSyncService;
import com.renratro.android.mobilerecovery.metro.service.SyncService;
import com.renratro.android.mobilerecovery.metro.service.WipeService;

public class FeaturesManager extends BaseFeaturesManager
{
    public FeaturesManager( Context context )
    {
        super( context );
    }

    @Override
    protected Class< ? > getSyncActivityClass()
    {
        // No sync activity class is supplied; the value returned is null.
        return null;
    }

    @Override
    protected Class< ? > getSoundAlarmActivityClass()
    {
        return SoundAlarmActivity.class;
    }
    
    @Override
    protected Class< ? > getCheckInServiceClass()
    {
        // No check-in service class is supplied; the value returned is null.
        return null;
    }

    @Override
    protected Class< ? > getLocationService()
    {
        return LocationService.class;
    }

    @Override
    protected Class< ? > getBootLockReceiver()
    {
        return BootLockReceiver.class;
    }

    @Override
    protected Class< ? > getSyncService()
    {
        return SyncService.class;
    }

    @Override
    protected Class< ? > getLockService()
    {
        return LockService.class;
    }

    @Override
    protected Class< ? > getPropertyExchangeSyncService()
    {
        return PropertyExchangeSyncService.class;
    }

    @Override
    protected Class< ? > getWipeService()
    {
        return WipeService.class;
    }


}
