/*
 * Account info screen that shows only the user's phone number and email. Every view and text for
 * last, next or never-synced backups is returned as null. The two shown values are formatted into
 * the STRING_USERPHONE and STRING_USEREMAIL resource strings.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseAccountInfoActivity;
import com.renratro.android.mobilebackup.metro.R;

public class AccountInfoActivity extends BaseAccountInfoActivity {

    @Override
    protected int getLayout() {
        return R.layout.layout_accountinfo_only;
    }

    @Override
    protected TextView getLastBackupTextView() {
        return null;
    }

    @Override
    protected TextView getNextBackupTextView() {
        return null;
    }

    @Override
    protected TextView getPhoneNumberTextView() {
        return (TextView) findViewById(R.id.textview_userphonenumber);
    }

    @Override
    protected String getLastSyncText(Object... args) {
        return null;
    }

    @Override
    protected String getNextSyncText(Object... args) {
        return null;
    }

    @Override
    protected String getNeverSyncText() {
        return null;
    }

    @Override
    protected String getPhoneNumberText(Object... args) {
        // Only args[0] is used as the format argument. At least one argument must be passed, or
        // the call throws ArrayIndexOutOfBoundsException.
        return getApplicationContext().getString(R.string.STRING_USERPHONE, args[0]);
    }

    @Override
    protected String getNextSyncNotConfigured() {
        return null;
    }

    @Override
    protected TextView getEmailTextView() {
        return (TextView) findViewById(R.id.textview_useremail);
    }

    @Override
    protected String getEmailText(Object... args) {
        // Same rule as the phone text: args[0] fills the STRING_USEREMAIL format.
        return getApplicationContext().getString(R.string.STRING_USEREMAIL, args[0]);
    }

}
