/*
 * Shows the device identifier, GPS battery and backoff settings and the server URL from
 * mAppPreferences in a table of text views, once the base onCreate has run. Each value is written
 * in its own try block. A NullPointerException while reading one value is therefore printed and
 * does not stop the rest from being filled. Click handling is empty.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseDisplayPropertiesActivity;
import com.renratro.android.mobilebackup.metro.R;

public class DisplayPropertiesActivity extends BaseDisplayPropertiesActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findViewById only finds these views once a content view has been set, so the lookups
        // below come after the base onCreate.
        super.onCreate(savedInstanceState);

        TextView property = (TextView) findViewById(R.id.property); // Device ID
        // If this value fails, this field and the server URL field at the end keep the text from
        // the layout. The other fields are set to a single space instead.
        try {
            property.setText(mAppPreferences.getDeviceIdentifier());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        TextView valueView = (TextView) findViewById(R.id.property1);
        try {
            // Concatenating with an empty string turns the value into its text form; for example,
            // a level of 15 is shown as "15".
            valueView.setText("" + mAppPreferences.getGPSBatteryLevel());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            valueView.setText(" ");
        }

        valueView = (TextView) findViewById(R.id.property2);
        try {
            valueView.setText("" + mAppPreferences.getGpsBackOff());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            valueView.setText(" ");
        }

        valueView = (TextView) findViewById(R.id.property3);
        try {
            valueView.setText("" + mAppPreferences.getGPSBackoffAlg());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            valueView.setText(" ");
        }

        valueView = (TextView) findViewById(R.id.property4);
        try {
            valueView.setText("" + mAppPreferences.getGPSBackoffAttempt());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            valueView.setText(" ");
        }

        valueView = (TextView) findViewById(R.id.property5);
        try {
            valueView.setText("" + mAppPreferences.getGPSBackoffIncrement());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            valueView.setText(" ");
        }

        valueView = (TextView) findViewById(R.id.property6);
        try {
            valueView.setText("" + mAppPreferences.getGPSBackupTime());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            valueView.setText(" ");
        }

        valueView = (TextView) findViewById(R.id.property7);
        try {
            valueView.setText("" + mAppPreferences.getGPSMaxBackoffTime());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            valueView.setText(" ");
        }

        // The server URL is set directly as a string, without concatenation.
        valueView = (TextView) findViewById(R.id.property8);
        try {
            valueView.setText(mAppPreferences.getServerUrl());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_displayproperties;
    }

    @Override
    protected int getPropertiesTable() {
        return R.id.displayPropertiesLayout;
    }

    /**
     * Empty, so clicks on views that use this listener do nothing.
     */
    @Override
    public void onClick(View v) {
    }
}
