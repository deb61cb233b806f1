/*
 * Shows a confirmation screen after a PIN change, with its layout and buttons supplied by a
 * subclass. The OK button only closes the screen, while the main-menu button starts the subclass's
 * main-menu activity and then closes this one. Either button may be null, in which case it is left
 * unwired.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseChangePinSuccessActivity extends Activity
{
	@SuppressWarnings("unused")
	private static final Logger s_logger = LoggerFactory.getLogger(BaseChangePinSuccessActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());
		
		Button okButton = getOkButton();
		if (okButton != null)
		{
			okButton.setOnClickListener(new OnClickListener()
			{
	
				public void onClick(View v)
				{
					finish();
				}
	
			});
		}

		Button mainMenuButton = getMainMenuButton();
		if (mainMenuButton != null)
		{
			mainMenuButton.setOnClickListener(new OnClickListener()
			{
	
				public void onClick(View v)
				{
					// finish comes after startActivity so that this screen is dropped from the
					// back stack once the main menu opens.
					final Intent mainMenuIntent = new Intent(BaseChangePinSuccessActivity.this, getMainMenuActivityClass());
					startActivity(mainMenuIntent);
					finish();
				}
	
			});
		}
	}
	
	protected abstract int getLayout();
	
	protected abstract Button getOkButton();
	
	protected abstract Button getMainMenuButton();
	
	protected abstract Class<?> getMainMenuActivityClass();

}
