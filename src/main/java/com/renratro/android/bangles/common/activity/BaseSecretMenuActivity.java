/*
 * Builds a hidden maintenance screen from views supplied by the subclass. From it the user can
 * reset the app state, wipe contacts through a service, upload logs, open a properties screen or
 * an optional security tester, and edit GPS backoff settings and the server environment kept in
 * ApplicationPreferences. onCreate wires one shared click listener. Only when a GPS settings
 * layout exists does it create mPref, fill the spinners from stored values and wire Save and
 * Cancel. Reset and delete contacts go through a yes/no dialog first. Optional text views show the
 * battery level, the package version code and the subscription level.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.service.BaseWipeService;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.util.LoggerUtil;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Base Secret Activity
 *
 */
public abstract class BaseSecretMenuActivity extends Activity implements AdapterView.OnItemSelectedListener {
    private static final Logger s_logger = LoggerFactory.getLogger(BaseSecretMenuActivity.class);

    /**
     * These are the display labels for the environment spinner. Position i is stored as
     * getEnvironmentUrl()[i], so that array needs at least three URLs in the same order.
     */
    private static final String[] ENV = new String[] { "DEV", "QA", "PROD" };

    private Spinner mMaxBackoffSpinner;
    private Spinner mIncrementalSpinner;
    private Spinner mAlgSpinner;
    private Spinner mBackoffSpinner;
    private Spinner mEnvironmentSpinner;
    /**
     * Set only inside the GPS-settings branch, and the Save handler relies on it.
     */
    private ApplicationPreferences mPref;

    /**
     * This array and mIncrementalValues turn a spinner position into the stored value. Save
     * indexes them by the selected position, so each needs an entry for every spinner item.
     */
    private int[] mMaxBackoffValues;
    private int[] mIncrementalValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        // assign onclick listeners
        SecretOnClickListener onClickListener = new SecretOnClickListener();
        // These four buttons are required. A null return from any of them throws here.
        getResetButton().setOnClickListener(onClickListener);
        getDeleteContactsButton().setOnClickListener(onClickListener);
        getSendLogsButton().setOnClickListener(onClickListener);
        getDisplayPropertiesButton().setOnClickListener(onClickListener);

        // The security tester button is optional
        if (getSecurityTesterButton() != null) {
            getSecurityTesterButton().setOnClickListener(onClickListener);
        }

        if (getGpsSettingsLayout() != null) {
            // mPref, the spinners and the Save and Cancel listeners exist only when the subclass
            // returns a GPS settings layout.
            mPref = new ApplicationPreferences(this);

            mMaxBackoffSpinner = getMaxBackoffSpinner();
            mIncrementalSpinner = getIncrementalSpinner();
            mAlgSpinner = getAlgSpinner();
            mBackoffSpinner = getBackoffSpinner();
            mEnvironmentSpinner = getEnvironmentSpinner();

            if (mEnvironmentSpinner != null) {
                // setup environment spinner
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                        android.R.layout.simple_spinner_item, ENV);
                mEnvironmentSpinner.setAdapter(adapter);
                // start at the stored server, so that the first selection callback keeps it
                mEnvironmentSpinner.setSelection(Arrays.asList(getEnvironmentUrl()).indexOf(mPref.getServerUrl()));
                mEnvironmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // write back to the shared prefs and set server url
                        mPref.setServerUrl(getEnvironmentUrl()[position]);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            mMaxBackoffValues = getMaxBackOffValues();
            mIncrementalValues = getIncrementalValues();

            getSaveButton().setOnClickListener(onClickListener);
            getCancelButton().setOnClickListener(onClickListener);

            // The activity's own onItemSelected is empty, so changes take effect only when Save is
            // clicked.
            mMaxBackoffSpinner.setOnItemSelectedListener(this);
            mIncrementalSpinner.setOnItemSelectedListener(this);
            mAlgSpinner.setOnItemSelectedListener(this);
            mBackoffSpinner.setOnItemSelectedListener(this);

            int maxBackoff = mPref.getGPSMaxBackoffTime();
            int incrementBackoff = mPref.getGPSBackoffIncrement();
            int alg = mPref.getGPSBackoffAlg();
            int backoffTime = mPref.getGpsBackOff();

            // The stored value is matched to a spinner position. With values {5, 10, 30}, a stored
            // 10 selects position 1, and a stored 20 is not found and falls back to position 0.
            mMaxBackoffSpinner.setSelection(searchForIndex(maxBackoff, mMaxBackoffValues));
            mIncrementalSpinner.setSelection(searchForIndex(incrementBackoff, mIncrementalValues));
            // The algorithm and backoff preferences are stored as spinner positions, so they are
            // selected directly without a lookup.
            mAlgSpinner.setSelection(alg);
            mBackoffSpinner.setSelection(backoffTime);
        }

