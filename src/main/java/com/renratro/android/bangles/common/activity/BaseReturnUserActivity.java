/*
 * Handles a returning user entering a PIN. onCreate inflates the subclass layout and attaches
 * click listeners to the OK and back buttons when they exist. On OK, the text is checked against
 * the subclass minimum and maximum lengths and stored as the password in application preferences.
 * A non-cancelable progress dialog is then shown and the subclass's login task is started. A wrong
 * length logs the problem and shows a warning toast. Back sets the failure result code and
 * finishes.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.renratro.android.bangles.common.task.BaseLoginTask;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.widget.Toaster;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseReturnUserActivity extends Activity {
    private static final Logger s_logger = LoggerFactory.getLogger(BaseReturnUserActivity.class);

    public static final String EXTRA_NEW_USER = "newUser";

    public static final String EXTRA_USES_EMAIL = "usesEmail";

    public static final String EXTRA_NEXT_SCREEN = "nextScreen";

    public static final int RESULT_CODE_CHOOSE_PIN_SUCCESS = 100;

    /**
     * This failure code is set when the back button is pressed.
     */
    public static final int RESULT_CODE_CHOOSE_PIN_FAILED = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        Button ok = getOkButton();
        Button back = getBackButton();

        if (ok != null) {
            // Each button gets its own listener, but dispatch goes by view id, so getOkButtonId
            // and getBackButtonId must match the ids of these buttons.
            ok.setOnClickListener(new ReturnPinOnClickListener(this));
        }

        if (back != null) {
            back.setOnClickListener(new ReturnPinOnClickListener(this));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods that must be overriden by Peer Applications
    ///////////////////////////////////////////////////////////////////////////
    protected abstract int getLayout();

    protected abstract Button getOkButton();

    protected abstract int getOkButtonId();

    protected abstract Button getBackButton();

    protected abstract int getBackButtonId();

    protected abstract EditText getPasswordEditText();

    protected abstract int getPINMin();

    protected abstract String getProgressTitle();

    protected abstract String getProgressMessage();

    protected abstract int getPINMax();

    protected abstract int getPasswordWarningId();

    protected abstract BaseLoginTask getLoginTask(Activity activity, ProgressDialog progressDialog);

    ///////////////////////////////////////////////////////////////////////////
    // ReturnPinOnClickListener
    ///////////////////////////////////////////////////////////////////////////
    private class ReturnPinOnClickListener implements View.OnClickListener {

        private final BaseReturnUserActivity f_activity;

        public ReturnPinOnClickListener(BaseReturnUserActivity activity) {
            f_activity = activity;
        }

        public void onClick(View view) {
            int id = view.getId();
            if (id == getOkButtonId()) {
                EditText pinEditText = getPasswordEditText();
                final String passwordInput = pinEditText.getText().toString();

                // Both bounds are inclusive. With a minimum of 4 and a maximum of 8, "123" and a
                // nine-character PIN are rejected, while "1234" and "12345678" are accepted.
                if (passwordInput.length() >= getPINMin() && passwordInput.length() <= getPINMax()) {
                    ApplicationPreferences applicationPreferences = new ApplicationPreferences(getApplicationContext());
                    // The password is stored before the login task runs, so it is saved even if
                    // the login later fails.
                    applicationPreferences.setPassword(passwordInput);

                    final Context ctx = view.getContext();
                    final ProgressDialog dialog = new ProgressDialog(ctx);
                    dialog.setOwnerActivity(f_activity);
                    dialog.setView(view);
                    dialog.setIndeterminate(false);
                    // The dialog cannot be cancelled, so the user cannot dismiss it while the task
                    // runs.
                    dialog.setCancelable(false);
                    dialog.setTitle(getProgressTitle());
                    dialog.setMessage(getProgressTitle());
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // define the actual progress bar range
                    dialog.setMax(100);
                    dialog.show();


                    // The task receives the activity and the progress dialog. This listener never
                    // dismisses the dialog.
                    BaseLoginTask loginTask = getLoginTask(f_activity, dialog);
                    loginTask.execute();
                } else {
                    s_logger.info("Invalid PIN chosen");
                    Toaster.showToast(getApplicationContext(), getPasswordWarningId());
                }
            } else if (id == getBackButtonId()) {
                // The failure code goes back to the caller, and no login is attempted.
                setResult(RESULT_CODE_CHOOSE_PIN_FAILED);
                finish();
            }
        }
    }

}
