/*
 * Shows a closing screen whose optional title and message come from intent extras keyed by the two
 * constants, with one button back to the main menu and one that only closes. Subclasses supply the
 * layout, the views and the main menu activity class, and onCreate wires them together.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public abstract class BaseEndedActivity extends Activity
{
	public static final String EXTRA_TITLE_DISPLAY      = "title";
	public static final String EXTRA_MESSAGE_DISPLAY    = "message";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		// The no-title feature must be requested before setContentView, since Android throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());
	      
	    // initialize
	    Intent intent = getIntent();
	    String message = null;
	    String title = null;
	    if (intent.getExtras() != null)
	    {
	      message = intent.getStringExtra(EXTRA_MESSAGE_DISPLAY);
	      title = intent.getStringExtra(EXTRA_TITLE_DISPLAY);
	    }
	    
	    if (message != null)
	    {
	      getMessageTextView().setVisibility(View.VISIBLE);
	      getMessageTextView().setText(message);
	    }
	    
	    // The title view may be null in subclasses, but the message view must exist whenever a
	    // message extra is sent.
	    if (title != null && getTitleTextView() != null)
	    {
	      getTitleTextView().setVisibility(View.VISIBLE);
	      getTitleTextView().setText(title);
	    }
	    
	    getMainMenuButton().setOnClickListener(new View.OnClickListener()
	    {
	      public void onClick(View v)
	      {
	        // If a main menu is already in the task, CLEAR_TOP closes the activities above it
	        // instead of stacking a new one.
	        Intent intent = new Intent(getApplicationContext(), getMainMenuActivity());
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
	        finish();
	        startActivity(intent);
	      }
	    });
	    
	    getCloseButton().setOnClickListener(new View.OnClickListener()
	    {
	      public void onClick(View v)
	      {
	        finish();
	      }
	    });
	 }
	
	protected abstract int getLayout();
	protected abstract Class<?> getMainMenuActivity();
	protected abstract TextView getMessageTextView();
	protected abstract Button getMainMenuButton();
	protected abstract Button getCloseButton();
	protected abstract TextView getTitleTextView();
}
