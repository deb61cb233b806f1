/*
 * Shows a help layout with an optional back button that closes the screen, then runs the
 * formatText and customizeUI hooks in that order after the content view is set.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public abstract class BaseHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        // getBackButton is called twice, so it must return the same button each time; null means
        // there is no back button.
        if (getBackButton() != null) {
            getBackButton().setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        formatText();
        customizeUI();
    }
    
    protected void customizeUI(){
        // do nothing
    };
    
    protected void formatText() {
        // Do nothing by default;
    }
    
    protected abstract int getLayout();
    protected abstract Button getBackButton();
    
}
