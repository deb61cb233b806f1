/*
 * Screen shown after the backup feature is added. The left (no) button goes to MainMenuActivity
 * and the right (yes) button goes to SyncActivity, and each closes this screen first. There is no
 * text view, so its id is 0 and getTextView returns null.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseAddFeatureCompleteActivity;
import com.renratro.android.mobilebackup.metro.R;

public class AddBackupSuccessActivity extends BaseAddFeatureCompleteActivity {

    @Override
    protected int getLayout() {
        return R.layout.layout_addfeaturecomplete_confirmation;
    }

    @Override
    protected int getLeftButtonId() {
        return R.id.addfeature_confirmation_no;
    }

    @Override
    protected int getRightButtonId() {
        return R.id.addfeature_confirmation_yes;
    }

    @Override
    protected int getTextViewId() {
        return 0;
    }

    @Override
    protected Button getLeftButton() {
        return (Button) findViewById(R.id.addfeature_confirmation_no);
    }

    @Override
    protected Button getRightButton() {
        return (Button) findViewById(R.id.addfeature_confirmation_yes);
    }

    @Override
    protected TextView getTextView() {
        return null;
    }

    @Override
    protected void leftButtonClicked() {
        Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        // Closing before starting the main menu keeps this screen out of the back stack.
        finish();

        startActivity(intent);
    }

    @Override
    protected void rightButtonClicked() {
        Intent intent = new Intent(getApplicationContext(), SyncActivity.class);
        // Same order as the left button, leading to the sync screen.
        finish();

        startActivity(intent);
    }

}
