/*
 * Lets the user switch location backup on or off and pick a backup interval and a battery level,
 * then stores the choices and schedules or cancels the matching alarms. Subclasses supply the
 * layout, spinners, buttons, choice arrays and follow-up classes through the abstract getters.
 * onCreate wires these up and preselects each spinner from ApplicationPreferences. Every step that
 * changes anything depends on the feature manager approving the "recovery" sub-level, which is
 * checked again on each selection and on save. Save and cancel both end the screen with finish().
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;

import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.bangles.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.widget.Toaster;

/**
 * The screen to edit the GPS settings.
 */
public abstract class BaseGPSSettingsActivity extends Activity implements OnClickListener {
    private static final long HOUR = 1000 * 60 * 60;
    private static final long MINUTE = 1000 * 60;

    protected ApplicationPreferences mAppPref;

    private Spinner mBackupEnableSpinner;
    private boolean mBackupEnableValue;
    private Spinner mBackupIntervalSpinner;
    private int mBackupIntervalValue;

    private Spinner mBatteryLevelSpinner;
    private int mBatteryLevelValue;

    private Button mSave;
    private Button mCancel;
    
    private View mBatteryLevel;
    protected View mBatteryLevelDescription;
    private View mInterval;
    
    /**
     * Compared with the enable spinner's selected item, so the spinner's strings must match these
     * exactly; they are read through getEnable and getDisable, which subclasses may override.
     */
    private static String ENABLE = "Enable";
    private static String DISABLE = "Disable";

    public String getEnable() {
        return ENABLE;
    };

    public String getDisable() {
        return DISABLE;
    };

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	//GET a feature manager
    	final BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
        // Remove the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(getLayout());

        mBackupEnableSpinner = getBackupEnableSpinner();
        mBackupIntervalSpinner = getBackupIntervalSpinner();
        mBatteryLevelSpinner = getBatteryLevelSpinner();
        mBatteryLevel = findViewById(getBatteryLevel());
        mBatteryLevelDescription = findViewById(getBatteryLevelDescription());
        mInterval = findViewById(getGpsInterval());

        mSave = getSaveButton();
        mCancel = getCancelButton();

        /*
         * We need to find out which menu option to show.
         */
        mAppPref = new ApplicationPreferences(this);
        // These are the current stored values; the interval and battery level are mapped to
        // spinner positions through searchForIndex, so a stored value missing from its choice
        // array shows position 0.
        mBackupEnableValue = mAppPref.getLocationEnable();
        mBackupIntervalValue = mAppPref.getGPSBackupTime();
        mBatteryLevelValue = mAppPref.getGPSBatteryLevel();
        
        mBatteryLevelSpinner.setSelection(searchForIndex(mBatteryLevelValue, getBatteryLevelChoices()));
        // Position 0 is taken as Enable and 1 as Disable, so the enable spinner's items must be in
        // that order.
        mBackupEnableSpinner.setSelection(mBackupEnableValue ? 0 : 1); // To Enable/DISABLE
        
        mBackupEnableSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = (String) mBackupEnableSpinner.getSelectedItem();
                // The extra settings show only when Enable is selected and the "recovery"
                // sub-level is approved; otherwise they are hidden with INVISIBLE, which keeps
                // their layout space, and subclasses learn the state through updateUI.
                if (getEnable().equals(selected) && (fm.actionApprovedForSubLevel("recovery"))) {
                    mInterval.setVisibility(View.VISIBLE);
                    mBatteryLevel.setVisibility(View.VISIBLE);
                    mBatteryLevelDescription.setVisibility(View.VISIBLE);
                    updateUI(true);
                } else {
                    mInterval.setVisibility(View.INVISIBLE);
                    mBatteryLevel.setVisibility(View.INVISIBLE);
                    mBatteryLevelDescription.setVisibility(View.INVISIBLE);
                    updateUI(false);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
        
        // Without approval the spinner cannot be opened, so the stored value stays shown but
        // cannot be changed here.
        if(!fm.actionApprovedForSubLevel("recovery"))
        {
        	mBackupEnableSpinner.setClickable(false);
        }

        mBackupIntervalSpinner.setSelection(searchForIndex(mBackupIntervalValue, getBackupIntervalChoices()));

        // Make this activity the OnClick listener for the save menu option.
        mSave.setOnClickListener(this);

        // Make this activity the OnClick listener for the cancel menu option.
        mCancel.setOnClickListener(this);
    }

