package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Purpose: Activity which is displayed
 * when the alarm has finished
 * Description: Has a main menu button and a close button
 *
 */

public abstract class BaseAlarmFinishedActivity extends Activity
{

    private Button closeButton;
    private Button mainMenuButton;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayout());
        initButtons();
    }

    /**
     * Get the layout for the application
     * 
     * @return
     */
    protected abstract int getLayout();

    /**
     * initialize the buttons
     */
    private void initButtons() {
        mainMenuButton = (Button)findViewById(getMainMenuButton());
        mainMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mainMenuIntent = new Intent(BaseAlarmFinishedActivity.this,
                        getMainMenuActivity());
                startActivity(mainMenuIntent);
                finish();
            }
        });

        closeButton = (Button)findViewById(getCloseButton());
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent closeIntent = new Intent("android.intent.action.MAIN");
                closeIntent.addCategory("android.intent.category.HOME");
                startActivity(closeIntent);
                finish();
            }
        });
    }

    /**
     * Get the resource id of the main menu button
     * 
     * @return
     */

    protected abstract int getMainMenuButton();

    /**
     * Get the activity class to return to
     */
    protected abstract Class<?> getMainMenuActivity();

    /**
     * Get the resource id of the close button
     * 
     * @return
     */

    protected abstract int getCloseButton();

}
