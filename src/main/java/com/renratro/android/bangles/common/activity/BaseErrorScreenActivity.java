/*
 * Shows an error message and an optional error code passed as intent extras, with an OK button
 * that closes the screen. When the subclass allows it and the extra asks for it, OK first opens
 * the system wireless settings. The subclass supplies the layout, the views and the formatting of
 * the code text.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseErrorScreenActivity extends Activity
{
    private static final Logger s_logger = LoggerFactory.getLogger(BaseErrorScreenActivity.class);
    public static final String INTENT_EXTRA_ERRORMESSAGE = "ErrorMessage";
    public static final String INTENT_EXTRA_ERRORCODE = "ErrorCode";
    public static final String INTENT_EXTRA_DATA_SETTINGS = "data_settings";
    
    protected boolean mShowDataSettings = false;
    
    /**
     * A subclass overrides this to return false to ignore the data-settings extra, which keeps OK
     * as a plain close.
     */
    protected boolean showDataSettings(){return true;}
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());
        s_logger.info("ErroScreen activiated");
        TextView errorMessageTextView = getErrorMessageTextView();
        TextView errorCodeTextView = getErrorCodeTextView();
               
        Bundle extras = getIntent().getExtras();
        // Without extras the layout's default texts stay, and the code view keeps its initial
        // visibility.
        if(extras!=null)
        {
            String errorMessageText = extras.getString(INTENT_EXTRA_ERRORMESSAGE);
            if(errorMessageText!=null)
                errorMessageTextView.setText(errorMessageText);
            
            String errorCode = extras.getString(INTENT_EXTRA_ERRORCODE);
            if(errorCode != null)
            {
                // The raw code string is passed as the single vararg for the subclass to format.
                String errorCodeText = getErrorCodeText(errorCode);
                errorCodeTextView.setText(errorCodeText);
                errorCodeTextView.setVisibility(View.VISIBLE);
            }
            if(showDataSettings())
            {
                mShowDataSettings = extras.getBoolean(INTENT_EXTRA_DATA_SETTINGS,false);
            }
        }
        
        Button exitButton = getOkButton();

        exitButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if(mShowDataSettings)
                {
                   // Settings is started before finish, so the user lands there, and going back
                   // from it skips this finished screen.
                   startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                }
                finish();
            }
        });
    }
    
    //********* Abstract methods **********
    protected abstract int getLayout();
    protected abstract TextView getErrorMessageTextView();
    protected abstract Button getOkButton();
    protected abstract TextView getErrorCodeTextView();
    protected abstract String getErrorCodeText(Object... params);
}
