/*
 * Collects a security question picked from a spinner, its answer and, when the launching intent
 * asks for it, an email address. onCreate reads the intent action, caches widgets supplied by
 * subclass hooks and fills the spinner with the subclass's questions. formValidated passes the
 * question and answer to MyApplicationFlowActivity as optional parameters and saves the email in
 * preferences. onSaveInstanceState, onRestoreInstanceState and onResume together notice a restore
 * into a fresh process and then restart MyApplicationFlowActivity.
 */
package com.renratro.android.bangles.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.utils.StringUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.widget.Toaster;

import java.util.HashMap;

/**
 * Activity to get user's phone lock "secret question" and
 * the user's email address.
 */
public abstract class MySecurityQuestionActivity extends BaseClientFlowActivity {
   private Spinner mSpinnerQuestions;
   private EditText mTextViewAnswer;
   private Button mButtonOk;
   private Button mButtonBack;
   private EditText mEditTextEmail;
   private String[] mSecurityQuestions;
   
   private ArrayAdapter mAdapter;
   private Messenger mAppFlowMessenger;
   /**
    * Stays false unless the intent action is SECURITY_AND_EMAIL; it decides both whether the email
    * field is shown and whether formValidated checks it.
    */
   private boolean mUsesEmail = false;
   private ApplicationPreferences mPrefs;
   
   /**
    * Subclass hooks for the questions, widgets and warning texts; onCreate calls the widget
    * getters once and keeps the results in the fields above.
    */
   protected abstract String[] getSecurityQuestions();
   protected abstract EditText getEmail();
   protected abstract int getEmailWarningId();
   protected abstract TextView getSecurityQuestionNote();
   /**
    * Its value is passed to ArrayAdapter as the layout resource for each spinner row.
    */
   protected abstract int getSecurityyQuestionTextView();
   protected abstract EditText getAnswer();
   protected abstract Spinner getSpinnerQuestions();
   protected abstract int getAnswerMinLength();
   protected abstract String getSecurityAnswerWarning();
   
  @Override
  public void onCreate(Bundle savedInstanceState){
     super.onCreate(savedInstanceState);
     
     Intent intent = getIntent();
     String action = intent.getAction();
     if("com.renratro.android.bangles.SECURITY_AND_EMAIL".equals(action)){
        mUsesEmail = true;
     }
     mAppFlowMessenger = intent.getParcelableExtra("handler");
     mPrefs = new ApplicationPreferences(getApplicationContext());
     mSpinnerQuestions = getSpinnerQuestions();
     mTextViewAnswer = getAnswer();
     mButtonOk = getLeftButton();
     mButtonBack = getRightButton();
     mSecurityQuestions = getSecurityQuestions();
     mEditTextEmail = getEmail();
     
     // A subclass may supply no email field; when one exists but email is not in use, it is
     // hidden.
     if (mEditTextEmail != null && !mUsesEmail){
        mEditTextEmail.setVisibility(View.GONE);
     }

     mAdapter = new ArrayAdapter<String>(this,
           getSecurityyQuestionTextView(), mSecurityQuestions);
     mSpinnerQuestions.setAdapter(mAdapter);
  }

  @Override
  public void onSaveInstanceState(Bundle outState){
     super.onSaveInstanceState(outState);
     // A saved state carries the value 2. onRestoreInstanceState only runs when the activity is
     // recreated; seeing 2 there without a save in this process means the process was killed.
     outState.putLong("semiPersistantFlag", 2);
     sStateSavedInThisProcess = true;
  }   
  
  @Override
  protected boolean formValidated(){
     boolean success = false;

     if (properAnswerField()) {
        success = true;
        // The adapter holds the question strings, so the selected item is one of them.
        String question = (String) mSpinnerQuestions.getSelectedItem();
        String answer = mTextViewAnswer.getText().toString();
        
        MyApplicationFlowActivity.addOptionalParameter("security-question",
              question);
        MyApplicationFlowActivity
              .addOptionalParameter("security-answer", answer);
     } else {
        Toaster.showToast(this, getSecurityAnswerWarning());
     }
     
     // The question and answer are already recorded above, so a bad email still leaves them set,
     // and when both checks fail two toasts are shown.
     if(mUsesEmail){
        String emailAddress = mEditTextEmail.getText().toString();
        if(StringUtils.isEmailValid(emailAddress)){
           // The email is saved as soon as it is valid, even if the answer was rejected.
           mPrefs.setEmail(emailAddress);
        }else{
           success = false;
           Toaster.showToast(getApplicationContext(), getEmailWarningId());
        }         
     }
     
     return success;
  }

  /**
   * Needs at least getAnswerMinLength characters, counted before trimming, and something other
   * than whitespace. With a minimum of 4, "ab  " passes while four spaces fail the trim test.
   */
  private boolean properAnswerField() {
     String answer = mTextViewAnswer.getText().toString();
     if (answer.length() >=  getAnswerMinLength() && !answer.trim().equals(""))
        return true;
     
     return false;
  }

  // Set when the activity is restored after the OS killed it; the flow is
  // then restarted in onResume.
  public  boolean wasKilledByTheOS = false;
  // Static, so it survives configuration changes but is reset when the process dies.
  private static boolean sStateSavedInThisProcess = false;
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
     super.onRestoreInstanceState(savedInstanceState);
     
     // getLong returns 0 for a missing key, so a bundle this class did not save never matches 2.
     long flag = savedInstanceState.getLong("semiPersistantFlag");
     if (flag == 2 && !sStateSavedInThisProcess){
      // Then it was only semiPersistant and the process is new, so it was killed by the OS.
      savedInstanceState.putLong("semiPersistantFlag", 0);
        wasKilledByTheOS = true;
     }
  }
  
  @Override
  public void onResume(){
     super.onResume();
     if (wasKilledByTheOS){
        wasKilledByTheOS = false;  // So we don't restart it again and again
        // If starting the flow activity throws, this activity finishes instead.
        try{
           Intent intent = new Intent(this.getApplicationContext(), MyApplicationFlowActivity.class);
           startActivity(intent);
        } catch (Throwable t){
           finish();
        }
     }
  }
  
  protected HashMap<String, String> mHeaders = new HashMap<String, String>();   
  
  /**
   * On message 1000 it sets result code 2001 and feeds a Back key-down to onKeyDown, so the screen
   * leaves through the normal Back handling.
   */
  private final Handler mHandler = new Handler() {
     @Override
     public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1000:
           setResult(2001);
           onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                 KeyEvent.KEYCODE_BACK));
           break;
        default:
           break;
        }
     }
  };
}
