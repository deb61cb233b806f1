/*
 * Extends the account info screen with contact sync counts and the next location check time.
 * Subclasses supply the text views and the wording of each line. setAccountInfo reads counts and
 * time from ApplicationPreferences, passes each to its text method and writes the result into the
 * matching view, after the super call has filled the base fields.
 */
package com.renratro.android.bangles.common.activity;

import android.widget.TextView;

import com.renratro.android.common.ApplicationPreferences;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseLocationAccountInfoActivity extends BaseAccountInfoActivity
{
	private static final Logger s_logger = LoggerFactory.getLogger(BaseLocationAccountInfoActivity.class);
	/**
	 * Each of these views must be non-null, because setText is called on it without a check; the
	 * next-location view is only touched when a check time is stored.
	 */
	protected abstract TextView getAddedContactsMobileTextView();
	protected abstract TextView getUpdatedContactsMobileTextView();
	protected abstract TextView getDeletedContactsMobileTextView();
	protected abstract TextView getAddedContactsServerTextView();
	protected abstract TextView getUpdatedContactsServerTextView();
	protected abstract TextView getDeletedContactsServerTextView();
	protected abstract TextView getNextLocationCheckTextView();

	/**
	 * Each text method receives one vararg, either the count or the formatted time.
	 */
	protected abstract String getContactsAddedInMobileText(Object... args);
	protected abstract String getContactsUpdatedInMobileText(Object... args);
	protected abstract String getContactsDeletedInMobileText(Object... args);
	
	protected abstract String getContactsAddedInServerText(Object... args);
	protected abstract String getContactsUpdatedInServerText(Object... args);
	protected abstract String getContactsDeletedInServerText(Object... args);
	
	protected abstract String getLocationCheckText(Object... args);
	protected abstract String getNeverLocationSyncText();
	
	protected void setAccountInfo()
	{
		super.setAccountInfo();
		
		TextView addedContactsMobile  = getAddedContactsMobileTextView();
		TextView updatedContactsMobile = getUpdatedContactsMobileTextView();
		TextView deletedContactsMobile = getDeletedContactsMobileTextView();
		
		TextView addedContactsServer  = getAddedContactsServerTextView();
		TextView updatedContactsServer = getUpdatedContactsServerTextView();
		TextView deletedContactsServer = getDeletedContactsServerTextView();
		TextView nextLocationCheck = getNextLocationCheckTextView();

		ApplicationPreferences appPreferences = new ApplicationPreferences(this);
		// Mobile-labelled rows read the counters named ...InServer, and server-labelled rows read
		// those named ...InMobile.
		int numContactsAddedInMobile = appPreferences.getNumContactsCreatedInServer();
		int numContactsUpdatedInMobile = appPreferences.getNumContactsUpdatedInServer();
		int numContactsDeletedInMobile = appPreferences. getNumContactsDeletedInServer();
		
		int numContactsAddedInServer = appPreferences.getNumContactsCreatedInMobile();
		int numContactsUpdatedInServer = appPreferences. getNumContactsUpdatedInMobile();
		int numContactsDeletedInServer = appPreferences.getNumContactsDeletedInMobile();
		Date nextLocationCheckTime  = appPreferences.getNextLocationTime();
		
		String contactsAddedInMobileText = getContactsAddedInMobileText(numContactsAddedInMobile);
		String contactsUpdatedInMobileText = getContactsUpdatedInMobileText(numContactsUpdatedInMobile);
		String contactsDeletedInMobileText = getContactsDeletedInMobileText(numContactsDeletedInMobile);
		
		String contactsAddedInServerText = getContactsAddedInServerText(numContactsAddedInServer);
		String contactsUpdatedInServerText = getContactsUpdatedInServerText(numContactsUpdatedInServer);
		String contactsDeletedInServerText = getContactsDeletedInServerText(numContactsDeletedInServer);
	
		addedContactsMobile.setText(contactsAddedInMobileText);
		updatedContactsMobile.setText(contactsUpdatedInMobileText);
		deletedContactsMobile.setText(contactsDeletedInMobileText);
		
		addedContactsServer.setText(contactsAddedInServerText);
		updatedContactsServer.setText(contactsUpdatedInServerText);
		deletedContactsServer.setText(contactsDeletedInServerText);
		
		// The never-synced text is shown only when a check time is stored but location is
		// disabled.
		String nextLocationCheckText = getNeverLocationSyncText();
		
		// A dated line needs both conditions, and the time is formatted as a full date and a short
		// time in the device locale.
		if (appPreferences.getLocationEnable() && nextLocationCheckTime != null)
		{
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault());
			
			nextLocationCheckText = getLocationCheckText(dateFormat.format(nextLocationCheckTime));
			nextLocationCheck.setText(nextLocationCheckText);
		}
		
		// With no stored time the view keeps whatever the layout gave it; otherwise it gets the
		// text chosen above.
		if (nextLocationCheckTime != null)
		{
			nextLocationCheck.setText(nextLocationCheckText);
		}
	}
}
