package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.task.BaseLoginTask;
import com.renratro.android.widget.Toaster;

import java.util.HashMap;

/**
 * Prompts the user to pick a security question and answer.  Provide
 * interfaces to and from abstract methods that integrate with specific
 * implementations.
 *
 * Provide a header hashmap for the common security question fields, subclasses
 * must add additional header data as necessary to allow proper login.
 */
public abstract class BaseSecurityQuestionActivity extends Activity {
    //////////////////////////////////////////////
    // Data members
    //////////////////////////////////////////////
    private String[] mSecurityQuestions;
    private ArrayAdapter mAdapter;
    private Spinner mSpinnerQuestions;
    private EditText mTextViewAnswer;
    private Button mButtonOk;
    private Button mButtonBack;

    /**
     * Encapsulate communication with application flow so this its use
     * is consistent and hidden from subclasses.
     */
    private Messenger mAppFlowMessenger;

    /**
     * Provide common header information for the login task.
     */
    protected HashMap<String, String> mHeaders = new HashMap<String, String>();

    //////////////////////////////////////////////
    // Other Public Methods
    //////////////////////////////////////////////
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        mAppFlowMessenger = (Messenger)getIntent().getParcelableExtra("handler");

        // These subclass getters run after setContentView, so any lookup they do in getLayout()'s
        // layout finds the inflated views.
        mSpinnerQuestions = getSpinnerQuestions();
        mTextViewAnswer = getAnswer();
        mButtonOk = getOkButton();
        mButtonBack = getBackButton();

        mSecurityQuestions = getSecurityQuestions();

        // The spinner lists questions in the order of the getSecurityQuestions() array, and each
        // row uses the layout resource from getSecurityyQuestionTextView().
        mAdapter = new ArrayAdapter(this,
                getSecurityyQuestionTextView(),
                mSecurityQuestions);
        mSpinnerQuestions.setAdapter(mAdapter);

        /**
         * Either advance the application flow or log in with the chosen
         * question and answer.
         */
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(properAnswerField()) {

                    // In the special transition case the screen only hands itself to the
                    // application flow as message 2001. No headers are filled and login() is not
                    // called.
                    if (BaseApplicationFlowActivity.getSpecialTransitionScreen()) {
                        Message m = new Message();
                        m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_FORWARD;
                        m.obj = BaseSecurityQuestionActivity.this;

                        try {
                            mAppFlowMessenger.send(m);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The cast holds because the adapter is backed by the String[] from
                        // getSecurityQuestions().
                        String question = (String)mSpinnerQuestions.getSelectedItem();
                        String answer = mTextViewAnswer.getText().toString();

                        // Populate request headers
                        mHeaders.put("security-question", question);
                        mHeaders.put("security-answer", answer);
                        // Headers must be filled before login(), since login() passes mHeaders to
                        // the task.
                        login();
                    }
                } else {
                    // Show warning that answer field is not proper
                    Toaster.showToast(BaseSecurityQuestionActivity.this,
                            getSecurityAnswerWarning());
                }
            }
        });

        // Back button simulates a back key press event
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Goes through onKeyDown so the on-screen button notifies the application flow
                // with 2002 just like the hardware back key.
                onKeyDown(KeyEvent.KEYCODE_BACK,
                          new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }

        });
    }

    /**
     * Back sends 2002 to the application flow, then sets result 201 and finishes. The finally
     * block makes it finish even if the send throws. Other keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean keyWasHandled = false;

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Message m = new Message();
            m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_BACKWARD;

            try{
                mAppFlowMessenger.send(m);
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
            finally
            {
                setResult(BaseApplicationFlowActivity.RESULT_CANCEL);
                this.finish();
            }
            keyWasHandled = true;

        }

        return keyWasHandled;
    }

    //////////////////////////////////////////////
    // Other Protected Methods
    //////////////////////////////////////////////
    /**
     * Provide a mechanism to re-use the login task via specialized subclasses.
     */
    protected void login() {
        // The dialog cannot be cancelled and shows a horizontal bar from 0 to 100. The progress
        // title is reused as the message.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getProgressTitle());
        progressDialog.setMessage(getProgressTitle());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();

        BaseLoginTask loginTask = getLoginTask( this, progressDialog );
        // The task reports back through mHandler. Message 1000 closes this screen.
        loginTask.setHandler( mHandler );
        loginTask.addAdditionalHeaders(mHeaders);
        loginTask.execute();
    }

    //////////////////////////////////////////////
    // Protected Abstract Methods
    //////////////////////////////////////////////
    // Get widgets from subclasses
    abstract protected Spinner getSpinnerQuestions();
    abstract protected EditText getAnswer();
    abstract protected Button getBackButton();
    abstract protected Button getOkButton();

    abstract protected int getSecurityyQuestionTextView();

    // Minimum length of a valid answer
    abstract protected int getAnswerMinLength();

    // Login
    abstract protected BaseLoginTask getLoginTask( Activity activity, ProgressDialog progressDialog );
    abstract protected String[] getSecurityQuestions();

    // Support internationalization of UI
    abstract protected int getLayout();
    abstract protected String getProgressTitle();
    abstract protected TextView getSecurityQuestionNote();
    abstract protected String getSecurityAnswerWarning();

    //////////////////////////////////////////////
    // Private Methods
    //////////////////////////////////////////////
    // Check the validity of the answer field
    private boolean properAnswerField() {
        String answer = mTextViewAnswer.getText().toString();
        // An answer passes only if it is at least the minimum length and not all whitespace. With
        // a minimum of 3, "ab" fails on length and "   " fails after trim.
        return answer.length() >= getAnswerMinLength() && !answer.trim().equals("");
    }

    //////////////////////////////////////////////
    // Private Data Members
    //////////////////////////////////////////////
    final private Handler mHandler = new Handler(){
        // Only message 1000 is acted on; every other message is ignored.
        public void handleMessage(Message msg){
            switch (msg.what) {
                case 1000:
                    setResult(2001);

                    // Leave the screen as if back had been pressed
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
                    break;
            }
        }
    };

}
