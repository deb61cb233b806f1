/*
 * Shows a sync failure built from the launch extras and closes when Ok is pressed. A launch
 * without extras throws in onCreate. When an error code is present, the subclass turns it into
 * text and the view is made visible. If an error message is also present it is appended: text "T"
 * with message "M" becomes "T (M)". Without a code, the view keeps its layout state and the
 * message is not shown.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSyncFailedActivity extends Activity
{

	private static final Logger s_logger = LoggerFactory.getLogger(BaseSyncFailedActivity.class);
	
	public static final String INTENT_EXTRA_OPERATION = "OPERATION";
	public static final String INTENT_EXTRA_INVOKEDFROM = "INVOKEDFROM";
	public static final String INTENT_EXTRA_ERRORMESSAGE = "ERRORMESSAGE";
	public static final String INTENT_EXTRA_ERRORCODE = "ERRORCODE";
	
	
	protected abstract Button getOkButton();
	
	protected abstract TextView getErrorCodeTextView();
	
	protected abstract int getLayout();
	
	protected abstract Class<?> getMainMenuActivityClass();
	
	protected abstract String getErrorCodeText(Object... errorCode);
	
	private String mOperation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());

		Button backupCompletedButton = getOkButton();
		TextView errorCodeTextView = getErrorCodeTextView();
		
		Bundle extras = getIntent().getExtras();
		if( extras == null )
		{
			throw new RuntimeException("Required extras missing: " + INTENT_EXTRA_INVOKEDFROM );
		}
		
		extras.getString(INTENT_EXTRA_INVOKEDFROM);
		mOperation = extras.getString(INTENT_EXTRA_OPERATION);
		String errorCode = extras.getString( INTENT_EXTRA_ERRORCODE );
		
		if( errorCode != null )
		{
			// The code reaches getErrorCodeText as the single element of its varargs array.
			String msgText = getErrorCodeText( errorCode );
			
			//Now set the textView
			errorCodeTextView.setText(msgText);
			errorCodeTextView.setVisibility(View.VISIBLE);
			
			String errorMessage = extras.getString( INTENT_EXTRA_ERRORMESSAGE );
			
			if( errorMessage != null )
			{
				errorCodeTextView.setText(msgText + " ("+errorMessage+")");
			}
		}
		
		backupCompletedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
