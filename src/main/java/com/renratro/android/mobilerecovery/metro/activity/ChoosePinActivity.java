/*
 * Adapts the shared PIN-choosing screen with this app's layouts, view ids, message strings and PIN
 * limits. getLayout picks the new-user layout from the current app flow name and records that
 * choice in pinScreen, which later decides whether a confirm-PIN field is looked up. When the
 * parent's form validation passes, a handshake token is hashed and saved to app preferences.
 * Clearing the fields also sends the user to the login-failed screen.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.MyApplicationFlowActivity;
import com.renratro.android.bangles.common.activity.MyChoosePinActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.util.Md5Util;

import java.util.UUID;

public class ChoosePinActivity extends MyChoosePinActivity {
    /**
     * Stays null until getLayout runs, and also when the flow name was null; otherwise true for
     * the new-user layout and false for the standard one.
     */
    Boolean pinScreen = null;

    @Override
    public int getLeftButtonId() {
        return R.id.choose_pin_back;
    }

    @Override
    protected Button getLeftButton() {
        return (Button) findViewById(R.id.choose_pin_back);
    }

    @Override
    public int getLayout() {
        // If the app flow name contains "Unprovisioned", the new user PIN
        // screen is used.
        String tmpAppName = MyApplicationFlowActivity.getAppFlowName();
        try {
            // A null flow name makes contains throw, so the catch leaves pinScreen null and falls
            // back to the standard layout.
            pinScreen = tmpAppName.contains("Unprovisioned");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return R.layout.layout_choose_pin;
        }
        if (pinScreen) {
            return R.layout.layout_choose_pin_newuser;
        } else {
            return R.layout.layout_choose_pin;
        }
    }

    @Override
    public Button getRightButton() {
        return (Button) findViewById(R.id.choose_pin_next);
    }

    @Override
    public int getRightButtonId() {
        return R.id.choose_pin_next;
    }

    @Override
    public EditText getPasswordEditText() {
        return (EditText) findViewById(R.id.enter_password_value);
    }

    @Override
    public int getPasswordWarningId() {
        return R.string.STRING_PIN_WARNING;
    }

    @Override
    protected EditText getAccountIdentifierEditText() {
        return null;
    }

    @Override
    public String getProgressMessage() {
        return this.getString(R.string.LOGIN_PROGRESS);
    }

    @Override
    public String getProgressTitle() {
        return this.getString(R.string.LOGIN_PROGRESS_START);
    }

    @Override
    public int getEmailWarningId() {
        return R.string.STRING_EMAIL_WARNING;
    }

    @Override
    public int getConfirmPasswordWarningId() {
        return R.string.choose_pin_error_pin_dont_match;
    }

    @Override
    public int getPINMax() {
        return 35;
    }

    @Override
    public int getPINMin() {
        return 4;
    }

    @Override
    protected void setupViewForReturnUser() {
        // Don't have to do anything for the Choose PIN for a return user
    }

    @Override
    protected int getNoAccountWarningId() {
        return 0;
    }

    @Override
    protected EditText getPasswordConfirmEditText() {
        // Boolean.TRUE.equals treats null as false. A flow named "XUnprovisioned" gets the confirm
        // field, while a null flow name gets null.
        if (Boolean.TRUE.equals(pinScreen)) {
            return (EditText) findViewById(R.id.enter_confirm_password_value);
        }
        return null;
    }

    @Override
    protected TextView getAccountIdentifierTextView() {
        return null;
    }

    @Override
    protected boolean formValidated() {
        boolean validated = super.formValidated();
        if (validated) {
            // generating the handshake token from md5 of the account identifier, "socks" and a random UUID
            // and storing it in the AppPreferences for later use.
            String handShakeToken = Md5Util.generateMd5HashString((mAppPrefs.getAccountIdentifier() + "socks" + UUID.randomUUID())
                    .getBytes());
            mAppPrefs.setHandshakeToken(handShakeToken);
        }
        return validated;
    }

    @Override
    protected void clearFields() {
        // The parent clears the fields first; each call then also opens the login-failed screen.
        super.clearFields();
        // Go to the login failed screen
        Intent myIntent = new Intent(getApplicationContext(), LoginFailedActivity.class);
        startActivity(myIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ImageView header = (ImageView) findViewById(R.id.choose_pin_header);
        // The header background is set again after every configuration change, such as a rotation.
        header.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
    }

}
