/*
 * Fills in the hooks of the base login task. It reports that an account should be created and
 * takes the progress texts from string resources. It also builds the sync resource bundle and
 * names the error screen activity. The setup-complete and property-exchange service hooks return
 * null.
 */
package com.renratro.android.mobilerecovery.metro.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.renratro.android.bangles.common.task.BaseLoginTask;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.activity.ErrorScreenActivity;
import com.renratro.android.mobilerecovery.metro.resources.SyncResourceBundleImpl;
import com.renratro.android.sync.resources.SyncResourceBundle;

public class LoginTask extends BaseLoginTask
{

    public LoginTask(Activity context, ProgressDialog dialog)
    {
        super(context, dialog);
    }

    @Override
    protected boolean createAccount()
    {
        return true;
    }
    
    @Override
    protected String getProgressInitialSetupText(Context context)
    {
        // Each progress text is looked up from the context passed in on that call, so it follows
        // that context's resources.
        return context.getString(R.string.INITIAL_SETUP_START);
    }

    @Override
    protected String getProgressProcessingText(Context context)
    {
        return context.getString(R.string.PROCESSING);
    }

    @Override
    protected String getProgressDoneText(Context context)
    {
        return context.getString(R.string.DONE);
    }

    @Override
    protected SyncResourceBundle getSyncResourceBundle(Context context)
    {
        // A new bundle is built on every call, bound to the given context.
        return new SyncResourceBundleImpl(context);
    }

    @Override
    protected Class< ? > getErrorScreenActivityClass()
    {
        return ErrorScreenActivity.class;
    }

    @Override
    protected Class< ? > getSetupCompleteClass()
    {
        // Returns null, so no setup-complete class is named.
        return null;
    }

    @Override
    protected Class< ? > getPropertyExchangeSyncService() 
    {
        return null;
    }
}
