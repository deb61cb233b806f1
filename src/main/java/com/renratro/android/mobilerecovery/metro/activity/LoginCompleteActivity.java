/*
 * Fills in the hooks of BaseLoginCompleteActivity: its layout, its confirmation text view and
 * buttons, the button ids, the new-user and returning-user text ids, and the activities, service
 * and receiver used after login. customizeUI then adapts the screen to the subscription level. For
 * levels with the low bit clear it swaps the backup wording and buttons for location wording and
 * buttons, so the sync yes and no buttons are hidden.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseLoginCompleteActivity;
import com.renratro.android.bangles.common.features.BaseFeaturesManager;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.metro.service.PropertyExchangeSyncService;
import com.renratro.android.mobilerecovery.metro.settings.FeaturesManager;

public class LoginCompleteActivity extends BaseLoginCompleteActivity
{

    @Override
    protected int getLayout()
    {
        return R.layout.layout_backup_confirmation;
    }

    @Override
    protected TextView getConfirmationTextView()
    {
        return (TextView) findViewById(R.id.backup_confirmation_confirm);
    }
    
    @Override
    protected Button getMainMenuButton()
    {
        return (Button) findViewById(R.id.backup_confirmation_mainmenu);
    }
    
    @Override
    protected Button getSyncYesButton()
    {
        return (Button) findViewById(R.id.backup_confirmation_yes);
    }
    
    @Override
    protected Button getSyncNoButton()
    {
        return (Button) findViewById(R.id.backup_confirmation_no);
    }
    
    @Override
    protected int getNewUserTextId()
    {
        // The new-user and returning-user text ids below only apply when customizeUI does not
        // replace the confirmation text.
        return R.string.STRING_BACKUPCONFIRMATION;
    }
    
    @Override
    protected int getReturnUserTextId()
    {
        return R.string.STRING_WELCOMEBACK;
    }
    
    @Override
    protected int getMainMenuButtonId()
    {
        // These ids match the views that the getters above return.
        return R.id.backup_confirmation_mainmenu;
    }
    
    @Override
    protected int getSyncYesButtonId()
    {
        return R.id.backup_confirmation_yes;
    }
    
    @Override
    protected int getSyncNoButtonId()
    {
        return R.id.backup_confirmation_no;
    }
    
    @Override
    protected Class<?> getErrorScreenActivityClass()
    {
        return ErrorScreenActivity.class;
    }

    @Override
    protected Class<?> getMainMenuActivityClass()
    {
        return MainMenuActivity.class;
    }

    @Override
    protected Class<?> getSyncActivityClass()
    {
        return SyncActivity.class;
    }

    @Override
    protected int getSyncContent()
    {
        return 1;
    }
    
    @Override
    protected Class<?> getAlarmReceiverClass()
    {
        return AlarmReceiver.class;
    }
    
    @Override
    protected void customizeUI()
    {
        long subLevel = mAppPrefs.getSubLevel();
        // Tests only the low bit of the level. Level 2 gives 2 & 1 = 0, so the location text and
        // buttons are used. Level 3 gives 1, so the backup screen stays.
        if ((subLevel & 0x01) != 1)
        {
            TextView tv = (TextView) findViewById(R.id.backup_confirmation_confirm);
            // mNewUser comes from the base class and picks the first-login text or the
            // welcome-back text.
            if (mNewUser)
            {
                tv.setText(R.string.STRING_LOCATION_CONFIRMATION);
            }
            else
            {
                tv.setText(R.string.STRING_LOCATION_CONFIRMATION_RETURN);
            }

            // Hides the backup button group and shows the location group in its place, so the sync
            // yes and no buttons aren't offered.
            findViewById(R.id.backup_buttons).setVisibility(View.GONE);
            findViewById(R.id.location_buttons).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Class<?> getPropertyExchangeSyncService()
    {
        return PropertyExchangeSyncService.class;
    }
    

    @Override
    protected BaseFeaturesManager getFeaturesManager(Context context)
    {
        // Creates a new FeaturesManager on each call, using the context it is given.
        return new FeaturesManager(context);
    }
}
