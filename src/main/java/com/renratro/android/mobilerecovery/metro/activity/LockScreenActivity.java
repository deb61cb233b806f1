/*
 * Fills in the hooks of BaseLockScreenActivity for this app. The view getters return widgets from
 * layout_lock_screen, and the class getters name this app's lock, restore and sync services, its
 * receivers, and the activities opened when the lock ends or an alarm sounds. The hooks for
 * features this screen doesn't offer, such as a phone number field, a call-care button, recent
 * events and unlock warnings, return null, 0 or false. customizeUI changes the lock message when
 * email display is off, and getFinishedActivityMessage picks the text handed over with
 * FunctionEndedActivity.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseLockScreenActivity;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;
import com.renratro.android.mobilerecovery.metro.receiver.BootLockReceiver;
import com.renratro.android.mobilerecovery.metro.service.LockService;
import com.renratro.android.mobilerecovery.metro.service.PropertyExchangeSyncService;
import com.renratro.android.mobilerecovery.metro.service.RestoreService;

public class LockScreenActivity extends BaseLockScreenActivity
{
    /**
     * Holds the getShowEmail preference, set each time customizeUI runs.
     */
    protected boolean isShow;
    @Override
    protected int getLayout()
    {
        return R.layout.layout_lock_screen;
    }
    
    
    @Override
    protected Class<?> getLockService()
    {
        return LockService.class;
    }
    
    @Override
    protected Button getOkButton()
    {
        // Looks the view up on each call, so it returns null until the lock screen layout has been
        // set.
        return (Button) findViewById(R.id.lock_screen_ok);
    }
    
    @Override
    protected Button getEmergencyButton()
    {
        return (Button) findViewById(R.id.lock_screen_emergency);
    }
    
    @Override
    protected int getMessage()
    {
        return R.string.lock_screen_message;
    }
    
    @Override
    protected TextView getTextView()
    {
        return (TextView) findViewById(R.id.lock_screen_message);
    }
    
    @Override
    protected EditText getPassword()
    {
        return (EditText) findViewById(R.id.lock_screen_pin);
    }
    
    @Override
    protected Class<?> getFinishedActivity()
    {
        return FunctionEndedActivity.class;
    }
    
    @Override
    protected String getFinishedActivityTitle()
    {
        // Passes no title for the finished activity.
        return null;
    }
    
    @Override
    protected String getFinishedActivityMessage()
    {
        String message;
        // mRestoreOption and mAppPrefs come from the base class. The restore-option message is
        // chosen only when the flag is set and the level is not 2. For example, flag true with
        // level 3 gives the restore message, while flag true with level 2 gives the plain finished
        // message.
        if (mRestoreOption && (mAppPrefs.getSubLevel() != 2))
        {
            message = getString(R.string.lock_screen_finished_restore_option_message)
            ;
        }
        else
        {
            message = getString(R.string.lock_screen_finished_message);
        }
        return message;
    }
    
    @Override
    protected Class<?> getSoundAlarmActivity()
    {
        return SoundAlarmActivity.class;
    }
    
    @Override
    protected Class<?> getBootLockReceiver()
    {
        return BootLockReceiver.class;
    }
    
    @Override
    protected EditText getPhoneNumber()
    {
        // The layout has no phone number field to return.
        return null;
    }
    
    @Override
    protected int getIncorrectLogin()
    {
        return R.string.lock_screen_invalid_login;
    }
    
    @Override
    protected String getProgressMessage()
    {
        return null;
    }
    
    @Override
    protected Button getCallCareButton()
    {
        // No call-care button on this screen.
        return null;
    }
    
    @Override
    protected void customizeUI()
    {
        // When the email preference is false, the message view that getTextView also returns gets
        // lock_screen_message1, and email links are turned on for it. When the preference is true,
        // the view keeps the text the base class sets.
        isShow = mAppPrefs.getShowEmail();
        if (!isShow)
        {
            TextView emailtextview = (TextView) findViewById(R.id.lock_screen_message);
            emailtextview.setText(R.string.lock_screen_message1);
            emailtextview.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        }
    }
    
    @Override
    protected boolean doNewPasswordCheck()
    {
        // Returning false means the base class skips its new-password check for this app.
        return false;
    }
    
    @Override
    protected Class<?> getPropertyExchangeSyncService()
    {
        return PropertyExchangeSyncService.class;
    }
    
    @Override
    protected Class<?> getAlarmReceiverClass()
    {
        return AlarmReceiver.class;
    }
    
    @Override
    protected Class<?> getRestoreService()
    {
        return RestoreService.class;
    }
    
    @Override
    protected boolean storingRecentEventsEnabled()
    {
        // Recent-event storage is off, and the unlock, wipe and wipe-and-unlock event string hooks
        // below return null.
        return false;
    }
    
    @Override
    protected String getUnlockRecentEventString()
    {
        return null;
    }
    
    @Override
    protected String getWipeRecentEventString()
    {
        return null;
    }
    
    @Override
    protected String getWipeAndUnlockRecentEventString()
    {
        return null;
    }
    
    @Override
    protected TextView getPhoneLockLabelView()
    {
        // None of the unlock-warning views, the visit-site views or their strings exist here, so
        // each of these hooks returns null.
        return null;
    }

    @Override
    protected TextView getUnLockWarningTextView() {
        return null;
    }

    @Override
    protected TextView getVisitSiteInfoTextView() {
        return null;
    }

    @Override
    protected View getUnLockWarningViewGroup() {
        return null;
    }

    @Override
    protected int getUnlockNoOfAttemptWarning()
    {
        // Zero is returned both for the attempt-warning count and, below, for the blank-input
        // message id.
        return 0;
    }

    @Override
    protected String getPhoneUnlockHelpString() {
        return null;
    }
    
    @Override
    protected String getVisitSiteInfoString() {
        return null;
    }

    @Override
    protected int getBlankErrorMessage()
    {
        return 0;
    }
}
