package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.task.LoginResultsWrapper;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.exception.LoginException;
import com.renratro.android.sync.service.JabberService;
import com.renratro.android.widget.Toaster;

import java.util.HashMap;

/**
 * Purpose: Abstract class has the base behavior for the Add feature activity
 * Description: Diplays the send request button and the cancel button.
 * Also has a progress dialog that is displayed while sending the request.
 *
 */

public abstract class BaseAddFeatureActivity extends Activity
        implements View.OnClickListener
{
    protected ApplicationPreferences mAppPrefs;
    private static final int DIALOG_PROCESSING = 1000;
    private static final int DIALOG_RESULT = 1001;
    private long mAdditionalFeatures = 0;

    private AddFeatureTask mAddFeatureTask = null;
    private Dialog mDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayout());

        mAddFeatureTask = (AddFeatureTask)getLastNonConfigurationInstance();

        mAppPrefs = new ApplicationPreferences(this);

        if (mAddFeatureTask != null) {
            mAddFeatureTask.mActivity = this;
            showDialog(DIALOG_PROCESSING);
        }

        getSendRequestButton().setOnClickListener(this);
        getCancelButton().setOnClickListener(this);

        customizeUI();
    }

    /**
     * Base implementation of optional UI customization
     */
    protected void customizeUI() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (getSendRequestButtonId() == viewId) {
            requestFeaturesClicked();
            if (mAddFeatureTask == null) {
                mAddFeatureTask = new AddFeatureTask();
                mAddFeatureTask.execute();
            }
        }
        else if (getCancelButtonId() == viewId) {
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mAddFeatureTask;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROCESSING:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        BaseAddFeatureActivity.this);
                builder.setMessage(getProcessingRequestMessage());
                builder.setCancelable(false);
                dialog = builder.create();
                break;
        }

        mDialog = dialog;
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Get the layout for the application
     * 
     * @return
     */
    protected abstract int getLayout();

    /**
     * Get the send request button
     * 
     * @return
     */

    protected abstract Button getSendRequestButton();

    /**
     * Get the resource id of the send request button
     * 
     * @return
     */

    protected abstract int getSendRequestButtonId();

    /**
     * Get the cancel button
     * 
     * @return
     */

    protected abstract Button getCancelButton();

    /**
     * Get the resource id of the cancel button
     * 
     * @return
     */

    protected abstract int getCancelButtonId();

    /**
     * Get the message indicating that the request
     * is in process
     * 
     * @return
     */

    protected abstract int getProcessingRequestMessage();

    /**
     * Get the message indicating that the request
     * was successful
     * 
     * @return
     */

    protected abstract int getRequestSuccessMessage();

    /**
     * Get the message indicating that the request
     * failed
     * 
     * @return
     */

    protected abstract int getRequestFailedMessage();

    /**
     * Get the currently requested AdditionalFeatures
     * 
     * @return
     */

    protected long getAdditionalFeatures() {
        return mAdditionalFeatures;
    }

    /**
     * Add a feature to the additiona reature to be requested
     * 
     * @param feature
     * @return
     */

    protected long addFeature(long feature) {
        mAdditionalFeatures |= feature;
        return mAdditionalFeatures;
    }

    protected void requestFeaturesClicked() {
    }

    /**
     * Display the fact that the request
     * was successful
     */

    protected void requestResultSuccess() {
        Toaster.showToast(getApplicationContext(), getRequestSuccessMessage());
    }

    /**
     * Output an error
     */

    protected void requestResultFailed(String... args) {
        Toaster.showToast(getApplicationContext(), args[0]);
    }

    /**
     * Async task that logs in with the
     * requested additional features
     * 
     */
    private class AddFeatureTask extends AsyncTask<Void, Void, Void>
    {
        private LoginResultsWrapper mLoginResults = new LoginResultsWrapper();
        private JabberService mJabberService;
        BaseAddFeatureActivity mActivity = BaseAddFeatureActivity.this;

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_PROCESSING);
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */

        @Override
        protected Void doInBackground(Void... params) {

            mJabberService = ((BaseApplication)getApplication()).getJabberService();

            HashMap<String, String> header = new HashMap<String, String>();
            header.put("add-features",
                    String.valueOf(getAdditionalFeatures()));
            try
            {
                mLoginResults.loginResults = mJabberService.doLogin(false, header);
            }
            catch (LoginException e)
            {
                e.printStackTrace();
                mLoginResults.errorMessage = e.getMessage();
            }

            return null;
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */

        @Override
        protected void onPostExecute(Void result) {
            mActivity.dismissDialog(DIALOG_PROCESSING);
            if (mLoginResults == null || mLoginResults.errorMessage != null) {
                mActivity.requestResultFailed(mLoginResults.errorMessage);
            }
            else {
                mActivity.requestResultSuccess();
                mActivity.mAppPrefs.setSubLevel(mLoginResults.loginResults.subscriptionLevel);
            }

            mActivity.mAddFeatureTask = null;
        }
    }

}
