/*
 * Shows a title-less screen and immediately starts a login task. The task is built by the
 * subclass's getLoginTask from this activity and a horizontal progress dialog ranging 0 to 100.
 * The dialog is owned by this activity, cannot be cancelled and is already showing when execute()
 * runs. The two public codes are the result values for login success and failure.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;

import com.renratro.android.bangles.common.task.BaseLoginTask;

public abstract class BaseLoginActivity extends Activity {
    public static final int RESULT_CODE_LOGIN_SUCCESS = 2000;
    public static final int RESULT_CODE_LOGIN_FAILED = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setOwnerActivity(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("");
        progressDialog.setMessage("");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();

        BaseLoginTask loginTask = getLoginTask(this, progressDialog);
        loginTask.execute();
    }

    protected abstract int getLayout();

    protected abstract BaseLoginTask getLoginTask(Activity activity, ProgressDialog progressDialog);
}
