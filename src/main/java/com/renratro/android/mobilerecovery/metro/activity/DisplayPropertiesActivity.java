package com.renratro.android.mobilerecovery.metro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseDisplayPropertiesActivity;
import com.renratro.android.mobilebackup.metro.R;

public class DisplayPropertiesActivity extends BaseDisplayPropertiesActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView property = (TextView) findViewById(R.id.property); // Device ID
        try {
            property.setText(mAppPreferences.getDeviceIdentifier());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        TextView property1 = (TextView) findViewById(R.id.property1);
        try {
            property1.setText("" + mAppPreferences.getGPSBatteryLevel());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            property1.setText(" ");
        }

        property1 = (TextView) findViewById(R.id.property2);
        try {
            property1.setText("" + mAppPreferences.getGpsBackOff());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            property1.setText(" ");
        }

        property1 = (TextView) findViewById(R.id.property3);
        try {
            property1.setText("" + mAppPreferences.getGPSBackoffAlg());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            property1.setText(" ");
        }

        property1 = (TextView) findViewById(R.id.property4);
        try {
            property1.setText("" + mAppPreferences.getGPSBackoffAttempt());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            property1.setText(" ");
        }

        property1 = (TextView) findViewById(R.id.property5);
        try {
            property1.setText("" + mAppPreferences.getGPSBackoffIncrement());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            property1.setText(" ");
        }

        property1 = (TextView) findViewById(R.id.property6);
        try {
            property1.setText("" + mAppPreferences.getGPSBackupTime());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            property1.setText(" ");
        }

        property1 = (TextView) findViewById(R.id.property7);
        try {
            property1.setText("" + mAppPreferences.getGPSMaxBackoffTime());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            property1.setText(" ");
        }

        property1 = (TextView) findViewById(R.id.property8);
        try {
            property1.setText(mAppPreferences.getServerUrl());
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

    @Override
    public void onClick(View v) {
    }
}
