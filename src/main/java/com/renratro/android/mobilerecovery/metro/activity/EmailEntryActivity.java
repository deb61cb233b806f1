/*
 * Configures MyEmailActivity for the email entry screen: the layout, the email field, its warning,
 * the back and next buttons, and a checkbox that decides whether the email is shown. customizeUI
 * sends the checkbox's current state into the app flow's optional parameters. It then keeps the
 * parameter and the preference in step with the checkbox through a change listener.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.res.Configuration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.renratro.android.bangles.common.activity.MyApplicationFlowActivity;
import com.renratro.android.bangles.common.activity.MyEmailActivity;
import com.renratro.android.mobilebackup.metro.R;

public class EmailEntryActivity extends MyEmailActivity {
    @Override
    protected int getLayout() {
        return R.layout.layout_email_entry;
    }

    @Override
    protected EditText getEmailEditText() {
        return (EditText) findViewById(R.id.email_address_value);
    }

    @Override
    protected int getEmailWarningId() {
        return R.string.email_invalid;
    }

    @Override
    protected int getLeftButtonId() {
        return R.id.email_entry_back;
    }

    @Override
    protected int getRightButtonId() {
        return R.id.email_entry_next;
    }

    @Override
    protected Button getLeftButton() {
        return (Button) findViewById(R.id.email_entry_back);
    }

    @Override
    protected Button getRightButton() {
        return (Button) findViewById(R.id.email_entry_next);
    }

    @Override
    protected String getProgressMessage() {
        return null;
    }

    @Override
    protected void customizeUI() {
        MyApplicationFlowActivity.getAppFlowName();
        // The initial state is sent as "show-email" with "1" or "0". If the box is unchecked at
        // this point, only the parameter is written and the stored show-email preference is left
        // as it was. The listener below writes both.
        CheckBox cb = (CheckBox) findViewById(R.id.email_address_show_checkbox);
        if (cb.isChecked()) {
            // CB checked
            mAppPrefs.setShowEmail(true);
            MyApplicationFlowActivity.addOptionalParameter("show-email", String.valueOf(1));
        } else {
            // CB not checked
            MyApplicationFlowActivity.addOptionalParameter("show-email", String.valueOf(0));
        }
        // Each later toggle writes the preference and adds the "show-email" parameter again with
        // the new value.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mAppPrefs.setShowEmail(true);
                    MyApplicationFlowActivity.addOptionalParameter("show-email", String.valueOf(1));
                } else {
                    mAppPrefs.setShowEmail(false);
                    MyApplicationFlowActivity.addOptionalParameter("show-email", String.valueOf(0));
                }
            }
        });
    }

    /**
     * The activity is not recreated when this callback runs, so the header drawable is reloaded
     * for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ImageView header = (ImageView) findViewById(R.id.email_entry_header);
        header.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
    }
}
