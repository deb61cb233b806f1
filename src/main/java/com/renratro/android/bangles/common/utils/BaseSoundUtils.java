/*
 * Plays one looping sound at a time through a single static MediaPlayer that both methods share.
 */
package com.renratro.android.bangles.common.utils;

import android.content.Context;
import android.media.MediaPlayer;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class BaseSoundUtils
{
	private static MediaPlayer					f_mediaPlayer;
	private final static Logger			s_logger	= LoggerFactory
														.getLogger(	BaseSoundUtils.class);

	public static void playSound(Context context, int soundResourceId)
	{
		s_logger.info("Playing Sound");

		// Stopping first releases and nulls any current player, so each call creates a fresh one
		// for the new resource.
		stopSound();

		try
		{
			if(f_mediaPlayer == null)
			{
				f_mediaPlayer = MediaPlayer.create(context, soundResourceId);
			
				f_mediaPlayer.setLooping(true);

				f_mediaPlayer.setVolume(100, 100);
			}

			// MediaPlayer.create returns null when it can't prepare the resource, hence this
			// check; errors are logged, not thrown.
			if (f_mediaPlayer != null)
				f_mediaPlayer.start();

		} catch (Exception e)
		{
			s_logger.error("Exception while playing the sound.."
					+ e.toString());
		}
	}

	public static void stopSound()
	{
		try
		{
			if (f_mediaPlayer != null)
			{
				f_mediaPlayer.stop();
				f_mediaPlayer.release();
			}

			f_mediaPlayer = null;

			s_logger.info("Stop Sound..");
		} catch (Exception e)
		{
			s_logger.info("Exception while stopping the sound" + e.toString());
		}
	}
}
