/*
 * Fills in the hooks of a base secret-menu screen with this app's layout, view lookups, ids,
 * spinner value arrays, contacts URI and wipe service class. Each getter either looks a view up in
 * the current content view or returns a constant or resource value. Getters return null where this
 * screen offers nothing, such as the environment spinner and URLs, the subscription label and the
 * security tester.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.net.Uri;
import android.provider.Contacts;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseSecretMenuActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.service.WipeService;

public class SecretMenuActivity extends BaseSecretMenuActivity{
    
    /**
     * View getters call findViewById, so they give null until a content view from getLayout has
     * been set.
     */
    protected Button getDeleteContactsButton() {
        return (Button)findViewById(R.id.button_delAddBook);
    }

    protected Button getResetButton() {
        return (Button)findViewById(R.id.button_reset);
    }

    protected Button getSendLogsButton() {
        return (Button)findViewById(R.id.button_sendLogs);
    }

    protected int getLayout() {
        return R.layout.layout_secret_menu;
    }

    /**
     * Each id getter returns the same id its matching view getter looks up; rename both together.
     */
    protected int getDeleteContactsButtonId() {
        return R.id.button_delAddBook;
    }

    protected int getResetButtonId() {
        return R.id.button_reset;
    }

    protected int getSendLogsButtonId() {
        return R.id.button_sendLogs;
    }
    
    /**
     * Uses the legacy Contacts.People content URI.
     */
    protected Uri getDeleteContactsUri() {
        return Contacts.People.CONTENT_URI;
    }

    protected ViewGroup getGpsSettingsLayout()
    {
        return (ViewGroup) findViewById(R.id.secret_menu_gps_settings);
    }
    /**
     * No security tester: both the activity class here and the button getter below return null.
     */
    protected Class<?> getSecurityTesterActivity()
    {
        return null;
    }
    
    protected Class<?> getWipeService() {
        return WipeService.class;
    }
    
    protected Spinner getAlgSpinner()
    {
        return (Spinner)findViewById(R.id.secret_menu_backoff_algorithm_spinner);
    }

    protected Spinner getEnvironmentSpinner() {
        return null;
    }
    
    protected Spinner getBackoffSpinner()
    {
        return (Spinner)findViewById(R.id.secret_menu_backoff_spinner);
    }

    protected Spinner getIncrementalSpinner()
    {
        return (Spinner)findViewById(R.id.secret_menu_incremental_interval_spinner);
    }

    protected Spinner getMaxBackoffSpinner()
    {
        return (Spinner)findViewById(R.id.secret_menu_max_backoff_spinner);
    }

    protected Button getCancelButton()
    {
        return (Button)findViewById(R.id.secret_menu_cancel);
    }

    protected Button getSaveButton()
    {
        return (Button)findViewById(R.id.secret_menu_save);
    }

    protected String[] getEnvironmentUrl() {
        return null;
    }

    protected int getCancelButtonId()
    {
        return R.id.secret_menu_cancel;
    }

    /**
     * Read from integer array resources on each call, so the values follow the current resources.
     */
    protected int[] getIncrementalValues()
    {
        return getResources().getIntArray(R.array.INTARRAY_GPS_BACKUP_INTERVAL);
    }

    protected int[] getMaxBackOffValues()
    {
        return getResources().getIntArray(R.array.INTARRAY_GPS_MAX_BACKOFF);
    }

    protected int getSaveButtonId()
    {
        return R.id.secret_menu_save;
    }

    @Override
    protected TextView getSubscriptionLevelTextView()
    {
        return null;
    }
    
    @Override
    protected Button getDisplayPropertiesButton()
    {
        return (Button) findViewById(R.id.button_properties);
    }

    @Override
    protected int getDisplayPropertiesButtonId()
    {
        return R.id.button_properties;
    }
    
    @Override
    protected Class<?> getPropertiesDisplayActivityClass()
    {
        return DisplayPropertiesActivity.class;
    }
    
    @Override
    protected TextView getCurrentBatteryLevelTextView()
    {
        return (TextView) findViewById(R.id.secret_current_battery_level_txt);
    }

    @Override
    protected TextView getSourceVersionTextView() {
        return (TextView) findViewById(R.id.tv_sourceversion);
    }

    @Override
    protected Button getSecurityTesterButton() {
        return null;
    }
}
