/*
 * Supplies a base security-question screen with this app's layout, views, question list, row
 * layout and limits. It adds an image button beside the question spinner that opens the spinner's
 * list by performing a click on the spinner. The email field and email warning are not supplied:
 * their getters return null and 0.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.MySecurityQuestionActivity;
import com.renratro.android.mobilebackup.metro.R;

public class SecurityQuestionActivity extends MySecurityQuestionActivity 
{
    
    /**
     * Looked up in onCreate after super.onCreate; findViewById gives null before a content view is
     * set, so that order matters.
     */
    ImageButton imgSpinner = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        imgSpinner = (ImageButton)findViewById(R.id.imageButton_spinner);
        imgSpinner.setOnClickListener(new android.view.View.OnClickListener() 
        {
            
            public void onClick(View view) 
            {
                getSpinnerQuestions().performClick();
            }
        });
    
        
    }
    
    /**
     * Re-applies the header background after a configuration change, so the drawable is loaded
     * from the resources of the new configuration, for example after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        
        ImageView img = (ImageView)findViewById(R.id.security_question_header);
        
        img.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
    }
    
    @Override
    protected EditText getAnswer()
    {
        return (EditText)findViewById(R.id.security_question_answer_value);
    }

    @Override
    protected Button getLeftButton()
    {
        return (Button)findViewById(R.id.security_question_back);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.layout_security_questions;
    }

    @Override
    protected Button getRightButton()
    {
        return (Button)findViewById(R.id.security_question_next);
    }

    @Override
    protected TextView getSecurityQuestionNote()
    {
        return (TextView)findViewById(R.id.security_question_note);
    }

    @Override
    protected String[] getSecurityQuestions()
    {
        return getResources().getStringArray(R.array.stringarray_security_questions);
    }

    @Override
    protected Spinner getSpinnerQuestions()
    {
        return (Spinner)findViewById(R.id.security_question_spinner);
    }

    @Override
    protected String getSecurityAnswerWarning()
    {

        return getString(R.string.security_question_answer_warning);
    }

    /**
     * Returns a layout id rather than a view; it is the layout for each question row.
     */
    @Override
    protected int getSecurityyQuestionTextView()
    {
        return R.layout.layout_security_question_item;
    }

    @Override
    protected int getAnswerMinLength()
    {
        return 4;
    }

    @Override
    protected int getLeftButtonId()
    {
        return R.id.security_question_back;
    }

    @Override
    protected int getRightButtonId()
    {
        return R.id.security_question_next;
    }

    @Override
    protected int getEmailWarningId()
    {
        return 0;
    }

    @Override
    protected EditText getEmail()
    {
        return null;
    }

    /**
     * No progress message is supplied.
     */
    @Override
    protected String getProgressMessage()
    {
        return null;
    }
}
