package com.renratro.android.mobilerecovery.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.server.BackupServer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.EditText;

import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.activity.ApplicationFlowActivity;
import com.renratro.android.mobilerecovery.metro.activity.FunctionEndedActivity;
import com.renratro.android.mobilerecovery.metro.activity.LockScreenActivity;
import com.renratro.android.mobilerecovery.metro.activity.MainMenuActivity;
import com.renratro.android.mobilerecovery.metro.activity.SoundAlarmActivity;

/**
 * The server's SMS commands lock, unlock and soundalert, each sent as "command:token" in a real
 * SMS to the app's MessageReceiver, and the status acks that reach the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsLockJobsTest
{
    private AppHost host;
    private BackupServer restarted;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
    }

    @After
    public void tearDown()
    {
        host.stop();
        if (restarted != null)
        {
            restarted.stop();
        }
    }

    private Activity command(String command) throws Exception
    {
        return host.receiveSms("5559870000", command + ":" + new ApplicationPreferences(host.app).getHandshakeToken());
    }

    /** The status acks that the server holds, each as "operation status content". */
    private static List<String> acks(BackupServer server)
    {
        List<String> acks = new ArrayList<String>();
        for (String status : server.getAccount(AppHost.PHONE_NUMBER).statuses)
        {
            acks.add(status.replaceAll("(?s).* type=\"(\\w+)\" subject=\"(\\w+)\" content=\"([^\"]*)\".*", "$1 $2 $3"));
        }
        return acks;
    }

    private boolean locked()
    {
        return (new ApplicationPreferences(host.app).getAppState() & 1) == 1;
    }

    private Activity enterPin(String pin)
    {
        ((EditText) host.top().findViewById(R.id.lock_screen_pin)).setText(pin);
        return host.click("Unlock");
    }

    @Test
    public void commandWithAWrongTokenDoesNothing() throws Exception
    {
        host.signUp("1234");
        Activity screen = host.receiveSms("5559870000", "lock:0123456789abcdef0123456789abcdef");
        assertEquals(MainMenuActivity.class, screen.getClass());
        assertFalse(locked());
        assertEquals(List.of(), acks(host.server));
    }

    @Test
    public void commandBeforeSetupDoesNothing() throws Exception
    {
        host.launch();
        assertEquals(ApplicationFlowActivity.class, command("lock").getClass());
        assertFalse(locked());
    }

    @Test
    public void lockHoldsThePhoneUntilTheRightPin() throws Exception
    {
        host.signUp("1234");
        Activity screen = command("lock");
        assertEquals(LockScreenActivity.class, screen.getClass());
        assertEquals(List.of("lock success lock=on"), acks(host.server));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(screen, host.settle());

        assertEquals(FunctionEndedActivity.class, enterPin("1234").getClass());
        assertFalse(locked());
        assertEquals(List.of("lock success lock=on", "lock success lock=off"), acks(host.server));

        assertEquals(LockScreenActivity.class, command("lock").getClass());
        assertEquals(List.of("lock success lock=on", "lock success lock=off", "lock success lock=on"), acks(host.server));
    }

    @Test
    public void wrongOrEmptyPinKeepsThePhoneLocked() throws Exception
    {
        host.signUp("1234");
        command("lock");
        assertEquals(LockScreenActivity.class, enterPin("4321").getClass());
        assertEquals(LockScreenActivity.class, enterPin("").getClass());
        assertTrue(locked());
        assertEquals(List.of("lock success lock=on"), acks(host.server));
    }

    @Test
    public void rebootWhileLockedLocksAgain() throws Exception
    {
        host.signUp("1234");
        command("lock");
        assertEquals(LockScreenActivity.class, host.reboot().getClass());
    }

    @Test
    public void unlockCommandUnlocksALockedPhone() throws Exception
    {
        host.signUp("1234");
        command("lock");
        assertEquals(FunctionEndedActivity.class, command("unlock").getClass());
        assertFalse(locked());
        assertEquals(List.of("lock success lock=on", "lock success lock=off"), acks(host.server));
    }

    @Test
    public void soundAlertPlaysUntilStopped() throws Exception
    {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host.signUp("1234");
        assertEquals(SoundAlarmActivity.class, command("soundalert").getClass());
        assertEquals(R.raw.alarm_beep, shadowOf(players.get(0)).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(List.of("soundalert success alarm=on"), acks(host.server));

        assertEquals(FunctionEndedActivity.class, host.click("Stop alarm").getClass());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(List.of("soundalert success alarm=on", "soundalert success alarm=off"), acks(host.server));
    }

    @Test
    public void twoVolumeKeyPressesStopTheAlertOnce() throws Exception
    {
        host.signUp("1234");
        Activity alert = command("soundalert");

        alert.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        alert.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));

        assertEquals(FunctionEndedActivity.class, host.settle().getClass());
        assertEquals(List.of("soundalert success alarm=on", "soundalert success alarm=off"), acks(host.server));
    }

    @Test
    public void ackWaitsInTheQueueUntilTheServerAnswers() throws Exception
    {
        host.signUp("1234");
        host.server.stop();
        command("lock");
        // the lock=on ack could not be sent; the retry alarm sends it once the server is back
        restarted = host.server.restart();
        assertEquals(List.of(), acks(restarted));
        host.fireAlarm("sms_ack");
        assertEquals(List.of("lock success lock=on"), acks(restarted));
    }
}
