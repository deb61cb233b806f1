/*
 * Abstract Android screen that collects an email address, pre-fills it from saved preferences or
 * the device's Google account, and then either signals a forward transition or starts a login
 * task. onCreate first calls the subclass's layout and view getters, then wires the Back and Next
 * buttons. Navigation is reported to a Messenger passed in the launching intent under "handler",
 * and that Messenger must be present for Next or Back to signal anything. The login task posts to
 * mHandler, and a cancel message there runs the same path as the Back key.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Contacts;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.renratro.android.bangles.common.task.BaseLoginTask;
import com.renratro.android.bangles.common.utils.AccountsUtil;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.StringUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.util.Md5Util;
import com.renratro.android.widget.Toaster;

import java.util.UUID;

public abstract class BaseEmailActivity extends Activity
{
    private static final String TAG = BaseEmailActivity.class.getSimpleName();
    private EditText mEmailEditText;
    private Button mBackButton;
    private Button mNextButton;
    private ApplicationPreferences mPref;
    /**
     * Read from the intent in onCreate; both the forward transition and the Back path send through
     * it.
     */
    private Messenger mAppFlowMessenger;

    /**
     * Given to the login task in login(); message 1000 marks a cancelled login, which sets result
     * 2001 and then reuses the Back-key path.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message m)
        {
            switch (m.what)
            {
                // Login cancelled
                case 1000:
                    setResult(2001);
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
                            KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Fallback for SDKs older than Eclair: takes the first non-null _sync_account from the old
     * Contacts groups provider, and returns "" when there is no row or the query throws.
     */
    public String getValidGMailIDLegacy()
    {
        String email = "";
        try
        {
            Cursor c = getContentResolver().query(
                    Contacts.Groups.CONTENT_URI, new String[] { "_sync_account" }, "_sync_account IS NOT NULL", null, null);
            if (c.moveToFirst())
            {
                email = c.getString(0);
            }
            c.close();
        }
        catch (Exception e)
        {
            email = "";
        }

        return email;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The layout is set before the abstract view getters run, so subclasses can look up their
        // views in it.
        setContentView(getLayout());

        Log.d(TAG, "Parent activity: " + getCallingActivity());
        mAppFlowMessenger = (Messenger) getIntent().getParcelableExtra(
                "handler");

        mPref = new ApplicationPreferences(this);

        mEmailEditText = getEmailEditText();
        mBackButton = getBackButton();
        mNextButton = getNextButton();

        // Pre-fill order: a stored identifier that passes validation wins; otherwise the account
        // lookup is chosen by SDK level.
        String email = mPref.getAccountIdentifier();
        if (email != null && StringUtils.isEmailValid(email))
        {
            mEmailEditText.setText(email);
        }
        else
        {
            if (AppStateUtils.getSDKVersion() >= Build.VERSION_CODES.ECLAIR)
            {
                mEmailEditText.setText(AccountsUtil.getValidGMailID(getApplicationContext(), mPref.getGMailAccountType()));
            }
            else
            {
                mEmailEditText.setText(getValidGMailIDLegacy());
            }
        }

        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String email = mEmailEditText.getText().toString();

                if (StringUtils.isEmailValid(email))
                {
                
                    // The token hashes "socks" + email + a random UUID, so two clicks with the
                    // same email give different tokens; it is stored only when no C2DM sender
                    // identifier exists for this SDK version.
                    String handshakeToken = Md5Util
                            .generateMd5HashString(("socks" + email + UUID.randomUUID()).getBytes());
                    mPref.setAccountIdentifier(email);
                    mPref.setEmail(email);

                    if (mPref.getC2DMSenderIdentifier(AppStateUtils
                            .getSDKVersion()) == null)
                        mPref.setHandshakeToken(handshakeToken);

                    // With the special transition screen on, the flow activity is told to move
                    // forward and gets this activity as obj; otherwise login starts here. A failed
                    // send is only printed.
                    if (BaseApplicationFlowActivity.getSpecialTransitionScreen())
                    {
                        Message m = new Message();
                        m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_FORWARD;
                        m.obj = BaseEmailActivity.this;
                        try
                        {
                            mAppFlowMessenger.send(m);
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        login();
                    }
                }
                else
                {
                    Toaster.showToast(getApplicationContext(),
                            getEmailWarningId());
                }
            }
        });
    }

    /**
     * Only password or security results with code 2000 are passed to the caller, with their data,
     * and close this screen; any other code leaves it open.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        switch (requestCode)
        {
            case BaseApplicationFlowActivity.REQUEST_PASSWORD:
            case BaseApplicationFlowActivity.REQUEST_SECURITY:
                switch (responseCode)
                {
                    case 2000:
                        setResult(responseCode, data);
                        finish();
                        break;
                }
                break;
        }
    }

    /**
     * For Back, the backward transition is sent first, and the finally block sets RESULT_CANCEL
     * and finishes even if the send fails. Other keys return false without reaching the superclass
     * handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            Message m = new Message();
            m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_BACKWARD;
            try
            {
                mAppFlowMessenger.send(m);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            finally
            {
                setResult(BaseApplicationFlowActivity.RESULT_CANCEL);
                finish();
            }
            handled = true;
        }
        return handled;
    }

    protected void login()
    {
        // The progress dialog cannot be cancelled, uses a horizontal bar with max 100, and is
        // shown before the task starts; the task receives it along with mHandler.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getProgressTitle());
        progressDialog.setMessage(getProgressTitle()); 
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();

        BaseLoginTask loginTask = getLoginTask(this, progressDialog);
        loginTask.setHandler(mHandler);

        loginTask.execute();
    }

    // ********* Abstract methods **********
    protected abstract int getLayout();

    protected abstract EditText getEmailEditText();

    protected abstract Button getBackButton();

    protected abstract Button getNextButton();

    /**
     * String resource id shown as a toast when Next is pressed with an address that fails
     * StringUtils.isEmailValid.
     */
    protected abstract int getEmailWarningId();

    protected abstract String getProgressTitle();

    /**
     * Called on each login(), so every Next press that reaches login gets a fresh task bound to
     * this activity and dialog.
     */
    protected abstract BaseLoginTask getLoginTask(Activity activity,
            ProgressDialog progressDialog);

}
