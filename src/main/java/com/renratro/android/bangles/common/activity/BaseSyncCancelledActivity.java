/*
 * Shown after a sync is cancelled. When the INVOKEDFROM extra names the auto-sync activity, a
 * timer closes it after 5000 ms. Its Ok button closes it at once and also opens the main menu
 * unless the launcher was the main menu or the auto-sync activity. Subclasses supply the layout,
 * the button and both activity classes.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSyncCancelledActivity extends Activity
{
	
	private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncCancelledActivity.class);

	public static final String INTENT_EXTRA_INVOKEDFROM 	= "INVOKEDFROM";
	
	protected abstract Button getOkButton();
	
	protected abstract int getLayout();
	
	protected abstract Class<?> getAutoSyncActivityClass();
	
	protected abstract Class<?> getMainMenuActivityClass();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());

		Button backupCompletedButton = getOkButton();
		Bundle extras = getIntent().getExtras();

		// Read without null checks, so both the extras and this value must be present.
		final String invokedActivity = extras.getString(INTENT_EXTRA_INVOKEDFROM);
		
		final TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				finish();
			}
		};
		
		// A TimerTask can be scheduled only once, so the same task is shared between the timer and
		// the Ok button.
		if (invokedActivity.equals(getAutoSyncActivityClass().getName()))
		{
			Timer timer = new Timer();
			timer.schedule(timerTask, 5000);
		}

		backupCompletedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/* Cancel the timer task and finish now */
				timerTask.cancel();
				// Calling run directly finishes now; cancelling first keeps the scheduled run from
				// finishing a second time.
				timerTask.run();

				/* Go to the main menu unless invoked from the main menu or the auto sync */
				if (!invokedActivity.equals( getMainMenuActivityClass().getName())
						&& !invokedActivity.equals( getAutoSyncActivityClass().getName()) )
				{
					startActivity(new Intent(getApplicationContext(), getMainMenuActivityClass()));
				}
			}
		});
	}

}
