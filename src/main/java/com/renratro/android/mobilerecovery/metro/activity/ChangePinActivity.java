/*
 * Supplies BaseChangePinActivity with everything it needs to change a PIN: the layout, the three
 * PIN fields, the save and cancel buttons, the message texts, the PIN length bounds and the
 * screens that follow. Every view getter looks its view up by id on each call, so it returns null
 * until the layout from getLayout has been set. Success leads to ChangePinSuccessActivity and
 * errors lead to ErrorScreenActivity. No home screen class is given.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.res.Configuration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renratro.android.bangles.common.activity.BaseChangePinActivity;
import com.renratro.android.mobilebackup.metro.R;

public class ChangePinActivity extends BaseChangePinActivity {
    /**
     * This callback runs instead of a restart, so the header still holds the drawable loaded for
     * the old configuration. Fetching R.drawable.header again through getResources picks the
     * resource that matches the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ImageView header = (ImageView) findViewById(R.id.change_pin_header);
        header.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_change_pin;
    }

    @Override
    protected Button getOkButton() {
        return (Button) findViewById(R.id.change_pin_save);
    }

    @Override
    protected EditText getNewPasswordEditText() {
        return (EditText) findViewById(R.id.change_pin_newpin_value);
    }

    @Override
    protected EditText getOldPasswordEditText() {
        return (EditText) findViewById(R.id.change_pin_oldpin_value);
    }

    @Override
    protected EditText getConfirmPasswordEditText() {
        return (EditText) findViewById(R.id.change_pin_confirmpin_value);
    }

    @Override
    protected Class<?> getChangePinSuccessActivityClass() {
        return ChangePinSuccessActivity.class;
    }

    @Override
    protected Class<?> getErrorScreenActivityClass() {
        return ErrorScreenActivity.class;
    }

    /**
     * Returns null, so no home screen class is named for this flow.
     */
    @Override
    protected Class<?> getHomeScreenActivityClass() {
        return null;
    }

    @Override
    protected String getIncorrectPinText() {
        return this.getString(R.string.PIN_INVALID);
    }

    @Override
    protected String getInvalidPinText() {
        return this.getString(R.string.STRING_PIN_WARNING);
    }

    @Override
    protected Button getCancelButton() {
        return (Button) findViewById(R.id.change_pin_cancel);
    }

    /**
     * Upper bound on PIN length handed to the base class; getPINMin below returns the lower bound
     * of 4.
     */
    @Override
    protected int getPINMax() {
        return 35;
    }

    @Override
    protected int getPINMin() {
        return 4;
    }

    @Override
    protected String getSamePinText() {
        return this.getString(R.string.change_pin_same_pin_error);
    }

    @Override
    protected String getConfirmPasswordWarning() {
        return this.getString(R.string.STRING_CONFIRM_PIN_WARNING);
    }

    @Override
    protected String getNoDataNetworkWarning() {
        return getString(R.string.error_no_data);
    }

}
