/*
 * Gives BaseChangePinSuccessActivity the layout shown after a PIN change and the OK button found
 * by id in it. Both the main menu button and its target activity are returned as null.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.widget.Button;

import com.renratro.android.bangles.common.activity.BaseChangePinSuccessActivity;
import com.renratro.android.mobilebackup.metro.R;

public class ChangePinSuccessActivity extends BaseChangePinSuccessActivity {
    @Override
    protected int getLayout() {
        return R.layout.layout_change_pin_success;
    }

    @Override
    protected Button getOkButton() {
        return (Button) findViewById(R.id.button_result_ok);
    }

    @Override
    protected Button getMainMenuButton() {
        // Not on this screen
        return null;
    }

    @Override
    protected Class<?> getMainMenuActivityClass() {
        // Not on this screen
        return null;
    }

}
