/*
 * Application class that gives its base class this app's sync resource bundle, built from the
 * application itself, and the raw resource holding the logger configuration.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class MoochickApplication extends BaseApplication {

    @Override
    protected SyncResourceBundle getSyncResourceBundle() {
        return new SyncResourceBundleImpl(this);
    }

    @Override
    protected int getLogConfigFileId() {
        return R.raw.logger;
    }
}
