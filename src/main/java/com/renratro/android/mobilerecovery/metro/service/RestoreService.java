package com.renratro.android.mobilerecovery.metro.service;

import com.renratro.android.bangles.common.service.BaseRestoreService;

/**
 * Restores use this app's PropertyExchangeSyncService.
 */
public class RestoreService extends BaseRestoreService {

    @Override
    protected Class<?> getPropertyExchangeSyncService() {
        return PropertyExchangeSyncService.class;
    }
}
