/*
 * Shows the settings menu and opens a sub-screen for each button through one listener that maps
 * view ids to activity classes. The subscription level hides the GPS interval button at level 1
 * and the auto-backup button at level 2. The level is read only in onCreate, so a change applies
 * the next time the screen is created.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.mobilebackup.metro.R;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SettingsActivity extends Activity {

    private ApplicationPreferences mPref;
    private Long sub_level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_settings);

        mPref = new ApplicationPreferences(this);

        Button accountButton = (Button) findViewById(R.id.settings_account_info);
        Button autoSyncButton = (Button) findViewById(R.id.settings_auto_backup);
        Button GpsButton = (Button) findViewById(R.id.settings_gps_interval);
        Button changePinButton = (Button) findViewById(R.id.settings_change_pin);
        Button setUpHelpButton = (Button) findViewById(R.id.settings_setup_help);

        SettingsOnClickListener onClickListener = new SettingsOnClickListener(
                this);
        accountButton.setOnClickListener(onClickListener);

        autoSyncButton.setOnClickListener(onClickListener);

        // Only the change-PIN button is null-checked, so the layout may leave it out; the other
        // four lookups are used without a check.
        if (changePinButton != null) {
            changePinButton.setOnClickListener(onClickListener);
        }
        sub_level = mPref.getSubLevel();
        if (sub_level.longValue() == 1) {
            GpsButton.setVisibility(View.GONE);
        }

        if (sub_level.longValue() == 2) {
            autoSyncButton.setVisibility(View.GONE);
        }

        setUpHelpButton.setOnClickListener(onClickListener);

        // Attached even when the button is hidden; a view that is gone receives no clicks.
        GpsButton.setOnClickListener(onClickListener);
    }

    /**
     * Static and holding the activity explicitly, so it needs no outer instance. Any id not listed
     * is logged and falls through to the error screen, so every click starts some activity.
     */
    private static class SettingsOnClickListener implements View.OnClickListener {
        private final Activity f_activity;

        public SettingsOnClickListener(Activity activity) {
            f_activity = activity;
        }

        private static final Logger s_logger = LoggerFactory
                .getLogger(SettingsOnClickListener.class);

        public void onClick(View v) {
            Class<?> clazz = null;
            final int viewId = v.getId();

            // Logs the numeric id, which shows which view reached the error branch.
            s_logger.debug("ViewClick: " + viewId);

            if (viewId == R.id.settings_account_info) {
                clazz = AccountInfoActivity.class;
            } else if (viewId == R.id.settings_auto_backup) {
                clazz = AutosyncDetailsActivity.class;
            } else if (viewId == R.id.settings_change_pin) {
                clazz = ChangePinActivity.class;
            } else if (viewId == R.id.settings_setup_help) {
                clazz = SettingsHelpActivity.class;
            } else if (viewId == R.id.settings_gps_interval) {
                clazz = GPSSettingsActivity.class;
            } else {
                s_logger.error("Unexpected ViewId: " + viewId);
                clazz = ErrorScreenActivity.class;
            }

            f_activity.startActivity(new Intent(f_activity, clazz));
        }
    }
}
