/*
 * Confirmation screen for adding the backup feature. It gives BaseAddFeatureActivity its layout,
 * the cancel and upgrade buttons with their ids, and the in-progress message. Pressing request
 * calls addFeature with feature id 1. On success this screen is replaced by
 * AddBackupSuccessActivity.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.Intent;
import android.widget.Button;

import com.renratro.android.bangles.common.activity.BaseAddFeatureActivity;
import com.renratro.android.mobilebackup.metro.R;

public class AddBackupServiceActivity extends BaseAddFeatureActivity {

    @Override
    protected int getLayout() {
        return R.layout.layout_addbackup_service_confirmation;
    }

    @Override
    protected Button getCancelButton() {
        return (Button) findViewById(R.id.addbackupservice_confirmation_cancel);
    }

    @Override
    protected Button getSendRequestButton() {
        return (Button) findViewById(R.id.addbackupservice_confirmation_upgrade);
    }

    @Override
    protected int getSendRequestButtonId() {
        return R.id.addbackupservice_confirmation_upgrade;
    }

    @Override
    protected int getCancelButtonId() {
        return R.id.addbackupservice_confirmation_cancel;
    }

    @Override
    protected int getProcessingRequestMessage() {
        return R.string.add_feature_adding_in_progress;
    }

    @Override
    protected int getRequestSuccessMessage() {
        // Returns 0 here and below instead of a string resource id.
        return 0;
    }

    @Override
    protected int getRequestFailedMessage() {
        return 0;
    }

    @Override
    protected void requestResultSuccess() {
        Intent intent = new Intent(getApplicationContext(), AddBackupSuccessActivity.class);
        // finish only marks this activity to close, so startActivity still runs. The success
        // screen then takes this screen's place, and back does not return to the confirmation.
        finish();

        startActivity(intent);
    }

    @Override
    protected void requestFeaturesClicked() {
        // Request the backup feature
        addFeature(1L);
    }
}
