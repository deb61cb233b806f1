/*
 * Supplies BaseErrorScreenActivity with the error layout, its code and message text views, and the
 * OK button. getErrorCodeText formats R.string.ERROR_CODE with the given arguments through
 * getString. The placeholders in that string must match the number and types of args, or
 * formatting fails.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseErrorScreenActivity;
import com.renratro.android.mobilebackup.metro.R;

public class ErrorScreenActivity extends BaseErrorScreenActivity {

    @Override
    protected String getErrorCodeText(Object... args) {
        return getString(R.string.ERROR_CODE, args);
    }

    @Override
    protected TextView getErrorCodeTextView() {
        return (TextView) findViewById(R.id.textview_error_code);
    }

    @Override
    protected TextView getErrorMessageTextView() {
        return (TextView) findViewById(R.id.textview_error_message);
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_error;
    }

    @Override
    protected Button getOkButton() {
        return (Button) findViewById(R.id.button_ok);
    }

}
