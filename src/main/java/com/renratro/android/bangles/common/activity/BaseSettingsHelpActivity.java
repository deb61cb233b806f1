package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * A common class used for displaying the settings help screen.
 *
 */
public abstract class BaseSettingsHelpActivity extends Activity 
{
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    		super.onCreate(savedInstanceState);
    		// Must come before setContentView, because window features cannot be requested once
    		// content has been added.
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
        	setContentView(getLayout());
        	// Runs after the layout is set, so overrides can work with its views. The default does
        	// nothing.
        	customizeUI();
    }
    
    //Hook for subclasses to customize the UI.
    protected void customizeUI(){}
    
    /**
     * Abstract method that returns the id of the 
     * resource file associated with this class
     */
    protected abstract int getLayout();     
}
