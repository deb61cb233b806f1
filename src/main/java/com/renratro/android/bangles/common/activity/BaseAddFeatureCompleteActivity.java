package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.common.ApplicationPreferences;

/**
 * Purpose: Activity which is displayed
 * when a request is complete
 * Description: Has a Text View and a left and a right button
 *
 */

public abstract class BaseAddFeatureCompleteActivity
        extends Activity implements View.OnClickListener
{
    protected ApplicationPreferences mAppPrefs;

    private Button mLeftButton;
    private Button mRightButton;
    private TextView mTextView;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayout());
        mAppPrefs = new ApplicationPreferences(this);

        mLeftButton = getLeftButton();
        mRightButton = getRightButton();
        mTextView = getTextView();

        getLeftButton().setOnClickListener(this);
        getRightButton().setOnClickListener(this);

    }

    /**
     * Get the layout for the application
     * 
     * @return
     */
    protected abstract int getLayout();

    /**
     * Get the left button
     * 
     * @return
     */

    protected abstract Button getLeftButton();

    /**
     * Get the resource id of the left button
     * 
     * @return
     */

    protected abstract int getLeftButtonId();

    /**
     * Get the right button
     * 
     * @return
     */

    protected abstract Button getRightButton();

    /**
     * Get the resource id of the right button
     * 
     * @return
     */

    protected abstract int getRightButtonId();

    /**
     * Get the view that displays the text
     * 
     * @return
     */

    protected abstract TextView getTextView();

    /**
     * Get the resource id of the TextView that displays
     * 
     * @return
     */

    protected abstract int getTextViewId();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == getLeftButtonId()) {
            leftButtonClicked();
        }
        else if (viewId == getRightButtonId()) {
            rightButtonClicked();
        }
    }

    /**
     * Function called when the left button is clicked
     */
    protected void leftButtonClicked() {

    }

    /**
     * Function called when the right button is clicked
     */
    protected void rightButtonClicked() {

    }
}
