package com.renratro.android.bangles.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.activity.BaseErrorScreenActivity;
import com.renratro.android.bangles.common.activity.BaseLoginActivity;
import com.renratro.android.bangles.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.exception.LoginException;
import com.renratro.android.sync.resources.SyncResourceBundle;

import java.util.HashMap;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Logs in (or provisions, see createAccount) with the server while the given progress dialog
 * shows the progress. On success the account details are stored, the activity's result is set to
 * 2000 and it finishes. On failure the error screen shows the server's message, and the handler,
 * when one is set, receives message 1000.
 */
public abstract class BaseLoginTask extends AsyncTask<Void, Object, LoginResultsWrapper>
{
    private static final Logger s_logger = LoggerFactory.getLogger(BaseLoginTask.class);
    private static final int MESSAGE_LOGIN_FAILED = 1000;

    protected final Activity f_activity;
    private final ProgressDialog f_progressDialog;
    private final HashMap<String, String> f_headers = new HashMap<String, String>();
    private Handler mHandler;

    public BaseLoginTask(Activity activity, ProgressDialog progressDialog)
    {
        f_activity = activity;
        f_progressDialog = progressDialog;
    }

    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }

    public void addAdditionalHeaders(HashMap<String, String> headers)
    {
        f_headers.putAll(headers);
    }

    @Override
    protected LoginResultsWrapper doInBackground(Void... params)
    {
        LoginResultsWrapper results = new LoginResultsWrapper();
        publishProgress(0.1f, getProgressInitialSetupText(f_activity));
        try
        {
            publishProgress(0.5f, getProgressProcessingText(f_activity));
            results.loginResults = ((BaseApplication) f_activity.getApplication()).getJabberService().doLogin(createAccount(), f_headers);
        }
        catch (LoginException e)
        {
            s_logger.error("Failed to login", e);
            results.errorMessage = e.getMessage();
        }
        publishProgress(1.0f, getProgressDoneText(f_activity));
        return results;
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
        f_progressDialog.setProgress((int) (f_progressDialog.getMax() * (Float) values[0]));
        if (values[1] != null)
        {
            f_progressDialog.setMessage((String) values[1]);
        }
    }

    @Override
    protected void onPostExecute(LoginResultsWrapper results)
    {
        if (f_progressDialog.isShowing())
        {
            f_progressDialog.dismiss();
        }

        if (results.loginResults != null && results.loginResults.authenticated)
        {
            ApplicationPreferences appPrefs = new ApplicationPreferences(f_activity);
            appPrefs.setSubLevel(results.loginResults.subscriptionLevel);
            appPrefs.setSessionId(results.loginResults.securitySessionId);
            boolean newUser = !(results.loginResults.accountAlreadyExists || results.loginResults.endpointAlreadyExists);
            if (!newUser)
            {
                appPrefs.setCloudContactsRestoreInstruction(true);
            }

            if (getPropertyExchangeSyncService() != null)
            {
                BasePropertyExchangeSyncService.getLock(f_activity).acquire();
                f_activity.startService(new Intent(f_activity, getPropertyExchangeSyncService()));
            }
            if (getSetupCompleteClass() != null)
            {
                f_activity.startActivity(new Intent(f_activity, getSetupCompleteClass()).putExtra("newUser", newUser));
            }
            f_activity.setResult(BaseLoginActivity.RESULT_CODE_LOGIN_SUCCESS);
            f_activity.finish();
        }
        else
        {
            s_logger.info("Login failed: " + results);
            Intent error = new Intent(f_activity, getErrorScreenActivityClass());
            error.putExtra(BaseErrorScreenActivity.INTENT_EXTRA_ERRORMESSAGE, results.errorMessage);
            f_activity.startActivity(error);
            if (mHandler != null)
            {
                mHandler.sendEmptyMessage(MESSAGE_LOGIN_FAILED);
            }
        }
    }

    protected Class<?> getSetupCompleteClass()
    {
        return null;
    }

    protected Class<?> getPropertyExchangeSyncService()
    {
        return null;
    }

    protected abstract Class<?> getErrorScreenActivityClass();

    protected abstract String getProgressInitialSetupText(Context context);

    protected abstract String getProgressProcessingText(Context context);

    protected abstract String getProgressDoneText(Context context);

    protected abstract SyncResourceBundle getSyncResourceBundle(Context context);

    protected abstract boolean createAccount();
}
