/*
 * Upgrade prompt whose single button closes the screen and opens an upgrade address in a viewer.
 * The address comes from stored preferences, with the subclass's default passed in as the
 * fallback. Nothing is opened when the result is null.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.common.ApplicationPreferences;

public abstract class BaseUpgradeActivity extends Activity {

    protected abstract int getLayout();

    protected abstract Button getUpgradeButton();

    protected abstract String getDefaultUpgradeURL();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayout());

        getUpgradeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only marks the activity to close, and the rest of this click handler
                // still runs, so the view intent is started after finishing.
                finish();

                String upgradeURL = new ApplicationPreferences(getApplicationContext())
                        .getUpgradeURL(getDefaultUpgradeURL());
                if (upgradeURL != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeURL));
                    startActivity(intent);
                }
            }
        });
    }

}
