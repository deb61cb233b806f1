/*
 * Shows a restore-instruction screen whose text comes from a subclass string resource filled with
 * a URL from preferences and rendered as HTML with tappable links, plus a button that returns to
 * the main menu. Subclasses supply the layout, the views, the string id and the menu activity. The
 * layout is set before any view getter runs, so getMainMenuButton and
 * getRestoreInstructionTextView must resolve against getLayout's content. On destroy the
 * cloud-contacts restore-instruction flag is cleared.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.common.ApplicationPreferences;

public abstract class BaseCloudContactsRestoreActivity extends Activity
{
    private static final String TAG = BaseCloudContactsRestoreActivity.class.getSimpleName();
    private Button mMainMenuButton;
    protected ApplicationPreferences mAppPrefs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        mAppPrefs = new ApplicationPreferences(this);

        mMainMenuButton = getMainMenuButton();
        mMainMenuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mainMenuButtonClicked();
            }
        });

        processInstruction();
    }

    @Override
    protected void onDestroy()
    {
        // Clearing the flag here runs however the screen closes, whether by the button or by the
        // back key.
        mAppPrefs.setCloudContactsRestoreInstruction(false);
        super.onDestroy();
    }

    //****** Event handler functions ******
    protected void mainMenuButtonClicked()
    {
        Intent mainMenu = new Intent(this, getMainMenuActivity());
        // CLEAR_TOP removes the activities above an existing main menu in the task instead of
        // piling another copy on top.
        mainMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainMenu);

        finish();
    }

    protected void processInstruction()
    {
        // The resource string is used as a format, with the URL as its single argument; the
        // movement method below makes the resulting anchors respond to taps.
        String instruction = getString(getRestoreInstruction(), mAppPrefs.getCloudContactsInstructionUrl());
        getRestoreInstructionTextView().setText(Html.fromHtml(instruction));
        getRestoreInstructionTextView().setMovementMethod( LinkMovementMethod.getInstance() ); 
    }

    //********* Abstract methods **********
    protected abstract int getLayout();
    protected abstract int getRestoreInstruction();
    protected abstract Button getMainMenuButton();
    protected abstract TextView getRestoreInstructionTextView();
    protected abstract Class<?> getMainMenuActivity();
}
