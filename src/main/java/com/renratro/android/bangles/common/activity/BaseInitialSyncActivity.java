/*
 * Shows a yes/no prompt and sends the user to the next screen based on the button pressed.
 * Subclasses supply the layout, both buttons and their ids, a features manager and the three
 * possible next activities. onCreate attaches one shared listener to both buttons. On a click, the
 * listener checks the clicked id and whether the "sync" action is approved, finishes this screen
 * and starts the chosen activity.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.bangles.common.features.BaseFeaturesManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseInitialSyncActivity extends Activity {
    private static final Logger s_logger = LoggerFactory.getLogger(BaseInitialSyncActivity.class);

    public static final String INITIAL_SYNC = "initial_sync";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        Button yesButton = getYesButton();
        Button noButton = getNoButton();
        // One listener instance serves both buttons, so the branch is picked from the clicked
        // view's id. That id must equal getYesButtonId or getNoButtonId to avoid the error path.
        InitialBackupOnClickListener onClickListener = new InitialBackupOnClickListener();
        yesButton.setOnClickListener(onClickListener);
        noButton.setOnClickListener(onClickListener);
    }

    protected abstract int getLayout();

    protected abstract Button getYesButton();

    protected abstract Button getNoButton();

    protected abstract int getYesButtonId();

    protected abstract int getNoButtonId();

    protected abstract BaseFeaturesManager getFeaturesManager(Context context);

    protected abstract Class<?> getErrorScreenActivityClass();

    protected abstract Class<?> getMainMenuActivityClass();

    protected abstract Class<?> getSyncActivityClass();

    private class InitialBackupOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The features manager is fetched on every click, so the approval check reflects state
            // at the moment of the tap.
            BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
            Class<?> nextActivityClass;
            int buttonId = view.getId();
            // Yes with "sync" approved goes to the sync screen. No, or Yes without approval, goes
            // to the main menu. Any other id goes to the error screen and logs a warning.
            if (buttonId == getYesButtonId() && fm.actionApprovedForSubLevel("sync")) {
                nextActivityClass = getSyncActivityClass();
            }
            else if (buttonId == getNoButtonId() || (buttonId == getYesButtonId() && !fm.actionApprovedForSubLevel("sync"))) {
                nextActivityClass = getMainMenuActivityClass();
            }
            else {
                nextActivityClass = getErrorScreenActivityClass();
                s_logger.warn("Unexpected button: " + buttonId);
            }

            s_logger.info("NextActivity: " + nextActivityClass.getName());

            // finish() only marks this activity for removal, so startActivity still runs. The
            // prompt is then gone from the back stack when the next screen opens.
            finish();
            startActivity(new Intent(getApplicationContext(), nextActivityClass));
        }
    }
}
