/*
 * Changes the user's PIN: checks the old, new and confirmation fields locally, then sends the
 * change through the application's JabberService on a background thread while a progress dialog is
 * shown. ChangePinOnClickListener validates the input and starts the thread. The thread reports
 * its outcome by posting CHANGE_PIN_* codes to mHandler, which dismisses the dialog and calls
 * handleSuccess or handleFailure. mErrorMessage is set by the worker before it posts the failure
 * code and is read by handleFailure. Subclasses supply the views, texts, PIN length bounds and
 * target activities, and may enable salted hashing through doPasswordDigestCheck.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.renratro.android.bangles.common.BaseApplication;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.NetworkUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.sync.exception.LoginException;
import com.renratro.android.sync.service.JabberService;
import com.renratro.android.util.SHA256Util;
import com.renratro.android.widget.Toaster;

import java.io.UnsupportedEncodingException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseChangePinActivity extends Activity {
  
  private static final Logger s_logger = LoggerFactory.getLogger(BaseChangePinActivity.class);
  abstract protected int       		        getLayout();
  abstract protected EditText  		        getOldPasswordEditText();
  abstract protected EditText  		        getNewPasswordEditText();
  abstract protected EditText  		        getConfirmPasswordEditText();
  abstract protected Button    		        getOkButton();
  abstract protected Button    		        getCancelButton();
  abstract protected String                 getIncorrectPinText();
  abstract protected String                 getConfirmPasswordWarning();
  abstract protected String                 getSamePinText();
  abstract protected String                 getNoDataNetworkWarning();
  abstract protected String                 getInvalidPinText();
  abstract protected Class<?>               getChangePinSuccessActivityClass();
  abstract protected Class<?>				getHomeScreenActivityClass();
  abstract protected Class<?> 				getErrorScreenActivityClass();
  abstract protected int                    getPINMax();
  abstract protected int                    getPINMin();

  protected ApplicationPreferences mAppPrefs;

  private Dialog progressDialog = null;
  private String mErrorMessage;
  
  /**
   * Message codes the worker thread posts to mHandler.
   */
  private static final int CHANGE_PIN_STARTED = 1;
  private static final int CHANGE_PIN_FINISHED = 2;
  private static final int CHANGE_PIN_FAILED = 3;
  
  /**
   * A no-argument Handler binds to the looper of the thread that creates it. Here that is the
   * activity's construction thread, so the dialog and the navigation run there. The isFinishing
   * checks skip the dismissal and navigation once the activity is closing.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message m){
      switch (m.what) {
        case CHANGE_PIN_STARTED:
          progressDialog.show();
          break;
        case CHANGE_PIN_FINISHED:
          if(!isFinishing()){
            progressDialog.dismiss();
            handleSuccess();
          }
          break;
        case CHANGE_PIN_FAILED:
          if(!isFinishing()){
            progressDialog.dismiss();
            handleFailure();
          }
          break;
        default:
          break;
      }
    }
  };
  
  /**
   * Indeterminate and not cancelable, so the user cannot dismiss it while the change request is
   * running.
   */
  protected Dialog getProgressDialog(){
    ProgressDialog dialog = new ProgressDialog(this);
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    
    return dialog;
  }

  /**
   * Returns false here, so the new PIN is sent and stored as typed unless a subclass overrides
   * this.
   */
  public boolean doPasswordDigestCheck () {
    return false;
  }
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(getLayout());

    mAppPrefs = new ApplicationPreferences(this);

    Button okButton = getOkButton();
    okButton.setOnClickListener(getChangePinOnClickListener());

    Button cancelButton = getCancelButton();
    if (cancelButton != null) {
      cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          finish();
        }
      });
    }
  }

  protected void handleSuccess(){
    Intent intent  = new Intent(getApplicationContext(), getChangePinSuccessActivityClass());
    startActivity(intent);
    finish();
  }
  
  /**
   * With no error screen class, only a toast is shown and the activity stays open so the user can
   * retry. The message is passed under the "ErrorMessage" extra.
   */
  protected void handleFailure(){
    if(getErrorScreenActivityClass() != null){
      Intent intent = new Intent(getApplicationContext(), getErrorScreenActivityClass());
      intent.putExtra("ErrorMessage", mErrorMessage);
      startActivity(intent);
      finish();
    }
    else{
      Toaster.showToast(getApplicationContext(), mErrorMessage) ;
    }
  }

  protected View.OnClickListener getChangePinOnClickListener() {
    return new ChangePinOnClickListener();
  }
  
  protected class ChangePinOnClickListener implements View.OnClickListener {
    
    /**
     * Fields rather than locals so the worker thread can read them; newPassword is replaced by its
     * salted hash when the digest check is on.
     */
    String oldPassword;
    String newPassword;
    
    public void onClick(View v) {
      oldPassword  = getOldPasswordEditText().getText().toString();
      newPassword = getNewPasswordEditText().getText().toString();
      mAppPrefs.getPassword();
      String newPasswordConfirmation = null;
      if (getConfirmPasswordEditText() != null) {
        newPasswordConfirmation = getConfirmPasswordEditText().getText().toString();
      }
     
      // Checks run in order: network, empty old PIN, new PIN length, new equal to old,
      // confirmation mismatch. The first failure shows a toast and clears the relevant fields, and
      // nothing is sent.
      if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
        Toaster.showToast(getApplicationContext(), getNoDataNetworkWarning());        
      } 
      else if (oldPassword.equals("")) {
        Toaster.showToast(getApplicationContext(), getInvalidPinText());
        getOldPasswordEditText().setText("");
        getNewPasswordEditText().setText("");
        if (getConfirmPasswordEditText() != null) {
          getConfirmPasswordEditText().setText("");
        }
        getOldPasswordEditText().requestFocus();
      } else if (newPassword.length() < getPINMin() || newPassword.length() > getPINMax()) {
        Toaster.showToast(getApplicationContext(), getInvalidPinText());
        getNewPasswordEditText().setText("");
        if (getConfirmPasswordEditText() != null) {
          getConfirmPasswordEditText().setText("");
        }
        getNewPasswordEditText().requestFocus();
      
      } else if (oldPassword.equals(newPassword)) {
        Toaster.showToast(getApplicationContext(), getSamePinText());
        getNewPasswordEditText().setText("");
        if (getConfirmPasswordEditText() != null) {
          getConfirmPasswordEditText().setText("");
        }
      } else if (getConfirmPasswordEditText() != null && 
                 !newPasswordConfirmation.equals(newPassword) ) {
          Toaster.showToast(getApplicationContext(), getConfirmPasswordWarning());
          getNewPasswordEditText().setText("");
          getConfirmPasswordEditText().setText("");
          getNewPasswordEditText().requestFocus();
        
      } else {
        // Created before CHANGE_PIN_STARTED is posted, because the handler shows this dialog.
        progressDialog = getProgressDialog();
        // check on whether we want to do the SHA256 work.
        if (doPasswordDigestCheck()) {
          // add salting to the new password
          try {
            String mNewSalt = SHA256Util.generateRandomSalt();
            // The stored form is salt followed by the SHA-256 of salt plus PIN, encoded as UTF-8.
            newPassword = mNewSalt + SHA256Util.generateSHA256HashString((mNewSalt + newPassword).getBytes("UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        }
        mHandler.sendEmptyMessage(CHANGE_PIN_STARTED);
        new Thread(new Runnable() {
          public void run() {
            boolean retVal = true;
            // If the activity is already finishing, no request is made and retVal stays true. The
            // handler then ignores the resulting FINISHED message because of its own isFinishing
            // check.
            if(!isFinishing()){
              BaseApplication application= (BaseApplication)getApplication();
              JabberService jService = application.getJabberService();
              try {
                  jService.doChangePassword(oldPassword, newPassword, null);
                  // Runs only if doChangePassword returns without a LoginException. It stores the
                  // same string that was sent, which is hashed when the digest check is on.
                  mAppPrefs.setPassword(newPassword);
              } catch (LoginException e) {
                  s_logger.error("Failed to change password", e);
                  mErrorMessage = e.getMessage();
                  retVal = false;
                  // When the exception's operation is "1", AppStateUtils.resetEverything runs
                  // before the failure is posted.
                  if("1".equals(e.getOperation())){
                      AppStateUtils.resetEverything(getApplicationContext());   
                  }
              }
            }
            if(retVal){
              mHandler.sendEmptyMessage(CHANGE_PIN_FINISHED);
            }
            else{
              mHandler.sendEmptyMessage(CHANGE_PIN_FAILED);
            }
          }
        }).start();
      }
    }
  };
}
