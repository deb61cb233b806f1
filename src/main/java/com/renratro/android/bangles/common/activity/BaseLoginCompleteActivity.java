package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Shown once login has succeeded: new-user or returning-user text, and a choice of backing up now,
 * skipping, or the main menu. Any choice finishes setup (setup done, the SETUP_COMPLETE broadcast,
 * the auto-sync alarm and a property exchange), so leaving without one brings this screen back on
 * the next launch.
 */
public abstract class BaseLoginCompleteActivity extends Activity {
    private static final Logger s_logger = LoggerFactory.getLogger(BaseLoginCompleteActivity.class);

    protected ApplicationPreferences mAppPrefs;
    protected boolean mNewUser = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        mAppPrefs = new ApplicationPreferences(this);
        mNewUser = getIntent().getBooleanExtra("newUser", true);
        getConfirmationTextView().setText(mNewUser ? getNewUserTextId() : getReturnUserTextId());

        LoginCompleteOnClickListener onClickListener = new LoginCompleteOnClickListener();
        getMainMenuButton().setOnClickListener(onClickListener);
        getSyncYesButton().setOnClickListener(onClickListener);
        getSyncNoButton().setOnClickListener(onClickListener);

        customizeUI();
    }

    private void completeSetup() {
        mAppPrefs.setSyncContent(getSyncContent());
        mAppPrefs.setSetupComplete(true);
        sendBroadcast(new Intent(AppConstants.INTENT_SETUP_COMPLETE));

        AutoSyncUtils.setAlarm(getApplicationContext(), mAppPrefs.getAutosyncFrequency(), mAppPrefs.getAutosyncDayOfMonth(),
                mAppPrefs.getAutosyncDayOfWeek(), mAppPrefs.getAutosyncTimeOfDay(), false, getAlarmReceiverClass());

        if (getPropertyExchangeSyncService() != null) {
            BasePropertyExchangeSyncService.getLock(getApplicationContext()).acquire();
            startService(new Intent(getApplicationContext(), getPropertyExchangeSyncService()));
        }
    }

    protected void customizeUI() {
    }

    protected abstract int getLayout();

    protected abstract TextView getConfirmationTextView();

    protected abstract Button getMainMenuButton();

    protected abstract Button getSyncYesButton();

    protected abstract Button getSyncNoButton();

    protected abstract int getNewUserTextId();

    protected abstract int getReturnUserTextId();

    protected abstract int getMainMenuButtonId();

    protected abstract int getSyncYesButtonId();

    protected abstract int getSyncNoButtonId();

    protected abstract Class<?> getErrorScreenActivityClass();

    protected abstract Class<?> getMainMenuActivityClass();

    protected abstract Class<?> getSyncActivityClass();

    protected abstract Class<?> getAlarmReceiverClass();

    protected abstract Class<?> getPropertyExchangeSyncService();

    protected abstract int getSyncContent();

    protected abstract BaseFeaturesManager getFeaturesManager(Context context);

    private class LoginCompleteOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            completeSetup();

            BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
            Class<?> nextActivityClass;
            int buttonId = view.getId();
            if (buttonId == getSyncYesButtonId() && fm.actionApprovedForSubLevel("sync")) {
                nextActivityClass = getSyncActivityClass();
            }
            else if (buttonId == getSyncYesButtonId() || buttonId == getSyncNoButtonId() || buttonId == getMainMenuButtonId()) {
                nextActivityClass = getMainMenuActivityClass();
            }
            else {
                nextActivityClass = getErrorScreenActivityClass();
                s_logger.warn("Unexpected button: " + buttonId);
            }

            s_logger.info("NextActivity: " + nextActivityClass.getName());

            finish();
            startActivity(new Intent(getApplicationContext(), nextActivityClass));
        }
    }
}
