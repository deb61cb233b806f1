/*
 * End-of-function screen showing an optional title and message from intent extras, with two
 * buttons. The left button goes to the sync activity when the restore extra was set, a sync
 * activity exists and the features manager approves "sync"; otherwise it returns to the main menu.
 * The right button only closes the screen. Subclasses may return null for the title view and for
 * either button, may override customUI, setupButtonText and the click handlers, and must supply
 * the features manager and the activity classes.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.common.ApplicationPreferences;

public abstract class BaseFunctionEndedActivity extends Activity
{
    private static final String TAG = BaseFunctionEndedActivity.class.getSimpleName();
    public static final String EXTRA_MESSAGE_DISPLAY = "message";
    public static final String EXTRA_TITLE_DISPLAY = "title";
    public static final String EXTRA_RESTORE_OPTION = "restore";
    
    protected ApplicationPreferences mAppPrefs;
    protected boolean mRestoreOption = false;
    
    /**
     * A hook that runs after the layout and preferences are set and before the extras are read and
     * the views filled.
     */
    public void customUI() {    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());
        
        mAppPrefs = new ApplicationPreferences(this);
        
        customUI();
                
        Intent intent = getIntent();
        String message = null;
        String title = null;
        
        // Without extras the title and message stay null and the restore option stays false.
        if(intent.getExtras()!=null)
        {
            message = intent.getStringExtra(EXTRA_MESSAGE_DISPLAY);
            title = intent.getStringExtra(EXTRA_TITLE_DISPLAY);
            mRestoreOption = intent.getBooleanExtra(EXTRA_RESTORE_OPTION, false);
        }
        
        if(message!=null)
        {    
            // The message view is used without a null check, unlike the title view and the
            // buttons.
            getMessageTextView().setVisibility(View.VISIBLE);
            getMessageTextView().setText(message);
        }
        
        if(title!=null)
        {
            if(getTitleTextView()!=null)
            {
                getTitleTextView().setVisibility(View.VISIBLE);
                getTitleTextView().setText(title);
            }
        }
       
        if(getLeftButton() != null)
            getLeftButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                leftButtonClicked();
            }
        });
        
        if(getRightButton() != null)
            getRightButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rightButtonClicked();
            }
        });
        // This runs last so that subclasses can relabel buttons after their listeners are
        // attached.
        setupButtonText();
    }

    protected void setupButtonText()
    {
    }

    protected void leftButtonClicked()
    {
        Intent start;
        BaseFeaturesManager fm = getFeaturesManager(getApplicationContext());
        // The conditions are tested in order, so the features manager is consulted only when the
        // restore option is set and a sync activity exists. For example, with the restore extra
        // set but approval denied, the main menu opens.
        if(mRestoreOption && getSyncActivity()!=null && fm.actionApprovedForSubLevel("sync"))
        {    
            start=new Intent(getApplicationContext(),getSyncActivity());
            start.putExtra("schedule_auto_sync", true);
            start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Sets the restore-instruction flag that BaseCloudContactsRestoreActivity clears in
            // its onDestroy.
            mAppPrefs.setCloudContactsRestoreInstruction(true);
        }
        else
        {    
            start=new Intent(getApplicationContext(),getMainMenuActivity());
            start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(start);
        finish();
    }
  
    protected void rightButtonClicked()
    {
        finish();
    }
    
   

    //********* Abstract methods **********
    protected abstract BaseFeaturesManager getFeaturesManager(Context context);
    protected abstract int getLayout();
    protected abstract TextView getMessageTextView();
    protected abstract TextView getTitleTextView();
    protected abstract Button getLeftButton();
    protected abstract Button getRightButton();
    protected abstract Class<?> getMainMenuActivity();    
    protected abstract Class<?> getSyncActivity();
   
}
