/*
 * Plays a looping alarm sound at the music stream's maximum volume until the stop button, a volume
 * key or a timeout ends it, queuing "soundalert" acks for on, off and failures. onCreate records
 * the alarm app state, starts the sound on a background thread and wires the stop button. wrapUp
 * is the single exit path: a flag set under the lock lets only its first caller queue the off ack,
 * stop the sound, optionally open a finished screen, clear the state, store the recent event and
 * finish. startSound and wrapUp share that lock, so a stop that arrives before playback begins
 * makes startSound return without playing.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.bangles.common.exception.QueueException;
import com.renratro.android.bangles.common.utils.SmsUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.util.ExceptionUtil;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseSoundAlarmActivity extends Activity
{
	private static final String TAG = BaseSoundAlarmActivity.class.getSimpleName();
	private static final Logger s_logger = LoggerFactory.getLogger(BaseSoundAlarmActivity.class);
	
	/**
	 * Created in onCreate; wrapUp uses it to remove the alarm state.
	 */
	protected ApplicationPreferences mPref;
	private AudioManager f_audioManager;
	private MediaPlayer f_mediaPlayer;
	private Timer f_timer;
	// Set once by wrapUp(); guarded by this.
	private boolean f_stopped;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(getLayout());

			f_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mPref = new ApplicationPreferences(this);
			mPref.addAppState(AppConstants.STATE_ALARM);

			// Runs off the UI thread; any Throwable from startSound becomes a failure ack instead
			// of crashing the app.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						startSound();
					} catch (Throwable t)
					{
						queueAck(ALARM_FAILURE, "Failed to start sound: " + ExceptionUtil.getStackTraceAsString(t));
					}
				}
			}).start();

			getStopButton().setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					wrapUp();
				}
			});
		} catch (Throwable t)
		{
			queueAck(ALARM_FAILURE, "Failed to invoke OnCreate(): " + ExceptionUtil.getStackTraceAsString(t));
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A second launch delivered to this running instance does not restart the sound; it only
		// acks success.
		super.onNewIntent(intent);
		s_logger.info("SoundAlarmActivity is already running. Sending an ack to the server that this operation was successful");
		queueAck(ALARM_SUCCESS, "Activity already running");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Stop alarm when the user pushes volume keys.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Every key returns true, so back and other keys are consumed; only the volume keys stop
		// the alarm.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			wrapUp();
		}
		return true;

	}
	
	private static final String ALARM_SUCCESS = "success";

	private static final String ALARM_FAILURE = "failure";

	private synchronized void startSound() {
		if (f_stopped) {
			return;
		}
		String alarmResult = ALARM_SUCCESS;
		String messageID = "alarm=on";

		// MediaPlayer.create returns null on failure; that branch queues a failure ack but still
		// schedules the timeout, so wrapUp later runs and finishes the screen.
		f_mediaPlayer = MediaPlayer.create(BaseSoundAlarmActivity.this, getSoundId());

		if (f_mediaPlayer != null) {
			f_mediaPlayer.setLooping(true);
			f_mediaPlayer.setVolume(100, 100);

			int volumeLevel = f_audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Forces the ringer to normal and sets the music stream to its top index, with flags 0
			// so no volume UI appears.
			f_audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			f_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volumeLevel, 0);

			f_mediaPlayer.start();
		} else {
			s_logger.warn("Failed to create media player");
			messageID = "Failed to create media player";
			alarmResult = ALARM_FAILURE;
		}

		// Queue the ack that the alarm was turned on
		queueAck(alarmResult, messageID);

		f_timer = new Timer();
		// This local shadows the mPref field; it is used only to read the timeout.
		ApplicationPreferences mPref = new ApplicationPreferences(
				getApplicationContext());
		TimerTask task = new TimerTask() {
			public void run() {
				wrapUp();
			}
		};

		// The delay is in milliseconds; when it fires, wrapUp runs on the timer's thread.
		f_timer.schedule(task, mPref.getMaxAlarmTimeout());
	}

	private synchronized void stopSound() {
		s_logger.info("Stop Sound..");

		// Set to null after release so a later call skips the released player.
		if (f_mediaPlayer != null) {
			f_mediaPlayer.stop();
			f_mediaPlayer.release();
			f_mediaPlayer = null;
		}

		if (f_timer != null)
			f_timer.cancel();
	}
	
	private void wrapUp()
	{
		// The check and set happen under the lock, so if the button, a volume key and the timer
		// all fire, only the first caller continues.
		synchronized (this) {
			if (f_stopped) {
				return;
			}
			f_stopped = true;
		}
		// The off ack is queued on the first call only, before the sound stops.
		queueAck(ALARM_SUCCESS, "alarm=off");
		stopSound();

		// A null class means no follow-up screen; message and title extras are added only when
		// non-null.
		if (getFinishedActivity() != null) {
			Intent finishedIntent = new Intent(BaseSoundAlarmActivity.this,
					getFinishedActivity());

			if (getFinishedActivityMessage() != null) {
				finishedIntent.putExtra(
						"message",
						getFinishedActivityMessage());
			}
			
			if (getFinishedActivityTitle() != null) {
				finishedIntent.putExtra(
						"title",
						getFinishedActivityTitle());
			}

			startActivity(finishedIntent);
		}

		mPref.removeAppState(AppConstants.STATE_ALARM);

		if (storingRecentEventsEnabled()) {
			mPref.setLastRecoveryEvent(getAlarmRecentEventString());
		}

		finish();
	}

	/**
	 * QueueException is logged and swallowed, so callers on any thread never see it.
	 */
	protected void queueAck(String value, String message) {
		try {
			SmsUtils.queueAck(getApplicationContext(), "soundalert",
					value, message);
		} catch (QueueException e) {
			s_logger.error("Failed to queue ack", e);
		}
	}

	protected abstract Class<?> getSmsAckService();
	protected abstract int getSoundId();
	protected abstract Button getStopButton();
	protected abstract int getLayout();
	protected abstract boolean storingRecentEventsEnabled();
	protected abstract String getAlarmRecentEventString();
	protected abstract String getFinishedActivityMessage();
	protected abstract String getFinishedActivityTitle();
	protected abstract Class<?> getFinishedActivity();
}
