/*
 * Binds BaseGPSSettingsActivity to this app's GPS settings layout. It supplies spinners for backup
 * enable, backup interval and battery level, the save and cancel buttons, and the receiver, sync
 * service and saved-screen classes. Interval and battery choices come from integer array
 * resources. getGpsInterval, getBatteryLevel and getBatteryLevelDescription return view ids rather
 * than views. updateUI shows or hides a note about the disabled state.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseGPSSettingsActivity;
import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.metro.service.PropertyExchangeSyncService;
import com.renratro.android.mobilerecovery.metro.settings.FeaturesManager;

public class GPSSettingsActivity extends BaseGPSSettingsActivity {
    /**
     * Looked up again on every updateUI call; null until the first call.
     */
    private TextView mGpsDisableNote;

    @Override
    public String getEnable() {
        return getResources().getString(R.string.STRING_ENABLE);
    }

    @Override
    public String getDisable() {
        return getResources().getString(R.string.STRING_DISABLE);
    }

    @Override
    protected Class<?> getAlarmReceiverClass() {
        return AlarmReceiver.class;
    }

    @Override
    protected Spinner getBackupIntervalSpinner() {
        return (Spinner) findViewById(R.id.gps_backup_interval_value);
    }

    @Override
    protected Button getCancelButton() {
        return (Button) findViewById(R.id.gps_cancel);
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_gps_settings;
    }

    @Override
    protected Button getSaveButton() {
        return (Button) findViewById(R.id.gps_save);
    }

    /**
     * Returns null, so no string choices are supplied for the enable spinner here.
     */
    @Override
    protected String[] getBackupEnableChoices() {
        return null;
    }

    @Override
    protected Spinner getBackupEnableSpinner() {
        return (Spinner) findViewById(R.id.gps_backup_enable_value);
    }

    /**
     * Returns the values for the backup interval choices.
     * 
     * @return the backup interval choices.
     */
    @Override
    protected int[] getBackupIntervalChoices() {
        return getResources().getIntArray(R.array.INTARRAY_GPS_BACKUP_INTERVAL);
    }

    @Override
    protected Class<?> getPropertyExchangeSyncService() {
        return PropertyExchangeSyncService.class;
    }

    /**
     * This method and the two after it return resource ids of views, not the views themselves.
     */
    @Override
    protected int getGpsInterval() {
        return R.id.gps_settings_inerval;
    }

    @Override
    protected int getBatteryLevel() {
        return R.id.gps_settings_battery_level;
    }

    @Override
    protected int getBatteryLevelDescription() {
        return R.id.gps_settings_battery_description;
    }

    @Override
    protected Spinner getBatteryLevelSpinner() {
        return (Spinner) findViewById(R.id.gps_settings_battery_level_value);
    }

    /**
     * Returns the values for the battery level choices.
     * 
     * @return the battery level choices.
     */
    @Override
    protected int[] getBatteryLevelChoices() {
        return getResources().getIntArray(R.array.INTARRAY_BATTERY_LEVEL);
    }

    /**
     * Returns null, so no saved-message text is given; GPSSettingsSavedActivity is supplied below
     * instead.
     */
    @Override
    protected String getSettingsSavedString() {
        return null;
    }

    @Override
    protected Class<?> getGPSSettingsSavedClass() {
        return GPSSettingsSavedActivity.class;
    }

    @Override
    protected void updateUI(boolean isGPSEnabled) {
        mGpsDisableNote = (TextView) findViewById(R.id.gps_settings_note);
        // When GPS is disabled, the battery description is set to GONE, so it takes no layout
        // space, and the note shows the disabled-state text.
        if (isGPSEnabled == false) {
            mBatteryLevelDescription.setVisibility(View.GONE);
            mGpsDisableNote.setVisibility(View.VISIBLE);
            mGpsDisableNote.setText(R.string.settings_gps_note_ondisable);
        } else if (isGPSEnabled == true) {
            mGpsDisableNote.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each call builds a new FeaturesManager for the given context.
     */
    @Override
    protected BaseFeaturesManager getFeaturesManager(Context context) {
        return new FeaturesManager(context);
    }

}
