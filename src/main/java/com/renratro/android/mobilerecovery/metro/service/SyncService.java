package com.renratro.android.mobilerecovery.metro.service;

import android.content.Context;

import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.service.BaseSyncService;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.activity.SyncActivity;
import com.renratro.android.mobilerecovery.metro.activity.SyncFailedActivity;
import com.renratro.android.mobilerecovery.metro.activity.SyncResultActivity;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.metro.resources.SyncResourceBundleImpl;
import com.renratro.android.mobilerecovery.metro.settings.FeaturesManager;
import com.renratro.android.sync.resources.SyncResourceBundle;

/**
 * Backup sync for this app: the notification layout, icon, result screens, features manager and
 * alarm receiver it uses.
 */
public class SyncService extends BaseSyncService {

    @Override
    protected SyncResourceBundle getSyncResourceBundle() {
        // The service itself serves as the Context for the resource lookups.
        return new SyncResourceBundleImpl(this);
    }

    @Override
    protected int getRemoteViewProgressBarId() {
        // This view ID and the one in getRemoteViewTextId must both exist in the layout from
        // getNotificationLayout, because the notification views are looked up in that layout.
        return R.id.notification_progress;
    }

    @Override
    protected int getRemoteViewTextId() {
        return R.id.notification_title;
    }

    @Override
    protected int getNotificationLayout() {
        return R.layout.layout_sync_notification;
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.icon;
    }

    @Override
    protected Class<?> getSyncActivity() {
        return SyncActivity.class;
    }

    /**
     * The name keeps the base class spelling, so it must stay exactly as it is to keep overriding
     * it.
     */
    @Override
    protected Class<?> getSyncFailedActvitiy() {
        return SyncFailedActivity.class;
    }

    @Override
    protected Class<?> getSyncResultActivity() {
        return SyncResultActivity.class;
    }

    @Override
    protected Class<?> getWipeService() {
        return WipeService.class;
    }

    @Override
    protected Class<?> getAlarmReceiver() {
        return AlarmReceiver.class;
    }

    /**
     * The same device identifier as setup stores (MainActivity), so that a sync logs in again
     * only when the device changed.
     */
    @Override
    protected String genericIdentifier() {
        return AppStateUtils.getSDKVersion() < 5 ? "/metro_android_legacy" : "/metro_android_base2";
    }

    @Override
    protected BaseFeaturesManager getFeaturesManager(Context context) {
        return new FeaturesManager(context);
    }
}
