package com.renratro.android.mobilerecovery.metro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.mobilebackup.metro.R;

/**
 * Confirms that the location settings were saved. OK closes it.
 */
public class GPSSettingsSavedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_gps_setting_saved);

        // The saved layout reuses the text view id of the login failed layout.
        ((TextView) findViewById(R.id.login_failed_textview)).setText(R.string.location_setting_saved);
        Button okButton = (Button) findViewById(R.id.gps_settings_saved_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
