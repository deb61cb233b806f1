/*
 * Lets the user choose which kinds of data to sync and stores the choice as one bit mask in
 * preferences. onCreate reads the mask together with visibility and enable flags for the contacts
 * group and the media group. It shows or hides the checkboxes and pre-checks them from the mask
 * only when their group is enabled. The save button's click rebuilds the mask from the checkbox
 * states and writes it back before finishing. Subclasses supply the layout and views, and the
 * contacts and images getters may return null to leave that group out.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.renratro.android.common.ApplicationPreferences;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseDataOptionsActivity extends Activity implements View.OnClickListener 
{
    private static final Logger s_logger = LoggerFactory
            .getLogger(BaseDataOptionsActivity.class);
    
    protected ApplicationPreferences mAppPrefs;
    
    private CheckBox mContactsCheckbox;
    private CheckBox mImagesCheckbox;
    private CheckBox mAudiosCheckbox;
    private CheckBox mVideosCheckbox;
    private Button mDataOptionsSaveButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());

        mAppPrefs  = new ApplicationPreferences(this);
        
        // Every preference is read up front because together they decide visibility, enablement
        // and the initial checked state below.
        int syncContent = mAppPrefs.getSyncContent();
        boolean contactEnable = mAppPrefs.getContactEnable();
        boolean contactVisible = mAppPrefs.getContactVisible();
        boolean contentEnable = mAppPrefs.getContentEnable();
        boolean contentVisible = mAppPrefs.getContentVisible();
        
        mContactsCheckbox = getContactsCheckBox();
        mImagesCheckbox = getImagesCheckBox();
        mAudiosCheckbox = getAudiosCheckBox();
        mVideosCheckbox = getVideosCheckBox();
        mDataOptionsSaveButton = getDataOptionsSaveButton();

        // Sync content bits: 1 = contacts, 2 = audio, 4 = images, 8 = video
        if (mContactsCheckbox != null)
        {
            // A hidden box uses INVISIBLE, so it still takes its space in the layout. A visible
            // but disabled box is never pre-checked, and because onClick reads isChecked, saving
            // clears its bit. For example, a mask of 5 with contacts disabled and images still
            // checked saves as 4.
            if(contactVisible)
            {
                mContactsCheckbox.setVisibility(View.VISIBLE);
                if(contactEnable)
                {   
                    mContactsCheckbox.setChecked((syncContent & 1) == 1);
                }
                else
                {
                    mContactsCheckbox.setFocusable(false);
                    mContactsCheckbox.setEnabled(false);
                }
            }
            else
            {
               mContactsCheckbox.setVisibility(View.INVISIBLE);
            }
                
        }

        // The audio and video boxes follow the images box's group flags and are used without their
        // own null check whenever the images box exists.
        if (mImagesCheckbox != null)
        {
            if(contentVisible)
            {
                mImagesCheckbox.setVisibility(View.VISIBLE);
                mAudiosCheckbox.setVisibility(View.VISIBLE);
                mVideosCheckbox.setVisibility(View.VISIBLE);
                
                if(contentEnable)
                {
                    // For example, a stored mask of 6 checks images (4) and audio (2) and leaves
                    // video (8) unchecked.
                    mImagesCheckbox.setChecked((syncContent & 4) == 4);
                    mAudiosCheckbox.setChecked((syncContent & 2) == 2);
                    mVideosCheckbox.setChecked((syncContent & 8) == 8);
                }
                else
                {
                    mImagesCheckbox.setFocusable(false);
                    mAudiosCheckbox.setFocusable(false);
                    mVideosCheckbox.setFocusable(false);
                    mImagesCheckbox.setEnabled(false);
                    mAudiosCheckbox.setEnabled(false);
                    mVideosCheckbox.setEnabled(false);
                }
            }
            else
            {
                mImagesCheckbox.setVisibility(View.INVISIBLE);
                mAudiosCheckbox.setVisibility(View.INVISIBLE);
                mVideosCheckbox.setVisibility(View.INVISIBLE);
            }
        }
        
        if (mDataOptionsSaveButton != null)
        {
            mDataOptionsSaveButton.setOnClickListener(this);
        }
        
    }

    public void onClick(View v)
    {
        // The listener is registered only on the save button, so its id is always present when
        // this runs.
        if (v.getId() == mDataOptionsSaveButton.getId())
        {
            // The mask starts at zero, so every unchecked or missing box clears its bit. For
            // example, contacts and video checked give 1 | 8 = 9.
            int content = 0;
            
            if (mContactsCheckbox != null && mContactsCheckbox.isChecked())
            {
                content |= 1;
            }

            if (mImagesCheckbox != null && mImagesCheckbox.isChecked())
            {
                content |= 4;
            }

            if (mAudiosCheckbox != null && mAudiosCheckbox.isChecked())
            {
                content |= 2;
            }

            if (mVideosCheckbox != null && mVideosCheckbox.isChecked())
            {
                content |= 8;
            }
            
            // The screen finishes straight after the write, with no confirmation step.
            mAppPrefs.setSyncContent(content);
            
            finish();
        }

    }
    
    //********* Abstract methods **********
    protected abstract int getLayout();
    protected abstract CheckBox getContactsCheckBox();
    protected abstract CheckBox getImagesCheckBox();
    protected abstract CheckBox getAudiosCheckBox();
    protected abstract CheckBox getVideosCheckBox();
    protected abstract Button getDataOptionsSaveButton();
}
