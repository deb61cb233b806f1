package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Purpose: This is the Base Activity for the "About" menu.
 * Description: Displays Version.
 *
 */

public abstract class BaseAboutActivity extends Activity
{

    private static final Logger s_logger = LoggerFactory
            .getLogger(BaseAboutActivity.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            s_logger.error("Failed to find package info", e);
        }

        String versionName = "Unknown";
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }

        TextView versionTextView = getVersionTextView();
        String versionText = getVersionText(versionName);

        s_logger.debug("Displaying VersionText: " + versionText);

        versionTextView.setText(versionText);

        if (getBackButton() != null) {
            getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        formatText();

    }

    /**
     * Format the text
     */
    protected void formatText() {
        // Do nothing by default. Extended classes can override
    }

    /**
     * get the About layout for the application
     * 
     * @return
     */
    protected abstract int getLayout();

    /**
     * Get the text for the version
     * 
     * @return
     */
    protected abstract String getVersionText(Object... args);

    /**
     * Get the text view that displays the version
     * 
     * @return
     */

    protected abstract TextView getVersionTextView();

    /**
     * Get the back button for the application
     * 
     * @return
     */
    protected abstract Button getBackButton();
}
