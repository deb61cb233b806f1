package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncFrequency;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Purpose: Helper class for Account Information activities.
 * Description: Sets common preferences for the different activities
 *
 */
public abstract class BaseAccountInfoActivity extends Activity
{

    private static final Logger s_logger = LoggerFactory
            .getLogger(BaseAccountInfoActivity.class);

    private TextView mLastBackupTextView;
    private TextView mNextBackupTextView;
    private TextView mPhoneNumberTextView;
    private TextView mEmailTextView;
    protected ApplicationPreferences mAppPrefs;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());
        // application preferences
        mAppPrefs = new ApplicationPreferences(this);

        // references to views
        mLastBackupTextView = getLastBackupTextView();
        mNextBackupTextView = getNextBackupTextView();
        mPhoneNumberTextView = getPhoneNumberTextView();
        mEmailTextView = getEmailTextView();

        setAccountInfo();
    }

    protected void setAccountInfo() {
        // restore from preferences

        Date lastBackupTime = mAppPrefs.getLastSyncTime();
        Date nextBackupTime = mAppPrefs.getNextSyncTime();
        String phoneNumber = mAppPrefs.getPhoneNumber();
        String emailAddress = mAppPrefs.getEmail();
        int numContactsBackedUp = mAppPrefs.getNumContactsSaved();

        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.FULL,
                DateFormat.SHORT, Locale.getDefault());

        String lastBackupText = getNeverSyncText();
        if (lastBackupTime != null) {
            lastBackupText = getLastSyncText(numContactsBackedUp, formatter
                .format(lastBackupTime));
        }

        String nextBackupText = getNextSyncNotConfigured();
        if (nextBackupTime != null && mAppPrefs.getAutosyncFrequency() != AutoSyncFrequency.NEVER)
            nextBackupText = getNextSyncText(formatter.format(nextBackupTime));

        // display values

        if (mLastBackupTextView != null) {
            mLastBackupTextView.setText(lastBackupText);
        }

        if (mNextBackupTextView != null) {
            mNextBackupTextView.setText(nextBackupText);
        }

        if (mPhoneNumberTextView != null) {
            mPhoneNumberTextView.setText(getPhoneNumberText(phoneNumber));
        }

        if (mEmailTextView != null && emailAddress != null) {
            mEmailTextView.setText(getEmailText(emailAddress));
        }
    }

    /**
     * Get the never synchronized text
     * 
     * @return
     */
    protected abstract String getNeverSyncText();

    /**
     * Get the last synchronized text
     * 
     * @return
     */
    protected abstract String getLastSyncText(Object... args);

    /**
     * Get the text shown when the next synchronization is not configured
     * 
     * @return
     */
    protected abstract String getNextSyncNotConfigured();

    /**
     * Get the next synchronization text
     * 
     * @return
     */
    protected abstract String getNextSyncText(Object... args);

    /**
     * Get the email text
     * 
     * @return
     */
    protected abstract String getEmailText(Object... args);

    /**
     * Get the phone number text
     * 
     * @return
     */
    protected abstract String getPhoneNumberText(Object... args);

    /**
     * get the Account information layout for the application
     * 
     * @return
     */
    protected abstract int getLayout();

    /**
     * Get the last backup text view
     * 
     * @return
     */
    protected abstract TextView getLastBackupTextView();

    /**
     * Get the next backup/copy text view
     * 
     * @return
     */
    protected abstract TextView getNextBackupTextView();

    /**
     * Get the phone number text view
     * 
     * @return
     */
    protected abstract TextView getPhoneNumberTextView();

    /**
     * get the email text view
     * 
     * @return
     */
    protected abstract TextView getEmailTextView();

}
