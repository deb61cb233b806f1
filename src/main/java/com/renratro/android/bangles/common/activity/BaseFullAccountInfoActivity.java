/*
 * Extends the account info screen with per-direction contact sync counts and the next scheduled
 * location check. setAccountInfo lets the parent fill its part first, then reads counters and the
 * next location time from preferences. It turns each value into text through a subclass formatter
 * and writes it to the matching view. The subclass supplies all seven views and their texts, and
 * each count formatter gets the count as its only argument.
 */
package com.renratro.android.bangles.common.activity;

import android.widget.TextView;

import com.renratro.android.common.ApplicationPreferences;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseFullAccountInfoActivity extends
        BaseAccountInfoActivity
{
    private static final Logger s_logger = LoggerFactory
            .getLogger(BaseFullAccountInfoActivity.class);

    @Override
    protected void setAccountInfo()
    {
        // The parent fills its own fields first, and this override only adds to them.
        super.setAccountInfo();
        // Text views
        TextView addedContactsMobile = getAddedContactsMobileTextView();
        TextView updatedContactsMobile = getUpdatedContactsMobileTextView();
        TextView deletedContactsMobile = getDeletedContactsMobileTextView();
        TextView addedContactsServer = getAddedContactsServerTextView();
        TextView updatedContactsServer = getUpdatedContactsServerTextView();
        TextView deletedContactsServer = getDeletedContactsServerTextView();
        TextView nextLocationCheck = getNextLocationCheckTextView();

        // Working variable
        ApplicationPreferences appPreferences = new ApplicationPreferences(this);
        // The mobile views get the counters for contacts created, updated and deleted in the
        // server, and the server views below get the counters for the mobile.
        int numContactsAddedInMobile = appPreferences.getNumContactsCreatedInServer();
        int numContactsUpdatedInMobile = appPreferences.getNumContactsUpdatedInServer();
        int numContactsDeletedInMobile = appPreferences.getNumContactsDeletedInServer();

        int numContactsAddedInServer = appPreferences.getNumContactsCreatedInMobile();
        int numContactsUpdatedInServer = appPreferences.getNumContactsUpdatedInMobile();
        int numContactsDeletedInServer = appPreferences.getNumContactsDeletedInMobile();
        // This can be null, and both location blocks below test it before use.
        Date nextLocationCheckTime = appPreferences.getNextLocationTime();

        String contactsAddedInMobileText = getContactsAddedInMobileText(numContactsAddedInMobile);
        String contactsUpdatedInMobileText = getContactsUpdatedInMobileText(numContactsUpdatedInMobile);
        String contactsDeletedInMobileText = getContactsDeletedInMobileText(numContactsDeletedInMobile);

        String contactsAddedInServerText = getContactsAddedInServerText(numContactsAddedInServer);
        String contactsUpdatedInServerText = getContactsUpdatedInServerText(numContactsUpdatedInServer);
        String contactsDeletedInServerText = getContactsDeletedInServerText(numContactsDeletedInServer);

        // Now populate the views
        addedContactsMobile.setText(contactsAddedInMobileText);
        updatedContactsMobile.setText(contactsUpdatedInMobileText);
        deletedContactsMobile.setText(contactsDeletedInMobileText);

        addedContactsServer.setText(contactsAddedInServerText);
        updatedContactsServer.setText(contactsUpdatedInServerText);
        deletedContactsServer.setText(contactsDeletedInServerText);

        // The text starts as the never-synced string and is replaced by the formatted time only
        // when location is enabled and a time exists. The second block writes the text whenever a
        // time exists, so with location disabled but a time stored the view shows the never-synced
        // text. With no time, the view is left unchanged.
        String nextLocationCheckText = getNeverLocationSyncText();
        if ((appPreferences.getLocationEnable()) && nextLocationCheckTime != null)
        {
            // A full date with a short time in the device locale, passed as the single format
            // argument.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(
                    DateFormat.FULL, DateFormat.SHORT, Locale.getDefault());
            nextLocationCheckText = getLocationCheckText(dateFormat
                    .format(nextLocationCheckTime));
            nextLocationCheck.setText(nextLocationCheckText);
        }

        if (nextLocationCheckTime != null)
        {
            nextLocationCheck.setText(nextLocationCheckText);
        }
    }

    // ********* Abstract methods **********
    protected abstract TextView getAddedContactsMobileTextView();

    protected abstract TextView getUpdatedContactsMobileTextView();

    protected abstract TextView getDeletedContactsMobileTextView();

    protected abstract TextView getAddedContactsServerTextView();

    protected abstract TextView getUpdatedContactsServerTextView();

    protected abstract TextView getDeletedContactsServerTextView();

    protected abstract TextView getNextLocationCheckTextView();

    protected abstract String getContactsAddedInMobileText(Object... params);

    protected abstract String getContactsUpdatedInMobileText(Object... params);

    protected abstract String getContactsDeletedInMobileText(Object... params);

    protected abstract String getContactsAddedInServerText(Object... params);

    protected abstract String getContactsUpdatedInServerText(Object... params);

    protected abstract String getContactsDeletedInServerText(Object... params);

    protected abstract String getLocationCheckText(Object... params);

    protected abstract String getNeverLocationSyncText();
}