        if (getCurrentBatteryLevelTextView() != null) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // state at once. The receiver unregisters after the first delivery, which makes the
            // display a one-time reading.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context arg0, Intent intent) {
                    // The display shows -1 when the intent lacks the "level" extra.
                    int level = intent.getIntExtra("level", -1);
                    s_logger.debug("Current battery level: " + level);
                    getCurrentBatteryLevelTextView().setText(level + "");
                    unregisterReceiver(this);
                }
            };

            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(receiver, filter);
        }


        if (getSourceVersionTextView() != null) {
            String versionNo = "";
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                //Can't find the version?!
            }

            // The version text stays empty when the package lookup failed.
            if (pInfo != null) {
                versionNo = pInfo.versionCode + "";
            }

            getSourceVersionTextView().setTextSize(16);
            getSourceVersionTextView().setText("Source Version: " + versionNo);
        }


        if (getSubscriptionLevelTextView() != null) {
            ApplicationPreferences appPrefs = new ApplicationPreferences(getApplicationContext());
            getSubscriptionLevelTextView().setTextSize(16);
            getSubscriptionLevelTextView().setText(String.valueOf(appPrefs.getSubLevel()));
        }

    }

    /**
     * viewId tells the positive button which action to run. The dialog can be cancelled, and No
     * does nothing but close it.
     */
    private void confirm(final int viewId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to do that?")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (viewId == getResetButtonId()) {
                            resetData();
                        } else if (viewId == getDeleteContactsButtonId()) {
                            deleteContacts(getApplicationContext());
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    protected void resetData() {
        // Everything is reset through AppStateUtils, then the screen closes.
        AppStateUtils.resetEverything(getApplicationContext());
        finish();
    }

    /**
     * Delete the contacts
     *
     * @param context the application context
     */
    private void deleteContacts(Context context) {
        // Start the contact wipe service
        if (getWipeService() != null) {
            // The lock from BaseWipeService is acquired before the service is started. Nothing in
            // this class releases it.
            BaseWipeService.getLock(context).acquire();
            context.startService(new Intent(context, getWipeService()));
        }
        // The activity finishes even when no wipe service is supplied, in which case no contacts
        // are deleted.
        finish();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods to be implemented by peer applications
    ///////////////////////////////////////////////////////////////////////////

    protected abstract int getLayout();

    protected abstract Spinner getAlgSpinner();

    protected abstract Spinner getBackoffSpinner();

    protected abstract Button getCancelButton();

    protected abstract int getCancelButtonId();

    protected abstract TextView getCurrentBatteryLevelTextView();

    protected abstract TextView getSourceVersionTextView();

    protected abstract TextView getSubscriptionLevelTextView();

    protected abstract Button getDeleteContactsButton();

    protected abstract int getDeleteContactsButtonId();

    protected abstract int getDisplayPropertiesButtonId();

    protected abstract Button getDisplayPropertiesButton();

    /**
     * May return null. The listener is then skipped here and in the click handler.
     */
    protected abstract Button getSecurityTesterButton();

    protected abstract Class<?> getSecurityTesterActivity();

    protected abstract Class<?> getPropertiesDisplayActivityClass();

    protected abstract Spinner getEnvironmentSpinner();

    protected abstract String[] getEnvironmentUrl();

    /**
     * Returning null turns off the whole GPS and environment section.
     */
    protected abstract ViewGroup getGpsSettingsLayout();

    protected abstract Spinner getIncrementalSpinner();

    protected abstract int[] getIncrementalValues();

    protected abstract int[] getMaxBackOffValues();

    protected abstract Spinner getMaxBackoffSpinner();

    protected abstract Button getResetButton();

    protected abstract int getResetButtonId();

    protected abstract Button getSaveButton();

    protected abstract int getSaveButtonId();

    protected abstract Button getSendLogsButton();

    protected abstract int getSendLogsButtonId();

    protected abstract Class<?> getWipeService();

    ///////////////////////////////////////////////////////////////////////////
    // SecretOnClickListener
    ///////////////////////////////////////////////////////////////////////////

    private class SecretOnClickListener implements View.OnClickListener {

        public void onClick(View view) {
            int id = view.getId();
            // These two destructive actions run only after the confirmation dialog.
            if (id == getResetButtonId() || id == getDeleteContactsButtonId()) {
                // before running the action, confirm
                confirm(id);
            } else if (id == getSendLogsButtonId()) {
                LoggerUtil.sendLogsToServer();
            } else if (id == getSaveButtonId()) {
                // Positions map through the value arrays. The algorithm and backoff settings are
                // saved as raw positions, matching how onCreate restores them.
                int maxBackoffSelected = mMaxBackoffValues[mMaxBackoffSpinner.getSelectedItemPosition()];
                int incrementSelected = mIncrementalValues[mIncrementalSpinner.getSelectedItemPosition()];
                int algSelected = mAlgSpinner.getSelectedItemPosition();
                int backoffSelected = mBackoffSpinner.getSelectedItemPosition();

                mPref.setGPSMaxBackoffTime(maxBackoffSelected);
                mPref.setGPSBackoffIncrement(incrementSelected);
                mPref.setGPSBackoffAlg(algSelected);
                mPref.setGpsBackOff(backoffSelected);
            } else if (id == getCancelButtonId()) {
                finish();
            } else if (id == getDisplayPropertiesButtonId()) {
                startActivity(new Intent(getApplicationContext(), getPropertiesDisplayActivityClass()));
            } else if (getSecurityTesterButton() != null && id == getSecurityTesterButton().getId()) {
                startActivity(new Intent(getApplicationContext(), getSecurityTesterActivity()));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // OnItemSelectedListener Overrides
    ///////////////////////////////////////////////////////////////////////////
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utility methods
    ///////////////////////////////////////////////////////////////////////////
    private int searchForIndex(int value, int[] arr) {
        // The first matching index is returned. If nothing matches, position 0 is the default.
        for (int i = 0; i < arr.length; ++i) {
            if (value == arr[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Chooses the contacts URI by the SDK level reported by AppStateUtils. Level 5 and below use
     * the legacy People URI. Newer levels use RawContacts with caller_is_syncadapter=true, which
     * makes a delete remove rows outright instead of only marking them deleted.
     */
    protected Uri getDeleteContactsUri() {
        Uri personUri = null;
        int sdkVersion = AppStateUtils.getSDKVersion();
        if (sdkVersion <= 5) {
            personUri = Contacts.People.CONTENT_URI;
        } else {
            try {
                // Looked up by reflection so the class also loads where ContactsContract is missing
                Class<?> c = Class.forName("android.provider.ContactsContract$RawContacts");
                Field field = c.getField("CONTENT_URI");
                personUri = (Uri) field.get(null);
                personUri = personUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            } catch (Exception e) {
                // Any reflection failure is logged and leaves the URI null.
                s_logger.error("Failed to get delete contacts uri", e);
            }
        }
        // May be null when the newer-API lookup failed, so callers must check it.
        return personUri;
    }
}
