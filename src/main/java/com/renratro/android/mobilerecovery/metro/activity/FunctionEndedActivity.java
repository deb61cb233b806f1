/*
 * Shows the screen that follows an ended function. It has a message, a left button that leads back
 * to MainMenuActivity and a right button that closes the screen. When mRestoreOption is set the
 * buttons are relabelled Yes and No. The sync target depends on getSubLevel, and features come
 * from this app's FeaturesManager.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseFunctionEndedActivity;
import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.common.AppConstants;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.settings.FeaturesManager;

public class FunctionEndedActivity extends BaseFunctionEndedActivity {

    @Override
    protected int getLayout() {
        return R.layout.layout_alarm_ended;
    }

    @Override
    protected Class<?> getMainMenuActivity() {
        return MainMenuActivity.class;
    }

    @Override
    protected TextView getMessageTextView() {
        return (TextView) findViewById(R.id.alarm_ended_message);
    }

    @Override
    protected TextView getTitleTextView() {
        // Not on this screen
        return null;
    }

    @Override
    protected Button getLeftButton() {
        return (Button) findViewById(R.id.alarm_ended_button_mainmenu);
    }

    @Override
    protected Button getRightButton() {
        return (Button) findViewById(R.id.alarm_ended_button_close);
    }

    @Override
    protected Class<?> getSyncActivity() {
        // Any sub level other than 2 leads to SyncActivity. A sub level of 2 yields null, so no
        // sync screen class is given.
        if (mAppPrefs.getSubLevel() != 2) {
            return SyncActivity.class;
        }
        return null;
    }

    @Override
    protected void setupButtonText() {
        // Without mRestoreOption the button labels from the layout are kept.
        if (mRestoreOption) {
            getLeftButton().setText(R.string.STRING_YES);
            getRightButton().setText(R.string.STRING_NO);
        }
    }

    @Override
    protected BaseFeaturesManager getFeaturesManager(Context context) {
        return new FeaturesManager(context);
    }

    @Override
    protected void rightButtonClicked() {
        // Close the screen and clear the alarm ended app state
        finish();
        // finish only schedules the close, so this line still runs and removes STATE_WIPE from the
        // stored app states.
        mAppPrefs.removeAppState(AppConstants.STATE_WIPE);
    }
}
