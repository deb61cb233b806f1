/*
 * Configures the base alarm activity for this app. It supplies the layout, the beep sound, the
 * stop button, the SMS acknowledgement service, and FunctionEndedActivity as the screen shown when
 * the alarm ends. It also builds that screen's message and turns off recent-event storage.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.widget.Button;

import com.renratro.android.bangles.common.activity.BaseSoundAlarmActivity;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.service.SmsAckService;

public class SoundAlarmActivity extends BaseSoundAlarmActivity
{
    protected ApplicationPreferences mAppPrefs;

    @Override
    protected int getLayout()
    {
        return R.layout.layout_soundalarm;
    }

    @Override
    protected int getSoundId()
    {
        return R.raw.alarm_beep;
    }

    @Override
    protected Button getStopButton()
    {
        return (Button) findViewById(R.id.soundalarm_stop);
    }

    @Override
    protected Class<?> getSmsAckService()
    {
        return SmsAckService.class;
    }

    @Override
    protected Class<?> getFinishedActivity()
    {

        return FunctionEndedActivity.class;

    }

    @Override
    protected String getFinishedActivityMessage()
    {
        // Created on each call and stored in mAppPrefs, so it reflects the current stored
        // preferences.
        mAppPrefs = new ApplicationPreferences(this);
        String alarm_message_email;
        // If the show-email flag is set, the stored address fills the format argument of the first
        // message. Otherwise a second message with no arguments is used.
        if (mAppPrefs.getShowEmail()) {
            alarm_message_email = getString(R.string.alarm_screen_finished_message,
                    mAppPrefs.getEmail());
        } else {
            alarm_message_email = getString(R.string.alarm_screen_finished_message1);
        }
        return alarm_message_email;
    }

    @Override
    protected String getFinishedActivityTitle()
    {
        // No title is supplied for the finished screen.
        return null;
    }

    @Override
    protected boolean storingRecentEventsEnabled()
    {
        // Storage is off, and the event string below is null to match.
        return false;
    }

    @Override
    protected String getAlarmRecentEventString()
    {
        return null;
    }
}
