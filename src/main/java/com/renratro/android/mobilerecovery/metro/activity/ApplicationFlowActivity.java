/*
 * Fills in what MyApplicationFlowActivity needs to show a flow downloaded from the server. This
 * covers the background, header and button drawables, white button text, and the flow name. It
 * also supplies messages for download progress, not-found and transition errors, and the OK label.
 * LoginCompleteActivity is given as the screen for finished setup, and PropertyExchangeSyncService
 * as the sync service.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.graphics.Color;
import android.os.Bundle;

import com.renratro.android.bangles.common.activity.MyApplicationFlowActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.resources.SyncResourceBundleImpl;
import com.renratro.android.mobilerecovery.metro.service.PropertyExchangeSyncService;
import com.renratro.android.sync.resources.SyncResourceBundle;

/**
 * Show application flow dynamically downloaded from the server.
 */
public class ApplicationFlowActivity extends MyApplicationFlowActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing beyond the base setup.
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getBackgroundResource() {
        return R.drawable.background;
    }

    @Override
    protected int getHeaderImage() {
        return R.drawable.header;
    }

    @Override
    protected SyncResourceBundle getSyncResourceBundle() {
        // Builds a new bundle on every call, bound to the application context rather than to this
        // activity.
        return new SyncResourceBundleImpl(getApplicationContext());
    }

    @Override
    protected int getButtonBackgroundResource() {
        return R.drawable.btn_background;
    }

    @Override
    protected String getApplicationFlowName() {
        return getString(R.string.STRING_APP_FLOW_NAME);
    }

    @Override
    protected int getButtonTextColor() {
        // Color.rgb(255, 255, 255) packs to 0xFFFFFFFF, which is opaque white.
        return Color.rgb(255, 255, 255);
    }

    @Override
    protected String getApplicationFlowDownloadNotFoundMessage() {
        return getString(R.string.app_flow_download_error);
    }

    @Override
    protected String getApplicationFlowDownloadProgressMessage() {
        return getString(R.string.app_flow_download_progress_message);
    }

    @Override
    protected String getOkButtonString() {
        return getString(R.string.app_flow_ok);
    }

    @Override
    protected Class<?> getSetupCompleteClass() {
        return LoginCompleteActivity.class;
    }

    @Override
    protected String getApplciationFlowTransitionError() {
        return getString(R.string.app_flow_transition_error);
    }

    @Override
    protected Class<?> getPropertyExchangeSyncService() {
        return PropertyExchangeSyncService.class;
    }
}
