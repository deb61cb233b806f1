/*
 * Terms screen that is one step in a flow driven by another activity. The launching intent carries
 * a Messenger under the "handler" extra, and the buttons report forward or backward transitions
 * through it. The back key and the no button share one path: send the backward message, set a
 * cancel result and finish. A yes press sends the forward message only when
 * BaseApplicationFlowActivity reports a special transition screen, and this activity stays open
 * for the flow to act on.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.renratro.android.common.ApplicationPreferences;

public abstract class BaseTAndCActivity extends Activity {
    private static final String TAG = BaseTAndCActivity.class.getSimpleName();

    private Button mYesButton;

    private Button mNoButton;

    private ApplicationPreferences mPref;

    /**
     * Taken from the launching intent and used by both the yes path and the back path, which
     * expect it to be present.
     */
    private Messenger mAppFlowMessenger;

    protected abstract int getLayout();

    protected abstract Button getNoButton();

    protected abstract Button getYesButton();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // resize the layout when the soft keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(getLayout());

        Log.d(TAG, "Parent activity: " + getCallingActivity());

        mAppFlowMessenger = (Messenger)getIntent().getParcelableExtra("handler");

        mPref = new ApplicationPreferences(this);
        mNoButton = getNoButton();
        mYesButton = getYesButton();

        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes the no button through onKeyDown so that both ways of declining behave the
                // same.
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
        
        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BaseApplicationFlowActivity.getSpecialTransitionScreen()) {
                    Message m = new Message();
                    m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_FORWARD;
                    // The message carries this activity object itself. Message.obj must be
                    // Parcelable to cross processes, so the receiving handler must live in the
                    // same process.
                    m.obj = BaseTAndCActivity.this;

                    try {
                        mAppFlowMessenger.send(m);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Only a 2000 response to REQUEST_EMAIL is acted on: the same code and data are passed
        // back to this activity's caller, and the activity finishes. Any other result is ignored.
        switch (requestCode) {

            case BaseApplicationFlowActivity.REQUEST_EMAIL:
                switch (responseCode) {
                    case 2000:
                        setResult(2000, data);
                        finish();
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // The finally block makes setResult and finish run even if sending fails, so back always
        // closes the screen. Other keys are not consumed and return false.
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            Message m = new Message();
            m.what = BaseApplicationFlowActivity.MESSAGE_TRANSITION_BACKWARD;
            try {
                mAppFlowMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                setResult(BaseApplicationFlowActivity.RESULT_CANCEL);
                finish();
            }
            consumed = true;
        }
        return consumed;
    }

}
