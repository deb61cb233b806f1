/*
 * Supplies the app-specific pieces that BaseAlarmReceiver asks for through overrides: this
 * receiver class, the sync activity, the SMS acknowledgement service, a string bundle built on the
 * given context, and a Jabber service picked by platform level. No location service class is
 * given, since that getter returns null.
 */
package com.renratro.android.mobilebackup.receiver;

import android.content.Context;
import android.os.Build;

import com.renratro.android.bangles.common.receiver.BaseAlarmReceiver;
import com.renratro.android.mobilebackup.activity.SyncActivity;
import com.renratro.android.mobilebackup.resources.SyncResourceBundleImpl;
import com.renratro.android.mobilebackup.service.SmsAckService;
import com.renratro.android.sync.resources.SyncResourceBundle;
import com.renratro.android.sync.service.JabberService;
import com.renratro.android.sync.service.JabberServiceLegacy;

public class AlarmReceiver extends BaseAlarmReceiver
{

	@Override
	protected Class<?> getLocationServiceClass()
	{
		return null;
	}
	@Override
	protected SyncResourceBundle getSyncResourceBundle( Context context )
	{
		// A new bundle is built on each call, bound to whatever context the caller passes in.
		return new SyncResourceBundleImpl( context );
	}

	@Override
	protected JabberService getJabberService()
	{
		// Build.VERSION.SDK holds the API level as text; for example "4" parses to 4, which is
		// below 5, so JabberServiceLegacy is built, while "8" gives a plain JabberService, and
		// each call makes a new instance.
		return Integer.parseInt( Build.VERSION.SDK ) < 5 ?
            new JabberServiceLegacy() :
            new JabberService();
	}

	@Override
	protected Class<?> getAlarmReceiverClass()
	{
		return AlarmReceiver.class;
	}

	@Override
	protected Class<?> getSmsAckService()
	{
		return SmsAckService.class;
	}

	@Override
	protected Class<?> getSyncActivityClass()
	{
		return SyncActivity.class;
	}	
}
