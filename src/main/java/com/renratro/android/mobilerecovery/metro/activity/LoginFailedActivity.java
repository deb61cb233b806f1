package com.renratro.android.mobilerecovery.metro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.mobilebackup.metro.R;

/**
 * Shown when the login from the PIN screen fails. Back returns to the PIN screen.
 */
public class LoginFailedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_login_failed);

        ((TextView) findViewById(R.id.login_failed_textview)).setText(R.string.login_failed);
        Button backButton = (Button) findViewById(R.id.login_failed_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