    /**
     * Hook called on each enable spinner selection with whether the extra settings are showing;
     * the base class does nothing here.
     */
    protected void updateUI(boolean locationEnabled){
        // do nothing
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {

    	//GET a feature manager
    	BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
    	
        // Find out which view started the event.
        int id = v.getId();
        // Save the settings if the save button was pressed; either way close
        // the settings screen and return to the previous screen.
        if(fm.actionApprovedForSubLevel("recovery") && (id == mSave.getId())) {
            // Only an approved save gets here; cancel, or save without approval, goes straight to
            // finish() and stores nothing.
            String enable = (String) mBackupEnableSpinner.getSelectedItem();

            // Disabling cancels the location sync alarm and leaves the stored interval and battery
            // level as they were.
            if (getDisable().equals(enable)) {
                AutoSyncUtils.cancelLocationSync(this, getAlarmReceiverClass());
                mAppPref.setLocationEnable(false);
            } else {
                mAppPref.setLocationEnable(true);
                // Spinner positions index into the choice arrays, so each spinner must list its
                // items in the same order as its array; for example, position 2 of {15, 30, 60}
                // stores 60.
                mAppPref.setGPSUserBackupTime(getBackupIntervalChoices()[mBackupIntervalSpinner.getSelectedItemPosition()]);
                mAppPref.setGPSUserBatteryLevel(getBatteryLevelChoices()[mBatteryLevelSpinner.getSelectedItemPosition()]);
                // The backup alarm uses the user time just stored, while the sync alarm uses the
                // default sync time from preferences.
                AutoSyncUtils.setLocationBackupAlarm(this, mAppPref.getGPSUserBackupTime(), getAlarmReceiverClass());
                AutoSyncUtils.setLocationSyncAlarm(this, mAppPref.getGPSDefaultSyncTime(), getAlarmReceiverClass());
            }

            // Each follow-up step is skipped when its getter returns null.
            if (getGPSSettingsSavedClass() != null) {
                startActivity(new Intent(this, getGPSSettingsSavedClass()));
            }

            if (getPropertyExchangeSyncService() != null) {
                Intent propExchangeSync = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
                // The lock from BasePropertyExchangeSyncService is acquired before the service is
                // started.
                BasePropertyExchangeSyncService.getLock(getApplicationContext()).acquire();
                startService(propExchangeSync);
            }

            if (getSettingsSavedString() != null) {
                Toaster.showToast(getApplicationContext(), getSettingsSavedString());
            }
        }

        finish();
    }

    /**
     * Returns the position of the first element equal to value, or 0 when nothing matches or the
     * array is empty; for example, 30 in {15, 30, 60} gives 1 and 45 gives 0.
     */
    protected int searchForIndex(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return i;
            }
        }
        return 0;
    }

    protected abstract int getLayout();

    /**
     * Returns a view id that is handed to findViewById; getBatteryLevel and
     * getBatteryLevelDescription work the same way.
     */
    protected abstract int getGpsInterval();

    protected abstract int getBatteryLevel();
    
    protected abstract int getBatteryLevelDescription();
    
    protected abstract Spinner getBackupEnableSpinner();

    protected abstract String[] getBackupEnableChoices();

    protected abstract Spinner getBackupIntervalSpinner();

    /**
     * Gives the value stored for each interval spinner position, and searchForIndex also uses it
     * to preselect the stored value; getBatteryLevelChoices does the same for the battery spinner.
     */
    protected abstract int[] getBackupIntervalChoices();
    
    protected abstract Spinner getBatteryLevelSpinner();

    protected abstract int[] getBatteryLevelChoices();

    protected abstract Button getSaveButton();

    protected abstract Button getCancelButton();

    protected abstract String getSettingsSavedString();

    protected abstract Class<?> getGPSSettingsSavedClass();

    protected abstract Class<?> getAlarmReceiverClass();
    
    protected abstract Class<?> getPropertyExchangeSyncService();

    /**
     * Called once in onCreate, before super.onCreate, and again on every click.
     */
    protected abstract BaseFeaturesManager getFeaturesManager(Context context);
    
}
