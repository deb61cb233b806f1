/*
 * Builds a settings menu screen whose buttons each open another screen, with the layout, buttons,
 * button ids and target activity classes all supplied by a subclass. onCreate inflates the layout,
 * fetches the six buttons, shrinks or enlarges their text when the device language is Spanish, and
 * attaches one shared listener to each button present. On a click, the listener maps the view id
 * to an activity class and starts it from this screen. The change-PIN and data-options buttons may
 * be null, but the other four are used without a null check.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 *
 * Selection screen acting as a gateway to several subscreens. 
 */
public abstract class BaseSettingsActivity extends Activity 
{
	/**
	 * One instance serves every button, so it tells them apart only by the clicked view's id.
	 */
	private class SettingsOnClickListener implements View.OnClickListener 
	{
		private final Logger s_logger = LoggerFactory.getLogger(SettingsOnClickListener.class);
		private final Activity f_activity;
		
        public SettingsOnClickListener(Activity activity) 
        {
        		f_activity = activity;
        }

        public void onClick(View view) 
        {
        		int id = view.getId();
        		s_logger.debug("ViewClick: " + id);
        		Class<?> clz;
        		// Ids are tested in this order, so if two getters return the same id the earlier
        		// branch wins; for example account info would shadow help.
        		if(id == getAccountInfoButtonId())
        		{
        			clz = getAccountInfoActivityClass();
        		}
        		else if(id == getAutoSyncButtonId())
        		{
        			clz = getAutoSyncDetailsActivityClass();
        		}
        		else if(id == getChangePinButtonId())
        		{
        			clz = getChangePinActivityClass();
        		}
        		else if(id == getLangButtonId())
        		{
        			clz = getLanguageActivityClass();
        		}
        		else if(id == getDataOptionsId())
        		{
        			clz = getDataOptionsActivityClass();
        		}
        		else if(id == getHelpButtonId())
        		{
        			clz = getHelpActivityClass();
        		}
        		else
        		{
        			// Any id that matches none of the six getters still navigates, to the error
        			// screen, and is logged as an error.
        			clz = getErrorScreenActivityClass();
        			s_logger.error("Unexpected ViewId: " + id);
        		}
        		
        		// This settings screen is not finished, so the started screen sits on top of it
        		// and back returns here.
        		Intent intent = new Intent(f_activity, clz);
                f_activity.startActivity(intent);    
        }
	}
	
	//////////////////////////////////////////////
	// Protected Methods
	//////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    		super.onCreate(savedInstanceState);
    		// Has to come before setContentView, because Android rejects window feature requests
    		// once content is set.
    		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
         	
    		setContentView(getLayout());
            Button accountInfoButton = getAccountInfoButton();
            Button autoSyncButton = getAutoSyncButton();
            Button changePinButton = getChangePinButton();
            Button langButton = getLangButton();
            Button dataOptionsButton = getDataOptionsButton();
            Button helpButton = getHelpButton();
             
            // Only the language code is compared, ignoring case, so every Spanish regional locale
            // gets the alternative size.
            if(getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("es"))
            {
            	accountInfoButton.setTextSize(getSpanishTextSize());
            	autoSyncButton.setTextSize(getSpanishTextSize());
            	// Only the change-PIN and data-options buttons are null-checked, so
            	// getAccountInfoButton, getAutoSyncButton, getLangButton and getHelpButton must
            	// return non-null here and below.
            	if(changePinButton != null)
            		changePinButton.setTextSize(getSpanishTextSize());
            	
            	langButton.setTextSize(getSpanishTextSize());
            	
            	if(dataOptionsButton != null)
            		dataOptionsButton.setTextSize(getSpanishTextSize());
            	
            	helpButton.setTextSize(getSpanishTextSize());
            }
            
            SettingsOnClickListener clickListener = new SettingsOnClickListener(BaseSettingsActivity.this); 
            
            accountInfoButton.setOnClickListener(clickListener);
            autoSyncButton.setOnClickListener(clickListener);
        	
            // Optional button, may be absent in the layout
            if(changePinButton != null){
            	changePinButton.setOnClickListener(clickListener);
            }
            
            langButton.setOnClickListener(clickListener);
            
            // Optional button, may be absent in the layout
            if(dataOptionsButton != null)
            	dataOptionsButton.setOnClickListener(clickListener);
            	
            helpButton.setOnClickListener(clickListener);
    } 
    
	protected abstract int getLayout();
	
	/**
	 * Passed to TextView.setTextSize(float), which interprets the value in scaled pixels.
	 */
	protected abstract float getSpanishTextSize();
	protected abstract int getAccountInfoButtonId();
	protected abstract int getAutoSyncButtonId();
	/**
	 * Still compared in the click listener even when getChangePinButton returns null.
	 */
	protected abstract int getChangePinButtonId();
	protected abstract int getLangButtonId();
	
	protected abstract int getDataOptionsId();
	
	protected abstract int getHelpButtonId();
	
	protected abstract Button getAccountInfoButton();
	protected abstract Button getAutoSyncButton();
	protected abstract Button getChangePinButton();
	protected abstract Button getLangButton();
	protected abstract Button getDataOptionsButton();
	protected abstract Button getHelpButton();
	
	protected abstract Class<?> getAccountInfoActivityClass();
	protected abstract Class<?> getAutoSyncDetailsActivityClass();
	protected abstract Class<?> getChangePinActivityClass();
	protected abstract Class<?> getLanguageActivityClass();
	
	protected abstract Class<?> getDataOptionsActivityClass();
	
	protected abstract Class<?> getHelpActivityClass();
	/**
	 * Target for any click whose id matches none of the six id getters.
	 */
	protected abstract Class<?> getErrorScreenActivityClass();
}
