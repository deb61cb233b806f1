package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.util.SHA256Util;
import com.renratro.android.widget.Toaster;

import java.io.UnsupportedEncodingException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Purpose: Activity which contains the password UI.
 *          doPasswordDigestCheck determines if we need to
 *          calculate the hash before checking the login.
 *          After airplane mode is enabled, a broadcast is sent.
 *
 */

public abstract class BaseAirplaneModeProtectionActivity extends Activity
{
	private static final Logger s_logger =
            LoggerFactory.getLogger(BaseAirplaneModeProtectionActivity.class);
    private final static int AUTH_SUCCESS = 1;
    private final static int AUTH_FAILED = 2;
	private Button mEnableButton;
	private Button mCancelButton;
	private EditText mPasswordEditText;
	protected ApplicationPreferences mAppPrefs;
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                switch (msg.what) {
                    case AUTH_SUCCESS:
                    	enableairplanemode();
                        finish();
                        break;
                    case AUTH_FAILED:
                    	System.out.println("***message-->"+msg.arg1);
                    	String message=getApplicationContext().getString(msg.arg1);
                        invalid(message);
                        break;
              
                }
            }
        }
        // turn airplane mode on if it is off
        private void enableairplanemode(){
        	boolean airplaneModeOff=(Settings.System.getInt(getApplicationContext().getContentResolver(), 
        			Settings.System.AIRPLANE_MODE_ON, 0)== 0);
        	if(airplaneModeOff){
        		 Settings.System.putInt(getApplicationContext().getContentResolver(),
        				 Settings.System.AIRPLANE_MODE_ON, 1);
        	    	Intent broadcastintent= new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    				broadcastintent.putExtra("enable_airplaneprotectionmode", true);
    				getApplicationContext().sendBroadcast(broadcastintent);
        	}
        }
        private void invalid(String message){
        	     mPasswordEditText.setText("");
        	     Toaster.showToast(BaseAirplaneModeProtectionActivity.this, message);
        	  }
    };
    protected abstract int getLayout();
    protected abstract int getBlankLoginMessage();
    protected abstract int getIncorrectLogin();
    protected abstract Button getEnableButton();
    protected abstract Button getCancelButton();
    protected abstract EditText getPassword();
    public boolean doPasswordDigestCheck() {
          return false;
       }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(getLayout());
	    mAppPrefs = new ApplicationPreferences(this);
	    mEnableButton = getEnableButton();
	    mCancelButton = getCancelButton();
        mPasswordEditText = getPassword();

	    mEnableButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String pass = mPasswordEditText.getText().toString();
                String localPass = mAppPrefs.getPassword();
                
                if(BaseAirplaneModeProtectionActivity.this.doPasswordDigestCheck()){
                    try
                    {
                        // the stored password is the 16 character salt followed by the hash
                        if (!pass.trim().equals("")) {
                                String mSalt = localPass.substring(0,16);
                            	String hash = SHA256Util.generateSHA256HashString((mSalt + pass).getBytes("UTF-8"));
                            	pass = (mSalt + hash);
                        }
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        s_logger.error("Failed to find package info", e);
                    }
                }
                
                // Validate password
                if (pass.trim().equals(""))
                {
                    Message re;
                    re = new Message();
                    re = Message.obtain();
                    re.arg1=getBlankLoginMessage();
                    re.what = AUTH_FAILED;
                    mHandler.sendMessage(re);
                }
                else
                {
                     if(pass.trim().equals(localPass))
                     {
                             mHandler.sendEmptyMessage(AUTH_SUCCESS);
                     }
                     else
                     {
                         Message re;
                         re = new Message();
                         re = Message.obtain();
                         re.arg1=getIncorrectLogin();
                         re.what = AUTH_FAILED;
                         mHandler.sendMessage(re);
                       }
                       
                }
                
                
            }
            
        });
	    mCancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                finish();
            }
            
        });
	  
	}
	
}
